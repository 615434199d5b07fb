// Stand-in for the Facebook SDK's FacebookDialog callback types (sign-in is not rebuilt here).
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

    /**
     * Carries no call id or request.
     */
    public static class PendingCall {
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }
}
