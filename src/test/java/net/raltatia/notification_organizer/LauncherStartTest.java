/*
 * Robolectric test that seeds one history row for an installed app labelled Mail, starts whatever
 * activity the manifest declares as the launcher, and checks that it is ActivityMain and that its
 * visible views mention Mail. It prints the screen as one line per visible labelled view.
 */
package net.raltatia.notification_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.raltatia.notification_organizer.ui.ActivityMain;

/**
 * Starts the app the way the launcher does and prints what its first screen shows; the README's
 * start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherOpensMainScreenThroughMyApplication() throws Exception {
        // The test context must be the app's own MyApplication, so its onCreate setup has already
        // run.
        assertTrue(TestRows.context() instanceof MyApplication);
        TestRows.clear();
        TestRows.install("com.example.mail", "Mail");
        TestRows.insert("com.example.mail", 2);
        // Resolving the launch intent tests the manifest's launcher entry instead of naming
        // ActivityMain directly.
        Intent launch = TestRows.context().getPackageManager().getLaunchIntentForPackage(TestRows.context().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TestRows.settle();
        assertEquals(ActivityMain.class, activity.getClass());
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println("First screen of " + activity.getTitle() + ":\n" + screen);
        assertTrue(screen.toString(), screen.toString().contains("Mail"));
    }

    private static void describe(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with non-empty text print their text, other views print a content description
        // when they have one, and the walk goes depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
