/*
 * Walks the app's first screens the way a user would see them. It resolves the launcher activity,
 * then builds one activity per step with Robolectric. Each step waits until the activity starts
 * another activity or shows "Start Chat", prints the visible texts, and follows the started intent
 * to the next step. The texts and firstButton helpers both walk the view tree depth-first in child
 * order.
 */
package com.syriza.chatr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: README's launch command. Starts the launcher activity as the system would, against the server at the
 * app's base URL, and prints each screen that comes up with its visible texts. On the welcome screen it taps accept.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no activity of this package answers the launcher intent.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The walk stops after four screens, or as soon as a screen starts nothing.
        for (int screen = 0; screen < 4 && intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent[] next = new Intent[1];
            try {
                // The result is held in a one-element array so the lambda can assign it. waitFor
                // idles the main looper between checks.
                TestServer.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                        || texts(activity.getWindow().getDecorView()).contains("Start Chat"));
            } catch (AssertionError timeout) {
                // The screen stays: print it as it is.
            }
            System.out.println("SCREEN " + type.getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
            // The accept button is clicked only when the welcome screen has not moved on by
            // itself; the intent it then starts becomes the next screen.
            if (next[0] == null && type.getSimpleName().equals("WelcomeActivity")) {
                firstButton(activity.getWindow().getDecorView()).performClick();
                next[0] = shadowOf(activity).getNextStartedActivity();
            }
            intent = next[0];
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A shown TextView with text is added as one entry and its children are not visited.
        // Newlines become spaces so each screen prints on one line.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Button firstButton(View view) {
        // Returns the first shown Button in depth-first child order, or null when there is none,
        // in which case the caller's performClick would throw.
        if (view instanceof Button && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = firstButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
