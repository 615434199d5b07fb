// Stand-in for the BlinkUp SDK (hands the Wi-Fi details to the device by screen flashes), which isn't served: no flash happens.
package blinkup;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BlinkUp {

    public interface Callback {
        void onFlashDone(String newGardenId);
    }

    /** What the last flash handed to the device. */
    public static String sSsid, sPassword;

    public static void flash(String ssid, String password, final Callback callback) {
        sSsid = ssid;
        sPassword = password;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFlashDone(UUID.randomUUID().toString());
            }
        });
    }
}
