/*
 * Runs one user flow through the app and checks that three analytics events came out. It does this
 * by reading the analytics library's verbose log lines under the GAv4 tag instead of watching the
 * network. Each expected event is matched as a substring of a line containing "Would have sent
 * hit", with its action, category and label fields.
 */
package de.zalrivel.ui;

import android.util.Log;
import android.view.ViewGroup;

import de.zalrivel.PortalTest;
import de.zalrivel.R;
import de.zalrivel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Alone in its class: the analytics library keeps one instance per process, whose worker does not
 * outlive the test that started it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends PortalTest {

    @Test
    public void logoDrawerItemAndShareSendAnalyticsEvents() throws Exception {
        // Verbose logging for the GAv4 tag is enabled before the app starts so that the library's
        // hit lines get recorded where waitForHit reads them.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        NavDrawerActivity activity = startNormal().get();
        AppHost.waitForMenus(activity);
        NavigationDrawerTest.item((ViewGroup) activity.findViewById(R.id.rubriken_container), "Sport").performClick();
        AppHost.loadPage(AppHost.webView(activity));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        activity.findViewById(R.id.toolbar).findViewWithTag("toolbar_logo").performClick();

        // The drawer event's label is the item URL as it appears in the menu. The Share label on
        // the next line carries "?x-client=app", because the page was loaded through prepareUrl.
        waitForHit("ea=Navigation item selected, ec=Action, el=http://www.news-portal.example/sport,");
        waitForHit("ea=Share, ec=Action, el=http://www.news-portal.example/sport?x-client=app,");
        waitForHit("ea=Toolbar Logo, ec=Action, sr=");
    }

    /**
     * Polls instead of checking once, because the library's worker sends hits separately from the
     * clicks that caused them.
     */
    private static void waitForHit(final String event) throws Exception {
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                    if (item.msg.contains("Would have sent hit") && item.msg.contains(event)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
