/*
 * Launches, under Robolectric, the activity that this app's package resolves for a MAIN/LAUNCHER
 * intent, after Box.makeFolders has prepared its folders. It then prints the visible view tree
 * under the content area. start does the launch and print walks the tree depth first.
 */
package net.pelbetro.inettvplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the box would: the launcher activity that the
 * manifest names, with the box's folders made, and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Box.makeFolders();
        // setPackage limits the query to this app, so get(0) takes its first launcher activity; an
        // empty result would throw here.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activity =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume to visible, so its layout
        // exists before the tree is read.
        Activity screen = Robolectric.buildActivity(activity, launcher).setup().get();
        System.out.println("Started " + info.activityInfo.name);
        ViewGroup content = screen.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) {
            System.out.println("The screen is empty: this host fails the box's device check.");
        }
        print(content, "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with all its children, since the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass also gets its text, so a button showing Play prints as Button
        // "Play".
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down is indented two more spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
