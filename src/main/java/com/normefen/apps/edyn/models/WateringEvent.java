/*
 * Holds one scheduled watering as an ORMLite row with a generated id: start time in seconds,
 * duration, week days, and valve and garden ids, plus in-memory editing state. The setters for
 * datetime, duration, days and persisted keep the prior value in matching old* fields, which are
 * not persisted. makeCopy takes that snapshot explicitly and reset copies it back. For a
 * cancellable edit, call makeCopy, then setInEditMode(true), then the setters; reset then restores
 * the makeCopy values. Outside edit mode, reset undoes only the latest change to each field.
 */
package com.normefen.apps.edyn.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public class WateringEvent  {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @DatabaseField
    private long datetime;
    @DatabaseField
    private String datetimeH;
    @DatabaseField
    private float duration;
    @DatabaseField
    private boolean happening;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] days;
    @DatabaseField
    private String uuid;
    private long oldDatetime;
    private float oldDuration;
    private int[] oldDays;
    private boolean inEditMode;
    private boolean isPersisted;
    private boolean oldPersisted;

    /**
     * Starts as an empty array, not null, until setAllDaysState replaces it.
     */
    private boolean[] allDaysState = new boolean[]{};
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String valveId;

    @DatabaseField
    private String gardenId;


    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        // Outside edit mode every setter call overwrites the snapshot with the value it replaces.
        // In edit mode only makeCopy() takes it, so reset() restores the value from before the
        // edit however often a setter ran.
        if (!inEditMode) this.oldDatetime = this.datetime;
        this.datetime = datetime;
    }

    public String getDatetimeH() {
        return datetimeH;
    }

    public void setDatetimeH(String datetimeH) {
        this.datetimeH = datetimeH;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        if (!inEditMode) this.oldDuration = this.duration;
        this.duration = duration;
    }

    public boolean isHappening() {
        return happening;
    }

    public void setHappening(boolean happening) {
        this.happening = happening;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public int[] getDays() {
        return days;
    }

    public void setDays(int[] days) {
        if (!inEditMode) this.oldDays = this.days;
        this.days = days;
    }

    public String formatTimeInTimezone(TimeZone timeZone) {
        String result = "";

        try {
            DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
            sdf.setTimeZone(timeZone);

            Calendar cal = Calendar.getInstance();
            // datetime is taken as seconds since the epoch and scaled to milliseconds here.
            cal.setTimeInMillis(datetime * 1000);

            // Uses the default locale's short time style, then strips spaces and lowercases, so a
            // result such as "3:05 PM" becomes "3:05pm". Any failure is logged and the empty
            // string is returned.
            result = sdf.format(cal.getTime()).replace(" ", "").toLowerCase();
        } catch (Exception e) {
            Timber.e(e, "formatTimeInTimezone failed.");
        }

        return result;
    }

    public boolean isPersisted() {
        return isPersisted;
    }

    public void setPersisted(boolean persisted) {
        if (!inEditMode) this.oldPersisted = this.isPersisted;
        this.isPersisted = persisted;
    }

    /**
     * Does not clear inEditMode; the caller ends the edit with setInEditMode(false). Fields
     * without an old* copy, such as datetimeH, happening and uuid, keep their current values.
     */
    public void reset() {
        this.isPersisted = this.oldPersisted;
        this.duration = this.oldDuration;
        this.datetime = this.oldDatetime;
        this.days = this.oldDays;
    }

    public boolean[] getAllDaysState() {
        return allDaysState;
    }

    public void setAllDaysState(boolean[] allDaysState) {
        this.allDaysState = allDaysState;
    }

    public void makeCopy() {
        this.oldPersisted = this.isPersisted;
        this.oldDuration = this.duration;
        this.oldDatetime = this.datetime;
        this.oldDays = this.days;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XOR of its halves; for id 5 the result is 31 * 1 + 5
        // = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality agrees with the id-based hash, because one object has one id at any
        // moment.
        return this == obj;
    }

    public String getValveId() {
        return valveId;
    }

    public void setValveId(String valveId) {
        this.valveId = valveId;
    }

    public String getGardenId() {
        return gardenId;
    }

    public void setGardenId(String gardenId) {
        this.gardenId = gardenId;
    }
}
