package de.zalrivel.util;

import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.ui.NavDrawerActivity;

/**
 * Picks the action of a drawer item by its property "action"; without one the item's url loads.
 */
public final class ActionFactory {

    private ActionFactory() {
    }

    public static ItemAction getItemAction(NavDrawerActivity activity, XmlMenuItem item) {
        if ("epaper".equals(item.getProp("action"))) {
            return new EpaperAction(activity, item);
        }
        return new LoadUrlAction(activity, item);
    }
}
