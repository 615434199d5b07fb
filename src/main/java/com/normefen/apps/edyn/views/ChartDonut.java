/*
 * Draws a circular progress ring with a large centred percentage or custom title and a caption
 * underneath. onLayout asks the data source for the progress fraction and label. onDraw centres a
 * square of mOutterRadius pixels in the view, draws a faint full ring and a bright arc for the
 * fraction, then the two labels. As an Observer it only invalidates on update, so the drawn
 * fraction and label stay those read at the last layout; setDatasource must be called before
 * layout, and the context must be an Activity.
 */
package com.normefen.apps.edyn.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.graph.DonutWidgetModel;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ChartDonut extends View implements Observer {

    private Paint mPaint;
    private Paint mTextPaint;

    private int mXOffset = 0;

    /**
     * After init, this is the pixel side of the square the ring is drawn in, used as the oval's
     * width and height.
     */
    private int mOutterRadius = 100;

    private Rect mCircleBounds = new Rect();

    private RectF mOutsideRect = new RectF();

    private String mPercentLabel = "%";
    private String mTitleLabel = "";

    private  Rect mTextBounds = new Rect();

    private ChartDonutDataSource mDataSource;

    private float mCurrentScale;

    public ChartDonut(Context context) {

        super(context);

        init();
    }

    public ChartDonut(Context context, AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    public ChartDonut(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init();

    }

    public void setDatasource(DonutWidgetModel model) {

        // The model is stored as a ChartDonutDataSource, so its two interface methods drive the
        // ring.
        mDataSource = model;
    }

    public void setTitleLabel(String titleLabel) {

        mTitleLabel = titleLabel;
    }

    @Override
    public void update(Observable observable, Object data) {

        this.invalidate();
    }

    private int applyDimension(int value) {

        // Converts dp to pixels, rounded to nearest, e.g. 4 dp at density 2.625 gives 10.5 + 0.5,
        // truncated to 11.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()) + 0.5f);
    }

    private void drawLabels(Canvas canvas) {

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.rgb(0xFF, 0xC5, 0x0A));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 34, getResources().getDisplayMetrics()));
        mTextPaint.getTextBounds(mPercentLabel, 0, mPercentLabel.length(), mTextBounds);
        // Subtracting half of ascent + descent centres the text vertically on the circle's centre.
        canvas.drawText(mPercentLabel, mXOffset + mCircleBounds.exactCenterX() , mCircleBounds.exactCenterY() - (mTextPaint.ascent() + mTextPaint.descent()) * 0.5f, mTextPaint);

        mTextPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mTextPaint.getTextBounds(mTitleLabel, 0, mTitleLabel.length(), mTextBounds);
        // The caption baseline sits 10 dp below the circle, plus half the measured text height
        // corrected by the font metrics.
        canvas.drawText(mTitleLabel, mXOffset + mCircleBounds.exactCenterX() , mCircleBounds.bottom + applyDimension(10) + (mTextBounds.bottom - mTextBounds.top - mTextPaint.ascent() - mTextPaint.descent()) * 0.5f, mTextPaint);
    }

    private void init() {

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        mOutterRadius = applyDimension(mOutterRadius);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Util.screenSize((Activity) getContext()).x, applyDimension(150));
        // A square of the converted size at 0,0, which onDraw centres in the view.
        mCircleBounds.set(0, 0, mOutterRadius, mOutterRadius);
        setLayoutParams(params);
    }

    private String titleForScale(float scale) {

        // The default is the floored percentage, e.g. 0.456 gives "45%"; a non-null title from the
        // data source replaces it.
        String title = String.format(Locale.getDefault(), "%d%%", (int) Math.floor(scale  * 100));

        String title2 = mDataSource.titleForChartProgress(this);

        if (null != title2)
        {
            title = title2;
        }
        return title;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);



        float rayon = mOutterRadius;

        canvas.save();

        // Offsets that centre the square, e.g. a 1080 × 394 view and a 262 square give 409 and 66.
        float x = (getWidth() - mCircleBounds.width()) * 0.5f;
        float y = (getHeight() - mCircleBounds.height()) * 0.5f;



        canvas.translate(x, y);

        mOutsideRect.left = mXOffset + 0;
        mOutsideRect.top = 0;
        mOutsideRect.right = mOutsideRect.left + rayon;
        mOutsideRect.bottom = rayon;

        mPaint.setColor(Color.argb(0x33, 0xFF, 0xC5, 0x0A));
        mPaint.setStrokeWidth(applyDimension(4));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(mOutsideRect, mPaint);

        mPaint.setColor(Color.rgb(0xFF, 0xC5, 0x0A));
       // The arc starts at 90°, the bottom of the ring, and sweeps clockwise by scale × 360°, so
       // 0.25 ends at the left side.
       canvas.drawArc(mOutsideRect, 90f , mCurrentScale * 360f, false, mPaint);

        drawLabels(canvas);

        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {

        super.onLayout(changed, left, top, right, bottom);

        float scale = mDataSource.scaleForChartProgress(this);
        mCurrentScale = scale;

        // The label is fixed at layout time together with the scale, from the same data source.
        mPercentLabel = titleForScale(scale);
    }

}
