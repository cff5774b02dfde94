package de.zalrivel.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zalrivel.MyApplication;
import de.zalrivel.R;
import de.zalrivel.menuxml.XmlMenuItem;

import java.util.List;

/**
 * The navigation drawer: a header with the top image and two tabs, each with its own list of menu
 * items.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(Object item);
    }

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private View drawerToolbar;
    private MyNetworkImageView topImage;
    private DrawerAdapterWrapper rubrikenWrapper;
    private DrawerAdapterWrapper localesWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerToolbar = view.findViewById(R.id.drawer_toolbar);
        topImage = (MyNetworkImageView) view.findViewById(R.id.top_image);

        final ViewGroup rubrikenContainer = (ViewGroup) view.findViewById(R.id.rubriken_container);
        final ViewGroup localesContainer = (ViewGroup) view.findViewById(R.id.locales_container);
        rubrikenWrapper = new DrawerAdapterWrapper(this, rubrikenContainer);
        localesWrapper = new DrawerAdapterWrapper(this, localesContainer);

        NavDrawerTabHost tabHost = (NavDrawerTabHost) view.findViewById(R.id.tab_host);
        tabHost.setTabSelectedListener(new NavDrawerTabHost.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int item) {
                rubrikenContainer.setVisibility(item == 0 ? View.VISIBLE : View.GONE);
                localesContainer.setVisibility(item == 0 ? View.GONE : View.VISIBLE);
            }
        });
        return view;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The toolbar that shows the drawer toggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        fragmentContainerView = activity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                activity.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                activity.supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    public View getDrawerToolbar() {
        return drawerToolbar;
    }

    public void setRubrikenMenuItems(List<XmlMenuItem> items) {
        rubrikenWrapper.setItems(items);
    }

    public void setLocalesMenuItems(List<XmlMenuItem> items) {
        localesWrapper.setItems(items);
    }

    public void setFooterMenuItems(List<XmlMenuItem> items) {
        localesWrapper.setFooterItems(items);
    }

    public void downloadTopImage(String url) {
        topImage.setImageUrl(url, MyApplication.getImageLoader());
    }

    public void clearSelection() {
        rubrikenWrapper.clearSelection();
        localesWrapper.clearSelection();
    }

    /**
     * Highlights the item in its tab and clears the other tab's highlight.
     */
    public void setSelected(DrawerAdapterWrapper wrapper, int position) {
        wrapper.setSelection(position);
        if (wrapper == rubrikenWrapper) {
            localesWrapper.clearSelection();
        } else {
            rubrikenWrapper.clearSelection();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }
}
