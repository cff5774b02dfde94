/*
 * Hosts a web view fragment under a toolbar with a navigation drawer, and keeps the toolbar, logo,
 * progress indicator and drawer lock in step with the global AppState through syncState. A
 * background task loads the XML menu, then fills the drawer sections and hands the first two image
 * items to the drawer and web fragments. Touch events and the web view's scroll callbacks slide
 * the toolbar and the web container together, and the container is stretched by the toolbar's
 * height while the toolbar may be off screen. The web fragment's loading callbacks record the last
 * URL, which drives the share icon, home page detection, reload and saved state. The pause and
 * resume handlers start and cancel a two-hour timer; if the activity is still paused when it ends,
 * the state is reset and the process ends.
 */
package de.zalrivel.ui;

import android.animation.Animator;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import de.zalrivel.AppState;
import de.zalrivel.MyApplication;
import de.zalrivel.R;
import de.zalrivel.menuxml.XmlMenu;
import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.util.ActionFactory;
import de.zalrivel.util.AnalyticsTracker;
import de.zalrivel.util.ItemAction;

import java.util.ArrayList;

/**
 * Receives drawer selections, page-loading events and web view scroll start and stop events
 * through the three implemented callback interfaces.
 */
public class NavDrawerActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,  WebViewFragment.PageLoadedListener, MainWebView.ScrollCallbacks {

    /**
     * Bundle key for the AppState enum name; onCreate reads it back with Enum.valueOf, so it must
     * hold an exact constant name.
     */
    public static final String STATE_EXTRA = "state";
    public static final String LAST_LOADED_URL_EXTRA = "last_loaded_url";
    private static final String PROGRESS_BAR = "progress_bar";
    private static final String TOOLBAR_LOGO = "toolbar_logo";
    public static final String ONBOARDING_WAS_SHOWN = "onboarding_was_shown";
    /**
     * Limits the onboarding check to once per activity instance; the stored preference limits it
     * across launches.
     */
    private boolean onboardingChecked;


    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment navigationDrawerFragment;
    private Toolbar toolbar;
    private ImageView toolbarLogo;
    private CircleProgressBar progressBar;
    /**
     * Last URL reported by the web fragment; null is treated as the home page by isHomepageLoaded
     * and by onReloadClick.
     */
    private String lastLoadedUrl;
    private DrawerLayout drawerLayout;
    /**
     * Measured once in the first global layout pass; fullWebViewHeight adds the toolbar height so
     * the container can fill the space the toolbar vacates when it slides up.
     */
    private int webViewHeight, fullWebViewHeight;
    private boolean inScroll;
    /**
     * Finger Y at ACTION_DOWN; every ACTION_MOVE measures its offset from this point.
     */
    float startPoint;
    /**
     * Direction of the latest move, read by onScrollStopped to decide whether to finish hiding or
     * showing the toolbar.
     */
    boolean scrollUp;
    private static final String TAG = "NavDrawerActivity";
    private Tooltip tooltip;
    /**
     * True while the container has the enlarged fullWebViewHeight; cleared once the toolbar is
     * back at Y 0.
     */
    private boolean webViewHasFullHeight;
    private Tracker tracker;

    private View webViewCont;

    /**
     * Before the first layout pass this is the resolved action bar size, or -1 if it did not
     * resolve; afterwards it is the measured toolbar height.
     */
    public int getToolbarHeight() {
        return toolbarHeight;
    }

    private int toolbarHeight = 0;
    private SharedPreferences sharedPreferences;
    private static final String WEB_VIEW_FRAGMENT = "WebViewFragment";

    Handler handler;

    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    public static final int REFRESH_TIME = 2 * 60 * 60 * 1000;


    private CountDownTimer timer;

    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Created on the main thread, so posted runnables run there.
        handler = new Handler(); // create the Handler (calls on UIThread)
        // Interval equals the total, so the timer serves only as a single delayed callback at the
        // end of the period.
        timer = new CountDownTimer(REFRESH_TIME, REFRESH_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("Restart", "onTick() called with: " + "millisUntilFinished = [" + millisUntilFinished + "]");
            }

