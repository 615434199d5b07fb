/*
 * Draws a half-circle day arch with a sun marker riding along it, a bright arc and filled area
 * showing how far the sun has travelled, and three text labels. onLayout pulls the progress
 * fraction from the SunsetSunrizeModel given to setDatasource. onDraw sizes the arch from the view
 * width, places the sun, builds the arc in an off-screen bitmap masked to a half disc, then draws
 * the labels. The model and the label fields must be set before layout and drawing, and the
 * context must be an Activity because init reads the screen size from it.
 */
package com.normefen.apps.edyn.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.graph.SunsetSunrizeModel;

import java.util.Locale;

public class ChartArch extends View {

    private Paint mPaint;
    private Paint mTextPaint;

    private SunsetSunrizeModel mSunsetSunrizeModel;

    /**
     * These start values are run through applyDimension in init, so they are in scaled units by
     * draw time.
     */
    private float mStrokeWidth = 4f;
    private float mWidgetHeight = 180f;
    private int mYOffset = 30;

    /**
     * Horizontal inset that makes the arch exactly mWidgetHeight wide; onDraw recomputes it on
     * every draw.
     */
    private float mOffsetToLeft;

    private Rect mViewBounds = new Rect();
    private RectF mRect = new RectF();
    private Rect mTextBounds = new Rect();

    public String mStartLabel;
    public String mEndLabel;
    public String mMoonLabel;
    public Bitmap mMoonPhaseImg;

    private Bitmap mMaskArcBitmap;
    private Paint mMaskPaint;
    private Xfermode mXfermode;
    private Bitmap mArcBitmap;

    private Bitmap mSunIcon;

    /**
     * Progress fraction from the model: 0 puts the sun at the arch's left end, 0.5 at the top and
     * 1 at the right end, where the sun is no longer drawn.
     */
    private float mCurrentScale;

    public ChartArch(Context context)
    {
        super(context);

        init();
    }

    public ChartArch(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public ChartArch(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void setDatasource(SunsetSunrizeModel model)
    {
        mSunsetSunrizeModel = model;
    }

    private float applyDimension(float value) {

        return Util.applyDimension(value, getResources());
    }

    private void createArc() {

        // The bitmap is one stroke wider so the right half of the stroke is not cut, and its
        // contents are shifted by half a stroke to match.
        mArcBitmap = Bitmap.createBitmap((int) mRect.width() + ((int) mStrokeWidth),
                (int) mRect.height(),
                Bitmap.Config.ARGB_8888);

        Canvas arcCanvas = new Canvas(mArcBitmap);

        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(0x33, 0xFF, 0xC5, 0x0A));
        arcCanvas.translate(mStrokeWidth / 2f, mStrokeWidth / 2f);
        // Faint full track: a sweep of −180 from 0° goes counter-clockwise over the top from the
        // right end to the left end.
        arcCanvas.drawArc(mRect, 0f, -180f, false, mPaint);

        mPaint.setColor(Color.argb(0x33, 0xFF, 0xC5, 0x0A));
        mPaint.setStyle(Paint.Style.FILL);
        float rayon = mRect.width() / 2f;
        // x is the sun's horizontal offset from the centre, e.g. scale 0.25 gives cos 135° ≈ −0.71
        // of the radius, so the fill spans from the left edge to about 0.29 of the radius.
        float x = (float) (rayon * Math.cos(Math.toRadians(180f - mCurrentScale * 180f)));
        // The mask later cuts this rectangle to a half disc, leaving a filled area under the arch
        // up to the sun.
        arcCanvas.drawRect(mRect.left, mRect.top, mRect.left + rayon + x,
                rayon - mYOffset / 2f, mPaint);

        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(0xFF, 0xFF, 0xC5, 0x0A));
        // Bright progress arc, running clockwise from the left end (180°) by scale × 180°.
        arcCanvas.drawArc(mRect, 180f, mCurrentScale * 180f, false, mPaint);

        // DST_IN keeps arc-bitmap pixels only where the mask is opaque; the xfermode is cleared
        // afterwards because mPaint is reused on the next draw.
        createMask(mRect, 180f, mCurrentScale * 180f);
        mPaint.setXfermode(mXfermode);
        mPaint.setColorFilter(null);
        arcCanvas.drawBitmap(mMaskArcBitmap, 0, 0, mPaint);
        mPaint.setXfermode(null);
    }

