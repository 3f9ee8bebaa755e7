/*
 * Hosts the Qt activity and gives it control over the status and navigation bars. onCreate passes
 * this activity to QtAndroidWiFi, then caches a WindowInsetsControllerCompat that the setters and
 * show methods reuse. Each setter and show method posts its work with runOnUiThread, so it may be
 * called from any thread. On API 30 and above the show methods go through the insets controller;
 * below that they toggle the deprecated decor view flags. The two query methods read both sources
 * and report a bar as visible only when the two agree.
 */
package obvirex.monigearapp;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.qtproject.qt.android.bindings.QtActivity;

import obvirex.monigearapp.qtandroidwifi.QtAndroidWiFi;

public class MainActivity extends QtActivity {
    private static final String TAG = "MainActivity";

    /**
     * Set once by setTransparentSystemBars during onCreate. Until then it is null, and the
     * appearance setters and the API 30+ show paths do nothing.
     */
    private WindowInsetsControllerCompat mInsetsController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QtAndroidWiFi.init(this);

        Log.d(TAG, "QtActivity onCreate, API: " + android.os.Build.VERSION.SDK_INT);


        // 初始化状态栏和导航栏
        setTransparentSystemBars();

    }

    private void setTransparentSystemBars() {
        Window window = getWindow();
        // The controller is bound to this window's decor view, and every later bar call reuses it.
        mInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());

        // Android 10 (API 29) 及以上需要额外处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // setNavigationBarContrastEnforced exists only from API 29, hence the version guard;
            // false stops the system from drawing its own scrim behind the navigation bar.
            window.setNavigationBarContrastEnforced(false); // 禁用导航栏对比度强制
        }
    }

    public void setStatusBarIconColor(boolean isLight) {
        runOnUiThread(() -> {
            if (mInsetsController != null) {
                // true asks for dark status bar icons, suited to a light background; false asks
                // for light icons.
                mInsetsController.setAppearanceLightStatusBars(isLight);
            }
        });
    }

    public void setNavigationBarIconColor(boolean isLight) {
        runOnUiThread(() -> {
            if (mInsetsController != null) {
                mInsetsController.setAppearanceLightNavigationBars(isLight);
            }
        });
    }

    public void showStatusBar(boolean show) {
        runOnUiThread(() -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // A call made before onCreate has cached the controller is dropped silently.
                if (mInsetsController == null)
                    return;

                if (show) {
                    mInsetsController.show(WindowInsetsCompat.Type.statusBars());
                } else {
                    mInsetsController.hide(WindowInsetsCompat.Type.statusBars());
                }
                Log.d(TAG, "InsetsControllerCompat " + (show ? "显示" : "隐藏") + "状态栏");

            } else {
                View decorView = getWindow().getDecorView();
                int systemUiVisibility = decorView.getSystemUiVisibility();
                if (show) {
                    // Clears only the fullscreen bit and leaves other flags as they were: 0x6 with
                    // show true becomes 0x2, so the navigation bar stays hidden.
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                } else {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                decorView.setSystemUiVisibility(systemUiVisibility);
                Log.d(TAG, "systemUiVisibility " + (show ? "显示" : "隐藏") + "状态栏");
            }
        });
    }

    public void showNavigationBar(boolean show) {
        runOnUiThread(() -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (mInsetsController == null)
                    return;

                if (show) {
                    mInsetsController.show(WindowInsetsCompat.Type.navigationBars());
                } else {
                    mInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
                }
                Log.d(TAG, "InsetsControllerCompat " + (show ? "显示" : "隐藏") + "导航栏");
            } else {
                View decorView = getWindow().getDecorView();
                int systemUiVisibility = decorView.getSystemUiVisibility();

                if (show) {
                    // Clears only the hide-navigation bit: 0x6 with show true becomes 0x4, so the
                    // status bar stays hidden.
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                } else {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                decorView.setSystemUiVisibility(systemUiVisibility);
                Log.d(TAG, "systemUiVisibility " + (show ? "显示" : "隐藏") + "导航栏");
            }
        });
    }

    public void showSystemBars(boolean show) {
        // The inner show calls post again with runOnUiThread. This lambda already runs on the UI
        // thread, so they execute at once, in order, before the log line.
        runOnUiThread(() -> {
            if (show) {
                showStatusBar(true);
                showNavigationBar(true);
            } else {
                showStatusBar(false);
                showNavigationBar(false);
            }
            Log.d(TAG, (show ? "显示" : "隐藏") + "所有系统栏");
        });
    }

    public boolean isStatusBarVisible() {
        View decorView = getWindow().getDecorView();

        // SYSTEM_UI_FLAG_FULLSCREEN 已废弃，建议使用 WindowInsetsCompat.Type.statusBars()
        boolean legacyVisible = (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        // Android 11+ 可以使用 ViewCompat 跨版本判断
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        // Missing root insets, as before the decor view is attached, count as visible, so the
        // result then rests on the legacy flag alone.
        boolean newVisible = insets != null ? insets.isVisible(WindowInsetsCompat.Type.statusBars()) : true;

        return legacyVisible && newVisible;
    }

    public boolean isNavigationBarVisible() {
        View decorView = getWindow().getDecorView();

        // SYSTEM_UI_FLAG_HIDE_NAVIGATION 已废弃
        boolean legacyVisible = (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        // A set hide-navigation flag answers false at once, without consulting insets.
        if (!legacyVisible) {
            Log.d(TAG, "isFullscreen return false");
            return false;
        }

        // Android 11+ 跨版本判断
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        if (insets != null) {
            // 必须同时满足框架可见且实际占位存在
            androidx.core.graphics.Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            boolean frameworkVisible = insets.isVisible(WindowInsetsCompat.Type.navigationBars());
            // Both conditions must hold: a bar reported visible with a bottom inset of 70 pixels
            // or less, for example 48, still returns false.
            return frameworkVisible && navInsets.bottom > 70;
        }

        // With no root insets available, a clear legacy flag alone is taken as visible.
        return true;
    }
}
