/*
 * Callbacks for a trigger model change and for device add and remove completions with an int
 * result.
 */
package com.mitenia.nexturn.listeners;

public interface TriggerModelListener {
    public void onTriggerModelChange();
    
    public void onTriggerModelDeviceAddComplete(int result);
    public void onTriggerModelDeviceRemoveComplete(int result);
}
