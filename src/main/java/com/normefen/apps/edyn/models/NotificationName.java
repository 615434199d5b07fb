/*
 * Wraps one Name constant and an optional message into an event object. Either constructor can be
 * used, and both fields can be replaced later through setters. Any field left unset stays null,
 * and toString prints it as "null".
 */
package com.normefen.apps.edyn.models;

public class NotificationName {

    /**
     * Ordinals follow declaration order, so inserting a constant mid-list shifts the ordinal of
     * every later one; comparisons by identity or name are unaffected.
     */
    public enum Name {
        kNotificationGardensManagerSynced,
        kNotificationUserFailedAuthentingFirebase,
        kNotificationSelectedGardenChanged,
        kNotificationBackOnSwitchGarden,
        kNotificationPlantManagerSynced,
        kNotificationSensorRemovalFailed,
        kNotificationGardenChanged,
        kNotificationPairedDeviceComplete,
        kNotificationDevicesManagerSynced,
        kNotificationGotNotificationToken,
        kNotificationBlinkUpCountDownEnded,
        kNotificationUserJustAuthenticated,
        kNotificationUserSynced,
        kNotificationRecommendedPlantsChanged,
        kNotificationSingleGardenSynced,
        kNotificationValveSettingSynced,
        kNotificationSingleDeviceRemoved,
        kNotificationUpComingEventManagerSynced,
        kNotificationSingleDeviceUpdated,
        kNotificationLastEventManagerSynced,
        kNotificationHappeningEventManagerSynced,
    }

    private Name mName;
    private String mMessage;

    /**
     * Leaves both name and message null until the setters are called.
     */
    public NotificationName() {}

    public NotificationName(Name name) {
        mName = name;
    }

    public String getMessage() {
        return mMessage;
    }

    public Name getName() {
        return mName;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setName(Name name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "NotificationName [name=" + mName + ", message=" + mMessage + "]";
    }
}
