/*
 * Blurs bitmaps in plain Java. The source is scaled by a factor, copied into a mutable ARGB_8888
 * bitmap, and its pixel array is run through a sliding-window box blur. Each boxBlur call blurs
 * along rows and writes its output transposed, so a pair of calls with width and height swapped
 * covers both directions and restores the original layout. The ImageView helpers swap a view's
 * bitmap drawable for a blurred copy.
 */
package com.normefen.apps.edyn.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Pure-Java blur: the bitmap is scaled down, then box-blurred twice in both directions. The
 * source bitmap is never recycled.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final float BLUR_RADIUS = 7.5f;
    private static final float WEATHER_BLUR_RADIUS = 4f;

    public static Bitmap blur(Context ctx, Bitmap src) {
        return blur(ctx, src, BITMAP_SCALE, BLUR_RADIUS);
    }

    public static Bitmap blur(Context ctx, Bitmap src, float scale, float radius) {
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        // The copy is mutable so setPixels can write to it. The scaled bitmap is recycled only if
        // createScaledBitmap made a new one, since for an unchanged size it can return src itself.
        Bitmap out = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != src) {
            scaled.recycle();
        }
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        // The box half-width is half the radius, rounded, and at least 1. Radius 7.5 gives 4, a
        // 9-pixel window; radius 4 gives 2, a 5-pixel window.
        int r = Math.max(1, Math.round(radius / 2));
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, r);
            // Reads tmp as an h-wide image, so the original columns are blurred, and writes back
            // into pixels in the original orientation.
            boxBlur(tmp, pixels, h, w, r);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    public static void applyBackgroundBlur(ImageView v) {
        applyBlur(v, BLUR_RADIUS);
    }

    public static void applyWeatherBlur(ImageView v) {
        applyBlur(v, WEATHER_BLUR_RADIUS);
    }

    private static void applyBlur(ImageView v, float radius) {
        Drawable d = v.getDrawable();
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            v.setImageBitmap(blur(v.getContext(), ((BitmapDrawable) d).getBitmap(), BITMAP_SCALE, radius));
        }
    }

    /**
     * Horizontal box blur of a w x h image from src, written transposed (h x w) into dst.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                // Indices are clamped to the row, so samples past an edge repeat the edge pixel.
                // With r = 2 at x = 0, pixel 0 is counted three times.
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Averages use integer division and truncate. Alpha is read with >>> so it is not
                // sign-extended.
                dst[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step: it adds the pixel entering at x+r+1 and drops the
                // one leaving at x-r, both clamped the same way as the initial sum.
                int pIn = src[row + Math.min(x + r + 1, w - 1)];
                int pOut = src[row + Math.max(x - r, 0)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
