package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaSetup {

	public static String lanPassword;

	public static String lanSecurityType;

	public static String lanSsid;

	public static int lastMethodCompleted;

	public static AylaModule newDevice;

	public static void clear() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void confirmNewDeviceToServiceConnection(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void connectNewDeviceToService(Handler a0, Map<String,Object> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void connectToNewDevice(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void exit() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void getNewDeviceScanForAPs(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void getNewDeviceWiFiStatus(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void returnHostScanForNewDevices(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}
}
