/*
 * Shows at most one one-time hint bubble below the toolbar, pointing at the drawer button, the
 * push icon or the share icon. The constructor loads from default shared preferences which hints
 * the user has already seen. A hint is written back as seen as soon as it is shown, so each hint
 * appears once. showIfRequired picks the first hint still needed, in the order drawer, push,
 * share, and inflates it into the supplied container. hide, called from the bubble's touch
 * listener, removes the bubble and lets showIfRequired show the next hint, while setVisible only
 * toggles the current bubble without removing it.
 */
package de.zalrivel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrivel.R;

public class Tooltip {


	private static final String TOOLTIP = "tooltip";
	/**
	 * Half of TOUCH_ITEM_SIZE_DP; used with it to reach the center of a toolbar touch target.
	 */
	public static final int HALF_OF_TOUCH_ITEM_DP = 21;
	public static final int TOUCH_ITEM_SIZE_DP = 42;
	public static final int TOOLTIP_PADDING = 10;
	private static final int ACTION_HOME = android.R.id.home;
	public static final int ACTION_SHARE = R.id.action_share;
	public static final int ACTION_PUSH = R.id.action_push;

	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final String PREF_USER_LEARNED_SHARE_ICON = "user_learned_share_icon";
	private static final String PREF_USER_LEARNED_PUSH_ICON = "user_learned_push_icon";

	private ViewGroup tooltipContainer;
	private Toolbar toolbar;
	/**
	 * Must be an Activity, because getDisplayWidth casts it to one.
	 */
	private Context context;

	private boolean userLearnedDrawer;
	private boolean userLearnedShareIcon;
	private boolean userLearnedPushIcon;
	/**
	 * True while a bubble added by this object is in the container; it blocks further hints until
	 * hide clears it.
	 */
	private boolean tooltipShown;

	
	public Tooltip(Context context, Toolbar toolbar, ViewGroup tooltipContainer) {
		this.context = context;
		this.toolbar = toolbar;
		this.tooltipContainer = tooltipContainer;

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
		userLearnedPushIcon = sp.getBoolean(PREF_USER_LEARNED_PUSH_ICON, false);
		userLearnedShareIcon = sp.getBoolean(PREF_USER_LEARNED_SHARE_ICON, false);
	}

	/**
	 * Precondition: the menu contains action_search with a SearchView action view, which is hidden
	 * on every call, even when no hint is shown.
	 */
	public void showIfRequired(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setVisibility(View.GONE);
	
		// Nothing is shown while the toolbar is hidden or another hint is still displayed.
		if (toolbar.getVisibility() == View.VISIBLE && !tooltipShown) {
			// -1 means no hint is needed; the checks run in priority order, so the drawer hint
			// comes before push and push before share.
			int id = -1;
			if (isHomeTooltipRequired()) {
				id = ACTION_HOME;
			} else if (isPushTooltipRequired(menu)) {
				id = ACTION_PUSH;
			} else if (isShareTooltipRequired(menu)) {
				id = ACTION_SHARE;
			}

			if (id != -1) {
				showTooltipForMenuItem(id);
				tooltipShown = true;
			}
		}
	}

	private boolean isShareTooltipRequired(Menu menu) {
		final MenuItem shareMenuItem = menu.findItem(R.id.action_share);
		// A missing or hidden share item never gets a hint, even if the user has not seen it.
		return (shareMenuItem != null && shareMenuItem.isVisible() && !userLearnedShareIcon);
	}

	private boolean isPushTooltipRequired(Menu menu) {
		final MenuItem pushMenuItem = menu.findItem(R.id.action_push);
		return (pushMenuItem != null && pushMenuItem.isVisible() && !userLearnedPushIcon);
	}

