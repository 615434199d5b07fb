/*
 * Facebook LoginButton subclass that paints its left drawable and label as one block centred
 * horizontally in the view. setCompoundDrawablesWithIntrinsicBounds captures the drawable and its
 * width, and onDraw combines them with the measured text width to place both. A left drawable must
 * be set that way before the first draw, because onDraw uses it without a null check.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.normefen.apps.edyn.common.Log;
import com.facebook.widget.LoginButton;

public class CenterButton extends LoginButton {

    private static final String TAG = CenterButton.class.getSimpleName()+" [EDYN] ";

    private Rect mTextBounds = new Rect();

    private Drawable mLeftDrawable;

    private TextPaint mTextPaint;

    private int mDrawableWidth;

    public CenterButton(Context context) {
        super(context);

        init();
    }

    public CenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CenterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (null != left)
        {
            left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
            mLeftDrawable = left;
            // This cached width feeds the centring sums in onDraw and stays 0 until a left
            // drawable is given.
            mDrawableWidth = mLeftDrawable.getIntrinsicWidth();
        }

    }

    private void init() {

        Log.d(TAG, " [init] ");
        // Shares the button's own paint and fixes its colour to the state list's default colour.
        mTextPaint = this.getPaint();

        ColorStateList textColors =  this.getTextColors();
        int textColor = textColors.getDefaultColor();
        mTextPaint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The block is drawable width + padding + text width wide and starts at half the leftover
        // width, e.g. view 300, drawable 24, padding 8 and text 100 give a 132-wide block starting
        // at 84, so the text starts at 116.
        this.getPaint().getTextBounds(this.getText().toString(), 0, this.getText().toString().length(), mTextBounds);

        // Draw the label text
        canvas.drawText(this.getText().toString(),
                (this.getWidth() - mDrawableWidth - this.getCompoundDrawablePadding() -
                        mTextBounds.width()) / 2f + mDrawableWidth +
                this.getCompoundDrawablePadding(),
                (this.getHeight() - this.getPaint().ascent() - this.getPaint().
                        descent()) / 2f, mTextPaint);

        // The canvas moves to the block's left edge and to the drawable's centred top, e.g. height
        // 48 and drawable 24 give y 12; the setter above gives the drawable bounds starting at
        // 0,0.
        canvas.translate((this.getWidth() - mDrawableWidth - this.getCompoundDrawablePadding() -
                mTextBounds.width()) / 2f, (this.getHeight() - mLeftDrawable.getIntrinsicHeight()) / 2f); // Translate the Canvas coordinates
        mLeftDrawable.draw(canvas);

    }
}
