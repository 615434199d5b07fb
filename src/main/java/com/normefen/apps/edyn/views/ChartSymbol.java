/*
 * Shows a model-supplied icon partly filled with orange in proportion to a scale, with a
 * percentage and a sub label centred below it. onLayout reads the scale and the sub label from the
 * SymbolWidgetModel. onDraw lazily loads the icon and its mask, then builds an offscreen image: it
 * copies the icon, paints a rectangle covering the scaled fraction of its height, and keeps only
 * the pixels where the mask is opaque. It draws the result mirrored vertically and centred.
 * invalidate drops the cached bitmaps, so every update reloads them from the model.
 */
package com.normefen.apps.edyn.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.graph.SymbolWidgetModel;

import java.util.Observable;
import java.util.Observer;

public class ChartSymbol extends View implements Observer {


    private String mMainLabel;
    private String mSubLabel;

    private Bitmap mSymbolIcon;
    private Bitmap mSymbolIconMask;

    private RectF mRect = new RectF();

    private Rect mViewBounds = new Rect();

    private Rect mTextBounds = new Rect();

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * DST_IN keeps what is already in the offscreen bitmap, the icon plus the fill, only where the
     * mask drawn on top has alpha; it scales the existing pixels by the mask's alpha.
     */
    private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * Allocated fresh in every onDraw and recycled at its end, so it never holds a usable bitmap
     * between draws.
     */
    private Bitmap mDstBitmap;

    private Canvas mDstBitmapCanvas;

    /**
     * Fill fraction cached in onLayout, which also derives the main label from it.
     */
    private float currentScale;

    private SymbolWidgetModel mSymbolWidgetModel;

    public ChartSymbol(Context context) {
        super(context);
        init();
    }

    public ChartSymbol(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChartSymbol(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void invalidate() {
        mDstBitmap = null;
        mSymbolIcon = null;
        mSymbolIconMask = null;
        super.invalidate();
    }

    public void setDatasource(SymbolWidgetModel symbolWidgetModel) {
        mSymbolWidgetModel = symbolWidgetModel;
    }

    public void update(Observable obs, Object data) {
        invalidate();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating.
     */
    private int applyDimension(final int dim) {
        return  (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dim,
                getResources().getDisplayMetrics()) + 0.5f);
    }

    private void drawLabels(Canvas canvas) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.rgb(255, 255, 255));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        mTextPaint.getTextBounds(mMainLabel, 0, mMainLabel.length(), mTextBounds);
        // The ascent is negative, so subtracting half of (ascent + descent) centres the glyphs
        // vertically on 60 dp. With an ascent of -20 and a descent of 5, the baseline lands 7.5 px
        // below that line.
        canvas.drawText(mMainLabel, mViewBounds.exactCenterX(),
                applyDimension(50) + applyDimension(10) - (mTextPaint.ascent() + mTextPaint.descent()) * 0.5f,
                mTextPaint);

        mTextPaint.setColor(Color.argb(0x7f, 255, 255, 255));
        mTextPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mTextPaint.getTextBounds(mSubLabel, 0, mSubLabel.length(), mTextBounds);
        // The smaller, half-transparent sub label is centred the same way, on 80 dp.
        canvas.drawText(mSubLabel, mViewBounds.exactCenterX(),
                applyDimension(70) + applyDimension(10) - (mTextPaint.ascent() + mTextPaint.descent()) * 0.5f,
                mTextPaint);

    }

    /**
     * Asks the model only when nothing is cached; invalidate clears the cache.
     */
    private Bitmap getSymbolIcon() {

        if (mSymbolIcon == null) {
            mSymbolIcon = mSymbolWidgetModel.symbolIcon(this);
        }
        return mSymbolIcon;
    }

    private Bitmap getSymbolIconMask() {
        if (mSymbolIconMask == null) {
            mSymbolIconMask = mSymbolWidgetModel.symbolIconMask(this);
        }
        return mSymbolIconMask;
    }

    private void init() {
        // The cast requires the context to be an Activity, and fails otherwise. The width is the
        // full screen width and the height is 200 dp.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(Util.screenSize((Activity) getContext()).x, applyDimension(200));
        setLayoutParams(lp);
        mDstBitmapCanvas = new Canvas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the horizontal centre of this rectangle is used, to centre the icon below.
        getGlobalVisibleRect(mViewBounds);

        Bitmap srcIcon = getSymbolIcon();
        Bitmap maskIcon = getSymbolIconMask();

        mRect.top = 0;
        mRect.left = 0;
        mRect.right = mRect.left + srcIcon.getWidth();
        mRect.bottom = mRect.top + srcIcon.getHeight();

        canvas.save();
        // Together with the next line, this maps y to (icon height - y), so the image appears
        // upside down and the fill painted at the bitmap's top shows at the bottom.
        canvas.translate(0, mRect.height());
        canvas.scale(1.0f, -1.0f, 0.0f, 0.0f);

        // ARGB_8888 gives the offscreen image an alpha channel for the mask compositing to act on.
        mDstBitmap = Bitmap.createBitmap(srcIcon.getWidth(), srcIcon.getHeight(), Bitmap.Config.ARGB_8888);

        mDstBitmapCanvas.setBitmap(mDstBitmap);
        mDstBitmapCanvas.drawBitmap(srcIcon, 0, 0, null);


        float scale = currentScale;
        mRect.top = 0;
        mRect.right = srcIcon.getWidth();
        // The fill covers scale times the icon height; a 100 px icon at 0.3 gets a 30 px band.
        mRect.bottom = srcIcon.getHeight() * scale;
        mRect.left = 0;

        mPaint.setColor(Color.argb(0xff, 0xff, 0xc5, 0x0a));

        mDstBitmapCanvas.drawRect(mRect, mPaint);

        mPaint.setXfermode(mXfermode);
        mPaint.setColorFilter(null);

        mDstBitmapCanvas.drawBitmap(maskIcon, 0, 0, mPaint);
        // Clears the transfer mode so the next draw paints its fill rectangle normally.
        mPaint.setXfermode(null);


        // Moves the image so its centre lines up with the view's centre; the opposite translation
        // follows, then the saved state is restored.
        canvas.translate(mViewBounds.exactCenterX() - (float)mDstBitmap.getWidth()/2, 0);
        canvas.drawBitmap(mDstBitmap, 0, 0, null);
        canvas.translate(-mViewBounds.exactCenterX() + (float)mDstBitmap.getWidth()/2, 0);
        canvas.restore();

        // Recycled right after it is drawn, so each draw allocates a new one.
        mDstBitmap.recycle();
        drawLabels(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        currentScale = mSymbolWidgetModel.scaleForChartSymbol(this);
        // Truncates toward zero, so 0.456 gives 45 and the label "45%".
        mMainLabel = String.format("%1d%%", (int)(currentScale *100));
        mSubLabel = mSymbolWidgetModel.subLabelTitle(this);

    }
}