    private void createMask(RectF oval, float startAngle, float sweepAngle)
    {

        if (null != mMaskArcBitmap)
        {
            // The previous mask is freed before a new one is allocated; onDraw also recycles and
            // nulls it after every frame.
            mMaskArcBitmap.recycle();
        }

        mMaskArcBitmap = Bitmap.createBitmap(
                ((int) oval.width()) + ((int) mStrokeWidth) * 1,
                (((int) oval.height() + (int) mStrokeWidth * 0)),
                Bitmap.Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(mMaskArcBitmap);
        mMaskPaint.setStrokeWidth(mStrokeWidth);
        mMaskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The wedge sweeps 180° from startAngle with useCenter true, so for createArc's 180 it is
        // a filled upper half disc.
        maskCanvas.drawArc(oval, startAngle, 180f, true, mMaskPaint);
    }

    private void drawLabels(Canvas canvas) {

        canvas.save();
        // Shifts all labels left by 5 scaled units; the save and restore keep this shift away from
        // onDraw's own translation.
        canvas.translate(-applyDimension(5f), 0);
        // Draw the moon
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        // The label fields are used here without checks, so the moon, start and end labels must
        // all be non-null before drawing.
        mTextPaint.getTextBounds(mMoonLabel, 0, mMoonLabel.length(), mTextBounds);
        // The moon label is centred over the arch's middle. Half of (ascent + descent) is negative,
        // so it is centred vertically on the top offset line.
        canvas.drawText(mMoonLabel, mRect.centerX(), (mTextPaint.ascent() + mTextPaint.descent()) * 0.5f, mTextPaint);

        int yOffset = (int)applyDimension(15);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mTextPaint.getTextBounds(mStartLabel, 0, mStartLabel.length(), mTextBounds);
        // The start label is centred on the arch's left end (x 0), with its middle placed half the
        // arch height plus yOffset below the top line.
        canvas.drawText(mStartLabel, 0f, yOffset + mRect.height() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) * 0.5f, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mTextPaint.getTextBounds(mEndLabel, 0, mEndLabel.length(), mTextBounds);
        // The view width minus twice the inset equals mRect.width(), so the end label is centred
        // on the arch's right end.
        canvas.drawText(mEndLabel, mViewBounds.width() - mOffsetToLeft * 2f , yOffset + mRect.height() / 2f - (mTextPaint.ascent() + mTextPaint.descent()) * 0.5f, mTextPaint);

        canvas.restore();
    }

    private void init()
    {

        mYOffset = (int) applyDimension(mYOffset);
        mWidgetHeight = applyDimension(mWidgetHeight);
        // The width is the full screen width from Util.screenSize, and the cast needs an Activity
        // context.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Util.screenSize((Activity) getContext()).x, (int) mWidgetHeight);
        setLayoutParams(params);

        mSunIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mStrokeWidth = applyDimension(mStrokeWidth);
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLACK);
        mMaskPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        canvas.save();

        // Only the width and height of these parent-relative bounds are used.
        mViewBounds.set(getLeft(), getTop(), getRight(), getBottom());

        // The inset makes the arch as wide as mWidgetHeight, e.g. width 1080 and height value 540
        // give an inset of 270 and a 540-wide arch, and the arch is the view height minus the top
        // offset tall.
        mOffsetToLeft = (mViewBounds.width() - mWidgetHeight)/ 2f;
        mRect.set(0, 0, mViewBounds.width() - mOffsetToLeft * 2f, mViewBounds.height() - mYOffset);
        canvas.translate(mOffsetToLeft, mYOffset);

        if (mCurrentScale < 1f)
        {
            // Sun position
            canvas.save();
            float rayon = mRect.width() / 2f;
            // The sun's orbit is pushed out by half of 15 to 32.5 units, least at the top (scale
            // 0.5) and most at the ends, e.g. scale 0 adds 16.25 before scaling.
            double sunOffset = 15f + Math.abs(mCurrentScale - 0.5f) * 35f;
            rayon += applyDimension((float) (sunOffset / 2f));
            // Moves the origin to the arch centre, one stroke below the middle of the rect.
            canvas.translate(mRect.width() / 2f, mRect.height() / 2f + mStrokeWidth);
            float x = (float) (rayon * Math.cos(Math.toRadians(180f - mCurrentScale * 180f)));
            float y = (float) (rayon * Math.sin(Math.toRadians(180f - mCurrentScale * 180f)));
            // The angle 180° − scale × 180° runs from the left end over the top to the right. y is
            // negated because canvas y grows downward, and half the icon size is subtracted to
            // centre it.
            canvas.translate(x - mSunIcon.getWidth() / 2f, - y - mSunIcon.getHeight() / 2f);
            canvas.drawBitmap(mSunIcon, 0f,0f, null);
            canvas.restore();
        }

        createArc();
        canvas.drawBitmap(mArcBitmap,0,0,null);

        drawLabels(canvas);

        canvas.restore();

        // Both bitmaps are freed on every frame, and createArc allocates new ones on the next
        // draw.
        mArcBitmap.recycle();
        mArcBitmap = null;
        mMaskArcBitmap.recycle();
        mMaskArcBitmap = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {

        super.onLayout(changed, left, top, right, bottom);

        // Progress is read only here, so a model change shows after the next layout pass.
        mCurrentScale = mSunsetSunrizeModel.scaleForChartProgress(this);
    }

    protected String titleForScale(float scale) {

        String title = String.format(Locale.getDefault(), "%d%%", (int) Math.floor(scale  * 100));

        // The returned text comes from the model for this chart.
        return mSunsetSunrizeModel.titleForChartProgress(this);
    }

}
