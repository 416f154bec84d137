package app.game;

import java.util.Vector;

public final class ShopTable
	implements StringTable
{
	private short[] shortData = null;
	private String[] stringData = null;
	private int shortCount = 0;
	private int stringCount = 0;
	private static Vector entries = new Vector();

	public final short[] getShorts()
	{
		return shortData;
	}

	public final String[] getStrings()
	{
		return stringData;
	}

	public final int accessValue(int index, int value, String[] strs, boolean write)
	{
		// Indices below stringCount address strings, and the rest address shorts at index −
		// stringCount.
		if (index >= stringCount)
		{
			if (!write)
				return shortData[(index - stringCount)];
			shortData[(index - stringCount)] = ((short)value);
		}
		else {
			if (!write)
				strs[0] = stringData[index];
			else
				stringData[index] = strs[0];
		}
		return 0;
	}

	public static Vector getEntries()
	{
		return entries;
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
			stringData = new String[stringColumns];
		if (shortColumns > 0)
			shortData = new short[shortColumns];
		for (int column = 0; column < length; column++)
			if (GameCanvas.isStringField(entries, column)) {
				String[] strs = new String[1];
				strs[0] = "";
				GameCanvas.cellValue(entries, index, column, 0, strs, false);
				stringData[(stringCount++)] = strs[0];
			} else {
				shortData[(shortCount++)] = (short)GameCanvas.cellValue(entries, index, column, 0, null, false);
			}
		// The tag goes into the last short whatever that column held, so row 0 gets 1.
		shortData[(shortData.length - 1)] = ((short)(index + 1));
	}

	public final String describe() {
		String[] strs = new String[1];
		strs[0] = "";
		accessValue(0, 0, strs, false);
		// Field 12 is placed between the opening markup and the name from field 0.
		return new StringBuffer().append(CatMID.screen.markupString).append(accessValue(12, 0, null, false)).append(strs[0]).append(CatMID.screen.markupString).toString();
	}

	public final int getCount()
	{
		return accessValue(13, 0, null, false);
	}

	public final void setShorts(short[] values)
	{
		shortData = values;
	}

	public final void setStrings(String[] values)
	{
		stringData = values;
	}

	public final int getKind()
	{
		return accessValue(3, 0, null, false);
	}

	public final String toString()
	{
		// When field 10 is zero, it lists lines 1-4 of values[19] with "?" as each value.
		if (accessValue(10, 0, null, false) == 0) {
			return new StringBuffer().append(accessValue(4, 0, null, false) != 0 ? new StringBuffer().append(GameCanvas.takeLine(CatMID.screen.values[19], 0)).append(":").append(accessValue(4, 0, null, false)).append("，").toString() : "").append(GameCanvas.takeLine(CatMID.screen.values[19], 1)).append("?，").append(GameCanvas.takeLine(CatMID.screen.values[19], 2)).append("?，").append(GameCanvas.takeLine(CatMID.screen.values[19], 3)).append("?，").append(GameCanvas.takeLine(CatMID.screen.values[19], 4)).append("?").toString();
		}

		return new StringBuffer().append(accessValue(4, 0, null, false) != 0 ? new StringBuffer().append(GameCanvas.takeLine(CatMID.screen.values[19], 0)).append(":").append(accessValue(4, 0, null, false)).append("，").toString() : "").append(accessValue(7, 0, null, false) != 0 ? new StringBuffer().append(GameCanvas.takeLine(CatMID.screen.values[19], 1)).append("+").append(accessValue(7, 0, null, false)).append("，").toString() : "").append(accessValue(8, 0, null, false) != 0 ? new StringBuffer().append(GameCanvas.takeLine(CatMID.screen.values[19], 2)).append("+").append(accessValue(8, 0, null, false)).append("，").toString() : "").append(accessValue(9, 0, null, false) != 0 ? new StringBuffer().append(GameCanvas.takeLine(CatMID.screen.values[19], 3)).append("+").append(accessValue(9, 0, null, false)).append("，").toString() : "").append(accessValue(10, 0, null, false) != 0 ? new StringBuffer().append(GameCanvas.takeLine(CatMID.screen.values[19], 4)).append("+").append(accessValue(10, 0, null, false)).toString() : "").append("").toString();
	}

	public final int getFlag()
	{
		return accessValue(11, 0, null, false);
	}
}
