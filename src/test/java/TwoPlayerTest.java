import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two players on map 1 (level11: side 0 on rows 9-10, side 1 on rows 1-2): both sides are Levels
 * played by keys, with a hand-over (35) between turns; save and load; the end (43). The tests run in
 * name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {

	static final int FIRE = GameHarness.FIRE;
	static GameScreen screen;

	@BeforeClass
	public static void startMapOne() throws Exception {
		screen = GameHarness.startKeepingOptions();
		newGame();
	}

	@AfterClass
	public static void dropTheSave() throws Exception {
		GameHarness.dropSave("MultiPlLevel");
	}

	@Test
	public void a_eachPlayerMovesByKeysAndHandsTheTurnOver() {
		assertTrue(screen.twoPlayerMode);
		assertFalse(screen.levels[1] instanceof Barracks);
		for (int turn = 0; turn < 2; turn++) {
			int side = screen.activeSide;
			assertEquals(side, screen.humanSide);
			// The side's unit walks two cells toward the middle
			Actor u = screen.units[screen.levels[side].selected];
			int x = u.tileX, y = u.tileY + (side == 0 ? -2 : 2);
			for (int i = 0; i < 2; i++) {
				GameHarness.tap(screen, side == 0 ? GameHarness.UP : GameHarness.DOWN);
				GameHarness.waitFor(() -> screen.cursorMoveFlags == 0);
			}
			GameHarness.tap(screen, FIRE);
			assertTrue(GameHarness.waitFor(() -> screen.levels[side].phase == 10));
			assertEquals(x * 100 + y, u.tileX * 100 + u.tileY);
			GameHarness.gameMenu(screen, 10);
			// No objectives in this mode
			assertTrue(screen.inGameMenu.hidden[12 - 9]);
			GameHarness.waitState(screen, 35);
			assertEquals(1 - side, screen.activeSide);
			toMap();
		}
	}

	static String saved;

	@Test
	public void b_aSavedGameLoadsBackAtTheSameTurn() throws Exception {
		GameHarness.gameMenu(screen, 14);
		toMap();
		saved = GameHarness.turn(screen);
		// A new game in between: the load must bring back the saved turn
		GameHarness.gameMenu(screen, 16);
		GameHarness.waitState(screen, 1);
		newGame();
		GameHarness.quitAndLoad(screen, 28);
		toMap();
		assertEquals(saved, GameHarness.turn(screen));
	}

	@Test
	public void c_aPassWithTheLastUnitOfTheRoundStartsTheNextRound() {
		// One unit a side: the side's selected unit, and the other side's next unit
		int a = screen.activeSide;
		Level own = screen.levels[a], other = screen.levels[1 - a];
		int keep = other.nextUnit(-1);
		for (int i = 0; i < 6; i++) {
			if (i != own.selected && i != keep) {
				GameHarness.takeOff(screen.units[i]);
			}
		}
		GameHarness.gameMenu(screen, 10);
		GameHarness.waitState(screen, 35);
		toMap();
		assertEquals(50, screen.rightSoftKey);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor(() -> screen.state != 5));
		assertEquals(52, screen.state);
	}

	@Test
	public void d_aSurrenderEndsTheGameForTheOtherPlayer() {
		toMap();
		int side = screen.activeSide;
		GameHarness.gameMenu(screen, 17);
		GameHarness.waitState(screen, 42);
		GameHarness.tap(screen, GameHarness.SOFT_LEFT);
		GameHarness.waitState(screen, 43);
		assertEquals(side == 0 ? 122 : 121, screen.messageId);
		GameHarness.tap(screen, FIRE);
		GameHarness.waitState(screen, 1);
		assertTrue("no game to continue", screen.mainMenu.hidden[0]);
	}

	// From the main menu: new game, two players, the first map, on to the map
	private static void newGame() {
		GameHarness.choose(screen, screen.mainMenu, 20);
		GameHarness.waitState(screen, 24);
		GameHarness.choose(screen, screen.gameTypeMenu, 28);
		GameHarness.waitState(screen, 51);
		GameHarness.choose(screen, screen.twoPlayerMapMenu, 56);
		toMap();
	}

	// Skips the briefing, round, hand-over and text screens with fire until the map shows
	private static void toMap() {
		long end = System.currentTimeMillis() + 30000;
		while (screen.state != 5 && System.currentTimeMillis() < end) {
			int s = screen.state;
			if (s == 33 || s == 35 || s == 50 || s == 52 || s == 29) {
				GameHarness.tap(screen, FIRE);
			}
			GameHarness.sleep(20);
		}
		assertEquals(5, screen.state);
	}
}
