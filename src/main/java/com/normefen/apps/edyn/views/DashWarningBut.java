/*
 * A button that, on construction, applies a condensed typeface and places a warning icon on its
 * left and a disclosure arrow wrapped in DashDrawable on its right. Each drawable's bounds are set
 * by hand before they are attached.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.Util;

public class DashWarningBut extends Button {

    private static final String TAG = DashWarningBut.class.getSimpleName() + " [EDYN] ";

  public DashWarningBut(Context context) {
    super(context);
    init();
  }

  public DashWarningBut(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DashWarningBut(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init(){

      Log.d(TAG, " [init] ");

      setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

      // Truncated to whole pixels; the 10 added below is raw pixels, so at density 2.0 the warning
      // icon is 42 by 42 px.
      int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
              getResources().getDisplayMetrics());
      Drawable warningDrawable = getResources().getDrawable(R.drawable.warning);
      warningDrawable.setBounds(0, 0, textSize + 10, textSize + 10);

      Drawable disclosureDrawable = new DashDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.disclosure));
      // The width is padded beyond the intrinsic size by whatever Util.applyDimension returns for
      // 10; the height stays intrinsic.
      disclosureDrawable.setBounds(0, 0, disclosureDrawable.getIntrinsicWidth() + Util.applyDimension(10, getResources()), disclosureDrawable.getIntrinsicHeight());

      // setCompoundDrawables uses the bounds already on each drawable, so both must be sized first
      // or they will not show at the intended size.
      setCompoundDrawables(warningDrawable, null, disclosureDrawable, null);
      // A 7 dp gap separates each icon from the text.
      setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
              getResources().getDisplayMetrics()));

  }
}
