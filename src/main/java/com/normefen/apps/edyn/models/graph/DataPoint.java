/*
 * Mutable holder for one graph point: a single value, or a range between lower and upper values,
 * plus a maximum and a flag marking the point as empty. The setters store their argument without
 * checks, so nothing keeps lower at or below upper. Every field is 0 or false until set.
 */
package com.normefen.apps.edyn.models.graph;

public class DataPoint {
    private float mLowerValue;
    private float mMaxValue;
    private boolean mNoValue;
    private boolean mIsRange;
    private float mUpperValue;
    private float mValue;

    public float getLowerValue() {
        return mLowerValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public float getUpperValue() {
        return mUpperValue;
    }

    public float getValue() {
        return mValue;
    }

    public boolean isNoValue() {
        return mNoValue;
    }

    public boolean isRange() {
        return mIsRange;
    }

    public void setLowerValue(float mLowerValue) {
        this.mLowerValue = mLowerValue;
    }

    public void setMaxValue(float mMaxValue) {
        this.mMaxValue = mMaxValue;
    }

    public void setNoValue(boolean mNoValue) {
        this.mNoValue = mNoValue;
    }

    public void setRange(boolean mIsRange) {
        this.mIsRange = mIsRange;
    }

    public void setUpperValue(float mUpperValue) {
        this.mUpperValue = mUpperValue;
    }

    public void setValue(float mValue) {
        this.mValue = mValue;
    }
}
