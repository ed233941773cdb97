/*
 * Declares BLE transport operations: open, restart and close, simulated advertising, connecting by
 * address with timeout, and sending typed payloads.
 */
package com.dalnolix.blecomm;

public interface BleCommMethod {

    void bleOpen(String name);
    void bleRestart(String name);

    void bleClose();

    byte bleGetOperator();
    void bleStartAdvertisementSimulate(String advertName);

    void bleStopAdvertisement();

    void bleStartConnect(String address, byte[] local, int timeout);

    void bleDisConnect();

    boolean bleSendMessage(byte[] payload, byte type);
}
