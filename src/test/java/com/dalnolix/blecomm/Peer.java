/*
 * Each Peer owns one service instance: the constructor binds it through Robolectric, and later
 * calls go through its BleCommMethod. Incoming traffic is fed straight into its scan callback,
 * followed by a main-looper idle so that posted work finishes. Frames use the layout FrameTest
 * checks. accept copies the session id from the service's connect advert, so hearData works only
 * after accept.
 */
package com.dalnolix.blecomm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test helper: binds the service as an app does, records what its listener hears (one line an
 * event, such as "onConnection 66:55:44:33:22:11 0") and plays the peer device: it hands the
 * service scan results and reads what the service advertises.
 */
class Peer implements OnBleCommProgressListener {

    /** The peer's Bluetooth address, and the same bytes reversed, as the service reports them. */
    static final String DEVICE = "11:22:33:44:55:66";
    static final String ADDRESS = "66:55:44:33:22:11";
    /** The local address the app gives bleStartConnect; a link's frames are masked with it. */
    static final byte[] LOCAL = {1, 2, 3, 4, 5, 6};
    /**
     * Link id of name adverts; the connect advert must carry a different one.
     */
    static final byte[] NAME_LINK = {'S', 'S'};

    /**
     * Synchronized because timeout and watchdog events may be added from another thread while
     * await polls the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final BleService service;
    final BleCommMethod method;
    /**
     * Set by accept and used as the link id of every data frame the peer sends.
     */
    byte[] session;

    Peer() {
        BleService.MyBinder binder = (BleService.MyBinder) Robolectric.buildService(BleService.class)
                .create().bind().get().onBind(null);
        service = binder.getService();
        service.setOnBleCommProgressListener(this);
        method = service.getBleCommMethod();
    }

    /** The 23 data bytes of a peer frame, masked with key when one is given. */
    static byte[] frame(int operation, byte[] uuid, byte[] linkId, int control, byte[] key) {
        byte[] frame = new byte[23];
        // Byte 0 is the adType, 6 here, and byte 22 the txPower, 82.
        frame[0] = 6;
        frame[1] = 21;
        // Longer uuids, such as long names, are cut to 16 bytes, and shorter ones are zero-padded.
        System.arraycopy(uuid, 0, frame, 2, Math.min(uuid.length, 16));
        System.arraycopy(linkId, 0, frame, 18, 2);
        frame[20] = (byte) operation;
        frame[21] = (byte) control;
        frame[22] = 82;
        return key == null ? frame : mask(frame, key);
    }

    /** Sets the SM bit and XORs uuid, link id and operation with the key; a masked frame is unmasked alike. */
    static byte[] mask(byte[] frame, byte[] key) {
        byte[] out = frame.clone();
        out[21] |= 4;
        // Covers bytes 2 to 20 (uuid, link id and operation) with the 6-byte key repeating, so
        // frame byte 18, the first link-id byte, has i = 16 and takes key[4]. Control is never
        // XORed, so the SM bit stays readable. XOR undoes itself, so masking a masked frame gives
        // back the original.
        for (int i = 0; i < 19; i++) {
            out[i + 2] ^= key[i % 6];
        }
        return out;
    }

    static byte[] nameAdvert(String name) {
        return frame(0, name.getBytes(), NAME_LINK, 0, null);
    }

    /** A scan record as the service scans it: flags, the manufacturer-data header, then the frame. */
    static byte[] record(byte[] frame) {
        byte[] record = new byte[30];
        // 0x1A = 26 counts the 0xFF type, the two 0x4C company bytes and the 23 frame bytes. Read
        // little-endian, those company bytes are 0x4C4C = 19532, the key that advertised() looks
        // up.
        System.arraycopy(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x4C}, 0, record, 0, 7);
        System.arraycopy(frame, 0, record, 7, 23);
        return record;
    }

    static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE);
    }

    void hear(byte[] frame, int rssi) {
        // The timestamp is 0. Idling after the callback runs what the service posted to the main
        // looper.
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(record(frame)), rssi, 0L);
        service.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
    }

    void hear(byte[] frame) {
        hear(frame, -60);
    }

    /** A data frame of the link: control bit 0 SN, bit 1 NESN, uuid[0] the length. */
    void hearData(int sn, int nesn, byte... payload) {
        // The payload must fit the 15 bytes after the length byte. Control packs SN and NESN, so
        // (1, 0) gives 1 and (0, 1) gives 2.
        byte[] uuid = new byte[16];
        uuid[0] = (byte) payload.length;
        System.arraycopy(payload, 0, uuid, 1, payload.length);
        hear(frame(4, uuid, session, sn | nesn << 1, LOCAL));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 23 bytes the service advertises last, unmasked when its SM bit is set. */
    byte[] advertised() {
        // Idling first lets an advert the service posted start before it is read.
        idle();
        byte[] data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(19532);
        return (data[21] & 4) == 0 ? data : mask(data, LOCAL);
    }

    int advertising() {
        // Counts the advertising requests the shadow holds; the count drops back to 0 after
        // bleStopAdvertisement.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    /** Scans, connects to the peer with the given timeout and lets the peer accept. */
    void connect(int timeoutMs) {
        method.bleOpen("Peer");
        method.bleStartConnect(ADDRESS, LOCAL, timeoutMs);
        accept();
    }

    /** The peer takes the session id from the service's connect advert and accepts. */
    void accept() {
        // An accept is operation 2, unmasked, with an all-zero uuid and the session link id.
        session = Arrays.copyOfRange(advertised(), 18, 20);
        hear(frame(2, new byte[16], session, 0, null));
    }

    void await(String event) throws InterruptedException {
        // Polls every 50 ms for up to 200 rounds, about 10 s, then fails and lists the events
        // heard so far.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
        assertTrue(event + " in " + events, events.contains(event));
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
    /**
     * type is used as the length of data, so the line shows only the first type bytes.
     */
    @Override public void onReceive(byte[] data, int type) { add("onReceive", Arrays.toString(Arrays.copyOf(data, type)), type); }
}
