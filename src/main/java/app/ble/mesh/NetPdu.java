/*
 * Carries the decoded content of a mesh advertisement: uuid, linkId, operation and control bits,
 * plus the sender address. fromBeacon unmasks a BeaconPacket when its SM bit is set, filters it by
 * sender address and link id, and copies the surviving fields into a new NetPdu.
 * BeaconPacket.netPduToBeacon performs the reverse step, and both classes move between components
 * as Parcelables.
 */
package app.ble.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import com.apkfuns.logutils.LogUtils;

import java.util.Arrays;

public class NetPdu implements Parcelable {

    public String sourceAddress;
    public String address;
    public byte control; /* b2 SM, b1 NESN, b0 SN */
    public byte[] linkId;
    public byte operation;
    public byte[] uuid;
    /**
     * Stored as int, unlike the byte txPower of BeaconPacket; fromBeacon leaves it at 0.
     */
    public int txPower;

    public NetPdu()
    {
        linkId = new byte[2];
        uuid = new byte[16];
    }

    /**
     * Reads in the same order writeToParcel writes; the two must change together.
     */
    public NetPdu(Parcel in) {
        sourceAddress = in.readString();
        address = in.readString();
        control = in.readByte();
        linkId = in.createByteArray();
        operation = in.readByte();
        uuid = in.createByteArray();
        txPower = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceAddress);
        dest.writeString(address);
        dest.writeByte(control);
        dest.writeByteArray(linkId);
        dest.writeByte(operation);
        dest.writeByteArray(uuid);
        dest.writeInt(txPower);
    }

    public static final Creator<NetPdu> CREATOR = new Creator<NetPdu>() {
        @Override
        public NetPdu[] newArray(int size) {
            return new NetPdu[size];
        }

        @Override
        public NetPdu createFromParcel(Parcel in) {
            return new NetPdu(in);
        }
    };

    /**
     * Returns null when the packet fails the address or link-id check, otherwise a new NetPdu
     * holding copies of the fields.
     */
    public static NetPdu fromBeacon(BeaconPacket beaconPacket, byte[] linkId, byte[] key, String filterAddr)
    {
        // 还原
        if (((beaconPacket.control >> 2) & 0x01) == 1)
        {
            // Unmasks in place on the passed packet with the offsets netPduToBeacon used: uuid[i]
            // with key[i%6], linkId with key[4] and key[5] (positions 16, 17), operation with
            // key[0] (position 18); passing the same packet twice would mask it again.
            for (int i=0; i<16; i++)
            {
                beaconPacket.uuid[i] ^= key[i%6];
            }

            beaconPacket.linkId[0] ^= key[4];
            beaconPacket.linkId[1] ^= key[5];
            beaconPacket.operation ^= key[0];
        }

        LogUtils.d("rev link_id=%s con_link_id=%s rev_addr=%s con_addr=%s",BeaconPacket.bytesToHex(beaconPacket.linkId), BeaconPacket.bytesToHex(linkId), beaconPacket.address, filterAddr);

        // With a filter address, the sender must match exactly and linkId may equal either the
        // caller's id or the fixed pair {83, 83}; without one, only the caller's id passes.
        if (filterAddr != null) // 指定则判断地址
        {
            if (!filterAddr.equals(beaconPacket.address)) // 校验地址
            {
                return null;
            }

            byte[] rspLinkId = new byte[2];
            rspLinkId[0] = 83;
            rspLinkId[1] = 83;

            if (!Arrays.equals(beaconPacket.linkId, linkId) && !Arrays.equals(beaconPacket.linkId, rspLinkId))  // 校验链接id
            {
                return null;
            }
        }
        else { // 判断链接id
            if (!Arrays.equals(beaconPacket.linkId, linkId))  // 校验链接id
            {
                return null;
            }
        }

        // Arrays are copied, not shared; sourceAddress and txPower keep their defaults.
        NetPdu netPdu = new NetPdu();
        netPdu.control = beaconPacket.control;
        netPdu.operation = beaconPacket.operation;
        System.arraycopy(beaconPacket.linkId, 0, netPdu.linkId, 0, 2);
        System.arraycopy(beaconPacket.uuid, 0, netPdu.uuid, 0, 16);
        netPdu.address = beaconPacket.address;

        LogUtils.d("netpdu uuid=%s link_id=%s oper=%d sn=%d nesn=%d sm=%d tx_power=%d",
                BeaconPacket.bytesToHex(netPdu.uuid),
                BeaconPacket.bytesToHex(netPdu.linkId),
                netPdu.operation,
                (byte)((netPdu.control >> 0) & 0x01),
                (byte)((netPdu.control >> 1) & 0x01),
                (byte)((netPdu.control >> 2) & 0x01),
                beaconPacket.txPower);

        return netPdu;
    }

    public void setControl(byte control)
    {
        this.control = control;
    }
}
