/*
 * Supplies a bitmap drawable whose draw step skips the stretch that BitmapDrawable would apply to
 * fill its bounds.
 */
package com.normefen.apps.edyn.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws its bitmap at its own size, vertically centred at the left end of the bounds, so wider
 * bounds leave space after it instead of stretching it.
 */
public class DashDrawable extends BitmapDrawable {

    public DashDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            Rect bounds = getBounds();
            // The vertical offset is half the spare height. Bounds 40 tall and a 10-pixel bitmap
            // give top + 15. A bitmap taller than the bounds gets a negative offset and overflows
            // both edges equally.
            canvas.drawBitmap(bitmap, bounds.left, bounds.top + (bounds.height() - bitmap.getHeight()) / 2f, getPaint());
        }
    }
}
