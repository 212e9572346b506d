/*
 * Drives a company game on level 1 through key taps and reads GameScreen, Level and Actor fields
 * after each step. Every test uses the one screen from startLevelOne and builds on the tests
 * before it: c walks unit 1 into reach of the enemies that d and e aim at, f fires the shot that
 * g's computer turn follows, and h saves the turn into saved, which i compares after a load.
 * dropTheSave then puts the options record back and deletes the save store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 played by keys against the computer (Level and Barracks through GameScreen): the player's
 * turn, the computer's answer, a round, the game menu, save and load. The tests run in name order
 * on one game; side 0 is units 0 (2, 9) and 1 (5, 9), side 1 units 2 (3, 1) and 3 (6, 2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompanyTurnsTest {

	static final int FIRE = GameHarness.FIRE, RIGHT_SOFT = GameHarness.SOFT_RIGHT;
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
	public void a_nextUnitKeyCyclesTheUnitsThatHaveNotActed() {
		assertEquals(0, screen.levels[0].selected);
		// 43 is the next-unit label; each tap selects the next unit that has not acted and moves
		// the cursor to its tile, wrapping from unit 1 back to unit 0.
		assertEquals(43, screen.rightSoftKey);
		GameHarness.tap(screen, RIGHT_SOFT);
		assertEquals(1, screen.levels[0].selected);
		GameHarness.assertCursor(screen, 5, 9);
		GameHarness.tap(screen, RIGHT_SOFT);
		assertEquals(0, screen.levels[0].selected);
		GameHarness.assertCursor(screen, 2, 9);
	}

	@Test
	public void c_aChosenUnitWalksToAReachableCell() {
		GameHarness.cursorTo(screen, 5, 9);
		GameHarness.tap(screen, FIRE);
		assertEquals(1, screen.levels[0].selected);
		GameHarness.cursorTo(screen, 5, 7);
		// From (5, 9) to (5, 7) leaves 4 move points, the same count the unit holds after the
		// walk.
		assertEquals(4, screen.movePointsLeftAt(5, 7));
		assertEquals(2, screen.cursorAction);
		// Pressed without tap, so the key is still held while the walk phase 30 runs and is
		// released only once that phase is seen.
		screen.KEYPRESSED(FIRE);
		assertTrue("walks", GameHarness.waitFor(() -> screen.levels[0].phase == 30));
		screen.KEYRELEASED(FIRE);
		assertTrue(GameHarness.waitFor(() -> screen.levels[0].phase == 10));
		// Lets the tick that set phase 10 finish before the unit's fields are read.
		GameHarness.nextTick(screen);
		Actor u = screen.units[1];
		assertArrayEquals(new int[] { 5, 7, 5 * screen.cellWidth, 7 * screen.cellHeight, 4 }, new int[] { u.tileX, u.tileY, u.posX, u.posY, u.movePoints });
	}

	@Test
	public void d_nextTargetKeyPutsTheCursorOnEachEnemyInReach() {
		assertEquals(44, screen.rightSoftKey);
		assertEquals(2, screen.targetCount);
		int first = target();
		// There are two targets, so the third call wraps back to the first.
		int second = target();
		assertNotEquals(first, second);
		assertEquals(first, target());
	}

	@Test
	public void e_backFromTheWeaponMenuFiresNothing() {
		while (screen.hoverUnit != 3) {
			target();
		}
		GameHarness.tap(screen, FIRE);
		// Fire on the target opens the weapon menu (47), and the right soft key closes it to the
		// map without a shot, so ammo and health stay as before.
		GameHarness.waitState(screen, 47);
		GameHarness.tap(screen, RIGHT_SOFT);
		GameHarness.waitState(screen, 5);
		assertEquals(10, screen.levels[0].phase);
		assertEquals(2, screen.units[1].ammo);
		assertEquals(4, screen.units[3].health);
	}

	@Test
	public void f_aShotHurtsTheTargetAndAUnitThatCanDoNoMoreEndsTheTurn() {
		assertEquals(3, screen.hoverUnit);
		// The cheat bit: the shot rolls 6, so unit 3 drops to health 1 and a smaller allowance
		screen.levels[0].cheatFlags = 1;
		GameHarness.tap(screen, FIRE);
		GameHarness.waitState(screen, 47);
		GameHarness.choose(screen, screen.weaponMenu, 0);
		// Weapon item 0 fires: the shot costs unit 1 three of its 4 move points and one ammo, and
		// the turn passes to side 1.
		assertTrue(GameHarness.waitFor(() -> screen.activeSide == 1));
		screen.levels[0].cheatFlags = 0;
		assertTrue(screen.units[3].health < 4);
		assertEquals(1, screen.units[1].ammo);
		assertEquals(1, screen.units[1].movePoints);
		// Hit before it moved, unit 3 keeps the whole allowance of its new health: what updateSelection
		// asks before it offers the next-unit key (43)
		Actor t = screen.units[3];
		assertEquals(1, t.health);
		assertEquals(t.maxMove(), t.movePoints);
	}

	@Test
	public void g_theComputerMovesFiresAndEndsItsTurn() {
		playerTurn();
		// Tiles are encoded as x * 100 + y, so unit 2's start (3, 1) gives 301.
		assertNotEquals("unit 2 moved", 3 * 100 + 1, screen.units[2].tileX * 100 + screen.units[2].tileY);
		assertTrue("a hit", screen.units[0].health + screen.units[1].health < 8);
		assertEquals(3, screen.levels[1].nextUnit(-1));
		assertEquals(0, screen.levels[0].selected);
	}

	/**
	 * Turn bytes taken right after the save in h and compared with the loaded game in i.
	 */
	static String saved;

	@Test
	public void h_gameMenuItemsOpenTheirScreensAndComeBack() throws Exception {
		playerTurn();
		// {item, state it opens, key back}
		int[][] items = { { 9, 5, 0 }, { 11, 28, 42 }, { 12, 29, 0 }, { 13, 34, RIGHT_SOFT }, { 14, 5, 0 },
				{ 15, 46, RIGHT_SOFT }, { 17, 42, RIGHT_SOFT }, { 18, 31, RIGHT_SOFT } };
		for (int[] item : items) {
			GameHarness.gameMenu(screen, item[0]);
			GameHarness.waitState(screen, item[1]);
			// 0 means the state needs no key to go back; toMap then skips any text screens to the
			// map.
			if (item[2] != 0) {
				GameHarness.tap(screen, item[2]);
			}
			GameHarness.toMap(screen);
			// Item 14 saves: the turn is captured as the save left it, and the CompanyLevel store
			// must now hold a record.
			if (item[0] == 14) {
				saved = GameHarness.turn(screen);
				assertTrue(GameHarness.record("CompanyLevel") != null);
			}
		}
		// Item 16 quits to the main menu (1), where test i starts.
		GameHarness.gameMenu(screen, 16);
		GameHarness.waitState(screen, 1);
	}

	@Test
	public void i_aSavedGameLoadsBackAtTheSameTurn() throws Exception {
		// A new game in between: the load must bring back the saved turn, not level 1's first
		GameHarness.toFirstLevel(screen);
		assertEquals(1, screen.roundNumber);
		GameHarness.quitAndLoad(screen, 27);
		GameHarness.toMap(screen);
		assertEquals(saved, GameHarness.turn(screen));
	}

	@Test
	public void j_aDeclinedSurrenderLeavesTheGameToContinue() {
		GameHarness.gameMenu(screen, 17);
		GameHarness.waitState(screen, 42);
		GameHarness.tap(screen, RIGHT_SOFT);
		GameHarness.waitState(screen, 5);
		GameHarness.gameMenu(screen, 16);
		GameHarness.waitState(screen, 1);
		GameHarness.choose(screen, screen.mainMenu, 19);
		GameHarness.waitState(screen, 5);
	}

	@Test
	public void k_rightSoftOnTheComputersTurnFinishesItWithoutAnimation() {
		// Unit 0 is the last to act this round: its label is end turn, and it passes
		assertEquals(50, screen.rightSoftKey);
		GameHarness.tap(screen, RIGHT_SOFT);
		assertEquals(1, screen.activeSide);
		assertEquals(45, screen.rightSoftKey);
		long start = System.currentTimeMillis();
		GameHarness.tap(screen, RIGHT_SOFT);
		String states = "";
		// Polls the computer's turn for up to 5 s and notes any unit seen in state 10 or 50; none
		// may appear, and the turn must end within 1500 ms.
		while (screen.activeSide == 1 && screen.state == 5 && System.currentTimeMillis() - start < 5000) {
			for (int i = 0; i < 4; i++) {
				int s = screen.units[i].state;
				states += s == 10 || s == 50 ? " " + i + ":" + s : "";
			}
			GameHarness.sleep(2);
		}
		assertTrue(System.currentTimeMillis() - start + " ms", System.currentTimeMillis() - start < 1500);
		assertEquals("", states);
	}

	@Test
	public void l_aRoundEndsWhenEveryUnitHasHadItsTurnAndTheNextStartsFresh() {
		// The round message (52) follows once every unit of both sides has acted.
		GameHarness.waitState(screen, 52);
		assertEquals(2, screen.roundNumber);
		for (int i = 0; i < 4; i++) {
			Actor u = screen.units[i];
			assertArrayEquals("unit " + i, new int[] { u.maxMove(), u.maxAmmo(), 0 }, new int[] { u.movePoints, u.ammo, u.selectState });
		}
		assertEquals(0, screen.levels[0].nextUnit(-1));
		assertEquals(2, screen.levels[1].nextUnit(-1));
	}

	private static int target() {
		GameHarness.tap(screen, RIGHT_SOFT);
		int t = screen.hoverUnit;
		// The hovered unit must be the aimed target, with the cursor on its tile and cursorAction
		// 4.
		assertEquals(t, screen.targetUnit);
		GameHarness.assertCursor(screen, screen.units[t].tileX, screen.units[t].tileY);
		assertEquals(4, screen.cursorAction);
		return t;
	}

	// Waits for side 0 to have the turn on the map, skipping round and hint screens
	private static void playerTurn() {
		long end = System.currentTimeMillis() + 30000;
		// Waits for phase 20 or below on side 0's map, skipping with fire any hint and round
		// screens met on the way.
		while (!(screen.state == 5 && screen.activeSide == 0 && screen.levels[0].phase <= 20) && System.currentTimeMillis() < end) {
			if (screen.state == 52 || screen.state == 29 || screen.state == 50) {
				GameHarness.tap(screen, FIRE);
			}
			GameHarness.sleep(20);
		}
		GameHarness.nextTick(screen);
		assertEquals(5, screen.state);
		assertEquals(0, screen.activeSide);
	}
}
