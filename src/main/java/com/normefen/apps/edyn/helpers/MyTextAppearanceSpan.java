/*
 * Extends the platform text appearance span so that a given Typeface object, and not only a family
 * name, is set on the paint. It does this both when text is measured and when it is drawn. The two
 * overrides must agree, or measured widths would not match the drawn glyphs.
 */
package com.normefen.apps.edyn.helpers;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

/**
 * A TextAppearanceSpan that also applies a Typeface object.
 */
public class MyTextAppearanceSpan extends TextAppearanceSpan {
    private final Typeface mTypeface;

    public MyTextAppearanceSpan(String family, int style, int size, ColorStateList color,
                                ColorStateList linkColor, Typeface typeface) {
        super(family, style, size, color, linkColor);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // A null typeface keeps whatever the superclass chose from the family and style arguments.
        if (mTypeface != null) {
            ds.setTypeface(mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        super.updateMeasureState(ds);
        if (mTypeface != null) {
            ds.setTypeface(mTypeface);
        }
    }
}
