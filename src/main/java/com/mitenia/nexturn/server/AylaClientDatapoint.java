/*
 * Pairs a cloud datapoint with the client device it came from; time and value pass straight
 * through, and the name is the device's, or the datapoint's value when no device is set.
 */
package com.mitenia.nexturn.server;

import com.mitenia.aaml.AylaDatapoint;

public class AylaClientDatapoint {
    public AylaClientDevice mDevice;
    public AylaDatapoint mDatapoint;
    
    public AylaClientDatapoint(AylaClientDevice device, AylaDatapoint datapoint) {
        mDevice = device;
        mDatapoint = datapoint;
    }    
    
    public String createdAt() { return mDatapoint.createdAt(); }
    public String value() { return mDatapoint.value(); }
    
    public String getName() { return mDevice == null ? value() : mDevice.getName(); }
}
