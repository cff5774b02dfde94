/*
 * Hides the given tooltip on any touch of its bubble and returns true to consume the event.
 */
package de.zalrivel.ui;

import android.view.MotionEvent;
import android.view.View;

class TooltipTouchListener implements View.OnTouchListener {
	
	final Tooltip tooltip;
	
	TooltipTouchListener(Tooltip tooltip) {
		this.tooltip = tooltip;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		tooltip.hide();
		return true;
	}
}
