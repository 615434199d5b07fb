/*
 * An ImageView that draws a short value such as "30%" over its image, plus an optional warning
 * icon in the top-right corner. init splits the value into a number and a final unit character,
 * measures each with its own paint (20sp and 18sp) and loads the warning bitmap. setValue runs
 * init again, so the paints and bounds always match the current value. onDraw draws the image
 * shifted by 1dp, then the centered text, then the warning icon scaled from the view's width
 * relative to the image's intrinsic width.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;

public class EnvDataImageView extends ImageView {

	private final static String TAG = EnvDataImageView.class.getSimpleName() + " [EDYN] ";

	// ATTRIBUTES
    private String mValue     = "30%";
    private boolean mHasWarning = true;

    /**
     * Reused each frame to hold the view's full frame for drawText.
     */
    private RectF  mBounds    = new RectF();

    private Rect   mValueTxtBounds;
    private Paint  mValuePaint;
    private String mValueTxt;

    private Rect   mUnitTxtBounds;
    private Paint  mUnitPaint;
    private String mUnitTxt;

    private Bitmap mWarningBitmap;
    private Matrix mWarningMatrix;

    // METHODS
    public EnvDataImageView(Context context) {
        super(context);
        init();
    }

    public EnvDataImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnvDataImageView(Context context, AttributeSet attrs,
                          int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public String getValue() {
        return mValue;
    }

    public void setHasWarning(boolean hasWarning)
    {
        mHasWarning = hasWarning;
    }

    public void setValue(String value)
    {
        mValue = value;

        // The value must have at least one character, because init takes the last character off as
        // the unit.
        init();
    }

    private void drawText(Canvas canvas, RectF bRect)
    {
        canvas.save();

        // Value and unit are drawn side by side, centered in the frame
        canvas.drawText(mValueTxt,
                Util.RectGetMidX(bRect) - (mUnitTxtBounds.width() + mValueTxtBounds.width()) / 2.0f,
                (bRect.height() - mValuePaint.ascent() - mValuePaint.descent()) / 2.0f,
                mValuePaint);

        canvas.drawText(mUnitTxt,
                Util.RectGetMidX(bRect) + (mValueTxtBounds.width() - mUnitTxtBounds.width()) / 2.0f,
                (bRect.height() - mUnitPaint.ascent() - mUnitPaint.descent()) / 2.0f,
                mUnitPaint);

        canvas.restore();
    }

    private void init()
    {
        Log.d(TAG, " [init] ");

	    // Split the value into number and unit (last character) and measure both
       mValueTxt = getValue().substring(0, getValue().length() - 1);
       mUnitTxt  = getValue().substring(getValue().length()-1);

       mValueTxtBounds = new Rect();
       mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       mValuePaint.setColor(Color.WHITE);
       // The app's custom typefaces are skipped in the layout editor, which keeps the default
       // typeface there.
       if( !isInEditMode() )
       {
            mValuePaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
       }
       mValuePaint.setTextSize( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP,
                                                  20f,
                                                  getResources().getDisplayMetrics()) );
       mValuePaint.getTextBounds(mValueTxt, 0, mValueTxt.length(), mValueTxtBounds);

       mUnitTxtBounds  = new Rect();
       mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       mUnitPaint.setColor(Color.WHITE);
       if( !isInEditMode() )
       {
            mUnitPaint.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
       }
       mUnitPaint.setTextSize( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP,
                                                 18f,
                                                 getResources().getDisplayMetrics()) );
       mUnitPaint.getTextBounds(mUnitTxt, 0, mUnitTxt.length(), mUnitTxtBounds);

       mWarningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning);
       mWarningMatrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        canvas.save();
        canvas.translate(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, metrics ),
                TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, metrics ));
        super.onDraw(canvas);
        canvas.restore();

        this.mBounds.set(0, 0, getWidth(), getHeight());
        // Scale of the view relative to the image's intrinsic width, reduced by 10%; e.g. 180 px
        // over 100 px gives 1.62. Needs a drawable to be set.
        float fScale  = 1.f*getWidth()/getDrawable().getIntrinsicWidth();
              fScale *= 0.9f;

        drawText(canvas, this.mBounds);

        if( mHasWarning ) {

            mWarningMatrix.setScale(fScale, fScale);

            canvas.save();

            // Puts the scaled icon's right edge 2dp from the view's right edge, at the top.
            canvas.translate( getWidth()  -
                              mWarningBitmap.getWidth()*fScale - TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, metrics ),
                              0 );

            canvas.drawBitmap ( mWarningBitmap, mWarningMatrix, null );

            canvas.restore();
        }
    }
}
