/*
 * Callbacks for a remote model change and for completion of adding a device, removing one, or
 * removing several, each with an int result.
 */
package com.mitenia.nexturn.listeners;

public interface RemoteModelListener {
    public void onRemoteModelChange();

    public void onRemoteModelDeviceAddComplete(int result);
    public void onRemoteModelDeviceRemoveComplete(int result);
    public void onRemoteModelDevicesRemoveComplete(int result);
}
