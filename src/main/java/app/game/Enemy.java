/*
 * Drives an enemy with the state bytes it inherits from Actor: state[9] holds the direction,
 * state[10] the mode, and state[7] and state[6] the animation row and frame. act makes one
 * decision per call, picking a mode through setFacing. perform is called each step with a done
 * flag and moves the current mode on, often calling act again when an animation ends. seekTarget
 * decides whether the hero is in reach. It either sweeps the attack row's frames against the
 * hero's box or checks two distance bands. attack applies randomized damage to the hero and sets
 * the hero's reaction mode.
 */
package app.game;

public final class Enemy extends Actor {

    public Enemy(GameWorld world, int x, int y) {
        super(world, x, y);
    }

    /**
     * The direction written to state[9] is not restored on any path, so a failed probe still turns
     * the enemy.
     */
    public final boolean seekTarget(Actor target, int dir, boolean adjacent) {
        byte savedRow = this.state[7];
        byte savedFrame = this.state[6];
        this.state[9] = ((byte) dir);
        this.state[7] = ((byte) (16 + dir));
        this.state[6] = 0;
        boolean found = false;
        // An immune target is refused with the saved frame indices restored.
        if (target.state[14] > 0) {
            state[7] = savedRow;
            state[6] = savedFrame;
            return false;
        }
        if (!adjacent) {
            // Steps through each frame of the attack row and stops at the first whose bounds
            // overlap the target's box.
            for (int frame = 0; frame < frames[state[7]].length; frame++) {
                setFrame(state[7], frame);
                found = GameCanvas.clipRect(bounds, target.getBox());
                if (found)
                    break;
            }

            setFrame(-1, state[6]);
            state[7] = savedRow;
            state[6] = savedFrame;
        } else if (effect == null) {
            // There are two bands: dx under 12 with dy under 100, or dx under 100 with dy under
            // 25. For example, dx 10 and dy 80 hits the first, and dx 90 and dy 20 hits the
            // second.
            found = ((Math.abs(pos[0] - target.pos[0]) < 12) && (Math.abs(pos[1] - target.pos[1]) < 100)) || ((Math.abs(pos[0] - target.pos[0]) < 100) && (Math.abs(pos[1] - target.pos[1]) < 25));

            if (found) {
                // The horizontal band wins when both hold. The result is 3 when the enemy is right
                // of the target and 1 when left; otherwise 2 when the enemy is below and 0 when
                // above.
                if ((Math.abs(pos[0] - target.pos[0]) < 100) && (Math.abs(pos[1] - target.pos[1]) < 25)) {
                    if (pos[0] - target.pos[0] > 0)
                        state[9] = 3;
                    else
                        state[9] = 1;
                } else if (pos[1] - target.pos[1] > 0)
                    state[9] = 2;
                else
                    state[9] = 0;

                // In this branch the attack row is kept rather than restored.
                state[7] = (byte) (16 + state[9]);
            }
        } else {
            found = false;
        }

        // A hit counts only while engaged is true, and perform's mode 5 clears that flag for the
        // duration of its attack.
        if ((engaged) && (found))
            return true;
        return false;
    }

    final void setFacing(int dir, int mode) {
        state[9] = (byte) dir;
        state[10] = (byte) mode;
        if (frames == null) {
            state[7] = -1;
        } else {
            state[6] = 0;
            if (state[10] != 9) {
                // The row is direction + directions.length × mode. Mode 9 instead reuses the mode
                // 1 rows.
                state[7] = ((byte) (state[9] + Actor.directions.length * state[10]));
                if (state[12] == 2)
                    setFrame(state[7], state[6]);
            } else {
                state[7] = ((byte) (state[9] + Actor.directions.length));
            }
            // Mode 2 starts holdTime at 0; every other mode sets it to -1.
            if (mode == 2)
                holdTime = 0;
            else
                holdTime = -1;
            if ((state[10] == 2) || (state[10] == 3))
                state[13] = 20;
        }

        // This runs even when frames is null, so mode 3 always clears the target.
        if (state[10] == 3)
            clearTarget();
    }

