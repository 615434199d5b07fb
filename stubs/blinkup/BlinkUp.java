// Stand-in for the BlinkUp SDK (hands the Wi-Fi details to the device by screen flashes), which isn't served, and for the device that reads the flash: no flash happens; the device goes online and announces itself to its server.
package blinkup;

import android.os.Handler;
import android.os.Looper;

import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BlinkUp {

    private static final String TAG = BlinkUp.class.getSimpleName() + " [EDYN] ";

    public interface Callback {
        void onFlashDone();
    }

    /** What the last flash handed to the device. */
    public static String sSsid, sPassword;

    /**
     * Flashes the network, and for a device joining an account the access token that names the
     * account and the id of the garden it joins; {@code deviceType} is the kind of device held to
     * the screen. Reports the flash done; the device then, once online, announces itself with its
     * own id (a device already joined, as on a Wi-Fi change, only takes the new network).
     */
    public static void flash(final String deviceType, final String ssid, String password, final String accessToken,
                             final String gardenId, final Callback callback) {
        sSsid = ssid;
        sPassword = password;
        // Done is reported at once on the main thread, with no flash. The network details only go
        // into the static fields above.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFlashDone();
            }
        });
        // Without a token nothing is announced. With one, a new thread posts a random id ("vlv-"
        // or "sns-" plus eight characters), and it is not ordered against the done callback.
        // Failures are only logged.
        if (accessToken != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    announce(("valve".equals(deviceType) ? "vlv-" : "sns-") + UUID.randomUUID().toString().substring(0, 8),
                            deviceType, ssid, accessToken, gardenId);
                }
            }).start();
        }
    }

    /** The device's call to the identity API: POST devices with its id, type, network and garden. */
    private static void announce(String id, String deviceType, String ssid, String accessToken, String gardenId) {
        try {
            JSONObject body = new JSONObject().put("id", id).put("type", deviceType).put("wifi_ssid", ssid)
                    .put("gardenId", gardenId);
            HttpURLConnection post = (HttpURLConnection) new URL(
                    EdynRestClient.toServer("https://api.identity.example/devices")).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/json");
            post.setRequestProperty("Authorization", "Bearer " + accessToken);
            try (OutputStream out = post.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, " [announce] " + id + " " + post.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, " [announce] " + id, e);
        }
    }
}
