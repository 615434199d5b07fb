/*
 * Declares a custom View with the three usual constructors for code and layout inflation. It draws
 * and measures exactly as the base View does.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChartView extends View {

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
