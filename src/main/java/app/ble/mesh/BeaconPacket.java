/*
 * Holds one received or outgoing mesh advertisement and converts it between raw scan bytes, NetPdu
 * and parcels. fromScanResult slices a scan record of at least 30 bytes into fixed fields at the
 * offsets in the class comment. netPduToBeacon and netPduToBeaconAlt build a 23-byte layout from a
 * NetPdu, optionally XOR-masking it with a 6-byte key and setting the SM control bit, which
 * NetPdu.fromBeacon later reverses. The hex helpers format bytes for logs and parse
 * colon-separated addresses.
 */
package app.ble.mesh;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.apkfuns.logutils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * BLE 广播包数据结构
 *
 * header      3
 * device_id   2
 * session_id  2
 * type        1
 * version     1
 * uuid       16
 * link_id     2
 * oper        1
 * control     1
 * tx_power    1
 *
 */
public class BeaconPacket implements Parcelable {

    // 广播发射端
    public String address;
    public String name;

    public byte[] header;
    public byte[] deviceId;
    public byte[] sessionId;

    public byte adType;
    public byte version;
    public byte[] uuid;
    public byte[] linkId;
    public byte operation;
    public byte control; /* b2 SM, b1 NESN, b0 SN */
    public byte txPower;

    /**
     * Signal strength supplied by the scan caller; only fromScanResult sets it.
     */
    public int rssi;

    /**
     * Allocates the fixed-size arrays so the factory methods can System.arraycopy into them;
     * address and name stay null.
     */
    public BeaconPacket() {
        header = new byte[3];
        deviceId = new byte[2];
        sessionId = new byte[2];
        linkId = new byte[2];
        uuid = new byte[16];
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    public BeaconPacket(Parcel in) {
        address = in.readString();
        name = in.readString();

        header = in.createByteArray();
        deviceId = in.createByteArray();
        sessionId = in.createByteArray();

        adType = in.readByte();
        version = in.readByte();
        uuid = in.createByteArray();
        linkId = in.createByteArray();
        operation = in.readByte();
        control = in.readByte();
        txPower = in.readByte();

        rssi = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);

        dest.writeByteArray(header);
        dest.writeByteArray(deviceId);
        dest.writeByteArray(sessionId);

        dest.writeByte(adType);
        dest.writeByte(version);
        dest.writeByteArray(uuid);
        dest.writeByteArray(linkId);
        dest.writeByte(operation);
        dest.writeByte(control);
        dest.writeByte(txPower);

        dest.writeInt(rssi);
    }

    public static final Creator<BeaconPacket> CREATOR = new Creator<BeaconPacket>() {
        @Override
        public BeaconPacket[] newArray(int size) {
            return new BeaconPacket[size];
        }

        @Override
        public BeaconPacket createFromParcel(Parcel in) {
            return new BeaconPacket(in);
        }
    };

