package app.game;

/**
 * The player. stats: 0/1 hp and max, 2/3 mp and max, 4 attack, 5 defence, 6/7 exp and next
 * level, 8-11 the four attributes, 12 unspent points, 13 spent points, 14 money, 15 level.
 */
public final class Party extends Actor {
	// stack count per bag slot, 1-9
	static int[] itemCounts;
	// six gear slots; a gear item's field 2 is its slot
	static StringTable[] equipped;
	// per skill: title and text
	static String[][] helpTexts = new String[4][2];
	StringTable[] bag = new StringTable[20];
	// per skill: [0] power, [1] mp cost, [2] effect animation, [3] unlocked, [6] level
	int[][] unlocks = new int[4][7];
	// ids of the consumables used by the two quick keys
	int[] quickItems = new int[2];

	Party(GameWorld world) {
		super(world, 0, 0);
		itemCounts = new int[bag.length];
		equipped = new StringTable[6];
	}

	/**
	 * With flag, a current value (hp or mp) stops at its maximum, the next stat. Enough exp
	 * raises the level and gives one point to spend.
	 */
	final void addStat(int value, int index, boolean flag) {
		stats[index] += value;
		if (flag && stats[index] > stats[index + 1]) {
			stats[index] = stats[index + 1];
		}
		if (index == 6 && stats[6] >= stats[7]) {
			stats[6] -= stats[7];
			stats[15]++;
			stats[12]++;
		}
	}

	/**
	 * One item leaves slot i; with use, a consumable restores hp (field 4) and mp (field 5).
	 */
	final void takeItem(int i, boolean use) {
		if (use && bag[i] instanceof Equipment) {
			addStat(bag[i].accessValue(4, 0, null, false), 0, true);
			addStat(bag[i].accessValue(5, 0, null, false), 2, true);
		}
		if (--itemCounts[i] <= 0) {
			bag[i] = null;
			itemCounts[i] = 0;
		}
	}

	final void applySlotAction(int quick, int i) {
		quickItems[quick] = bag[i].getCount();
	}

	/**
	 * Takes off the gear in slot into the bag.
	 */
	final void applyItem(int slot) {
		addBonus(equipped[slot], -1);
		addItem(equipped[slot]);
		equipped[slot] = null;
	}

	/**
	 * Wears bag item i in slot; the gear it replaces takes its place in the bag.
	 */
	final void useItemAt(int slot, int i) {
		StringTable old = equipped[slot];
		addBonus(old, -1);
		equipped[slot] = bag[i];
		addBonus(bag[i], 1);
		bag[i] = old;
		itemCounts[i] = old == null ? 0 : 1;
	}

	// gear adds field 4 to attack and fields 7-10 to the four attributes
	private void addBonus(StringTable item, int sign) {
		if (item != null) {
			stats[4] += sign * item.accessValue(4, 0, null, false);
			for (int k = 0; k < 4; k++) {
				stats[8 + k] += sign * item.accessValue(7 + k, 0, null, false);
			}
		}
	}

	final boolean isBagFull() {
		return findItem(0) < 0;
	}

	/**
	 * A consumable joins a stack of its own kind below 9; anything else takes the first free slot.
	 */
	final void addItem(StringTable item) {
		int slot = -1;
		for (int k = bag.length - 1; k >= 0; k--) {
			if (bag[k] == null) {
				slot = k;
			} else if (item instanceof Equipment && bag[k].getCount() == item.getCount() && itemCounts[k] < 9) {
				itemCounts[k]++;
				return;
			}
		}
		if (slot >= 0) {
			bag[slot] = item;
			itemCounts[slot] = 1;
		}
	}

	final boolean hasItems(int id1, int id2) {
		return findItem(id1) >= 0 && findItem(id2) >= 0;
	}

	/**
	 * The first bag slot holding id, or -1; id 0 finds the first free slot.
	 */
	final int findItem(int id) {
		for (int k = 0; k < bag.length; k++) {
			if (bag[k] == null ? id == 0 : bag[k].getCount() == id) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Dying is final, and a hit while invulnerable does not start the hurt row again; hurt leaves
	 * the player invulnerable for 10 ticks.
	 */
	final void setFacing(int dir, int mode) {
		if (state[10] == 3 || mode == 2 && state[14] > 0) {
			return;
		}
		state[9] = (byte) dir;
		state[10] = (byte) mode;
		state[7] = (byte) (dir + 4 * mode);
		state[6] = 0;
		if (mode == 2) {
			state[14] = 10;
		}
		if (state[12] == 2) {
			setFrame(state[7], state[6]);
		}
	}

	/**
	 * Walking, hurt and attack rows return to standing when they end; the dying row ends the
	 * player.
	 */
	final boolean perform(int event, boolean done) {
		if (done && state[10] == 3) {
			finish();
		} else if (done && state[10] != 0) {
			setFacing(state[9], 0);
		}
		return false;
	}

	final void takeDamage(int amount) {
		if (state[14] <= 0 && state[10] != 3) {
			super.takeDamage(amount);
			GameCanvas.playSound(false);
		}
	}
}
