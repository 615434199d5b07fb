/*
 * Keeps the local plant table in step with the "plants" node in Firebase. start() reads the last
 * sync time in seconds from preferences and queries plants ordered by updated_at from that time
 * on, so only plants changed since then arrive. Each value event is handled on an AsyncTask that
 * saves or deletes rows, stores the new sync time and then posts a plant-synced notification on
 * the EventBus. setBaseFirebase must be called before start(), because the query is built from
 * that reference. pause() and resume() detach and reattach the same listener on the query.
 */
package com.normefen.apps.edyn.firebase;

import android.database.SQLException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.Plant;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * to sync with the plants firebase database
 */
public class PlantManager implements BasePassiveUpdater {
    private static final String TAG = PlantManager.class.getSimpleName() + " [EDYN] ";

    /**
     * Preference key for the last sync time, stored as a decimal string of epoch seconds and
     * parsed back as a double in start().
     */
    private static final String PLANTS_LAST_SYNC = "PLANTS:lastSync";
    private static final String UPDATED_AT = "updated_at";

    /**
     * Category values for Plant; the leading digits make string order put recommended ("0_")
     * before popular ("1_") before all ("2_").
     */
    private static final String PLANT_ALL = "2_all";
    private static final String PLANT_POPULAR = "1_popular";
    private static final String PLANT_RECOMMENDED = "0_recommended";
    /**
     * Column names used in the delete queries below; they must match the column names Plant maps
     * to.
     */
    private static final String PLANT_NAME_COLUMN = "mName";
    private static final String PLANT_ID_COLUMN = "mPID";


    private Firebase mBaseFirebase;
    private Query mPlantsRef;



    private ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }

        @Override
        public void onDataChange(DataSnapshot snapShot) {
            AsyncTask<DataSnapshot, Void, Void> updateTask = new AsyncTask<DataSnapshot, Void, Void>() {
                @Override
                protected Void doInBackground(DataSnapshot... params) {
                    // Taken before processing, so a plant updated while this task runs has
                    // updated_at at or after it and is fetched again by the next inclusive startAt
                    // query.
                    long updatedAt = System.currentTimeMillis() / 1000;

                    DataSnapshot snapshot = params[0];
                    Set<String> pids = new HashSet<String>();

                    Log.d(TAG, "NEW UPDATED PLANTS" + snapshot.getChildrenCount());
                    for (DataSnapshot plantIdSnap : snapshot.getChildren()) {
                        // Plants marked with deleted_at are neither saved nor added to pids, and a
                        // stored copy is deleted. The key check only makes the skip apply to
                        // snapshots that have a key.
                        if (plantIdSnap.hasChild("deleted_at") && plantIdSnap.getKey() != null) {
                            deleteLocalPlant(plantIdSnap.getKey());
                            continue;
                        }
                        // The key is not part of the mapped value, so the plant id is copied from
                        // the snapshot key before saving.
                        Plant plant = plantIdSnap.getValue(Plant.class);
                        plant.setPID(plantIdSnap.getKey());
                        pids.add(plant.getPID());
                        setPopularOrRecommanded(plant);
                        DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(plant);
                    }
                    // Saved as a string such as "1500"; start() turns it back into 1500.0 for
                    // startAt.
                    EdynApp.getInstance().savePref(PLANTS_LAST_SYNC, "" + updatedAt);
                    deletePlantsMissingFromFirebase(pids);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Runs on the main thread after all rows are written; RecommendedPlantsManager
                    // starts observing only once it sees this notification.
                    EventBus.getDefault().post(new NotificationName(NotificationName.Name.kNotificationPlantManagerSynced));
                }
            };
            // The snapshot is handed to a background thread so the database writes stay off the
            // main thread.
            updateTask.execute(snapShot);
        }
    };

    @Override
    public void pause() {
        if (mPlantsRef != null) 
            mPlantsRef.removeEventListener(mValueEventListener);
    }

    @Override
    public void resume() {
        if (mPlantsRef != null) 
            mPlantsRef.addValueEventListener(mValueEventListener);
    }

    @Override
    public void setBaseFirebase(Firebase baseFireBase) {
        mBaseFirebase = baseFireBase;
    }

    @Override
    public void start() {
        String lastUpdatedAt = EdynApp.getInstance().getPref(PLANTS_LAST_SYNC);
        // A missing preference or a stored "null" becomes "0", so the first query starts at 0 and
        // fetches every plant.
        if (TextUtils.isEmpty(lastUpdatedAt) || "null".equals(lastUpdatedAt))
            lastUpdatedAt = "0";
        
        Log.d(TAG, " [start] , lastUpdatedAt=" + lastUpdatedAt);
        // startAt is inclusive, so plants whose updated_at equals the saved time are delivered
        // again.
        mPlantsRef = mBaseFirebase.child("plants").orderByChild(UPDATED_AT).startAt(Double.parseDouble(lastUpdatedAt));
        mPlantsRef.addValueEventListener(mValueEventListener);

    }

    @Override
    public void stop() {
        if (mPlantsRef != null) 
            mPlantsRef.removeEventListener(mValueEventListener);

        // Both are cleared, so after stop() a resume() finds mPlantsRef null and does nothing
        // until start() builds a new query.
        mValueEventListener = null;
        mPlantsRef = null;
    }

    private void deletePlantsMissingFromFirebase(Set<String> currentPlantList) {
        Log.d(TAG, " [deletePlantsMissingFromFirebase] ");
        try {
            // only plants without a name are removed
            DatabaseHelper helper = DatabaseHelper.getInstance(EdynApp.getInstance());
            Dao<Plant, Integer> plantDao = helper.getPlantDao();
            DeleteBuilder<Plant, Integer> deleteBuilder = plantDao.deleteBuilder();
            deleteBuilder.where().isNull(PLANT_NAME_COLUMN);
            deleteBuilder.delete();
        
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void deleteLocalPlant(String pid) {
        Log.d(TAG, " [deleteLocalPlant] " + pid);
        try {
            DeleteBuilder<Plant, Integer> deleteBuilder = DatabaseHelper.getInstance(EdynApp.getInstance()).getPlantDao().deleteBuilder();
            // SelectArg passes the pid as a bound argument instead of placing it in the SQL text.
            deleteBuilder.where().eq(PLANT_ID_COLUMN, new SelectArg(pid));
            deleteBuilder.delete();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Recommended takes precedence over popular. Example: isRecommended true and popular "true"
     * gives "0_recommended"; isRecommended false and popular "TRUE" gives "1_popular", since
     * parseBoolean ignores case; popular null or "yes" parses as false and gives "2_all".
     */
    private void setPopularOrRecommanded(Plant plant) {
        boolean isRecommended = plant.isRecommended();
        boolean isPopular = Boolean.parseBoolean(plant.getPopular());

        if (isRecommended) {
            plant.setPopularOrRecommended(PLANT_RECOMMENDED);
        } else if (isPopular) {
            plant.setPopularOrRecommended(PLANT_POPULAR);
        } else {
            plant.setPopularOrRecommended(PLANT_ALL);
        }
    }
}
