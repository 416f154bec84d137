/*
 * Keeps one shop good's record as two arrays, one of strings and one of shorts. initAll makes one
 * instance per record of the shared entries table, and each load copies its record column by
 * column through GameCanvas. The getters then read fields back through accessValue. At the end of
 * load, stringIndex equals the string column count, which is the boundary accessValue splits
 * indices on, so every read needs load first.
 */
package app.game;

import java.util.Vector;

/**
 * The shop's goods, stackable consumables. Same layout as ItemTable: fields 0 name and 1 text are
 * strings, then 2 icon, 3 price, 4 hp and 5 mp restored, and 6 the id.
 */
public final class Equipment
	implements StringTable
{
	private short[] shortValues = null;
	private String[] stringValues = null;
	private int shortIndex = 0;
	private int stringIndex = 0;
	/**
	 * Shared by every instance; the length of element 1, an int array, gives the column count that
	 * load walks.
	 */
	private static Vector entries = new Vector();
	static Equipment[] instances;

	public final short[] getShorts()
	{
		return shortValues;
	}

	public final String[] getStrings()
	{
		return stringValues;
	}

	/**
	 * Indices below the string count address strings; higher indices address shorts, offset by
	 * that count.
	 */
	public final int accessValue(int index, int value, String[] strs, boolean write)
	{
		// With two string columns, index 6 reads shortValues[4]. Strings pass through strs[0], and
		// every path except a short read returns 0.
		if (index >= stringIndex)
		{
			if (!write)
				return shortValues[index - stringIndex];
			shortValues[(index - stringIndex)] = ((short)value);
		}
		else {
			if (!write)
				strs[0] = stringValues[index];
			else
				stringValues[index] = strs[0];
		}
		return 0;
	}

	public static Vector getEntries()
	{
		return entries;
	}

	public static void initAll()
	{
		// The record count is (size - 2) / 2, so 8 entries give 3 instances.
		instances = new Equipment[(entries.size() - 2) / 2];

		for (int i = 0; i < instances.length; i++)
		{
			instances[i] = new Equipment();
			instances[i].load(i);
		}
	}

	public final void load(int index)
	{
		int shortColumns = 0;
		int stringColumns = 0;
		int length = ((int[])entries.elementAt(1)).length;

		for (int n = 0; n < length; n++)
			if (GameCanvas.isStringField(entries, n))
				stringColumns++;
			else
				shortColumns++;
		if (stringColumns > 0)
			stringValues = new String[stringColumns];
		if (shortColumns > 0)
			shortValues = new short[shortColumns];
		for (int column = 0; column < length; column++)
			if (GameCanvas.isStringField(entries, column)) {
				String[] strs = new String[1];
				strs[0] = "";
				GameCanvas.cellValue(entries, index, column, 0, strs, false);
				stringValues[(stringIndex++)] = strs[0];
			} else {
				shortValues[(shortIndex++)] = (short)GameCanvas.cellValue(entries, index, column, 0, null, false);
			}
		// Consumable tags carry 0x1000: index 0 gives 0x1001, kind 1 in createObject.
		shortValues[(shortValues.length - 1)] = ((short)(0x1000 + index + 1));
	}

	public final String describe() {
		String[] strs = new String[1];
		accessValue(0, 0, strs, false);
		// The name (field 0), set between two copies of the screen's markup string, with 0 after
		// the first copy.
		return new StringBuffer().append(CatMID.screen.markupString).append(0).append(strs[0]).append(CatMID.screen.markupString).toString();
	}

	public final int getCount()
	{
		// With two string columns this reads shortValues[4], the last short, which load overwrites
		// with the tag.
		return accessValue(6, 0, null, false);
	}

	public final void setShorts(short[] values)
	{
		shortValues = values;
	}

	public final void setStrings(String[] values)
	{
		stringValues = values;
	}

	public final String toString()
	{
		String[] strs = new String[1];
		accessValue(1, 0, strs, false);
		return strs[0];
	}

	public final int getKind()
	{
		return accessValue(2, 0, null, false);
	}

	public final int getFlag()
	{
		return accessValue(3, 0, null, false);
	}
}
