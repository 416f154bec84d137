package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that moves on the map: the player, the enemies and the skill effects.
 * state: [4] stun count, [6] frame, [7] animation row (-1 none or finished), [9] direction (0
 * down, 1 right, 2 up, 3 left), [10] mode, [11] skipped turns, [12] 2 while the frame boxes are
 * live, [13] flash ticks, [14] invulnerable ticks. Rows of frames are dir + 4 * mode.
 */
public abstract class Actor {
	static short[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	// the attack box being tested
	static short[] clip = new short[4];
	GameWorld world;
	byte[] state = new byte[15];
	short[] pos;
	int[] stats = new int[16];
	short[][] frames;
	// a missile: its frame sequence, and x, y, direction, speed and distance travelled
	short[] effect;
	short[] effectPos;
	short[] bounds = new short[4];
	int speedCode;
	int speedScale = 1;
	boolean engaged;
	boolean active;
	int holdTime = -1;

	Actor(GameWorld world, int x, int y) {
		this.world = world;
		pos = new short[] { (short) x, (short) y };
	}

	/**
	 * bounds becomes the box of that frame at pos; a negative row clears it.
	 */
	final void setFrame(int row, int frame) {
		bounds = new short[4];
		if (row >= 0) {
			GameWorld.canvas.unionCellBounds(pos[0], pos[1], frames[row][frame], bounds, -1);
		}
	}

	final short[] getBox() {
		return new short[] { bounds[0], bounds[1], bounds[2], bounds[3] };
	}

	final void finish() {
		state[7] = -1;
	}

	/**
	 * Hits every live enemy, or the player, that overlaps this actor's box. A struck enemy turns
	 * hurt, or dying when its hp is gone, and its exp and money go to the player.
	 */
	void attack(boolean toEnemies, int damage) {
		clip = getBox();
		if (!toEnemies) {
			if (world.hero.canAttack(this) || GameCanvas.clipRect(clip, world.hero.getBox())) {
				world.hero.takeDamage(damage);
				world.hero.setFacing(world.hero.state[9], world.hero.stats[0] <= 0 ? 3 : 2);
			}
			return;
		}
		for (int i = 0; i < world.sceneObjects.size(); i++) {
			Actor e = (Actor) world.sceneObjects.elementAt(i);
			if (e.state[7] >= 0 && e.state[10] != 2 && e.state[10] != 3 && e.state[14] <= 0
					&& GameCanvas.clipRect(clip, e.getBox())) {
				e.takeDamage(damage);
				GameCanvas.playSound(true);
				if (e.stats[0] > 0) {
					e.setFacing(e.state[9], 2);
				} else {
					e.setFacing(e.state[9], 3);
					world.party.addStat(e.stats[6], 6, false);
					world.party.addStat(e.stats[14], 14, false);
				}
			}
		}
	}

	public int getStatValue(boolean withBonus, int index) {
		return stats[4];
	}

	/**
	 * True when the other actor's missile overlaps this actor.
	 */
	public boolean canAttack(Actor other) {
		if (other.effectPos == null) {
			return false;
		}
		short[] box = new short[4];
		GameWorld.canvas.unionCellBounds(other.effectPos[0], other.effectPos[1], other.effect[0], box, -1);
		return GameCanvas.clipRect(box, getBox());
	}

	abstract void setFacing(int dir, int mode);

	/**
	 * One tick: the missile flies, then every (speedCode & 0xF) * speedScale ticks the animation
	 * steps and perform runs, told whether the row has just ended.
	 */
	boolean update(int phase, int step) {
		if (state[13] > 0) {
			state[13]--;
		}
		if (state[14] > 0) {
			state[14]--;
		}
		if (effectPos != null) {
			effectPos[0] += directions[effectPos[2]][0] * effectPos[3];
			effectPos[1] += directions[effectPos[2]][1] * effectPos[3];
			effectPos[4] += effectPos[3];
			clip = new short[4];
			if (effectPos[4] > 100) {
				effect = null;
				effectPos = null;
			} else {
				attack(false, getStatValue(true, 0));
			}
		}
		if (state[7] < 0 || frames == null) {
			return false;
		}
		int i = (speedCode & 0xF) * speedScale;
		if (i >= 2 && world.timers[0] % i != 0) {
			return false;
		}
		boolean done = state[6] + 1 >= frames[state[7]].length;
		state[6] = (byte) (done ? 0 : state[6] + 1);
		setFrame(state[7], state[6]);
		clip = getBox();
		world.clear |= 1;
		return perform(phase, done);
	}

	boolean perform(int event, boolean done) {
		return false;
	}

	protected void act(int event) {
	}

	/**
	 * The current frame blinks while state[13] counts down; the missile is drawn on top.
	 */
	void draw(Graphics g, short[] clip) {
		if (state[7] >= 0 && (state[13] & 2) == 0) {
			GameWorld.canvas.drawTileGroup(g, frames[state[7]], pos[0] + world.offsets[6], pos[1] + world.offsets[7],
					state[6], -1, clip);
		}
		if (effectPos != null) {
			GameWorld.canvas.drawTileGroup(g, effect, effectPos[0] + world.offsets[6],
					effectPos[1] + world.offsets[7], effectPos[4], -1, clip);
		}
	}

	final int getFacing() {
		return state[9];
	}

	/**
	 * A dying actor stops targeting and attacking.
	 */
	final void clearTarget() {
		active = false;
		engaged = false;
	}

	/**
	 * With checked, a blocked tile or one off the map refuses the move.
	 */
	final boolean moveTo(int x, int y, boolean checked) {
		if (checked && world.isBlocked(x, y)) {
			return false;
		}
		pos[0] = (short) x;
		pos[1] = (short) y;
		if (state[12] == 2 && state[7] >= 0) {
			setFrame(state[7], state[6]);
		}
		return true;
	}

	/**
	 * Defence takes its share, but every hit costs at least 1.
	 */
	void takeDamage(int amount) {
		stats[0] = Math.max(0, stats[0] - Math.max(1, amount - stats[5]));
	}
}
