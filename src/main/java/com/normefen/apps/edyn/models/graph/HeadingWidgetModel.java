/*
 * Holds a heading widget's JSON and makes setChanged public so outside code can flag a change
 * before calling notifyObservers.
 */
package com.normefen.apps.edyn.models.graph;

import java.util.Observable;

import org.json.JSONObject;

public class HeadingWidgetModel extends Observable {
    private JSONObject mData;

    public HeadingWidgetModel(JSONObject data) {
        setData(data);
    }

    public JSONObject getData() {
        return mData;
    }

    @Override
    public void setChanged() {

        super.setChanged();
    }

    public void setData(JSONObject mData) {
        this.mData = mData;
    }
}
