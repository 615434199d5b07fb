/*
 * Draws an oval filled with one colour, with a line of text centred over it, configured through a
 * chained Builder. The Builder collects sizes, text colour, font size and font. buildRound then
 * supplies the text and fill colour and passes the builder to the private constructor. The
 * constructor copies every value into the shape's paint and a separate anti-aliased text paint.
 * setText swaps the text afterwards and asks the host to redraw.
 */
package com.normefen.apps.edyn.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A filled circle with centred text, sized by its configured width and height.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;

    private TextDrawable(Builder builder) {
        super(new OvalShape());
        getPaint().setColor(builder.mColor);
        // The intrinsic size is only what the drawable reports to its host. The oval and the text
        // follow the bounds actually set.
        setIntrinsicWidth(builder.mWidth);
        setIntrinsicHeight(builder.mHeight);
        mText = builder.mText;
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setTypeface(builder.mFont);
        mTextPaint.setTextSize(builder.mFontSize);
        // Centre alignment makes the x passed to drawText the middle of the text rather than its
        // left edge.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setText(String text) {
        mText = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // ascent is negative and descent positive, so subtracting their mean centres the glyph box
        // on the bounds. Ascent -30 and descent 8 put the baseline at centerY + 11.
        canvas.drawText(mText, bounds.centerX(), bounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }

    public static class Builder {
        private int mWidth;
        private int mHeight;
        private int mFontSize;
        private int mTextColor;
        private Typeface mFont;
        private String mText;
        private int mColor;

        /**
         * beginConfig and endConfig only return the builder, so the calls between them read as one
         * block.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        public Builder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        public Builder textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            mFont = font;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * Each call builds a new drawable from the builder's current values. One builder can
         * therefore yield several circles that differ in text and colour.
         */
        public TextDrawable buildRound(String text, int color) {
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }
    }
}
