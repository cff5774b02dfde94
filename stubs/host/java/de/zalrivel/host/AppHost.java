package de.zalrivel.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.zalrivel.AppState;
import de.zalrivel.R;
import de.zalrivel.portal.PortalStandIn;
import de.zalrivel.ui.MainWebView;
import de.zalrivel.ui.NavDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine: Robolectric stands in for an Android device. It starts the
 * portal stand-in, starts NavDrawerActivity as a launcher would, plays the browser engine's part
 * for the web view, and prints what the screen shows, with screenshots in target/.
 * Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    private static final long WAIT_MILLIS = 30000;

    /**
     * Starts the activity as the launcher would, with the manifest's permissions granted as an
     * install grants them. Analytics runs dry: its hits are logged and stay on this machine.
     */
    public static ActivityController<NavDrawerActivity> launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), NavDrawerActivity.class);
        return Robolectric.buildActivity(NavDrawerActivity.class, intent).setup();
    }

    public static MainWebView webView(Activity activity) {
        ViewGroup refresher = (ViewGroup) activity.findViewById(R.id.refresher);
        for (int i = 0; i < refresher.getChildCount(); i++) {
            if (refresher.getChildAt(i) instanceof MainWebView) {
                return (MainWebView) refresher.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The browser engine's part: reports the page last asked for as started and finished, and
     * keeps it in the web view's history.
     */
    public static String loadPage(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
        return url;
    }

    /**
     * Runs the main looper, with its clock, for the given time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background threads do their work; its
     * clock moves on with the time waited, as a device's would.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            idleFor(50);
        }
    }

    public static void waitForState(final AppState state) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppState.getState() == state;
            }
        });
        // The views switch 1000 ms after a state change.
        idleFor(1100);
    }

    /**
     * Waits until the menus are in the drawer's left tab.
     */
    public static void waitForMenus(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) activity.findViewById(R.id.rubriken_container)).getChildCount() > 0;
            }
        });
    }

    @Test
    public void run() throws Exception {
        PortalStandIn portal = PortalStandIn.start(PortalStandIn.DEFAULT_FILES).useAsProxy();
        try {
            NavDrawerActivity activity = launch(null).get();
            loadPage(webView(activity));
            waitForMenus(activity);
            waitForState(AppState.NORMAL);

            System.out.println(describe(activity));
            screenshot(activity, "target/screen.png");
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
            idleFor(1000);
            screenshot(activity, "target/screen-drawer.png");
            System.out.println("Screenshots: target/screen.png, target/screen-drawer.png");
        } finally {
            portal.stop();
        }
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("State: ").append(AppState.getState()).append('\n');
        String[] parts = {"Toolbar", "Tooltip", "Drawer tab Rubriken", "Drawer tab Service"};
        int[] ids = {R.id.toolbar, R.id.tooltip, R.id.rubriken_container, R.id.locales_container};
        for (int i = 0; i < parts.length; i++) {
            out.append(parts[i]).append(':');
            appendShown(out, activity.findViewById(ids[i]));
            out.append('\n');
        }
        out.append("Web view URL: ").append(shadowOf(webView(activity)).getLastLoadedUrl());
        return out.toString();
    }

    /**
     * Lists the texts and images of a view tree, in drawing order.
     */
    private static void appendShown(StringBuilder out, View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(" [image]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    appendShown(out, group.getChildAt(i));
                }
            }
        }
    }

    /**
     * Draws one frame of the screen, as the device's renderer would; Robolectric draws none.
     */
    public static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        idle();
        return bitmap;
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        Bitmap bitmap = frame(activity);
        FileOutputStream out = new FileOutputStream(new File(path));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
