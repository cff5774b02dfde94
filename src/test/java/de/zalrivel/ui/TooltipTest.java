/*
 * Tests of Tooltip, the hint bubble that points at a toolbar item. On first start it shows a tip
 * for the drawer icon, and after a touch and a page load a tip for the share icon. It shows one
 * tooltip at a time and none while the toolbar or the share item is hidden. The helpers read the
 * shown tip's text, or null when there is none, and the x of its arrow. Preference flags record
 * which tips have been shown.
 */
package de.zalrivel.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.zalrivel.PortalTest;
import de.zalrivel.R;
import de.zalrivel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TooltipTest extends PortalTest {

    private static String text(ViewGroup container) {
        View tip = container.findViewWithTag("tooltip");
        // No view tagged "tooltip" means no tooltip is shown, so assertNull on this result means
        // nothing is showing.
        return tip == null ? null : ((TextView) tip.findViewById(R.id.tooltip_text)).getText().toString();
    }

    /** The x of the arrow's middle, where the item it points at is. */
    private static float arrowMiddle(ViewGroup container) {
        ViewGroup.MarginLayoutParams arrow = (ViewGroup.MarginLayoutParams)
                container.findViewWithTag("tooltip").findViewById(R.id.tooltip_arrow).getLayoutParams();
        // Adding half the arrow's width to its left margin gives the arrow's centre, the x of the
        // item it points at.
        return arrow.leftMargin + arrow.width / 2f;
    }

    @Test
    public void firstStartShowsTheDrawerTooltipAndAfterATouchTheShareTooltip() throws Exception {
        NavDrawerActivity activity = startNormal().get();
        ViewGroup tooltips = (ViewGroup) activity.findViewById(R.id.tooltip);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(activity.getString(R.string.tooltip_home_menu), text(tooltips));
        // The drawer icon sits near the left edge, so the arrow's centre is expected at about 31,
        // within 1.
        assertEquals(31f, arrowMiddle(tooltips), 1f);
        // The learned flag is already stored while the tooltip is showing.
        assertTrue(preferences.getBoolean("navigation_drawer_learned", false));

        // A single ACTION_DOWN at (5, 5) on the tip removes it.
        tooltips.findViewWithTag("tooltip").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(text(tooltips));

        MainWebView webView = AppHost.webView(activity);
        // This navigation and the page finish at the next line are what bring up the share tip;
        // the 100 ms idle lets it appear.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.news-portal.example/sport");
        AppHost.loadPage(webView);
        AppHost.idleFor(100);
        assertEquals(activity.getString(R.string.tooltip_share), text(tooltips));
        // The share icon sits at the right, so the expected x mirrors the drawer arrow's 31 from
        // the right edge of a 320-wide screen.
        assertEquals(320 - 31f, arrowMiddle(tooltips), 1f);
        assertTrue(preferences.getBoolean("user_learned_share_icon", false));
    }

    @Test
    public void oneTooltipAtATimeDrawerFirstAndNoneForAHiddenItemOrToolbar() throws Exception {
        NavDrawerActivity activity = launch(null).get();
        AppHost.idleFor(100);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        FrameLayout container = new FrameLayout(activity);
        // The tooltip is given its own FrameLayout, so the test sees only the views this Tooltip
        // adds.
        Tooltip tooltip = new Tooltip(activity, toolbar, container);
        menu.findItem(R.id.action_share).setVisible(true);

        tooltip.showIfRequired(menu);
        assertNull("the toolbar is hidden during the splash", text(container));
        toolbar.setVisibility(View.VISIBLE);
        // Once the toolbar is visible, the same call shows the drawer tip.
        tooltip.showIfRequired(menu);
        assertEquals(activity.getString(R.string.tooltip_home_menu), text(container));
        tooltip.showIfRequired(menu);
        // Calling again while a tip is showing adds no second one.
        assertEquals(1, container.getChildCount());

        tooltip.hide();
        menu.findItem(R.id.action_share).setVisible(false);
        // After hide, the drawer tip is not shown again, and the share tip needs a visible share
        // item, so nothing shows.
        tooltip.showIfRequired(menu);
        assertNull(text(container));
        menu.findItem(R.id.action_share).setVisible(true);
        tooltip.showIfRequired(menu);
        assertEquals(activity.getString(R.string.tooltip_share), text(container));
    }
}
