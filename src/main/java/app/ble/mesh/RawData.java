/*
 * Holds a one-byte type with a payload byte array, nothing more.
 */
package app.ble.mesh;

public class RawData {

    public byte type;
    public byte[] payload;
}
