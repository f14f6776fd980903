package com.obvirel.ustadzzainabukautsar.offline;

import android.os.Environment;

/** Whether downloaded tracks can be kept: the cache lives on external storage. */
public class CacheSettings {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
