/*
 * Draws a pill-shaped toggle switch as a filled, outlined rounded track with a filled, outlined
 * circular knob at one end. Colours come from the AylaToggleButton styled attributes, with app
 * colour resources as defaults. The drawable reports itself stateful and redraws on every state
 * change. The checked state selects the on colours and moves the knob to the far end. The track
 * runs along whichever side of the bounds is longer.
 */
package com.mitenia.nexturn.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.common.Utils;

public class ToggleDrawable extends Drawable
{
    private static final String LOG_TAG = ToggleDrawable.class.getSimpleName();
    private int mColorBorderOn;
    private int mColorBorderOff;
    private int mColorKnob;
    private int mColorOn;
    private int mColorOff;
    /**
     * Two density-independent pixels converted to pixels; used as both the inset and the stroke
     * width.
     */
    private int mTwoDipsPixels;
    private Rect mTmpRect = new Rect();
    private Rect mRectangle = new Rect();
    private RectF mContainerRoundedRect = new RectF();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ToggleDrawable(Context context) {
        super();
        initialize(context, null);
    }

    public ToggleDrawable(Context context, AttributeSet attrs) {
        super();
        initialize(context, attrs);
    }

    public ToggleDrawable(Context context, AttributeSet attrs, int defStyle) {
        super();
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        mTwoDipsPixels = Utils.dipsToPixels(context.getResources(), 2);
        // Without attributes, as with the single-argument constructor, every colour field stays 0,
        // which Android treats as fully transparent.
        if (attrs != null) {
            try {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AylaToggleButton);
                if (a != null) {
                    mColorBorderOn = a.getColor(R.styleable.AylaToggleButton_atb1_border_color_on, context.getResources().getColor(R.color.monitor_toggle_border_active));
                    mColorBorderOff = a.getColor(R.styleable.AylaToggleButton_atb2_border_color_off, context.getResources().getColor(R.color.monitor_toggle_border_inactive));
                    mColorKnob  = a.getColor(R.styleable.AylaToggleButton_atb6_knob_color, context.getResources().getColor(R.color.monitor_toggle_knob));
                    mColorOn    = a.getColor(R.styleable.AylaToggleButton_atb3_color_on, context.getResources().getColor(R.color.monitor_toggle_active));
                    mColorOff   = a.getColor(R.styleable.AylaToggleButton_atb4_color_off, context.getResources().getColor(R.color.monitor_toggle_inactive));
                    // Recycle only after all reads, since a recycled TypedArray must not be used
                    // again.
                    a.recycle();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        // Invalidating on each state change makes draw run again and re-read getState, so checking
        // and unchecking repaint at once.
        invalidateSelf();
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        int[] stateSet = getState();
        boolean checked = false;
        int inset = mTwoDipsPixels;
        int strokeWidth = mTwoDipsPixels;
        int colorStroke = mColorBorderOff;
        int colorId = mColorOff;
        int colorKnob = mColorKnob;

        // Only state_checked matters; pressed, focused and other states do not change the drawing.
        for (int state : stateSet) {
            if (state == android.R.attr.state_checked) {
                checked = true;
                colorStroke = mColorBorderOn;
                colorId = mColorOn;
            }
        }

        copyBounds(mTmpRect);
        // Shrinking by the inset on every side keeps the stroke, which is centred on the edge,
        // inside the bounds.
        mRectangle.set(mTmpRect.left + inset, mTmpRect.top + inset, mTmpRect.right - inset, mTmpRect.bottom - inset);
        boolean vertical = (mRectangle.width() < mRectangle.height());
        // Half the shorter side gives semicircular ends; for bounds 0,0 to 100,40 with a 4 px
        // inset the rectangle is 92 by 32, horizontal, with radius 16.
        int radi = (int) (vertical ? mRectangle.width() / 2.0f : mRectangle.height() / 2.0f);
        mContainerRoundedRect.set(mRectangle);
        mPaint.setColor(colorId);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(mContainerRoundedRect, radi, radi, mPaint);
        mPaint.setColor(colorStroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(mContainerRoundedRect, radi, radi, mPaint);

        // Knob radius is the track radius minus a margin; knob position depends on it
        radi = (int) (vertical ? ( mRectangle.width() / 2.0f ) : ( mRectangle.height() / 2.0f ) ) - (2 * inset);
        // In the horizontal example the unchecked cx is 8 + 8 = 16 and the checked cx is 96 - 8 -
        // 8 - 4 = 76; cy is 32 / 2 = 16.
        float cx = vertical ? 0 : (checked ? ((float) (mRectangle.right - radi - (2 * inset) - inset)) : (float) (radi + (2 * inset)));
        float cy = vertical ? (checked ? ((float) (mRectangle.bottom - radi - (2 * inset) - inset)) : (float) (radi + (2 * inset))) :  (mRectangle.bottom - mRectangle.top) / 2.0f;
        // When vertical, the knob is centred across the width and only cy depends on the checked
        // state.
        cx = vertical ? (mRectangle.right - mRectangle.left) / 2.0f : cx;

        mPaint.setColor(colorKnob);
        mPaint.setStyle(Paint.Style.FILL);
        // Adding the inset turns the rectangle-relative centre back into bounds coordinates; in
        // the example the knob sits at x 20 unchecked or 80 checked, with y 20.
        canvas.drawCircle(cx + inset, cy + inset, radi, mPaint);
        mPaint.setColor(colorStroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(cx + inset, cy + inset, radi, mPaint);
    }

    @Override
    public void setAlpha(int arg0) {
    }

    @Override
    public void setColorFilter(ColorFilter arg0) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
