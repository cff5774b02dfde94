/*
 * A drawer action that asks the activity for its web view fragment and loads the item's URL there;
 * when the activity has no such fragment, the tap does nothing.
 */
package de.zalrivel.util;

import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.ui.NavDrawerActivity;
import de.zalrivel.ui.WebViewFragment;

/**
 * Loads the item's url in the web view.
 */
public class LoadUrlAction extends ItemAction {

    public LoadUrlAction(NavDrawerActivity aActivity, XmlMenuItem aItem) {
        super(aActivity, aItem);
    }

    @Override
    public void execute() {
        WebViewFragment fragment = navDrawerActivity.getWebViewFragment();
        if (fragment != null) {
            fragment.loadUrl(item.getUrl());
        }
    }
}
