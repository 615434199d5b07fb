/*
 * An image view that clips its picture to an oval inset by 10% on every side and, while
 * highlighted, covers that oval with translucent black. setHighlighted only stores the flag, so
 * the change shows on the next redraw.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    private static final String TAG = CircleImageView.class.getSimpleName() + " [EDYN] ";

    private Path mPath = new Path();

    private Paint mHighlightPaint = new Paint();

    private RectF mOval = new RectF();

    private boolean mHighlighted = false;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // On API 11 to 17, hardware-accelerated canvases do not support clipPath, so the view
        // falls back to a software layer there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        }
        // An alpha of 0xCC, about 80%, darkens most of the image under the highlight.
        mHighlightPaint.setARGB(0xCC, 0, 0, 0);
        mHighlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Clip the image to an oval inset by 10% on each side
        canvas.translate(0.1f * getWidth(), 0.1f * getHeight());

        mPath.reset();


        // After the 10% shift, an oval at 80% of the size spans 10 to 90 on a 100-px-wide view.
        mOval.set(0, 0, getWidth()*0.8f, getHeight()*0.8f);
        mPath.addOval(mOval, Path.Direction.CW);

        canvas.clipPath(mPath);

        // Undoing the shift lets the superclass draw the image in its normal place, while the oval
        // clip stays in effect.
        canvas.translate(-0.1f * getWidth(), -0.1f * getHeight());

        super.onDraw(canvas);

        if(isHighlighted()) {

            canvas.translate(0.1f * getWidth(), 0.1f * getHeight());

            // The overlay is drawn after the image, in the same inset position, so it darkens
            // exactly the clipped area.
            canvas.drawOval(new RectF(0, 0, getWidth() * 0.8f, getHeight() * 0.8f), mHighlightPaint);

            canvas.translate(-0.1f * getWidth(), -0.1f * getHeight());
        }
    }
}
