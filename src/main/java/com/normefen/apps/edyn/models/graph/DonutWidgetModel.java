/*
 * Adapts a JSON object into what a ChartDonut asks for: its fill scale from "value", its title
 * from "title", and its title label from "name". It extends Observable so observers can be told
 * when the data changes.
 */
package com.normefen.apps.edyn.models.graph;

import com.normefen.apps.edyn.views.ChartDonut;
import com.normefen.apps.edyn.views.ChartDonutDataSource;
import com.normefen.apps.edyn.views.GraphWidgetFactory;

import java.util.Observable;

import org.json.JSONObject;

public class DonutWidgetModel extends Observable implements ChartDonutDataSource {

    private JSONObject mData;

    public DonutWidgetModel(JSONObject data) {
        super();
        setData(data);
    }

    public JSONObject getData() {
        return mData;
    }

    @Override
    public float scaleForChartProgress(ChartDonut chartDonut) {
        chartDonut.setTitleLabel(mData.optString("name"));

        Double value = null;
        Object returnValue = GraphWidgetFactory.valueForKey(mData, "value");
        // "value" must be an Integer, a Double or absent: an Integer is widened and anything else
        // is cast to Double. Absent gives 0 and 75 gives 0.75, with no clamping, so 150 gives 1.5.
        if (returnValue instanceof Integer)
            value = ((Integer)returnValue).doubleValue();
        else
            value = (Double)returnValue;

        if(value == null)
            return 0.0f;

        return (float)(value / 100.0);
    }

    /**
     * Made public because Observable's own setChanged is protected; outside code calls it before
     * notifyObservers so observers are actually notified.
     */
    @Override
    public void setChanged() {
        super.setChanged();
    }

    public void setData(JSONObject data) {
        mData = data;
    }

    @Override
    public String titleForChartProgress(ChartDonut chartDonut) {
        return (String) GraphWidgetFactory.valueForKey(mData, "title");
    }
}