	private boolean isHomeTooltipRequired() {
		return !userLearnedDrawer;
	}
	
	
	private void showTooltipForMenuItem(final int menuItemId) {
		// Inflated against the container without attaching, so its layout params match the
		// container's type; it is added only after its margins are set.
		final View tooltipView = LayoutInflater.from(context).inflate(R.layout.tooltip, tooltipContainer, false);
		// The tag lets getTooltip find this bubble again for hide and setVisible.
		tooltipView.setTag(TOOLTIP);
		final TextView text = (TextView) tooltipView.findViewById(R.id.tooltip_text);
		text.setText(getTooltipText(menuItemId));

		// The drawer button is the first touch item at the left; share is the last one at the
		// right, with push beside it.
		final float density = context.getResources().getDisplayMetrics().density;
		final int padding = (int) (TOOLTIP_PADDING * density);
		final int itemCenter;
		final int textGravity;
		if (menuItemId == ACTION_HOME) {
			// Drawer center is the padding plus half a touch target; at density 2 that is 20 + 42
			// = 62 px from the left edge.
			itemCenter = padding + (int) (HALF_OF_TOUCH_ITEM_DP * density);
			textGravity = Gravity.LEFT;
		} else {
			// Push sits one touch target left of share. At density 2 on a 720 px display, share
			// gives 720 - 20 - 42 = 658 px and push gives 720 - 20 - 126 = 574 px.
			final int itemsFromRight = menuItemId == ACTION_PUSH ? 1 : 0;
			itemCenter = getDisplayWidth() - padding
					- (int) ((itemsFromRight * TOUCH_ITEM_SIZE_DP + HALF_OF_TOUCH_ITEM_DP) * density);
			textGravity = Gravity.RIGHT;
		}

		final View arrow = tooltipView.findViewById(R.id.tooltip_arrow);
		final LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		// Centers the arrow on the item by shifting it left by half its width.
		arrowParams.leftMargin = itemCenter - arrowParams.width / 2;
		final LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
		textParams.gravity = textGravity;
		textParams.leftMargin = padding;
		textParams.rightMargin = padding;

		tooltipView.setOnTouchListener(new TooltipTouchListener(this));
		tooltipContainer.addView(tooltipView);
		// The hint is stored as seen when it is displayed, not when it is dismissed.
		onTooltipShown(menuItemId);
	}

	/**
	 * Push and any unknown id share the default branch, so both get the push text.
	 */
	private String getTooltipText(int id) {
		String text;
		switch (id) {
		case ACTION_HOME:
			text = context.getString(R.string.tooltip_home_menu);
			break;
		case ACTION_SHARE:
			text = context.getString(R.string.tooltip_share);
			break;
		case ACTION_PUSH:
		default:
			text = context.getString(R.string.tooltip_push);
			break;
		}
		return text;
	}

	/**
	 * Full display width in pixels from the window's default display, used to measure positions
	 * from the right edge.
	 */
	private int getDisplayWidth() {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public void hide() {
		final View toBeDeleted = getTooltip();
		if (toBeDeleted != null) {
			tooltipContainer.removeView(toBeDeleted);
		}
		// Cleared even when no bubble was found, so a later showIfRequired call may show the next
		// needed hint.
		tooltipShown = false;
	}

	private View getTooltip() {
		return tooltipContainer.findViewWithTag(TOOLTIP);
	}

	/**
	 * Updates both the in-memory flag and the stored preference; apply writes to storage in the
	 * background.
	 */
	public void onTooltipShown(int actionId) {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String pref = null;
		switch (actionId) {
		case ACTION_HOME:
			pref = PREF_USER_LEARNED_DRAWER;
			userLearnedDrawer = true;
			break;
		case ACTION_PUSH:
			pref = PREF_USER_LEARNED_PUSH_ICON;
			userLearnedPushIcon = true;
			break;
		case ACTION_SHARE:
			pref = PREF_USER_LEARNED_SHARE_ICON;
			userLearnedShareIcon = true;
			break;
		}

		sp.edit().putBoolean(pref, true).apply();
	}

	/**
	 * Uses GONE rather than INVISIBLE, so a hidden bubble takes no space; tooltipShown stays
	 * unchanged, so no new hint appears meanwhile.
	 */
	public void setVisible(boolean visible) {

		int visibility = visible ? View.VISIBLE : View.GONE;
		final View tooltip = getTooltip();
		if(tooltip != null) {
			tooltip.setVisibility(visibility);
		}
	}

}
