package obvirex.monigearapp.shadows;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import obvirex.monigearapp.qtandroidwifi.AndroidWiFiConnector;

/**
 * Stand-in for the Qt app's native (C++) side, which implements AndroidWiFiConnector's native
 * result methods and is not part of this project. It only writes each call to the log, with the
 * tag QtNative and the message "<method> <ssid>". Robolectric uses it through robolectric.properties.
 */
@Implements(AndroidWiFiConnector.class)
public class ShadowAndroidWiFiConnector {
    private static final String TAG = "QtNative";

    @Implementation
    protected void networkAvailable(String ssid) {
        Log.i(TAG, "networkAvailable " + ssid);
    }

    @Implementation
    protected void networkUnavailable(String ssid) {
        Log.i(TAG, "networkUnavailable " + ssid);
    }

    @Implementation
    protected void networkLost(String ssid) {
        Log.i(TAG, "networkLost " + ssid);
    }
}
