/*
 * A CheckBox that swaps in the app's checkbox_selector drawable and widens the left padding by 10
 * dp; each of the three constructors calls initialize after the superclass constructor has applied
 * any XML attributes.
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
 * Class to provide app specific look and feel to checkbox
 */
public class AylaCheckBox extends CheckBox {
    private static final String LOG_TAG = AylaCheckBox.class.getSimpleName();

    private static final boolean DEBUG = false;

    public AylaCheckBox(Context context) {
        super(context);
        initialize(context, null);
    }

    public AylaCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AylaCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        Resources res = getResources();

        Drawable d = res.getDrawable(R.drawable.checkbox_selector);
        setButtonDrawable(d);
        // The 10 dp is converted to pixels and added to whatever left padding the layout already
        // set, so the gap between box and label grows by that amount on top of any padding given
        // in XML.
        setPadding(getPaddingLeft() + Utils.dipsToPixels(res, 10), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
    }
}
