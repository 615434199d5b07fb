/*
 * Caches, for each garden, the ids of its curated plants that are present in the local plant
 * table. Nothing is observed until PlantManager posts its synced event; then a value listener is
 * attached to /curated-plants/<gid> for every local garden, so lookups run against a freshly
 * synced plant table. Each value event runs on an AsyncTask that collects the child keys, keeps
 * only those found locally and saves them under "kGardenRecommendedKeyPrefix_" plus the garden id.
 * mIsObserving keeps a second sync event from attaching the listeners again.
 */
package com.normefen.apps.edyn.firebase;

import android.os.AsyncTask;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.Plant;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RecommendedPlantsManager implements BasePassiveUpdater {
    private static final String TAG = RecommendedPlantsManager.class.getSimpleName() + " [EDYN] ";

    /**
     * Filled by observeGarden; pause(), resume() and stop() detach or reattach the shared listener
     * on each ref.
     */
    private List<Firebase> mGardenRefs = new ArrayList<Firebase>();
    private Firebase mBaseFirebase;
    /**
     * True once listeners are attached; onEvent only calls doStart() while it is false.
     */
    private boolean mIsObserving;

    private ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }

        @Override
        public void onDataChange(DataSnapshot snapShot) {
            AsyncTask<DataSnapshot, Void, Void> updateTask = new AsyncTask<DataSnapshot, Void, Void>() {
                @Override
                protected Void doInBackground(DataSnapshot... params) {
                    DataSnapshot snapshot = params[0];

                    // Capacity comes from the child count, cast to int.
                    List<String> pids = new ArrayList<>((int) snapshot.getChildrenCount());

                    if (snapshot.hasChildren()) {
                        for (DataSnapshot plantIdSnap : snapshot.getChildren()) {
                            pids.add(plantIdSnap.getKey());
                        }
                    }

                    // Ids with no local plant drop out. Example: keys [a, b, c] with only a and c
                    // stored locally saves only a and c.
                    List<Plant> foundPlants = Plant.findPlantsWithIds(EdynApp.getInstance(), pids);
                    List<String> foundPIDs = new ArrayList<>(foundPlants.size());
                    for (Plant plant : foundPlants) {
                        foundPIDs.add(plant.getPID());
                    }

                    // The ref points at /curated-plants/<gid>, so the snapshot key is the garden
                    // id.
                    String gardenId = snapshot.getKey();
                    String key = String.format("%s%s", "kGardenRecommendedKeyPrefix_", gardenId);
                    EdynApp.getInstance().saveRecommendedGardenPlants(key, foundPIDs);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            };
            updateTask.execute(snapShot);
        }
    };

    /**
     * EventBus calls this for each posted NotificationName while registered; only the plant-synced
     * event starts observing.
     */
    public void onEvent(NotificationName nameEvent) {
        Log.d(TAG, " onEvent " + nameEvent);
        boolean shouldInit = (nameEvent.getName() == NotificationName.Name.kNotificationPlantManagerSynced);
        if (shouldInit && !mIsObserving) {
            mIsObserving = true;
            doStart();
        }

    }

    @Override
    public void pause() {
        for (Firebase ref : mGardenRefs)
            ref.removeEventListener(mValueEventListener);

        mIsObserving = false;
        // Unregistering means sync events posted while paused cannot start observing.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void resume() {
        for (Firebase ref : mGardenRefs)
            ref.addValueEventListener(mValueEventListener);

        // Marking as observing keeps a later sync event from calling doStart() again for refs that
        // are already reattached. With no refs yet, the next sync event still calls doStart().
        mIsObserving = !mGardenRefs.isEmpty();
        EventBus.getDefault().register(this);
    }

    @Override
    public void setBaseFirebase(Firebase baseFireBase) {
        mBaseFirebase = baseFireBase;
    }

    @Override
    public void start() {
        // Only registers for events; gardens are observed after the next plant-synced event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        for (Firebase ref : mGardenRefs)
            ref.removeEventListener(mValueEventListener);

        // After stop(), resume() would reattach refs with a null listener, so start() is the way
        // back into observing.
        mValueEventListener = null;

        mIsObserving = false;
        EventBus.getDefault().unregister(this);
    }

    private void doStart() {
        // Gardens are read at the moment the sync event arrives; gardens added later are not
        // observed by this call.
        List<Garden> allGarden = Garden.getAllGardens(EdynApp.getInstance());
        for (Garden garden : allGarden) {
            observeGarden(garden);
        }
    }

    private void observeGarden(Garden garden) {
        String gardenDataPath = String.format("/curated-plants/%s", garden.getGid());
        Firebase gardenRef = mBaseFirebase.child(gardenDataPath);
        gardenRef.addValueEventListener(mValueEventListener);
        mGardenRefs.add(gardenRef);
    }
}
