package unnamed;

public class ResourceEntry {

  /**
   * Bits of the offset short read by loadFiles; each set bit means a 2-byte field follows the
   * entry.
   */
  public static final byte OFF_ALPHA	= 0x04;
  public static final byte OFF_ANIM		= 0x10;
  public static final byte OFF_POSITION	= 0x08;


  public byte data[];				// file contents
  public byte flags;
  public short attributes;
  public int offset;
  public byte animFrames;
  public byte animDelay;
  public byte posX;
  public byte posY;

  public ResourceEntry(byte[] data)
  {
    this.data	= data;
  }

}
