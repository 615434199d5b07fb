/*
 * Draws a weather dashboard. On each onDraw it sizes a rounded square from the view's smaller side
 * and lays out the temperature and time text beneath it. It then draws a scaled drop bitmap, a
 * clipped gradient and a translucent fill inside that square, rotated 45 degrees so it appears as
 * a diamond. The weather text and its colour come from a Bundle given to setWeatherInfos and are
 * read with defaults. onDraw must compute mQuadRect, mCornerRadius and mDiamondRect before
 * drawWeatherInfos and drawOutterBounds read them. Touches feed a GestureDetector whose listener
 * claims down, fling and confirmed-tap events.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;

import java.util.HashMap;
import java.util.Map;

public class ValveDashboardView extends View {

	private final static String TAG = ValveDashboardView.class.getSimpleName() + " [EDYN] ";

	/*
	 * bitmap recreated on each draw and drawn over the dashboard
	 */
	private Bitmap mDashboardBitmap;

	/**
	 * Unrotated square with its origin at 0,0 and a side of 0.68 times the view's smaller
	 * dimension, reset in every onDraw.
	 */
	private RectF mDiamondRect = new RectF();
	/**
	 * Whole view bounds, refreshed in every onDraw; drawWeatherInfos centres its text on its
	 * exactCenterX.
	 */
	private Rect mQuadRect = new Rect();
	private Paint mDiamondPaint;
	/**
	 * 0.1 of the view width (not of the square side), shared by the clip path and the
	 * diamond-bottom estimate.
	 */
	private float mCornerRadius;

	/*
	 * the paint to draw the temperature and time
	 */
	private Paint mTemperatureTextPaint;
	/**
	 * After getTextBounds this points at the shared mName rect, so its values change with every
	 * later measurement.
	 */
	private Rect mTemperatureRect;

	/*
	 * paint to draw the garden name
	 */
	private Paint mGardenNamePaint;
	/**
	 * Scratch output for getTextBounds and drawZoneName; every call overwrites it.
	 */
	private Rect mName = new Rect();

	/*
	 * the detector used for listen moves
	 */
	private GestureDetector mDetector;

	/*
	 * the drop bitmap drawn inside the diamond
	 */
	private Bitmap mDropBitmap;

	private Bitmap mDropScaledBitmap;

	private Bitmap mBackgroundShadow;

	/**
	 * Padded box around the temperature and time text, recomputed on each draw from the measured
	 * sizes.
	 */
	private Rect mTemperatureBlocRect = new Rect();

	private Path mBezierPath;

	/**
	 * Starts empty, so until setWeatherInfos is called no text is drawn, although the default
	 * strings still drive the layout.
	 */
	private Bundle mWeatherBundle = new Bundle();

	/*
	 * CONSTRUCTORS
	 */
	public ValveDashboardView(Context context) {
		super(context);
		init(context);
	}

	public ValveDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ValveDashboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Null before the first draw; each onDraw recycles the previous bitmap and replaces it, so a
	 * reference held across draws points to a recycled bitmap.
	 */
	public Bitmap dashboardBitmap() {
		return mDashboardBitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector gets the event first, and View's own handling runs only when the detector
		// does not consume it.
		boolean result = mDetector.onTouchEvent(event);
		if (!result)
			result = super.onTouchEvent(event);

		return result;
	}

	/**
	 * Replaces the reference without invalidating, so the new values show on the next draw; the
	 * keys read are tempColor, tempStr and timeStr.
	 */
	public void setWeatherInfos(Bundle bundle) {
		mWeatherBundle = bundle;
	}

	/**
	 * Expects the canvas already translated and rotated by onDraw, so everything here lands inside
	 * the diamond.
	 */
	private void drawOutterBounds(Canvas canvas) {
		canvas.save();
		mBezierPath.reset();
		mBezierPath.addRoundRect(mDiamondRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		canvas.clipPath(mBezierPath);

		// Scales the gradient so its width matches the diamond's; e.g. a 340 px diamond over a 680
		// px gradient gives 0.5.
		float constScale = mDiamondRect.width() / mBackgroundShadow.getWidth();
		Matrix matrix = new Matrix();
		matrix.setScale(constScale, constScale);
		canvas.drawBitmap(mBackgroundShadow, matrix, null);

		// FILL THE DIAMOND
		mDiamondPaint.setColor(getResources().getColor(R.color.theme_color_grey));
		// 76 of 255 gives roughly 30% opacity for the grey fill.
		mDiamondPaint.setAlpha(76);
		mDiamondPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mBezierPath, mDiamondPaint);

		mDiamondPaint.setColor(getResources().getColor(R.color.theme_color_yellow));
		mDiamondPaint.setStyle(Paint.Style.STROKE);
		// Restores full alpha because onDraw draws the drop bitmap with this same paint, and a
		// leftover alpha would fade it on the next frame.
		mDiamondPaint.setAlpha(255);
		// Drops the rounded-rect clip so later drawing is not confined to the diamond.
		canvas.restore();
	}

	private void drawWeatherInfos(Canvas canvas) {
		// DRAW THE TEMPERATURE AND TIME
		Map<String, Integer> weatherDim = new HashMap<String, Integer>();

		int foregroundColor = mWeatherBundle.getInt("tempColor", Color.WHITE);
		String tempStr = mWeatherBundle.getString("tempStr", ("70" + (char) 0x00B0)).trim();
		String timeStr = mWeatherBundle.getString("timeStr", "12:00 am").trim();



		mTemperatureTextPaint.setColor(foregroundColor);
		mTemperatureTextPaint.setTextAlign(Paint.Align.LEFT);

		// set weather fonts and colors
		// set typeface to temperature paint
		mTemperatureTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
		mTemperatureTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 42.5f,
				getResources().getDisplayMetrics()));
		// Measures the number without its last character (the unit), so the number can be centred
		// separately; an empty tempStr makes substring(0, -1) throw.
		mTemperatureRect = getTextBounds(mTemperatureTextPaint, tempStr.substring(0, tempStr.length() - 1));
		weatherDim.put("temp_width", mTemperatureRect.width());
		weatherDim.put("temp_height", mTemperatureRect.height());
		mTemperatureRect = getTextBounds(mTemperatureTextPaint, tempStr);
		// Width of the unit alone, found as the full width minus the number's width.
		final int unitWidth = mTemperatureRect.width() - weatherDim.get("temp_width");
		// Offset used to centre the number plus half the unit; e.g. a number 80 wide and a unit 20
		// wide give 90, so the text starts 45 left of centre.
		final float temp_relative_width = weatherDim.get("temp_width") + unitWidth / 2f;

		mTemperatureTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
		mTemperatureTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f,
				getResources().getDisplayMetrics()));
		mTemperatureRect = getTextBounds(mTemperatureTextPaint, timeStr);
		weatherDim.put("time_width", mTemperatureRect.width());
		weatherDim.put("time_height", mTemperatureRect.height());

		final float x = mQuadRect.exactCenterX();
		// Estimated bottom of the diamond: half the view height plus half the square's side, less
		// the same 5-unit lift onDraw applies and less (√2−1)·radius for the rounded tip.
		final float yDiamondBottom = ((getHeight() + mDiamondRect.height()) / 2)
				 - Util.applyDimension(5, getResources()) - ((float) Math.sqrt(2) * mCornerRadius - mCornerRadius);
		// Free height between the diamond and the bottom of the view, minus the sliding tab layout
		// height.
		final float h = getHeight() - yDiamondBottom - getResources().getDimension(R.dimen.sliding_tab_layout_height);
		final float padding = Util.applyDimension(10, getResources());
		// Centres the stack of temperature, padding and time inside h; e.g. h 200, temp 60, time
		// 20 and padding 20 give a top offset of (200−100)/2 = 50.
		final float yTemperature = yDiamondBottom + (h - weatherDim.get("temp_height") - weatherDim.get("time_height") - padding) / 2;
		final float yTime = weatherDim.get("temp_height") + yTemperature + padding;

		// Drawing happens only for keys actually present, but measurements and
		// mTemperatureBlocRect always use the text or its defaults.
		if (mWeatherBundle.containsKey("tempStr")) {
			mTemperatureTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
			mTemperatureTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 42.5f,
					getResources().getDisplayMetrics()));
			// The baseline is set one bounds-height below the top, treating that height as the
			// ascent.
			canvas.drawText(tempStr, x - temp_relative_width / 2, weatherDim.get("temp_height") + yTemperature,
					mTemperatureTextPaint);
		}

		if (mWeatherBundle.containsKey("timeStr")) {
			mTemperatureTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
			mTemperatureTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f,
					getResources().getDisplayMetrics()));
			canvas.drawText(timeStr, x - weatherDim.get("time_width") / 2f, weatherDim.get("time_height") + yTime,
					mTemperatureTextPaint);
		}

		// Box width is the wider of the full temperature and the time, plus padding on both sides;
		// its height adds three paddings: above, between and below.
		final float zWidth = Math.max(weatherDim.get("temp_width") + unitWidth, weatherDim.get("time_width")) + 2
				* padding;
		final float zHeight = weatherDim.get("temp_height") + weatherDim.get("time_height") + 3
				* padding;
		final int zTop = (int) (yTemperature - padding);
		// Left edge comes from the wider of the two centred widths, so the box covers whichever
		// text extends further.
		final int zLeft = (int) (x - Math.max(temp_relative_width, weatherDim.get("time_width")) / 2 - padding);
		final int zBottom = (int) (zTop + zHeight);
		final int zRight = (int) (zLeft + zWidth);
		mTemperatureBlocRect.set(zLeft, zTop, zRight, zBottom);
	}

	/**
	 * Only measures the current garden's name into mName, overwriting the last getTextBounds
	 * result.
	 */
	private void drawZoneName(Canvas canvas) {
		// MEASURE THE GARDEN NAME
		mGardenNamePaint.getTextBounds(EdynApp.getInstance().getCurrentGarden().getName(), 0, EdynApp.getInstance()
				.getCurrentGarden().getName().length(), mName);
	}

	/**
	 * Returns the shared mName rect, so callers must copy its values before the next call, as
	 * drawWeatherInfos does with weatherDim.
	 */
	private Rect getTextBounds(Paint paint, String txt) {
		mName.setEmpty();
		paint.getTextBounds(txt, 0, txt.length(), mName);
		return mName;
	}

	/**
	 * Decodes the gradient and drop resources once; onDraw rescales the drop every frame from
	 * mDropBitmap.
	 */
	private void init(Context context) {
		Log.d(TAG, " [init] ");
		// gradient
		mBackgroundShadow = BitmapFactory.decodeResource(getResources(), R.drawable.dash_gradient);
		mDiamondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// init bitmap of drop
		mDropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drop);

		mGardenNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGardenNamePaint.setColor(Color.WHITE);
		mGardenNamePaint.setStyle(Paint.Style.FILL);

		mTemperatureTextPaint = new Paint();

		mBezierPath = new Path();
		// init detector for gestures
		mDetector = new GestureDetector(context, new MyGestureListener());

		// init listener for touch events on the surface
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A true return consumes the event before onTouchEvent runs.
				return mDetector.onTouchEvent(event);
			}
		});

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/*
		 * first create the bitmap to be drawn on
		 */
		// In the view's own coordinates, as the canvas is.
		mQuadRect.set(0, 0, getWidth(), getHeight());
		// Frees the previous frame's bitmap before allocating a new one sized to the view.
		if (mDashboardBitmap != null) {
			mDashboardBitmap.recycle();
			mDashboardBitmap = null;
		}
		// Bitmap.createBitmap throws on a zero width or height, so this depends on the view being
		// laid out with a non-zero size.
		mDashboardBitmap = Bitmap.createBitmap(mQuadRect.width(), mQuadRect.height(), Bitmap.Config.ARGB_8888);

		int internalWidth = mQuadRect.width();
		int height = mQuadRect.height();
		int drawingSquareSide = Math.min(internalWidth, height);

		// Width and height are scaled independently to a quarter of the view, so the drop's aspect
		// follows the view's.
		mDropScaledBitmap = Bitmap.createScaledBitmap(mDropBitmap, internalWidth / 4, height / 4, true);

		// E.g. a 1080×1600 view gives a square side of 1080, a diamond side of 734.4 and a radius
		// of 108.
		mCornerRadius = 0.1f * internalWidth;
		// SCALED DIAMOND CALCULS
		mDiamondRect.set(0, 0, drawingSquareSide * 0.68f, drawingSquareSide * 0.68f);
		
		// //////////////////DRAW WEATHER
		drawWeatherInfos(canvas);

		// ///////////////////DRAW SCALED DIAMOND AND DROP
		canvas.save();

		// postRotate(−45) cancels the canvas's +45 rotation, so the drop is drawn upright, shifted
		// by fractions of the view height inside the diamond.
		Matrix matrix = new Matrix();
		matrix.setTranslate(-mQuadRect.height() / 12, mQuadRect.height() / 6);
		matrix.postRotate(-45);

		// Centres the square horizontally, and vertically centres its diagonal (side·√2), then
		// lifts it by 5 units.
		canvas.translate((getWidth() - mDiamondRect.width()) / 2,
				((getHeight() - (mDiamondRect.height() * (float) Math.sqrt(2))) / 2) - Util.applyDimension(5, getResources()));

		// Rotating about the square's centre turns it into the diamond.
		canvas.rotate(45, mDiamondRect.width() / 2, mDiamondRect.height() / 2);
		canvas.drawBitmap(mDropScaledBitmap, matrix, mDiamondPaint);
		// DRAW BORDER
		drawOutterBounds(canvas);
		// Undoes the translate and rotate so the full-size bitmap is drawn at the view origin.
		canvas.restore();

		/*
		 * then draw the dashboard bitmap on the canvas
		 */
		if (mDashboardBitmap != null)
			canvas.drawBitmap(mDashboardBitmap, 0, 0, null);

		// /////////////////////// MEASURE NAME OF ZONE
		drawZoneName(canvas);

	}

	/*
	 * listener for gestures
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down is needed for GestureDetector to report the later fling and
			// tap events.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}

}
