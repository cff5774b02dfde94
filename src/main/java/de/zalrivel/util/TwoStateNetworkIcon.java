/*
 * Stacks two network image views in one frame and shows exactly one of them: the normal image, or
 * the active image while the view is activated. init must run before setUrl or setUrlActive,
 * because both use the images init creates.
 */
package de.zalrivel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.toolbox.ImageLoader;

import de.zalrivel.ui.MyNetworkImageView;

/**
 * An icon loaded from the network, with a second image that shows while the icon is activated.
 */
public class TwoStateNetworkIcon extends FrameLayout {

    private MyNetworkImageView normalImage;
    private MyNetworkImageView activeImage;

    public TwoStateNetworkIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        // Clearing first makes init safe to call again without stacking extra image views.
        removeAllViews();
        normalImage = new MyNetworkImageView(getContext());
        activeImage = new MyNetworkImageView(getContext());
        addView(normalImage);
        addView(activeImage);
        showState();
    }

    public void setUrl(String url, ImageLoader imageLoader) {
        normalImage.setImageUrl(url, imageLoader);
    }

    public void setUrlActive(String url, ImageLoader imageLoader) {
        activeImage.setImageUrl(url, imageLoader);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        showState();
    }

    private void showState() {
        // setActivated may run before init. The null check skips the update in that case, and
        // init's own call to showState then applies the current activated state.
        if (normalImage != null) {
            normalImage.setVisibility(isActivated() ? View.GONE : View.VISIBLE);
            activeImage.setVisibility(isActivated() ? View.VISIBLE : View.GONE);
        }
    }
}
