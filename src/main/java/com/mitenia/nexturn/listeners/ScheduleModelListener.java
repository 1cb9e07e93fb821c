/*
 * Single callback for a schedule model change, passing the altered device.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

public interface ScheduleModelListener {
    public void onScheduleModelChange(AylaClientDevice altered);
}
