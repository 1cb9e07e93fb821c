package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

/**
 * This extended interface has callback methods for when one of the items in the DeviceScan view is selected
 */
public interface MonitorScanListListener {
    /**
     * Selection in the scan list; device is the device in the chosen row.
     */
    void onMonitorScanListItemSelected(final long id, final AylaClientDevice device);
}
