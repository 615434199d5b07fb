/*
 * Plain holder for one reading: short status text, status type, timestamp and value, with no
 * database or JSON annotations. The accessors use underscored names such as getStatus_short, so
 * bean-based mappers see properties named status_short and status_type while the fields keep the m
 * prefix.
 */
package com.normefen.apps.edyn.models;

public class LatestReadingItem {

    private String mStatusShort;
    private String mStatusType;
    /**
     * A double like the time fields in LatestReading, so fractional values are kept.
     */
    private double mTimestamp;
    private float mValue;

    public String getStatus_short() {
        return mStatusShort;
    }

    public String getStatus_type() {
        return mStatusType;
    }

    public double getTimestamp() {
        return mTimestamp;
    }

    public float getValue() {
        return mValue;
    }

    public void setStatus_short(String status_short) {
        mStatusShort = status_short;
    }

    public void setStatus_type(String status_type) {
        mStatusType = status_type;
    }

    public void setTimestamp(double timestamp) {
        mTimestamp = timestamp;
    }

    public void setValue(float value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return "LatestReadingItem [status_type=" + mStatusType + ", value=" + mValue
                + ", timestamp=" + mTimestamp + ", status_short=" + mStatusShort + "]";
    }
}