    /**
     * Gives lowercase hex with two digits per byte by zero-padding, e.g. {0x0A, 0xFF} gives
     * "0aff"; null or empty input returns null, not an empty string.
     */
    public static String bytesToHex(byte[] bytes){
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hex);
            }
            return stringBuilder.toString();
        }

        return null;
    }

    /**
     * Parses colon-separated hex, e.g. "AA:01" gives {(byte)0xAA, 0x01}; parseShort accepts up to
     * 7FFF before the cast keeps only the low byte, and a null argument throws.
     */
    public static byte[] hexToBytes(String address){
        String[] arr = address.split(":");

        byte[] result = new byte[arr.length];
        for(int i = 0; i < arr.length; i++){
            result[i] = (byte)Short.parseShort(arr[i], 16);
        }

        return result;
    }

    /**
     * Decodes through a flipped ByteBuffer, so the decoder reads from position 0 up to the copied
     * length.
     */
    public static char[] decodeUtf8(byte[] array)
    {
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer byteBuffer = ByteBuffer.allocate(array.length);
        byteBuffer.put(array);
        byteBuffer.flip();

        CharBuffer cb = charset.decode(byteBuffer);
        return cb.array();
    }

    public static BeaconPacket fromScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // A record shorter than 30 bytes cannot hold txPower at index 29, so null is returned.
        if (scanRecord == null || scanRecord.length < 30)
        {
            return null;
        }

        // Requires the record to open with the BLE flags structure: length 2, type 0x01, value
        // 0x06.
        if (scanRecord[0] != 0x02 || scanRecord[1] != 0x01 || scanRecord[2] != 0x06)
        {
            return null;
        }

        BeaconPacket beaconPacket = new BeaconPacket();

        // 反转蓝牙地址的字节顺序
        String[] addrs = device.getAddress().split(":");

        String temp = "";
        int i =0;
        while(i<addrs.length-1){
            temp += addrs[addrs.length-i-1] + ":";
            i++;
        }
        temp += addrs[addrs.length-i-1];

        beaconPacket.address = temp;

        // Offsets follow the class comment; name is never filled here.
        System.arraycopy(scanRecord, 0, beaconPacket.header, 0, 3); // 0-2
        System.arraycopy(scanRecord, 3, beaconPacket.deviceId, 0, 2); // 3-4
        System.arraycopy(scanRecord, 5, beaconPacket.sessionId, 0, 2); // 5-6

        beaconPacket.adType = scanRecord[7];
        beaconPacket.version = scanRecord[8];

        System.arraycopy(scanRecord, 9, beaconPacket.uuid, 0, 16);
        System.arraycopy(scanRecord, 25, beaconPacket.linkId, 0, 2);
        beaconPacket.operation = scanRecord[27];
        beaconPacket.control = scanRecord[28];
        beaconPacket.txPower = scanRecord[29];

        beaconPacket.rssi = rssi;

        // Logs only the 30 bytes that were parsed, whatever the record length.
        byte[] v = new byte[30];
        System.arraycopy(scanRecord, 0, v, 0, v.length);
        LogUtils.d("addr=%s scan_results=%s rssi=%d", device.getAddress(), BeaconPacket.bytesToHex(v), beaconPacket.rssi);

        return beaconPacket;
    }

    /**
     * Builds byte 0 0x02, byte 1 21, bytes 2-17 uuid, 18-19 linkId, 20 operation, 21 control, 22
     * txPower; header, deviceId and sessionId stay zeroed, and when masked the key needs at least
     * 6 bytes.
     */
    public static BeaconPacket netPduToBeacon(NetPdu netPdu, boolean masked, byte[] key)
    {
        byte[] bytes = new byte[23];
        bytes[0] = 0x02; // adv/scan_resp
        bytes[1] = 21;
        System.arraycopy(netPdu.uuid, 0, bytes, 2, 16);
        System.arraycopy(netPdu.linkId, 0, bytes, 18, 2);
        bytes[20] = netPdu.operation;
        bytes[21] = netPdu.control;
        bytes[22] = 82;

        LogUtils.d("NetPdu2Beacon uuid=%s linkid=%s oper=%d sn=%d nesn=%d sm=%d tx_power=%d",
                BeaconPacket.bytesToHex(netPdu.uuid),
                BeaconPacket.bytesToHex(netPdu.linkId),
                netPdu.operation,
                (byte)((netPdu.control >> 0) & 0x01),
                (byte)((netPdu.control >> 1) & 0x01),
                (byte)((netPdu.control >> 2) & 0x01),
                82);

        // 混淆
        if (masked)
        {
            // Control lies outside the XOR range, so the receiver can read this SM bit before
            // unmasking anything.
            bytes[21] |= (1 << 2); // SM
            // XORs bytes 2 to 20 (uuid, linkId, operation) cyclically with key[0..5]; e.g. byte 18
            // (linkId[0]) uses key[16%6] = key[4], byte 20 (operation) uses key[18%6] = key[0].
            for (int i = 0; i < 19; i++)
            {
                bytes[i+2] ^= key[i%6];
            }
        }

        // Copies back by the same offsets, so adType and version receive bytes 0 and 1 of the
        // built layout.
        BeaconPacket beaconPacket = new BeaconPacket();
        beaconPacket.adType = bytes[0];
        beaconPacket.version = bytes[1];
        System.arraycopy(bytes, 2, beaconPacket.uuid, 0, 16);
        System.arraycopy(bytes, 18, beaconPacket.linkId, 0, 2);
        beaconPacket.operation = bytes[20];
        beaconPacket.control = bytes[21];
        beaconPacket.txPower = bytes[22];

        return beaconPacket;
    }

    /**
     * Same layout and masking as netPduToBeacon, except byte 0 is 0x06 and nothing is logged.
     */
    public static BeaconPacket netPduToBeaconAlt(NetPdu netPdu, boolean masked, byte[] key)
    {
        byte[] bytes = new byte[23];
        bytes[0] = 0x06; // adv/scan_resp
        bytes[1] = 21;
        System.arraycopy(netPdu.uuid, 0, bytes, 2, 16);
        System.arraycopy(netPdu.linkId, 0, bytes, 18, 2);
        bytes[20] = netPdu.operation;
        bytes[21] = netPdu.control;
        bytes[22] = 82;

        // 混淆
        if (masked)
        {
            bytes[21] |= (1 << 2); // SM
            for (int i = 0; i < 19; i++)
            {
                bytes[i+2] ^= key[i%6];
            }
        }

        BeaconPacket beaconPacket = new BeaconPacket();
        beaconPacket.adType = bytes[0];
        beaconPacket.version = bytes[1];
        System.arraycopy(bytes, 2, beaconPacket.uuid, 0, 16);
        System.arraycopy(bytes, 18, beaconPacket.linkId, 0, 2);
        beaconPacket.operation = bytes[20];
        beaconPacket.control = bytes[21];
        beaconPacket.txPower = bytes[22];

        return beaconPacket;
    }
}
