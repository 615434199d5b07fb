package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.normefen.apps.edyn.models.IDashboardViewDatasource;
import com.normefen.apps.edyn.models.IDashboardViewDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a rounded square turned 45° and split into four quadrants, each filled to a datasource
 * scale, with weather text below. It is redrawn into mDashboardBitmap on every onDraw.
 */
public class DashboardView extends View {

    /**
     * In dp; converted to pixels in init.
     */
    private static final float sDividerStrokeWidth = 1.5f;

    private static final String TAG = DashboardView.class.getSimpleName() + " [EDYN] ";
    private Bitmap edynLogoBitmap;

    private IDashboardViewDatasource mDatasource;
    private IDashboardViewDelegate mDelegate;
    private Bitmap mDashboardBitmap; //the cached bitmap into which the diamond's final drawing is made.

    private Bitmap mBackgroundShadow;

	private Paint mDiamondPaint; //used for the diamond's outter bounds
    private Paint mDividersPaint; //the diamond's inner dividers (lines)
    private Paint mQuadrantPaint; //the quadrant paint
    private Paint mTextPaint;

    private float mCornerRadius;

    private SensorConstants.kSensorMetric[] mSensorMetrics; //struct array representation of all possible sensors

    private boolean[] mWarnings; //the list of inner quadrant warnings

    private PointF mPoint = new PointF();
    private RectF mRect = new RectF();

    private Path mBezierPath, mMaskPath; //used to draw the divider lines and masking path for filling quadrants

    private GestureDetector mDetector;

    private RectF mDiamondRect = new RectF(); //the diamond's rect
    private Rect mQuadRect = new Rect(); //the container rect

    private Rect textBounds = new Rect();

    private Paint mWeatherTextPaint;
    private Rect mWeatherRect;
    private Rect mWeatherBlocRect = new Rect();

    private Bundle mWeatherBundle = new Bundle();


    private boolean showDiamond;

    //region Constructor

    public DashboardView(Context context) {
        super(context);
		init(context);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		init(context);
    }

	//endregion

    //region Public methods

    public Bitmap dashboardBitmap() {
        return mDashboardBitmap;
    }

    public RectF getOutterBounds() {
        return mDiamondRect;
    }

