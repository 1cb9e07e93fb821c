/*
 * Holds one wheel entry: its id, icon resource, optional title and the selection angle that the
 * wheel writes when it renders items and reads when it snaps to one.
 */
package com.mitenia.nexturn.views;

import android.content.Context;

public class WheelItem implements RotatingWheelItem {

    private CharSequence mTitle;
    private int mItemId;
    private int mDrawableResourceId;
    /**
     * Written by the wheel on each render as the rotation that brings this item's icon to the top;
     * zero until then.
     */
    private float mAngle;

    /**
     * The context argument is not stored.
     */
    public WheelItem(Context context, int id, int drawableResourceId) {
        mItemId = id;
        mDrawableResourceId = drawableResourceId;
    }

    public WheelItem(Context context, int id, int drawableResourceId, CharSequence title) {
        mItemId = id;
        mDrawableResourceId = drawableResourceId;
        mTitle = title;
    }

    @Override
    public void setSelectionAngle(float angle) {
        mAngle = angle;
    }

    @Override
    public float getSelectionAngle() {
        return mAngle;
    }

    @Override
    public int getItemId() {
        return mItemId;
    }

    /**
     * Setters return this so calls can be chained.
     */
    @Override
    public RotatingWheelItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public RotatingWheelItem setTitle(int title) {
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public RotatingWheelItem setIcon(int iconResourceId) {
        mDrawableResourceId = iconResourceId;
        return this;
    }

    @Override
    public int getIcon() {
        return mDrawableResourceId;
    }

    @Override
    public RotatingWheelItem setVisible(boolean visible) {
        return this;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public RotatingWheelItem setEnabled(boolean enabled) {
        return this;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String toString() {
        // Lists all four fields; a missing title prints as null.
        return "Title: " + mTitle + " Item Id: " + mItemId + " Drawable: " + mDrawableResourceId + " Angle: " + mAngle;
    }

}
