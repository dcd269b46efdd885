/*
 * Stand-in for MobTools' R helper (ships with SMSSDK, not served by any registry): looks a
 * resource up by name in the app's own package.
 */
package com.mob.tools.utils;

import android.content.Context;

public class R {

    /** Id of the string resource called name, or 0 when the app has none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