    protected final void act(int event) {
        if (frames == null) {
            return;
        }
        switch (event) {
            case 0:
                setFacing(state[9], 0);
                return;
        }

        if (active) {
            // While state[11] is positive, each call only counts it down and makes no decision.
            if (state[11] > 0) {
                state[11] = ((byte) (state[11] - 1));
                return;
            }

            // The close-range check runs first and goes straight to mode 5 when no effect is
            // active.
            if ((effect == null) && (seekTarget(world.hero, state[9], true))) {
                setFacing(state[9], 5);
                return;
            }

            if (world.random(100) < 50) {
                // below 30% health the enemy switches to the mode 5 attack
                boolean lowHealth = stats[0] * 100 / stats[7] < 30;

                if ((effect == null) && lowHealth) {
                    // Turns to the direction opposite the hero's, (hero direction + 2) mod 4.
                    setFacing((world.hero.state[9] + 2) % 4, 5);
                } else {
                    // If the sweep misses, the mode and row stay as they were.
                    if (seekTarget(world.hero, state[9], false))
                        setFacing(state[9], 4);
                }
            } else {
                setFacing(state[9], 1);
            }
        }
    }

    /**
     * Always returns false.
     */
    final boolean perform(int event, boolean done) {
        switch (state[10]) {
            case 0:
                // state[4] counts down once per call. When the animation ends the enemy waits in
                // mode 9 until it reaches zero, then acts.
                if (state[4] > 0) {
                    state[4] = ((byte) (state[4] - 1));
                }
                if (done) {
                    if (state[4] > 0)
                        setFacing(state[9], 9);
                    else if (event > 0)
                        act(event);
                }
                break;
            case 1:
                if ((done) && (event != 0)) {
                    // Moves one world step from the hero on the side given by getFacing and turns
                    // back toward the hero, facing (facing + 2) mod 4.
                    switch (getFacing()) {
                        case 0:
                            state[9] = 2;
                            moveTo(world.hero.pos[0], world.hero.pos[1] + world.step[1], false);
                            break;
                        case 1:
                            state[9] = 3;
                            moveTo(world.hero.pos[0] + world.step[0], world.hero.pos[1], false);
                            break;
                        case 2:
                            state[9] = 0;
                            moveTo(world.hero.pos[0], world.hero.pos[1] - world.step[1], false);
                            break;
                        case 3:
                            state[9] = 1;
                            moveTo(world.hero.pos[0] - world.step[0], world.hero.pos[1], false);
                    }

                    setFacing(state[9], 6);
                    world.clear |= 2;
                }
                break;

            case 2:
                if (done) {
                    setFacing(state[9], 0);

                    // A positive state[14] makes seekTarget refuse this enemy as a target.
                    state[14] = 10;

                    act(event);
                }

                break;
            case 3:
                if (done)
                    finish();
                break;
            case 4:
                attack(false, getStatValue(true, 0));
                if (done)
                    act(event);
                break;
            case 5:
                // engaged stays false through the act call below, so any seekTarget that act makes
                // during this step returns false.
                engaged = false;
                attack(false, getStatValue(true, 0));

                if (done) {
                    // The projectile effect uses frames[28] and starts at the enemy's position
                    // with its direction, then 8 and 0.
                    effect = frames[28];
                    effectPos = new short[5];
                    effectPos[0] = pos[0];
                    effectPos[1] = pos[1];
                    effectPos[2] = state[9];
                    effectPos[3] = 8;
                    effectPos[4] = 0;

                    act(event);

                    engaged = true;
                }

                break;
            case 6:
                if ((done) && (event != 0)) {
                    act(event);
                }

                break;
            case 9:
                if (state[4] > 0)
                    state[4] = ((byte) (state[4] - 1));
                else {
                    setFacing(state[9], 0);
                }
        }

        return false;
    }

    final void attack(boolean mirrored, int damage) {
        // Nothing happens until getElapsed(4) exceeds 3000.
        if (SaveSlot.getElapsed(4) <= 3000L) {
            return;
        }
        if ((world.hero.canAttack(this)) || (GameCanvas.clipRect(Actor.clip, world.hero.getBox()))) {
            // Damage is scaled by a random percent between 80 and 120, so 50 with a roll of 90
            // gives 45.
            world.hero.takeDamage(damage * world.randomRange(80, 120) / 100);
            effect = null;
            effectPos = null;
            // A hit consumes the effect and replaces the shared clip box with an all-zero one.
            Actor.clip = new short[4];

            if (world.hero.stats[0] <= 0) {
                world.hero.setFacing(world.hero.state[9], 3);
            } else {
                world.hero.setFacing(world.hero.state[9], 2);
                // The direction is written after setFacing, which may itself set state[9], and
                // points opposite the enemy's.
                world.hero.state[9] = ((byte) ((this.state[9] + 2) % 4));
            }
        }
    }
}
