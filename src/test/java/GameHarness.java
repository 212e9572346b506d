import static org.junit.Assert.assertEquals;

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
		waitFor(() -> screen.previousFlags == screen.flags2);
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
				tap(screen, 35);
			}
			sleep(20);
		}
		assertEquals("state", 1, screen.state);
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
