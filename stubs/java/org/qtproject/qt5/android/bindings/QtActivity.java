// Stand-in for Qt for Android's QtActivity, which no registry serves: a plain
// Activity that loads no native library, so that MainActivity runs without Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
