/*
 * Holds one loaded file's bytes and, for packs with pixel info, its flags, offset bits and the
 * optional collision, frame-time and pickup values.
 */
package unnamed;

public class ResourceEntry {

  public static final byte OFF_FRAME_TIME	= 0x04;
  public static final byte OFF_COLLISION		= 0x10;
  public static final byte OFF_PICKUP	= 0x08;


  public byte data[];				// file contents
  public byte flags;
  public short frameTime;
  public int offset;
  public byte collisionShape;
  public byte collisionSize;
  public byte pickupKind;
  public byte pickupValue;

  public ResourceEntry(byte[] data)
  {
    this.data	= data;
  }

}
