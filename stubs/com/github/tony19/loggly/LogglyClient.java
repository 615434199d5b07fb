// Stand-in for the Loggly client library (not served): hands each line to the local log instead of Loggly.
package com.github.tony19.loggly;

import android.util.Log;

public class LogglyClient implements ILogglyClient {

    private String mTags = "";

    public LogglyClient(String token) {
    }

    @Override
    public void setTags(String... tags) {
        // Stores the tags, but they only prefix the local log line.
        mTags = android.text.TextUtils.join(",", tags);
    }

    @Override
    public void log(String message, Callback callback) {
        // Logs locally and always succeeds, never sending to Loggly.
        Log.i("Loggly", "[" + mTags + "] " + message);
        if (callback != null) {
            callback.success();
        }
    }
}
