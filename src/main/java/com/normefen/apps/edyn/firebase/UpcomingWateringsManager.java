/*
 * Mirrors one kind of valve watering, chosen by the constructor's event type, from Firebase into
 * the local UpcomingWatering table. For every valve from GardenDevice.getValves it attaches a
 * value listener and a child listener on /valves/v1/valves-<kind>/<valveId>, keeping the ref and
 * both listeners in three maps keyed by valve id. A value event rewrites that valve's rows for
 * this type, deletes the rows absent from the snapshot and posts this type's notification with the
 * valve id; a child-removed event deletes the matching row. start() only registers with the
 * EventBus, so listeners are attached by resume() or when a gardens-synced event arrives.
 */
package com.normefen.apps.edyn.firebase;

import android.database.SQLException;
import android.os.AsyncTask;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class UpcomingWateringsManager implements BasePassiveUpdater {

    private static final String UPCOMING_WATERING_ID_FIELD = "upcomingId";

    private static final String FIREBASE_WATERINGS_PATH = "/valves/v1/";

    private Firebase mBaseFirebase;

    /**
     * The three maps share the same keys; removeListenersOnValves removes each valve from all
     * three. ConcurrentHashMap lets that loop remove entries while iterating this map's own
     * keySet.
     */
    private Map<String, Firebase> mAllValvesRefs = new ConcurrentHashMap<>();
    private Map<String, ValueEventListener> mAllValvesRefValueListeners = new ConcurrentHashMap<>();
    private Map<String, ChildEventListener> mAllValvesRefChildListeners = new ConcurrentHashMap<>();

    private final UpcomingWatering.WateringEventType mEventType;
    /**
     * Set as a side effect of getWateringPath(), which runs before any listener is attached, so
     * the value listener can read it when posting.
     */
    private NotificationName.Name mNotificationName;

    public UpcomingWateringsManager(UpcomingWatering.WateringEventType eventType) {
        this.mEventType = eventType;
    }

    /**
     * Deletes orphaned upcomingWaterings which were once on the device but in the meantime have
     * been deleted from Firebase
     *
     * @param currentUpcomingIds the list of the current up coming waterings.
     */
    private void deleteLocalUpcomingWateringsMissingFromFirebase(String valveId, Set<String> currentUpcomingIds) {

        Timber.d("Deleting Orphaned %s Waterings : valveId=%s and its %d UpcomingWaterings %s", mEventType, valveId, currentUpcomingIds.size(), currentUpcomingIds);

        try {
            Dao<UpcomingWatering, Integer> upcomingWateringDao = DatabaseHelper
                    .getInstance(EdynApp.getInstance()).getUpcomingWateringDao();
            DeleteBuilder<UpcomingWatering, Integer> deleteBuilder = upcomingWateringDao.deleteBuilder();
            // Deletes only this valve's rows of this type whose upcomingId is not in the set.
            // Example: local ids {a, b, c} and Firebase ids {a, c} delete b.
            deleteBuilder.where().eq("valveId", valveId).and().
                    eq("wateringType", mEventType.toString()).and().
                    notIn(UPCOMING_WATERING_ID_FIELD, currentUpcomingIds);
            int deletedCount = deleteBuilder.delete();
            Timber.d("%d Orphaned %s Waterings deleted", deletedCount, mEventType);

        } catch (SQLException e) {
            // Catches both the Android runtime SQLException and the checked java.sql.SQLException
            // that the ORMLite calls declare.
            Timber.e(e, "Failed to delete Orphaned %s Waterings", mEventType);
        } catch (java.sql.SQLException e) {
            Timber.e(e, "Failed to delete Orphaned %s Waterings", mEventType);
        }
    }

    public void onEvent(NotificationName nameEvent) {
        Timber.d("New event received %s", nameEvent);
        // A gardens sync may change the set of valves, so all listeners are rebuilt from the
        // current valve list.
        if (nameEvent.getName() == NotificationName.Name.kNotificationGardensManagerSynced) {
            reset();
        }
    }

    private void registerEventBus() {
        // start() and resume() both register, and this check stops a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else {
            Timber.d("Firebase Manager already registered");
        }
    }

    @Override
    public void pause() {
        Timber.d("Firebase Manager Paused");
        // pause() and stop() do the same work: stop receiving gardens-synced events and detach
        // every valve listener.
        EventBus.getDefault().unregister(this);
        removeEventListener();
    }

    @Override
    public void resume() {
        Timber.d("Firebase Manager Resumed");
        registerEventBus();
        doStart();
    }

    @Override
    public void setBaseFirebase(Firebase baseFireBase) {
        mBaseFirebase = baseFireBase;
    }

    @Override
    public void start() {
        Timber.d("Firebase Manager Started");
        registerEventBus();
    }

    @Override
    public void stop() {
        Timber.d("Firebase Manager Stopped");
        EventBus.getDefault().unregister(this);
        removeEventListener();
    }

    private void removeEventListener() {
        removeListenersOnValves(mAllValvesRefs.keySet());
    }

    private void reset() {
        Timber.d("Firebase Manager Reseted");
        doStart();
    }

    private void removeListenersOnValves(Set<String> valveIds) {
        Timber.d("%s. Removing Listeners from %d valves %s", mEventType, valveIds.size(), valveIds);
        for (String valveId : valveIds) {
            Firebase firebaseRef = mAllValvesRefs.get(valveId);
            ValueEventListener refValueListener = mAllValvesRefValueListeners.get(valveId);
            ChildEventListener refChildListener = mAllValvesRefChildListeners.get(valveId);

            if (firebaseRef != null) {
                if (refValueListener != null) {
                    firebaseRef.removeEventListener(refValueListener);
                }
                if (refChildListener != null) {
                    firebaseRef.removeEventListener(refChildListener);
                }

                Timber.d("FirebaseRef %s removed", firebaseRef.getPath());

            } else {
                Timber.d("%s. No FirebaseRef to remove for valveId=%s", mEventType, valveId);

            }
            mAllValvesRefs.remove(valveId);
            mAllValvesRefValueListeners.remove(valveId);
            mAllValvesRefChildListeners.remove(valveId);
        }
    }

    private void doStart() {
        Timber.d("%s. Starting to listen to firebase", mEventType);

        // Every listener is removed first; otherwise the containsKey check in
        // observeValveUpcomingEvents would skip valves that are already present, and valves no
        // longer returned would keep their listeners.
        removeListenersOnValves(mAllValvesRefs.keySet());

        List<GardenDevice> allValves = GardenDevice.getValves(EdynApp.getInstance());

        for (GardenDevice valve : allValves) {
            observeValveUpcomingEvents(valve);
        }
    }


    /**
     * Synchronized so the containsKey check and the three puts happen together for a valve.
     */
    private synchronized void observeValveUpcomingEvents(GardenDevice valve) {
        String valveId = valve.getDeviceId();
        if (mAllValvesRefs.containsKey(valveId)) {
            Timber.d("%s. Already observing valveId = %s", mEventType, valveId);

        } else {
            // Example: upcoming type and valve "v9" give the child path
            // "/valves/v1/valves-upcoming/v9".
            Firebase firebaseRef = mBaseFirebase.child(getWateringPath() + valveId);


            ValueEventListener valueEventListener = addValueEventListener(firebaseRef);
            ChildEventListener childEventListener = addChildEventListener(firebaseRef);

            mAllValvesRefs.put(valveId, firebaseRef);
            mAllValvesRefValueListeners.put(valveId, valueEventListener);
            mAllValvesRefChildListeners.put(valveId, childEventListener);

            Timber.d("Event registered to %s", firebaseRef.getPath());
        }
    }

    private String getWateringPath() {
        String path = FIREBASE_WATERINGS_PATH;
        // The default branch covers the upcoming type and any other type value.
        switch (mEventType) {
            case kWateringTypePast:
                path += "valves-past/";
                mNotificationName = NotificationName.Name.kNotificationLastEventManagerSynced;
                break;
            case kWateringTypeHappening:
                path += "valves-happening/";
                mNotificationName = NotificationName.Name.kNotificationHappeningEventManagerSynced;
                break;
            default:
                path += "valves-upcoming/";
                mNotificationName = NotificationName.Name.kNotificationUpComingEventManagerSynced;
                break;
        }
        return path;
    }

    private ChildEventListener addChildEventListener(Firebase firebaseRef) {
        // Only onChildRemoved changes the database; the other callbacks just log.
        return firebaseRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Timber.d("%s Watering added. Snapshot= %s", mEventType, snapshot);

            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                Timber.d("%s Watering updated. Snapshot=%s", mEventType, snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // A removed child without children cannot be mapped to an UpcomingWatering, so
                // nothing is deleted.
                if (!snapshot.hasChildren()) {
                    Timber.d("%s Watering deleted with no child. Snapshot=%s", mEventType, snapshot);

                } else {
                    AsyncTask<DataSnapshot, Void, Void> taskDelete = new AsyncTask<DataSnapshot, Void, Void>() {

                        @Override
                        protected Void doInBackground(DataSnapshot... snapshots) {
                            DataSnapshot snapshot = snapshots[0];
                            try {
                                // The removed child's last data still holds its upcomingId, which
                                // selects the row to delete.
                                UpcomingWatering upcomingWatering = snapshot.getValue(UpcomingWatering.class);
                                DeleteBuilder<UpcomingWatering, Integer> deleteBuider = DatabaseHelper.getInstance(EdynApp.getInstance()).getUpcomingWateringDao().deleteBuilder();
                                // Matches on upcomingId and this manager's type, so the row another
                                // manager keeps under the same id stays.
                                deleteBuider.where().eq(UPCOMING_WATERING_ID_FIELD, upcomingWatering.getUpcomingId())
                                        .and().eq("wateringType", mEventType.toString());
                                int deletedCount = deleteBuider.delete();
                                // The count is 0 when the row is already gone, for example after
                                // the value listener's orphan delete removed it.
                                if (0 != deletedCount) {
                                    Timber.d("Successfully delete upcomingId=%s", upcomingWatering.getUpcomingId());
                                } else {
                                    Timber.d("Error occurred while deleting upcomingId=%s", upcomingWatering.getUpcomingId());
                                }
                            } catch (java.sql.SQLException e) {
                                Timber.e(e, "");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                        }
                    };
                    taskDelete.execute(snapshot);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                Timber.d("%s Watering moved. Snapshot= %s", mEventType, snapshot);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Timber.e(firebaseError.toException(), "%s Watering cancelled.", mEventType);
            }
        });
    }

    private ValueEventListener addValueEventListener(Firebase firebaseRef) {
        return firebaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Timber.d("%s Watering data changed. Snapshot= %s", mEventType, snapshot);
                AsyncTask<DataSnapshot, Void, Void> taskUpdate = new AsyncTask<DataSnapshot, Void, Void>() {

                    @Override
                    protected Void doInBackground(DataSnapshot... params) {
                        DataSnapshot snapshot = params[0];
                        // The ref ends in the valve id, so the snapshot key is that id; deviceId
                        // below holds the same value.
                        String valveId = snapshot.getKey();

                        // When the valve has no children its rows are removed here; the loop then
                        // runs zero times and the orphan delete and notification still follow.
                        if (!snapshot.hasChildren()) {
                            removeValveUpcomingWaterings(valveId);
                        }

                        Set<String> currentUpcomingEventIds = new HashSet<String>();

                        String deviceId = snapshot.getKey();
                        for (DataSnapshot upcomingWateringSnap : snapshot.getChildren()) {
                            UpcomingWatering upcomingWatering = upcomingWateringSnap.getValue(UpcomingWatering.class);

                            // Type and valve id come from this manager and the snapshot key, not
                            // from Firebase, and are set before saving so the orphan delete's
                            // where clause matches these rows.
                            upcomingWatering.setWateringType(mEventType.toString());
                            upcomingWatering.setValveId(deviceId);

                            DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(upcomingWatering);

                            currentUpcomingEventIds.add(upcomingWatering.getUpcomingId());
                        }


                        // Runs after the saves, so every id just written is in the keep set and
                        // survives.
                        deleteLocalUpcomingWateringsMissingFromFirebase(valveId, currentUpcomingEventIds);

                        NotificationName notif = new NotificationName(mNotificationName);
                        // The message carries the valve id so subscribers know which valve
                        // changed; the event is posted from the background thread.
                        notif.setMessage(deviceId);
                        EventBus.getDefault().post(notif);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                    }
                };
                taskUpdate.execute(snapshot);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Timber.e(firebaseError.toException(), "%s watering cancelled.", mEventType);
            }
        });
    }

    private void removeValveUpcomingWaterings(String valveId) {
        // Calls the orphan delete with no ids to keep, for a valve whose Firebase node has no
        // children.
        deleteLocalUpcomingWateringsMissingFromFirebase(valveId, new HashSet<String>(0));
    }
}
