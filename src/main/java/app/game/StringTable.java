/*
 * Defines the field access shared by ItemTable and ShopTable, whose rows keep strings and shorts
 * in separate arrays and report a kind, count and flag.
 */
package app.game;

public interface StringTable
{
  public short[] getShorts();

  public String[] getStrings();

  public int accessValue(int index, int value, String[] strs, boolean write);

  public String describe();

  public void setShorts(short[] values);

  public void setStrings(String[] values);

  public void load(int index);

  public int getKind();

  public int getCount();

  public int getFlag();
}
