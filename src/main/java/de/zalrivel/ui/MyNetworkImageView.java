package de.zalrivel.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The app's image view for images loaded through the Volley image loader.
 */
public class MyNetworkImageView extends NetworkImageView {

    public MyNetworkImageView(Context context) {
        super(context);
    }

    public MyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
