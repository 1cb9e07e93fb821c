package com.mitenia.nexturn.views;

/**
 * Interface for an item in the RotatingWheel
 */
public interface RotatingWheelItem {

    /**
     * Interface definition for a callback to be invoked when an item in this
     * RotatingWheel has been clicked.
     */
    public interface OnRotatingWheelItemClickListener {

        /**
         * Called when an item in this RotatingWheel has been clicked.
         *
         * @param item The RotatingWheelItem that was clicked
         */
        public boolean onRotatingWheelItemClick(RotatingWheelItem item);

        /**
         * Called If somebody swipes up on the rotating wheel
         * No item has been pressed, must handle the swipe on its own.
         */
        public void onRotatingWheelSwipeUp();
    }

    /**
     * Returns this item's ID
     *
     * @return the item's ID
     */
    int getItemId();

    /**
     * Sets the title for this item
     *
     * @param title The text to use as the item's title
     * @return This RotatingWheelItem so additional setters can be called
     */
    RotatingWheelItem setTitle(CharSequence title);

    /**
     * Sets the title for this item
     *
     * @param title The resource id of a string to use as the title
     * @return This RotatingWheelItem so additional setters can be called
     */
    RotatingWheelItem setTitle(int title);

    /**
     * Gets the title currently set for this item.
     *
     * @return The title string of the item
     */
    CharSequence getTitle();

    /**
     * Changes the enabled state of this item. Items that are not enabled
     * cannot be pressed.
     *
     * @param enabled true to enable the item, false to disable it
     * @return This RotatingWheelItem so additional setters can be called
     */
    RotatingWheelItem setEnabled(boolean enabled);

    /**
     * Most recently selected item, set dial's angle to it and active it.
     *
     * @param newAngle in degrees
     */
    void setSelectionAngle(float newAngle);

    /**
     * Returns the enabled state of this item.
     *
     * @return true if the item is enabled, false otherwise
     */
    boolean isEnabled();

    /**
     * Sets the visible state of this item. Hidden items do not appear
     * on the RotatingWheel.
     *
     * @param visible true to show the item, false to hide it
     * @return This RotatingWheelItem so additional setters can be called
     */
    RotatingWheelItem setVisible(boolean visible);

    /**
     * Returns the visible state of this item.
     *
     * @return true if the item is visible, false otherwise
     */
    boolean isVisible();

    /**
     * Sets the icon for this item
     *
     * @param iconResId The resource ID of the icon
     * @return This RotatingWheelItem so additional setters can be called
     */
    RotatingWheelItem setIcon(int iconResId);

    /**
     * Gets the id of the icon used for this item, or 0 if no icon is set.
     *
     * @return the id of the icon, or 0
     */
    int getIcon();

    /**
     * Returns the angle currently selected by user (angle after getting snapped)
     * @return angle in degrees
     */
    float getSelectionAngle();
}
