/*
 * Finds the launcher activity through the package manager's launch intent and loads that class by
 * name. It then runs the activity through Robolectric's lifecycle and prints what the screen
 * shows. The printout lists each TextView, including subclasses such as buttons, by class name and
 * text, and then the URL that each WebView loaded last.
 */
package be.lanmerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app's launcher activity in its host here and prints what its screen shows (README: the start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("be.lanmerio.app");
        // setup() runs create, start and resume, so the views exist before they are read; the
        // launch intent is passed along as the activity's intent.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Gestart: " + launch.getComponent().getClassName());
        for (TextView view : Screen.views(activity.findViewById(android.R.id.content), TextView.class)) System.out.println(view.getClass().getSimpleName() + ": " + view.getText());
        // Robolectric loads no page, so the shadow's last requested URL is the only record of what
        // the WebView was asked to show.
        for (WebView web : Screen.views(activity.findViewById(android.R.id.content), WebView.class)) System.out.println("WebView laadt: " + shadowOf(web).getLastLoadedUrl());
    }
}
