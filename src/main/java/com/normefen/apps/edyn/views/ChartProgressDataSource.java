package com.normefen.apps.edyn.views;

import android.graphics.Bitmap;

/**
 * Supplies everything ChartProgress draws. The title may be null, which gives a computed percent
 * title.
 */
public interface ChartProgressDataSource {

    float scaleForChartProgress(ChartProgress graphProgressModel);

    Bitmap iconForChartProgress(ChartProgress graphProgressModel);

    String titleForChartProgress(ChartProgress graphProgressModel);

    String nameForChartProgress(ChartProgress graphProgressModel);

    String labelForChartProgress(ChartProgress graphProgressModel, ChartProgress.kLabelPosition kLabelPosition);

}
