/*
 * Launches the app under Robolectric the way the home screen would, by resolving the package's
 * launch intent, then draws the window into a bitmap saved as target/screen.png and prints the
 * activity class, the WebView's last URL, the toolbar title and the visible items of both menus.
 * launch is the shared start-up step for the other tests here, and start expects the launched
 * activity to have the toolbar, WebView, title and navigation view IDs it reads.
 */
package jp.co.cylavik.chocola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as the launcher does, writes a picture of the screen to
 * target/screen.png and prints what the screen shows: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the activity that the manifest's launcher intent names, through onResume. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line then fails with a NullPointerException.
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass checks at run time that the named class really is an Activity, throwing
        // ClassCastException otherwise.
        final Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Idling the main looper runs the tasks posted during start-up, so callers inspect the
        // activity after they have run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        final Activity activity = launch().get();
        final View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when either size is zero, so this relies on
        // the decor view having been laid out.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory, and the target directory must
        // already exist there or this throws FileNotFoundException.
        final FileOutputStream out = new FileOutputStream("target/screen.png");
        // The quality value is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("url loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("toolbar title: " + ((TextView) activity.findViewById(R.id.actionbarTitle)).getText());
        System.out.println("options menu: " + titles(toolbar.getMenu()));
        System.out.println("drawer menu: " + titles(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()));
        System.out.println("picture: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The titles of a menu's visible items. */
    static String titles(final Menu menu) {
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // The separator is added only after earlier text: with A hidden and B, C visible
                // the result is "B, C", with no leading comma.
                titles.append(titles.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            }
        }
        return titles.toString();
    }
}
