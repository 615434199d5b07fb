/*
 * Gives a ChartSymbol its fill fraction, name sub-label, and icon and mask bitmaps, all read from
 * a widget's JSON.
 */
package com.normefen.apps.edyn.models.graph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.views.ChartSymbol;

import java.util.Observable;

import org.json.JSONObject;

public class SymbolWidgetModel extends Observable {
    private JSONObject mData;

    public SymbolWidgetModel(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }

    /**
     * "value" is a percentage: 75 gives 0.75, and a missing value gives 1. There is no clamping,
     * so 150 gives 1.5.
     */
    public float scaleForChartSymbol(ChartSymbol chartSymbol) {

        return (float) mData.optDouble("value", 100.0f) / 100.0f;
    }

    public void setData(JSONObject mData) {
        this.mData = mData;
    }

    public String subLabelTitle(ChartSymbol chartSymbol) {

        // Empty string when "name" is missing.
        return mData.optString("name");
    }

    /**
     * Only two icon file names map to drawables; any other keeps resourceId 0.
     */
    public Bitmap symbolIcon(ChartSymbol chartSymbol) {
        int resourceId = 0;

        if ("symbolSun.png".equals(mData.optString("icon"))) {
            resourceId = R.drawable.symbol_sun;
        } else if ("symbolWater.png".equals(mData.optString("icon"))) {
            resourceId = R.drawable.symbol_water;
        }

        return BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), resourceId);
    }

    /**
     * Same mapping for "iconMask"; unmatched names keep resourceId 0.
     */
    public Bitmap symbolIconMask(ChartSymbol chartSymbol) {
        int resourceId = 0;

        if ("symbolSunMask.png".equals(mData.optString("iconMask"))) {
            resourceId = R.drawable.symbol_sun_mask;
        } else if ("symbolWaterMask.png".equals(mData.optString("iconMask"))) {
            resourceId = R.drawable.symbol_water_mask;
        }
        return BitmapFactory.decodeResource(EdynApp.getInstance().getResources(), resourceId);
    }
}
