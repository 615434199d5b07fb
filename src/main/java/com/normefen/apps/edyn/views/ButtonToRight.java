/*
 * Button that paints its own label and a single right-hand drawable: the label starts at the left
 * padding and the drawable follows right after the measured text, not at the view's right edge.
 * The drawable captured by either compound-drawable setter is the one that onDraw places and
 * setAlpha fades, together with the shared text paint.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.normefen.apps.edyn.common.Log;

public class ButtonToRight extends Button {

    private static final String TAG = ButtonToRight.class.getSimpleName()+" [EDYN] ";

    private Rect mTextBounds = new Rect();

    /**
     * Last non-null right drawable passed to a compound-drawable setter; a null right argument
     * leaves the previous one in place.
     */
    private Drawable mRightDrawable;

    private TextPaint mTextPaint;



    public ButtonToRight(Context context) {
        super(context);

        init();
    }

    public ButtonToRight(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ButtonToRight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }


    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {

        super.setCompoundDrawables(left, top, right, bottom);
        if (right != null){ // for right drawable
            Rect rc = right.getBounds();
            mRightDrawable = right;
            // Each newly captured drawable starts fully opaque, whatever alpha setAlpha applied
            // earlier.
            mRightDrawable.setAlpha(255);
        }

    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (right != null)
        {
            right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
            mRightDrawable = right;
        }

    }

    private void init() {

        Log.d(TAG, " [init] ");
        // This is the button's own paint, so the colour and alpha set on it also change what
        // getPaint() returns in onDraw.
        mTextPaint = this.getPaint();

        ColorStateList textColors =  this.getTextColors();
        // Only the default colour of the state list is applied, once; onDraw does not pick a
        // colour per pressed or disabled state.
        int textColor = textColors.getDefaultColor();
        mTextPaint.setColor(textColor);
    }

    @Override
    public void setAlpha(float alpha) {

        // Maps 0..1 to 0..255 by truncation, so 0.5 gives 127; the value goes to the text paint
        // and the right drawable rather than to the view itself.
        int newAlpha = (int)(alpha * 255);
        mTextPaint.setAlpha(newAlpha);
        if (null != mRightDrawable)
        {
            mRightDrawable.setAlpha(newAlpha);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is not called, so only the label and the right drawable are painted here;
        // the text is measured on each draw because the drawable's x depends on the current label
        // width.
        this.getPaint().getTextBounds(this.getText().toString(), 0, this.getText().toString().length(), mTextBounds);
        // Left alignment makes the x given to drawText the label's start; the baseline (height −
        // ascent − descent) / 2 centres the glyphs, e.g. height 48, ascent −20 and descent 5 give
        // 31.5.
        this.getPaint().setTextAlign(Paint.Align.LEFT);

        // Draw the label text
        canvas.drawText(this.getText().toString(), this.getPaddingLeft(),
                (this.getHeight() - this.getPaint().ascent() - this.getPaint()
                        .descent()) / 2, mTextPaint);

        if (null != mRightDrawable)
        {
            // x is the end of the measured text plus the compound padding.
            int x = this.getPaddingLeft() + mTextBounds.width() + this.getCompoundDrawablePadding();
            // Subtracting the drawable height from the label baseline puts the drawable's bottom
            // on the baseline.
            float y = (this.getHeight() - this.getPaint().ascent() - this.getPaint().descent()) / 2f - mRightDrawable.getBounds().height();

            // Drawing at the translated origin relies on the drawable's bounds starting at 0,0, as
            // the intrinsic-bounds setter makes them.
            canvas.translate(x, y); // Translate the Canvas coordinates
            mRightDrawable.draw(canvas);
        }

    }
}