            @Override
            public void onFinish() {
                // Acts only if onResume has not cleared the flag since the pause that started the
                // timer.
                if (isPaused) {
                    Log.d("Restart", "onFinish() called with: ");
                    AppState.setState(AppState.INITIAL_LOADING);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing and killing the process runs through the handler on the
                            // main thread; the state is set to INITIAL_LOADING first.
                            NavDrawerActivity.this.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                }

            }
        };

        sharedPreferences = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);


        // Restores the global state and last URL before syncState runs at the end of onCreate, so
        // the views match the restored state.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString(STATE_EXTRA);
            if (state != null) {
                AppState restoredState = Enum.valueOf(AppState.class, state);
                AppState.setState(restoredState);
            }

            lastLoadedUrl = savedInstanceState.getString(LAST_LOADED_URL_EXTRA);
        }

        setContentView(R.layout.activity_nav_drawer);

        // Order matters: the toolbar must exist before the drawer and tooltip use it, and
        // syncState needs the toolbar, progress bar, drawer layout and web container set up by the
        // earlier steps.
        initToolbar();
        initNavDrawer();
        initWebViewFragment();
        initToolTip();
        initTracker();
        new LoadXmlMenu().execute();
        syncState();
    }

    private void initTracker() {
        MyApplication application = (MyApplication) getApplication();
        tracker = application.getDefaultTracker();
    }

    private ArrayList<XmlMenuItem> getImageItems(XmlMenu instance) {
        return instance.getItems("");
    }

    private void initToolTip() {
        ViewGroup tooltipContainer = (ViewGroup) findViewById(R.id.tooltip);
        tooltip = new Tooltip(this, toolbar, tooltipContainer);
    }

    private void initWebViewFragment() {
        // Creates the fragment only if none carries the tag; a fragment restored by the platform
        // fragment manager is reused as is.
        if (getWebViewFragment() == null) {
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }

            // Only http or https values of the "myURL" extra reach the fragment; any other scheme,
            // or no scheme, is dropped.
            if (args.containsKey("myURL") && !isWebUrl(args.getString("myURL"))) {
                args.remove("myURL");
            }

            if (!args.containsKey("myURL")) {

                long pausedTime = sharedPreferences.getLong("paused_time", System.currentTimeMillis());

                boolean refresh = false;
                String lastURL = null;


                if (pausedTime + REFRESH_TIME < System.currentTimeMillis()) {
                    refresh = false;
                    lastURL = null;
                }


                if (refresh) {
                    args.putString("myURL", lastURL);
                }

            }

            // Uses the platform fragment manager, while the drawer fragment comes from the support
            // manager; getWebViewFragment must use the same platform manager and tag.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(args);
            ft.add(R.id.container, fragment, WEB_VIEW_FRAGMENT).commit();
        }
    }

    /**
     * The drawer fragment is declared in the layout, so it can be looked up by id right after
     * setContentView.
     */
    private void initNavDrawer() {
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout,
                toolbar
        );
    }

    public WebViewFragment getWebViewFragment() {
        return (WebViewFragment) getFragmentManager().findFragmentByTag(WEB_VIEW_FRAGMENT);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ViewGroup mainLayout = (ViewGroup) toolbar.getParent();
        // Relies on the web container being the second child of the toolbar's parent.
        webViewCont = mainLayout.getChildAt(1);
        //this will be loaded asynchronously, so we need the listener to prevent using incorrect webView height before it calculated
        toolbarLogo = new ImageView(this);
        toolbarLogo.setTag(TOOLBAR_LOGO);

        // If actionBarSize does not resolve, -1 stays, and layout params read -1 as MATCH_PARENT.
        toolbarHeight = -1;
        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        final int finalToolbarHeight = toolbarHeight;
        // The listener runs once: it removes itself after capturing the heights, so later layout
        // changes do not update webViewHeight or fullWebViewHeight.
        webViewCont.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        webViewHeight = webViewCont.getHeight();
                        toolbarHeight = toolbar.getHeight();
                        //full webView height (when toolbar is totally shown), when the height is obtained, we need it once
                        fullWebViewHeight = webViewHeight + finalToolbarHeight;
                        //noinspection deprecation
                        webViewCont.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Below Lollipop, 8 dp is added, e.g. 168 + 8 × 3.0 density = 192 px; the
                        // result sets the drawer's own toolbar height.
                        int shzToolbarHeight = finalToolbarHeight;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            shzToolbarHeight += 8 * getResources().getDisplayMetrics().density;
                        }
                        if (!isSHZ()) {
                            View drawerToolbar = navigationDrawerFragment.getDrawerToolbar();
                            LinearLayout.LayoutParams drawerToolbarParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, shzToolbarHeight);
                            drawerToolbar.setLayoutParams(drawerToolbarParams);
                        }

                    }

                }
        );


        // Uses toolbarHeight as it is now, the resolved attribute, because the layout listener has
        // not run yet.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT, toolbarHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        toolbarLogo.setLayoutParams(params);

        toolbarLogo.setPadding(10, 0, 10, 0);
        Drawable buttonDrawable = ContextCompat.getDrawable(this, R.drawable.logo_up_bar);
        toolbarLogo.setImageDrawable(buttonDrawable);


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Drawable bg = ContextCompat.getDrawable(this, R.drawable.toolbar_item_bg);

            toolbarLogo.setBackgroundDrawable(bg);
        }
        toolbarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo tap is tracked immediately, while navigation to the home page is
                // delayed by 400 ms on the main thread.
                AnalyticsTracker.trackAction(tracker, "Toolbar Logo", null);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToHomePage();
                    }
                }, 400);
            }
        });

        toolbar.setTitle("");

        // Inflated with the toolbar as parent only to get matching layout params; it is not
        // attached until syncToPageLoadingState adds it.
        progressBar = (CircleProgressBar) LayoutInflater.from(this).inflate(R.layout.toobar_progress_bar, toolbar, false);
        progressBar.setTag(PROGRESS_BAR);
        progressBar.getLayoutParams();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Does nothing if the web fragment has not been added.
     */
    public void goToHomePage() {

        WebViewFragment f = getWebViewFragment();
        if (f != null) {
            f.goToHomePage();
        }
    }

    public static boolean isSHZ() {
        return "dmn-partner".equals("shz");
    }

    /**
     * Only XmlMenuItem selections are handled; ActionFactory picks the action for the item, and a
     * null action is ignored.
     */
    @Override
    public void onNavigationDrawerItemSelected(Object item) {
        if (item instanceof XmlMenuItem) {
            String url = ((XmlMenuItem) item).getUrl();
            AnalyticsTracker.trackAction(tracker, "Navigation item selected", url);
            ItemAction action = ActionFactory.getItemAction(this, (XmlMenuItem) item);
            if (action != null) {
                action.execute();
            }
        }
    }

    /**
     * Pairs with the restore at the start of onCreate; saving the enum name keeps the value a
     * plain string.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_EXTRA, AppState.getState().name());
        outState.putString(LAST_LOADED_URL_EXTRA, lastLoadedUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilding the options menu re-evaluates share icon visibility for the new URL; reaching the
     * home page also clears the drawer selection.
     */
    @Override
    public void onStartLoading(String url) {
        lastLoadedUrl = url;
        supportInvalidateOptionsMenu();

        showToolbar();

        if (isHomepageLoaded()) {
            navigationDrawerFragment.clearSelection();
        }
    }

    @Override
    public void onPageLoaded(String currentUrl) {
        lastLoadedUrl = currentUrl;
    }

    private void showOnboardingIfRequired() {
        // The flag is stored as soon as onboarding is scheduled, not when the tooltips are
        // dismissed.
        if (!onboardingChecked) {
            boolean onboardingWasShown = sharedPreferences.getBoolean(ONBOARDING_WAS_SHOWN, false);
            onboardingChecked = true;
            if (!onboardingWasShown) {
                showOnboarding();
                sharedPreferences.edit().putBoolean(ONBOARDING_WAS_SHOWN, true).apply();
            }
        }
    }

    private void showOnboarding() {
        // The onboarding is the tooltips. Once the toolbar shows, the menu is rebuilt and
        // onCreateOptionsMenu shows the first tooltip still needed through showIfRequired.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a layout pass with the toolbar visible, since the tooltips are
                // anchored to toolbar items; the listener is removed only then.
                if (toolbar.getVisibility() == View.VISIBLE) {
                    //noinspection deprecation
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Scales the drawer layout's drawing cache to one sixth in each dimension, e.g. 1080 × 1920
     * becomes 180 × 320.
     */
    private Bitmap getScreenshot() {
        drawerLayout.setDrawingCacheEnabled(true);
        Bitmap drawingCache = drawerLayout.getDrawingCache();
        return Bitmap.createScaledBitmap(drawingCache,
                drawingCache.getWidth() / 6, drawingCache.getHeight() / 6, true);
    }

    /**
     * The first image item supplies the drawer top image from its "src" property and the second
     * supplies the sponsor image from "sponsorimage"; with fewer items the matching step is
     * skipped.
     */
    private void setImageUrls(XmlMenu instance) {
        ArrayList<XmlMenuItem> imagesList = getImageItems(instance);
        if (imagesList != null) {
            if (imagesList.size() >= 1) {
                XmlMenuItem imageItem = imagesList.get(0);
                navigationDrawerFragment.downloadTopImage(imageItem.getProp("src"));
            }
            if (imagesList.size() >= 2) {
                XmlMenuItem sponsor = imagesList.get(1);
                WebViewFragment webViewFragment = getWebViewFragment();
                if (webViewFragment != null) {
                    webViewFragment.setSponsorUrl(sponsor.getProp("sponsorimage"));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer first, then steps back in web history; only if neither
        // consumes the key does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (navigationDrawerFragment.isDrawerOpen()) {

                navigationDrawerFragment.closeDrawer();
                return true;
            } else {
                WebViewFragment webViewFragment = getWebViewFragment();
                if (webViewFragment != null) {
                    if (webViewFragment.goBack()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Share is hidden on the home page, including when no URL has loaded yet.
        initShareIcon(menu);
        // The search view is set up in one branch and hidden in the other, so the search item
        // stays in the menu either way.
        if (isSHZ()) {
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            setupSearchView(searchView, menu);
        } else {
            SearchView s = (SearchView) menu.findItem(R.id.action_search).getActionView();
            s.setVisibility(View.GONE);
        }
        // Tooltips are shown only while the drawer is closed, because the menu is rebuilt when the
        // drawer state changes.
        if (!navigationDrawerFragment.isDrawerOpen()) {
            tooltip.showIfRequired(menu);
        } else {
            tooltip.hide();
        }

        return true;
    }

    private void setupSearchView(SearchView searchView, Menu menu) {
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the searchable configuration of this activity; onNewIntent handles the resulting
        // ACTION_SEARCH intents.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        final ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);

        searchIcon.setBackgroundResource(R.drawable.ic_search_white);
        EditText searchTextView = (EditText) searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(Color.BLACK);
        searchView.setQueryHint("newspaper.example");
        searchView.setIconified(true);
        searchTextView.setHintTextColor(0xffaaaaaa);
        //noinspection deprecation
        searchIcon.getDrawable().setColorFilter(0xffaaaaaa, PorterDuff.Mode.MULTIPLY);
        ViewGroup searchPlate = (ViewGroup) searchView.findViewById(R.id.search_plate);

        searchPlate.setBackgroundColor(Color.WHITE);
        View submitArea = searchView.findViewById(R.id.submit_area);
        submitArea.setBackgroundColor(Color.TRANSPARENT);
    }

    private void initShareIcon(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_share);
        item.setVisible(!isHomepageLoaded());
    }

    private boolean isHomepageLoaded() {
        //noinspection ConstantConditions
        if (lastLoadedUrl == null || (lastLoadedUrl.equals(MainWebView.prepareUrl("http://www.news-portal.example/wrapperApp")))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        WebViewFragment fragment = getWebViewFragment();
        // Search queries have spaces replaced with '+' and are loaded only if the result is an
        // http or https URL and the fragment is added; "myURL" extras follow the same URL rule.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (fragment.isAdded()) {
                String searchUrl = "" + query.replace(" ", "+");
                if (isWebUrl(searchUrl)) {
                    fragment.loadUrl(searchUrl);
                }
            }
        } else if (intent.hasExtra("myURL")) {
            String url = intent.getStringExtra("myURL");
            if (fragment.isAdded() && isWebUrl(url)) {
                fragment.loadUrl(url);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Share forwards to the web fragment; any item click then hides the tooltip.
            case R.id.action_share:
                getWebViewFragment().shareCurrentUrl();
                break;

        }

        tooltip.hide();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without network the click does nothing; otherwise it forces a menu reload (argument true)
     * and reloads the last URL, or the home URL when none is recorded.
     */
    public void onReloadClick(View v) {
        if (isNetAvailable()) {
            new LoadXmlMenu().execute(true);

            String currentUrl = lastLoadedUrl;
            if (currentUrl == null) {
                currentUrl = "http://www.news-portal.example/wrapperApp";
            }
            WebViewFragment f = getWebViewFragment();
            if (f != null) {
                f.loadUrl(currentUrl);
                // Puts the fragment into its splash state after starting the load.
                f.moveToSplashState();
            }

        }

    }

    protected boolean isNetAvailable() {
        return MainWebView.isNetAvailable(this);
    }

    /**
     * Maps each AppState value to a view setup; a value not listed leaves the views as they are.
     */
    public void syncState() {
        switch (AppState.getState()) {
            case INITIAL_LOADING:
                syncToInitialLoadingState();
                break;
            case NETWORK_UNREACHABLE:
                syncToNoNetworkState();
                break;
            case NORMAL:
                syncToNormalState();
                break;
            case PAGE_LOADING:
                syncToPageLoadingState();
                break;
        }
    }

    /**
     * Hides the toolbar, puts the container at the top, detaches the logo and progress bar and
     * locks the drawer closed.
     */
    private void syncToInitialLoadingState() {
        toolbar.setVisibility(View.GONE);
        webViewCont.setY(0);
        toolbar.removeView(progressBar);
        toolbar.removeView(toolbarLogo);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void syncToNoNetworkState() {
        toolbar.setVisibility(View.GONE);
        webViewCont.setY(0);
        // Zero means the first layout pass has not measured the heights yet, so the height is left
        // alone.
        if (fullWebViewHeight != 0) {
            setWebViewHeight(fullWebViewHeight);
        }
        toolbar.removeView(progressBar);
        toolbar.removeView(toolbarLogo);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void syncToPageLoadingState() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.removeView(toolbarLogo);
        toolbarLogo.setVisibility(View.GONE);
        // The tag lookup stops the progress bar from being added twice when this state is synced
        // repeatedly.
        if (toolbar.findViewWithTag(PROGRESS_BAR) == null) {
            toolbar.addView(progressBar);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The toolbar, logo and menu update runs 1000 ms later on the main thread; the onboarding
     * check runs at once.
     */
    private void syncToNormalState() {

        showOnboardingIfRequired();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.removeView(progressBar);
                progressBar.setVisibility(View.GONE);
                // The tag lookup stops the logo from being added twice.
                if (toolbar.findViewWithTag(TOOLBAR_LOGO) == null) {
                    toolbar.addView(toolbarLogo);
                    toolbarLogo.setVisibility(View.VISIBLE);
                }
                invalidateOptionsMenu();

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            }
        }, 1000);

    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        showOrHideToolbar(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void showOrHideToolbar(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPoint = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves only while the web view reports a scroll in progress; ACTION_DOWN still
                // records the start point.
                if (inScroll) {
                    float diff = ev.getY() - startPoint;
                    int toolbarHeight = toolbar.getHeight();
                    float toolbarY = toolbar.getY();
                    if (diff >= 0) {
                        //down
                        if (toolbarY == 0) {
                            diff = 0;
                        } else {

                            // Finger moving down reveals the toolbar from its hidden position,
                            // e.g. height 168 and a 40 px drag give -168 + 40 = -128, capped at 0;
                            // a toolbar already at 0 stays there.
                            diff = -toolbarHeight + diff;

                            diff = Math.min(0, diff);

                        }
                        scrollUp = false;
                    } else {
                        if (diff < 0) {
                            // Finger moving up hides by the drag distance, e.g. -60 becomes Y -60,
                            // never above the height; a fully hidden toolbar stays hidden.
                            diff = Math.max(-toolbarHeight, diff);
                            if (toolbarY == -toolbarHeight) {
                                diff = toolbarY;
                            }
                            scrollUp = true;

                        }
                    }
                    if (toolbar.getY() != diff) {

                        toolbar.setY(diff);
                        // The container sits right under the toolbar: toolbar Y -128 puts the
                        // container at 40.
                        webViewCont.setY(diff + toolbarHeight);
                        toolbar.requestLayout();
                    }
                    // Once the toolbar is fully back, the container returns to its normal height.
                    if (toolbar.getY() == 0 && webViewHasFullHeight) {
                        setWebViewHeight(webViewHeight);
                        webViewHasFullHeight = false;
                    }


                }
                break;
            default:


        }
    }

    @Override
    public void onScrollStarted() {
        inScroll = true;
        // Enlarges the container only in the NORMAL state and only once per period, so no gap
        // shows while the toolbar slides up.
        if (AppState.getState() == AppState.NORMAL && !webViewHasFullHeight) {
            setWebViewHeight(fullWebViewHeight);
            webViewHasFullHeight = true;
        }

    }

    /**
     * Replaces the layout params with new RelativeLayout params, so only the width and height are
     * kept.
     */
    private void setWebViewHeight(int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        webViewCont.setLayoutParams(layoutParams);
    }

    @Override
    public void onScrollStopped() {
        inScroll = false;
        // Finishes the motion in the direction of the last move: up hides the toolbar, down shows
        // it.
        if (AppState.getState() == AppState.NORMAL) {
            if (scrollUp) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }

    }

    private void showToolbar() {
        if (toolbar.getY() != 0) {
            toolbar.animate().setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The shorter height is restored only after the animation ends with the
                    // toolbar at Y 0.
                    if (toolbar.getY() == 0) {
                        if (webViewHasFullHeight) {
                            setWebViewHeight(webViewHeight);
                            webViewHasFullHeight = false;
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0);

        }

        // The container is animated to sit just below the toolbar.
        if (webViewCont.getY() != toolbar.getHeight()) {
            webViewCont.animate().setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(toolbar.getHeight());
        }

    }

    public Tracker getTracker() {
        return tracker;
    }

    private void hideToolbar() {
        // Slides the toolbar up by its own height and the container to the top, both over 400 ms.
        if (toolbar.getY() != -toolbar.getHeight()) {
            toolbar.animate().setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(-toolbar.getHeight());
        }
        if (webViewCont.getY() != 0) {
            webViewCont.animate().setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        Log.d("Restart", "onResume");
        // Stores elapsed realtime, while onPause stores wall-clock time under "paused_time".
        sharedPreferences.edit().putLong("prev_resume_time", SystemClock.elapsedRealtime()).apply();
        isPaused = false;
        // onDestroy sets the timer to null, hence the check here.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        Log.d("Restart", "onPause() called with: ");

        // Starts the restart countdown; the wall-clock pause time is stored as well.
        timer.start();

        sharedPreferences.edit().putLong("paused_time", System.currentTimeMillis()).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Restart", "onDestroy() called with: ");
        timer.cancel();
        timer = null;
        // Resets the global state so a new instance starts with initial loading.
        AppState.setState(AppState.INITIAL_LOADING);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }

    /**
     * An optional first argument picks reload (true) over load; with no argument, load is used.
     */
    private class LoadXmlMenu extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            boolean reload = false;
            if (params.length > 0) {
                reload = params[0];
            }
            if (reload) {
                MyApplication.getXmlMenu().reload();
            } else {
                MyApplication.getXmlMenu().load();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the background load, so it can update the drawer and
            // web fragments.
            XmlMenu instance = MyApplication.getXmlMenu();
            if (isSHZ()) {
                // The drawer sections filled depend on isSHZ; the service navigation goes to the
                // locales section in both branches.
                navigationDrawerFragment.setLocalesMenuItems(instance.getItems("http://www.news-portal.example/xmlAppServiceNavigation"));
                navigationDrawerFragment.setFooterMenuItems(instance.getItems(""));
            } else {
                navigationDrawerFragment.setRubrikenMenuItems(instance.getItems("http://www.news-portal.example/xmlAppNavigation"));
                navigationDrawerFragment.setLocalesMenuItems(instance.getItems("http://www.news-portal.example/xmlAppServiceNavigation"));
            }
            // Images are handed over after the menu sections are filled.
            setImageUrls(instance);
            super.onPostExecute(aVoid);
        }

    }
}
