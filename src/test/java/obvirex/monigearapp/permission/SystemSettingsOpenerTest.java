/*
 * Checks the order in which SystemSettingsOpener falls back between settings screens. With nothing
 * able to handle an intent, each opener returns false and starts nothing; each intent then
 * registered through handled() becomes the one started once it outranks the ones before it.
 * checkActivities(true) makes the shadow application refuse starts that no activity resolves,
 * which is what produces the false results. @Before launches the app and clears the launcher's own
 * start, so started() returns only what an opener fired, one queued intent per call.
 */
package obvirex.monigearapp.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import obvirex.monigearapp.AppStart;
import obvirex.monigearapp.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsOpenerTest {
    /**
     * Action strings of the per-permission page and the WiFi panel, registered and compared as
     * plain strings.
     */
    private static final String PERMISSION_PAGE = "android.settings.APP_PERMISSIONS_SETTINGS";
    private static final String WIFI_PANEL = "android.settings.panel.action.WIFI";

    private MainActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void startApp() throws Exception {
        activity = AppStart.start();
        // Launching queued its own started activity; clearing it keeps the queue to the openers'
        // intents.
        shadowApp.clearNextStartedActivities();
        shadowApp.checkActivities(true);
    }

    @After
    public void restoreSdk() {
        // Undoes the lowered SDK_INT used by the location test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Lets the system handle this intent, as a settings app would. */
    private void handled(Intent intent) {
        // A ResolveInfo naming a settings package and activity is enough for the shadow package
        // manager to resolve intents that match the given one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Built fresh at each use so its package: URI can be compared against the data of the intent
     * that was started.
     */
    private Intent appDetails() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
    }

    /**
     * Takes the next started intent off the queue; null when the opener started nothing.
     */
    private Intent started() {
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void cameraOpensItsPermissionPageElseAppDetails() {
        // Nothing is resolvable yet, so the opener gives up and starts nothing.
        assertFalse(SystemSettingsOpener.openCameraPermissionSettings(activity));
        assertNull(started());

        // Once app details resolves, it is the fallback that opens, pointed at this package.
        handled(appDetails());
        assertTrue(SystemSettingsOpener.openCameraPermissionSettings(activity));
        assertEquals(appDetails().getData(), started().getData());

        // Once the permission page resolves, it wins over app details. It carries CAMERA as the
        // permission name, this package, and FLAG_ACTIVITY_NEW_TASK.
        handled(new Intent(PERMISSION_PAGE));
        assertTrue(SystemSettingsOpener.openCameraPermissionSettings(activity));
        Intent page = started();
        assertEquals(PERMISSION_PAGE, page.getAction());
        assertEquals(Manifest.permission.CAMERA, page.getStringExtra("android.provider.extra.PERMISSION_NAME"));
        assertEquals(app.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void locationOpensPermissionPageElseLocationSettingsElseAppDetails() {
        assertFalse(SystemSettingsOpener.openLocationPermissionSettings(activity));

        handled(appDetails());
        assertTrue(SystemSettingsOpener.openLocationPermissionSettings(activity));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        // Location source settings outranks app details once it resolves, and the permission page,
        // asking for ACCESS_FINE_LOCATION, outranks both.
        handled(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertTrue(SystemSettingsOpener.openLocationPermissionSettings(activity));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());

        handled(new Intent(PERMISSION_PAGE));
        assertTrue(SystemSettingsOpener.openLocationPermissionSettings(activity));
        Intent page = started();
        assertEquals(PERMISSION_PAGE, page.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                page.getStringExtra("android.provider.extra.PERMISSION_NAME"));

        // API 28 has neither the permission page nor the location step.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Both higher steps still resolve here, yet app details is what starts, so the level alone
        // decides that they are skipped.
        assertTrue(SystemSettingsOpener.openLocationPermissionSettings(activity));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    @Test
    public void wifiOpensThePanelElseWiFiSettings() {
        assertFalse(SystemSettingsOpener.openSystemWiFiSettings(activity));

        // The WiFi settings page is the fallback.
        handled(new Intent(Settings.ACTION_WIFI_SETTINGS));
        assertTrue(SystemSettingsOpener.openSystemWiFiSettings(activity));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        // Once the panel resolves, it is chosen over the settings page.
        handled(new Intent(WIFI_PANEL));
        assertTrue(SystemSettingsOpener.openSystemWiFiSettings(activity));
        assertEquals(WIFI_PANEL, started().getAction());
    }
}
