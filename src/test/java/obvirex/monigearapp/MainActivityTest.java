/*
 * Checks MainActivity under Robolectric: each test launches it through AppStart, then drives its
 * system-bar methods and reads back the window's insets controller, the decor view's flags or the
 * root insets. Some tests lower Build.VERSION.SDK_INT through reflection after launch, and the
 * @After method sets it back to 35 so a lowered level is not left for the next test. Hide and show
 * requests sent through the insets controller only show in the root insets after the main looper
 * is idled.
 */
package obvirex.monigearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import obvirex.monigearapp.qtandroidwifi.QtAndroidWiFi;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set on the decor before the API 28 checks, so the exact-mask assertions prove the bar
     * methods leave unrelated flags in place.
     */
    private static final int STABLE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    @After
    public void restoreSdk() {
        // SDK_INT is a static final field changed by reflection, so a level lowered by a test
        // would otherwise remain for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void launcherIntentStartsMainActivityWithWiFiAndBars() throws Exception {
        // With the static connector cleared, the SSID query answers with an empty result.
        // isWiFiEnabled answering true after launch shows that starting the activity created a
        // connector again.
        ReflectionHelpers.setStaticField(QtAndroidWiFi.class, "wifiConnector", null);
        assertEquals("", QtAndroidWiFi.getCurrentSsid());

        MainActivity activity = AppStart.start();

        assertTrue(QtAndroidWiFi.isWiFiEnabled());
        // Launch is expected to keep an insets controller in mInsetsController and to switch off
        // the navigation bar contrast scrim.
        assertNotNull(ReflectionHelpers.getField(activity, "mInsetsController"));
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());
    }

    @Test
    public void barIconColoursFollowTheFlag() throws Exception {
        MainActivity activity = AppStart.start();
        // The platform controller is read directly so the appearance can be compared as a whole
        // mask, which also shows no other appearance bit is set.
        WindowInsetsController bars = activity.getWindow().getInsetsController();

        // true sets the light-bar bits (dark icons) for each bar, giving both bits OR'd together;
        // false clears both back to 0.
        activity.setStatusBarIconColor(true);
        activity.setNavigationBarIconColor(true);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, bars.getSystemBarsAppearance());

        activity.setStatusBarIconColor(false);
        activity.setNavigationBarIconColor(false);
        assertEquals(0, bars.getSystemBarsAppearance());
    }

    @Test
    public void barsHideAndShowThroughTheInsetsController() throws Exception {
        MainActivity activity = AppStart.start();
        View decor = activity.getWindow().getDecorView();

        activity.showSystemBars(false);
        // The hide request reaches the root insets only after queued main-looper work runs, so the
        // looper is idled before the insets are read.
        ShadowLooper.idleMainLooper();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        assertFalse(insets.isVisible(WindowInsetsCompat.Type.statusBars()));
        assertFalse(insets.isVisible(WindowInsetsCompat.Type.navigationBars()));
        // The activity's own visibility query must agree with the insets after each change.
        assertFalse(activity.isStatusBarVisible());

        activity.showSystemBars(true);
        ShadowLooper.idleMainLooper();
        insets = ViewCompat.getRootWindowInsets(decor);
        assertTrue(insets.isVisible(WindowInsetsCompat.Type.statusBars()));
        assertTrue(insets.isVisible(WindowInsetsCompat.Type.navigationBars()));
        assertTrue(activity.isStatusBarVisible());
    }

    @Test
    public void belowApi30BarsFlipOnlyTheirOwnFlag() throws Exception {
        MainActivity activity = AppStart.start();
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(STABLE);
        // Lowering the level after launch makes the bar methods use the decor's systemUiVisibility
        // flags instead of the insets controller.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);

        activity.showSystemBars(false);
        // Hiding both bars adds FULLSCREEN and HIDE_NAVIGATION while STABLE stays set.
        assertEquals(STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                decor.getSystemUiVisibility());
        assertFalse(activity.isStatusBarVisible());
        assertFalse(activity.isNavigationBarVisible());

        // Showing only the status bar clears FULLSCREEN alone. HIDE_NAVIGATION stays until
        // showNavigationBar clears it, leaving just STABLE.
        activity.showStatusBar(true);
        assertEquals(STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());

        activity.showNavigationBar(true);
        assertEquals(STABLE, decor.getSystemUiVisibility());
    }

    @Test
    public void navigationBarCountsAsVisibleOnlyWithABottomInsetOver70() throws Exception {
        // No window yet: no insets, so the bar is taken as visible.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isNavigationBarVisible());

        // A three-button bar is 48 dp high: 48 px at mdpi, 96 px at xhdpi.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        // Robolectric's SystemUi shadow is reached by reflection, with the class and its
        // THREE_BUTTON_NAVIGATION constant looked up by name. This switches the default display to
        // three-button navigation so launched windows get a bottom navigation inset.
        Class<?> behavior = Class.forName("org.robolectric.shadows.SystemUi$NavigationBarBehavior");
        ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
                "setNavigationBarBehavior",
                ReflectionHelpers.ClassParameter.from(behavior,
                        ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION")));
        // At the default mdpi density the inset is 48 px, not over 70, so the bar counts as
        // hidden.
        assertFalse(AppStart.start().isNavigationBarVisible());

        // At xhdpi the density factor is 2, so the same 48 dp bar is 96 px, over 70, and a fresh
        // launch reports it visible.
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertTrue(AppStart.start().isNavigationBarVisible());
    }
}
