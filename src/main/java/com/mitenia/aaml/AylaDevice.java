package com.mitenia.aaml;

import android.os.Handler;
import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.Map;

public class AylaDevice {

	@Expose public String connectedAt;

	@Expose public String connectionStatus;

	@Expose public String deviceName;

	@Expose public AylaDeviceNotification[] deviceNotifications;

	@Expose public String dsn;

	@Expose public String ip;

	@Expose public String lanIp;

	@Expose public String mac;

	@Expose public String model;

	@Expose public String oemModel;

	@Expose public String productName;

	@Expose public AylaProperty[] properties;

	@Expose public String registrationType;

	@Expose public AylaSchedule[] schedules;

	@Expose public String ssid;

	@Expose public String swVersion;

	public AylaDevice() {
	}

	public static AylaRestService getDevices() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createDatum(AylaDatum a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService createNotification(AylaDeviceNotification a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService factoryReset(Handler a0, Map<String,Object> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaProperty findProperty(String a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getAllSchedules(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getDatumWithKey(String a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getDeviceDetail(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Number getKey() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getNotifications(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProductName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getProperties() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getProperties(Handler a0, Map<String,String> a1, boolean a2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService getProperties(Map<String,String> a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isDevice() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isGateway() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isLanModeActive() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isNode() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isWifi() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void lanModeDisable() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void lanModeEnable() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService registerNewDevice(Handler a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService update(Handler a0, Map<String,String> a1) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateDatum(AylaDatum a0) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AylaRestService updateSchedule(Handler a0, AylaSchedule a1, AylaScheduleAction[] a2) {
		throw new UnsupportedOperationException("not written yet");
	}
}
