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

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
