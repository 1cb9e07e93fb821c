package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

/**
 * This extended interface has callback methods for when one of the items in the DeviceMonitor view is selected
 */
public interface MonitorDeviceListListener {
    /**
     * Each callback names both the row id and the device it stands for.
     */
    void onMonitorDeviceListItemSelected(final long id, final AylaClientDevice device);
    void onMonitorDeviceListStatusItemSelected(final long id, final AylaClientDevice device);
    void onMonitorDeviceListItemRequestRemoval(final long id, final AylaClientDevice toBeRemovedDevice);
}
