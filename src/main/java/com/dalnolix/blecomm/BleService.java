/*
 * Runs a bound Android service that carries a small point-to-point link over BLE advertisements
 * alone: each side advertises beacons with 23 bytes of manufacturer data and scans for the peer's
 * beacons. Clients get the service through MyBinder, set the progress listener, then drive it
 * through the BleCommMethod object; bleOpen or bleRestart must come first because they obtain the
 * adapter and start scanning. The operator byte holds the link phase (0 while advertising a name,
 * 1 while connecting, 4 during transfer, 5 after a reset, 6 when closed) and is read by the scan
 * callbacks, the advertise callback, the connect Timer and a one-second watchdog thread. During
 * transfer each accepted op-4 beacon from the peer triggers sendNextMessage, which advertises the
 * next queued message or an empty frame with sn and nesn bits in its control byte.
 */
package com.dalnolix.blecomm;

import app.ble.mesh.BeaconPacket;
import app.ble.mesh.NetPdu;
import app.ble.mesh.RawData;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.apkfuns.logutils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its fields are plain public fields touched from the scan callbacks, the Timer thread and the
 * watchdog thread, so a change to operator, tickCount or connectedAddress is seen by all of them.
 */
public class BleService extends Service {
    /**
     * Pending connect timeout from startConnectTimer; null when none is scheduled, and
     * cancelConnectTimer cancels and clears it.
     */
    public Timer connectTimer = null;
    public boolean connected = false;
    /**
     * Set when sendNextMessage advertises a queued message; the next sendNextMessage call reports
     * onSendSta and clears it, and while set, onStartSuccess is also reported during transfer.
     */
    public boolean sendPending = false;
    /**
     * Set by bleDisConnect; while set, an op-0 beacon seen during transfer ends the link at once,
     * and op-0 name matches are not reported.
     */
    public boolean disconnecting = false;
    /**
     * Op-0 beacons seen during transfer since the last accepted op-4 frame; counting 1 to 5 is
     * tolerated, and the sixth such beacon ends the link with mode 0.
     */
    public int disconnectCount = 0;
    /**
     * Queue size after the last enqueue or the last onSendSta report.
     */
    public int pendingCount;
    /**
     * Both are passed to NetPdu.fromBeacon and used when building beacons; sessionId is two bytes,
     * 'S','S' after a reset and time-derived on connect, and localAddress is six bytes copied in
     * by bleStartConnect and zeroed by initState.
     */
    public byte[] sessionId,localAddress;
    // operator is 4 (OPER_TRAN) while a connection is active
    public byte sn,nesn,sm,operator,netOper,bleConnOper;
    /**
     * tickCount counts watchdog seconds since the last accepted op-4 frame; connectTimeout, set by
     * bleStartConnect, is the value it must exceed to end the link.
     */
    public int tickCount,connectTimeout;
    public Thread timeoutThread;
    /**
     * Outgoing messages in send order; static, so shared by all instances, and replaced with an
     * empty list by onCreate, bleOpen and bleRestart.
     */
    public static List<RawData> messageQueue;
    public String connectedAddress, targetName;
    /**
     * Static and set only by bleOpen or bleRestart, so every advertising start needs one of them
     * to have run first.
     */
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothLeAdvertiser bleAdvertiser;
    public BluetoothLeScanner bleScanner;
    public ScanSettings scanSettings;
    public ArrayList<ScanFilter> scanFilters;
    /**
     * Most call sites use it without a null check, so it must be set before bleOpen and before any
     * scan or advertise callback can fire.
     */
    public OnBleCommProgressListener progressListener;

    /* 添加监听 OnBleCommProgressListener */
    public void setOnBleCommProgressListener(OnBleCommProgressListener listener) {
        this.progressListener = listener;
        listener.onServiceOpen();
    }

    /**
     * Handed out by onBind so a client in the same process can get this service object and call
     * getBleCommMethod on it.
     */
    public class MyBinder extends Binder {

        public BleService getService() {
            return BleService.this;
        }

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind; every one returns this same service.
        return new MyBinder();
    }

