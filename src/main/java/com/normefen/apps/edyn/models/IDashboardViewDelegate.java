/*
 * Callbacks for a dashboard view: per-quadrant color and bitmap pattern, selection handling, a
 * title built from a scale, and a warning check per sensor metric.
 */
package com.normefen.apps.edyn.models;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.normefen.apps.edyn.SensorConstants;

public interface IDashboardViewDelegate {

    Color colorForQuadrant(int quadrantPosition);
    Bitmap patternForQuadrant(int quadrantPosition);
    void onQuadrantSelected(int quadrantPosition);
    String titleWithScaleForQuadrant(int quadrantPosition, float scale);
    boolean metricHasWarning(SensorConstants.kSensorMetric metric);
}
