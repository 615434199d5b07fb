/*
 * Draws a chart of data-source points as bars, a straight polyline or a smoothed curve, over a
 * translucent background with horizontal guide lines and text labels. init converts the dip sizes
 * to pixels once and reserves a band under the plot for x-axis labels. Each onDraw pass reads the
 * view bounds, paints the background, guides and labels, then dispatches on mGraphType to one
 * plotting method. The draw helpers share one mPaint, mPath and mTextPaint. drawErrorNotifcation
 * resets mPaint, so callers set color and style again after calling it. Observer updates only
 * invalidate, so every change is redrawn through onDraw.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.graph.DataPoint;
import com.normefen.apps.edyn.models.graph.GraphViewDataSource;
import com.normefen.apps.edyn.models.graph.GraphViewWidgetModel;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * A view that plots normalized values: the bar and line plots place a value of 0 on the bottom
 * edge of the plot band and a value of 1 at mMaxTop.
 */
public class GraphView extends View implements Observer {
    private int mGraphViewHeight = 170;
    /**
     * Plot height in pixels after init: the converted dip value minus the text height and
     * mAbsTopPadding kept for the x labels.
     */
    private int mGraphHeight = 150;
    private int mDefaultGraphWidth = 900;
    private int mOffsetX = 0;
    private int mStepY = 50;
    /**
     * Horizontal pixel distance between consecutive data slots; slot i starts at mOffsetX + mStepX
     * * i.
     */
    private int mStepX = 37;
    private int mBarWidth = 15;
    /**
     * Top inset of the plot; together with mOffsetY it shrinks the usable height to mGraphHeight -
     * mMaxTop - mOffsetY.
     */
    private float mMaxTop;
    /**
     * Vertical scale used only by the smooth graph, taken in init before mGraphHeight loses the
     * label band.
     */
    private float mMaxGraphHeight;
    private int mAbsTopPadding = 15;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath = new Path();
    private float mOffsetY;
    /**
     * Hatch pattern drawn inside bars where they cross above the upper guide or below the lower
     * guide.
     */
    private Bitmap mBitmap45DegreeLines;
    private Paint mTextPaint = new TextPaint();
    /**
     * Filled on each draw by getGlobalVisibleRect; only its width is read, for the background, the
     * guide lines and the label positions.
     */
    private Rect mViewBounds = new Rect();
    private Rect mSrcRect = new Rect();
    private Rect mDstRect = new Rect();
    private Rect mTextBounds = new Rect();

    private GraphViewWidgetModel mWidgetModel;
    private PointF mCurrentPoint;
    private PointF mPreviousPoint;
    private PointF mEndMidPoint;
    private PointF mStartMidPoint;
    private PointF mPreviousPreviousPoint;
    /**
     * Pixel y of the upper and lower guide lines, set in onDraw and reused by the bar hatching and
     * the guide labels.
     */
    private float mUpperGuideY;
    private float mLowerGuideY;
    /**
     * Guide positions as fractions of the plot height; index 0 is the lower guide and index 1 the
     * upper one.
     */
    private float[] mGuideValues;
    protected kGraphType mGraphType;
    protected GraphViewDataSource mDataSource;

    public GraphView(Context context) {
        super(context);
        // Every constructor runs init so that each instance converts its dip sizes before the
        // first draw.
        init();
    }

    public GraphView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    public GraphViewWidgetModel getWidgetModel() {
        return mWidgetModel;
    }

    public void setWidgetModel(GraphViewWidgetModel graphViewWidgetModel) {
        this.mWidgetModel = graphViewWidgetModel;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any change reported by an observed object only schedules a redraw; all reading of the
        // data source happens in onDraw.
        invalidate();
    }

