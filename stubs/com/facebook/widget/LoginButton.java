// Stand-in for the Facebook SDK's LoginButton (sign-in is not rebuilt here): a tap hands the active session's
// user to the callback; with no session (the default) nothing happens.
package com.facebook.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

    private UserInfoChangedCallback mUserInfoChangedCallback;

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        GradientDrawable logo = new GradientDrawable();
        // A plain coloured square sized to the text stands in for the SDK's logo and styling.
        logo.setColor(0xFF3B5998);
        int size = (int) getTextSize();
        logo.setSize(size, size);
        setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session != null && session.getUser() != null && mUserInfoChangedCallback != null) {
                    mUserInfoChangedCallback.onUserInfoFetched(session.getUser());
                }
            }
        });
    }

    /**
     * Ignored, so no permissions are requested.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        mUserInfoChangedCallback = callback;
    }
}
