/*
 * Runs as a JUnit test or from main, where JUnitCore runs the single test, prints each failure's
 * trace to stderr and exits with 0 on success or 1 otherwise. The test launches the home screen
 * and prints it, then taps its first list item. It builds the activity that tap requested from the
 * recorded intent, lets Host finish background work, and prints that screen too.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the launcher activity from the launch intent,
 * then the first audio screen it lists, as a tap opens it; prints each screen's title and the rows
 * it shows. Run with {@code mvn -B -q test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity home = HomeActivityTest.launch();
        print(home);
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(0);
        // Under Robolectric the tap only records the intent, so the next screen is built from it
        // here by hand.
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        host.run();
        print(screen);
    }

    static void print(Activity screen) {
        View toolbar = screen.findViewById(R.id.toolbar);
        // A measure and layout pass at a fixed 480 by 1600 pixels is forced because a ListView
        // creates its row views only during layout, so without it no rows would be printed.
        screen.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.getWindow().getDecorView().layout(0, 0, 480, 1600);
        System.out.println("Screen: " + ((Toolbar) toolbar).getTitle());
        printRows(screen.getWindow().getDecorView(), toolbar);
    }

    private static void printRows(View view, View toolbar) {
        // The toolbar subtree is skipped, so its title, printed once above, is not repeated among
        // the rows.
        if (view == toolbar) {
            return;
        }
        // Walks depth-first in child order; a shown TextView with text prints indented, while a
        // hidden or empty one prints nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i), toolbar);
            }
        }
    }
}