    /**
     * Only creates the watchdog when none exists; enterConnectedState starts it. The thread clears
     * timeoutThread itself when it ends, so the next connection gets a fresh thread.
     */
    public void startTimeoutThread()
    {
        if(this.timeoutThread == null)
        {
            this.timeoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ticks once a second while operator is 4. When tickCount passes
                    // connectTimeout, e.g. on the 11th tick with a limit of 10, the link ends with
                    // mode 3; handleDisconnect sets operator to 5 and interrupts this same thread,
                    // so the following sleep throws and the loop exits.
                    while (true) {
                        if (operator == 4) {
                            tickCount++;
                            if(tickCount > BleService.this.connectTimeout)
                            {
                                LogUtils.w("intbleConnTimeout");
                                handleDisconnect(3);
                            }
                            try {
                                Thread.sleep(1000L);
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                LogUtils.w("Thread shutting down as it was requested to stop.");
                            }
                        }
                        // Reached when operator is no longer 4 or the sleep was interrupted;
                        // clearing the field lets startTimeoutThread build a new thread next time.
                        LogUtils.i("now Connection time is cancel");
                        timeoutThread = null;
                        return;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.tag("libin").i("onCreate");
        this.messageQueue = new ArrayList<>();
        localAddress = new byte[6];
        // Starts in operator 6 with cleared link state; no advertiser exists yet, so the stop
        // inside initState does nothing.
        this.initState((byte) 6,true);
        LogUtils.getLogConfig().configAllowLog(true).configShowBorders(false).configLevel(1);
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver reacts to Bluetooth being switched off; onDestroy unregisters it.
        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        LogUtils.tag("libin").d("onDestroy");
        // Only the static references are dropped here, so after a new onCreate, bleOpen must fetch
        // the adapter again before any advertising.
        if (bleAdvertiser != null) {
            bleAdvertiser = null;
        }
        if (bluetoothAdapter != null) {
            LogUtils.tag("libin").d("mBluetoothAdapter set null");
            bluetoothAdapter = null;
        }
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }


    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.i("mStatusReceive action=%s blueState=%d", intent.getAction(), intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
            // requireNonNull throws if the intent carries no action.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(Objects.requireNonNull(intent.getAction()))) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // Every reported adapter state goes to the listener; only STATE_OFF changes the
                // link.
                if(progressListener != null)
                    progressListener.onStateChange(blueState);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:        //bluetooth disable
                        // With Bluetooth off an active link is ended with mode 2; otherwise the
                        // state is reset to 5 and advertising stopped.
                        if(operator == 4) {
                            handleDisconnect(2);
                        }
                        else {
                            initState((byte) 5,true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /* 接收到消息的回调*/
    public ScanCallback scanCallback = new ScanCallback() {
        // Used on API 21 and above. Each result is parsed into a BeaconPacket and then a NetPdu
        // built with sessionId, localAddress and connectedAddress; null at either step means the
        // advertisement is ignored. The PDU's operation then selects name discovery (0), connect
        // acceptance (2) or data transfer (4); other operations are ignored.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BeaconPacket beaconPacket;
            NetPdu netPdu;
            byte[] content = Objects.requireNonNull(result.getScanRecord()).getBytes();
            beaconPacket = BeaconPacket.fromScanResult(result.getDevice(), result.getRssi(), content);
            if (beaconPacket != null) {
                netPdu = NetPdu.fromBeacon(beaconPacket,sessionId,localAddress,connectedAddress);
                if (netPdu != null) {
                    // netOper and bleConnOper only remember the last values, so a change is logged
                    // once rather than on every beacon.
                    if(netOper != netPdu.operation)
                    {
                        LogUtils.i("netPdu.getOper() = %d",netPdu.operation);
                        netOper = netPdu.operation;
                    }
                    if(BleService.this.bleConnOper != operator) {
                        LogUtils.i("bytbleConnOper = %d",operator);
                        BleService.this.bleConnOper = operator;
                    }
                    switch (netPdu.operation) {
                        case 0:
                            // Outside transfer an op-0 beacon is a name advertisement: the first
                            // targetName.length() units of the decoded uuid must equal targetName,
                            // e.g. target "ABCD" compares units 0 to 3. A match is reported with
                            // the peer address and RSSI unless a disconnect is in progress.
                            if(operator != 4) {
                                String name_s = new String(BeaconPacket.decodeUtf8(netPdu.uuid),0,targetName.length());
                                LogUtils.d("name_s = %s", name_s);
                                if (name_s.equals(targetName) && (!disconnecting)) {
                                    LogUtils.i("Device_addr = %s", netPdu.address);
                                    progressListener.onScanDevice(netPdu.address, name_s, (byte) beaconPacket.rssi);
                                }
                                else {
                                    LogUtils.d("is not equals");
                                }
                            }
                            else{
                                LogUtils.i("now in OPER_TRAN");
                                // During transfer a peer op-0 beacon is taken as the end of the
                                // link: after bleDisConnect it ends at once, otherwise five are
                                // tolerated and the sixth ends it with mode 0.
                                if (disconnecting) {
                                    handleDisconnect(0);
                                    // Cleared after handleDisconnect, which has already passed the
                                    // old address to the listener.
                                    connectedAddress = null;
                                }
                                else {
                                    if (disconnectCount < 5) {
                                        disconnectCount++;
                                    } else {
                                        LogUtils.i("bleDisConnectCount="+disconnectCount);
                                        handleDisconnect(0);
                                        disconnecting = false;
                                        connectedAddress = null;
                                    }
                                }
                            }
                            break;
                        case 2:
                            LogUtils.d("bleCconnStatus=%d strbleConnAddr=%s",
                                    connected ? 1:0,connectedAddress);

                            // Op 2 from the peer this side is connecting to completes the
                            // handshake: the op-1 request stops advertising, both sequence bits
                            // start at 0, the watchdog starts and the first transfer frame goes
                            // out.
                            if ((operator != 4) && (connectedAddress.equals(netPdu.address))) {
                                bleCommMethod.bleStopAdvertisement();
                                progressListener.onConnection(netPdu.address,0);
                                nesn = 0;
                                sn = 0;
                                enterConnectedState();
                                sendNextMessage();
                            }
                            break;

                        case 4:
                            if(operator == 4)
                            {
                                if (connectedAddress.equals(netPdu.address)) {
                                    // A frame is accepted only when its bit 0 equals nesn; a
                                    // mismatch is only logged, leaving state and advertising
                                    // unchanged.
                                    if ((byte)((netPdu.control >> 0) & 0x01) == nesn) {
                                        LogUtils.i("OPER_TRAN match");
                                        // nesn is toggled and then overwritten, so it ends equal
                                        // to bit 1 of the peer's control, as does sn. Example:
                                        // peer control 0b010 with nesn 0 is accepted and leaves sn
                                        // = nesn = 1.
                                        nesn = (byte) ((nesn == 1) ? 0 : 1);
                                        // Resetting tickCount restarts the watchdog's count for
                                        // this link.
                                        tickCount = 0;
                                        bleCommMethod.bleStopAdvertisement();
                                        sn = (byte) ((netPdu.control >> 1) & 0x01);
                                        nesn = sn;
                                        // The reply frame is advertised before the received
                                        // payload is passed to the listener.
                                        sendNextMessage();
                                        final byte[] nUuid = netPdu.uuid;
                                        byte[] only_one_message = new byte[15];
                                        // Byte 0 of the uuid is the payload length; only 0 to 15
                                        // bytes that fit after it are delivered. Example: uuid[0]
                                        // = 3 copies uuid[1..3] into a 15-byte buffer and calls
                                        // onReceive with 3; a byte such as 0x90 is negative and is
                                        // rejected.
                                        final byte len = nUuid[0];
                                        if (len >= 0 && len <= only_one_message.length && len < nUuid.length) {
                                            System.arraycopy(nUuid,1,only_one_message,0,len);
                                            progressListener.onReceive(only_one_message,len);
                                        } else {
                                            LogUtils.w("OPER_TRAN invalid length = %d", len);
                                        }
                                        // Any accepted frame clears the op-0 count.
                                        disconnectCount = 0;
                                    } else {
                                        LogUtils.d("OPER_TRAN nesn not match");
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Used below API 21 through BluetoothAdapter.startLeScan; receives the raw scan record
     * directly and runs the same operation dispatch as scanCallback, so a change to one must be
     * made in both.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BeaconPacket beaconPacket;
            NetPdu netPdu;
            beaconPacket = BeaconPacket.fromScanResult(device, rssi,scanRecord);
            if (beaconPacket != null) {
                netPdu = NetPdu.fromBeacon(beaconPacket,sessionId,localAddress,connectedAddress);
                if (netPdu != null) {
                    if(netOper != netPdu.operation)
                    {
                        LogUtils.i("netPdu.getOper() = %d",netPdu.operation);
                        netOper = netPdu.operation;
                    }
                    if(BleService.this.bleConnOper != operator) {
                        LogUtils.i("bytbleConnOper = %d",operator);
                        BleService.this.bleConnOper = operator;
                    }
                    switch (netPdu.operation) {
                        case 0:
                            if(operator != 4) {
                                String name_s = new String(BeaconPacket.decodeUtf8(netPdu.uuid),0,targetName.length());
                                LogUtils.d("name_s = %s", name_s);
                                if (name_s.equals(targetName) && (!disconnecting)) {
                                    LogUtils.i("Device_addr = %s", netPdu.address);
                                    progressListener.onScanDevice(netPdu.address, name_s, (byte) beaconPacket.rssi);
                                }
                                else {
                                    LogUtils.d("is not equals");
                                }
                            }
                            else{
                                LogUtils.i("now in OPER_TRAN");
                                if (disconnecting) {
                                    handleDisconnect(0);
                                    connectedAddress = null;
                                }
                                else {
                                    // Same threshold as scanCallback: the sixth op-0 beacon during
                                    // transfer ends the link.
                                    if (disconnectCount < 5) {
                                        disconnectCount++;
                                    } else {
                                        LogUtils.i("bleDisConnectCount="+disconnectCount);
                                        handleDisconnect(0);
                                        disconnecting = false;
                                        connectedAddress = null;
                                    }
                                }
                            }

                            break;
                        case 2:
                            LogUtils.d("bleCconnStatus=%d strbleConnAddr=%s",
                                    connected ? 1:0,connectedAddress);
                            if ((operator != 4) && (connectedAddress.equals(netPdu.address))) {
                                bleCommMethod.bleStopAdvertisement();
                                progressListener.onConnection(netPdu.address,0);
                                nesn = 0;
                                sn = 0;
                                enterConnectedState();
                                sendNextMessage();
                            }
                            break;

                        case 4:
                            if(operator == 4)
                            {
                                if (connectedAddress.equals(netPdu.address)) {
                                    if ((byte)((netPdu.control >> 0) & 0x01) == nesn) {
                                        LogUtils.i("OPER_TRAN match");
                                        nesn = (byte) ((nesn == 1) ? 0 : 1);
                                        tickCount = 0;
                                        bleCommMethod.bleStopAdvertisement();
                                        // As in scanCallback, sn and nesn both end equal to bit 1
                                        // of the peer's control byte.
                                        sn = (byte) ((netPdu.control >> 1) & 0x01);
                                        nesn = sn;
                                        sendNextMessage();
                                        final byte[] nUuid = netPdu.uuid;
                                        byte[] only_one_message = new byte[15];
                                        final byte len = nUuid[0];
                                        // Same length rule as scanCallback: 0 to 15 bytes, and
                                        // within the uuid.
                                        if (len >= 0 && len <= only_one_message.length && len < nUuid.length) {
                                            System.arraycopy(nUuid,1,only_one_message,0,len);
                                            progressListener.onReceive(only_one_message,len);
                                        } else {
                                            LogUtils.w("OPER_TRAN invalid length = %d", len);
                                        }
                                        disconnectCount = 0;
                                    } else {
                                        LogUtils.d("OPER_TRAN nesn not match");
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Replaces any earlier timer, then after time milliseconds, on the Timer's own thread, reports
     * a connect timeout (code 3) with the current address and resets to operator 5.
     * enterConnectedState and initState cancel it, so it fires only if neither ran before the
     * delay passed.
     */
    public final void startConnectTimer(int time){
        LogUtils.i("bleConnectTimerStart");
        cancelConnectTimer();
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.i("onConnection BLE_ERROR_CONNECTION_TIMEOUT");
                // connectedAddress is read before initState clears it.
                progressListener.onConnection(connectedAddress, 3);
                initState((byte) 5,true);
            }
        }, time);
    }

    public final void cancelConnectTimer(){
        LogUtils.i("bleConnectTimerCancel");
        if (connectTimer != null) {
            LogUtils.i("now cancel");
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * Packs the beacon into 23 bytes (0 adType, 1 version, 2 to 17 uuid, 18 to 19 linkId, 20
     * operation, 21 control, 22 txPower) and wraps them as manufacturer data under ID 19532. uuid
     * needs at least 16 bytes and linkId at least 2, or arraycopy throws.
     */
    public final AdvertiseData buildAdvertiseData(BeaconPacket beaconPacket)
    {
        byte[] data;
        data = new byte[23];
        data[0] = beaconPacket.adType;
        data[1] = beaconPacket.version;
        System.arraycopy(beaconPacket.uuid, 0, data, 2, 16);
        System.arraycopy(beaconPacket.linkId, 0, data, 18, 2);
        data[20] = beaconPacket.operation;
        data[21] = beaconPacket.control;
        data[22] = beaconPacket.txPower;

        AdvertiseData.Builder containerBuilder = new AdvertiseData.Builder();
        containerBuilder.addManufacturerData(19532, data);
        AdvertiseData container = containerBuilder.build();
        // The log splits control into sn (bit 0), nesn (bit 1) and sm (bit 2), the same layout
        // sendNextMessage builds.
        LogUtils.d("createAdvertiseData uuid=%s linkid=%s oper=%d sn=%d nesn=%d sm=%d tx_power=%d",
                BeaconPacket.bytesToHex(beaconPacket.uuid),
                BeaconPacket.bytesToHex(beaconPacket.linkId),
                beaconPacket.operation,
                (byte) ((beaconPacket.control >> 0) & 0x01),
                (byte) ((beaconPacket.control >> 1) & 0x01),
                (byte) ((beaconPacket.control >> 2) & 0x01),
                beaconPacket.txPower);

        return container;
    }

    /**
     * Values other than 1, 3, 5 and 6 skip the reset block entirely and only stop advertising when
     * isStop is set.
     */
    public final void initState(byte oper, boolean isStop) {
        LogUtils.i("bleStateInitial oper=%d stop=%d", oper, isStop ? 1 : 0);
        // 1 and 3 reset the link state only, 5 and 6 also become the current operator
        if (oper == 1 || oper == 3 || oper == 5 || oper == 6) {
            if (oper == 5 || oper == 6) {
                operator = oper;
            }
            // oper 3 keeps connectedAddress so it can still be passed to NetPdu.fromBeacon and
            // reported by handleDisconnect.
            if(oper != 3){
                connectedAddress = null;
            }
            // The idle session id; bleStartConnect replaces it with a time-derived one.
            sessionId = new byte[]{'S', 'S'};
            if(localAddress != null){
                // Zeroed in place, so bleStartConnect can later copy a new address into the same
                // array.
                Arrays.fill(localAddress, (byte) 0);
            }
            cancelConnectTimer();
            // Interrupting ends the watchdog: a sleeping thread throws, and the loop exits and
            // clears the reference.
            if(timeoutThread != null)
            {
                LogUtils.i("timeout_thread interrupt");
                timeoutThread.interrupt();
            }
        }
        if (isStop) {
            bleCommMethod.bleStopAdvertisement();
        }
    }

    /**
     * Ends the link and reports mode: 0 from op-0 beacons, 2 when Bluetooth goes off or the link
     * is reopened, closed or replaced by name advertising, 3 from the watchdog. The address is
     * saved first because initState clears connectedAddress.
     */
    public final void handleDisconnect(int mode) {
        LogUtils.tag("libin").i("bleStateDisConnect mode = " + mode);
        String address = connectedAddress;
        initState((byte) 5,true);
        progressListener.onDisConnection(address, mode);
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
    }

    public final void enterConnectedState() {
        LogUtils.i("libin", "bleStateConnect");
        // Stops the connect Timer so it cannot report a timeout on a link that is now established.
        cancelConnectTimer();
        // Set before the watchdog starts, since its first check ends it on any other operator.
        operator = 4;
        startTimeoutThread();
        // startTimeoutThread only creates the thread; it runs from here.
        timeoutThread.start();
        disconnectCount = 0;
    }

    /**
     * masked sets the beacon's SM bit and masks it with the local address. The advertisement itself
     * is always connectable. A timeout of 0 keeps advertising until stopped.
     */
    public final void startConnectAdvertising(NetPdu netPdu, boolean masked, int timeout){
        // Fetched from the adapter on every call because bleStopAdvertisement nulls it;
        // bluetoothAdapter comes from bleOpen or bleRestart, which must run first.
        this.bleAdvertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        if(this.bleAdvertiser != null){
            AdvertiseSettings settings;
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            builder.setConnectable(true);
            builder.setTimeout(timeout);
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            settings = builder.build();

            // The beacon is built with the current localAddress, so a caller must advertise before
            // anything zeroes it.
            final BeaconPacket beaconPacket = BeaconPacket.netPduToBeacon(netPdu,masked,this.localAddress);
            AdvertiseData data = buildAdvertiseData(beaconPacket);
            bleAdvertiser.startAdvertising(settings, data, advertiseCallback);
        }
        else{
            LogUtils.e("mBluetoothLeAdertiser == null");
        }
    }

    /**
     * Same settings as startConnectAdvertising; only the beacon comes from netPduToBeaconAlt. Used
     * for the op-0 name advertisement.
     */
    public final void startSimulateAdvertising(NetPdu netPdu, boolean masked, int timeout){
        this.bleAdvertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        if(this.bleAdvertiser != null){
            AdvertiseSettings settings;
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            builder.setConnectable(true);
            builder.setTimeout(timeout);
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            settings = builder.build();
            final BeaconPacket beaconPacket = BeaconPacket.netPduToBeaconAlt(netPdu,masked,this.localAddress);
            AdvertiseData data = buildAdvertiseData(beaconPacket);
            bleAdvertiser.startAdvertising(settings, data, advertiseCallback);
        }
        else{
            LogUtils.e("mBluetoothLeAdertiser is null");
        }
    }

    public AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            LogUtils.d("onStartSuccess");
            // && binds tighter than ||, so success is reported for operators 0, 1 and 3, and
            // during transfer only when sendPending shows a queued message just went out; empty
            // transfer frames report nothing.
            if(operator == 0 ||
                    operator == 1 ||
                    operator == 3 ||
                    operator == 4 && sendPending)
                progressListener.onStartSuccess(operator);
            super.onStartSuccess(settingsInEffect);
        }
        @Override
        public void onStartFailure(int errorCode) {
            // Whatever the code, the failure is reported to the listener with code 2 after
            // logging.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                LogUtils.e("ADVERTISE_FAILED_DATA_TOO_LARGE");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                LogUtils.e("ADVERTISE_FAILED_TOO_MANY_ADVERTISERS");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                LogUtils.e("ADVERTISE_FAILED_ALREADY_STARTED");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                LogUtils.e("ADVERTISE_FAILED_INTERNAL_ERROR");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                LogUtils.e("ADVERTISE_FAILED_FEATURE_UNSUPPORTED");
            }
            progressListener.onStartFailure(operator, 2);
            super.onStartFailure(errorCode);
        }
    };

    /**
     * The client's entry point for all link operations.
     */
    public BleCommMethod getBleCommMethod() {
        return this.bleCommMethod;
    }

    public BleCommMethod bleCommMethod = new BleCommMethod() {
        @Override
        public void bleOpen(final String name) {
            LogUtils.i("libin", "bleOpen");
            try{
                if(operator == 4)
                {
                    handleDisconnect(2);
                }
                else {
                    initState((byte) 5,true);
                }
                LogUtils.tag("libin").i(bluetoothAdapter);
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogUtils.tag("libin").i("init mLEScanner");
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanSettings =new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    scanFilters = new ArrayList<> ();
                }
                // Drops queued messages and replaces localAddress with a fresh six-byte array.
                messageQueue = new ArrayList<>();
                localAddress = new byte[6];
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    LogUtils.tag("libin").i("start SDK_INT < 21");
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
                else
                {
                    LogUtils.tag("libin").i("start SDK_INT >= 21");
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
                targetName = name;
                // Reports operator 5, set by the reset above.
                progressListener.onStartSuccess(operator);
                disconnecting = false;
            }
            catch(Exception e){
                e.printStackTrace();
                progressListener.onStartFailure(operator, 2);
            }
        }

        @Override
        public void bleRestart(final String name) {
            LogUtils.tag("libin").i("bleRestart");
            try{
                if(operator == 4)
                {
                    handleDisconnect(2);
                }
                else {
                    initState((byte) 5,true);
                }
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogUtils.tag("libin").i("init mLEScanner");
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                    scanSettings =new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    scanFilters = new ArrayList<> ();
                }
                messageQueue = new ArrayList<>();
                localAddress = new byte[6];
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    LogUtils.tag("libin").i("start SDK_INT < 21");
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
                else
                {
                    LogUtils.tag("libin").i("start SDK_INT >= 21");
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
                targetName = name;
                progressListener.onStartSuccess(operator);
                disconnecting = false;
            }
            catch(Exception e){
                e.printStackTrace();
                progressListener.onStartFailure(operator, 2);
            }
        }

        @Override
        public void bleClose() {
            LogUtils.tag("libin").i("bleClose");
            try{
                if(operator == 4)
                {
                    handleDisconnect(2);
                }
                // Closing leaves operator at 6, also after handleDisconnect has ended a link.
                initState((byte) 6,true);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    LogUtils.tag("libin").i("runnable stop SDK_INT < 21");
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
                else {
                    LogUtils.tag("libin").i("runnable stop SDK_INT >= 21");
                    bleScanner.stopScan(scanCallback);
                }

                progressListener.onStartSuccess(operator);
            }
            catch(Exception e){
                e.printStackTrace();
                progressListener.onStartFailure(operator, 2);
            }
        }

        @Override
        public byte bleGetOperator() {
            return operator;
        }

        @Override
        public void bleStartAdvertisementSimulate(String advertName) {
            LogUtils.i("bleStartAdvertisementSimulate");
            try {
                if(operator == 4)
                {
                    handleDisconnect(2);
                }
                operator = 0;
                // Starting again with the same callback while one advertisement runs fails with
                // ADVERTISE_FAILED_ALREADY_STARTED, so the old one is stopped first.
                bleCommMethod.bleStopAdvertisement();
                byte[] uuidData = new byte[16];
                byte[] uuidContent = advertName.getBytes();
                int copySize = Math.min(uuidContent.length, 16);
                LogUtils.d("device name len=" + uuidContent.length);
                System.arraycopy(uuidContent, 0, uuidData, 0, copySize);
                NetPdu netPdu = new NetPdu();
                netPdu.operation = 0;
                netPdu.uuid = uuidData;
                netPdu.linkId = sessionId;
                startSimulateAdvertising(netPdu, false, 0);
            }
            catch(Exception e){
                e.printStackTrace();
                progressListener.onStartFailure(operator,1);
            }
        }
        @Override
        public void bleStopAdvertisement() {
            LogUtils.d("bleStopAdvertisement");
            if (bleAdvertiser != null) {
                bleAdvertiser.stopAdvertising(advertiseCallback);
                bleAdvertiser = null;
            }
        }

        @Override
        public void bleStartConnect(String address ,byte [] local ,int timeout) {
            LogUtils.tag("libin").i("bleStartConnect");
            try{
                // A connect during transfer is refused with onStartFailure(1, 2).
                if(operator == 4)
                {
                    progressListener.onStartFailure((byte) 1, 2);
                }
                else {
                    // Starts the handshake as operator 1: the peer must answer with op 2 before
                    // the connect Timer fires.
                    operator = 1;
                    bleCommMethod.bleStopAdvertisement();
                    connectedAddress = address;
                    // uuid layout: bytes 0 to 5 the peer address parsed from hex, 6 to 11 the
                    // local address, 12 to 15 zero; local must hold at least 6 bytes.
                    byte[] remote_address = new byte[16];
                    System.arraycopy(local, 0, localAddress, 0, 6);
                    System.arraycopy(BeaconPacket.hexToBytes(address), 0, remote_address, 0, 6);
                    System.arraycopy(localAddress, 0, remote_address, 6, 6);
                    NetPdu netPdu = new NetPdu();
                    netPdu.operation = 1;
                    // Session id is the clock's milliseconds mod 10000 in two big-endian bytes: a
                    // time ending in 1234 ms gives 1234 = 0x04D2, so {0x04, 0xD2}.
                    short _id = (short) (System.currentTimeMillis() % 10000);
                    sessionId = new byte[]{(byte) (_id >> 8), (byte) _id};
                    netPdu.linkId = sessionId;
                    netPdu.uuid = remote_address;
                    startConnectTimer(timeout);
                    tickCount = 0;
                    // Watchdog limit in seconds for the transfer phase: under 2000 ms gives 5,
                    // otherwise twice the whole seconds, e.g. 3500 ms gives 2*3 = 6.
                    if(timeout < 2000)
                        connectTimeout = 5;
                    else
                        connectTimeout = 2*(timeout/1000);
                    LogUtils.i("random_id:" + BeaconPacket.bytesToHex(sessionId));
                    LogUtils.i("connect time out:" + connectTimeout);
                    // The request advertises unmasked until stopped; the connect Timer bounds the
                    // wait.
                    startConnectAdvertising(netPdu,false,0);
                    disconnecting = false;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                // On failure the state resets to 5 and code 1 is reported with operator 5.
                initState((byte) 5,true);
                progressListener.onStartFailure(operator,1);
                cancelConnectTimer();
            }
        }

        @Override
        public void bleDisConnect() {
            LogUtils.tag("libin").i("bleDisConnect");
            try{
                // A disconnect outside transfer is refused with onStartFailure(3, 2).
                if(operator != 4)
                {
                    LogUtils.w("no connection");
                    progressListener.onStartFailure((byte) 3, 2);
                }
                else {
                    // Makes the scan callbacks end the link at the peer's next op-0 beacon.
                    disconnecting = true;
                    bleCommMethod.bleStopAdvertisement();
                    byte[] remote_address = new byte[16];
                    NetPdu netPdu = new NetPdu();
                    netPdu.operation = 3;
                    netPdu.linkId = sessionId;
                    netPdu.uuid = remote_address;
                    // An op-3 frame with a zeroed 16-byte uuid is advertised masked; it is built
                    // before initState below zeroes localAddress, which the masking uses.
                    startConnectAdvertising(netPdu,true,0);
                    // oper 3 leaves operator at 4 and keeps connectedAddress but stops the
                    // watchdog; isStop false keeps the op-3 frame advertising.
                    initState((byte) 3,false);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                initState((byte) 5,true);
                progressListener.onStartFailure(operator,1);
            }
        }

        @Override
        public boolean bleSendMessage(byte[] message, byte msg_type) {
            RawData rawMessage;

            LogUtils.tag("libin").i("bleSendMessage");
            if(operator != 4)
            {
                LogUtils.w("no connection");
                progressListener.onStartFailure((byte) 4, 2);
                return false;
            }
            else {
                if(msg_type > 0x0F)
                    return false;
                else {
                    rawMessage = new RawData();
                    rawMessage.type = msg_type;
                    rawMessage.payload = message;
                    messageQueue.add(rawMessage);
                    pendingCount = messageQueue.size();
                }
            }
            return true;
        }
    };

    /**
     * Advertises the next transfer frame, always op 4 and masked: one queued message, or an empty
     * frame when the queue is empty. Called after the op-2 reply and after each accepted op-4
     * frame.
     */
    private void sendNextMessage(){
        byte controlByte;
        // A set sendPending means the previous call sent a queued message; the listener gets the
        // remaining queue size and the flag clears.
        if(this.sendPending){
            pendingCount = messageQueue.size();
            progressListener.onSendSta(pendingCount);
            this.sendPending = false;
        }
        LogUtils.i("ble_tran sn = "+ this.sn+" nesn = " + this.nesn + " sm = "+this.sm);
        if(messageQueue.size() == 0){
            try{
                byte[] oneMsg = new byte[16];
                NetPdu netPdu = new NetPdu();
                // Control byte: bit 0 sn, bit 1 nesn, bit 2 sm; e.g. sn 0, nesn 1, sm 0 gives
                // 0b010 = 2. sn then takes nesn's value.
                controlByte = (byte) ((sn << 0) | (nesn << 1) | (sm << 2));
                netPdu.setControl(controlByte);
                sn = nesn;
                netPdu.linkId = sessionId;
                netPdu.operation = 4;
                // Length byte 0 marks a frame with no payload.
                oneMsg[0] = 0;
                netPdu.uuid = oneMsg;
                startConnectAdvertising(netPdu,true,0);
            }
            catch(Exception e){
                e.printStackTrace();
                progressListener.onStartFailure(operator,2);
            }
        }
        else{
            try{
                // Set before advertising starts so onStartSuccess reports this send during
                // transfer.
                sendPending = true;
                RawData rawMessage = messageQueue.get(0);
                // The message leaves the queue before it is sent; if the copy or advertising
                // throws it is dropped and failure code 1 is reported.
                messageQueue.remove(0);
                byte[] oneMsg = new byte[16];
                oneMsg[0] = rawMessage.type;
                // type is both byte 0 and the copy length: type 5 with an 8-byte payload puts
                // payload[0..4] in bytes 1 to 5 and leaves 6 to 15 zero.
                System.arraycopy(rawMessage.payload,0,oneMsg,1,oneMsg[0]);
                NetPdu netPdu = new NetPdu();
                controlByte = (byte) ((sn << 0) | (nesn << 1)| (sm << 2));
                netPdu.setControl(controlByte);
                sn = nesn;
                netPdu.linkId = sessionId;
                netPdu.operation = 4;
                netPdu.uuid = oneMsg;
                startConnectAdvertising(netPdu,true,0);
            }
            catch(Exception e){
                e.printStackTrace();
                progressListener.onStartFailure(operator,1);

            }
        }
    }
}
