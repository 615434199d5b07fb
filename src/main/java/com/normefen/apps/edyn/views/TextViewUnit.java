/*
 * Draws its text by hand so that everything but the last character is centred horizontally and the
 * last character, a unit, hangs to its right; the text is also centred vertically. super.onDraw is
 * not called, so this drawing replaces TextView's own.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.normefen.apps.edyn.common.Log;

public class TextViewUnit extends TextView {

    private static final String TAG = TextViewUnit.class.getSimpleName() + " [EDYN] ";

    private Rect mTextBounds;
    private Rect mViewRect;

    public TextViewUnit(Context context) {
        super(context);
        init();
    }

    public TextViewUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewUnit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Log.d(TAG, " [init] ");
        mTextBounds = new Rect();
        mViewRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // Uses the colour list's default colour, so state-specific text colours are not applied.
        paint.setColor(getTextColors().getDefaultColor());
        getGlobalVisibleRect(mViewRect);

        String text = getText().toString();
        // measure the text without its trailing unit character
        String measured = text.length() > 0 ? text.substring(0, text.length() - 1) : text;
        paint.getTextBounds(measured, 0, measured.length(), mTextBounds);

        // INTERSECT keeps the parent's clip; recent platforms reject REPLACE. The clip starts at the
        // text's left edge and spans one view width.
        canvas.clipRect(getWidth() / 2 - mTextBounds.width() / 2, 0, getWidth() / 2 - mTextBounds.width() / 2 + getWidth(), getHeight(),
                Region.Op.INTERSECT);

        // For "25°" in a 200 px view where "25" is 40 px wide, the text starts at 80, so "25"
        // spans 80 to 120 and the unit follows it; the baseline formula centres the glyphs between
        // ascent and descent.
        canvas.drawText(text, getWidth() / 2 - mTextBounds.width() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);

    }
}
