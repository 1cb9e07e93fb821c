/*
 * Callbacks for a group model change and for device add or remove completions with an int result.
 */
package com.mitenia.nexturn.listeners;

public interface GroupModelListener {
    void onGroupModelChange();
    void onGroupModelDeviceAddComplete(final int result);
    void onGroupModelDeviceRemoveComplete(final int result);
}
