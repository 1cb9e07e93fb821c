package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

/**
 * This extended interface has callback methods for setting the status notification in the DeviceMonitor view
 */
public interface MonitorStatusListener {
    /**
     * Called when the status shown for this device has to be updated.
     */
    void onMonitorStatusChanged(final AylaClientDevice device);
}
