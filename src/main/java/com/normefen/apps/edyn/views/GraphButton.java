package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;

public class GraphButton extends Button {

    public GraphButton(Context context) {
        super(context);
        init();
    }

    public GraphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Built from the text's plain characters so that spans from earlier calls, such as the
        // underline, do not carry over.
        SpannableString spannableString = new SpannableString(this.getText().toString());

        if (selected) {
            spannableString.setSpan( new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE );
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        } else {
            spannableString.setSpan( new ForegroundColorSpan(Color.argb(155,255,255,255)), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        }

        this.setText(spannableString);
    }

    private void init() {
        // Resource id 0 removes the background, leaving only the text.
        this.setBackgroundResource(0);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        this.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        this.setTextColor(Color.argb(155, 255, 255, 255));
        this.setSingleLine(true);
    }
}
