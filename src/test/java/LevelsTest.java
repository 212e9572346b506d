import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level files of tools/make_levels.py as the game plays them: each loads with its weather,
 * shows its briefing, and is lost and won by the game's own end of turn once its rules are met.
 */
public class LevelsTest {

	static final int FIRE = GameHarness.FIRE;
	// Weather of /level1 .. /level13 (rain, dots/fog, flyers): resetLevelState clears rainDisabled,
	// fogDisabled or flyersDisabled in that order
	static final String WEATHER = "RDFRDFRDFRFRD";
	// Rounds of the stage-1 time limit of levels 6..10
	static final int[] ROUNDS = { 10, 10, 10, 12, 12 };
	// Victory texts of levels 1..10: their kind-5 entry, for level 9 the default 142
	static final int[] WON = { 146, 167, 180, 186, 192, 199, 209, 214, 142, 220 };
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = GameHarness.startKeepingOptions();
	}

	// Winning saves the game and the reached level; the next start would show them.
	@AfterClass
	public static void dropTheSaves() throws Exception {
		GameHarness.dropSave("CompanyLevel");
		GameHarness.dropSave("MultiPlLevel");
	}

	@Before
	public void backToMainMenu() {
		if (screen.state != 1) {
			screen.setScreenState(1);
		}
		GameHarness.waitState(screen, 1);
	}

	@Test
	public void companyLevelsLoadBriefAndCanBeLostAndWon() throws Exception {
		newGame(27, 36);
		GameHarness.choose(screen, screen.levelMenu, 31);
		for (int n = 1; n <= 10; n++) {
			String at = "level " + n;
			briefing(at, 130 + n - 1);
			GameHarness.waitState(screen, 50);
			assertText(at + " intro", GameScreen.chapterTextBase[n - 1]);
			assertLoaded(n);
			toOwnTurn();
			// Lost: levels 1..5 by losing every own unit (4 and 5 by their end rule on own units
			// first), 6..10 by the rounds of the time limit passing
			if (n <= 5) {
				pause();
				kill(screen.levels[0]);
				resume();
				pause();
				screen.endTurn();
				assertEquals(at, 41, screen.state);
				assertText(at + " lost", n == 4 || n == 5 ? 140 : 141);
			} else {
				pause();
				screen.roundNumber = (Integer) get(screen, "stageStartRound") + ROUNDS[n - 6];
				screen.endTurn();
				assertEquals(at, 41, screen.state);
				assertText(at + " out of time", 140);
			}
			GameHarness.tap(screen, FIRE);
			GameHarness.waitState(screen, 39);
			GameHarness.tap(screen, GameHarness.SOFT_LEFT);
			// Again from the briefing: the level loads afresh and is won
			briefing(at + " again", 130 + n - 1);
			toOwnTurn();
			win(n);
			if (n < 10) {
				GameHarness.tap(screen, FIRE);
				if (n == 5) {
					// The interlude after level 5, skipped with fire
					GameHarness.waitState(screen, 44);
					GameHarness.tap(screen, FIRE);
				}
			}
		}
	}

	@Test
	public void winningTheTenthShowsTheCreditsThenTheMainMenu() throws Exception {
		screen.noGameInProgress = true;
		screen.reachedLevel = 10;
		screen.setScreenState(1);
		GameHarness.choose(screen, screen.mainMenu, 21);
		briefing("level 10", 139);
		toOwnTurn();
		win(10);
		GameHarness.tap(screen, FIRE);
		GameHarness.waitState(screen, 44);
		assertEquals(11, screen.levelNumber);
		assertEquals("the reached level stays 10", 10, screen.reachedLevel);
		assertEquals(90, get(screen, "bannerIndex"));
		int y = (Integer) get(screen, "creditsY");
		assertTrue(y + " scrolls up from 320", GameHarness.waitFor(() -> (Integer) get(screen, "creditsY") < y));
		GameHarness.tap(screen, FIRE);
		GameHarness.waitState(screen, 1);
		assertFalse("reached level item", screen.mainMenu.hidden[21 - screen.mainMenu.firstItemId]);
	}

	@Test
	public void twoPlayerMapsLoadAndArePlayedToTheirEnd() throws Exception {
		for (int k = 0; k < 3; k++) {
			String at = "map " + (11 + k);
			newGame(28, 51);
			GameHarness.choose(screen, screen.twoPlayerMapMenu, screen.twoPlayerMapMenu.firstItemId + k);
			briefing(at, 127 + k);
			// The side to open is drawn at random; each side's turn opens with its text
			GameHarness.waitState(screen, 35);
			assertLoaded(11 + k);
			int side = screen.activeSide;
			assertText(at + " side", 119 + side);
			GameHarness.tap(screen, FIRE);
			GameHarness.waitState(screen, 5);
			pause();
			screen.endTurn();
			assertEquals(at, 35, screen.state);
			assertEquals(at, 1 - side, screen.activeSide);
			assertText(at + " other side", 120 - side);
			GameHarness.tap(screen, FIRE);
			GameHarness.waitState(screen, 5);
			// The side on turn takes out every unit of the other: it wins
			pause();
			kill(screen.levels[side]);
			resume();
			pause();
			screen.endTurn();
			assertEquals(at, 43, screen.state);
			assertText(at + " won", 122 - side);
			GameHarness.tap(screen, FIRE);
			GameHarness.waitState(screen, 1);
		}
	}

	@Test
	public void aTwoPlayerMapLoadsWholeWhenItsSideOneCarriesBehaviourCodes() throws Exception {
		// Map 1 with its first side-1 unit's code 0 turned into guard (3) of tile (4, 5)
		byte[] b = bytes("/level11");
		int code = 4 + b[0] * b[1] + 7 + b[5 + b[0] * b[1]] * 6 + 6;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b, 0, code);
		out.write(new byte[] { 3, 4, 5 });
		out.write(b, code + 1, b.length - code - 1);
		File dir = new File(LevelsTest.class.getResource("LevelsTest.class").toURI()).getParentFile();
		try (FileOutputStream f = new FileOutputStream(new File(dir, "guarded-map"))) {
			f.write(out.toByteArray());
		}
		screen.twoPlayerMode = true;
		screen.unitSlots = 0;
		Method load = GameScreen.class.getDeclaredMethod("loadLevel", String.class);
		load.setAccessible(true);
		load.invoke(screen, "/guarded-map");
		screen.twoPlayerMode = false;
		assertEquals("units of sides 0 and 1", 6, screen.unitSlots);
		assertEquals("its entry and the two appended", 3, screen.entryCount);
	}

	@Test
	public void theScriptSearchKeepsToTheTableAndToTheKind() throws Exception {
		Method trySelect = GameScreen.class.getDeclaredMethod("trySelect", int.class, int.class);
		trySelect.setAccessible(true);
		Field current = GameScreen.class.getDeclaredField("currentEntry");
		current.setAccessible(true);
		// A full table of 25 intro rows holds no text of stage 1
		for (int[] row : screen.scriptEntries) {
			Arrays.fill(row, 0);
		}
		screen.entryCount = 25;
		current.setInt(screen, -1);
		assertEquals(false, trySelect.invoke(screen, 1, 1));
		// Kind 3 of stage 1 passes the stage-2 row and the text of stage 1, to the row for any stage
		screen.scriptEntries[0] = new int[] { 3, 2, 0, 0 };
		screen.scriptEntries[1] = new int[] { 1, 1, 0, 0 };
		screen.scriptEntries[2] = new int[] { 3, -1, 0, 0 };
		screen.entryCount = 3;
		assertEquals(true, trySelect.invoke(screen, 3, 1));
		assertEquals(2, current.getInt(screen));
	}

	// Main menu, new game, then the company (27) or two-player (28) item
	private static void newGame(int item, int state) {
		GameHarness.choose(screen, screen.mainMenu, 20);
		GameHarness.waitState(screen, 24);
		GameHarness.choose(screen, screen.gameTypeMenu, item);
		GameHarness.waitState(screen, state);
	}

	// Briefing state 33 with its text, then fire starts the level
	private static void briefing(String at, int textId) throws Exception {
		GameHarness.waitState(screen, 33);
		assertEquals(at, textId, screen.briefingTextId);
		assertText(at + " briefing", textId);
		GameHarness.tap(screen, FIRE);
	}

	// Map size, unit count and weather as the level file's header gives them
	private static void assertLoaded(int n) throws Exception {
		byte[] b = bytes("/level" + n);
		String at = "level " + n;
		assertEquals(at, b[0], screen.mapWidth);
		assertEquals(at, b[1], screen.mapHeight);
		assertEquals(at, b[4 + b[0] * b[1]], screen.unitCount);
		assertEquals(at, (b[2] & 255) >> 6, screen.weatherType);
		int off = "RDF".indexOf(WEATHER.charAt(n - 1));
		String[] flags = { "rainDisabled", "fogDisabled", "flyersDisabled" };
		for (int i = 0; i < 3; i++) {
			assertEquals(at + " " + flags[i], i != off, get(screen, flags[i]));
		}
	}

	private static byte[] bytes(String name) throws Exception {
		DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream(name));
		byte[] b = new byte[in.available()];
		in.readFully(b);
		return b;
	}

	// Meets the goal rules of each stage in turn, each checked by endTurn: victory (40) with its text
	private static void win(int n) throws Exception {
		String at = "level " + n;
		for (int stage = 1; stage < 3; stage++) {
			assertEquals(at, stage, get(screen, "objectiveStage"));
			pause();
			for (int i = 0; i < screen.goalRuleCount; i++) {
				byte[] g = screen.ruleRows[i];
				if (g[0] == stage && g[1] == 0) {
					kill(screen.levels[1]);
				}
				for (int j = 0; g[0] == stage && j < g[2]; j++) {
					Actor u = unit(screen.ruleTargets[i][j]);
					if (g[1] == 1) {
						kill(u);
					} else {
						// Kind 2: into the area x1, y1 .. x2, y2, one cell each
						u.tileX = g[4] + j % (g[6] - g[4] + 1);
						u.tileY = g[5] + j / (g[6] - g[4] + 1);
						u.posX = u.tileX * screen.cellWidth;
						u.posY = u.tileY * screen.cellHeight;
					}
				}
			}
			resume();
			pause();
			screen.endTurn();
			if (screen.state == 40) {
				break;
			}
			// The next stage: its text, then the other side may move the units its gates let in
			assertEquals(at, 29, screen.state);
			toOwnTurn();
		}
		assertEquals(at, 40, screen.state);
		assertEquals(at + " stages", n == 3 || n == 6 || n == 8 || n == 10 ? 2 : 1, get(screen, "objectiveStage"));
		assertText(at + " won", WON[n - 1]);
	}

	// Units that rules list by id; dead ones carry id 1000
	private static Actor unit(int id) {
		for (int i = 0; i < screen.unitCount; i++) {
			if (screen.units[i].unitId == id) {
				return screen.units[i];
			}
		}
		throw new AssertionError("no unit " + id);
	}

	// Every unit of the side on the map dies as a hit does (60, then 70 off the map)
	private static void kill(Level side) {
		for (int i = side.firstActor; i < side.firstActor + side.actorCount; i++) {
			if (screen.units[i].state != 70) {
				kill(screen.units[i]);
			}
		}
	}

	private static void kill(Actor u) {
		u.health = 0;
		u.die();
	}

	private static boolean deadUnitsGone() {
		for (int i = 0; i < screen.unitCount; i++) {
			if (screen.units[i].health <= 0 && screen.units[i].state != 70) {
				return false;
			}
		}
		return true;
	}

	// Skips texts until the own side may choose a unit on the map, still so after the tick running
	private static void toOwnTurn() {
		long end = System.currentTimeMillis() + 30000;
		while (!(ownTurn() && tick() && ownTurn()) && System.currentTimeMillis() < end) {
			int s = screen.state;
			if (s == 50 || s == 52 || s == 29) {
				GameHarness.tap(screen, FIRE);
			}
			GameHarness.sleep(20);
		}
		assertTrue("own turn on the map, state " + screen.state, ownTurn());
	}

	private static boolean ownTurn() {
		return screen.state == 5 && screen.activeSide == 0 && screen.levels[0].phase == 20;
	}

	// Waits until the game thread has begun a new tick, so the one running before is over
	private static boolean tick() {
		long tick = screen.nextTickTime;
		return GameHarness.waitFor(() -> screen.nextTickTime != tick);
	}

	// Parks the game thread in state 15, as pauseApp does, so the test may change the game
	private static void pause() {
		GameHarness.waitState(screen, 5);
		screen.pushState();
		assertTrue(tick());
		assertEquals(15, screen.state);
	}

	// Lets the game run on until the dead units are off the map
	private static void resume() {
		screen.popState();
		assertTrue("units off the map", GameHarness.waitFor(() -> deadUnitsGone()));
	}

	private static void assertText(String at, int textId) throws Exception {
		assertSame(at + " text " + textId, screen.font.data[textId], get(screen.font, "text"));
	}

	private static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
