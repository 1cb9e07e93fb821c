/*
 * A ToggleButton whose look comes from a ToggleDrawable background, with the current, on and off
 * text all cleared so no label is drawn; every constructor ends by calling initialize.
 */
package com.mitenia.nexturn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.mitenia.nexturn.drawables.ToggleDrawable;

/**
 * An view which implements a toggle button. Its not that same as ToggleButton, its custom implementation.
 */
public class AylaToggleButton extends ToggleButton {
    private static final String LOG_TAG = AylaToggleButton.class.getSimpleName();

    private static final boolean DEBUG = false;

    public AylaToggleButton(Context context) {
        super(context);
        initialize(context, null);
    }

    public AylaToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AylaToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    @SuppressWarnings("deprecation")
    private void initialize(Context context, AttributeSet attrs){
        // ToggleDrawable receives the view's attrs, which are null when the one-argument
        // constructor is used; the deprecated setter is why the warning is suppressed.
        super.setBackgroundDrawable(new ToggleDrawable(context, attrs));
        super.setText(null);
        super.setTextOn(null);
        super.setTextOff(null);
    }

}
