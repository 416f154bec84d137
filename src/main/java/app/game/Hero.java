/*
 * Runs a hero actor that draws only from animation row 0 and resets to row 0, frame 0 whenever its
 * facing is set, whatever the arguments. update skips ticks while cooldown runs and attacks on
 * every tick after that. It advances the frame only on ticks allowed by the speed interval, and
 * calls finish when the cycle wraps. getStatValue picks its attack value from this actor's stats
 * or the world hero's, depending on mirrored.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor
{
  private boolean mirrored;
  private int cooldown = 0;
  private int level = 0;

  public Hero(GameWorld world, int x, int y, boolean mirrored)
  {
    super(world, x, y);
    this.mirrored = mirrored;
  }

  public final void setLevel(int level)
  {
    this.level = level;
  }

  final void draw(Graphics graphics, short[] clip)
  {
    // Hidden while the row is negative or the cooldown is positive.
    if ((state[7] < 0) || (cooldown > 0)) {
      return;
    }
    int x = pos[0] + world.offsets[6];
    int y = pos[1] + world.offsets[7];

    // The frame index is capped at the last frame of row 0.
    GameWorld.canvas.drawTileGroup(graphics, frames[0], x, y, Math.min(state[6], frames[0].length - 1), -1, clip);
  }

  final void setFacing(int dir, int mode)
  {
    state[9] = 0;
    state[10] = 0;
    effect = null;
    state[6] = 0;
    state[7] = 0;

    if (state[12] == 2)
      setFrame(state[7], state[6]);
  }

  public final boolean canAttack(Actor other)
  {
    return false;
  }

  final boolean update(int phase, int step)
  {
    // The post-decrement means a cooldown of 3 skips three ticks before the hero acts.
    if (cooldown-- > 0) {
      return false;
    }

    if ((state[7] < 0) || (frames == null)) {
      return false;
    }
    // The attack runs on every active tick, before the frame interval check.
    super.attack(mirrored, getStatValue(true, level));

    // advance the animation only every few ticks, depending on the speed setting
    // For example, a low nibble of 3 with scale 2 gives 6, so the frame advances on every sixth
    // tick. Below 2, it advances every tick.
    int interval = (speedCode & 0xF) * speedScale;
    if ((interval >= 2) && (world.timers[0] % interval != 0)) {
      return false;
    }
    int length = frames[state[7]].length;

    // The cycle runs for the longer of the current row and the active effect.
    if ((effect != null) && (length < effect.length)) {
      length = effect.length;
    }

    if (state[6] + 1 < length) {
      state[6] = ((byte)(state[6] + 1));
    }
    else {
      state[6] = 0;
      finish();
    }

    setFrame(state[7], state[6]);
    world.clear |= 1;

    return false;
  }

  public final int getStatValue(boolean withBonus, int index)
  {
    int value = 0;
    if (mirrored)
    {
      if (withBonus)
        value = world.hero.stats[4] + world.hero.stats[15] * world.hero.unlocks[index][6] * world.hero.unlocks[index][0];
      else {
        value = stats[4];
      }
    }
    else if (withBonus)
      value = stats[1] + world.hero.stats[5];
    else
    {
      value = stats[1];
    }
    return value;
  }
}
