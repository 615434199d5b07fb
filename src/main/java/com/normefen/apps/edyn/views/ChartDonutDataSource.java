/*
 * Supplies ChartDonut's progress fraction and optional title; a null title keeps the percentage.
 */
package com.normefen.apps.edyn.views;

public interface ChartDonutDataSource {

    float scaleForChartProgress(ChartDonut chart);

    String titleForChartProgress(ChartDonut chart);
}
