// Stand-in for the Loggly client library's interface (not served): what EdynLogglyTree calls.
package com.github.tony19.loggly;

public interface ILogglyClient {

    interface Callback {
        void success();

        void failure(String error);
    }

    void setTags(String... tags);

    void log(String message, Callback callback);
}
