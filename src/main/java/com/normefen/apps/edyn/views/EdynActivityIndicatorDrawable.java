/*
 * Builds a looping animation of 120 drawable frames, looked up by name through the application
 * instance's resources when constructed, each shown for 2 milliseconds.
 */
package com.normefen.apps.edyn.views;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.normefen.apps.edyn.EdynApp;

public class EdynActivityIndicatorDrawable extends AnimationDrawable {
    public EdynActivityIndicatorDrawable() {
        super();
        setup();
    }

    private void setup() {
        final int totalEntries = 120;
        String packageName = EdynApp.getInstance().getPackageName();
        Resources resources = EdynApp.getInstance().getResources();

        for (int i = 0; i < totalEntries; i++) {

            // Zero-padded to three digits, so i = 7 gives "activity_frame007" and the last frame
            // is "activity_frame119".
            int resId = resources.getIdentifier(String.format("activity_frame%03d", i), "drawable", packageName);
            Drawable frameDrawable = resources.getDrawable(resId);

            addFrame(frameDrawable, 2);
        }

        // Restarts from the first frame after the last instead of stopping.
        setOneShot(false);
    }
}
