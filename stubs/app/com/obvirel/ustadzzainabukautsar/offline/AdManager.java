package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and only lets the
 * screens' calls run. The screens give it their ad area and ask it to refresh.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout adContainer) {
    }

    public static void refresh() {
    }
}
