import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM inside a headless MicroEmulator, as the run command starts it
 * in the window, and drives the running game with raw key codes.
 */
public final class GameHarness {

	public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private GameHarness() {
	}

	public static GameScreen start() {
		if (GameMIDlet.getInstance() == null) {
			Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
		}
		return GameScreen.getInstance();
	}

	// The options record as it was when the test class started the game
	private static byte[] options;

	/** Starts the game up to the main menu and keeps the options record for dropSave. */
	public static GameScreen startKeepingOptions() throws Exception {
		GameScreen screen = start();
		toMainMenu(screen);
		options = record("options");
		return screen;
	}

	/** Starts the game as startKeepingOptions does, then plays level 1 up to its map. */
	public static GameScreen startLevelOne() throws Exception {
		GameScreen screen = startKeepingOptions();
		toFirstLevel(screen);
		return screen;
	}

	/** Puts the kept options record back and deletes the save store the test class wrote. */
	public static void dropSave(String name) throws Exception {
		restore("options", options);
		restore(name, null);
	}

	/** Waits until the game thread has put the screen into the state. */
	public static void waitState(GameScreen screen, int state) {
		long end = System.currentTimeMillis() + 20000;
		while (screen.state != state && System.currentTimeMillis() < end) {
			sleep(20);
		}
		assertEquals("state", state, screen.state);
	}

	/** Holds the key for a few ticks, then lets it go. */
	public static void press(GameScreen screen, int keyCode) {
		screen.KEYPRESSED(keyCode);
		sleep(200);
		screen.KEYRELEASED(keyCode);
		sleep(200);
	}

	/** Presses, then releases the key, each time waiting until the game thread has taken the change. */
	public static void tap(GameScreen screen, int keyCode) {
		screen.KEYPRESSED(keyCode);
		waitKeysTaken(screen);
		screen.KEYRELEASED(keyCode);
		waitKeysTaken(screen);
	}

	private static void waitKeysTaken(GameScreen screen) {
		waitFor(() -> screen.previousFlags == screen.heldKeys);
	}

	/** Moves the cursor down to the item id, then selects it. */
	public static void choose(GameScreen screen, Menu menu, int id) {
		for (int i = 0; i < menu.itemCount && menu.firstItemId + menu.cursor != id; i++) {
			tap(screen, DOWN);
		}
		assertEquals("cursor", id, menu.firstItemId + menu.cursor);
		tap(screen, FIRE);
	}

	/** Skips the splash and the prompt with a key and waits for the main menu. */
	public static void toMainMenu(GameScreen screen) {
		long end = System.currentTimeMillis() + 20000;
		while (screen.state != 1 && System.currentTimeMillis() < end) {
			if (screen.state == 3 || screen.state == 48) {
				tap(screen, GameScreen.KEY_POUND);
			}
			sleep(20);
		}
		assertEquals("state", 1, screen.state);
	}

	/** From the main menu: new game, single player, the first start item, then on to the map. */
	public static void toFirstLevel(GameScreen screen) {
		choose(screen, screen.mainMenu, 20);
		waitState(screen, 24);
		choose(screen, screen.gameTypeMenu, 27);
		waitState(screen, 36);
		choose(screen, screen.levelMenu, 31);
		toMap(screen);
	}

	/**
	 * Skips the briefing (33) and the script texts (50, 29) with fire until the map (5) shows; the
	 * round message (52) ends by itself, so no fire can reach the map.
	 */
	public static void toMap(GameScreen screen) {
		long end = System.currentTimeMillis() + 30000;
		while (screen.state != 5 && System.currentTimeMillis() < end) {
			int s = screen.state;
			if (s == 33 || s == 50 || s == 29) {
				tap(screen, FIRE);
			}
			sleep(20);
		}
		assertEquals("state", 5, screen.state);
	}

	/** Waits until the game thread starts a new tick, so the one in progress has done all it changes. */
	public static void nextTick(GameScreen screen) {
		long tick = screen.nextTickTime;
		waitFor(() -> screen.nextTickTime != tick);
	}

	/** Opens the game menu from the map and selects the item id. */
	public static void gameMenu(GameScreen screen, int id) {
		tap(screen, SOFT_LEFT);
		waitState(screen, 22);
		choose(screen, screen.inGameMenu, id);
	}

	/** From the map: quits to the main menu, loads, then selects the new game item (27 company, 28 two players). */
	public static void quitAndLoad(GameScreen screen, int item) {
		gameMenu(screen, 16);
		waitState(screen, 1);
		choose(screen, screen.mainMenu, 22);
		waitState(screen, 24);
		choose(screen, screen.gameTypeMenu, item);
	}

	/** Moves the map cursor tile by tile to (tx, ty). */
	public static void cursorTo(GameScreen screen, int tx, int ty) {
		for (int i = 0; i < 40; i++) {
			int dx = tx - screen.pixelToTileX(screen.cursorX), dy = ty - screen.pixelToTileY(screen.cursorY);
			if (dx == 0 && dy == 0) {
				break;
			}
			tap(screen, dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN);
			waitFor(() -> screen.cursorMoveFlags == 0);
		}
		assertCursor(screen, tx, ty);
	}

	public static void assertCursor(GameScreen screen, int tx, int ty) {
		assertArrayEquals(new int[] { tx, ty }, new int[] { screen.pixelToTileX(screen.cursorX), screen.pixelToTileY(screen.cursorY) });
	}

	/** Takes the unit off the map as a death does. */
	public static void takeOff(Actor u) {
		u.health = 0;
		u.state = 70;
	}

	/** The last frame drawn: the game idles in state 15 for a tick, so the frame stays put. */
	public static int[] frame(GameScreen screen) {
		int[] px = new int[240 * 320];
		screen.pushState();
		nextTick(screen);
		screen.buffers[(screen.bufferIndex + 1) % 2].getRGB(px, 0, 240, 0, 0, 240, 320);
		screen.popState();
		return px;
	}

	/** Round, side, the three Levels and the units, as saveGame keeps them. */
	public static String turn(GameScreen screen) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(screen.roundNumber);
		d.writeInt(screen.activeSide);
		for (int i = 0; i < 3; i++) {
			screen.levels[i].writeTo(d);
		}
		for (int i = 0; i < screen.unitCount; i++) {
			screen.units[i].writeTo(d);
		}
		return Arrays.toString(out.toByteArray());
	}

	/** The first record of the store, or null. */
	public static byte[] record(String name) throws Exception {
		RecordStore s = RecordStore.openRecordStore(name, true);
		byte[] r = s.getNumRecords() > 0 ? s.enumerateRecords(null, null, false).nextRecord() : null;
		s.closeRecordStore();
		return r;
	}

	// Puts the store back as it was: gone, or holding the record
	private static void restore(String name, byte[] r) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		if (r != null) {
			RecordStore s = RecordStore.openRecordStore(name, true);
			s.addRecord(r, 0, r.length);
			s.closeRecordStore();
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to 10 s for the condition; returns whether it holds. */
	public static boolean waitFor(Condition c) {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds() && System.currentTimeMillis() < end) {
			sleep(5);
		}
		return c.holds();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
