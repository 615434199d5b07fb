/*
 * Launches the app, then follows each activity that the current screen starts, for up to ten hops,
 * letting 1.5 s pass before each check. It stops at the first screen that starts nothing more and
 * prints that screen's class name with every non-empty visible text in its view tree, depth first.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app from its launcher intent against the backend stand-in, follows
 * the screens it opens by itself, and prints the one it reaches with the texts it shows. Not part of the tests.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        for (int step = 0; step < 10; step++) {
            idle(1500);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // Each next screen is built from its intent's component class with the intent itself,
            // so the extras it was started with reach it.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        StringBuilder out = new StringBuilder("\n=== Screen: " + screen.getClass().getSimpleName() + " ===\n");
        texts(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree, because the method
     * returns before visiting its children.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
