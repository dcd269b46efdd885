/*
 * Stand-in for AndroidAnnotations' SdkVersionHelper, which its 3.x API had and 4.8.0 no longer
 * has: the platform's SDK level, as three activities' back-key handling asks for it.
 */
package org.androidannotations.api;

import android.os.Build;

public final class SdkVersionHelper {
    private SdkVersionHelper() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
