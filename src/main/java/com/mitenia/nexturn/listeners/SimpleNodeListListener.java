/*
 * Single callback for a selected list item, passing its id and device.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

public interface SimpleNodeListListener {
    void onSimpleNodeListItemSelected(final long id, final AylaClientDevice device);
}
