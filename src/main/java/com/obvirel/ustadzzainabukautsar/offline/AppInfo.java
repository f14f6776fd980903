package com.obvirel.ustadzzainabukautsar.offline;

import android.content.Context;

/** The app's name, used when a screen has nothing else to share. */
public class AppInfo {
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return nameResId > 0 ? context.getString(nameResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
