/*
 * Runs as the MIDlet that creates one GameCanvas, shows it, and passes pause and resume to it as
 * hide and show notifications. It also holds the localized text tables, each read from a resource
 * whose name is built from the language code and the table name. getString turns an id into a
 * table and entry and loads that table when needed. loadResource reads a size header, then the
 * payload, and decodes each entry with readString through langData, which is set only while a load
 * runs. loadAll loads or drops each table according to loadModes and the loaded flags.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
  /**
   * Set by the constructor so other classes can reach the running MIDlet.
   */
  static CatMID instance;
  /**
   * Created on the first startApp and reused on every resume, so the game state survives a pause.
   */
  public static GameCanvas screen;

  /**
   * A table's position here is its table number in getString ids, and it is also the middle part
   * of its resource file name.
   */
  private String[] resourceNames = { "SMS", "MAIN" };
  /**
   * A null row means the table is not loaded; an empty array means a load came up short.
   */
  private String[][] strings = new String[resourceNames.length][];
  private String language = "EN";
  /**
   * Points at the current table's payload only while loadResource runs; the finally block resets
   * it to null.
   */
  private byte[] langData;
  /**
   * readString returns a fixed placeholder for every entry while this is zero.
   */
  private byte encoding = 1;
  /**
   * In loadAll, mode 1 loads a missing table outright, other nonzero modes load it only when its
   * loaded flag is set, and mode 0 never loads it.
   */
  private int[] loadModes = { 1, 1 };
  private boolean[] loaded = new boolean[resourceNames.length];

  public CatMID()
  {
    instance = this;
  }

  public void startApp()
  {
    if (screen == null)
      screen = new GameCanvas();
    Display.getDisplay(this).setCurrent(screen);
    // showNotify is called directly after the screen is made current, and pauseApp calls
    // hideNotify the same way.
    screen.showNotify();
  }

  public void pauseApp()
  {
    screen.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public final String getString(int i)
  {
    // The high 16 bits of i pick the table and the low 16 bits its entry, so 65538 is entry 2 of
    // the MAIN table, loaded on demand. If either is missing, a fixed marker string plus that
    // index is returned, or "null".
    int table = i >> 16;
    int entry = i & 0xFFFF;
    // The bound check keeps loadResource from indexing past resourceNames.
    if (table < strings.length && strings[table] == null)
      loadResource(table);
    String str = table >= strings.length ? new StringBuffer().append("\u6570\u7ec4\u4e0b\u6807\u8d8a\u754c").append(table).toString() : strings[table] == null ? "null" : entry >= strings[table].length ? new StringBuffer().append("\u6570\u7ec4\u4e0b\u6807\u8d8a\u754c").append(entry).toString() : strings[table][entry] == null ? "null" : strings[table][entry];
    for (int j = 0; j < strings.length; j++)
      strings[j] = null;
    return str;
  }

  private int loadResource(int index)
  {
    InputStream stream = null;
    try
    {
      // With the defaults this builds "/EN.MAIN.lng" for table 1.
      String str = new StringBuffer().append("/").append(language).append(".").append(resourceNames[index]).append(".").append("lng").toString();

      stream = getClass().getResourceAsStream(str);

      if (stream == null)
      {
        // The table stays null, so a later getString or loadAll tries again.
        return -1;
      }

      byte[] header = new byte[2];
      stream.read(header, 0, header.length);

      // little-endian total size, including the two header bytes
      int size = ((header[1] & 0xFF) << 8 | header[0] & 0xFF) - 2;

      // Negative when the header value is below 2, the size of the header itself.
      if (size < 0)
      {
        return -1;
      }

      byte[] data = new byte[size];
      // The stream may deliver the data in several chunks. On a short read the table becomes an
      // empty array rather than null, so loadAll treats it as already loaded.
      int n = 0;
      int r;
      while (n < size && (r = stream.read(data, n, size - n)) > 0)
        n += r;
      if (n != size)
      {
        strings[index] = new String[0];
        return -1;
      }

      // Byte 0 of the payload selects the encoding, and bytes 1 and 2 give the entry count, low
      // byte first.
      int count = (data[2] & 0xFF) << 8 | data[1] & 0xFF;

      // readString reads from this field, so it must be set before the decoding loop.
      langData = data;
      strings[index] = new String[count];

      for (int k = 0; k < count; k++)
      {
        strings[index][k] = readString(k);

        if (index == 0)
        {
          // replace each "$" placeholder (two chars) with one of the first entries
          StringBuffer buffer = new StringBuffer();
          int m = 0;
          int p = 0;
          // The first "$" gets entry 0, the second entry 2 and the third entry 1.
          int[] order = { 0, 2, 1 };
          int next = 0;

          while (-1 != (m = strings[index][k].indexOf("$", m)))
          {
            buffer.append(strings[index][k].substring(p, m));
            buffer.append(strings[index][order[next]]);
            // The placeholder is two characters long, so copying resumes two past the "$".
            p = m + 2;
            m++;
            next++;
          }
          buffer.append(strings[index][k].substring(p));
          strings[index][k] = buffer.toString();
        }
      }

      return 0;
    }
    catch (Exception e)
    {
      // Any exception also reports success, and the table keeps whatever entries were filled
      // before it.
      return 0;
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (Exception e)
      {
      }

      // Clearing the payload here lets it be collected once the table holds its decoded strings.
      langData = null;
    }
  }

  private String readString(int index)
  {
    String str = "";
    if (encoding == 0)
    {
      return "null_3"; }
    // The offset table starts at byte 3, so entry k's start is the 16-bit value at 2k+3 and its
    // end is the one at 2k+5, the next entry's start. For entry 0, pair is 2, the start comes from
    // bytes 3 and 4, and the end from bytes 5 and 6.
    int pair = index + 1 << 1;
    if (pair < 0 || pair >= langData.length) {
      return str;
    }
    int end = (langData[pair + 4] & 0xFF) << 8 | langData[pair + 3] & 0xFF;
    int start = (langData[pair + 2] & 0xFF) << 8 | langData[pair + 1] & 0xFF;
    if (start >= langData.length) {
      return str;
    }
    byte[] bytes = new byte[end - start];
    System.arraycopy(langData, start, bytes, 0, bytes.length);
    // first byte of the table selects the text encoding
    switch (langData[0])
    {
    case 0:
      // Mode 0 decodes with the platform's default charset.
      str = new String(bytes, 0, bytes.length).replace('\r', '\n');
      break;
    case 1:
      StringBuffer buffer = new StringBuffer(bytes.length / 2);
      // Mode 1 takes 16-bit little-endian characters, and an odd trailing byte is dropped.
      for (int m = 0; m < bytes.length - 1; m += 2)
        buffer.append((char)((bytes[m + 1] & 0xFF) << 8 | bytes[m] & 0xFF));
      str = buffer.toString().replace('\r', '\n');
      break;
    case 2:
      // Mode 2 adds the two-byte big-endian length that readUTF expects, and a decoding error
      // leaves the empty string.
      byte[] utfBytes = new byte[bytes.length + 2];
      utfBytes[0] = (byte)(bytes.length >>> 8);
      utfBytes[1] = (byte)bytes.length;
      System.arraycopy(bytes, 0, utfBytes, 2, bytes.length);
      try {
        str = new DataInputStream(new ByteArrayInputStream(utfBytes)).readUTF().replace('\r', '\n');
      }
      catch (Exception e) {
      }
    }
    return str;
  }

  /**
   * Walks the tables in order and stops at the first load that returns -1, leaving later tables
   * untouched. A table already present is kept when its mode is 1 or its loaded flag is set;
   * otherwise it is dropped.
   */
  public final int loadAll()
  {
    int result = 0;
    for (int j = 0; j < resourceNames.length; j++)
      if (strings[j] == null)
      {
        if (loadModes[j] == 1)
        {
          if (loadResource(j) == -1)
          {
            result = -1;
            break;
          }
        }
        else if ((loadModes[j] != 0) && (loaded[j]))
        {
          if (loadResource(j) == -1)
          {
            result = -1;
            break;
          }
        }
      }
      else if ((loadModes[j] == 1) || (loaded[j]))
      {
        continue;
      }
      else
      {
        strings[j] = null;
      }

    return result;
  }
}
