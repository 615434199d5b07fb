/*
 * Moves this layout vertically by a fraction of its own height through setYFraction, waiting for a
 * pre-draw callback if it has no height yet. setYDashFraction instead moves the pager and blurred
 * image, looked up in the host Activity after inflation, by a fraction of the pager's height.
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

public class ValveSlidingRelativeLayout extends RelativeLayout {

	private final static String TAG = ValveSlidingRelativeLayout.class.getSimpleName() + " [EDYN] ";

	private View mViewPager;

	/**
	 * Holds the latest fraction, so a deferred pre-draw applies the newest value rather than the
	 * first one requested.
	 */
	private float yFraction;

	private ImageView mBlurredImgV;

	private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

	public ValveSlidingRelativeLayout(Context context) {
		super(context);
	}

	public ValveSlidingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValveSlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs onFinishInflate to have found both views; the pager's height drives both translations.
	 */
	public void setYDashFraction(float yFraction) {

		float y = mViewPager.getHeight() * yFraction;
		mViewPager.setTranslationY(y);
		mBlurredImgV.setTranslationY(y);
	}

	public void setYFraction(float fraction) {
		yFraction = fraction;

		if (getHeight() == 0) {
			// not laid out yet: apply the fraction right before the first draw
			if (mPreDrawListener == null) {
				mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener removes itself before reapplying; mPreDrawListener stays
						// non-null, so later zero-height calls register no second listener.
						getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
						setYFraction(yFraction);
						return true;
					}
				};
				getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
			}
			return;
		}

		// E.g. height 800 and fraction −0.5 move the layout up 400 px.
		setTranslationY(getHeight() * fraction);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The cast requires the inflating context to be an Activity.
		Activity activity = (Activity) getContext();
		mViewPager = activity.findViewById(R.id.pager);
		mBlurredImgV = (ImageView) activity.findViewById(R.id.blurBgV);

	}

}
