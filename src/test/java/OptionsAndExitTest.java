import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The options, kept in the "options" record store, and exit. Exit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsAndExitTest {

	static GameScreen screen;

	@BeforeClass
	public static void startAtMainMenu() {
		screen = GameHarness.start();
		GameHarness.toMainMenu(screen);
	}

	@Test
	public void optionsAreSavedOnLeavingAndComeBackAtTheNextStart() throws Exception {
		Menu m = screen.optionsMenu;
		// Each switch shows its "on" item (35, 37, 39); selecting it shows the "off" item in its place.
		GameHarness.choose(screen, screen.mainMenu, 24);
		GameHarness.waitState(screen, 21);
		assertArrayEquals(new boolean[] { false, true, false, true, false, true, false }, m.hidden);
		GameHarness.choose(screen, m, 35);
		assertFalse(screen.soundEnabled);
		assertEquals(36, m.firstItemId + m.cursor);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 1);
		// A second visit saves again, over the first record.
		GameHarness.choose(screen, screen.mainMenu, 24);
		GameHarness.waitState(screen, 21);
		GameHarness.choose(screen, m, 37);
		GameHarness.choose(screen, m, 39);
		GameHarness.choose(screen, m, 40);
		assertEquals(39, m.firstItemId + m.cursor);
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 1);
		RecordStore store = RecordStore.openRecordStore("options", false);
		assertEquals("records", 1, store.getNumRecords());
		store.closeRecordStore();
		// Next start: the defaults again, then the loading reads the store and builds the menu from it.
		screen.soundEnabled = screen.vibrationEnabled = screen.helpEnabled = true;
		screen.pushState();
		long tick = screen.nextTickTime;
		// A tick in the idle state 15 first, so no frame still draws the images the loading replaces.
		GameHarness.waitFor(() -> screen.nextTickTime != tick);
		screen.setScreenState(19);
		GameHarness.toMainMenu(screen);
		assertFalse(screen.soundEnabled);
		assertFalse(screen.vibrationEnabled);
		assertTrue(screen.helpEnabled);
		assertArrayEquals(new boolean[] { true, false, true, false, false, true, false }, screen.optionsMenu.hidden);
	}

	@Test
	public void quitEndsTheGameLoopAndTheMidlet() throws Exception {
		Thread loop = screen.gameThread;
		assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.getInstance()));
		for (int i = 0; i < 8 && screen.mainMenu.firstItemId + screen.mainMenu.cursor != 26; i++) {
			GameHarness.tap(screen, GameHarness.DOWN);
		}
		screen.KEYPRESSED(GameHarness.FIRE);
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertEquals(38, screen.state);
		assertTrue(screen.finished);
		assertNull(screen.gameThread);
		// notifyDestroyed: the emulator has dropped the MIDlet's context.
		assertNull(MIDletBridge.getMIDletContext(GameMIDlet.getInstance()));
	}
}
