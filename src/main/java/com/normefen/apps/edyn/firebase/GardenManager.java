/*
 * Mirrors the signed-in user's gardens from the Firebase realtime database into the local ORMLite
 * tables and keeps them in step while listeners are attached. start listens to the user's garden
 * list, and each list change is handled on a serial background task. That task starts a listener
 * for each live garden, saves garden devices, and drops local rows for gardens that are deleted,
 * archived or gone from the list. Each garden listener saves the garden with its status items,
 * plants, milestones and insights, prunes local rows its snapshot no longer holds, then observes
 * the garden's meta node to fill in its time zone. setBaseFirebase must be called before start;
 * pause and resume detach and reattach the stored listeners, and stop clears all state. A sticky
 * EventBus event is posted once the first snapshot of every newly observed garden has been
 * handled.
 */
package com.normefen.apps.edyn.firebase;

import android.database.SQLException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.GardenPlant;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.PlantMilestone;
import com.normefen.apps.edyn.models.User;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class GardenManager implements BasePassiveUpdater {

    /**
     * Path format for one garden's data node, filled with the garden id; e.g. id "g1" gives
     * "gardens/g1".
     */
    private static final String NODE_GARDEN = "gardens/%s";
    /**
     * Path format for the list of a user's gardens, filled with the user's uid; each child key of
     * that node is a garden id.
     */
    private static final String NODE_USER_GARDENS = "users_gardens/%s";

    private static final String TAG = GardenManager.class.getSimpleName() + " [EDYN] ";

    /**
     * Root reference that every child path is built from; it must be set through setBaseFirebase
     * before start, because start and the observe methods call child on it.
     */
    private Firebase mBaseFirebase;
    /**
     * Reference to the user's garden list. It is null before start, after a start with no current
     * user, and after stop, and pause, resume and stop test it to tell whether the manager is
     * running.
     */
    private Firebase mGardensListRef;
    /**
     * Garden id to its observed gardens node. A concurrent map because entries are added from
     * background tasks while pause, resume and stop iterate it on the caller's thread, and because
     * onGardenRemoved removes entries during iteration.
     */
    private Map<String,Firebase> mAllGardensRef=new ConcurrentHashMap<>();
    /**
     * Listener attached for each garden id in mAllGardensRef, kept under the same key so the exact
     * instance can be detached later.
     */
    private Map<String,ValueEventListener> mAllGardensRefListener=new ConcurrentHashMap<>();
    /**
     * Garden id to its observed gardens-meta node; an id gets an entry only after its garden
     * snapshot has been saved once.
     */
    private Map<String,Firebase> mAllGardensMetaRef=new ConcurrentHashMap<>();
    private Map<String,ValueEventListener> mAllGardensMetaRefListener=new ConcurrentHashMap<>();
    /**
     * User read at start; onGardenReceive compares garden owners against its email, and the check
     * is skipped while it is null.
     */
    private User mUser;
    /**
     * Ids of gardens whose first snapshot has not been handled yet. When it becomes empty, the
     * "gardens synced" event is posted. Synchronized because ids are added on a pool thread and
     * removed and read on the main thread.
     */
    private Set<String> mInitialGardenList=Collections.synchronizedSet(new HashSet<String>());

    /**
     * Detaches the list listener and every garden and meta listener but keeps the maps and
     * references, so resume can attach the same instances again.
     */
    @Override
    public void pause() {
            Timber.d("GardenManager Pausing FB Manager");
            if (mGardensListRef == null) {
                Timber.d("GardenManager FB Manager was not started.");
            } else {
                mGardensListRef.removeEventListener(mGardensListRefListener);
                for (String gardenId:mAllGardensRef.keySet()) {
                    Log.d(TAG, String.format("Unregistering listener to garden : %s", gardenId));
                    Firebase gardenRef = mAllGardensRef.get(gardenId);
                    ValueEventListener gardenRefListener=mAllGardensRefListener.get(gardenId);
                    if(gardenRef != null && gardenRefListener != null) {
                        gardenRef.removeEventListener(gardenRefListener);
                    }
                }
                for (String gardenId:mAllGardensMetaRef.keySet()) {
                    Log.d(TAG, String.format("Unregistering listener to garden meta : %s", gardenId));
                    Firebase gardenMetaRef=mAllGardensMetaRef.get(gardenId);
                    ValueEventListener gardenMetaRefListener=mAllGardensMetaRefListener.get(gardenId);
                    if(gardenMetaRef != null && gardenMetaRefListener != null) {
                        gardenMetaRef.removeEventListener(gardenMetaRefListener);
                    }
                }
            }

    }

    /**
     * Reattaches the listeners that pause detached. Firebase then delivers each node's current
     * value again, so every garden and the list are handled once more through the same background
     * tasks.
     */
    @Override
    public void resume() {
            Timber.d("GardenManager Resuming FB Manager");
            if (mGardensListRef == null) {
                Timber.d("GardenManager FB Manager was not started.");
            } else {
                mGardensListRef.addValueEventListener(mGardensListRefListener);
                for (String gardenId:mAllGardensRef.keySet()) {
                    Log.d(TAG, String.format("registering listener to garden : %s", gardenId));
                    Firebase gardenRef = mAllGardensRef.get(gardenId);
                    ValueEventListener gardenRefListener=mAllGardensRefListener.get(gardenId);
                    if(gardenRef != null && gardenRefListener != null) {
                        gardenRef.addValueEventListener(gardenRefListener);
                    }
                }
                for (String gardenId:mAllGardensMetaRef.keySet()) {
                    Log.d(TAG, String.format("registering listener to garden meta : %s", gardenId));
                    Firebase gardenMetaRef=mAllGardensMetaRef.get(gardenId);
                    ValueEventListener gardenMetaRefListener=mAllGardensMetaRefListener.get(gardenId);
                    if(gardenMetaRef != null && gardenMetaRefListener != null) {
                        gardenMetaRef.addValueEventListener(gardenMetaRefListener);
                    }
                }
            }

    }

    /**
     * Only stores the root; nothing is observed until start.
     */
    @Override
    public void setBaseFirebase(Firebase baseFireBase) {
            Timber.d("GardenManager Setting baseFireBase");
            mBaseFirebase=baseFireBase;

    }


    /**
     * Loads the current user and starts listening to that user's garden list. With no user,
     * mGardensListRef stays null, so later pause, resume and stop only log that the manager was
     * not started.
     */
    @Override
    public void start() {
            Timber.d("GardenManager Starting FB Manager");
            mUser=User.currentUser(EdynApp.getInstance());
            if(mUser == null) {
                Timber.e("GardenManager USER is null");
            }else {
                String myGardens = String.format(NODE_USER_GARDENS, mUser.getUid());
                mGardensListRef = mBaseFirebase.child(myGardens);
                mGardensListRef.addValueEventListener(mGardensListRefListener);

            }
    }


    /**
     * Detaches every listener like pause, then forgets all refs, listeners, pending initial ids
     * and the user, so the next start rebuilds everything from the list snapshot.
     */
    @Override
    public void stop() {
            Timber.d("GardenManager Stopping FB Manager");
            if (mGardensListRef == null) {
                Timber.d("GardenManager FB Manager was not started.");
            } else {
                mGardensListRef.removeEventListener(mGardensListRefListener);

                for (String gardenId:mAllGardensRef.keySet()) {
                    Log.d(TAG, String.format("Unregistering listener to garden : %s", gardenId));
                    Firebase gardenRef = mAllGardensRef.get(gardenId);
                    ValueEventListener gardenRefListener=mAllGardensRefListener.get(gardenId);
                    if(gardenRef != null && gardenRefListener != null) {
                        gardenRef.removeEventListener(gardenRefListener);
                    }
                }
                for (String gardenId:mAllGardensMetaRef.keySet()) {
                    Log.d(TAG, String.format("Unregistering listener to garden meta : %s", gardenId));
                    Firebase gardenMetaRef=mAllGardensMetaRef.get(gardenId);
                    ValueEventListener gardenMetaRefListener=mAllGardensMetaRefListener.get(gardenId);
                    if(gardenMetaRef != null && gardenMetaRefListener != null) {
                        gardenMetaRef.removeEventListener(gardenMetaRefListener);
                    }
                }
                // Clearing the maps means a later start treats every garden as new: it is observed
                // again and its id again delays the first-sync event.
                mAllGardensRef.clear();
                mAllGardensRefListener.clear();
                mAllGardensMetaRef.clear();
                mAllGardensMetaRefListener.clear();
                mInitialGardenList.clear();
                mGardensListRef = null;
                mUser=null;

            }

    }

    /**
     * Removes the local data of every garden whose id is not in the given set of ids from the
     * latest list snapshot. Rows are removed through onGardenRemoved so dependent tables and
     * listeners go too, and a final bulk delete catches any garden rows left. Errors are only
     * logged.
     */
    private void deleteLocalMissingGardens(Set<String> gardenIds){
        Log.d(TAG," [deleteLocalMissingGardens from gardenIds : ] "+gardenIds);
        try {
            Dao<Garden, Integer> gardenDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDao();
            // Each goes as a deleted garden does: listeners, plants, status items and devices too.
            for (Garden garden : gardenDao.queryBuilder().where().notIn("gid", gardenIds).query()) {
                onGardenRemoved(garden.getGid());
            }
            // So does a garden observed whose snapshot saved no row yet: its devices and listener.
            for (String gardenId : mAllGardensRef.keySet()) {
                // Iterating the concurrent map's key set while onGardenRemoved removes from that
                // map is allowed, because its iterators do not throw on concurrent change.
                if (!gardenIds.contains(gardenId)) {
                    onGardenRemoved(gardenId);
                }
            }
            // Deletes by the same condition any garden rows the loops above left behind.
            DeleteBuilder<Garden, Integer> deleteBuilder = gardenDao.deleteBuilder();
            deleteBuilder.where().notIn("gid", gardenIds);
            deleteBuilder.delete();


        }catch ( SQLException sqlE ){
            Log.d(TAG,"",sqlE);
        }catch ( java.sql.SQLException sqlE ){
            Log.d(TAG,"",sqlE);
        }catch ( Exception e ){
            Log.d(TAG,"",e);
        }
    }

    /**
     * Deletes only the garden row with this gid; its plants, status items and devices are handled
     * by the other delete methods that onGardenRemoved calls.
     */
    private void deleteLocalGarden(String gardenId){
        Log.d(TAG," [deleteLocalGarden][gardenId : ] "+gardenId);
        try {
            Dao<Garden, Integer> gardenDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDao();
            DeleteBuilder<Garden, Integer> deleteBuilder = gardenDao.deleteBuilder();
            deleteBuilder.where().eq("gid", gardenId);
            deleteBuilder.delete();

        }catch ( SQLException sqlE ){
            Log.d(TAG,sqlE.getMessage());
            sqlE.printStackTrace();
        }catch ( java.sql.SQLException sqlE ){
            Log.d(TAG,sqlE.getMessage());
            sqlE.printStackTrace();
        }catch ( Exception e ){
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Deletes every stored plant of the given garden; failures are logged and swallowed.
     */
    private void deleteLocalGardenPlants(String gardenId)  {
        Log.d(TAG," [deleteLocalGardenPlants][gardenId : ] "+gardenId);
        try {
            Dao<GardenPlant,Integer> gardenPlantDao=DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenPlantDao();
            DeleteBuilder<GardenPlant,Integer> deleteBuilder=gardenPlantDao.deleteBuilder();
            deleteBuilder.where().eq("gardenId",gardenId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG,"Local Garden Plant deletion failed",e);
        }catch ( Exception e ){
            Log.e(TAG, "Local Garden Plant deletion failed", e);
        }
    }

    /**
     * Drops plants that the latest garden snapshot no longer lists. First every plant row with a
     * null plantId is deleted, in any garden; then the garden's rows whose plantId is not in the
     * set are deleted. The set is modified by this call.
     */
    private void deleteLocalGardenPlantsMissingFromFirebase(String gardenId,Set<String> gardenPlantIds){
        Log.d(TAG," [deleteLocalGardenPlantsMissingFromFirebase][gardenId : ] "+gardenId);
        // A null in the list would make SQL "NOT IN (..., NULL)" match no row, so nothing would be
        // pruned; removing it keeps the second delete working.
        gardenPlantIds.remove(null);
        try {
            Dao<GardenPlant,Integer> gardenPlantDao=DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenPlantDao();
            DeleteBuilder<GardenPlant,Integer> deleteBuilder=gardenPlantDao.deleteBuilder();
            // This condition has no garden filter, so rows without a plantId are cleared from all
            // gardens.
            deleteBuilder.where().isNull("plantId");
            deleteBuilder.delete();
            // A new condition is set on the same builder for the second delete; e.g. a garden with
            // local plants p1, p2, p3 and a snapshot listing p1 and p3 loses p2.
            deleteBuilder.where().eq("gardenId",gardenId).and().notIn("plantId",gardenPlantIds);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG,"",e);
        }catch ( Exception e ){
            Log.e(TAG,"",e);
        }
    }



    /**
     * Deletes every status item of the given garden; only SQL exceptions are caught.
     */
    private void deleteLocalGardenStatusItems(String gardenId) {
        Log.d(TAG," [deleteLocalGardenStatusItems][gardenId : ] "+gardenId);

        try {
            Dao<GardenStatusItem,Integer> gardenStatusItemDao= DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenStatusItemDao();
            DeleteBuilder<GardenStatusItem,Integer> deleteBuilder=gardenStatusItemDao.deleteBuilder();
            deleteBuilder.where().eq("gardenId",gardenId);
            deleteBuilder.delete();

        }catch (SQLException sqlE){
            Log.e(TAG,"",sqlE);
        }catch ( java.sql.SQLException sqlE ){
            Log.e(TAG,"",sqlE);
        }
    }

    /**
     * Keeps only the status items whose id was saved from the latest snapshot of this garden;
     * other gardens' items are untouched.
     */
    private void deleteLocalGardenStatusItemsMissingFromFirebase(String gardenId,Set<String> statusIds){
        Log.d(TAG," [deleteLocalGardenStatusItemsMissingFromFirebase] ");
        try {
            Dao<GardenStatusItem,Integer> gardenStatusItemDao= DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenStatusItemDao();
            DeleteBuilder<GardenStatusItem,Integer> deleteBuilder=gardenStatusItemDao.deleteBuilder();
            deleteBuilder.where().eq("gardenId",gardenId).and().notIn("id",statusIds);
            deleteBuilder.delete();

        }catch (SQLException sqlE){
            Log.e(TAG,"",sqlE);
        }catch ( java.sql.SQLException sqlE ){
            Log.e(TAG,"",sqlE);
        }
    }


    /**
     * Deletes the milestones of every plant the garden has locally. The milestone ids are found
     * through the plant rows, so this must run before deleteLocalGardenPlants removes those rows.
     */
    private void deleteLocalPlantMilestones(String gardenId) {
        Log.d(TAG," [deleteLocalPlantMilestones][gardenId : ] "+gardenId);
        try {
            List<GardenPlant> gardenPlants=DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenPlantDao().queryForEq("gardenId",gardenId);
            Set<String> gardenPlantsId=new HashSet<>();
            for (GardenPlant gardenPlant : gardenPlants) {
                gardenPlantsId.add(gardenPlant.getPlantId());
            }
            Dao<PlantMilestone,Integer> plantMilestoneDao=DatabaseHelper.getInstance(EdynApp.getInstance()).getPlantMilestoneDao();
            DeleteBuilder<PlantMilestone,Integer> plantMilestoneDeleteBuilder=plantMilestoneDao.deleteBuilder();
            // The milestones' gardenPlant_id column is matched against the plantId values just
            // collected.
            plantMilestoneDeleteBuilder.where().in("gardenPlant_id",gardenPlantsId);
            plantMilestoneDeleteBuilder.delete();

        }catch (SQLException sqlE){
            Log.e(TAG,"",sqlE);
        }catch ( java.sql.SQLException sqlE ){
            Log.e(TAG,"",sqlE);
        }
    }

    /**
     * Keeps, among the milestones of the listed plants, only those whose mid was saved from the
     * snapshot; milestones of plants not in the first set are not touched. The second set is
     * modified by this call.
     */
    private void deleteLocalPlantMilestonesMissingFromFirebase(Set<String> gardenPlantIds,Set<String> ids){
        Log.d(TAG," [deleteLocalPlantMilestonesMissingFromFirebase] ");
        // As with plant ids, a null mid in the set would make NOT IN match nothing.
        ids.remove(null);
        try {
            Dao<PlantMilestone,Integer> plantMilestoneDao=DatabaseHelper.getInstance(EdynApp.getInstance()).getPlantMilestoneDao();
            DeleteBuilder<PlantMilestone,Integer> plantMilestoneDeleteBuilder=plantMilestoneDao.deleteBuilder();
            plantMilestoneDeleteBuilder.where().in("gardenPlant_id",gardenPlantIds).and().notIn("mid",ids);
            plantMilestoneDeleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG,"",e);
        }catch ( java.sql.SQLException sqlE ){
            Log.e(TAG,"",sqlE);
        }
    }

    private void firstSyncDone(){
        Log.d(TAG," [firstSyncDone] [send NotificationGardensManagerSynced] ");
        // Posted sticky: current subscribers receive it once, and those that register later
        // still receive it.
        EventBus.getDefault().postSticky(new NotificationName(NotificationName.Name.kNotificationGardensManagerSynced));
    }

    /**
     * Posts a non-sticky event carrying the garden id as its message, so only subscribers
     * registered at that moment receive it.
     */
    private void gardenSynched(String gardenId){
        Log.d(TAG," [gardenSynched] [send NotificationSingleGardenSynced] [gardenId : ] "+gardenId);

        NotificationName notificationName=new NotificationName(NotificationName.Name.kNotificationSingleGardenSynced);
        notificationName.setMessage(gardenId);
        EventBus.getDefault().post(notificationName);
    }

    /**
     * A snapshot without children, such as a garden node that no longer exists, is only logged;
     * the caller still returns its key, so the garden still counts as synced.
     */
    private void handleGardenChange(DataSnapshot snapshot){
        Log.d(TAG," [handleGardenChange] ");

        if (!snapshot.hasChildren()){
            Log.d(TAG,String.format("GardenManager Can't find any data for garden %s",snapshot));
        }else {
            onGardenReceive(snapshot);
        }
    }


    /**
     * Runs on a background task for every value of the user's garden list. Each child key is a
     * garden id; its deleted_at or archived_at child decides whether the garden is removed or its
     * devices saved. After the loop, local gardens missing from the list are removed.
     */
    private void handleGardensListChange(DataSnapshot snapshot){
        Log.d(TAG, " [ handleGardensListChange : ]"+snapshot.getChildrenCount());
        Log.d(TAG, " [ handleGardensListChange : ]"+snapshot);

        // An empty list returns early, so in that case no local garden is removed.
        if (!snapshot.hasChildren()) {
            Log.d(TAG, "GardenManager Can't find any garden associated with user");
        } else {
            // Every listed id goes into this set, deleted and archived ones too, so
            // deleteLocalMissingGardens skips those gardens that onGardenRemoved has already
            // cleared.
            Set<String> remoteGardenIds=new HashSet<>();
            for (DataSnapshot data : snapshot.getChildren()) {
                Log.d(TAG, " [ User garden : ]"+data);
                String gardenId = data.getKey();
                remoteGardenIds.add(gardenId);
                // A garden is observed only once; later list changes leave an existing listener
                // alone, and deleted or archived gardens are never observed.
                if (!mAllGardensRef.containsKey(gardenId)) {
                    if(data.hasChild("deleted_at") == false && data.hasChild("archived_at")==false) {
                        Log.d(TAG, String.format("garden with id : %s has to be observed", gardenId));
                        observeGarden(data);
                    }
                }else {
                    Log.d(TAG, String.format("Already observing garden with id : %s", gardenId));
                }
                // Deleted and archived gardens are handled alike: listeners are detached and all
                // local rows are removed, including those of a garden that was observed before.
                if (data.hasChild("deleted_at")) {
                    Log.d(TAG, String.format("garden with id : %s has been deleted already, delete it", gardenId));
                    onGardenRemoved(gardenId);
                } else if (data.hasChild("archived_at")) {
                    Log.d(TAG, String.format("Garden with id : %s has been archived already, archive it", gardenId));
                    onGardenRemoved(gardenId);
                } else {
                    // Devices come from the list entry itself, not from the garden node, so they
                    // are refreshed on every list change.
                    saveOrUpdateGardenDevices(data);
                }


            }
            // Runs after the loop so the set holds every id in this list.
            deleteLocalMissingGardens(remoteGardenIds);
        }

    }

    /**
     * Starts listening to one garden node. Each value runs handleGardenChange on a background task
     * and then, on the main thread, drops the id from the pending initial set, posting the
     * first-sync event when that set becomes empty.
     */
    private void observeGarden(DataSnapshot data) {
        Log.d(TAG," [observeGarden] ");
        final String gardenId = data.getKey();
        String gardenPath = String.format(NODE_GARDEN, gardenId);
        Firebase gardenRef = mBaseFirebase.child(gardenPath);
        Log.d(TAG, " [Garden observed] "+gardenRef);
        ValueEventListener gardenRefListener=new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("Garden Data Changed for %s", dataSnapshot.getRef());
                // Parsing and database writes run off the Firebase callback thread; the key is
                // handed back so onPostExecute knows which garden finished.
                AsyncTask<DataSnapshot,Void,String> gardenTask=new AsyncTask<DataSnapshot, Void, String>() {
                    @Override
                    protected String doInBackground(DataSnapshot... params) {
                        DataSnapshot dataSnapshot=params[0];
                        handleGardenChange(dataSnapshot);
                        return dataSnapshot.getKey();
                    }

                    @Override
                    protected void onPostExecute(String gardenId) {
                        super.onPostExecute(gardenId);
                        // Removing an id that is already gone does nothing, so later updates of
                        // the same garden can call firstSyncDone again whenever the set is empty.
                        mInitialGardenList.remove(gardenId);
                        if(mInitialGardenList.isEmpty()){
                            firstSyncDone();
                        }
                    }
                };
                // execute() uses AsyncTask's serial executor, so garden snapshots are handled one
                // at a time in arrival order, in turn with the gardens list's changes.
                gardenTask.execute(dataSnapshot);

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Timber.e(firebaseError.toException(), "gardenRefListener - onCancelled");
            }
        };
        // The ref and listener are stored before the listener is attached, so pause, stop and
        // onGardenRemoved can detach it even if its first value has not come yet.
        mAllGardensRef.put(gardenId,gardenRef);
        mAllGardensRefListener.put(gardenId,gardenRefListener);
        // The id is added before the listener is attached, so the removal in onPostExecute always
        // finds it and the set only empties after the first snapshot is handled.
        mInitialGardenList.add(gardenId);
        gardenRef.addValueEventListener(gardenRefListener);
    }

    /**
     * Observes the garden's gardens-meta node once per garden id, storing the garden's time zone
     * from it. The garden is called from onGardenReceive after the garden row is saved, so the
     * meta handler can load that row.
     */
    private void observeGardenMetaIfNeeded(String gardenId) {
        if (mAllGardensMetaRef.containsKey(gardenId)) {
            Timber.d("Garden %s meta is already observed", gardenId);
        } else {
            Timber.d("Observing GardenMeta %s", gardenId);
            String gardenMetaPath = String.format("gardens-meta/%s", gardenId);
            Firebase gardenMetaRef = mBaseFirebase.child(gardenMetaPath);
            // addValueEventListener returns the listener it was given, so this keeps the instance
            // needed for removeEventListener.
            ValueEventListener gardenMetaRefListener=gardenMetaRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Timber.d("Garden Meta Data Changed for %s", dataSnapshot.getRef());
                    AsyncTask<DataSnapshot,Void,String> gardenMetaTask=new AsyncTask<DataSnapshot, Void, String>() {
                        @Override
                        protected String doInBackground(DataSnapshot... params) {
                            DataSnapshot dataSnapshot=params[0];
                            String gardenId = dataSnapshot.getKey();

                            if (!dataSnapshot.hasChildren()) {
                                Timber.e("observeGardenMetaData.onDataChange no child %s", dataSnapshot);
                            } else {
                                // The meta only updates a garden that is already stored; if the
                                // garden row is missing, the value is logged and dropped.
                                Garden garden = Garden.getGarden(gardenId);
                                if (garden == null) {
                                    Timber.e("observeGardenMetaData.onDataChange garden %s not exist", gardenId);
                                } else {
                                    Map<String, String> metaDat = (Map<String, String>) dataSnapshot.getValue();
                                    if (metaDat != null) {
                                        String tz = metaDat.get("timezone");
                                        // The time zone is taken from the first non-empty of
                                        // timezone, valve_timezone and sensor_timezone; e.g. a
                                        // meta with only sensor_timezone uses that value.
                                        if( TextUtils.isEmpty(tz) ) {
                                            tz = metaDat.get("valve_timezone");
                                        }

                                        if( TextUtils.isEmpty(tz) ) {
                                            tz = metaDat.get("sensor_timezone");
                                        }

                                        // Set even when all three keys are empty, so the stored
                                        // time zone then becomes null or empty.
                                        garden.setTimezone(tz);

                                        DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(garden);
                                        Timber.d("Garden %s time zone is %s", gardenId, tz);

                                        // The in-memory current garden is a separate object from
                                        // the row just saved, so its time zone is updated here as
                                        // well.
                                        Garden currentDefaultGarden = EdynApp.getInstance().getCurrentGarden();
                                        if (currentDefaultGarden != null && gardenId.equals(currentDefaultGarden.getGid())) {
                                            Timber.d("Current garden time zone updated with %s", tz);
                                            currentDefaultGarden.setTimezone(tz);
                                        }

                                    } else {
                                        Timber.e("observeGardenMetaData path %s returns null", dataSnapshot.getRef());
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                        }
                    };
                    gardenMetaTask.execute(dataSnapshot);

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    Timber.e(firebaseError.toException(), "gardenMetaRefListener - onCancelled");
                }
            });
            mAllGardensMetaRef.put(gardenId,gardenMetaRef);
            mAllGardensMetaRefListener.put(gardenId,gardenMetaRefListener);
        }
    }

    /**
     * Saves each device under the list entry's devices child with the garden id and its key as
     * device id, then deletes the garden's stored devices whose ids were not saved this time.
     */
    private void saveOrUpdateGardenDevices(DataSnapshot data) {
        String gardenId = data.getKey();
        DataSnapshot devicesDS= data.child("devices");
        Set<String> deviceIds=new HashSet<>();
        if (devicesDS != null) {
            for (DataSnapshot child : devicesDS.getChildren()) {
                GardenDevice gardenDevice= child.getValue(GardenDevice.class);
                gardenDevice.setGardenId(gardenId);
                gardenDevice.setDeviceId(child.getKey());
                gardenDevice.setId(gardenDevice.getId());
                try {
                    Dao<GardenDevice, String> gardenDeviceDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDeviceDao();
                    // The stored row's deleted flag is carried over, so a device marked deleted
                    // locally stays marked after the remote values are saved.
                    GardenDevice localGardenDevice = gardenDeviceDao.queryForSameId(gardenDevice);
                    if (localGardenDevice != null) {
                        gardenDevice.setDeleted(localGardenDevice.isDeleted());
                    }
                    DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(gardenDevice);
                    // Ids go into the set only after a successful save.
                    deviceIds.add(child.getKey());
                } catch (java.sql.SQLException e) {
                    Timber.e(e, "SQLException");
                }
            }
        }
        // Also runs when the entry has no devices, so the set is then empty and no device id of
        // this garden is listed as kept.
        deleteGardenDevices(gardenId, deviceIds);
    }

    /**
     * Deletes the garden's devices whose deviceId is not in the set; onGardenRemoved passes an
     * empty set. Only SQL exceptions are caught.
     */
    private void deleteGardenDevices(String gardenId, Set<String> deviceIds) {
        try {
            DeleteBuilder<GardenDevice,String> builder=DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenDeviceDao().deleteBuilder();
            builder.where().eq("gardenId",gardenId).and().notIn("deviceId",deviceIds);
            builder.delete();
        } catch (SQLException e) {
            Timber.e(e,"deleteGardenDevices failed");
        }catch ( java.sql.SQLException sqlE ){
            Timber.e(sqlE,"deleteGardenDevices failed");
        }


    }

    /**
     * Turns one garden snapshot into local rows. The garden is saved after its status items,
     * plants and milestones, then stale local children are pruned against the ids gathered here,
     * the default garden is reloaded if this is it, and meta observation starts. A snapshot that
     * fails to deserialize is logged and nothing is saved.
     */
    private void onGardenReceive(DataSnapshot snapshot) {
        Timber.d("onGardenReceive");
        final Set<String> gardenStatusItemIds=new HashSet<>();
        final Set<String> gardenPlantIds=new HashSet<>();
        final Set<String> plantMileStoneIds=new HashSet<>();
        try {
            Garden garden = snapshot.getValue(Garden.class);
            Timber.d("GardenManager:onValue received for garden %s", snapshot.getKey() );

            // Without a gid the garden can't be stored or linked, so the snapshot is skipped; a
            // gid that differs from the key is only logged, and the gid is used from then on.
            if( garden.getGid() == null ) {
                Timber.e("Garden (firebase key=%s) does not have id field", snapshot.getKey() );
            } else {
                if( ! garden.getGid().equalsIgnoreCase(snapshot.getKey())) {
                    Timber.i("Mismatch garden Id %s mismatch with firebase key %s", garden.getGid(), snapshot.getKey());
                }
                // A garden with an empty name is saved with the app's default garden name.
                if( TextUtils.isEmpty(garden.getName()) ) {
                    Timber.i("Garden %s does not have a name", garden.getGid());
                    garden.setName(EdynApp.getInstance().getResources().getString(R.string.default_garden_name));
                }

                // The time zone is copied from the stored row so that saving this garden below
                // does not replace what the meta listener saved.
                Garden localGarden=Garden.getGarden(garden.getGid());
                if(localGarden != null) {
                    // we got time zone from garden-meta
                    garden.setTimezone(localGarden.getTimezone());
                }

                // The owner check is case-insensitive and only rejects when both the user and the
                // owner email are known; a rejected garden is neither saved nor pruned, and its
                // meta is not observed.
                String ownerEmail = garden.getOwnerEmail();
                if (mUser != null && ownerEmail != null && !ownerEmail.equalsIgnoreCase(mUser.getEmail())) {
                    Timber.e("User %s is not the owner of the Garden %s", mUser.getEmail(), garden.getGid());
                } else {
                    Timber.d("_IMPORTANT_ [GARDEN] : [NAME] %s [OWNER] %s [GID] %s [DEVICE] %s", garden.getName(), ownerEmail, garden.getGid(), garden.getDevice());
                    DataSnapshot statusSnapshot = snapshot.child("status");
                    for (DataSnapshot statusChildSnapshot : statusSnapshot.getChildren()) {
                        GardenStatusItem item = statusChildSnapshot.getValue(GardenStatusItem.class);
                        // The status child's key is stored as the item's metric, e.g. a child
                        // "moisture" gives metric "moisture".
                        item.setMetric(statusChildSnapshot.getKey());
                        item.setGardenId(garden.getGid());
                        item.setGarden(garden);
                        item.setId(item.getId());
                        // The nested raw readings are saved before the item that points to them.
                        if (item.getMean24hRaw() != null) {
                            item.getMean24hRaw().setGardenStatusItem(item);
                            DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(item.getMean24hRaw());

                        }
                        if (item.getCurRaw() != null) {
                            item.getCurRaw().setGardenStatusItem(item);
                            DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(item.getCurRaw());

                        }
                        DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(item);
                        gardenStatusItemIds.add(item.getId());

                    }

                    DataSnapshot plantsSnapshot = snapshot.child("plants");
                    // Plants without a value or without a plantId are skipped, so they are neither
                    // saved nor listed as kept and the pruning below removes their rows.
                    for (DataSnapshot plantChildSnapshot : plantsSnapshot.getChildren()) {
                        GardenPlant item = plantChildSnapshot.getValue(GardenPlant.class);
                        if (item != null && item.getPlantId()!=null) {
                            item.setGardenId(garden.getGid());
                            item.setGarden(garden);
                            DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(item);
                            gardenPlantIds.add(item.getPlantId());
                            DataSnapshot plantMilestonesSnapshot=plantChildSnapshot.child("milestones");
                            // A failing milestone stops the rest of this plant's milestones, but
                            // the loop goes on with the next plant.
                            try {
                                for (DataSnapshot milestoneSnapshot:plantMilestonesSnapshot.getChildren()){
                                    PlantMilestone mileStone=milestoneSnapshot.getValue(PlantMilestone.class);
                                    mileStone.setGardenPlant(item);
                                    DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(mileStone);
                                    Timber.d("MilestoneMilestone %s",mileStone);
                                    plantMileStoneIds.add(mileStone.getMid());
                                }
                            }catch ( Exception e ){
                                Log.d(TAG,e.getMessage());
                            }
                        }
                    }

                    // Insights are stored as a JSON string built by Gson from the snapshot's map.
                    DataSnapshot insights = snapshot.child("insights");
                    if (insights.getValue( ) != null) {
                        Map<String, Object> insightsMap = (Map<String, Object>) insights.getValue();
                        String insightsJson = new Gson().toJson(insightsMap);
                        garden.setInsights(insightsJson);
                    }

                    DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(garden);
                    Timber.d("Garden from GardenManager: %s", garden);

                    // Pruning runs only after every child has been saved, so the id sets are
                    // complete.
                    deleteLocalGardenStatusItemsMissingFromFirebase(garden.getGid(),gardenStatusItemIds);
                    // Milestones are pruned before plants.
                    deleteLocalPlantMilestonesMissingFromFirebase(gardenPlantIds,plantMileStoneIds);
                    deleteLocalGardenPlantsMissingFromFirebase(garden.getGid(),gardenPlantIds);


                    // When this garden is the default one, the default garden is reloaded so it
                    // reflects the row just saved.
                    Garden defaultGarden = Garden.getDefaultGarden(EdynApp.getInstance());
                    if (defaultGarden != null && defaultGarden.getGid().equals(garden.getGid())) {
                        Garden.loadDefaultGarden(EdynApp.getInstance());
                    }
                    observeGardenMetaIfNeeded(garden.getGid());
                }

            }

        } catch (FirebaseException ex) {

            // Catches only FirebaseException from deserializing; other exceptions escape
            // doInBackground.
            Timber.e(ex, "GardenManager. Marshalling to garden fails. %s", snapshot);

        }
    }


    /**
     * Detaches the garden's listeners, forgets its refs, then deletes milestones, plants, status
     * items, devices and the garden row, in that order, because milestones are found through the
     * plant rows.
     */
    private void onGardenRemoved(String gardenId) {
        Log.d(TAG," [onGardenRemoved] [gardenId : ] "+gardenId);

        // The listener map entry is read here but not removed.
        if(mAllGardensRef.containsKey(gardenId)) {
            Firebase ref = mAllGardensRef.get(gardenId);
            mAllGardensRef.remove(gardenId);
            ValueEventListener listener = mAllGardensRefListener.get(gardenId);
            ref.removeEventListener(listener);
        }
        Firebase gardenMetaRef = mAllGardensMetaRef.get(gardenId);
        ValueEventListener gardenMetaRefListener = mAllGardensMetaRefListener.get(gardenId);
        if( gardenMetaRef != null && gardenMetaRefListener != null ) {
            gardenMetaRef.removeEventListener(gardenMetaRefListener);
        }
        mAllGardensMetaRef.remove(gardenId);
        mAllGardensMetaRefListener.remove(gardenId);

        // Each delete catches its own errors, so one failing table does not stop the others.
        deleteLocalPlantMilestones(gardenId);
        deleteLocalGardenPlants(gardenId);
        deleteLocalGardenStatusItems(gardenId);
        deleteGardenDevices(gardenId, new HashSet<String>(0));
        deleteLocalGarden(gardenId);

    }





    /**
     * Listener on the user's garden list. Each value is handled by a background task, and the
     * first-sync event is posted afterwards when no garden is waiting for its first snapshot or,
     * if some are, when a local garden already exists.
     */
    private ValueEventListener mGardensListRefListener=new ValueEventListener() {
        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Timber.e(firebaseError.toException(),"gardensListRefListener - onCancelled");
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Timber.d("Gardens List Data Changed for %s", snapshot.getRef());
            AsyncTask<DataSnapshot,Void,Boolean> task=new AsyncTask<DataSnapshot, Void,Boolean>() {
                @Override
                protected Boolean doInBackground(DataSnapshot... params) {
                    DataSnapshot snapshot=params[0];
                    handleGardensListChange(snapshot);

                    // Checked on the background thread after the list was handled, so it sees the
                    // rows this list change wrote.
                    return EdynApp.getInstance().hasAtleastOneGarden();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    Log.d(TAG,"GardensListRefListener -- onPostExecute");
                    // E.g. two newly observed gardens leave two ids pending; the event is still
                    // posted now if a local garden exists, otherwise it waits for the last garden
                    // task to empty the set.
                    if(mInitialGardenList.isEmpty() ){
                        firstSyncDone();
                    }else if(!mInitialGardenList.isEmpty() && result){
                        firstSyncDone();
                    }
                }
            };
            // One list change after another, in order: an older list handled after a newer one
            // would save again the devices of a garden the newer one removed.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,snapshot);
        }
    };
}
