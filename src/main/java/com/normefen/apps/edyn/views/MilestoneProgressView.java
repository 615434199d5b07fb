/*
 * Draws a horizontal row of evenly spaced round milestone points joined by line segments, the
 * first mCompletedCount in yellow and the rest in an inactive colour. An optional diamond handle
 * shows the completed count over the last completed point. Callers set the counts and flags
 * through the setters, and onDraw then computes the drawable width, the gap between points and the
 * handle size. It passes these to the two milestone painters and the handle painter, which share
 * one Path, RectF and Paint. The handle bitmap is built on the first handle draw and reused
 * afterwards.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;

public class MilestoneProgressView extends View {

    private boolean mIsDrawHandle;
    private boolean mIsHideHandle;

    private TextPaint mTextPaint;

    /**
     * Total points drawn; onDraw draws nothing when this is below 1.
     */
    private int mNumberOfMilestones;

    /**
     * Points with an index below this are drawn in the active colour, and the handle is centred on
     * index mCompletedCount - 1.
     */
    private int mCompletedCount;

    private int mEdynYellow;
    /**
     * Stroke width in raw pixels for the connecting segments; init sets 6.
     */
    private int mLineWidth;
    private float mPointSize;

    private int mHandleColor;

    private int mInactiveColor;

    private int mWhite40;

    /**
     * Only its width and height are read: the width is the span from the first point's centre to
     * the last one's, and the height is the view's own height.
     */
    private Rect mViewBounds = new Rect();

    private RectF mHandleFrame = new RectF();

    /**
     * Created lazily by drawProgressHandle and kept for later draws.
     */
    private Bitmap mHandleBitmap;

    /**
     * Scratch objects reused on every draw so that onDraw does not allocate them.
     */
    private RectF mRectF = new RectF();

    private Path mPath = new Path();

    private Paint mPaint;

    public MilestoneProgressView(Context context) {
        super(context);
        init();
    }

    public MilestoneProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MilestoneProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int getCompletedCount() {
        return mCompletedCount;
    }

    public int getInactiveColor() {
        return mInactiveColor;
    }

    public int getLineWidth() {
        return mLineWidth;
    }

    public int getNumbefOfMilestones() {
        return mNumberOfMilestones;
    }

    public boolean isDrawHandle() {
        return mIsDrawHandle;
    }

    public boolean isHideHandle() {
        return mIsHideHandle;
    }

    public void setCompletedCount(int completedCount) {
        mCompletedCount = completedCount;
    }

    public void setDrawHandle(boolean drawHandle) {
        mIsDrawHandle = drawHandle;
    }

    public void setHideHandle(boolean hideHandle) {
        mIsHideHandle = hideHandle;
    }

    public void setInactiveColor(int inactiveColor) {
        mInactiveColor = inactiveColor;
    }

    public void setLineWidth(int lineWidth) {
        this.mLineWidth = lineWidth;
    }

    public void setNumbefOfMilestones(int numbefOfMilestones) {
        mNumberOfMilestones = numbefOfMilestones;
    }

    /**
     * Renders a filled, rounded diamond that fits the frame: a square of side width/√2 (less twice
     * borderSpace), centred and rotated 45° about its centre, so its diagonal spans the bitmap
     * width. For a 100 px frame the side is about 70.7 px and the inset about 14.6 px each way.
     */
    private Bitmap createHandleBitmap(RectF rect) {
        Bitmap bitmap = Bitmap.createBitmap((int) Math.abs(rect.width()), (int) Math.abs(rect.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float borderSpace = Util.applyDimension(0.0f, getResources());

        RectF outline = new RectF();
        float width = (float) (Math.abs(rect.width()) / Math.sqrt(2)) - 2.0f * borderSpace;
        float extra = (Math.abs(rect.width()) - width) / 2.0f;

        outline.set(extra, extra, extra + width, extra + width);

        // Corners are rounded by a tenth of the side, e.g. about 7.07 px for a 70.7 px side.
        float cornerRadius = outline.width() * 0.1f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // in the canvas, draw a diamond and clip it
        canvas.rotate(45.0f, outline.centerX(), outline.centerY());

        Path diamond = new Path();
        diamond.addRoundRect(outline, cornerRadius, cornerRadius, Path.Direction.CW);

        canvas.clipPath(diamond);

        paint.setColor(mHandleColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPath(diamond, paint);
        return bitmap;
    }

    /**
     * Point i is centred at x = i * pointDistance on the vertical midline; with 4 milestones over
     * 300 px the centres sit at 0, 100, 200 and 300, each oval spanning mPointSize around its
     * centre.
     */
    private void drawCompletedMilestones(Canvas canvas, int activeColor, float pointDistance) {
        // draw completed
        mPath.reset();

        float y = (mViewBounds.height() - mPointSize) / 2.0f;
        float x = 0;

        mPath.moveTo(x, mViewBounds.height() / 2.0f);

        // draw ovals
        for (int i = 0; i < mCompletedCount; i++) {
            // Left edge of the oval, half a point before the centre.
            x = i * pointDistance - mPointSize / 2.0f;

            mPath.moveTo(x, y);
            mRectF.set(x, y, mPointSize + x, mPointSize + y);
            mPath.addOval(mRectF, Path.Direction.CW);
        }
        mPath.close();

        mPaint.setColor(activeColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // The paint's style is FILL (its default, and set again below before each later draw), so
        // the ovals are filled and the stroke width matters only for the lines.
        mPaint.setStrokeWidth(0);
        canvas.drawPath(mPath, mPaint);

        // draw lines
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mLineWidth);

        y = mViewBounds.height() / 2.0f;
        // Segment i joins point i to point i + 1 and stops half a point short at each end so it
        // meets the oval edges; n completed points get n - 1 segments.
        for (int i = 0; i < mCompletedCount - 1; i++) {
            canvas.drawLine(i * pointDistance + mPointSize / 2.0f, y,
                    (i + 1) * pointDistance - mPointSize / 2.0f, y, mPaint);
        }

    }

    /**
     * Draws the cached diamond at the frame's top-left and centres the text on it; save/restore
     * keeps the translation from affecting later drawing.
     */
    private void drawProgressHandle(Canvas canvas, RectF handleFrame, String text) {
        if (null == mHandleBitmap) {
            mHandleBitmap = createHandleBitmap(handleFrame);
        }

        canvas.save();
        canvas.translate(handleFrame.left, handleFrame.top);
        // draw image
        canvas.drawBitmap(mHandleBitmap, 0, 0, null);

        // Align.CENTER centres x on the half width, and the baseline (h - ascent - descent) / 2
        // centres the glyphs vertically because ascent is negative: h 60, ascent -20 and descent 5
        // give 37.5, which places the glyph box from 17.5 to 42.5 around 30.
        canvas.drawText(text, handleFrame.width() / 2, (handleFrame.height() - mTextPaint.ascent()
                - mTextPaint.descent()) / 2, mTextPaint);

        canvas.restore();
    }

    /**
     * Same layout as the completed pass, for indices mCompletedCount to mNumberOfMilestones - 1 in
     * the inactive colour.
     */
    private void drawUnCompletedMilestones(Canvas canvas, int inactiveColor, float pointDistance) {
        // draw uncompleted
        mPath.reset();

        float y = (mViewBounds.height() - mPointSize) / 2.0f;
        float x = 0;

        mPath.moveTo(x, mViewBounds.height() / 2.0f);

        // draw ovals
        for (int i = mCompletedCount; i < mNumberOfMilestones; i++) {
            x = i * pointDistance - mPointSize / 2.0f;

            mPath.moveTo(x, y);
            mRectF.set(x, y, mPointSize + x, mPointSize + y);
            mPath.addOval(mRectF, Path.Direction.CW);
        }
        mPath.close();

        mPaint.setColor(inactiveColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaint.setStrokeWidth(0);
        canvas.drawPath(mPath, mPaint);

        // draw lines
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mLineWidth);

        y = mViewBounds.height() / 2.0f;
        // Starting one segment earlier paints the link from the last completed point to the first
        // uncompleted one in the inactive colour: with 5 milestones and 3 completed, segments 2–3
        // and 3–4 are drawn here, after 0–1 and 1–2 in yellow. With none completed it starts at
        // segment 0.
        for (int i = Math.max(mCompletedCount - 1, 0); i < mNumberOfMilestones - 1; i++) {
            canvas.drawLine(i * pointDistance + mPointSize / 2.0f, y,
                    (i + 1) * pointDistance - mPointSize / 2.0f, y, mPaint);
        }

    }

    /**
     * Loads colours and sizes once per instance; each constructor calls it after super, so
     * resources are available.
     */
    private void init() {
        mEdynYellow = getResources().getColor(R.color.edynYellow);
        mWhite40 = getResources().getColor(R.color.white_40);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21f, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The typeface comes from the app singleton, so this step is skipped in the layout editor
        // preview.
        if (!isInEditMode()) {
            mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        }

        mHandleColor = Color.rgb(0xfd, 0xba, 0x0e);

        // Default inactive colour; onDraw falls back to white_40 only if this is later set to 0.
        mInactiveColor = getResources().getColor(R.color.grey);
        mLineWidth = 6;

        mPointSize = Util.applyDimension(9.0f, getResources());

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returning before super.onDraw leaves the view blank when there are no milestones.
        if (mNumberOfMilestones < 1) {
            return;
        }

        super.onDraw(canvas);

        // The handle is a square whose side is 80% of the content height.
        float handleSide = (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.8f;
        // The inset keeps the outermost ovals, or the handle when it is enabled, inside the padded
        // area: the first centre sits inset pixels in from the left padding and the last one inset
        // pixels in from the right.
        int inset = (int) (mPointSize / 2.0f);
        if (mIsDrawHandle) {
            inset = (int) (handleSide / 2.0f);
        }

        mViewBounds.set(getLeft() + getPaddingLeft() + inset, getTop(),
                getRight() - getPaddingRight() - inset, getBottom());

        // Shifts the origin so that point 0's centre is at x = 0 in the drawing methods.
        canvas.translate(getPaddingLeft() + inset, 0);

        // each point's gap; a single milestone has no gaps to divide
        float pointDistance = mViewBounds.width() / (float) Math.max(mNumberOfMilestones - 1, 1);

        // draw completed points
        drawCompletedMilestones(canvas, mEdynYellow, pointDistance);
        // draw uncompleted points
        drawUnCompletedMilestones(canvas, mInactiveColor != 0 ? mInactiveColor : mWhite40, pointDistance);

        // draw handle
        if (mIsDrawHandle && !mIsHideHandle) {
            // Centres the handle frame horizontally on the last completed point (index
            // mCompletedCount - 1) and vertically on the midline.
            mHandleFrame.left = (mCompletedCount - 1) * pointDistance - handleSide / 2.0f;
            mHandleFrame.top = (mViewBounds.height() - handleSide) / 2.0f;
            mHandleFrame.right = mHandleFrame.left + handleSide;
            mHandleFrame.bottom = mHandleFrame.top + handleSide;
            drawProgressHandle(canvas, mHandleFrame, String.format("%d", mCompletedCount));
        }
    }

}
