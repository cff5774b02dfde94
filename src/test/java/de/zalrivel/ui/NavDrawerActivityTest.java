/*
 * Drives NavDrawerActivity under Robolectric against the portal server that PortalTest starts, and
 * checks the app state machine and the views that follow it. It covers the splash during start,
 * the reload button when offline, errors that switch to NETWORK_UNREACHABLE, the logo, share and
 * back keys, URLs passed by intent, toolbar movement while scrolling, and recreation and long
 * pauses. Tests finish page loads explicitly with AppHost.loadPage and move time forward with
 * AppHost.idleFor, so timed behavior is checked without real waits.
 */
package de.zalrivel.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.zalrivel.AppState;
import de.zalrivel.PortalTest;
import de.zalrivel.R;
import de.zalrivel.host.AppHost;
import de.zalrivel.portal.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerActivityTest extends PortalTest {

    /**
     * This is the home page as the app loads it: the mark is already in the query, so prepareUrl
     * returns it unchanged.
     */
    private static final String HOME = "http://www.news-portal.example/wrapperApp?x-client=app";
    private static final String POLITIK = "http://www.news-portal.example/politik";

    private static String loadedUrl(NavDrawerActivity activity) {
        return shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
    }

    private static int visibility(NavDrawerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** A link tapped in the page, as the browser engine hands it to the app. */
    private static void followLink(NavDrawerActivity activity, String url) {
        MainWebView webView = AppHost.webView(activity);
        // True means MainWebView caught the same-host link and reloaded it through
        // loadWithHeaders; a link the app does not catch fails the test here.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        AppHost.loadPage(webView);
    }

    private static boolean shareShown(NavDrawerActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_share).isVisible();
    }

    @Test
    public void startShowsSplashUntilHomePageAndTimeoutThenNormal() throws Exception {
        NavDrawerActivity activity = launch(null).get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(AppState.INITIAL_LOADING, AppState.getState());
        assertEquals(View.GONE, visibility(activity, R.id.toolbar));
        assertEquals(View.VISIBLE, visibility(activity, R.id.splash));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The first load is marked in both ways: by the query mark and by the X-Client header with
        // value "app".
        assertEquals(HOME, loadedUrl(activity));
        assertEquals("app", shadowOf(AppHost.webView(activity)).getLastAdditionalHttpHeaders().get("X-Client"));

        AppHost.loadPage(AppHost.webView(activity));
        AppHost.idleFor(2000);
        // Even with the home page finished, after 2000 ms the state is still INITIAL_LOADING, so
        // the splash stays up for a timeout that runs past the page load.
        assertEquals("the splash waits for the initial timeout", AppState.INITIAL_LOADING, AppState.getState());

        AppHost.waitForState(AppState.NORMAL);
        assertEquals(View.GONE, visibility(activity, R.id.splash));
        assertEquals(View.VISIBLE, visibility(activity, R.id.refresher));
        assertEquals(View.VISIBLE, visibility(activity, R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.toolbar).findViewWithTag("toolbar_logo"));
        // The drawer opens only once the state reaches NORMAL; during the splash it is locked
        // closed.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void offlineShowsReloadWhichReloadsOnlyOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // Both the connectivity check and the portal are made to fail before launch, so the start
        // ends in NETWORK_UNREACHABLE.
        connectivity.setActiveNetworkInfo(null);
        portal.stop();
        portal = PortalStandIn.start(new File("target/unreachable")).useAsProxy();
        NavDrawerActivity activity = launch(null).get();
        AppHost.idleFor(1000);
        assertEquals(AppState.NETWORK_UNREACHABLE, AppState.getState());
        assertEquals(View.VISIBLE, visibility(activity, R.id.reload));
        assertEquals(View.GONE, visibility(activity, R.id.toolbar));

        activity.findViewById(R.id.reload).performClick();
        AppHost.idleFor(1000);
        // While offline, the reload button loads nothing at all: the last loaded URL stays null
        // and the state is unchanged.
        assertNull(loadedUrl(activity));
        assertEquals(AppState.NETWORK_UNREACHABLE, AppState.getState());

        connectivity.setActiveNetworkInfo(network);
        portal.stop();
        portal = PortalStandIn.start(PortalStandIn.DEFAULT_FILES).useAsProxy();
        activity.findViewById(R.id.reload).performClick();
        // Once online, a single click loads the home page immediately, returns the state to
        // INITIAL_LOADING and hides the button.
        assertEquals(HOME, loadedUrl(activity));
        assertEquals(AppState.INITIAL_LOADING, AppState.getState());
        assertEquals(View.GONE, visibility(activity, R.id.reload));
        AppHost.waitForMenus(activity);
    }

    @Test
    public void failedLoadAndErrorsOfflineMakeTheNetworkUnreachable() throws Exception {
        NavDrawerActivity activity = startNormal().get();
        MainWebView webView = AppHost.webView(activity);
        followLink(activity, POLITIK);
        assertEquals(AppState.NORMAL, AppState.getState());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. With the network up, the error alone keeps the
        // state NORMAL; only the failed load reported by onPageFinished switches it to
        // NETWORK_UNREACHABLE.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "lookup failed", POLITIK);
        assertEquals("an error while online changes nothing", AppState.NORMAL, AppState.getState());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, POLITIK);
        assertEquals(AppState.NETWORK_UNREACHABLE, AppState.getState());

        followLink(activity, POLITIK);
        // A new successful load brings the state back to NORMAL.
        assertEquals(AppState.NORMAL, AppState.getState());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, the error switches the state by itself, without waiting for the
        // page to end.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "lookup failed", POLITIK);
        assertEquals(AppState.NETWORK_UNREACHABLE, AppState.getState());
    }

    @Test
    public void logoLoadsHomePageWhichHidesShareAndClearsTheDrawerHighlight() throws Exception {
        NavDrawerActivity activity = startNormal().get();
        ViewGroup rubriken = (ViewGroup) activity.findViewById(R.id.rubriken_container);
        AppHost.waitForMenus(activity);
        NavigationDrawerTest.item(rubriken, "Politik").performClick();
        AppHost.loadPage(AppHost.webView(activity));
        assertTrue(shareShown(activity));
        assertTrue(NavigationDrawerTest.item(rubriken, "Politik").isActivated());

        activity.findViewById(R.id.toolbar).findViewWithTag("toolbar_logo").performClick();
        AppHost.idleFor(300);
        // The logo acts after a delay: at 300 ms the Politik page is still the last load, and by
        // 400 ms the home page has replaced it, so the delay is more than 300 ms and at most 400
        // ms.
        assertEquals(POLITIK + "?x-client=app", loadedUrl(activity));
        AppHost.idleFor(100);
        assertEquals(HOME, loadedUrl(activity));
        AppHost.loadPage(AppHost.webView(activity));
        // Reaching the home page hides share and clears the drawer highlight that the item click
        // set.
        assertFalse(shareShown(activity));
        assertFalse(NavigationDrawerTest.item(rubriken, "Politik").isActivated());
    }

    @Test
    public void shareSendsTheOriginalUrlOfThePage() throws Exception {
        ActivityController<NavDrawerActivity> controller = launch(null);
        NavDrawerActivity activity = controller.get();
        // This test does not wait for NORMAL: share appears for a non-home page even while the
        // state may still be in its start phase.
        AppHost.loadPage(AppHost.webView(activity));
        followLink(activity, POLITIK);
        assertTrue(shareShown(activity));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the page URL as loaded, including the app mark.
        assertEquals(POLITIK + "?x-client=app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOnOtherHostsLoadAsTheyAre() throws Exception {
        NavDrawerActivity activity = launch(null).get();
        MainWebView webView = AppHost.webView(activity);
        // False lets the WebView load the foreign link itself, so the app's last load stays the
        // home page.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals(HOME, loadedUrl(activity));
        assertEquals("marked once", HOME, MainWebView.prepareUrl(HOME));
        // With a query already present, the mark is joined with "&".
        assertEquals(POLITIK + "?id=1&x-client=app", MainWebView.prepareUrl(POLITIK + "?id=1"));
    }

    @Test
    public void backClosesDrawerThenGoesBackThenEndsTheApp() throws Exception {
        NavDrawerActivity activity = startNormal().get();
        MainWebView webView = AppHost.webView(activity);
        followLink(activity, POLITIK);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        AppHost.idleFor(1000);
        // A frame is run so that the drawer's open state is laid out before it is checked.
        AppHost.frame(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        pressBack(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        pressBack(activity);
        // The second back goes back one step in the web view history instead of finishing, because
        // Politik was loaded after home.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        // The third back, with the drawer closed and the history spent, finishes the activity and
        // also kills the process.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static void pressBack(NavDrawerActivity activity) {
        // Down and up are sent as a pair, as a real key press delivers them, so the activity sees
        // a complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idleFor(1000);
        AppHost.frame(activity);
    }

    @Test
    public void givenUrlLoadsOnlyForHttpAndHttps() throws Exception {
        Intent intent = new Intent().putExtra("myURL", "ftp://www.news-portal.example/file");
        ActivityController<NavDrawerActivity> controller = launch(intent);
        // A scheme other than http or https in the myURL extra is ignored, and the home page loads
        // instead.
        assertEquals(HOME, loadedUrl(controller.get()));

        controller.newIntent(new Intent().putExtra("myURL", "https://www.news-portal.example/sport"));
        assertEquals("https://www.news-portal.example/sport?x-client=app", loadedUrl(controller.get()));
        // A javascript: URL is ignored as well, leaving the https page from the previous intent as
        // the last load.
        controller.newIntent(new Intent().putExtra("myURL", "javascript:alert(1)"));
        assertEquals("https://www.news-portal.example/sport?x-client=app", loadedUrl(controller.get()));

        // The state is reset to its start value so that the second activity launches as it would
        // in a fresh start and takes its extra.
        AppState.setState(AppState.INITIAL_LOADING);
        NavDrawerActivity second = launch(new Intent().putExtra("myURL", POLITIK)).get();
        assertEquals(POLITIK + "?x-client=app", loadedUrl(second));
    }

    @Test
    public void toolbarFollowsTheScrollAndSnapsAtItsEnd() throws Exception {
        NavDrawerActivity activity = startNormal().get();
        View toolbar = activity.findViewById(R.id.toolbar);
        int height = toolbar.getHeight();
        // Checks that the toolbar has really been laid out, so the pixel assertions below mean
        // something.
        assertTrue(height > 40);

        touch(activity, MotionEvent.ACTION_DOWN, 400);
        touch(activity, MotionEvent.ACTION_MOVE, 370);
        // Moving the finger 30 pixels up, from 400 to 370, moves the toolbar up by the same 30
        // pixels.
        assertEquals(-30f, toolbar.getY(), 0.01f);
        touch(activity, MotionEvent.ACTION_MOVE, 250);
        // A further 120 pixels would give -150, but the toolbar stops at minus its own height,
        // fully hidden.
        assertEquals(-height, toolbar.getY(), 0.01f);
        touch(activity, MotionEvent.ACTION_UP, 250);
        AppHost.idleFor(1000);
        // Releasing while fully hidden keeps the toolbar hidden.
        assertEquals(-height, toolbar.getY(), 0.01f);

        touch(activity, MotionEvent.ACTION_DOWN, 300);
        touch(activity, MotionEvent.ACTION_MOVE, 320);
        // Starting from hidden, moving 20 pixels down shows 20 pixels of the toolbar.
        assertEquals(20 - height, toolbar.getY(), 0.01f);
        touch(activity, MotionEvent.ACTION_UP, 320);
        AppHost.idleFor(1000);
        // On release, this partly shown toolbar snaps back to fully shown.
        assertEquals(0f, toolbar.getY(), 0.01f);
    }

    /** A touch on the web view; Robolectric's web view has no bounds, so the host hands it on. */
    private static void touch(NavDrawerActivity activity, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 160, y, 0);
        activity.dispatchTouchEvent(event);
        // The same event goes to both, so the activity's toolbar tracking and MainWebView's touch
        // listener each see it once.
        AppHost.webView(activity).dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void stateAndUrlSurviveRecreationAndTwoHoursPausedEndTheApp() throws Exception {
        ActivityController<NavDrawerActivity> controller = startNormal();
        followLink(controller.get(), POLITIK);
        controller.recreate();
        AppHost.idleFor(1100);
        // Recreation keeps the state NORMAL and restores the last URL, which is why share still
        // shows.
        assertEquals(AppState.NORMAL, AppState.getState());
        assertTrue("the last URL is not the home page", shareShown(controller.get()));

        controller.pause();
        // Paused just under REFRESH_TIME, the activity keeps running; two seconds more pushes past
        // that limit, which resets the state, finishes the activity and kills the process.
        AppHost.idleFor(NavDrawerActivity.REFRESH_TIME - 1000);
        assertFalse(controller.get().isFinishing());
        AppHost.idleFor(2000);
        assertEquals(AppState.INITIAL_LOADING, AppState.getState());
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
