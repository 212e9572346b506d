/*
 * Drives one GameScreen, started once, through loading, the main menu and the screens it opens, by
 * tapping keys and reading the screen's fields. watchTheFirstStart polls the start-up, records
 * each state change and the loading percentages, and taps pound to reach state 1. Before each
 * test, backToMainMenu returns to state 1, so every test starts on the main menu. Tests that
 * change reachedLevel, savedLevel or highestLevelWon set them back before they end, so the next
 * test sees the default menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Loading, the main menu and the screens it opens, driven by keys through the running game. */
public class MenuScreensTest {

	/**
	 * Shared by every test; the fields below are filled once by watchTheFirstStart and read only
	 * by the first test.
	 */
	static GameScreen screen;
	static String transitions = "";
	/**
	 * A first value of -1 means no sample yet. Percentages use integer division: 3 of 8 steps
	 * gives 3*100/8 = 37.
	 */
	static int firstPercent = -1, lastPercent = -1, percentAtSplash;
	static boolean percentFell;
	static long splashMillis, promptMillis;

	// Watches the first start: each state with the one before it, and the loading bar.
	@BeforeClass
	public static void watchTheFirstStart() {
		screen = GameHarness.start();
		int seen = 0;
		long splashAt = 0, end = System.currentTimeMillis() + 30000;
		// Polls every 2 ms for up to 30 s. seen starts at 0, so the first state other than 0 and
		// 19 counts as a change.
		while (seen != 48 && System.currentTimeMillis() < end) {
			int s = screen.state;
			if (s == 2) {
				int p = screen.loadingProgress * 100 / screen.loadingTotal;
				// lastPercent is still -1 at the first sample, so that sample can never set
				// percentFell.
				percentFell |= p < lastPercent;
				firstPercent = firstPercent < 0 ? p : firstPercent;
				lastPercent = p;
			}
			// State 19 is never recorded as a target; it shows up only as the prevState of the
			// first change.
			if (s != seen && s != 19) {
				transitions += screen.prevState + ">" + s + " ";
				seen = s;
				if (s == 3) {
					splashAt = System.currentTimeMillis();
					percentAtSplash = screen.loadingProgress * 100 / screen.loadingTotal;
				}
			}
			GameHarness.sleep(2);
		}
		// If state 3 was never seen, splashAt stays 0 and splashMillis is far outside the range
		// the first test allows.
		long promptAt = System.currentTimeMillis();
		splashMillis = promptAt - splashAt;
		GameHarness.tap(screen, GameScreen.KEY_POUND);
		GameHarness.waitState(screen, 1);
		promptMillis = System.currentTimeMillis() - promptAt;
		// No trailing space is added, which matches the expected string in the first test.
		transitions += screen.prevState + ">1";
	}

	@Before
	public void backToMainMenu() {
		// Nested screens may need several backs; the loop stops as soon as state 1 is reached.
		for (int i = 0; i < 3 && screen.state != 1; i++) {
			GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		}
	}

	@Test
	public void loadingFillsTheBarThenShowsSplashAndPromptUntilAKey() {
		assertEquals("19>2 2>3 3>48 48>1", transitions);
		assertTrue(firstPercent + "%", firstPercent < 100);
		assertFalse(percentFell);
		assertEquals(100, percentAtSplash);
		assertTrue(splashMillis + " ms", splashMillis > 1500 && splashMillis < 4000);
		assertTrue("a key, not the 5 s timeout, ends the prompt", promptMillis < 2000);
	}

