/*
 * Drives a dashboard screen's transitions through float properties: fractions become vertical
 * translations, and an alpha cross-fades a blurred background against the dashboard and
 * garden-plants views. The controlled views are looked up by id in the hosting Activity when
 * inflation finishes, so setBlurAlpha and setYDashFraction need onFinishInflate to have found
 * them. setYFraction moves this layout itself, and before the first layout pass it defers the move
 * to a one-time pre-draw listener.
 */
package com.normefen.apps.edyn.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.normefen.apps.edyn.R;

public class SlidingRelativeLayout extends RelativeLayout {
    private static final String TAG = SlidingRelativeLayout.class.getSimpleName() + " [EDYN] ";

    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    private float mBlurAlpha;

    private float yDashFraction;
    private float yFraction;

    private View mGardenPlants;

    private View mViewPager;

    private View mGridView;

    private ImageView mBlurredImgV;

    private View mDashboardView;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getBlurAlpha() {
        return mBlurAlpha;
    }

    public float getYDashFraction() {
        return yDashFraction;
    }

    public float getYFraction() {
        return yFraction;
    }

    /**
     * With blurAlpha a, the blur shows at a and the dashboard at 1 - a; the garden plants also
     * fade to 1 - a, except that above 0.5 with the grid visible they drop to 0.05. For example, a
     * = 0.7 gives 0.05 with the grid shown and 0.3 without it.
     */
    public void setBlurAlpha(float blurAlpha) {
        mBlurAlpha = blurAlpha;
        mBlurredImgV.setAlpha(mBlurAlpha);
        mDashboardView.setAlpha(1 - blurAlpha);

        if (blurAlpha > 0.5f && mGridView.getVisibility() == View.VISIBLE) {
            mGardenPlants.setAlpha(0.05f);
        } else {
            mGardenPlants.setAlpha(1 - blurAlpha);
        }
    }

    public void setYDashFraction(float fraction) {
        yDashFraction = fraction;
        // Pager and blurred image move together by this fraction of the pager's height, e.g. 0.5
        // with an 800 px pager gives 400 px.
        float transYDash = fraction * mViewPager.getHeight();
        mViewPager.setTranslationY(transYDash);
        mBlurredImgV.setTranslationY(transYDash);
    }

    public void setYFraction(float fraction) {
        yFraction = fraction;

        // Page is not laid out yet
        if (getHeight() == 0) {
            // Prevent possible multiple OnPreDrawListeners from added
            if (mPreDrawListener == null) {
                mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Page is laid out at this point
                        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
                        // Reads the field, so the last fraction set before layout is the one
                        // applied.
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            }
        } else {
            // For example, 1 moves the layout down by its full height.
            setTranslationY(getHeight() * fraction);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The cast requires the view to be inflated with an Activity context; the ids are searched
        // across the whole window, not just this layout's children.
        Activity activity = ((Activity)getContext());
        mGardenPlants = activity.findViewById(R.id.gardenPlants);
        mGridView = activity.findViewById(R.id.gridview);
        mViewPager = activity.findViewById(R.id.pager);
        mBlurredImgV = (ImageView) activity.findViewById(R.id.blurBgV);
        mDashboardView = activity.findViewById(R.id.dashboardView);
    }
}
