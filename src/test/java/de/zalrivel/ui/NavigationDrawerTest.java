/*
 * Robolectric tests of the navigation drawer: its two tabs filled from the portal's menus, the
 * adapter's filtering of items, what tapping an item does, and the loading of the top and sponsor
 * images. Tests that use the drawer launch NavDrawerActivity and call AppHost.waitForMenus before
 * looking anything up, because the tab containers are filled in the background and are empty right
 * after launch. The private helpers read a tab as rows of up to two item views, then turn those
 * rows into title lists or find one item by its title. Expected titles and URLs follow the menu
 * data the tests run against.
 */
package de.zalrivel.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrivel.AppState;
import de.zalrivel.PortalTest;
import de.zalrivel.R;
import de.zalrivel.host.AppHost;
import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.util.EpaperAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationDrawerTest extends PortalTest {

    /**
     * Handed to both the top image and the sponsor image in the last test, which checks only that
     * a bitmap arrives in each.
     */
    private static final String IMAGE = "http://www.news-portal.example/images/wide.png";

    /** The item views of a drawer tab, row by row. */
    private static List<List<View>> rowViews(ViewGroup tab) {
        // Each child of the tab is one row, and each row has two slots, drawer_container1 and
        // drawer_container2, that hold at most one item view each.
        List<List<View>> rows = new ArrayList<List<View>>();
        for (int row = 0; row < tab.getChildCount(); row++) {
            List<View> items = new ArrayList<View>();
            for (int id : new int[]{R.id.drawer_container1, R.id.drawer_container2}) {
                ViewGroup slot = (ViewGroup) tab.getChildAt(row).findViewById(id);
                // The second slot is empty when an odd item is left over. Skipping it makes the
                // last row a one-element list, such as the row holding only Archiv in the first
                // test.
                if (slot.getChildCount() > 0) {
                    items.add(slot.getChildAt(0));
                }
            }
            rows.add(items);
        }
        return rows;
    }

    private static String title(View item) {
        // An item's title is the text of its R.id.title view, so a different item layout would
        // break every lookup by title.
        return ((TextView) item.findViewById(R.id.title)).getText().toString();
    }

    /** The item view with the given title in a drawer tab. */
    static View item(ViewGroup tab, String title) {
        for (List<View> row : rowViews(tab)) {
            for (View item : row) {
                if (title.equals(title(item))) {
                    return item;
                }
            }
        }
        // Failing here makes a missing title a test failure at once, instead of a null that would
        // only break later at performClick.
        throw new AssertionError("no item " + title);
    }

    /**
     * Titles are grouped by row, so assertEquals checks both the order of the items and how they
     * are paired two to a row.
     */
    private static List<List<String>> rows(ViewGroup tab) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (List<View> row : rowViews(tab)) {
            List<String> titles = new ArrayList<String>();
            for (View item : row) {
                titles.add(title(item));
            }
            rows.add(titles);
        }
        return rows;
    }

    @Test
    public void menusFromThePortalFillOneTabEachTwoItemsARow() throws Exception {
        NavDrawerActivity activity = launch(null).get();
        // Without this wait the tab containers could still be empty and both row lists would
        // compare as empty.
        AppHost.waitForMenus(activity);
        ViewGroup rubriken = (ViewGroup) activity.findViewById(R.id.rubriken_container);
        ViewGroup service = (ViewGroup) activity.findViewById(R.id.locales_container);
        // Five Rubriken items give rows of 2, 2 and 1, and three Service items give rows of 2 and
        // 1.
        assertEquals(Arrays.asList(Arrays.asList("Politik", "Wirtschaft"), Arrays.asList("Sport", "Kultur"),
                Arrays.asList("Archiv")), rows(rubriken));
        assertEquals(Arrays.asList(Arrays.asList("E-Paper", "Wetter"), Arrays.asList("Leserbriefe")), rows(service));
        assertEquals(View.VISIBLE, rubriken.getVisibility());
        // Only the left tab shows at first; the Service container is GONE until its tab is
        // clicked.
        assertEquals(View.GONE, service.getVisibility());

        // The first child of tab_host holds the tab buttons: child 1 switches to Service and child
        // 0 switches back, and each click swaps the two containers between VISIBLE and GONE.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_host)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        assertEquals(View.GONE, rubriken.getVisibility());
        assertEquals(View.VISIBLE, service.getVisibility());
        tabs.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, rubriken.getVisibility());
    }

    @Test
    public void adapterDropsItemsWithoutUrlAndPutsFooterItemsAfterTheItems() {
        DrawerAdapter adapter = new DrawerAdapter(RuntimeEnvironment.getApplication());
        // B has no URL and is dropped, which leaves A and C as items.
        adapter.setItems(Arrays.asList(new XmlMenuItem("A", "http://x.example/a"), new XmlMenuItem("B", null),
                new XmlMenuItem("C", "http://x.example/c")));
        // F is dropped for the same reason and G follows the items, so the groups are A, C, G:
        // count 3, C at 1 and G at 2.
        adapter.setFooterItems(Arrays.asList(new XmlMenuItem("F", null), new XmlMenuItem("G", "http://x.example/g")));
        assertEquals(3, adapter.getCount());
        assertEquals("C", ((XmlMenuItem) adapter.getGroup(1)).getName());
        assertEquals("G", ((XmlMenuItem) adapter.getGroup(2)).getName());
        assertTrue(adapter.isCheckableItem(1));
        // Footer items are not checkable, while regular items are.
        assertFalse(adapter.isCheckableItem(2));
        adapter.setItems(null);
        // With the items cleared, G is still a footer group, yet the adapter reports itself empty.
        assertTrue("footer items do not count", adapter.isEmpty());
    }

    @Test
    public void tappingAnItemHighlightsItClosesTheDrawerAndLoadsItsPage() throws Exception {
        NavDrawerActivity activity = startNormal().get();
        AppHost.waitForMenus(activity);
        ViewGroup rubriken = (ViewGroup) activity.findViewById(R.id.rubriken_container);
        ViewGroup service = (ViewGroup) activity.findViewById(R.id.locales_container);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Tapping works even while the drawer is closed, and it activates the tapped item.
        item(service, "Wetter").performClick();
        assertTrue(item(service, "Wetter").isActivated());

        drawer.openDrawer(GravityCompat.START);
        // Advancing the main looper's clock by 1000 ms lets the drawer's pending work finish
        // before the next tap.
        AppHost.idleFor(1000);
        item(rubriken, "Kultur").performClick();
        AppHost.idleFor(1000);
        assertTrue(item(rubriken, "Kultur").isActivated());
        assertFalse(item(rubriken, "Politik").isActivated());
        // At most one item is activated across both tabs: activating Kultur clears Wetter in the
        // other container.
        assertFalse("the other tab's highlight is cleared", item(service, "Wetter").isActivated());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The loaded URL carries the added x-client=app parameter.
        assertEquals("http://www.news-portal.example/kultur?x-client=app",
                shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
        // The state stays PAGE_LOADING until AppHost.loadPage reports the page as started and
        // finished, which turns it to NORMAL.
        assertEquals(AppState.PAGE_LOADING, AppState.getState());
        AppHost.loadPage(AppHost.webView(activity));
        assertEquals(AppState.NORMAL, AppState.getState());
    }

    @Test
    public void epaperItemOffersTheReadersAndOpensTheStoreForOneNotInstalled() throws Exception {
        NavDrawerActivity activity = launch(null).get();
        AppHost.waitForMenus(activity);
        ViewGroup service = (ViewGroup) activity.findViewById(R.id.locales_container);
        // Only ABEIG_READER resolves for a launcher intent, so the app sees that reader as
        // installed and SHZ_READER as not installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(EpaperAction.ABEIG_READER);
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = EpaperAction.ABEIG_READER;
        installed.activityInfo.name = EpaperAction.ABEIG_READER + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, installed);

        item(service, "E-Paper").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Picking the reader that is not installed closes the dialog and sends the user to the
        // store page for SHZ_READER.
        dialog.findViewById(R.id.szh_reader).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + EpaperAction.SHZ_READER, store.getDataString());
        // The e-paper item starts no page load of its own in the web view.
        assertFalse("the e-paper item loads no page",
                shadowOf(AppHost.webView(activity)).getLastLoadedUrl().contains("epaper"));

        item(service, "E-Paper").performClick();
        // A second tap shows a new dialog. Picking the installed reader starts an activity in that
        // reader's package.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.abeig_reader).performClick();
        assertEquals(EpaperAction.ABEIG_READER, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void itemWithOpenExternalOpensOutsideTheApp() throws Exception {
        NavDrawerActivity activity = launch(null).get();
        AppHost.waitForMenus(activity);
        // The home URL is recorded before the tap so the last assertion can show that the web view
        // loaded nothing new.
        String home = shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
        item((ViewGroup) activity.findViewById(R.id.locales_container), "Leserbriefe").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The item's URL carries openExternal=1. It goes out in an ACTION_VIEW intent, with
        // x-client=app added after the existing query.
        assertEquals("http://www.news-portal.example/leserbriefe?openExternal=1&x-client=app", view.getDataString());
        assertEquals(home, shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
    }

    private static boolean loaded(ImageView image) {
        // An image counts as loaded only once its drawable is a BitmapDrawable with a bitmap, so
        // an unset ImageView or a drawable of any other type does not count.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void topImageAndSponsorImageLoadWhenHandedTheirUrls() throws Exception {
        final NavDrawerActivity activity = launch(null).get();
        AppHost.waitForMenus(activity);
        final ImageView top = (ImageView) activity.findViewById(R.id.top_image);
        assertFalse("the image list's key is empty, so no image is handed on", loaded(top));

        NavigationDrawerFragment drawer = (NavigationDrawerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The URL is handed straight to the fragment and the web view fragment, rather than coming
        // from the menus.
        drawer.downloadTopImage(IMAGE);
        activity.getWebViewFragment().setSponsorUrl(IMAGE);
        final ImageView sponsor = (ImageView) activity.findViewById(R.id.sponsor_image);
        // The sponsor view is already visible right after setSponsorUrl, before its bitmap has
        // arrived.
        assertEquals(View.VISIBLE, sponsor.getVisibility());
        // Both downloads run off the main thread, so the test polls while moving the looper's
        // clock until both bitmaps are set, or fails after AppHost's timeout.
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded(top) && loaded(sponsor);
            }
        });
    }
}
