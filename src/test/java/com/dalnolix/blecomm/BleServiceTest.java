/*
 * Drives BleService end to end through Peer, which binds it, plays the remote device and records
 * each listener callback as a line of text. Each test calls BleCommMethod and then checks the
 * recorded events, the phase from bleGetOperator and the frames the service advertises. Scan
 * results go straight into the service's callbacks, and the main looper is then idled, so events
 * arrive in order without waiting. Only the connect timeout and the link watchdog run on real
 * time, which is why those tests sleep or await.
 */
package com.dalnolix.blecomm;

import static com.dalnolix.blecomm.Peer.ADDRESS;
import static com.dalnolix.blecomm.Peer.LOCAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    /**
     * A live view of the events from index from onward.
     */
    private static List<String> tail(Peer peer, int from) {
        return peer.events.subList(from, peer.events.size());
    }

    /**
     * Idling the main looper lets the receiver handle the broadcast before the test checks the
     * result.
     */
    private static void broadcastState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Peer.idle();
    }

    @Test
    public void bindAndListen() {
        Peer peer = new Peer();
        // Binding alone reports onServiceOpen and leaves the operator at 6.
        assertEquals(Arrays.asList("onServiceOpen"), peer.events);
        assertEquals(6, peer.method.bleGetOperator());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
                .contains(peer.service.stateReceiver));
    }

    @Test
    public void scanForDevicesByName() {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        assertTrue(shadowOf(peer.service.bleScanner).getScanCallbacks().contains(peer.service.scanCallback));
        // The filter "Peer" matches "Peer-7" by prefix, and the event reports the filter rather
        // than the advertised name. "Other" is dropped until bleRestart changes the filter to
        // "Oth", which reports onStartSuccess 5 again.
        peer.hear(Peer.nameAdvert("Peer-7"), -60);
        peer.hear(Peer.nameAdvert("Other"), -60);
        peer.method.bleRestart("Oth");
        peer.hear(Peer.nameAdvert("Other"), -75);
        assertEquals(Arrays.asList("onServiceOpen", "onStartSuccess 5", "onScanDevice " + ADDRESS + " Peer -60",
                "onStartSuccess 5", "onScanDevice " + ADDRESS + " Oth -75"), peer.events);
    }

    @Test
    public void preLollipopScanPathDispatchesLikeTheOther() {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        // The legacy LE scan callback reaches the same handling: both the name match and the
        // peer's accept are dispatched as through ScanCallback.
        peer.service.leScanCallback.onLeScan(Peer.device(), -75, Peer.record(Peer.nameAdvert("Peer")));
        peer.method.bleStartConnect(ADDRESS, LOCAL, 3000);
        // The session id is bytes 18 and 19 of the unmasked connect advert, and the accept must
        // carry it.
        byte[] session = Arrays.copyOfRange(peer.advertised(), 18, 20);
        peer.service.leScanCallback.onLeScan(Peer.device(), -75, Peer.record(Peer.frame(2, new byte[16], session, 0, null)));
        assertEquals(Arrays.asList("onServiceOpen", "onStartSuccess 5", "onScanDevice " + ADDRESS + " Peer -75",
                "onStartSuccess 1", "onConnection " + ADDRESS + " 0"), peer.events);
        peer.method.bleClose();
    }

    @Test
    public void close() {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        // Closing stops the scan and reports onStartSuccess 6.
        peer.method.bleClose();
        assertFalse(shadowOf(peer.service.bleScanner).getScanCallbacks().contains(peer.service.scanCallback));
        assertEquals("onStartSuccess 6", peer.events.get(peer.events.size() - 1));
        assertEquals(6, peer.method.bleGetOperator());

        peer.connect(3000);
        int from = peer.events.size();
        // Closing a live link first reports onDisConnection with status 2, then onStartSuccess 6.
        peer.method.bleClose();
        assertEquals(Arrays.asList("onDisConnection " + ADDRESS + " 2", "onStartSuccess 6"), tail(peer, from));
        assertEquals(6, peer.method.bleGetOperator());
    }

    @Test
    public void reportThePhase() {
        Peer peer = new Peer();
        // Phases: 6 closed, 5 scanning, 0 advertising a name, 1 connecting, 4 linked. After
        // bleDisConnect the service returns to 5 only once the peer's name advert is heard.
        assertEquals(6, peer.method.bleGetOperator());
        peer.method.bleOpen("Peer");
        assertEquals(5, peer.method.bleGetOperator());
        peer.method.bleStartAdvertisementSimulate("Me");
        assertEquals(0, peer.method.bleGetOperator());
        peer.method.bleStartConnect(ADDRESS, LOCAL, 3000);
        assertEquals(1, peer.method.bleGetOperator());
        peer.accept();
        assertEquals(4, peer.method.bleGetOperator());
        peer.method.bleDisConnect();
        peer.hear(Peer.nameAdvert("Peer"));
        assertEquals(5, peer.method.bleGetOperator());
    }

    @Test
    public void advertiseAName() {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        // An 18-character name is cut to the 16 uuid bytes and sent unmasked, with the name link
        // id and control 0.
        peer.method.bleStartAdvertisementSimulate("ABCDEFGHIJKLMNOPQR");
        assertArrayEquals(Peer.frame(0, "ABCDEFGHIJKLMNOP".getBytes(), Peer.NAME_LINK, 0, null), peer.advertised());
        assertEquals("onStartSuccess 0", peer.events.get(peer.events.size() - 1));
        assertEquals(1, peer.advertising());
        peer.method.bleStopAdvertisement();
        assertEquals(0, peer.advertising());

        // An advertiser failure is reported with the current operator, 0, and the Android error
        // code, which is 2 for too many advertisers.
        peer.service.advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        assertEquals("onStartFailure 0 2", peer.events.get(peer.events.size() - 1));
    }

    @Test
    public void connect() {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        peer.method.bleStartConnect(ADDRESS, LOCAL, 3000);
        // The connect advert is masked. Unmasked, it has adType 2 at byte 0 and operation 1 at
        // byte 20. Its uuid holds the peer address bytes, the local address and four zeros, and
        // its link id is not the name one.
        byte[] frame = peer.advertised();
        assertEquals(2, frame[0]);
        assertEquals(1, frame[20]);
        assertArrayEquals(new byte[]{0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 1, 2, 3, 4, 5, 6, 0, 0, 0, 0},
                Arrays.copyOfRange(frame, 2, 18));
        assertFalse(Arrays.equals(Peer.NAME_LINK, Arrays.copyOfRange(frame, 18, 20)));
        assertEquals("onStartSuccess 1", peer.events.get(peer.events.size() - 1));

        peer.accept();
        assertEquals("onConnection " + ADDRESS + " 0", peer.events.get(peer.events.size() - 1));
        assertEquals(4, peer.method.bleGetOperator());
        peer.method.bleClose();
    }

    @Test
    public void connectTimesOutWithoutAnAccept() throws InterruptedException {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        peer.method.bleStartConnect(ADDRESS, LOCAL, 300);
        // With 300 ms and no accept, onConnection reports status 3 and the service is back to
        // scanning.
        peer.await("onConnection " + ADDRESS + " 3");
        assertEquals(5, peer.method.bleGetOperator());

        // A second connect while the first is pending replaces its timer: the first one must not fire later.
        peer.method.bleStartConnect(ADDRESS, LOCAL, 300);
        peer.method.bleStartConnect(ADDRESS, LOCAL, 3000);
        peer.accept();
        // 600 ms is past the replaced 300 ms timer, so a second status-3 event would show up if
        // that timer still ran.
        Thread.sleep(600);
        assertEquals(4, peer.method.bleGetOperator());
        assertEquals(1, peer.events.stream().filter(("onConnection " + ADDRESS + " 3")::equals).count());
        peer.method.bleClose();
    }

    @Test
    public void send() {
        Peer peer = new Peer();
        peer.connect(3000);
        // The second argument is the length sent: the advert below carries 3, then 1, 2, 3.
        assertTrue(peer.method.bleSendMessage(new byte[]{1, 2, 3}, (byte) 3));
        assertTrue(peer.method.bleSendMessage(new byte[]{9}, (byte) 1));
        int from = peer.events.size();

        // The first peer frame, with NESN 1, brings an operation-4 advert of length 3 then 1, 2,
        // 3. Flipping SN and NESN acks it (onSendSta 1) and brings the second message, 1 then 9.
        // The next flip acks that one (onSendSta 0); with nothing queued, the advert carries
        // length 0 and no onStartSuccess follows. Each empty peer frame is still reported as
        // onReceive [] 0.
        peer.hearData(0, 1);
        byte[] frame = peer.advertised();
        assertEquals(4, frame[20]);
        assertArrayEquals(new byte[]{3, 1, 2, 3, 0}, Arrays.copyOfRange(frame, 2, 7));
        peer.hearData(1, 0);
        assertArrayEquals(new byte[]{1, 9, 0}, Arrays.copyOfRange(peer.advertised(), 2, 5));
        peer.hearData(0, 1);
        assertEquals(0, peer.advertised()[2]);
        assertEquals(Arrays.asList("onReceive [] 0", "onStartSuccess 4", "onSendSta 1", "onReceive [] 0",
                "onStartSuccess 4", "onSendSta 0", "onReceive [] 0"), tail(peer, from));
        peer.method.bleClose();
    }

    @Test
    public void receive() {
        Peer peer = new Peer();
        peer.connect(3000);
        int from = peer.events.size();
        // Each payload is reported with its length as the type argument.
        peer.hearData(0, 1, (byte) 7, (byte) 8);
        peer.hearData(1, 0, (byte) 9);
        assertEquals(Arrays.asList("onReceive [7, 8] 2", "onReceive [9] 1"), tail(peer, from));
        peer.method.bleClose();
    }

    @Test
    public void receiveIgnoresRepeatsAndBadLengths() {
        Peer peer = new Peer();
        peer.connect(3000);
        int from = peer.events.size();
        // A repeated SN is dropped, and so are lengths 16 and -1. Those bad frames do not use up
        // SN 1, since the later good frame with SN 1 is delivered.
        peer.hearData(0, 1, (byte) 7);
        peer.hearData(0, 1, (byte) 7);
        byte[] uuid = new byte[16];
        uuid[0] = 16;
        peer.hear(Peer.frame(4, uuid, peer.session, 1, LOCAL));
        uuid[0] = -1;
        peer.hear(Peer.frame(4, uuid, peer.session, 0 | 1 << 1, LOCAL));
        peer.hearData(1, 0, (byte) 5);
        assertEquals(Arrays.asList("onReceive [7] 1", "onReceive [5] 1"), tail(peer, from));
        peer.method.bleClose();
    }

    @Test
    public void disconnect() {
        Peer peer = new Peer();
        peer.connect(3000);
        peer.method.bleDisConnect();
        // bleDisConnect advertises operation 3. The status-0 onDisConnection waits until the peer
        // is heard sending a name advert.
        assertEquals(3, peer.advertised()[20]);
        int from = peer.events.size();
        peer.hear(Peer.nameAdvert("Peer"));
        assertEquals(Arrays.asList("onDisConnection " + ADDRESS + " 0"), tail(peer, from));
    }

    @Test
    public void sixNameAdvertsInARowEndTheLink() {
        Peer peer = new Peer();
        peer.connect(3000);
        int from = peer.events.size();
        // A data frame resets the count: five name adverts, a data frame and five more keep the
        // link, and the sixth in a row ends it.
        for (int i = 0; i < 5; i++) {
            peer.hear(Peer.nameAdvert("Peer"));
        }
        peer.hearData(0, 1);
        for (int i = 0; i < 5; i++) {
            peer.hear(Peer.nameAdvert("Peer"));
        }
        assertEquals(4, peer.method.bleGetOperator());
        peer.hear(Peer.nameAdvert("Peer"));
        assertEquals(Arrays.asList("onReceive [] 0", "onDisConnection " + ADDRESS + " 0"), tail(peer, from));
        assertEquals(5, peer.method.bleGetOperator());
    }

    @Test
    public void refusals() {
        Peer peer = new Peer();
        peer.method.bleOpen("Peer");
        // Sending or disconnecting without a link is refused. Send returns false, and each call
        // reports onStartFailure with its operator, 4 or 3, and code 2.
        assertFalse(peer.method.bleSendMessage(new byte[]{1}, (byte) 1));
        peer.method.bleDisConnect();
        assertEquals(Arrays.asList("onStartFailure 4 2", "onStartFailure 3 2"), tail(peer, 2));

        peer.connect(3000);
        int from = peer.events.size();
        // While linked, 16 bytes do not fit beside the length byte, so the send is refused with no
        // event. A second connect gives onStartFailure 1 2, and the link stays up.
        assertFalse(peer.method.bleSendMessage(new byte[16], (byte) 16));
        peer.method.bleStartConnect(ADDRESS, LOCAL, 3000);
        assertEquals(Arrays.asList("onStartFailure 1 2"), tail(peer, from));
        assertEquals(4, peer.method.bleGetOperator());
        peer.method.bleClose();
    }

    @Test
    public void linkWatchdog() throws InterruptedException {
        Peer peer = new Peer();
        // With a 1000 ms timeout and no traffic from the peer, the link ends with status 3.
        peer.connect(1000);
        peer.await("onDisConnection " + ADDRESS + " 3");
        assertEquals(5, peer.method.bleGetOperator());
    }

    @Test
    public void everyConnectionStartsALiveWatchdog() throws InterruptedException {
        // the watchdog once started before operator 4 was set and often ended at its first check
        for (int i = 0; i < 15; i++) {
            Peer peer = new Peer();
            peer.connect(3000);
            // The short sleep lets the watchdog thread start before its liveness is checked.
            Thread.sleep(30);
            Thread watchdog = peer.service.timeoutThread;
            assertTrue("connection " + i, watchdog != null && watchdog.isAlive());
            peer.method.bleClose();
        }
    }

    @Test
    public void bluetoothState() {
        Peer peer = new Peer();
        // Bluetooth going off without a link leaves the operator at 5.
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals(5, peer.method.bleGetOperator());
        peer.connect(3000);
        int from = peer.events.size();
        // State changes are passed on with Android's codes, 12 for on and 10 for off. Off also
        // ends the link with status 2.
        broadcastState(BluetoothAdapter.STATE_ON);
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals(Arrays.asList("onStateChange 12", "onStateChange 10", "onDisConnection " + ADDRESS + " 2"),
                tail(peer, from));
        assertEquals(5, peer.method.bleGetOperator());
    }
}
