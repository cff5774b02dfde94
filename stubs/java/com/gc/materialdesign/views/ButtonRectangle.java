package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the Material Design library's ButtonRectangle, which no package registry serves:
 * a plain button. It shows its android:text, takes android:onClick and a typeface like any
 * Button.
 */
public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
