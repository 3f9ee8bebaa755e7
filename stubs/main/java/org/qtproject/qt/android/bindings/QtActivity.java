package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Java activity, which hosts the Qt app and is not served here. It is a plain
 * Activity: MainActivity calls only what Activity already has.
 */
public class QtActivity extends Activity {
}
