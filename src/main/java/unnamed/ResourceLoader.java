package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads named assets packed in /res<bank> files, using the index at the start of /res0.
 */
public final class ResourceLoader {

  // index of the packed resources, read from /res0
  private int entryCount;
  private String[] names;
  private byte[] banks;
  private short[] sizes;
  private int[] offsets;
  
  public ResourceLoader() {
     readIndex();
  }
  
  private void readIndex() {
    
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res0"));
      byte[] nameBytes = new byte[256];
      // Index layout: an unused short, a one-byte entry count (so at most 255 entries), then per
      // entry a length-prefixed name, a bank byte, a signed short size and an int offset.
      dis.readShort();
      entryCount = dis.readUnsignedByte();
      names = new String[entryCount];
      banks = new byte[entryCount];
      sizes = new short[entryCount];
      offsets = new int[entryCount];
      
      for (int i = 0; i < entryCount; i++) {
        int nameLen = dis.readUnsignedByte();
        dis.readFully(nameBytes, 0, nameLen);
        names[i] = new String(nameBytes, 0, nameLen);
        banks[i] = (byte) dis.readUnsignedByte();
        // Sizes are signed, so an entry must stay under 32768 bytes. A larger one reads as
        // negative, and readBytes then returns null.
        sizes[i] = dis.readShort();
        offsets[i] = dis.readInt();
      }
      dis.close();
      
    } 
    catch (Exception e) {
      // errors are ignored; entries not read stay empty
    }
  }

  // name --> index helper
  private int indexOf(String name) {
    for (int i = 0; i < entryCount; i++) {
      if (names[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }

  // reads one packed resource; null on failure
  public final byte[] readBytes(String resourceName) {
    try {
      // An unknown name gives -1, so the array lookup throws into the catch and null is returned.
      int idx = indexOf(resourceName);
      DataInputStream dis = 
          new DataInputStream(getClass().getResourceAsStream("/res" + banks[idx]));
      // skip and read may take fewer bytes than asked; a byte read a turn ends the skip at the end
      for (int left = offsets[idx]; left > 0; left--) {
        // E.g. for offset 100, a skip of 99 leaves 1, readByte takes it and the loop ends. A skip
        // of 0 still advances one byte per turn.
        left -= dis.skipBytes(left - 1);
        dis.readByte();
      }
      byte[] asset = new byte[sizes[idx]];
      dis.readFully(asset);
      dis.close();
      System.gc();
      return asset;
    } catch (Exception e) {
    }
    return null;
  }

  // decodes a packed image
  public final Image loadImage(String imageName) {
    byte[] bytes = readBytes(imageName);
    // A failed read leaves bytes null, so this throws NullPointerException instead of returning
    // null.
    return Image.createImage(bytes, 0, bytes.length);
  }
  
}
