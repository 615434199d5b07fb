/*
 * Moves the layout horizontally in units of screen width: setTranslationX multiplies its argument
 * by the display width read once at construction.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class SlideLinearLayout extends LinearLayout {

    private static final String TAG = SlideLinearLayout.class.getSimpleName() + "[EDYN]";

    private Point mScreenSize;

    public SlideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Uses Display.getSize from API 13 on and the older getWidth/getHeight before that; both give
     * pixels.
     */
    public Point screenSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        } else {
            Display display = wm.getDefaultDisplay();
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }

    @Override
    public void setTranslationX(float translationX) {
        // For example, 0.5 on a 1080 px wide display translates by 540 px, and 1 moves the layout
        // a full screen to the right.
        super.setTranslationX(translationX * mScreenSize.x);
    }

    private void init() {
        mScreenSize = screenSize();
    }

}
