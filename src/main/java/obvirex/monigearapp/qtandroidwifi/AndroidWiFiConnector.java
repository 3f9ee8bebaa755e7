/*
 * Joins a named Wi-Fi network and reports the outcome through three native callbacks:
 * networkAvailable, networkUnavailable and networkLost. connectToWiFiQ files a
 * WifiNetworkSpecifier request with ConnectivityManager, and its NetworkCallback drives the
 * results. connectToWiFiLegacy, for API 28 and below, adds a WifiConfiguration and waits for a
 * network-state broadcast, guarded by a main-looper timeout. mTargetSsid marks the attempt in
 * progress and connectedSsid the network reached. Both connect methods first call
 * disconnectFromWifi, which cancels the timer, drops the old callback and clears that state.
 * destroy undoes the constructor's receiver registration.
 */
package obvirex.monigearapp.qtandroidwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class AndroidWiFiConnector {
    
    private static final String TAG = "AndroidWiFiConnector";

    /**
     * Shared by both paths: the timeout passed to requestNetwork and the delay of the legacy
     * timeout runnable, 15000 ms, or 15 s.
     */
    private static final int CONNECTION_TIMEOUT = 15000; // 连接超时时间（毫秒）
    
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private Context context;
    /**
     * volatile, so a write made on one thread is seen on others. It is the only reference later
     * needed to unregister the request.
     */
    private volatile ConnectivityManager.NetworkCallback currentNetworkCallback  = null;
    /**
     * Non-null once a connection succeeded. onAvailable uses it to ignore repeat calls, and onLost
     * uses it to report a loss only after a success.
     */
    private String connectedSsid = null;

    /**
     * Set at the start of each attempt and cleared on success, failure, timeout or disconnect. The
     * legacy receiver and the timeout act only while it is non-null.
     */
    private String mTargetSsid = null;  // 当前正在连接的SSID
    /**
     * Bound to the main looper, so the timeout and every native callback posted through it run on
     * the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mConnectTimeoutRunnable = null;
    
    private BroadcastReceiver mWifiStateReceiver = null;

    public AndroidWiFiConnector(Context context) {
        // Keeps only the application context. All later system service lookups, receiver
        // registration and activity starts go through it.
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The receiver is registered only on API 28 and below, where the legacy connect path needs
        // it to learn of success.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // 注册广播
            registerWifiBroadcast();
        }

    }


    private void registerWifiBroadcast() {
        // Returns early so a repeat call cannot register a second receiver.
        if (mWifiStateReceiver != null)
            return;

        mWifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        String currentSsid = getCurrentSsid();
                        // A connect event counts only if it matches the pending target. Other
                        // networks joining, or a repeat event after success when mTargetSsid is
                        // already null, are ignored.
                        if (mTargetSsid != null && mTargetSsid.equals(currentSsid)) {
                            // 连接成功，停止超时计时器
                            stopConnectTimeout();
                            connectedSsid = currentSsid;
                            mTargetSsid = null;
                            // Called directly, because a receiver registered without a handler
                            // gets its broadcasts on the main thread.
                            networkAvailable(currentSsid); // 使用原有回调
                        }
                    }
                }
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter(
            WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStateReceiver, filter);
    }

    
    // 获取当前连接的WiFi SSID
    public String getCurrentSsid() {
        if (wifiManager == null) {
            return null;
        }
        
        // On API 28 and below the SSID is read without any permission or location checks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            }
            
            String ssid = wifiInfo.getSSID();
            // The platform reports <unknown ssid> when the name is withheld from the caller; that
            // and an empty string both map to null.
            if (ssid == null || ssid.isEmpty() || ssid.equals("<unknown ssid>")) {
                return null;
            }
            
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // getSSID wraps UTF-8 names in quotes, so "Home" becomes Home; a name without
                // quotes is returned unchanged.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            
            return ssid;
        }


        // From API 29, the SSID is withheld without fine location permission and an enabled
        // location service. Each missing precondition therefore returns null early and logs which
        // one failed.
        if (!hasFineLocationPermission(context)) {
            android.util.Log.e(TAG, "FAIL: Missing ACCESS_FINE_LOCATION permission!");
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isLocationServiceEnabled()) {
            android.util.Log.e(TAG, "FAIL: Location service is disabled!");
            return null;
        }

        if (!wifiManager.isWifiEnabled()) {
            android.util.Log.w(TAG, "WiFi is disabled");
            return null;
        }
        
        // 获取当前连接信息
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        
        String ssid = wifiInfo.getSSID();
        // Unlike the legacy branch, this one does not map an empty string to null.
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            return null;
        }
        
        // 移除SSID的引号
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        
        return ssid;
    }
    
    // 通用连接方法
    public boolean connectToWiFiQ(String ssid, String password, String security) {
        try {
            // 0. 中断之前的wifi尝试
            disconnectFromWifi(); // 会覆盖掉之前的MTargetSsid

            // 1. 设置目标NSSID
            mTargetSsid = ssid;
            // 2. 创建WifiNetworkSpecifier
            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid);
            
            // 3. 根据安全类型设置认证信息
            if (password != null && !password.isEmpty()) {
                // An empty or null password skips the switch, so the request is for an open
                // network whatever security says. A null security with a non-empty password
                // throws, and the catch returns false. WEP or any unknown value matches no case
                // and sets no passphrase.
                switch (security.toUpperCase()) {
                    case "WPA3":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            specifierBuilder.setWpa3Passphrase(password);
                        } else {
                            // Android 10以下退化到WPA2
                            specifierBuilder.setWpa2Passphrase(password);
                        }
                        break;
                    case "WPA2":
                        specifierBuilder.setWpa2Passphrase(password);
                        break;

                    case "WPA":
                        // WPA is requested with a WPA2 passphrase, because the specifier builder
                        // has no separate WPA setter.
                        specifierBuilder.setWpa2Passphrase(password);
                        break;

                    case "OPEN":
                        // 开放网络不需要密码
                        break;
                }
            }
            
            // 4. 创建网络请求
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifierBuilder.build())
                .build();
            

            // Replaces the reference; any previous callback was already unregistered by the
            // disconnectFromWifi call above.
            currentNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {

                    // 3. 防止重复回调
                    if (connectedSsid == null) {
                        // Claiming connectedSsid here makes later onAvailable calls no-ops until
                        // onLost or a disconnect clears it.
                        connectedSsid = ssid;

                        try { // 4. 绑定进程到网络（Android 10兼容性关键）
                            // Binding routes this process's sockets over the new Wi-Fi network. A
                            // failure is ignored, and the success callback still fires.
                            connectivityManager.bindProcessToNetwork(network);
                        } catch (Exception e) {

                        }

                        // 7. 回调到主线程
                        mHandler.post(() -> networkAvailable(ssid));
                    }
                }
                
                @Override
                public void onUnavailable() {
                    // Fires when no matching network appeared within CONNECTION_TIMEOUT or the
                    // system request was not satisfied; the target is cleared before reporting.
                    mTargetSsid = null;
                    mHandler.post(() -> networkUnavailable(ssid));
                }
                
                @Override
                public void onLost(Network network) {

                    // 5. 清理资源
                    if (connectedSsid != null) {
                        // Only a loss after a reported success is forwarded. Clearing
                        // connectedSsid lets a later onAvailable report again.
                        connectedSsid = null;
                        mTargetSsid = null;
                        
                        try {
                            // Unbinds the process from the network that was just lost.
                            connectivityManager.bindProcessToNetwork(null);
                        } catch (Exception e) {
                            // 解绑进程失败
                        }
                        
                        // 8. 回调到主线程
                        mHandler.post(() -> networkLost(ssid));
                    }
                }
            };
            
            // 7. 请求网络（会触发系统弹窗）
                // 8. 启动超时计时器（防止系统无响应）
                connectivityManager.requestNetwork(networkRequest, 
                    currentNetworkCallback, CONNECTION_TIMEOUT);
            // true means only that the request was filed; the outcome arrives later through the
            // native callbacks.
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error connecting to WiFi: " + e.getMessage());
            return false;
        }
    }
    
    // 面向Android 7-9
    public boolean connectToWiFiLegacy(String ssid, String password, String security) {
        // 仅面向Android 7-9
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Above API 28 this path refuses at once, without calling any native callback.
            return false;
        }

        try {
            // 中断之前的尝试
            disconnectFromWifi(); // 会覆盖掉之前的targetSsid
            // 1. 设置目标网络
            mTargetSsid = ssid;
            // 2. 启用WiFi（如果未开启）
            if (!wifiManager.isWifiEnabled()) {
                // If Wi-Fi was off, it is switched on, then the calling thread sleeps 500 ms. An
                // interruption lands in the catch and is reported as unavailable.
                wifiManager.setWifiEnabled(true);
                // 等待WiFi启用
                Thread.sleep(500);

            }
            // 3. 创建WifiConfiguration
            WifiConfiguration wifiConfig = new WifiConfiguration();
            
            // 4. 设置SSID（带引号）
            wifiConfig.SSID = "\"" + ssid + "\"";
            
            // 5. 清理之前的认证配置
            wifiConfig.allowedAuthAlgorithms.clear();
            wifiConfig.allowedGroupCiphers.clear();
            wifiConfig.allowedKeyManagement.clear();
            wifiConfig.allowedPairwiseCiphers.clear();
            wifiConfig.allowedProtocols.clear();
            
            // 6. 根据安全类型配置
            switch (security.toUpperCase()) {
                // WifiConfiguration expects quoted strings, so a password secret is stored as
                // "secret". A null security throws; the exception is caught and reported as
                // unavailable.
                case "WPA2":
                case "WPA":
                    // WPA/WPA2配置
                    wifiConfig.preSharedKey = "\"" + password + "\"";
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    break;
                case "WEP":
                    // WEP配置（不推荐，但需要支持）
                    wifiConfig.wepKeys[0] = "\"" + password + "\"";
                    // The WEP key goes in slot 0, which is also marked as the transmit key.
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                case "OPEN":
                    // 开放网络
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                // Any other value, for example WPA3, is reported unavailable at once. This and the
                // later synchronous failures call networkUnavailable on the calling thread, not
                // through mHandler.
                default:
                    networkUnavailable(ssid);
                    return false;
            }
            
            // 7. 添加网络到配置
            int netId = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 when the system rejects the configuration.
            if (netId == -1) {
                networkUnavailable(ssid);
                return false;
            }
            
            // 8. 启用网络连接
            boolean enabled = wifiManager.enableNetwork(netId, true);
            // Passing true as the second argument disables the other saved networks, so the system
            // connects to this one.
            if (!enabled) {
                networkUnavailable(ssid);
                return false;
            }


            // 9. 设置连接监听（通过广播）
            startConnectTimeout();
            
            // 10. 返回就绪状态，实际连接结果通过广播通知
            return true;
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "连接失败: " + e.getMessage());
            networkUnavailable(ssid);
            return false;
        }
    }


    // 启动超时计时器
    private void startConnectTimeout() {
        // Cancels any pending runnable first, so at most one timeout is outstanding.
        stopConnectTimeout(); // 先清理旧的计时器
        mConnectTimeoutRunnable = () -> {
            // A non-null target here means neither the receiver nor a disconnect ended the attempt
            // within 15 s. The runnable runs on the main thread through mHandler.
            if (mTargetSsid != null) {
                // 连接超时
                networkUnavailable(mTargetSsid);
                mTargetSsid = null;
            }
        };
        mHandler.postDelayed(mConnectTimeoutRunnable, CONNECTION_TIMEOUT);
    }

    // 停止超时计时器
    private void stopConnectTimeout() {
        if (mConnectTimeoutRunnable != null) {
            mHandler.removeCallbacks(mConnectTimeoutRunnable);
            // Dropping the reference makes repeat calls no-ops.
            mConnectTimeoutRunnable = null;
        }
    }

    /**
     * Also called at the start of each connect, so a new attempt cancels the previous request,
     * timeout and binding.
     */
    public void disconnectFromWifi() {
        // 停止超时计时器
        stopConnectTimeout();
        // 0. 重置连接状态
        connectedSsid = null;
        mTargetSsid = null;

        // 1. 注销 ConnectivityManager 网络请求
        if (connectivityManager != null && currentNetworkCallback != null) {
            try {
                // Unregistering stops all further callbacks from the old request, including
                // onLost. A callback the system already released throws here, and that is ignored.
                connectivityManager.unregisterNetworkCallback(currentNetworkCallback);
            } catch (Exception e) {
            }

            currentNetworkCallback = null; // 释放引用
        }

        // 2. 解绑进程网络 (防止进程仍绑定到已释放的网络上)
        if (connectivityManager != null) {
            try {
                // Runs even when there was no callback, so any binding left from an earlier
                // connection is cleared.
                connectivityManager.bindProcessToNetwork(null);
            } catch (Exception e) {
            }
        }

        // 3. 系统层断开WiFi
        if (wifiManager != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                // 4. 仅用于 Android 9 及以下
                wifiManager.disconnect();
            } catch (Exception e) {
            }
        }
    }
    
    // 销毁时清理资源
    public void destroy() {
        disconnectFromWifi();
        // 释放广播（仅 Android 9 及以下注册过）
        if (mWifiStateReceiver != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                // Undoes the constructor's registration; the version test matches the one used
                // there.
                context.unregisterReceiver(mWifiStateReceiver);
                android.util.Log.d(TAG, "广播已自动反注册");
            } catch (Exception e) {
                //忽略反注册错误
            }
            mWifiStateReceiver = null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        try {
            // Repeats the cleanup if destroy was not called. Because mWifiStateReceiver is nulled,
            // a second run only repeats disconnectFromWifi.
            destroy();
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Implemented on the native side. The connect paths call these either directly or through
     * mHandler on the main thread.
     */
    public native void networkAvailable(String ssid);
    public native void networkUnavailable(String ssid);
    public native void networkLost(String ssid);
    

    // 检查WiFi是否开启
    public boolean isWiFiEnabled() {
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.isWifiEnabled();
    }
    
    // 尝试开启WiFi（Android 10+系统不允许程序直接开启，只能提示用户）
    public boolean enableWiFi() {
        if (wifiManager == null) {
            return false;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openWifiSettingsPanel();
            // true only means the panel was requested; openWifiSettingsPanel swallows any launch
            // error.
            return true; // 需要用户手动开启
        } else {
            // Below API 29 the result of the direct toggle is returned.
            return wifiManager.setWifiEnabled(true);
        }
    }
    
    // 打开WiFi设置面板
    private void openWifiSettingsPanel() {
        try {
            android.content.Intent intent = new android.content.Intent(Settings.Panel.ACTION_WIFI);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error opening WiFi settings: " + e.getMessage());
        }
    }


    // FINE_LOCATION权限检查方法
    public static boolean hasFineLocationPermission(android.content.Context context) {
        // A null context reports no permission instead of throwing.
        if (context == null) return false;
        
        // 检查ACCESS_FINE_LOCATION权限
        return ContextCompat.checkSelfPermission(context, 
            android.Manifest.permission.ACCESS_FINE_LOCATION) == 
            PackageManager.PERMISSION_GRANTED;
    }
    
    // 检查位置服务是否开启（Android 10+需要）
    private boolean isLocationServiceEnabled() {
        try {
            // Reads LOCATION_MODE with OFF as the default, so a missing setting counts as off; any
            // exception also yields false.
            int locationMode = Settings.Secure.getInt(
                context.getContentResolver(), 
                Settings.Secure.LOCATION_MODE, 
                Settings.Secure.LOCATION_MODE_OFF
            );
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            return false;
        }
    }
}
