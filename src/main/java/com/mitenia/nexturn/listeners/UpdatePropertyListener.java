/*
 * Callback interface for an update-property request that has finished on a device.
 */
package com.mitenia.nexturn.listeners;

import com.mitenia.nexturn.server.AylaClientDevice;

public abstract interface UpdatePropertyListener
{
  abstract public void onUpdatePropertyComplete(Object obj, AylaClientDevice device, int request);
}