	@Test
	public void mainMenuShowsContinueReachedLevelAndLoadOnlyWhenTheyApply() {
		Menu m = screen.mainMenu;
		// No game, no reached level, no save: 19, 21 and 22 are hidden and skipped both ways.
		assertHidden(m, true, false, true, true);
		// Moves to index 1. The next UP skips hidden index 0 and wraps to the last item, 26. Two
		// DOWNs then go 26 to 20, skipping 19, and 20 to 23, skipping 21 and 22.
		for (int i = 0; i < m.itemCount && m.cursor != 1; i++) {
			GameHarness.tap(screen, GameHarness.UP);
		}
		GameHarness.tap(screen, GameHarness.UP);
		assertEquals(26, m.firstItemId + m.cursor);
		GameHarness.tap(screen, GameHarness.DOWN);
		GameHarness.tap(screen, GameHarness.DOWN);
		assertEquals(23, m.firstItemId + m.cursor);
		// A game in progress, level 3 reached, a save: seven items in six rows.
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 6);
		screen.noGameInProgress = false;
		screen.reachedLevel = 3;
		screen.savedLevel = 2;
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 1);
		assertHidden(m, false, false, true, false);
		// 6*15+10 = 100 px. One of the seven items is out of view, so reaching 26 scrolls
		// firstVisible to 1.
		assertEquals(6 * 15 + 10, m.height);
		// The cursor is still on 23, the item chosen to open state 6, so three DOWNs end on 26.
		// One more wraps to 19.
		for (int i = 0; i < 3; i++) {
			GameHarness.tap(screen, GameHarness.DOWN);
		}
		assertEquals(26, m.firstItemId + m.cursor);
		assertEquals(1, m.firstVisible);
		GameHarness.tap(screen, GameHarness.DOWN);
		assertEquals(19, m.firstItemId + m.cursor);
		assertEquals(0, m.firstVisible);
		// The game ends (as state 43 does) with the cursor on continue: it moves to the next shown item.
		screen.noGameInProgress = true;
		screen.setScreenState(1);
		assertHidden(m, true, false, false, false);
		assertEquals(20, m.firstItemId + m.cursor);
		GameHarness.tap(screen, GameHarness.DOWN);
		assertEquals(21, m.firstItemId + m.cursor);
		// Puts back the defaults and re-enters state 1, so later tests see the menu with nothing
		// extra shown.
		screen.reachedLevel = -1;
		screen.savedLevel = -1;
		screen.setScreenState(1);
	}

	/**
	 * Only the first four of the eight flags vary; the other four must always be false.
	 */
	private static void assertHidden(Menu m, boolean continueItem, boolean newGame, boolean reached, boolean load) {
		assertArrayEquals(new boolean[] { continueItem, newGame, reached, load, false, false, false, false }, m.hidden);
	}

	@Test
	public void newGameMenuOpensCompanyLevelsAndTwoPlayerMapsAndGoesBack() {
		GameHarness.choose(screen, screen.mainMenu, 20);
		GameHarness.waitState(screen, 24);
		Menu m = screen.gameTypeMenu;
		assertArrayEquals(new boolean[] { false, false, true, false }, m.hidden);
		GameHarness.choose(screen, m, 27);
		GameHarness.waitState(screen, 36);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 24);
		GameHarness.choose(screen, m, 28);
		GameHarness.waitState(screen, 51);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 24);
		GameHarness.choose(screen, m, 30);
		GameHarness.waitState(screen, 1);
	}

	@Test
	public void reachedLevelListShowsOnlyReachedLevelsAndOpensTheLevelMenu() {
		GameHarness.choose(screen, screen.mainMenu, 20);
		GameHarness.waitState(screen, 24);
		screen.highestLevelWon = 3;
		// What item 29 does; no key reaches it, as entering 24 always hides 29.
		screen.setScreenState(45);
		Menu m = screen.missionSelectMenu;
		// With highestLevelWon 3, indices 0 to 2 are shown and every later one is hidden.
		for (int i = 0; i < m.itemCount; i++) {
			assertEquals("item " + i, i >= 3, m.hidden[i]);
		}
		for (int i = 0; i < 3 && m.cursor != 0; i++) {
			GameHarness.tap(screen, GameHarness.UP);
		}
		// From index 0, UP wraps to index 2, the last shown item, so FIRE opens level 3.
		GameHarness.tap(screen, GameHarness.UP);
		assertEquals(2, m.cursor);
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 36);
		assertEquals(3, screen.levelNumber);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 24);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 1);
		screen.highestLevelWon = 0;
	}

	@Test
	public void helpScrollsWhileUpOrDownIsHeldAndStopsAtBothEnds() {
		GameHarness.choose(screen, screen.mainMenu, 23);
		GameHarness.waitState(screen, 6);
		// The shipped help wraps at 214 px to more lines than its 200 px view holds
		int end = screen.font.height() - 200;
		assertTrue(end + " px", end > 0);
		assertEquals(end, screen.font.maxScroll);
		// Its glyphs come from the font image: light pixels in the 200 px view
		int[] px = GameHarness.frame(screen);
		int light = 0;
		// Rows 90 to 289 of the 240-px-wide frame. The low byte of each pixel is its blue channel,
		// counted as light above 128.
		for (int i = 240 * 90; i < 240 * 290; i++) {
			light += (px[i] & 0xFF) > 128 ? 1 : 0;
		}
		assertTrue(light + " light pixels", light > 0);
		holdUntilScroll(GameHarness.DOWN, end);
		holdUntilScroll(GameHarness.UP, 0);
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 1);
	}

	// Holds the key until the scroll reaches the end (2 px each 150 ms), and a while longer: it must stay there.
	private static void holdUntilScroll(int keyCode, int end) {
		// Pressed without a release, so the key stays held while the scroll moves.
		screen.KEYPRESSED(keyCode);
		long until = System.currentTimeMillis() + 40000;
		while (screen.font.scroll != end && System.currentTimeMillis() < until) {
			GameHarness.sleep(5);
		}
		// 400 ms spans more than two 150 ms steps, so any scroll past the end would show in the
		// final check.
		GameHarness.sleep(400);
		screen.KEYRELEASED(keyCode);
		assertEquals(end, screen.font.scroll);
	}

	@Test
	public void aboutKeepsItsTextWhenTheVersionPropertyIsMissing() throws Exception {
		assertNull(GameMIDlet.getInstance().getAppProperty("MIDlet-Version"));
		GameHarness.choose(screen, screen.mainMenu, 25);
		GameHarness.waitState(screen, 7);
		// Entry 124 must equal the one loaded fresh from /text.res, so a missing version property
		// leaves the text unchanged.
		assertArrayEquals(new FontRenderer("/text.res", null, 30).data[124], screen.font.data[124]);
		assertEquals(0, screen.font.maxScroll);
		// With maxScroll 0, holding DOWN must leave the scroll at 0.
		holdUntilScroll(GameHarness.DOWN, 0);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 1);
	}
}
