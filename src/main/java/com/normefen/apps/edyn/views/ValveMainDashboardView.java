/*
 * Draws the ic_valve_droplet image centred in the view. The image is scaled on the first draw,
 * once the view has a size, so that one dimension matches the view while keeping its aspect ratio.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.normefen.apps.edyn.R;

public class ValveMainDashboardView extends View {

	private final static String TAG = ValveMainDashboardView.class.getSimpleName() + " [EDYN] ";

	private Bitmap mDropScaledBitmap;

	private boolean isInit;

	public ValveMainDashboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ValveMainDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValveMainDashboardView(Context context) {
		super(context);
	}

	private void init() {

		int width = getWidth();
		int height = getHeight();
		Bitmap drop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_valve_droplet);
		float ratioBmp = drop.getWidth() * 1f / drop.getHeight();
		int scaledWidth, scaledHeight;
		// A tall image fills the view width and takes its height from the ratio; e.g. a 100×200
		// image in a 300-wide view becomes 300×600.
		if (ratioBmp < 1f) {
			scaledWidth = width;
			scaledHeight = (int) (scaledWidth / ratioBmp);
		} else {
			scaledHeight = height;
			scaledWidth = (int) (scaledHeight * ratioBmp);
		}

		mDropScaledBitmap = Bitmap.createScaledBitmap(drop, scaledWidth, scaledHeight, true);
		// Never reset, so later size changes reuse the first scaled bitmap.
		isInit = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// scaled drop is built lazily, once the view has a size
		if (!isInit)
			init();

		// A bitmap larger than the view gives a negative offset, so it overflows equally on both
		// sides.
		float leftTranslate = (getWidth() - mDropScaledBitmap.getWidth()) / 2f;
		float topTranslate = (getHeight() - mDropScaledBitmap.getHeight()) / 2f;
		canvas.translate( leftTranslate, topTranslate);
		canvas.drawBitmap(mDropScaledBitmap, 0, 0, null);
	}
}
