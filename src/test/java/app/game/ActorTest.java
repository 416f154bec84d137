/*
 * Drives real combat through key taps and checks what it leaves behind: an enemy struck to death,
 * harm from an enemy only after a delay, a missile that hits once, and a skill that costs mp and
 * hurts. Each test starts a new game and uses placeEnemy, which keeps only the map's first enemy,
 * inactive, on the given tile.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ActorTest {
	@Test
	public void anEnemyStruckUntilItsHpIsGoneDiesAndIsRemoved() throws Exception {
		newGame();
		Enemy enemy = placeEnemy(33, 3, 0);
		int exp = hero().stats[6];
		int money = hero().stats[14];
		for (int i = 0; i < 40 && world().sceneObjects.contains(enemy); i++) {
			tap(FIRE);
			// While the enemy is in the hurt mode (2) it must still have hp; only the killing blow
			// puts it in mode 3.
			if (enemy.state[10] == 2) {
				assertTrue(enemy.stats[0] > 0);
			}
		}
		assertFalse(world().sceneObjects.contains(enemy));
		assertEquals(0, enemy.stats[0]);
		assertEquals(3, enemy.state[10]);
		// The kill pays the enemy's own exp (stat 6) and money (stat 14) to the hero.
		assertEquals(exp + enemy.stats[6], hero().stats[6]);
		assertEquals(money + enemy.stats[14], hero().stats[14]);
	}

	@Test
	public void anEnemyInReachHurtsTheHeroOnlyAfterTheGraceTime() throws Exception {
		newGame();
		placeEnemy(33, 3, 4);
		// For two seconds the enemy beside the hero does no harm, so hp still equals its maximum.
		Thread.sleep(2000);
		assertEquals(hero().stats[1], hero().stats[0]);
		waitFor(() -> hero().stats[0] < hero().stats[1]);
		assertEquals(1, hero().state[9]);
	}

	@Test
	public void aMissileThatMeetsTheHeroHitsOnceAndIsGone() throws Exception {
		newGame();
		Enemy enemy = placeEnemy(37, 3, 0);
		Thread.sleep(3100);
		paused(() -> {
			// The missile is set by hand, starting at the enemy's own position, while the game
			// thread does not tick.
			enemy.effect = enemy.frames[28];
			enemy.effectPos = new short[] { enemy.pos[0], enemy.pos[1], 3, 8, 0 };
		});
		waitFor(() -> enemy.effectPos == null);
		int hp = hero().stats[0];
		assertTrue(hp < hero().stats[1]);
		// Another second with no hp lost shows the missile was gone after its one hit.
		Thread.sleep(1000);
		assertEquals(hp, hero().stats[0]);
	}

	@Test
	public void aSkillEffectDamagesAnEnemyItOverlapsAndFinishes() throws Exception {
		newGame();
		Enemy enemy = placeEnemy(33, 3, 0);
		int mp = hero().stats[2];
		tap('1');
		assertEquals(mp - hero().unlocks[0][1], hero().stats[2]);
		// Once the first effect has ended the list is empty, so its size afterwards counts only
		// what each later key spawns.
		waitFor(() -> world().sceneEffects.isEmpty());
		assertTrue(enemy.stats[0] < enemy.stats[7]);
		tap('3');
		assertEquals(0, world().sceneEffects.size());
		tap('7');
		assertEquals(1, world().sceneEffects.size());
	}
}
