/*
 * Callbacks a LineChartView uses to pull each quadrant's ideal bounds, scale and title, the point
 * count, each point's scale and formatted value text.
 */
package com.normefen.apps.edyn.models.graph;

import android.text.Spannable;

import com.normefen.apps.edyn.views.LineChartView;

public interface LineChartViewDatasource {
    float chartGetIdealMin(int quadrant);
    float chartGetIdealMax(int quadrant);
    float chartGetIdealScale(int quadrant);
    Spannable formatValue(LineChartView chartLine, float value);
    int chartDatapointCount(LineChartView chartLine);
    float scaleForPointAtIndex(LineChartView chartLine, int index);
    String titleForQuadrant(LineChartView chartLine, int quadrant);
}
