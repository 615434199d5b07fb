/*
 * Draws a zone as a rounded square turned 45 degrees into a diamond, split into four sensor
 * quadrants, with the zone name printed below it. The static create methods render the expensive
 * backgrounds (gradient diamond, valve droplet, small droplet) into bitmaps; the caller hands
 * these in through the setters, and onDraw paints them unscaled at the origin. onDraw then adds
 * per-quadrant labels or warning marks, which setDelegate copies from the delegate. Touches go
 * through a GestureDetector, and a confirmed single tap is hit-tested against the rotated diamond
 * in screen coordinates before the delegate is notified. setDelegate has to run before the first
 * draw and before any tap, since drawZoneName reads mDeviceName and onTap calls the delegate, and
 * only setDelegate assigns these.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.SensorConstants;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;

public class ZoneProfileDiamondView extends View {

    private static final String TAG = ZoneProfileDiamondView.class.getSimpleName() + " [EDYN] ";
    /**
     * Computed once at class load from the application instance, so EdynApp.getInstance() must be
     * ready before this class is first touched; init converts the same 25 value, so the labels
     * line up with backgrounds built here.
     */
    private static final float DIAMOND_PADDING = Util.applyDimension(25.0f, EdynApp.getInstance().getResources());
    /**
     * Corner radius of the rounded square used by the tap hit test in onTap.
     */
    private float mCornerRadius;
    private boolean hasValve;
    private boolean hasSensor;
    private GestureDetector mDetector;
    /**
     * Per-quadrant label and warning flag, indexed in mSensorMetrics order; both arrays are sized
     * from it in init and filled by setDelegate.
     */
    private String[] mLabels;
    private boolean[] mWarnings;
    private Paint mPaint;
    private Paint mTextPaint;
    private String mDeviceName;
    private SensorConstants.kSensorMetric[] mSensorMetrics;
    private RectF mQuadRect;
    /**
     * Scratch rectangles reused across draws so onDraw allocates no geometry objects.
     */
    private RectF mRect;
    private Rect mTextBounds;
    /**
     * The unrotated square that the diamond is rotated from, in view coordinates; onDraw rebuilds
     * it from the current width and onTap reuses the last value.
     */
    private RectF mDiamondRect;
    private float mDiamondPadding = 25.0f;
    private IZoneProfileDiamondDelegate mZoneProfileDiamondDelegate;
    /**
     * Supplied by the caller and drawn unscaled at (0,0), so it should be built at this view's
     * size.
     */
    private Bitmap mBackgroundBitmap;
    private Bitmap mValveBackgroundBitmap;
    private int deviceNamePadding;
    private Bitmap mDropletBitmap;

    /**
     * Only w sets the geometry; h sizes the bitmap. For example, with a 50 px padding and w = 300,
     * the square is (50,50)-(250,250) with a corner radius of 20, and its 283 px diagonal fits
     * inside 300.
     */
    public static Bitmap createZoneDiamondBg(int w, int h, Resources resources) {
        float diamondPadding = DIAMOND_PADDING;
        float contentHeight = w - 2 * diamondPadding;
        RectF rect = new RectF();
        rect.set(diamondPadding, diamondPadding, diamondPadding + contentHeight, diamondPadding + contentHeight);
        SensorConstants.kSensorMetric[] sensorMetrics = {
                SensorConstants.kSensorMetric.kSensorLight,
                SensorConstants.kSensorMetric.kSensorHumidity,
                SensorConstants.kSensorMetric.kSensorNutrition,
                SensorConstants.kSensorMetric.kSensorMoisture
        };
        // Each gradient runs over a fixed 0..150 span of the rotated canvas's local y; CLAMP holds
        // the end colour past it. The array order must match the quadrant order in drawQuadrant.
        Shader lightShader =
                new LinearGradient(0, 0, 0, 150,
                        Color.rgb(0xfc, 0x93, 0x0d),
                        Color.rgb(0xfe, 0xdf, 0x0e),
                        Shader.TileMode.CLAMP);

        Shader humidityShader =
                new LinearGradient(0, 0, 0, 150,
                        Color.rgb(0xfb, 0x2a, 0x07),
                        Color.rgb(0xfc, 0x7f, 0x1b),
                        Shader.TileMode.CLAMP);

        Shader nutritionShader =
                new LinearGradient(0, 0, 0, 150,
                        Color.rgb(0x20, 0x10, 0x00),
                        Color.rgb(0x58, 0x27, 0x19),
                        Shader.TileMode.CLAMP);

        Shader moistureShader =
                new LinearGradient(0, 0, 0, 150,
                        Color.rgb(0x2c, 0x60, 0xfe),
                        Color.rgb(0x27, 0xaa, 0xfe),
                        Shader.TileMode.CLAMP);

        Shader gradients[] = {lightShader, humidityShader, nutritionShader, moistureShader};


        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Ten percent of the side, shared by the grey outline and the outer corner of each
        // quadrant so their edges coincide.
        float cornerRadius = rect.width() * 0.1f;
        Paint diamondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawOutterBounds(canvas, rect, cornerRadius, diamondPaint);
        Path path = new Path();
        RectF quadRect = new RectF();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // One pass per gradient; the shared path, rect and paint are reset or overwritten on each
        // pass.
        for (int i = 0; i < sensorMetrics.length; i++) {
            drawQuadrant(canvas, i, rect, path, cornerRadius, quadRect, paint, gradients);
        }
        return bitmap;
    }

    /**
     * The bitmap is square, w by w. The icon is scaled so its shorter side fills the padded square
     * and its longer side spills past it, centred, and the bitmap edges crop the overflow.
     */
    public static Bitmap createZoneValveBg(int w, int h, Resources res) {
        float diamondPadding = DIAMOND_PADDING * 0.42f;
        int finalWidth;
        int finalHeight;
        Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap valveBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_valve_droplet);

        // Example: padding 21, w = 300, so the box is 258; a 100x150 icon has ratio 0.667, giving
        // 258x387 and dy = (258-387)/2 = -64.5, so it starts 43.5 px above the top.
        float ratio = valveBitmap.getWidth() * 1f / valveBitmap.getHeight();
        if (ratio < 1) {
            finalWidth = (int) (w - 2 * diamondPadding);
            finalHeight = (int) (finalWidth / ratio);
        } else {
            finalHeight = (int) (w - 2 * diamondPadding);
            finalWidth = (int) (finalHeight * ratio);
        }
        Rect src = new Rect(0, 0, valveBitmap.getWidth(), valveBitmap.getHeight());
        Rect dest = new Rect(0, 0, finalWidth, finalHeight);
        float dx = (w - 2 * diamondPadding - finalWidth) / 2;
        float dy = (w - 2 * diamondPadding - finalHeight) / 2;
        canvas.translate(diamondPadding + dx, diamondPadding + dy);
        canvas.drawBitmap(valveBitmap, src, dest, null);
        return bitmap;
    }

    /**
     * Fills the whole diamond in translucent grey. save and restore undo both the rotation and the
     * clip. The passed paint keeps the new colour, alpha and style afterwards.
     */
    public static void drawOutterBounds(Canvas canvas, RectF rect, float cornerRadius, Paint paint) {
        canvas.save();
        canvas.rotate(45, rect.centerX(), rect.centerY());
        Path bezierPath = new Path();
        bezierPath.reset();
        bezierPath.addRoundRect(rect, new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                },
                Path.Direction.CW);
        // Clipping to the same path trims the anti-aliased fill to the rounded outline.
        canvas.clipPath(bezierPath);
        paint.setColor(EdynApp.getInstance().getResources().getColor(R.color.theme_color_grey));
        // 76 out of 255, about 30 percent opacity.
        paint.setAlpha(76);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(bezierPath, paint);
        canvas.restore();
    }

    /**
     * Draws quadrant i of the diamond by rotating one fixed shape rather than building four paths.
     */
    public static void drawQuadrant(Canvas canvas, int i, RectF rect, Path path, float cornerRadius, RectF quadRect, Paint paint, Shader[] gradients) {
        canvas.save();
        // The base shape is the top-right quarter; turning it by -45, 45, 135 and 225 degrees puts
        // quadrants 0 to 3 at the top, right, bottom and left tips.
        canvas.rotate(i * 90 - 45, rect.centerX(), rect.centerY());
        float quadHeight = rect.height() / 2;
        float quadWidth = rect.width() / 2;
        quadRect.set(rect.centerX(), rect.centerY() - quadHeight, rect.centerX() + quadWidth, rect.centerY());
        path.reset();
        // Radii run top-left, top-right, bottom-right, bottom-left, so only the top-right corner
        // is rounded; after rotation that is the diamond's outer tip, matching drawOutterBounds.
        float[] radius = {0, 0, cornerRadius, cornerRadius, 0, 0, 0, 0};
        path.addRoundRect(quadRect, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        // Leaves the shader set on the shared paint, so the next pass must replace it, as the loop
        // in createZoneDiamondBg does.
        paint.setShader(gradients[i]);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    public ZoneProfileDiamondView(Context context) {
        super(context);
        init();
    }

    public ZoneProfileDiamondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoneProfileDiamondView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Raw coordinates are screen-based, so the diamond is rebuilt in screen space rather than
     * testing against view-local values.
     */
    public void onTap(MotionEvent e) {
        float x = e.getRawX();
        float y = e.getRawY();
        float[] dst = {x, y};


        int[] screenLocation = new int[2];
        getLocationOnScreen(screenLocation);

        // Rebuilds the diamond in the same screen space as the raw touch point: the view's
        // on-screen origin, also when the view is partly scrolled out, plus mDiamondRect.
        // mDiamondRect is only set in onDraw, so a tap before the first draw tests an empty rect.
        RectF rect = new RectF(screenLocation[0], screenLocation[1], screenLocation[0], screenLocation[1]);
        rect.left += mDiamondRect.left;
        rect.top += mDiamondRect.top;
        rect.right = rect.left + mDiamondRect.width();
        rect.bottom = rect.top + mDiamondRect.height();

        // Rotating the path, not the point, keeps the region test in plain screen pixels.
        Matrix matrix = new Matrix();
        matrix.postRotate(45, rect.centerX(), rect.centerY());
        Path path = new Path();
        path.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        path.transform(matrix);
        // The rotated bounds are wider than the square, about side times root 2, so they clip the
        // region without cutting off the diamond's tips.
        path.computeBounds(rect, true);
        Region clipRegion = new Region();
        clipRegion.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        Region region = new Region();
        region.setPath(path, clipRegion);

        // Outside the diamond, such as in the empty corners of the view, the tap is ignored
        // without sound or callback.
        if (region.contains((int) dst[0], (int) dst[1])) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mZoneProfileDiamondDelegate.onViewSelected(this);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falling back to the View handling is needed only when the detector declines the event.
        boolean retVal = mDetector.onTouchEvent(event);
        if (!retVal)
            retVal = super.onTouchEvent(event);
        return retVal;
    }


    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true on down makes the detector report the gesture as consumed, so this view
         * keeps getting the rest of it.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTap(e);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        mBackgroundBitmap = bitmap;
    }

    public void setValveBackgroundBitmap(Bitmap bitmap) {
        mValveBackgroundBitmap = bitmap;
    }

    private void init() {
        Log.d(TAG, " [init] ");
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mQuadRect = new RectF();
        mRect = new RectF();
        mTextBounds = new Rect();
        mDiamondRect = new RectF();
        // Converts the 25 in place; init runs once per constructor call, so it is never converted
        // twice.
        mDiamondPadding = Util.applyDimension(mDiamondPadding, getResources());
        mSensorMetrics = new SensorConstants.kSensorMetric[]{
                SensorConstants.kSensorMetric.kSensorLight,
                SensorConstants.kSensorMetric.kSensorHumidity,
                SensorConstants.kSensorMetric.kSensorNutrition,
                SensorConstants.kSensorMetric.kSensorMoisture
        };
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        mDetector = new GestureDetector(getContext(), new MyGestureListener());
        deviceNamePadding = Util.applyDimension(5, getResources());
        // One slot per metric, four here.
        mLabels = new String[mSensorMetrics.length];
        mWarnings = new boolean[mSensorMetrics.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float diamondPadding = mDiamondPadding;
        // Like createZoneDiamondBg, only the width decides the diamond, so the rect matches a
        // background built at the same width.
        float contentHeight = getWidth() - 2 * diamondPadding;
        mDiamondRect.set(diamondPadding, diamondPadding, diamondPadding + contentHeight, diamondPadding + contentHeight);
        // With a sensor, the labels are drawn over mBackgroundBitmap. Valve-only uses
        // mValveBackgroundBitmap with no labels. With neither flag set, only the name is drawn.
        if (hasSensor && hasValve) {
            if (mBackgroundBitmap != null) {
                // With both a sensor and a valve, the full diamond gets labels plus the droplet
                // badge in the lower-left.
                canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
            }
            drawQuadrantLabels(canvas);

            if (mDropletBitmap != null) {
                drawDroplet(canvas, mDropletBitmap, diamondPadding);
            }
        } else if (hasValve) {
            if (mValveBackgroundBitmap != null)
                canvas.drawBitmap(mValveBackgroundBitmap, 0, 0, null);
        } else if (hasSensor) {
            if (mBackgroundBitmap != null)
                canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
            drawQuadrantLabels(canvas);
        }
        drawZoneName(canvas);
    }

    private void drawQuadrantLabels(Canvas canvas) {
        /// Draw Sensor Data.
        for (int i = 0; i < mSensorMetrics.length; i++) {
            drawQuadrantLabel(canvas, mSensorMetrics[i], i);
        }

    }

    private void drawDroplet(Canvas canvas, Bitmap dropletBg, float diamondPadding) {
        canvas.save();
        // Puts the badge's bottom edge diamondPadding above the view's bottom, offset slightly
        // from the left.
        canvas.translate(Util.applyDimension(5, getResources()), getHeight() - dropletBg.getHeight() - diamondPadding);
        canvas.drawBitmap(dropletBg, 0, 0, null);
        canvas.restore();
    }

    private void drawQuadrantLabel(Canvas canvas, SensorConstants.kSensorMetric sensorMetric, int i) {
        canvas.save();
        // Uses the same rotation as drawQuadrant, so each label lands on its coloured quadrant.
        canvas.rotate(i * 90 - 45, mDiamondRect.centerX(), mDiamondRect.centerY());
        float quadHeight = mDiamondRect.height() / 2;
        float quadWidth = mDiamondRect.width() / 2;
        mQuadRect.set(mDiamondRect.centerX(), mDiamondRect.centerY() - quadHeight, mDiamondRect.centerX() + quadWidth, mDiamondRect.centerY());

        // undo the quadrant rotation around its center so the text stays upright
        canvas.rotate(-(i * 90 - 45), mQuadRect.centerX(), mQuadRect.centerY());
        // A warning replaces the label, and a null label draws nothing.
        boolean hasWarning = mWarnings[i];
        if (hasWarning) {
            // A red oval half the quadrant's width and height, centred in it.
            float boundsPadding = mQuadRect.width() / 4f;
            mRect.left = mQuadRect.left + boundsPadding;
            mRect.top = mQuadRect.top + mQuadRect.height() / 4f;
            mRect.right = mRect.left + mQuadRect.width() / 2;
            mRect.bottom = mRect.top + mQuadRect.height() / 2;
            mPaint.setColor(Color.RED);
            canvas.drawOval(mRect, mPaint);
            mTextPaint.getTextBounds("!", 0, "!".length(), mTextBounds);
            // Subtracting half of ascent plus descent centres the glyph vertically; with ascent
            // -14 and descent 4 the baseline sits 5 px below the centre.
            canvas.drawText("!", mRect.centerX(), mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) * 0.5f, mTextPaint);
        } else {
            String label = mLabels[i];
            if (label != null) {
                mTextPaint.getTextBounds(label, 0, label.length(), mTextBounds);
                canvas.drawText(label, mQuadRect.centerX(), mQuadRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) * 0.5f, mTextPaint);
            }
        }
        canvas.restore();
    }

    private void drawZoneName(Canvas canvas) {
        // The text's reference point sits the diamond's diagonal below the top padding plus
        // deviceNamePadding. Adding the negative half of ascent plus descent, -5 for ascent -14
        // and descent 4, lifts the baseline so the text sits just above that point.
        mTextPaint.getTextBounds(mDeviceName, 0, mDeviceName.length(), mTextBounds);
        canvas.drawText(mDeviceName, getWidth() / 2f, mDiamondPadding + mDiamondRect.width() * ((float) Math.sqrt(2)) + deviceNamePadding + (mTextPaint.descent() + mTextPaint.ascent()) * 0.5f, mTextPaint);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Labels, warnings and the name are read only here, so new delegate data appears after calling
     * this again and the next redraw.
     */
    public void setDelegate(IZoneProfileDiamondDelegate zoneProfileDiamondDelegate) {
        mZoneProfileDiamondDelegate = zoneProfileDiamondDelegate;
        mDeviceName =
                mZoneProfileDiamondDelegate.deviceName(this);
        // An empty name keeps drawZoneName's text measurement from receiving null.
        if (mDeviceName == null)
            mDeviceName = "";
        for (int i = 0; i < mSensorMetrics.length; i++) {
            SensorConstants.kSensorMetric sensorMetric = mSensorMetrics[i];
            mLabels[i] =
                    mZoneProfileDiamondDelegate.labelForMetric(this, sensorMetric);
            mWarnings[i] =
                    this.mZoneProfileDiamondDelegate.metricHasWarning(this, sensorMetric);
        }
    }

    public void setDropletBitmap(Bitmap dropletBg) {
        mDropletBitmap = dropletBg;
    }

    public void setValve(boolean valve) {
        this.hasValve = valve;
    }

    public void setSensor(boolean sensor) {
        this.hasSensor = sensor;
    }

    /**
     * Unlike createZoneValveBg, the bitmap is w by h. A portrait icon fills the padded width and a
     * landscape one fills the padded height, and the other side is centred, so it may spill past
     * or fall short.
     */
    public static Bitmap createZoneDroplet(int w, int h, Resources res) {
        float diamondPadding = 0;
        diamondPadding = Util.applyDimension(diamondPadding, res);
        int finalWidth;
        int finalHeight;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap valveBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_valve_droplet);
        float ratio = valveBitmap.getWidth() * 1f / valveBitmap.getHeight();
        if (ratio < 1) {
            finalWidth = (int) (w - 2 * diamondPadding);
            finalHeight = (int) (finalWidth / ratio);
        } else {
            finalHeight = (int) (h - 2 * diamondPadding);
            finalWidth = (int) (finalHeight * ratio);
        }
        Rect src = new Rect(0, 0, valveBitmap.getWidth(), valveBitmap.getHeight());
        Rect dest = new Rect(0, 0, finalWidth, finalHeight);
        float dx = (w - 2 * diamondPadding - finalWidth) / 2;
        float dy = (h - 2 * diamondPadding - finalHeight) / 2;
        canvas.translate(diamondPadding + dx, diamondPadding + dy);
        canvas.drawBitmap(valveBitmap, src, dest, null);
        return bitmap;
    }

}
