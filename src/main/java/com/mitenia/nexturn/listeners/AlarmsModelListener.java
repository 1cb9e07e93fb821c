/*
 * Callbacks for an alarms model: list change, enabled change and toggle completion, plus add and
 * remove completions that carry the affected device.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

public interface AlarmsModelListener {
    public void onAlarmsModelListChange();
    public void onAlarmsModelAddDeviceCompleted(AylaClientDevice nodeAdded);
    public void onAlarmsModelRemoveDeviceCompleted(AylaClientDevice nodeRemoved);
    public void onAlarmsModelEnabledChange();
    public void onAlarmsModelToggleCompleted();
}
