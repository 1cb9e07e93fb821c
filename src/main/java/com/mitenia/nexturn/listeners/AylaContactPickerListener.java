/*
 * Callbacks for a contact being picked or added, each with the contact, and for a removal without
 * one.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaContact;

public interface AylaContactPickerListener {
    void onAylaContactPicked(AylaContact aylaContact);
    void onAylaContactAdded(AylaContact aylaContact);
    void onAylaContactRemoved();
}