    public void onTap(MotionEvent e) {

        if(mDatasource == null) return;
        
        // Quadrant and weather box hit-testing both use view-local getX/getY, as drawIntoBitmap
        // draws.
        float x = e.getX();
        float y = e.getY();

        float[] dst = {x, y};

        //if the tap fell outside the weather box, we then check the quadrant coordinates
        if (!mWeatherBlocRect.contains((int) e.getX(), (int) e.getY())) {
            //-- check which quadrant was tapped
            final float lineWidth = mDividersPaint.getStrokeWidth();
            final Matrix rotation = new Matrix();
            final Path quadPath = new Path(); //the quadrant master path (as if it were at -45deg)
            // The diamond's centre as drawIntoBitmap places it: the translate's offset plus half
            // the square, which the 45° turn about its centre leaves in place.
            final PointF quadMidpoint = new PointF(getWidth() * .5f, (getHeight() - mDiamondRect.height() * (float) Math.sqrt(2.0)) * .5f - Util.applyDimension(5, getResources()) + mDiamondRect.height() * .5f);
            final float quadHeight = 0.5f * mDiamondRect.height();
            final float quadWidth = 0.5f * mDiamondRect.width();

            final Region quadRegion = new Region();
            final Region destRegion = new Region();

            // Hit areas always use full-size quadrants, whatever scale the datasource gives.
            float quadrantScale = 1.0f;
            for (int i = 0; i < 4; i++) {
                //-- compute the current quadrant's origin (which is at -45deg for First quadrant)
                //-- and its mask bounds
                RectF quadMaskRect = new RectF(quadMidpoint.x + .5f * lineWidth,
                        quadMidpoint.y - quadrantScale * quadHeight,
                        quadMidpoint.x + quadrantScale * quadWidth,
                        quadMidpoint.y - .5f * lineWidth);

                //--- rotate to the current quadrant
                rotation.reset();
                // Angles are -45, 45, 135 and 225 for i = 0..3, turning the upper-right mask onto
                // each quadrant.
                rotation.postRotate(-45.0f + i * 90.0f, quadMidpoint.x, quadMidpoint.y);

                //--- compute the quadrant's path
                float nextRad = mCornerRadius * quadrantScale;
                float[] rads = new float[]{
                        0, 0, //-- tl  --> No Corner
                        nextRad, nextRad, //-- tr  -->
                        0, 0, //-- br  --> No Corner
                        0, 0, //-- bl  --> No Corner
                };

                quadPath.reset();
                quadPath.addRoundRect(quadMaskRect, rads, Path.Direction.CW);
                quadPath.transform(rotation);
                // Overwrites quadMaskRect with the rotated path's bounds. Region.setPath needs a
                // clip region that covers the path, or the hit region comes out cut or empty.
                quadPath.computeBounds(quadMaskRect, true);

                quadRegion.set((int) quadMaskRect.left, (int) quadMaskRect.top, (int) quadMaskRect.right, (int) quadMaskRect.bottom);
                destRegion.setPath(quadPath, quadRegion);

                if (destRegion.contains((int) dst[0], (int) dst[1])) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    // The first quadrant containing the point wins; a tap in a divider gap or
                    // outside the diamond selects nothing. mDelegate must be set.
                    mDelegate.onQuadrantSelected(i);
                    break;
                }
            }
        } else { //the user tapped in the weather box
            playSoundEffect(SoundEffectConstants.CLICK);
            // Index 4 stands for the weather box, beyond the four quadrant indices.
            mDelegate.onQuadrantSelected(4);

        }
    }

	//endregion

    //region Overridden methods

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = mDetector.onTouchEvent(event);
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

	//endregion

	//region Public methods

    public void releaseBitmap() {
        // The shadow is decoded only in init and drawOutterBounds reads its width, so call this
        // only once the view will not draw again.
        if (mDashboardBitmap != null) {
            mDashboardBitmap.recycle();
            mDashboardBitmap = null;
        }

        if (mBackgroundShadow != null) {
            mBackgroundShadow.recycle();
            mBackgroundShadow = null;
        }
    }

    public void setDataSource(IDashboardViewDatasource dashboardDataSource) {
        mDatasource = dashboardDataSource;
    }

    public void setDelegate(IDashboardViewDelegate delegate) {
        mDelegate = delegate;

        //-- Pull the warning states, etc
        for (int i = 0; i < mSensorMetrics.length; i++) {
            SensorConstants.kSensorMetric metric = mSensorMetrics[i];
            mWarnings[i] = delegate.metricHasWarning(metric);
        }
    }

    /**
     * Keys read are "tempColor", "tempStr" and "timeStr". drawWeatherInfos calls into this bundle,
     * so it must not be null.
     */
    public void setWeatherInfos(Bundle weather) {
        mWeatherBundle = weather;
    }

    //endregion

    //region Private methods

    /**
     * Draws the view on a bitmap cache
     */
    private void drawIntoBitmap() {
        if (mDashboardBitmap != null) {
            mDashboardBitmap.recycle();
            mDashboardBitmap = null;
        }
        // A new ARGB_8888 bitmap the size of the view is made on every draw; createBitmap rejects
        // a zero width or height.
        mDashboardBitmap = Bitmap.createBitmap(mQuadRect.width(), mQuadRect.height(), Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(mDashboardBitmap);

        //-- define the diamond's size
        final int width = mQuadRect.width();
        final int height = mQuadRect.height();
        // E.g. 1080 × 1500 gives side 1080 and a 734.4 px square whose diagonal is about 1038.6
        // px, inside the width. The corner radius uses width, not side: 108 px.
        final int side = Math.min(width, height);

        //-- compute the corner radius
        mCornerRadius = width * .1f;

        //-- set the diamond's rect
        mDiamondRect.set(0, 0, .68f * side, .68f * side);

        //-- now recenter and rotate
        bCanvas.save();
        // The horizontal offset centers the square. The vertical one uses its diagonal (side ×
        // √2), the height it spans once turned 45°, then moves up by Util.applyDimension(5).
        bCanvas.translate((getWidth() - mDiamondRect.width()) * .5f, (getHeight() - mDiamondRect.height() * (float) Math.sqrt(2.0)) * .5f - Util.applyDimension(5, getResources()));
        bCanvas.rotate(45.0f, mDiamondRect.width() * .5f, mDiamondRect.height() * .5f);

        drawOutterBounds(bCanvas);

        if (showDiamond) {
                //--- restore the canvas for drawing the quadrants
                if (mDatasource != null) {
                    bCanvas.save();
                    // Net rotation for quadrant k is 45 - 90 + 90k = -45 + 90k degrees. This is
                    // the same angle onTap applies to quadrant k, so drawn and tapped quadrants
                    // share indices.
                    bCanvas.rotate(-90.0f, mDiamondRect.width() * .5f, mDiamondRect.height() * .5f);
                    for (int k = 0; k < 4; k++) {
                        drawQuadrant(bCanvas, k);
                        bCanvas.rotate(90.0f, mDiamondRect.width() * .5f, mDiamondRect.height() * .5f);
                    }
                    bCanvas.restore();
                }

            //-- draw the diamond dividers
            drawLines(bCanvas);
            // Pairs with the save before the translate, so the weather text is drawn unrotated.
            bCanvas.restore();
            drawWeatherInfos(bCanvas);
        } else {
            // Decoded once and kept across draws.
            if (edynLogoBitmap == null) {
                edynLogoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.edyn_logo_small2);
            }
            Rect src = new Rect(0, 0, edynLogoBitmap.getWidth(), edynLogoBitmap.getHeight());
            RectF dst = new RectF(0, 0, mDiamondRect.width() / 2f, mDiamondRect.height() / 2f);
            // Drops the rotated frame from the earlier save and sets up the same offset without
            // rotation for the logo.
            bCanvas.restore();
            bCanvas.save();
            bCanvas.translate((getWidth() - mDiamondRect.width()) * .5f, (getHeight() - mDiamondRect.height() * (float) Math.sqrt(2.0)) * .5f - Util.applyDimension(5, getResources()));

            // The logo is half the square's size and centered inside the unrotated square.
            bCanvas.translate((mDiamondRect.width() - dst.width()) * .5f, (mDiamondRect.height() - dst.height()) * .5f);

            bCanvas.drawBitmap(edynLogoBitmap, src ,dst, null);
            bCanvas.restore();

        }
    }

    public void setShowDiamond(boolean showDiamond) {
        this.showDiamond = showDiamond;
    }

    /**
     * Draws the inner lines of the diamond (its dividers (-))
     *
     * @param aCanvas - the canvas on which the lines will be drawn
     */
    private void drawLines(Canvas aCanvas) {
        aCanvas.save();

        //-- define the paths we'll use to draw all lines
        mBezierPath.reset();

        // In the rotated frame, these vertical and horizontal lines through the center become the
        // diamond's two diagonals on screen.
        mBezierPath.moveTo(mDiamondRect.centerX(), mDiamondRect.top);
        mBezierPath.lineTo(mDiamondRect.centerX(), mDiamondRect.bottom);

        mBezierPath.moveTo(mDiamondRect.left, mDiamondRect.centerY());
        mBezierPath.lineTo(mDiamondRect.right, mDiamondRect.centerY());

        //-- now paint the paths
        aCanvas.drawPath(mBezierPath, mDividersPaint);
        aCanvas.restore();
    }

    private void drawNotification(Canvas canvas, int quadrantIndex, float quadrantScale) {
    }

    /**
     * Draws the outer bound of the diamond (the grayish area)
     *
     * @param aCanvas - the canvas where the top-most layer of the diamond will be drawn
     */
    private void drawOutterBounds(Canvas aCanvas) {
        aCanvas.save();
        mBezierPath.reset();

        mBezierPath.addRoundRect(mDiamondRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // The clip keeps the shadow bitmap inside the rounded square.
        aCanvas.clipPath(mBezierPath);

        //--- draw basic gradient
        float scale = mDiamondRect.width() / mBackgroundShadow.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        aCanvas.drawBitmap(mBackgroundShadow, matrix, null);

        mDiamondPaint.setColor(getResources().getColor(R.color.theme_color_grey));
        // 76 of 255 is about 30% opacity.
        mDiamondPaint.setAlpha(76);
        mDiamondPaint.setStyle(Paint.Style.FILL);
        aCanvas.drawPath(mBezierPath, mDiamondPaint);

        //----- set up the stroke paint
        mDiamondPaint.setColor(getResources().getColor(R.color.theme_color_yellow));
        mDiamondPaint.setStyle(Paint.Style.STROKE);
        mDiamondPaint.setAlpha(255);

        aCanvas.restore();
    }

    /**
     * Draw the specified quadrant into the given canvas. The index of the quadrant ranges between
     * 0 and 3
     *
     * @param aCanvas        - the bitmap canvas in which the quadrant will be drawn. This canvas has been rotated such that the quadrants always start from -45degrees
     * @param aQuadrantIndex - the quadrant's index. Ranges between 0 and 3.
     */
    private void drawQuadrant(Canvas aCanvas, int aQuadrantIndex) {
        aCanvas.save();

        float scaleValue = mDatasource.scaleForQuadrant(aQuadrantIndex);

        // NaN fails both comparisons and passes through, hence the later check. Values below .15
        // become .15, values above 1.1 become 1.1, and values in [.15, 1.1] are kept as is.
        final float s = (scaleValue < .15f) ? .15f : scaleValue;
        float quadrantScale = (s > 1.1f) ? 1.1f : s; //-- clamp out of bounds values
        if(Float.isNaN(quadrantScale)) {
            quadrantScale = .15f;
        }

        //--- compute the current quadrant's origin (which is at -45deg for First quadrant) and its mask bounds
        float quadHeight = mDiamondRect.height() / 2f;
        float quadWidth = mDiamondRect.width() / 2f;

        PointF quadMidPoint = new PointF(Util.RectGetMidX(mDiamondRect), Util.RectGetMidY(mDiamondRect));

        // Inset by half the divider stroke so the fill stops at the line edge. E.g. a 734 px
        // diamond at scale 0.5 reaches 183.5 px out from the center.
        RectF quadMaskRect = new RectF(quadMidPoint.x + .5f * mDividersPaint.getStrokeWidth(),
                quadMidPoint.y - quadrantScale * quadHeight,
                quadMidPoint.x + quadrantScale * quadWidth,
                quadMidPoint.y - .5f * mDividersPaint.getStrokeWidth());

        //--- compute  masking path to be used for filling the quadrant
        mMaskPath.reset();
        // Scales with the quadrant, so at scale 1 the outer corner matches the diamond's corner
        // radius.
        float nextRad = mCornerRadius * quadrantScale;
        float[] rads = new float[]{
                0, 0, //-- tl  --> No Corner
                nextRad, nextRad, //-- tr  -->
                0, 0, //-- br  --> No Corner
                0, 0, //-- bl  --> No Corner
        };

        mMaskPath.addRoundRect(quadMaskRect, rads, Path.Direction.CW);

        aCanvas.save();
        aCanvas.clipPath(mMaskPath);

        // mDelegate must be set. A pattern is stretched to the mask rect; without one, the mask is
        // filled with the quadrant paint.
        Bitmap quadrantBackground = mDelegate.patternForQuadrant(aQuadrantIndex);
        if (quadrantBackground != null) {
            aCanvas.save();
            Rect src = new Rect(0, 0, quadrantBackground.getWidth(), quadrantBackground.getHeight());
            aCanvas.drawBitmap(quadrantBackground, src, quadMaskRect, mQuadrantPaint);
            aCanvas.restore();
        } else {
            aCanvas.drawPath(mMaskPath, mQuadrantPaint);
        }
        aCanvas.restore();

        // Text gets the unclamped value, so the default title shows it raw: 0.734 gives "73", and
        // NaN gives "0".
        drawTexts(aCanvas, aQuadrantIndex, scaleValue);
        aCanvas.restore();

        if (mDatasource.quadrantHasNotification(aQuadrantIndex)) {
            drawNotification(aCanvas, aQuadrantIndex, scaleValue);
        }
    }

    private void drawTexts(Canvas canvas, int aQuadrantIndex, float scaleValue) {
        canvas.save();

        float quadHeight = mDiamondRect.height() / 2f;
        float quadWidth = mDiamondRect.width() / 2f;

        mPoint.set(Util.RectGetMidX(mDiamondRect), Util.RectGetMidY(mDiamondRect));
        // Text sits at the center of the full-size quadrant, not the scaled one.
        mRect.set(mPoint.x, mPoint.y - quadHeight, mPoint.x + quadWidth, mPoint.y);

        String title = mDatasource.titleForQuadrant(aQuadrantIndex);
        // The title falls back from datasource, to delegate, to the percentage.
        if(TextUtils.isEmpty(title)) {
            title = mDelegate.titleWithScaleForQuadrant(aQuadrantIndex, scaleValue);
            if(TextUtils.isEmpty(title)) {
                title = String.format("%d", (int) (scaleValue * 100));
            }
        }

        String subtitle = mDatasource.subtitleForQuadrant(aQuadrantIndex);
        boolean showSubtitle = false; //-- subtitles are currently never drawn

		PointF quadMidPoint = new PointF(Util.RectGetMidX(mRect), Util.RectGetMidY(mRect));
        float fontSize = 20.0f;

        int quadCenterX = (int) fontSize;
        canvas.translate(quadMidPoint.x, quadMidPoint.y);
        // Cancels the quadrant's canvas rotation: 45 + (-90 + 90k) + (45 - 90k) = 0, so every
        // title stands upright on screen.
        canvas.rotate(45 - (aQuadrantIndex*90));
        canvas.translate(-quadMidPoint.x, -quadMidPoint.y);

        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics()));
        // ascent is negative, so the baseline moves down by half of it to center the text on the
        // point.
        canvas.drawText(title, quadMidPoint.x, quadMidPoint.y - mTextPaint.ascent() * .5f, mTextPaint);

        boolean hasWarning = mWarnings[aQuadrantIndex];

        int dim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        Bitmap warningIcon = BitmapFactory.decodeResource(getResources(), R.drawable.warning);
        warningIcon = Bitmap.createScaledBitmap(warningIcon, dim + 10 ,dim + 10, true);

        if(hasWarning) {
            // The icon sits Util.applyDimension(50 × .75 = 37.5) above the title center.
            canvas.drawBitmap(warningIcon, quadMidPoint.x - warningIcon.getWidth()/2f,quadMidPoint.y - Util.applyDimension(50 * .75f, getResources()), null);
        }

        if (showSubtitle) {
            canvas.drawText(subtitle, quadMidPoint.x, quadMidPoint.y + .45f * quadCenterX - mTextPaint.ascent() * .5f, mTextPaint);
        }

        canvas.restore();
    }

    private void drawWeatherInfos(Canvas canvas) {
        Map<String, Integer> weatherDim = new HashMap<String, Integer>();

        int tempColor = mWeatherBundle.getInt("tempColor", Color.WHITE);
        String tempStr = mWeatherBundle.getString("tempStr", "").trim();
        String timeStr = mWeatherBundle.getString("timeStr", "").trim();

        mWeatherTextPaint.setColor(tempColor);
        mWeatherTextPaint.setTextAlign(Paint.Align.LEFT);
        mWeatherTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        mWeatherTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 42.5f, getResources().getDisplayMetrics()));

        // Measured without the last character, so the width difference below is that character's
        // width. The text is centered on its body plus half of that character. E.g. full 120 px
        // and 100 px without the last give degX_dist 20 and temp_width 110, with the left edge at
        // xCenter - 55.
        mWeatherRect = getTextBounds(mWeatherTextPaint, tempStr.substring(0,tempStr.length()>0 ? tempStr.length()-1 : 0));
        weatherDim.put("temp_width", mWeatherRect.width());
        weatherDim.put("temp_height", mWeatherRect.height());

        // getTextBounds returns the shared textBounds, so each measurement is copied into
        // weatherDim before the next call overwrites it.
        mWeatherRect = getTextBounds(mWeatherTextPaint, tempStr);
        float degX_dist = mWeatherRect.width() - weatherDim.get("temp_width");
        float temp_width = weatherDim.get("temp_width") + degX_dist / 2f;

        mWeatherTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mWeatherTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));

        mWeatherRect = getTextBounds(mWeatherTextPaint, timeStr);
        weatherDim.put("time_width", mWeatherRect.width());
        weatherDim.put("time_height", mWeatherRect.height());

        float xCenter = mQuadRect.exactCenterX();
        float yFullDiamond = (getHeight() + mDiamondRect.height()) * .5f - Util.applyDimension(5, getResources());
        // Moves from the sharp bottom tip up to the rounded one. Along the diagonal, a corner of
        // radius r is cut back by √2·r - r, e.g. r = 108 px gives about 44.7 px.
        float yDiamond = yFullDiamond - ((float)Math.sqrt(2.0f) * mCornerRadius - mCornerRadius);

        float tabLayoutHeight = getResources().getDimension(R.dimen.sliding_tab_layout_height);
        float pad = Util.applyDimension(10, getResources());
        float yEmptySpace = (getBottom() - yDiamond - tabLayoutHeight);
        float yTemp = yDiamond + (yEmptySpace - weatherDim.get("temp_height") - weatherDim.get("time_height") - pad) / 2f;
        float yTempBase = yTemp + weatherDim.get("temp_height");
        float yTimeBase = yTemp + weatherDim.get("temp_height") + pad + weatherDim.get("time_height");
        float leftText = xCenter - temp_width / 2f;

        mWeatherTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        mWeatherTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 42.5f, getResources().getDisplayMetrics()));
        canvas.drawText(tempStr, leftText, yTempBase, mWeatherTextPaint);

        mWeatherTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mWeatherTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        canvas.drawText(timeStr, xCenter - weatherDim.get("time_width") / 2f, yTimeBase, mWeatherTextPaint);

        //Set the bounds of the weatherBlocRect
        if (weatherDim.get("temp_height") != 0) {
            float zoneW = Math.max(weatherDim.get("temp_width") + degX_dist, weatherDim.get("time_width"));
            float zoneH = weatherDim.get("temp_height");
            float zoneH2 = weatherDim.get("time_height");

            zoneW += (pad * 2);
            // One pad on each side horizontally; vertically, one above, one between the lines and
            // one below.
            zoneH += (zoneH2 + pad * 3);

            int zoneY1 = (int) (yTemp - pad);
            int zoneX1 = (int) (xCenter - Math.max(temp_width, weatherDim.get("time_width")) / 2f - pad);
            int zoneY2 = (int) (zoneY1 + zoneH);
            int zoneX2 = (int) (zoneX1 + zoneW);
            mWeatherBlocRect.set(zoneX1, zoneY1, zoneX2, zoneY2);
        } else {
            mWeatherBlocRect.setEmpty();
        }
    }

    private void drawZoneName(Canvas canvas) {

        String str = "";
        if(EdynApp.getInstance().getCurrentGarden().getName() != null) {
            str = EdynApp.getInstance().getCurrentGarden().getName();
        }

        mTextPaint.getTextBounds(str, 0, str.length(), textBounds);

    }

    /**
     * Returns the same textBounds instance on every call; callers must read it before measuring
     * again.
     */
    private Rect getTextBounds(Paint paint, String str) {
        textBounds.setEmpty();
        paint.getTextBounds(str, 0, str.length(), textBounds);
        return textBounds;
    }


    /**
     * init() is called to allocate all of the paint Objects used to stroke/fill
     */
    private void init(Context context) {
		Log.d(TAG, " [init] ");
        // Canvas.clipPath is not supported under hardware acceleration before API 18, so those
        // versions draw this view in software.
        if (Build.VERSION.SDK_INT < 18 &&
                Build.VERSION.SDK_INT >= 11){
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
        //-- reference the possible sensor metrics available from sensor constants
        mSensorMetrics = SensorConstants.getSensorMetricArray();
        mWarnings = new boolean[mSensorMetrics.length];

        //-- define all necessary paints and cached bitmap image (here is the background shadow overlay)
        mBackgroundShadow = BitmapFactory.decodeResource(getResources(), R.drawable.dash_gradient);

        mDiamondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mDividersPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDividersPaint.setARGB(255, 255, 255, 255);
        mDividersPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sDividerStrokeWidth, getResources().getDisplayMetrics()));
        mDividersPaint.setStyle(Paint.Style.STROKE);

        mQuadrantPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mQuadrantPaint.setColor(Color.RED); //the diamond's fill color
        mQuadrantPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);

        mWeatherTextPaint = new Paint();

        //-- define the main dashboard view's path
        mBezierPath = new Path();
        mMaskPath = new Path();
        mDetector = new GestureDetector(context, new MyGestureListener());

    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here makes the detector keep the gesture; otherwise
            // onSingleTapConfirmed is never delivered.
            return true;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // While only the logo is shown, taps are ignored.
            if(showDiamond) {
                onTap(e);
            }

            return true;
        }
    }

	//------------------------------------------general view overriders
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //-- fill the quad rect
        mQuadRect.set(getLeft(), getTop(), getRight(), getBottom());

        //-- re-draw the diamond here
        drawIntoBitmap();

        //-- blit the bitmap...
        if (mDashboardBitmap != null) {
            canvas.drawBitmap(mDashboardBitmap, 0, 0, null);
        }

        drawZoneName(canvas);
    }
	//----------------------------------------end of general view overriders
    //endregion
}
