import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How the level rules of tools/make_levels.py end a company level in play: the player's shot takes
 * the last enemy (goal kind 0: victory, then the next level), the computer's shot takes the last own
 * unit (defeat, then retry), and a surrender. Units are taken off or weakened directly; the shots and
 * ends of turn go through the game. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndsTest {

	static GameScreen screen;

	@BeforeClass
	public static void startLevelOne() throws Exception {
		screen = GameHarness.startLevelOne();
	}

	@AfterClass
	public static void dropTheSave() throws Exception {
		GameHarness.dropSave("CompanyLevel");
	}

	@Test
	public void a_thePlayersShotTakesTheLastEnemyAndTheEndOfTurnWinsTheLevel() {
		GameHarness.takeOff(screen.units[3]);
		screen.units[2].health = 1;
		GameHarness.cursorTo(screen, 3, 1);
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 47);
		GameHarness.choose(screen, screen.weaponMenu, 1);
		assertTrue(GameHarness.waitFor(() -> screen.levels[0].phase == 10));
		GameHarness.nextTick(screen);
		assertEquals(70, screen.units[2].state);
		// Nothing left to aim at: the right soft key ends the turn
		assertEquals(50, screen.rightSoftKey);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 40);
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.toMap(screen);
		assertEquals(2, screen.levelNumber);
		assertEquals(3 + 3 + 1, screen.unitCount);
		// Reaching a level saves it and the options
		assertEquals(2, screen.savedLevel);
		assertEquals(2, screen.reachedLevel);
	}

	@Test
	public void b_theComputersShotTakesTheLastOwnUnitAndRetryStartsTheLevelAgain() {
		GameHarness.takeOff(screen.units[1]);
		GameHarness.takeOff(screen.units[2]);
		screen.units[0].health = 1;
		// The cheat bit of the computer's side: every shot rolls 6, so it cannot miss
		screen.levels[1].cheatFlags = 1;
		GameHarness.gameMenu(screen, 10);
		GameHarness.waitState(screen, 41);
		assertEquals(70, screen.units[0].state);
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 39);
		GameHarness.tap(screen, GameHarness.SOFT_LEFT);
		GameHarness.toMap(screen);
		assertEquals(2, screen.levelNumber);
		assertEquals(1, screen.roundNumber);
		assertEquals(0, screen.levels[1].cheatFlags);
		for (int i = 0; i < 3; i++) {
			assertEquals(4, screen.units[i].health);
			assertEquals(0, screen.units[i].state);
		}
	}

	@Test
	public void c_aConfirmedSurrenderLosesTheLevelAndLeavesToTheMainMenu() {
		GameHarness.gameMenu(screen, 17);
		GameHarness.waitState(screen, 42);
		GameHarness.tap(screen, GameHarness.SOFT_LEFT);
		GameHarness.waitState(screen, 41);
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 39);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 1);
		// No game to continue; the reached level can be started
		assertTrue(screen.mainMenu.hidden[0]);
		assertFalse(screen.mainMenu.hidden[2]);
	}
}
