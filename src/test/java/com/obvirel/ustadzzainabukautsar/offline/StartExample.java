package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the launcher activity from the launch intent,
 * then prints the screen's title and the rows of its list. Run with
 * {@code mvn -B -q test-compile exec:exec@start}.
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
        Activity screen = HomeActivityTest.launch();
        System.out.println("Screen: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        printRows(screen.getWindow().getDecorView(), screen.findViewById(R.id.toolbar));
    }

    private static void printRows(View view, View toolbar) {
        if (view == toolbar) {
            return;
        }
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i), toolbar);
            }
        }
    }
}
