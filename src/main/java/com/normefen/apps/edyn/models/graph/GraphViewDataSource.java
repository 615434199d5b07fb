/*
 * Interface GraphView calls to get its point count, each DataPoint and label, x-axis labels, guide
 * positions, thresholds and value formatting.
 */
package com.normefen.apps.edyn.models.graph;

import com.normefen.apps.edyn.views.GraphView;

import org.json.JSONObject;

public interface GraphViewDataSource {
    String[] getXLabels(GraphView graphView);
    int graphViewDatapointCount(GraphView graphView);
    float[] getGuidesPositions(GraphView graphView);
    DataPoint getDataPointAtIndex(GraphView graphView, int pos);
    String getLabelAtIndex(GraphView graphView, int pos);
    JSONObject getThresholds(GraphView graphView);
    String formatString(GraphView graphView, float value);
}
