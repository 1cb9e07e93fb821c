/*
 * Single callback for a selected group list entry, with its position.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaGroup;

public interface GroupListListener {
    void onGroupListItemSelected(final long position, final AylaGroup device);
}
