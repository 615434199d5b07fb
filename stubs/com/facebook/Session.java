// Stand-in for the Facebook SDK's Session (sign-in is not rebuilt here): no Facebook user exists unless a
// test's own call opens a session with one.
package com.facebook;

import com.facebook.model.GraphUser;

public class Session {

    private static Session sActiveSession;

    private String mAccessToken;
    private final GraphUser mUser;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Built straight from a token and a user, while the SDK's Session is built from a Context and
     * opened through sign-in.
     */
    public Session(String accessToken, GraphUser user) {
        mAccessToken = accessToken;
        mUser = user;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public GraphUser getUser() {
        return mAccessToken == null ? null : mUser;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        if (sActiveSession == this) {
            sActiveSession = null;
        }
    }
}
