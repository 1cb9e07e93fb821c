/*
 * A CheckBox subclass styled with the same checkbox_selector drawable and 10 dp extra left padding
 * as AylaCheckBox; all three constructors finish by calling initialize, so the styling applies
 * whether the view is built in code or inflated from XML.
 */
package com.mitenia.nexturn.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.common.Utils;

/**
 * Class to provide app specific look and feel to radio button
 */
public class AylaRadioButton extends CheckBox {
    private static final String LOG_TAG = AylaRadioButton.class.getSimpleName();

    private static final boolean DEBUG = false;

    public AylaRadioButton(Context context) {
        super(context);
        initialize(context, null);
    }

    public AylaRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AylaRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        Resources res = getResources();

        // Setting the button drawable here replaces whatever button the theme or XML attributes
        // supplied, because initialize runs after the superclass constructor.
        Drawable d = res.getDrawable(R.drawable.checkbox_selector);
        setButtonDrawable(d);
        setPadding(getPaddingLeft() + Utils.dipsToPixels(res, 10), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
    }
}
