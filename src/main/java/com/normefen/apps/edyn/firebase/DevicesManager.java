/*
 * Mirrors the signed-in user's devices from Firebase into the local database and announces changes
 * on the EventBus. start watches users_devices/<uid>. Its child listener begins observing
 * devices/<id> for each listed device, and also valves/v1/settings/<id> when the type is "valve".
 * Its value listener deletes local Device rows whose ids are no longer listed. Each device update
 * stores the latest reading, the status items and the device, then posts a notification carrying
 * the device id. Per-device references and listeners sit in parallel maps keyed by device id,
 * which pause and stop walk to detach everything.
 */
package com.normefen.apps.edyn.firebase;

import android.database.SQLException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.DeviceStatusItem;
import com.normefen.apps.edyn.models.LatestReading;
import com.normefen.apps.edyn.models.LatestReadingItem;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.models.ValveSetting;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DevicesManager implements  BasePassiveUpdater {
    private static final String TAG = DevicesManager.class.getSimpleName() + " [EDYN] ";
    /**
     * Root reference given through setBaseFirebase; every path watched here is built as a child of
     * it, so it must be set before start.
     */
    private Firebase mBaseFirebase;
    /**
     * Read in start; its uid selects the users_devices node to watch.
     */
    private User mUser;
    /**
     * The users_devices/<uid> node; null before start and after stop, and resume only re-registers
     * while it is set.
     */
    private Firebase mUserDevicesRef;
    /**
     * Device id to its devices/<id> reference, filled in step with mAllDevicesRefListener by
     * observeDevice so both maps share the same keys, which unregisterAllListeners relies on when
     * pairing them.
     */
    private Map<String, Firebase> allDevicesRef = new HashMap<>();
    /**
     * Same pairing for valve settings: id to valves/v1/settings/<id>, kept in step with
     * mAllValvesRefListener by observeValveSettings.
     */
    private Map<String, Firebase> allValvesRef = new HashMap<>();
    private Map<String, ValueEventListener> mAllDevicesRefListener = new HashMap<>();
    private Map<String, ValueEventListener> mAllValvesRefListener = new HashMap<>();
    /**
     * Ids passed to observeDevice; cleared together with the maps in unregisterAllListeners.
     */
    private Set<String> mInitialDevicesList = new HashSet<>();

    /**
     * Fires with the whole users_devices/<uid> node on every change; it only prunes stale rows,
     * since device data arrives through the child listener and observeDevice.
     */
    private ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.e(TAG, firebaseError.getDetails());
        }

        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            // The key scan and the delete run in an AsyncTask, so the database work happens off
            // the thread that delivers the callback.
            AsyncTask<DataSnapshot, Void, Void> task = new AsyncTask<DataSnapshot, Void, Void>() {

                @Override
                protected Void doInBackground(DataSnapshot... params) {
                    final DataSnapshot dataSnapshot = params[0];
                    Iterable<DataSnapshot> dataIterator = dataSnapshot.getChildren();
                    Log.d(TAG, "Number of children=" + dataSnapshot.getChildrenCount());
                    Set<String> deviceIds = new HashSet<>();
                    // Only the keys matter: children a and b give {a, b}, and any local Device
                    // whose deviceId is neither is then deleted.
                    for (DataSnapshot child : dataIterator) {
                        String deviceId = child.getKey();
                        deviceIds.add(deviceId);
                    }
                    deleteLocalDevicesMissingFromFirebase(deviceIds);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            };
            task.execute(dataSnapshot);
        }
    };

    /**
     * Firebase calls onChildAdded once for each device already listed when the listener is
     * registered, and again for later additions, so this starts device observation both after
     * start and after resume.
     */
    private ChildEventListener mychildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            String deviceId = dataSnapshot.getKey();
            Log.i(TAG, String.format("New device %s added to user", deviceId));
                    // An entry that is a single leaf value has no children, cannot be read as a
                    // Device, and is not observed at all.
                    if (dataSnapshot.hasChildren()) {
                        Device device = dataSnapshot.getValue(Device.class);
                        String type = device.getDeviceType();
                        // Calling equals on the literal keeps a missing type from throwing; only
                        // valves get the extra settings listener.
                        if ("valve".equals(type)) {
                            observeValveSettings(deviceId);
                        }
                        observeDevice(deviceId);
                    }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // ignore
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Removal from the user's list only detaches listeners and notifies; the local Device
            // row is deleted by the value listener's pruning pass.
            Log.i(TAG,"Deleted device from user. DeviceId= " + dataSnapshot.getKey());
            onDeviceRemoved(dataSnapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            // ignore
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.e(TAG, firebaseError.getDetails());
        }
    };

    /**
     * Stop updating the Devices and pause it.
     */
    @Override
    public void pause() {
        // Drops the user-level listeners as well as the per-device ones; resume re-adds the user
        // listeners, and the device listeners come back through the onChildAdded calls that
        // follow.
        unregisterAllListeners();
    }

    /**
     * Process the Json and store the data.
     *
     * @param child
     * @param device
     * @param deviceStatusItemIds
     */
    public void processDeviceStatus(DataSnapshot child, Device device, Set<String> deviceStatusItemIds) {
        // Each child of the status node becomes one DeviceStatusItem: for device abc and status
        // key k, the type is k and the id is abc_k, so repeated updates overwrite the same row
        // through createOrUpdate.
        Iterable<DataSnapshot> childIt = child.getChildren();
        for (DataSnapshot childsChild : childIt) {
            DeviceStatusItem deviceStatusItem = childsChild.getValue(DeviceStatusItem.class);
            deviceStatusItem.setType(childsChild.getKey());
            deviceStatusItem.setDeviceId(device.getDeviceId());
            deviceStatusItem.setId(device.getDeviceId() + "_" + childsChild.getKey());
            deviceStatusItem.setDevice(device);
            DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(deviceStatusItem);
            if (!TextUtils.isEmpty(deviceStatusItem.getId())) {
                deviceStatusItemIds.add(deviceStatusItem.getId());
            }
        }
    }


    /**
     * Resume the DevicesManager and start updating the devices in the Database.
     */
    @Override
    public void resume() {
        // After stop this field is null, so resume does nothing until start runs again; device and
        // valve listeners are not re-added here directly.
        if (mUserDevicesRef != null) {
            mUserDevicesRef.addValueEventListener(mValueEventListener);
            mUserDevicesRef.addChildEventListener(mychildEventListener);
        }
    }

    @Override
    public void setBaseFirebase(Firebase baseFireBase) {
        Log.d(TAG, " [setBaseFirebase] " + baseFireBase);
        this.mBaseFirebase = baseFireBase;
    }

    /**
     * Initialize and start the DevicesManager.
     */
    @Override
    public void start() {
        Log.d(TAG, " [start] ");
        // A signed-in user is required, since getEmail and getUid are called on the result without
        // a null check.
        mUser = User.currentUser(EdynApp.getInstance());
        Log.d(TAG, " [owner] " + mUser.getEmail() + mUser.getUid());
        String myDevices = String.format("users_devices/%s", mUser.getUid());
        // mBaseFirebase must already be set through setBaseFirebase, or this call fails on a null
        // reference.
        mUserDevicesRef = mBaseFirebase.child(myDevices);
        Log.d(TAG, String.format("My Devices URL: %s", mUserDevicesRef.getRef()));
        // Both listeners go on the same node: the value listener prunes stale rows while the child
        // listener starts per-device observation.
        mUserDevicesRef.addValueEventListener(mValueEventListener);
        mUserDevicesRef.addChildEventListener(mychildEventListener);
    }

    /**
     * Run the value event listener for a device.
     *
     * @param deviceId
     */
    private void observeDevice(final String deviceId) {
        // Path is devices/<deviceId>, for example devices/abc.
        String deviceNode = String.format("%s/%s", "devices", deviceId);
        Firebase deviceRef = mBaseFirebase.child(deviceNode);
        allDevicesRef.put(deviceId, deviceRef);
        mInitialDevicesList.add(deviceId);
        // addValueEventListener returns the listener it was given; that handle is kept so
        // onDeviceRemoved and unregisterAllListeners can detach it later.
        ValueEventListener deviceEventListener = deviceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A device node with no children has nothing to deserialize, so it is only logged
                // and no local row is written.
                if (!dataSnapshot.hasChildren()) {
                    Log.i(TAG, "DevicesManager Can't find any data for device " + dataSnapshot.getKey());
                } else {
                    onDeviceUpdated(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.getDetails());
            }
        });
        mAllDevicesRefListener.put(deviceId, deviceEventListener);
    }

    /**
     *
     * @param dataSnapshot to sync from Firebase.
     */
    private void onDeviceUpdated(DataSnapshot dataSnapshot) {
        Set<String> latestReadingIds = new HashSet<String>();
        Set<String> deviceStatusItemIds = new HashSet<String>();
        Device device = dataSnapshot.getValue(Device.class);
        // The device id comes from the node key and overrides whatever the payload held.
        device.setDeviceId(dataSnapshot.getKey());
        Log.d(TAG, " _IMPORTANT_  [DEVICE]  [ID] " + device.getDeviceId() + " [UUID] " + device.getUuid() + " [URI] " + device.getUri() + " [OWNER] " + device.getOwner() + " [BATTERY]" + device.getBatteryLevel() + " [TYPE]" + device.getType() + " [TIME]" + device.getCurrent_time());
        if (device.getGarden() != null) {
            Log.d(TAG, " _IMPORTANT_  [GARDEN] " + device.getGarden().getName());
        }

        // A missing latest_reading still yields a snapshot, which processLatestReading turns into
        // a reading with the absent fields left unset.
        DataSnapshot latestReadingDS = dataSnapshot.child("latest_reading");
        LatestReading latestReading = processLatestReading(latestReadingDS);
        latestReading.setDevice(device);
        // Using the device id as the reading id keeps one LatestReading row per device, replaced
        // on each update by createOrUpdate.
        latestReading.setId(device.getDeviceId());
        DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(latestReading);
        if (!TextUtils.isEmpty(latestReading.getId())) {
            latestReadingIds.add(latestReading.getId());
        }

        DataSnapshot deviceStatusDS = dataSnapshot.child("status");
        processDeviceStatus(deviceStatusDS, device, deviceStatusItemIds);
        // The device row is written after its reading and status items, and the notification
        // follows all the writes, so a subscriber reacting to it finds the stored data.
        DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(device);
        NotificationName notif = new NotificationName(NotificationName.Name.kNotificationSingleDeviceUpdated);
        notif.setMessage(device.getDeviceId());
        EventBus.getDefault().post(notif);

    }

    private void onDeviceRemoved(String deviceId) {
        Firebase refHandler = allDevicesRef.get(deviceId);
        ValueEventListener deviceListener = mAllDevicesRefListener.get(deviceId);
        // Both lookups return null for an id that was never observed, so removing an unknown id
        // detaches nothing and only posts the notification.
        if (refHandler != null && deviceListener != null) {
            refHandler.removeEventListener(deviceListener);
        }
        allDevicesRef.remove(deviceId);
        mAllDevicesRefListener.remove(deviceId);

        // Unregister Valves (Valves may not be initialized yet...)
        refHandler = allValvesRef.get(deviceId);
        deviceListener = mAllValvesRefListener.get(deviceId);
        if (refHandler != null && deviceListener != null) {
            refHandler.removeEventListener(deviceListener);
        }
        // Removing an absent key does nothing, so these calls cost nothing for devices that never
        // had valve settings.
        allValvesRef.remove(deviceId);
        mAllValvesRefListener.remove(deviceId);

        // Posted whether or not any listener was found for the id.
        NotificationName notif = new NotificationName(NotificationName.Name.kNotificationSingleDeviceRemoved);
        notif.setMessage(deviceId);
        EventBus.getDefault().post(notif);
    }

    private void observeValveSettings(final String deviceId) {
        // The node key is the device id, which is why it is copied into the settings before
        // saving.
        String deviceNode = String.format("valves/v1/settings/%s", deviceId);
        Firebase deviceRef = mBaseFirebase.child(deviceNode);
        allValvesRef.put(deviceId, deviceRef);
        ValueEventListener valueEventListener = deviceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChildren()) {
                    Log.i(TAG, "DevicesManager Can't find any data for valve ID:" + dataSnapshot.getKey());
                } else {
                    ValveSetting settings = dataSnapshot.getValue(ValveSetting.class);
                    settings.setDeviceId(dataSnapshot.getKey());
                    DatabaseHelper.getInstance(EdynApp.getInstance()).createOrUpdate(settings);
                    // Posted only after the settings row has been written.
                    NotificationName notif = new NotificationName(NotificationName.Name.kNotificationValveSettingSynced);
                    notif.setMessage(settings.getDeviceId());
                    EventBus.getDefault().post(notif);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.getDetails());
            }
        });
        mAllValvesRefListener.put(deviceId, valueEventListener);
    }

    /**
     * Stop the DevicesManager and null it's Firebase references.
     */
    @Override
    public void stop() {
        Log.d(TAG, " [stop] ");

        // Listeners must be detached before the fields are nulled, since unregisterAllListeners
        // needs both the reference and the listener objects.
        unregisterAllListeners();
        // With the listeners nulled and mUserDevicesRef cleared, a later resume does nothing;
        // mBaseFirebase is kept.
        mValueEventListener = null;
        mychildEventListener = null;
        mUserDevicesRef = null;
        mUser = null;
    }

    /**
     * Remove all Firebase listeners registered by the DevicesManager.
     */
    private void unregisterAllListeners() {
        // The null checks let this run before start or after stop without calling into a null
        // reference.
        if (mUserDevicesRef != null && mValueEventListener != null) {
            mUserDevicesRef.removeEventListener(mValueEventListener);
        }
        if (mUserDevicesRef != null && mychildEventListener != null) {
            mUserDevicesRef.removeEventListener(mychildEventListener);
        }

        //clean up any device listeners
        for (String deviceId : allDevicesRef.keySet()) {
            Log.d(TAG, String.format("Un-Registering listener to device : %s", deviceId));
            Firebase deviceRef = allDevicesRef.get(deviceId);
            ValueEventListener deviceRefListener = mAllDevicesRefListener.get(deviceId);
            deviceRef.removeEventListener(deviceRefListener);
        }
        // Clearing after the loop rather than inside it avoids modifying the HashMap while its key
        // set is being iterated.
        allDevicesRef.clear();
        mAllDevicesRefListener.clear();

        //clean up any valve settings listeners
        for (String deviceId : allValvesRef.keySet()) {
            Log.d(TAG, String.format("Un-Registering listener to valve settings : %s", deviceId));
            Firebase valveSettingsRef = allValvesRef.get(deviceId);
            ValueEventListener valveSettingsRefListener = mAllValvesRefListener.get(deviceId);
            valveSettingsRef.removeEventListener(valveSettingsRefListener);
        }
        allValvesRef.clear();
        mAllValvesRefListener.clear();
        // Cleared here too, so after pause the set is rebuilt from the onChildAdded calls that
        // follow resume.
        mInitialDevicesList.clear();
    }

    /**
     * Delete the devices which do not belong to the user currently being saved on the database.
     *
     * @param ids of the devices currently owned by the user.
     */
    private void deleteLocalDevicesMissingFromFirebase(Set<String> ids) {
        try {
            Dao<Device, Integer> deviceDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getDeviceDao();
            DeleteBuilder<Device, Integer> deleteBuilder = deviceDao.deleteBuilder();
            // NOT IN on deviceId removes every local Device row whose id is absent from the set;
            // with ids {a}, rows for b and c are deleted.
            deleteBuilder.where().notIn("deviceId", ids);
            deleteBuilder.delete();
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Delete the devices status items which do not belong to the user currently being saved on the database.
     *
     * @param ids of the devices status items to keep.
     */
    private void deleteLocalDevicesStatusItemMissingFromFirebase(Set<String> ids) {
        try {
            Dao<DeviceStatusItem, Integer> statusItemDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getDeviceStatusItemDao();
            DeleteBuilder<DeviceStatusItem, Integer> deleteBuilder = statusItemDao.deleteBuilder();
            // Same NOT IN pattern on the id column, which for status items holds the deviceId_key
            // form built in processDeviceStatus.
            deleteBuilder.where().notIn("id", ids);
            deleteBuilder.delete();
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Delete the devices latest readings items which do not belong to the user currently being saved on the database.
     *
     * @param latestReadingIds of the devices latest readings items to keep.
     */
    private void deleteLocalLatestReadingMissingFromFirebase(Set<String> latestReadingIds) {
        try {
            Dao<LatestReading, Integer> readingDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getLatestReadingDao();
            DeleteBuilder<LatestReading, Integer> deleteBuilder = readingDao.deleteBuilder();
            // Same pattern on LatestReading ids, which equal device ids as set in onDeviceUpdated.
            deleteBuilder.where().notIn("id", latestReadingIds);
            deleteBuilder.delete();
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Check for null and assign the available readings of the device.
     *
     * @param latestReadingDS
     * @return The Latest Reading for the device being updated from Firebase.
     */
    private LatestReading processLatestReading(DataSnapshot latestReadingDS) {
        // Starts from a fresh LatestReading, so any sensor missing from the snapshot keeps the
        // object's default value.
        LatestReading latestReading = new LatestReading();

        // Each of the six sensors follows the same steps: read the named child, map it to a
        // LatestReadingItem, then copy its value and timestamp into the matching pair of fields.
        DataSnapshot childNutrition = latestReadingDS.child("nutrition");
        LatestReadingItem latestReadingItem = null;
        if (childNutrition != null) {
            latestReadingItem = childNutrition.getValue(LatestReadingItem.class);
        }
        // getValue yields null when the child holds no data, so an absent sensor is skipped
        // instead of being set from an empty item.
        if (latestReadingItem != null) {
            latestReading.setNutrition(latestReadingItem.getValue());
            latestReading.setNutritionTime(latestReadingItem.getTimestamp());
        }

        DataSnapshot childHumidity = latestReadingDS.child("humidity");
        latestReadingItem = null;
        if (childHumidity != null) {
            latestReadingItem = childHumidity.getValue(LatestReadingItem.class);
        }
        if (latestReadingItem != null) {
            latestReading.setHumidity(latestReadingItem.getValue());
            latestReading.setHumidityTime(latestReadingItem.getTimestamp());
        }

        DataSnapshot childLight = latestReadingDS.child("light");
        latestReadingItem = null;
        if (childLight != null) {
            latestReadingItem = childLight.getValue(LatestReadingItem.class);
        }
        if (latestReadingItem != null) {
            latestReading.setLight(latestReadingItem.getValue());
            latestReading.setLightTime(latestReadingItem.getTimestamp());
        }

        DataSnapshot childMoisture = latestReadingDS.child("moisture");
        latestReadingItem = null;
        if (childMoisture != null) {
            latestReadingItem = childMoisture.getValue(LatestReadingItem.class);
        }
        if (latestReadingItem != null) {
            latestReading.setMoisture(latestReadingItem.getValue());
            latestReading.setMoistureTime(latestReadingItem.getTimestamp());
        }

        DataSnapshot childTemperature = latestReadingDS.child("temperature");
        latestReadingItem = null;
        if (childTemperature != null) {
            latestReadingItem = childTemperature.getValue(LatestReadingItem.class);
        }
        if (latestReadingItem != null) {
            latestReading.setTemperature(latestReadingItem.getValue());
            latestReading.setTemperatureTime(latestReadingItem.getTimestamp());
        }

        DataSnapshot childConductivity = latestReadingDS.child("electrical_conductivity");
        latestReadingItem = null;
        if (childConductivity != null) {
            latestReadingItem = childConductivity.getValue(LatestReadingItem.class);
        }
        if (latestReadingItem != null) {
            latestReading.setElectricalConductivity(latestReadingItem.getValue());
            latestReading.setElectricalConductivityTime(latestReadingItem.getTimestamp());
        }
        // Device and id are not set here; onDeviceUpdated fills both before saving.
        return latestReading;
    }


}
