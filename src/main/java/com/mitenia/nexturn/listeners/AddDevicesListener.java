/*
 * Receives a list of selected AylaClientDevice objects and hands out two device lists: the current
 * selection and an exclusion list.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

public interface AddDevicesListener {
    public void onDevicesSelected(ArrayList<AylaClientDevice> selectedDevices);
    public ArrayList<AylaClientDevice> getDevicesSelected();
    public ArrayList<AylaClientDevice> getDeviceExclusionList();
}
