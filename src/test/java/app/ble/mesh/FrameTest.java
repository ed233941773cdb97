/*
 * Checks the beacon frame codec both ways. A NetPdu becomes a BeaconPacket, which is laid into a
 * 30-byte scan record, parsed back by BeaconPacket.fromScanResult, passed through a Parcel and
 * turned into a NetPdu again by NetPdu.fromBeacon. The record is built by hand, so the tests also
 * pin the byte layout the parser expects. Other cases cover refused records, masking with a 6-byte
 * key, and the link-id and address filters of fromBeacon.
 */
package app.ble.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Both sides mask with the same key, so a masked frame must come back intact.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6};
    private static final byte[] LINK = {0x04, (byte) 0xD2};

    /**
     * Gives operation as asked, control 1, the shared link id and uuid bytes 10 to 25, so two
     * calls give equal content. The link id is a clone, so a test that changes it leaves LINK
     * alone.
     */
    private static NetPdu pdu(int operation) {
        NetPdu netPdu = new NetPdu();
        netPdu.operation = (byte) operation;
        netPdu.control = 1;
        netPdu.linkId = LINK.clone();
        for (int i = 0; i < 16; i++) {
            netPdu.uuid[i] = (byte) (i + 10);
        }
        return netPdu;
    }

    /**
     * A flags structure (length 2, type 1, the flags byte), then manufacturer data of length 0x1A
     * = 26, which counts the 0xFF type, two company bytes and the 23 frame bytes at indexes 7 to
     * 29.
     */
    private static byte[] record(int flags, BeaconPacket beacon) {
        byte[] record = new byte[30];
        System.arraycopy(new byte[]{2, 1, (byte) flags, 0x1A, (byte) 0xFF, 0x4C, 0x4C}, 0, record, 0, 7);
        record[7] = beacon.adType;
        record[8] = beacon.version;
        System.arraycopy(beacon.uuid, 0, record, 9, 16);
        System.arraycopy(beacon.linkId, 0, record, 25, 2);
        record[27] = beacon.operation;
        record[28] = beacon.control;
        record[29] = beacon.txPower;
        return record;
    }

    /**
     * Parses the record as a scan of one fixed device at -70, with flags 6.
     */
    private static BeaconPacket scanned(BeaconPacket beacon) {
        return BeaconPacket.fromScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), -70, record(6, beacon));
    }

    @Test
    public void framesAndParcelsRoundTrip() {
        BeaconPacket beacon = scanned(BeaconPacket.netPduToBeaconAlt(pdu(4), false, KEY));
        // The device address comes back with its byte order reversed.
        assertEquals("66:55:44:33:22:11", beacon.address);
        assertEquals(-70, beacon.rssi);
        assertEquals(6, beacon.adType);
        assertArrayEquals(LINK, beacon.linkId);
        beacon.name = "Peer";

        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BeaconPacket copy = BeaconPacket.CREATOR.createFromParcel(parcel);
        // The txPower of 82 is set by the framing, not taken from the pdu, and it survives the
        // parcel.
        assertEquals("66:55:44:33:22:11 Peer -70 4 1 82", copy.address + " " + copy.name + " " + copy.rssi
                + " " + copy.operation + " " + copy.control + " " + copy.txPower);
        assertArrayEquals(beacon.header, copy.header);
        assertArrayEquals(beacon.uuid, copy.uuid);
        assertArrayEquals(LINK, copy.linkId);

        // With a null address this pdu is accepted, because its link id matches.
        NetPdu netPdu = NetPdu.fromBeacon(copy, LINK, KEY, null);
        netPdu.sourceAddress = "01:02:03:04:05:06";
        parcel = Parcel.obtain();
        netPdu.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NetPdu pduCopy = NetPdu.CREATOR.createFromParcel(parcel);
        assertEquals("01:02:03:04:05:06 66:55:44:33:22:11 4 1", pduCopy.sourceAddress + " " + pduCopy.address
                + " " + pduCopy.operation + " " + pduCopy.control);
        assertArrayEquals(pdu(4).uuid, pduCopy.uuid);
        assertArrayEquals(LINK, pduCopy.linkId);
    }

    @Test
    public void scanRecordsWithoutTheFlagsOrTooShortAreRefused() {
        BeaconPacket beacon = BeaconPacket.netPduToBeacon(pdu(0), false, KEY);
        // Flags 5 instead of 6, or a record one byte short, are each refused with null.
        assertNull(BeaconPacket.fromScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), -70, record(5, beacon)));
        assertNull(BeaconPacket.fromScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), -70,
                Arrays.copyOf(record(6, beacon), 29)));
    }

    @Test
    public void maskingRoundTripsWithTheSameKey() {
        BeaconPacket masked = BeaconPacket.netPduToBeacon(pdu(4), true, KEY);
        // Masking sets adType to 2 and adds bit 4 to control, and the uuid and link id no longer
        // read as sent.
        assertEquals(2, masked.adType);
        assertEquals(1 | 4, masked.control);
        assertFalse(Arrays.equals(pdu(4).uuid, masked.uuid));
        assertFalse(Arrays.equals(LINK, masked.linkId));

        // Unmasking with the same key and a matching address gives back operation 4 and the
        // original uuid.
        NetPdu netPdu = NetPdu.fromBeacon(scanned(masked), LINK, KEY, "66:55:44:33:22:11");
        assertNotNull(netPdu);
        assertEquals(4, netPdu.operation);
        assertArrayEquals(pdu(4).uuid, netPdu.uuid);
    }

    @Test
    public void fromBeaconFiltersLinkIdAndAddress() {
        byte[] otherLink = {0x04, (byte) 0xD3};
        // All three are refused: a wrong link id, an address other than the reversed one the
        // beacon carries, or both.
        assertNull(NetPdu.fromBeacon(scanned(BeaconPacket.netPduToBeacon(pdu(4), false, KEY)), otherLink, KEY, null));
        assertNull(NetPdu.fromBeacon(scanned(BeaconPacket.netPduToBeacon(pdu(4), false, KEY)), LINK, KEY,
                "11:22:33:44:55:66"));
        assertNull(NetPdu.fromBeacon(scanned(BeaconPacket.netPduToBeacon(pdu(4), false, KEY)), otherLink, KEY,
                "66:55:44:33:22:11"));

        // A frame with link id 'S','S' passes only when the given address matches; with a null
        // address the same frame is refused.
        NetPdu reply = pdu(0);
        reply.linkId = new byte[]{'S', 'S'};
        assertNotNull(NetPdu.fromBeacon(scanned(BeaconPacket.netPduToBeacon(reply, false, KEY)), LINK, KEY,
                "66:55:44:33:22:11"));
        assertNull(NetPdu.fromBeacon(scanned(BeaconPacket.netPduToBeacon(reply, false, KEY)), LINK, KEY, null));
    }
}
