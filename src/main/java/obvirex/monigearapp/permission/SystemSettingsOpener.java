/*
 * Static helpers that open system settings pages for camera permission, location permission and
 * Wi-Fi. Each one tries a chain of intents, from the most specific page to the most general. Every
 * attempt starts its activity from the application context with FLAG_ACTIVITY_NEW_TASK, which
 * Android requires when launching outside an activity. The first startActivity that does not throw
 * ends the chain with true; false comes back only when the last fallback also throws. So true
 * means a settings screen was launched, not that the user changed anything.
 */
package obvirex.monigearapp.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class SystemSettingsOpener {
    private static final String TAG = "SystemSettingsOpener";
    
    // Android 11+ 权限设置Action常量
    private static final String ACTION_APP_PERMISSIONS_SETTINGS = "android.settings.APP_PERMISSIONS_SETTINGS";
    private static final String EXTRA_PERMISSION_NAME = "android.provider.extra.PERMISSION_NAME";
    
    public static boolean openCameraPermissionSettings(Context context) {
        // Launching from the application context rather than an activity is why every intent below
        // sets FLAG_ACTIVITY_NEW_TASK.
        Context appContext = context.getApplicationContext();
        
        // 方法1：Android 11+ 直接跳转到相机权限设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(ACTION_APP_PERMISSIONS_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
                intent.putExtra(EXTRA_PERMISSION_NAME, Manifest.permission.CAMERA);
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                Log.d(TAG, "Opened camera permission settings via Android 11+ API");
                return true;
            } catch (Exception e) {
                // A throw here, such as ActivityNotFoundException when nothing handles the action,
                // falls through to the app details page instead of returning.
                Log.w(TAG, "Failed to open camera settings via Android 11+ API, trying fallback");
            }
        }
        
        // 方法2：回退到应用详情
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Uri.fromParts("package", "obvirex.monigearapp", null) yields
            // package:obvirex.monigearapp, which selects this app's own details page.
            intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            Log.d(TAG, "Opened camera permission settings via fallback (app details)");
            return true;
        } catch (Exception e) {
            // Reached only when the specific launch, if tried, and the fallback launch both threw.
            Log.e(TAG, "Failed to open camera permission settings completely: " + e.getMessage());
            return false;
        }
    }
    
    public static boolean openLocationPermissionSettings(Context context) {
        Context appContext = context.getApplicationContext();
        
        // 方法1：Android 11+ 直接跳转到位置权限设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(ACTION_APP_PERMISSIONS_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
                // Names ACCESS_FINE_LOCATION, the same permission that
                // AndroidWiFiConnector.hasFineLocationPermission checks.
                intent.putExtra(EXTRA_PERMISSION_NAME, Manifest.permission.ACCESS_FINE_LOCATION);
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                Log.d(TAG, "Opened location permission settings via Android 11+ API");
                return true;
            } catch (Exception e) {
                Log.w(TAG, "Failed to open location settings via Android 11+ API, trying fallback");
            }
        }
        
        // 方法2：Android 10+ 跳转到位置设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // This step opens the device-wide location toggle, not the app's permission. On
                // API 30+ it is reached only after the per-app page threw; on API 29 it is the
                // first attempt.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                Log.d(TAG, "Opened location source settings via Android 10+ API");
                return true;
            } catch (Exception e) {
                Log.w(TAG, "Failed to open location source settings, trying fallback");
            }
        }
        
        // 方法3：回退到应用详情
        try {
            // Last resort on every version; on API 28 and below it is the first and only attempt.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            Log.d(TAG, "Opened location permission settings via fallback (app details)");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open location permission settings completely: " + e.getMessage());
            return false;
        }
    }
    
    public static boolean openSystemWiFiSettings(Context context) {
        Context appContext = context.getApplicationContext();
        
        // 方法1：Android 11+ WiFi面板
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The panel action shows a Wi-Fi overlay on top of the current screen instead of
                // the full settings screen.
                Intent intent = new Intent("android.settings.panel.action.WIFI");
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                Log.d(TAG, "Opened WiFi settings via Android 11+ panel");
                return true;
            } catch (Exception e) {
                Log.w(TAG, "Failed to open WiFi panel, trying fallback");
            }
        }
        
        // 方法2：传统WiFi设置
        try {
            // The full Wi-Fi settings screen, used below API 30 or when the panel could not be
            // launched.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            Log.d(TAG, "Opened WiFi settings via system settings");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open WiFi settings completely: " + e.getMessage());
            return false;
        }
    }
}
