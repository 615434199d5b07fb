/*
 * Supplies a ChartProgress with its fill fraction, an optional icon, a title, a name and the min,
 * middle and max labels; a null title falls back to a computed percentage.
 */
package com.normefen.apps.edyn.views;

import android.graphics.Bitmap;

public interface ChartProgressDataSource {

    float scaleForChartProgress(ChartProgress chartProgress);

    Bitmap iconForChartProgress(ChartProgress chartProgress);

    String titleForChartProgress(ChartProgress chartProgress);

    String nameForChartProgress(ChartProgress chartProgress);

    String labelForChartProgress(ChartProgress chartProgress, ChartProgress.kLabelPosition labelPosition);

}
