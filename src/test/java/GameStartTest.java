/*
 * Starts the MIDlet once per JVM through GameHarness.start, then polls up to 5 s (100 × 50 ms)
 * until the display shows that same screen.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class GameStartTest {

	@Test
	public void midletStartsTheGameScreenAndShowsIt() {
		GameScreen screen = GameHarness.start();
		assertNotNull(screen);
		assertNotNull(screen.gameThread);
		Display display = Display.getDisplay(GameMIDlet.getInstance());
		for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
			GameHarness.sleep(50);
		}
		assertSame(screen, display.getCurrent());
	}
}