    /**
     * Helper for convenient transform dip values to pixel values
     */
    private float applyDimension(float point) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, point, getResources().getDisplayMetrics());
    }

    /**
     * Helper for convenient transform int dip values to rounded int pixel values
     */
    private int applyDimension(int point) {
        // Rounds to the nearest pixel by adding 0.5 before truncation, e.g. 37dp at density 1.5
        // gives 55.5 + 0.5 = 56.
        return (int) (applyDimension((float) point) + 0.5f);
    }

    /**
     * Draws one bar per slot, hatches the parts beyond the guides and adds warning markers for
     * values outside the thresholds.
     */
    private void drawBarGraph(Canvas canvas) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(255, 197, 10));

        // Usable plot height; a value v maps to y = mMaxTop + maxHeight - v * maxHeight, e.g.
        // maxHeight 120, v 0.25 gives y 90 when mMaxTop is 0.
        final float maxHeight = mGraphHeight - mMaxTop - mOffsetY;
        final int count = mDataSource.graphViewDatapointCount(this);
        // The thresholds are turned into y positions with the same mapping as the bars, with 0
        // passed as the fallback for a missing key.
        final float useThresholdPoint = mMaxTop + maxHeight - (float) mDataSource.getThresholds(this).optDouble("high", 0) * maxHeight;
        final float dryThresholdPoint = mMaxTop + maxHeight - (float) mDataSource.getThresholds(this).optDouble("low", 0) * maxHeight;

        for (int i = 0; i < count; i++) {
            final DataPoint dataPoint = mDataSource.getDataPointAtIndex(this, i);
            if (!dataPoint.isNoValue()) {
                // Left edge of a bar centered in slot i; with step 37, bar width 15 and i = 2 it
                // is 18.5 + 74 - 7.5 = 85.
                final float x = mOffsetX + mStepX / 2f + mStepX * i - mBarWidth / 2f;
                final float y = mMaxTop + maxHeight - dataPoint.getValue() * maxHeight;

                // A smaller y is higher on screen, so a bar top above the high threshold line gets
                // a marker 20dp above the bar.
                if (y < useThresholdPoint) {
                    drawErrorNotifcation(canvas, new PointF(x + applyDimension(0.5f), y - applyDimension(20f)));
                }

                float height = maxHeight * dataPoint.getValue();

                // A range bar spans from its lower value up to its value, so the lower part is cut
                // off the height.
                if (dataPoint.isRange()) {
                    height -= dataPoint.getLowerValue() * maxHeight;
                }

                // The top-left corner, the bar width and the height are passed to Util.makeRectF.
                RectF rect = Util.makeRectF(x, y, mBarWidth, height);

                // Style and color are set again on every pass because drawErrorNotifcation resets
                // mPaint.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.rgb(255, 197, 10));
                mPath.reset();
                mPath.addRect(rect, Path.Direction.CCW);

                canvas.drawPath(mPath, mPaint);

                // draw pattern section
                canvas.save();
                // Clipping to the bar keeps the hatch bitmap inside the bar shape.
                canvas.clipPath(mPath);
                mSrcRect.set(0,0, mBitmap45DegreeLines.getWidth(), mBitmap45DegreeLines.getHeight());
                mDstRect.left = 0;
                // This reduces to mUpperGuideY - mGraphHeight, so the stretched pattern ends
                // exactly on the upper guide and shows only where the bar rises above it.
                mDstRect.top = (int) (y - mGraphHeight + (mUpperGuideY - y));
                mDstRect.right = mDstRect.left + mDefaultGraphWidth;
                mDstRect.bottom = mDstRect.top + mGraphHeight;
                canvas.drawBitmap(mBitmap45DegreeLines, mSrcRect, mDstRect, mPaint);

                // For ranges a second pattern starts at the lower guide and runs downward,
                // hatching the part of the bar below that guide.
                if (dataPoint.isRange()) {
                    mDstRect.left = 0;
                    mDstRect.top = (int) mLowerGuideY;
                    mDstRect.right = mDstRect.left + mDefaultGraphWidth;
                    mDstRect.bottom = mDstRect.top + mGraphHeight;
                    canvas.drawBitmap(mBitmap45DegreeLines, mSrcRect, mDstRect, mPaint);
                }

                canvas.restore();

                // The outline is drawn after restore so it is not clipped and covers the edge of
                // the hatching.
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, mPaint);

                // A range bar warns at its bottom edge, 7dp below it; a plain bar warns 20dp above
                // its top when the whole bar stays under the low threshold.
                if (dataPoint.isRange()) {
                    if (y + height > dryThresholdPoint) {
                        drawErrorNotifcation(canvas, new PointF(x + applyDimension(0.5f), y + height + applyDimension(7f)));
                    }
                } else {
                    if (y > dryThresholdPoint) {
                        drawErrorNotifcation(canvas, new PointF(x + applyDimension(0.5f), y - applyDimension(20f)));
                    }
                }

            }
        }
    }

    /**
     * Draws a 14dp filled circle whose top-left corner is at point, with a white exclamation mark
     * centered in it, then resets mPaint.
     */
    private void drawErrorNotifcation(Canvas canvas, PointF point) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(209, 45, 0));
        RectF result = Util.makeRectF(point.x, point.y, applyDimension(14f), applyDimension(14f));
        canvas.drawOval(result, mPaint);

        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint.setColor(Color.WHITE);
        float half = result.width() / 2;
        // Baseline offset that centers the glyph vertically: ascent is negative, so with height
        // 14, ascent -11 and descent 3 the offset is (14 + 11 - 3) / 2 = 11.
        float space = (result.height() - mTextPaint.ascent() - mTextPaint.descent());
        space = space/2;
        canvas.drawText("!", point.x + half, point.y + space, mTextPaint);

        // Because of this reset, callers must set paint style and color again before drawing
        // anything else.
        mPaint.reset();
    }

    /**
     * Writes the two guide captions at the right edge, each just above its guide line.
     */
    private void drawGuideLabels(Canvas canvas, String topLabel, String bottomLabel) {
        canvas.save();

        mTextPaint.setColor(Color.argb(0x66, 0xff, 0xff, 0xff));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondLight());

        mTextPaint.getTextBounds(bottomLabel, 0, bottomLabel.length(), mTextBounds);
        float padding = applyDimension(5);
        float padding2 = applyDimension(2);
        // With center alignment the label's right edge sits 5dp from the view's right side, and
        // its baseline sits 2dp above the guide.
        canvas.drawText(bottomLabel, mViewBounds.width() - mTextBounds.width()/2f - padding, mLowerGuideY - padding2, mTextPaint);
        mTextPaint.getTextBounds(topLabel, 0, topLabel.length(), mTextBounds);
        canvas.drawText(topLabel, mViewBounds.width() - mTextBounds.width()/2f - padding, mUpperGuideY - padding2, mTextPaint);
        canvas.restore();
    }

    /**
     * Draws a polyline through the points, strokes it with a vertical gradient, then adds a dot
     * and a possible warning marker per point.
     */
    private void drawLineGraph(Canvas canvas) {
        mPaint.setStrokeWidth(applyDimension(1f));
        mPaint.setColor(Color.rgb(255, 197, 10));

        mPath.reset();
        final float maxHeight = mGraphHeight - mMaxTop - mOffsetY;
        // The same height scale as the loop below.
        mPath.moveTo(mOffsetX, mMaxTop + maxHeight - mDataSource.getDataPointAtIndex(this, 0).getValue() * maxHeight);

        final int count = mDataSource.graphViewDatapointCount(this);

        for (int i = 0; i < count; i++) {
            final DataPoint dataPoint = mDataSource.getDataPointAtIndex(this, i);

            // The line and dot slots are shifted half a step right compared with the bars and the
            // x labels.
            float x = mOffsetX + mStepX + mStepX * i - mBarWidth / 2f;
            float y = mMaxTop + maxHeight - dataPoint.getValue() * maxHeight;

            // A no-value point starts a new subpath, leaving a gap instead of joining its
            // neighbours.
            if (dataPoint.isNoValue()) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }

        // draw gradient line
        canvas.save();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        canvas.drawPath(mPath, mPaint);

        int startColor = Color.rgb(209, 45, 0);
        int endColor = Color.rgb(209, 45, 0);

        startColor = Color.rgb(1, 197, 10);
        endColor = Color.rgb(1, 197, 10);

        startColor = Color.rgb(145, 148, 78);
        endColor = Color.rgb(145, 148, 78);

        // Yellow at y 0 blending to red at mGraphHeight, mirrored beyond that range; this second
        // stroke covers the first solid one.
        mPaint.setShader(new LinearGradient(0, 0, 0, mGraphHeight, 0xFFFFFF00, 0xFFFF0000, Shader.TileMode.MIRROR));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
        canvas.restore();

        // draw graph points
        mPaint.reset();
        // The reset just above also clears the gradient shader, so the dots are filled with plain
        // colors; values are compared with the thresholds in the same 0 to 1 scale.
        float lowerThreshold = (float) mDataSource.getThresholds(this).optDouble("low", 0);
        float higherThreshold = (float) mDataSource.getThresholds(this).optDouble("high", 0);

        for (int i = 0; i < count; i++) {
            final DataPoint dataPoint = mDataSource.getDataPointAtIndex(this, i);
            // A no-value point gets no dot and no marker, as the line breaks there.
            if (dataPoint.isNoValue()) {
                continue;
            }
            float x = mOffsetX + mStepX + mStepX * i - mBarWidth / 2f;
            float y = mMaxTop + maxHeight - dataPoint.getValue() * maxHeight;

            // A 5dp dot centered on the point.
            RectF oval = Util.makeRectF(x - applyDimension(2.5f), y - applyDimension(2.5f), applyDimension(5f), applyDimension(5f));

            // Below the low threshold the marker goes 20dp above the point, above the high
            // threshold 7dp below it; the 7dp left shift centers the 14dp marker on the dot.
            if (dataPoint.getValue() < lowerThreshold) {
                drawErrorNotifcation(canvas, new PointF(x - applyDimension(7f), y - applyDimension(20f)));
                // The dot color is set after the marker call because that call resets mPaint.
                mPaint.setColor(Color.rgb(209, 45, 0));
            } else if (dataPoint.getValue() > higherThreshold) {
                drawErrorNotifcation(canvas, new PointF(x - applyDimension(7f), y + applyDimension(7f)));
                mPaint.setColor(Color.rgb(145, 148, 78));
            } else {
                mPaint.setColor(Color.rgb(255, 197, 10));
            }
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawOval(oval, mPaint);
        }
    }

    /**
     * Draws a smoothed curve made of quadratic segments between midpoints of neighbouring points,
     * first filled and then stroked.
     */
    private void drawSmoothGraph(Canvas canvas) {
        mPaint.reset();
        mPaint.setStrokeWidth(6);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(255, 197, 10));

        mPath.reset();
        final int count = mDataSource.graphViewDatapointCount(this);

        for (int i = 0; i < count; i++) {
            final DataPoint dataPoint = mDataSource.getDataPointAtIndex(this, i);
            final float x = mOffsetX + mStepX + mStepX * i - mBarWidth / 2f;

            // The last three points are kept in fields across iterations; the first point of each
            // draw stands in for the two before it. Each quadratic runs from the midpoint of the
            // older pair to the midpoint of the newer pair, with the middle point as its control.
            mPreviousPreviousPoint = mPreviousPoint;
            mPreviousPoint = mCurrentPoint;
            // This curve uses its own scale: value 0 lands on mGraphHeight, and mMaxGraphHeight
            // per unit, ignoring mMaxTop and mOffsetY.
            mCurrentPoint = new PointF(x, mGraphHeight - mMaxGraphHeight * dataPoint.getValue());
            if (i == 0) {
                mPreviousPreviousPoint = mPreviousPoint = mCurrentPoint;
            }
            mStartMidPoint = midPoint(mPreviousPoint, mPreviousPreviousPoint);
            mEndMidPoint = midPoint(mCurrentPoint, mPreviousPoint);

            mPath.moveTo(mStartMidPoint.x, mStartMidPoint.y);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // Example: points (0,10), (10,20), (20,10) give a segment from (5,15) via control
            // (10,20) to (15,15); the path ends at the midpoint of the last pair, not at the last
            // point.
            mPath.quadTo(mPreviousPoint.x, mPreviousPoint.y, mEndMidPoint.x, mEndMidPoint.y);
        }
        // Each segment is its own subpath, so the fill closes every quadratic against its chord
        // before the stroke draws the curve with round caps.
        canvas.drawPath(mPath, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Converts the dip fields to pixels, loads the hatch bitmap, sets up the label paint and
     * shrinks the plot height to leave room for x labels.
     */
    private void init() {
        setWillNotDraw(false);
        mGraphViewHeight = applyDimension(mGraphViewHeight);
        mGraphHeight = applyDimension(mGraphHeight);
        mDefaultGraphWidth = applyDimension(mDefaultGraphWidth);
        mOffsetX = applyDimension(mOffsetX);
        mStepY = applyDimension(mStepY);
        mStepX = applyDimension(mStepX);
        mBarWidth = applyDimension(mBarWidth);
        mAbsTopPadding = applyDimension(mAbsTopPadding);
        // Computed before mGraphHeight is reduced below, so this scale is larger than the final
        // plot height.
        mMaxGraphHeight = mGraphHeight - mMaxTop;
        mBitmap45DegreeLines = BitmapFactory.decodeResource(this.getResources(), R.drawable.pi_quart_degreelines);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondLight());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.getTextBounds("4p", 0, 2, mTextBounds);
        // The measured text height plus mAbsTopPadding forms the label band under the plot.
        mGraphHeight = mGraphHeight - mTextBounds.height() - mAbsTopPadding;
    }

    private PointF midPoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) * 0.5f, (p1.y + p2.y) * 0.5f);
    }

    /**
     * Paints the background, guides and labels, then hands the points to the plotting method
     * chosen by mGraphType.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPath.reset();

        //draw background of current view to visibly see the bounds of view
        getGlobalVisibleRect(mViewBounds);

        // The background covers only the plot band, not the label band below it.
        RectF viewRect = Util.makeRectF(0, 0, mViewBounds.width(), mGraphHeight);
        mPaint.setStrokeWidth(applyDimension(0.6f));
        mPaint.setColor(Color.argb(0x19, 0xff, 0xff, 0xff));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawRect(viewRect, mPaint);

        mPaint.setColor(Color.argb(0x33, 0xff, 0xff, 0xff));

        // Bar graphs use the full height with no top inset or bottom offset.
        if (mGraphType == kGraphType.kGraphTypeBar) {
            mMaxTop = mOffsetY = 0;
        }

        // Without a data source or with no points, only the background is drawn.
        if (mDataSource == null || mDataSource.graphViewDatapointCount(this) == 0) {
            return;
        }

        final DataPoint dataPoint = mDataSource.getDataPointAtIndex(this, 0);
        final float maxHeight = mGraphHeight - mMaxTop - mOffsetY;

        mGuideValues = mDataSource.getGuidesPositions(this);
        float upperGuideValue;
        float lowerGuideValue;
        if (mGuideValues != null) {
            for (float guidePointPos : mGuideValues) {
                // Each guide fraction is a horizontal line across the full view width, using the
                // same mapping as the data values.
                mPath.moveTo(0, mMaxTop + maxHeight - maxHeight * guidePointPos);
                mPath.lineTo(mViewBounds.width(), mMaxTop + maxHeight - maxHeight * guidePointPos);
            }

            // At least two guide values are read here, index 1 for the upper guide and index 0 for
            // the lower.
            mUpperGuideY = mMaxTop + maxHeight - mGuideValues[1] * maxHeight;
            mLowerGuideY = mMaxTop + maxHeight - mGuideValues[0] * maxHeight;
            // Default captions scale the guide fraction by the first point's max value, e.g. 0.8
            // with max 50 prints "40.0".
            upperGuideValue = mGuideValues[1] * dataPoint.getMaxValue();
            lowerGuideValue = mGuideValues[0] * dataPoint.getMaxValue();

            String topLabel = String.format(Locale.getDefault(), "%.1f", upperGuideValue);
            String bottomLabel = String.format(Locale.getDefault(), "%.1f", lowerGuideValue);
            String topLabelExtern = mDataSource.getLabelAtIndex(this, 1);

            // A non-empty label from the data source replaces the numeric caption.
            if (!TextUtils.isEmpty(topLabelExtern)) {
                topLabel = topLabelExtern;
            }

            String bottomLabelExtern = mDataSource.getLabelAtIndex(this, 0);
            if (!TextUtils.isEmpty(bottomLabelExtern)) {
                bottomLabel = bottomLabelExtern;
            }

            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, mPaint);
            drawGuideLabels(canvas, topLabel, bottomLabel);
        }

        final int count = mDataSource.graphViewDatapointCount(this);

        String[] labels = mDataSource.getXLabels(this);
        float labelsBaseline = -1.0f;

        // Labels are placed by index at slot centers; a null entry leaves its slot empty.
        for (int i = 0; i < labels.length; i++) {
            mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondLight());
            mTextPaint.setColor(Color.argb(0x7F, 0xFF, 0xFF, 0xFF));
            mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            String label = labels[i];

            if (label != null) {

                if (labelsBaseline == -1.0f) {
                    // The baseline is computed once, at the first non-null label, so all x labels
                    // share it.
                    labelsBaseline = mGraphHeight + (mTextBounds.height() + mAbsTopPadding - mTextPaint.ascent() - mTextPaint.descent()) / 2;
                }

                mTextPaint.getTextBounds(label, 0, label.length(), mTextBounds);
                canvas.drawText(label, mOffsetX + mStepX / 2f + mStepX * i, labelsBaseline, mTextPaint);
            }

        }

        if (count > 0) {
            // Each graph type calls exactly one plotting method; the three share the paint and
            // path left by this method.
            switch (mGraphType) {
                case kGraphTypeBar:
                    drawBarGraph(canvas);
                    break;
                case kGraphTypeLine:
                    drawLineGraph(canvas);
                    break;
                case kGraphTypeSmoothLine:
                    drawSmoothGraph(canvas);
                    break;
            }
        }
    }

    /**
     * The three plot styles that onDraw can dispatch to.
     */
    protected enum kGraphType {
        kGraphTypeBar,
        kGraphTypeLine,
        kGraphTypeSmoothLine
    }
}
