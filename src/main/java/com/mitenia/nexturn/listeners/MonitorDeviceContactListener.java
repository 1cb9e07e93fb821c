package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaContact;

/**
 * This extended interface has callback methods for when a Contact item in the DeviceMonitor view is selected
 */
public interface MonitorDeviceContactListener {
    /**
     * id is the id of the list row that was acted on.
     */
    void onMonitorDeviceContactItemSelected(final long id, final AylaContact contact);

    void onMonitorDeviceContactEmailItemSelected(final long id, final AylaContact contact);

    void onMonitorDeviceContactSMSItemSelected(final long id, final AylaContact contact);

    /**
     * A long press on a contact, kept apart from a plain selection.
     */
    void onMonitorDeviceContactLongPress(final long id, final AylaContact contact);
}
