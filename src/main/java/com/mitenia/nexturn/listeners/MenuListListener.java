/*
 * Single callback for a menu list selection, passing its position and id.
 */
package com.mitenia.nexturn.listeners;

public interface MenuListListener {
    void onMenuListItemSelected(final int position, final long id);
}
