/*
 * Shows a header card built from a JSON object: a value line, a description, and a two-line
 * subtitle made of a title and a state text with an optional warning icon. setData only stores the
 * object, and the fields are read when the view is attached to a window. setData must therefore be
 * called before attachment. Field reads go through GraphWidgetFactory.valueForKey, so ref# paths
 * work here too.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.helpers.MyTextAppearanceSpan;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class HeaderWidget extends RelativeLayout implements Observer {

    private JSONObject mData;
    private TextView mSubtitleV;
    private TextView mDescriptionV;
    private TextView mValueV;

    public HeaderWidget(Context context) {
        super(context);
        init();
    }

    public HeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setData (JSONObject data) {
        mData = data;
    }

    /**
     * The layout params are LinearLayout ones because the widget is placed inside a LinearLayout.
     * The children must be inflated before initChildren looks them up.
     */
    private void init () {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        addView(inflate(getContext(), R.layout.header_widget, null));
        initChildren();

        setBackgroundColor(getResources().getColor(R.color.white_10));
    }

    private void initChildren() {
        mSubtitleV = (TextView) findViewById(R.id.subtitleV);
        mDescriptionV = (TextView) findViewById(R.id.descriptionV);
        mValueV = (TextView) findViewById(R.id.valueV);

        mSubtitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        mDescriptionV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
    }

    /**
     * The value under data must be a SpannedString or null, or the cast throws. has_warning counts
     * as true only when its text is true, ignoring case; a missing key reads as the string null
     * and so is false.
     */
    private void updateUI() {
        SpannedString value = (SpannedString)valueForKey("data");
        mValueV.setText(value);
        String summary = (String)valueForKey("solution");
        mDescriptionV.setText(summary);
        boolean hasNotif = Boolean.parseBoolean("" + valueForKey("has_warning"));
        String state = (String)valueForKey("problem");
        state = state != null ? state : "";

        String title = (String)valueForKey("title");
        title = title != null ? title : "";

        // The warning icon is sized to a 16 dp square before being put in an ImageSpan.
        Drawable dangerDrawable = getResources().getDrawable(R.drawable.warning);
        int dim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16, getResources().getDisplayMetrics());
        dangerDrawable.setBounds(0, 0, dim, dim);

        // The subtitle is the title in an 18 sp light face, then a line break, then the state line
        // in an 18 sp bold face.
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        MyTextAppearanceSpan titleSpan = new MyTextAppearanceSpan(null,0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,EdynApp.getInstance().getResources().getDisplayMetrics()),null,null,EdynApp.getInstance().getTypeFaceProximaNovaLight());
        ssb.setSpan(titleSpan,0,ssb.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.append("\n");

        SpannableString ss;
        if (hasNotif) {
            // Two leading spaces: the ImageSpan replaces the first with the icon, and the second
            // separates the icon from the state text.
            ss= new SpannableString("  " + state);
            ImageSpan span = new ImageSpan(dangerDrawable, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            ss = new SpannableString(state);
        }

        MyTextAppearanceSpan stateSpan = new MyTextAppearanceSpan(null,0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,EdynApp.getInstance().getResources().getDisplayMetrics()),null,null,EdynApp.getInstance().getTypeFaceProximaNovaBold());
        ss.setSpan(stateSpan,0,ss.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.append(ss);
        mSubtitleV.setText(ssb);
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    private Object valueForKey(String key) {
        return GraphWidgetFactory.valueForKey(mData, key);
    }

    /**
     * Rebuilds the text on every attach, so data set while the view is detached shows up the next
     * time it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateUI();
    }
}
