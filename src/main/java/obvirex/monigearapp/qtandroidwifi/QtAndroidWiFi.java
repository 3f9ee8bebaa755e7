/*
 * Static entry points that forward Wi-Fi calls to one shared connector. Call init with a Context
 * first; until then connecting and enabling return false, the SSID is an empty string and
 * disconnecting does nothing.
 */
package obvirex.monigearapp.qtandroidwifi;

import android.content.Context;
import android.os.Build;

public class QtAndroidWiFi {
    /**
     * Shared by every static method; null until init runs, and a later init call replaces it.
     */
    private static AndroidWiFiConnector wifiConnector;

    public static void init(Context context) {
        wifiConnector = new AndroidWiFiConnector(context);
    }

    public static boolean connectToWiFi(String ssid, String password, String securityType) {
        if (wifiConnector == null) return false;
        
        // Android 10 (API 29) and later take the Q path; earlier releases take the legacy path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return wifiConnector.connectToWiFiQ(ssid, password, securityType);
        } else {
            return wifiConnector.connectToWiFiLegacy(ssid, password, securityType);
        }
    }

    public static void disconnectFromWifi() {
        if (wifiConnector != null) {
            wifiConnector.disconnectFromWifi();
        }
    }

    public static boolean isWiFiEnabled() {
        return wifiConnector != null && wifiConnector.isWiFiEnabled();
    }

    public static boolean enableWiFi() {
        return wifiConnector != null && wifiConnector.enableWiFi();
    }

    public static String getCurrentSsid() {
        // Gives an empty string rather than null when init has not run.
        return wifiConnector != null ? wifiConnector.getCurrentSsid() : "";
    }
}
