package com.dalnolix.blecomm;

public interface BleCommMethod {

    void bleOpen(String mesh);
    void bleRestart(String moduleName);

    void bleClose();

    byte bleGetOperator();
    void bleStartAdvertisementSimulate(String s);

    void bleStopAdvertisement();

    void bleStartConnect(String address, byte[] deviceUuid, int unicastAddress);

    void bleDisConnect();

    boolean bleSendMessage(byte[] payload, byte type);
}
