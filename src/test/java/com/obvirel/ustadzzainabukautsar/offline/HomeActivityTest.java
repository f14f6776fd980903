/*
 * Starts the app from its launcher intent and checks the home screen's toolbar title and list of
 * screens. The static helpers launch the home screen, and open taps the row whose text equals a
 * screen's title string and returns the activity intent that tap started.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static Activity launch() throws ClassNotFoundException {
        // Resolves the launcher activity through the package manager instead of naming its class,
        // and setup takes it through create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obvirel.ustadzzainabukautsar.offline");
        assertNotNull(launch);
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    /** Taps the home screen's row of that screen, as a user does, and returns the intent that opens it. */
    static Intent open(String screen) throws Exception {
        Activity home = launch();
        android.widget.ListView list = home.findViewById(R.id.list);
        // Reads the R.string field <screen>_activity_title by reflection, so a screen with no such
        // field throws NoSuchFieldException.
        String title = home.getString(R.string.class.getField(screen + "_activity_title").getInt(null));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                org.robolectric.Shadows.shadowOf(list).performItemClick(i);
            }
        }
        return org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void launcherIntentShowsTheHomeScreen() throws Exception {
        Activity home = launch();
        assertEquals(HomeActivity.class, home.getClass());
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertEquals(home.getString(R.string.app_name), String.valueOf(toolbar.getTitle()));
        android.widget.ListView list = home.findViewById(R.id.list);
        // One row for each entry of ScreensTest.SCREENS plus one, and the first row is the
        // Audio264966 screen.
        assertEquals(1 + ScreensTest.SCREENS.length, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio264966_activity_title), list.getAdapter().getItem(0));
    }
}
