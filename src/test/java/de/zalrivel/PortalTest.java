package de.zalrivel;

import android.content.Intent;

import de.zalrivel.host.AppHost;
import de.zalrivel.portal.PortalStandIn;
import de.zalrivel.ui.NavDrawerActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test with the portal stand-in running and the app state at its start value.
 */
public abstract class PortalTest {

    protected PortalStandIn portal;

    @Before
    public void startPortal() throws Exception {
        AppState.setState(AppState.INITIAL_LOADING);
        portal = PortalStandIn.start(PortalStandIn.DEFAULT_FILES).useAsProxy();
    }

    private final List<ActivityController<NavDrawerActivity>> launched = new ArrayList<ActivityController<NavDrawerActivity>>();

    /**
     * Ends the test's activities, so that their timers leave the next test's state alone.
     */
    @After
    public void stopPortal() {
        for (ActivityController<NavDrawerActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        portal.stop();
    }

    protected ActivityController<NavDrawerActivity> launch(Intent intent) {
        ActivityController<NavDrawerActivity> controller = AppHost.launch(intent);
        launched.add(controller);
        return controller;
    }

    /**
     * Starts the app and lets the home page finish loading until the state is NORMAL.
     */
    protected ActivityController<NavDrawerActivity> startNormal() throws Exception {
        ActivityController<NavDrawerActivity> controller = launch(null);
        AppHost.loadPage(AppHost.webView(controller.get()));
        AppHost.waitForState(AppState.NORMAL);
        return controller;
    }
}
