/*
 * Draws a horizontal progress bar whose filled width, optional icon, large percentage title, name
 * and three small axis labels all come from a ChartProgressDataSource. onLayout asks the source
 * for the fill fraction, icon, title and name and caches them. onDraw paints the faint track, the
 * filled part and the icon, fetches the min, middle and max labels, and then hands off to
 * drawLabels. The source must be set before the first layout, since both passes call it without
 * checking for null. Observer updates only trigger a redraw, so values cached in onLayout change
 * only when layout runs again.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.graph.GraphProgressModel;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ChartProgress extends View implements Observer {

    public enum kTitlePositionAlign {
        kTitlePositionAlignLeft,
        kTitlePositionAlignRight,
        kTitlePositionAlignTrackProgress
    }


    public enum kLabelPosition {
        kLabelPositionMin,
        kLabelPositionMiddle,
        kLabelPositionMax
    }

    protected ChartProgressDataSource mDataSource;

    /**
     * Starts as 4 in dp and is converted to pixels once in init. For example, at density 2.0 it
     * becomes 8 px, which makes the default layout height 160 px.
     */
    protected int mProgressBarHeight = 4;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private ChartProgress.kTitlePositionAlign mTitleAlignment;

    private String mMinLabel;

    private String mMaxLabel;

    private String mMiddleLabel;

    private String mPercentLabel;

    private String mNameLabel;

    private Rect mViewBounds = new Rect();

    private Bitmap mProgressSymbol;

    private Rect mSrc = new Rect();

    private RectF mIconRect = new RectF();

    /**
     * Fraction of the width that is filled, cached from the data source in onLayout; 0.5 fills
     * half the bar.
     */
    private float mCurrentScale = 1.0f;

    public ChartProgress(Context context) {
        super(context);
        init();
    }

    public ChartProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChartProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDatasource(GraphProgressModel graphProgressModel) {
        mDataSource = graphProgressModel;
    }

    public void setTitleAlignment(kTitlePositionAlign titleAlignment) {
        mTitleAlignment = titleAlignment;
    }

    /**
     * Uses the data source's title when it is non-null; otherwise it rounds down to a whole
     * percent, so a scale of 0.456 gives "45%".
     */
    public String titleForScale(float scale) {

        String t = mDataSource.titleForChartProgress(this);
        if (t == null) {
            t = String.format(Locale.getDefault(), "%d%%", (int)Math.floor(scale * 100));
        }
        return t;
    }

    /**
     * Only requests a redraw; the scale, icon, title and name cached in onLayout stay as they were
     * until the next layout pass.
     */
    public void update(Observable obs, Object data) {
        invalidate();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating; 35 dp
     * at density 1.5 is 52.5, which becomes 53.
     */
    private int applyDimension(final int dim) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dim, getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Reads the label strings and mIconRect set in onLayout and onDraw, so it must run after both;
     * it reconfigures the one shared text paint before each group of labels.
     */
    private void drawLabels(Canvas canvas) {

        mTextPaint.setColor(Color.argb(128, 255, 255, 255));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        // The axis labels sit 20 dp below a point that is the bar's 35 dp vertical offset plus its
        // pixel height.
        int baseline = mProgressBarHeight + applyDimension(35) + applyDimension(20);

        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mMinLabel, 0.0f, baseline, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mMiddleLabel, mViewBounds.width() / 2, baseline, mTextPaint);

        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mMaxLabel, mViewBounds.width(), baseline, mTextPaint);


        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources().getDisplayMetrics()));
        mTextPaint.setColor(Color.argb(255, 0xff, 0xc5, 0x0a));

        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.getTextBounds(mPercentLabel, 0, mPercentLabel.length(), mSrc);
        // Default left alignment starts the title 5 dp to the right of the icon; with no icon,
        // mIconRect has zero width, so the start is just 5 dp.
        float startX = applyDimension(5) + mIconRect.width();
        if (mTitleAlignment == kTitlePositionAlign.kTitlePositionAlignTrackProgress) {
            // Centres the title around the end of the fill, shifted by half the icon width, and
            // keeps its right edge inside the view. With width 300, scale 0.5, text 60 and icon
            // 20, this gives min(240, 150 - 20) = 130.
            startX = Math.min(mViewBounds.width() - mSrc.width(), mViewBounds.width() * mCurrentScale - (mSrc.width() - mIconRect.width())/2);
        } else if (mTitleAlignment == kTitlePositionAlign.kTitlePositionAlignRight) {
            // For right alignment the anchor is the right edge and the paint aligns text to it, so
            // the text grows leftward.
            startX = mViewBounds.width();
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
        }
        // Stops the title from starting over the icon; for example, a scale near 0 would otherwise
        // push it to a negative x.
        startX = Math.max(startX, applyDimension(5) + mIconRect.width());
        // The title's baseline is the icon rectangle's bottom edge (25 dp), so the text sits level
        // with the bottom of the icon.
        canvas.drawText(mPercentLabel, startX, mIconRect.bottom, mTextPaint);

        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // The name starts 65 dp from the left, and its baseline equals the bar height in pixels,
        // which places it near the top of the view.
        canvas.drawText(mNameLabel, applyDimension(65), mProgressBarHeight, mTextPaint);
    }

    /**
     * Returns true if at least one of the three labels is non-null; each call queries the data
     * source three times.
     */
    private boolean hasLabels() {
        String minLabel = mDataSource.labelForChartProgress(this, kLabelPosition.kLabelPositionMin);
        String midLabel = mDataSource.labelForChartProgress(this, kLabelPosition.kLabelPositionMiddle);
        String maxLabel = mDataSource.labelForChartProgress(this, kLabelPosition.kLabelPositionMax);
        return maxLabel != null || minLabel != null || midLabel != null;
    }

    private void init() {
        setWillNotDraw(false);
        // Runs once per constructor, so the 4 dp default is converted to pixels exactly once.
        mProgressBarHeight = applyDimension(mProgressBarHeight);
        // Sets the height to 20 times the bar height; a parent that assigns its own layout params
        // replaces this.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mProgressBarHeight * 20);
        setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the width of this rectangle is used: the view width minus left and right padding.
        // Its parent-relative left and top do not matter.
        mViewBounds.set(getLeft() + getPaddingLeft(), getTop(), getRight() - getPaddingRight(), getBottom());

        canvas.save();
        // Shifts the origin past the left padding, so x = 0 in the drawing code below is the
        // content's left edge.
        canvas.translate(getPaddingLeft(), 0);


        RectF background = Util.makeRectF(0.0f, applyDimension(35), mViewBounds.width(), mProgressBarHeight);
        // 20% opaque white: 0xff * 20 / 100 is 51 in integer arithmetic.
        mPaint.setColor(Color.argb(0xff * 20 / 100, 0xff, 0xff, 0xff));
        canvas.drawRect(background, mPaint);



        // Same offset and height as the track, but the width is scaled by the fill fraction.
        RectF progress = Util.makeRectF(0.0f, applyDimension(35), mViewBounds.width() * mCurrentScale, mProgressBarHeight);
        mPaint.setColor(Color.argb(0xff, 0xff, 0xc5, 0x0a));
        canvas.drawRect(progress, mPaint);


        if (mProgressSymbol != null) {
            mSrc.set(0, 0, mProgressSymbol.getWidth(), mProgressSymbol.getHeight());
            // Stretches the whole bitmap into mIconRect, which onLayout fixed at 5 to 25 dp tall
            // whatever the bitmap's own height.
            canvas.drawBitmap(mProgressSymbol, mSrc, mIconRect, null);
        }

        // When every label is null, all three are set to empty strings so drawLabels can measure
        // and draw them.
        if (!hasLabels()) {
            mMinLabel = "";
            mMaxLabel = "";
            mMiddleLabel = "";
        }
        else {
            mMinLabel = mDataSource.labelForChartProgress(this, kLabelPosition.kLabelPositionMin);
            mMiddleLabel = mDataSource.labelForChartProgress(this, kLabelPosition.kLabelPositionMiddle);
            mMaxLabel = mDataSource.labelForChartProgress(this, kLabelPosition.kLabelPositionMax);
            // A label the data source leaves null is drawn as empty.
            mMinLabel = mMinLabel != null ? mMinLabel : "";
            mMiddleLabel = mMiddleLabel != null ? mMiddleLabel : "";
            mMaxLabel = mMaxLabel != null ? mMaxLabel : "";
        }

        drawLabels(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Data-source values are fetched here rather than in onDraw, so they follow layout passes,
        // not invalidations.
        float scale = mDataSource.scaleForChartProgress(this);
        mCurrentScale = scale;

        mProgressSymbol = mDataSource.iconForChartProgress(this);

        if (mProgressSymbol != null) {
            // The width is the bitmap's pixel width, but the height is forced to the 5 to 25 dp
            // band.
            mIconRect.set(0, applyDimension(5), mProgressSymbol.getWidth(), applyDimension(25));
        } else {
            // A zero-width rectangle keeps the title offsets in drawLabels valid when there is no
            // icon.
            mIconRect.set(0, applyDimension(5), 0, applyDimension(25));
        }

        mPercentLabel = titleForScale(scale);
        mNameLabel = mDataSource.nameForChartProgress(this);
    }
}
