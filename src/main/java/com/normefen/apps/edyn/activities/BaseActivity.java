/*
 * Tracks its own destruction so isDestroyed() has an answer below API 17, where it falls back to a
 * flag set in onDestroy.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.os.Build;

public class BaseActivity extends Activity {

    private boolean mDestroyed;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    /**
     * Same as {@link android.app.Activity#isDestroyed()} from API 17.
     */
    @Override
    public boolean isDestroyed() {
        return Build.VERSION.SDK_INT >= 17 ? super.isDestroyed() : mDestroyed;
    }
}
