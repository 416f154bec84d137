package app.game;

/**
 * A record with string and short fields. accessValue reads or writes one field by its index.
 */
public abstract interface StringTable
{
  public abstract short[] getShorts();

  public abstract String[] getStrings();

  public abstract int accessValue(int index, int value, String[] strs, boolean write);

  public abstract String describe();

  public abstract void setShorts(short[] values);

  public abstract void setStrings(String[] values);

  public abstract void load(int index);

  public abstract int getKind();

  public abstract int getCount();

  public abstract int getFlag();
}
