/*
 * Callbacks for BLE progress: service open, state changes, scanned devices with RSSI, connect and
 * disconnect status, per-operator advertising results, send status, and received data.
 */
package com.dalnolix.blecomm;

public interface OnBleCommProgressListener {

    void onServiceOpen();
    void onStateChange(int state);

    void onScanDevice(String address, String name, byte rssi);
    void onConnection(String address, int status);

    void onDisConnection(String address, int status);
    void onStartSuccess(byte operator);

    void onStartFailure(byte operator, int errorCode);
    void onSendSta(int status);

    void onReceive(byte[] data, int type);
}
