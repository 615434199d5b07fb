/*
 * A RatingBar whose stars are drawn from two image resources, scaled to one height and repeated
 * across the bar. init works out the height from a default or the starsHeight attribute and stacks
 * the unselected and selected images into a three-layer LayerDrawable. It then passes the stack
 * through tileify, which turns each bitmap into a shape painted with a repeating shader and wraps
 * the two progress layers in horizontal clips. tileify also keeps the first bitmap it meets in
 * mSampleTile, and onMeasure sizes the bar from that tile, so init must run before the view is
 * measured.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RatingBar;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;

public class EdynRatingBar extends RatingBar
{
    /**
     * Default star height, passed through Util.applyDimension in init before any attribute
     * override.
     */
    private final static int STARS_DEFAULT_HEIGHT = 20;

    /**
     * First bitmap tileify meets, which is the scaled unselected star of layer 0; onMeasure skips
     * its own sizing while this is null.
     */
    private Bitmap mSampleTile = null;
    private int height;

    public EdynRatingBar(Context context)
    {
        super(context);
        init(context, null);
    }

    public EdynRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public EdynRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private Drawable createDrawable(int resId)
    {
        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), resId);

        int dstHeight = height;
        // Keeps the source aspect ratio at the target height, e.g. a 40x32 source at height 20
        // gives width (int)(20*1.25) = 25.
        int dstWidth = (int)(dstHeight*(1.0f*srcBitmap.getWidth()/srcBitmap.getHeight()));

        return new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true)) ;
    }

    private Shape getDrawableShape() {
        // RoundRectShape reads these eight values as x/y radius pairs for the four outer corners;
        // the null inner rectangle leaves the shape solid.
        float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        return new RoundRectShape(roundedCorners, null, null);
    }

    private void init(Context context, AttributeSet attrs)
    {
        height = Util.applyDimension(STARS_DEFAULT_HEIGHT, getResources());

        if (attrs != null) {
            // Only one attribute is requested, so it sits at index 0 of the array; if it is absent
            // the default height stays.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[] { R.attr.starsHeight });

            height = array.getDimensionPixelSize(0, height);

            array.recycle();
        }

        Drawable backgroundDrawable = createDrawable(R.drawable.rating_unselected);
        // The background image is reused for the secondary-progress layer, so only progress shows
        // the selected image.
        Drawable secondaryProgressDrawable = backgroundDrawable;
        Drawable progressDrawable = createDrawable(R.drawable.rating_selected);

        LayerDrawable layer = new LayerDrawable(new Drawable[] { backgroundDrawable,
                secondaryProgressDrawable,
                progressDrawable });

        // RatingBar finds its layers by these ids, so the ids must match the order of the array
        // above.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.secondaryProgress);
        layer.setId(2, android.R.id.progress);

        setProgressDrawable(tileify(layer, false));
    }

    @Override
    protected  synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mSampleTile != null)
        {
            // One tile holds one star, e.g. a 25 px tile with 5 stars asks for 125 px width, then
            // resolveSizeAndState fits it to the parent's spec.
            final int width = mSampleTile.getWidth() * getNumStars();
            final int height = mSampleTile.getHeight();

            setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                    resolveSizeAndState(height, heightMeasureSpec, 0));
        }
    }

    private Drawable tileify(Drawable drawable, boolean clip)
    {
        /*
         * The drawable here can either be a BitmapDrawable, in which case we
         * return a new drawable wrapping it and set up with tiling, repeating
         * etc. or it can be some other type of Drawable in which case it should
         * contain layers, in which case we need to process those recursively.
         */
        if (drawable instanceof LayerDrawable)
        {
            LayerDrawable background = (LayerDrawable) drawable;
            final int n = background.getNumberOfLayers();
            Drawable[] outDrawables = new Drawable[n];

            for (int i = 0; i < n; i++)
            {
                int id = background.getId(i);

                // Only progress and secondary progress get clipped, so their visible width follows
                // the rating while the background always shows in full.
                outDrawables[i] = tileify(background.getDrawable(i),
                        (id == android.R.id.progress || id == android.R.id.secondaryProgress)) ;
            }

            LayerDrawable rBackground = new LayerDrawable(outDrawables);
            // The new layer stack loses the ids, so they are copied back for RatingBar to find the
            // layers.
            for (int i = 0; i < n; i++)
            {
                rBackground.setId(i, background.getId(i));
            }

            return rBackground;
        }
        else if (drawable instanceof BitmapDrawable)
        {
            Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (mSampleTile == null)
            {
                mSampleTile = tileBitmap;
            }

            final ShapeDrawable shapeDrawable = new ShapeDrawable(getDrawableShape());

            // REPEAT along x draws one star after another over the whole width; CLAMP along y
            // stretches the edge row if the bounds are taller than the tile.
            final BitmapShader bitmapShader = new BitmapShader(tileBitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);

            // Clipping from the left lets the drawable's level reveal stars from the start of the
            // bar.
            return (clip) ? new ClipDrawable(shapeDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL) : shapeDrawable;
        }

        return drawable;
    }
}
