package obvirex.monigearapp;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does: the manifest's launcher intent names the activity to build. */
public final class AppStart {
    private AppStart() {}

    public static MainActivity start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends android.app.Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        return (MainActivity) Robolectric.buildActivity(activity, launch).setup().get();
    }
}
