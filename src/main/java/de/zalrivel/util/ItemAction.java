package de.zalrivel.util;

import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.ui.NavDrawerActivity;

/**
 * What a drawer item does when it is tapped.
 */
public abstract class ItemAction {
    protected final NavDrawerActivity navDrawerActivity;
    protected final XmlMenuItem item;

    public ItemAction(NavDrawerActivity aActivity, XmlMenuItem aItem) {
        navDrawerActivity = aActivity;
        item = aItem;
    }

    public abstract void execute();
}
