// Stand-in for the Facebook SDK's SessionState (sign-in is not rebuilt here).
package com.facebook;

public enum SessionState {
    /**
     * Only two of the SDK's states.
     */
    OPENED, CLOSED
}
