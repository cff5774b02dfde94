/*
 * Builds a two-tab strip: a horizontal row of two equally wide text tabs, with a colored bar under
 * it that marks the selected tab. Construction reads the left text, right text and text size from
 * XML attributes. It then adds the row, both tabs and the bar in that order, so the bar is drawn
 * over the row. The first layout pass sizes the bar to one tab and moves it under the selected
 * tab. Each later click on another tab slides the bar to that tab and reports the new index to the
 * registered listener.
 */
package de.zalrivel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.robotemplates.webviewapp.utility.DisplayUnitsConverter;

import de.zalrivel.R;
import de.zalrivel.util.FontManager;

/**
 * A simple tab implementation consisting of two {@link android.widget.TextView}s and a {@link android.view.View} which acts as
 * indicator for the current tab.
 */
public class NavDrawerTabHost extends RelativeLayout {

	private static final String TAG = "NavDrawerTabHost";

	public static final int BACKGROUND_COLOR = Color.TRANSPARENT;
	/**
	 * Indicator height in dp; addIndicator converts it to pixels.
	 */
	private static final int INDICATOR_HEIGHT = 5;
	private static final int TAB_LAYOUT_PADDING = 8;
	private static final int ANIMATION_DURATION = 200;
	/**
	 * Initial indicator width in raw pixels; onLayout replaces it with the width of one tab on the
	 * first layout pass.
	 */
	private static final int DEFAULT_WIDTH = 120;
	/**
	 * View id given to the tab row so the indicator can be aligned to the row's bottom edge with a
	 * RelativeLayout rule.
	 */
	private static final int TAB_LAYOUT_ID = 2000;

	private LinearLayout tabLayout;
	private View indicator;

	/**
	 * Index of the selected tab within the tab row; it starts at 0, the left tab, and only tab
	 * clicks change it.
	 */
	private int selectedItem;

	private OnTabSelectedListener tabSelectedListener;

	public interface OnTabSelectedListener {
		void onTabSelected(int item);
	}

	/**
	 * Shared by both tabs; the clicked tab's position among the row's children becomes the new
	 * selection, so tab order in the row defines the index.
	 */
	private final View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			final int old = selectedItem;
			selectedItem = ((LinearLayout) view.getParent()).indexOfChild(view);

			// Clicking the tab that is already selected neither animates nor notifies.
			if (old != selectedItem) {
				// Slides the indicator over 200 ms with ease-in-out timing to the clicked tab's x
				// position.
				indicator.animate().setDuration(ANIMATION_DURATION).setInterpolator(new AccelerateDecelerateInterpolator()).translationX(getIndicatorPosition())
						.start();

				if (tabSelectedListener != null) {
					tabSelectedListener.onTabSelected(selectedItem);
				}
			}
		}
	};

	/**
	 * False until the first onLayout has sized and placed the indicator; it is never reset, so
	 * later layouts leave the indicator's width and position as they are.
	 */
	private boolean isIndicatorInSyncState = false;

	public NavDrawerTabHost(final Context context) {
		super(context);
		init(context, null);
	}

	public NavDrawerTabHost(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NavDrawerTabHost(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Left edge of the selected tab within the tab row, used as the indicator's horizontal target.
	 */
	private float getIndicatorPosition() {
		View tab = tabLayout.getChildAt(selectedItem);
		return tab.getX();
	}

	/**
	 * Reads the custom attributes, then builds the children; the tab row must exist before
	 * addTextView adds tabs to it.
	 */
	private void init(final Context context, final AttributeSet attrs) {
		// Load attributes: left text, right text, text size
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerTabHost, 0, 0);

		if (typedArray != null) {
			final String textLeft;
			final String textRight;
			final float textSize;

			try {
				textLeft = typedArray.getString(0);
				textRight = typedArray.getString(1);
				// Text size defaults to 14 when the attribute is not set; TextView.setTextSize
				// treats the value as sp.
				textSize = typedArray.getFloat(2, 14);
			} finally {
				// Recycled in finally so the TypedArray is released even if reading fails; the
				// values were already copied into locals.
				typedArray.recycle();
			}

			addTabLayout(context);
			addTextView(context, textLeft, textSize);
			addTextView(context, textRight, textSize);
			addIndicator(context);
		}
	}

	private void addIndicator(final Context context) {
		indicator = new View(context);
		final LayoutParams layoutParams = new LayoutParams(DEFAULT_WIDTH, (int) DisplayUnitsConverter.dpToPixels(context, INDICATOR_HEIGHT));
		layoutParams.addRule(ALIGN_BOTTOM, TAB_LAYOUT_ID);

		indicator.setLayoutParams(layoutParams);
		indicator.setBackgroundColor(context.getResources().getColor(R.color.primary));
		addView(indicator);
	}

	private void addTabLayout(final Context context) {
		tabLayout = new LinearLayout(context);
		tabLayout.setId(TAB_LAYOUT_ID);
		tabLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tabLayout.setBackgroundColor(BACKGROUND_COLOR);
		final int padding = (int) DisplayUnitsConverter.dipToPixels(context, TAB_LAYOUT_PADDING);
		tabLayout.setPadding(0, padding, 0, padding);
		addView(tabLayout);
	}

	private void addTextView(final Context context, final String text, final float textSize) {
		TextView tv = new TextView(context);
		// Zero width with weight 0.5 makes both tabs split the row's width equally, whatever the
		// length of their text.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
		tv.setLayoutParams(layoutParams);
		tv.setText(text);
		Typeface typeface = FontManager.getInstance(context.getAssets()).getFont("Fonts/RobotoCondensed-Regular.ttf");
		tv.setTypeface(typeface);
		tv.setTextSize(textSize);
		tv.setTextColor(context.getResources().getColor(R.color.drawer_tabs_text_color));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setOnClickListener(listener);
		tabLayout.addView(tv);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// On the first layout, size the indicator to one tab and move it to the selected tab.
		if (!isIndicatorInSyncState) {
			isIndicatorInSyncState = true;
			final ViewGroup.LayoutParams param = indicator.getLayoutParams();
			// One tab's width: a 720 px wide host with two tabs gives a 360 px indicator.
			param.width = (right - left) / tabLayout.getChildCount();
			indicator.setLayoutParams(param);
			final float x = getIndicatorPosition();
			// Places the indicator under the selected tab directly, without animation.
			indicator.setX(x);
		}
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Only one listener is kept; setting another replaces it, and null stops notifications.
	 */
	public void setTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
		this.tabSelectedListener = tabSelectedListener;
	}

}
