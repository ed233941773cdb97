package com.dalnolix.blecomm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test helper: binds the service as an app does and records what its listener hears, one line an
 * event, such as "onConnection 66:55:44:33:22:11 0".
 */
class Peer implements OnBleCommProgressListener {

    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final BleService service;
    final BleCommMethod method;

    Peer() {
        BleService.MyBinder binder = (BleService.MyBinder) Robolectric.buildService(BleService.class)
                .create().bind().get().onBind(null);
        service = binder.getService();
        service.setOnBleCommProgressListener(this);
        method = service.getBleCommMethod();
    }

    private void add(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        events.add(line.toString());
    }

    @Override public void onServiceOpen() { add("onServiceOpen"); }
    @Override public void onStateChange(int state) { add("onStateChange", state); }
    @Override public void onScanDevice(String address, String name, byte rssi) { add("onScanDevice", address, name, rssi); }
    @Override public void onConnection(String address, int status) { add("onConnection", address, status); }
    @Override public void onDisConnection(String address, int status) { add("onDisConnection", address, status); }
    @Override public void onStartSuccess(byte operator) { add("onStartSuccess", operator); }
    @Override public void onStartFailure(byte operator, int errorCode) { add("onStartFailure", operator, errorCode); }
    @Override public void onSendSta(int status) { add("onSendSta", status); }
    @Override public void onReceive(byte[] data, int type) { add("onReceive", Arrays.toString(Arrays.copyOf(data, type)), type); }
}
