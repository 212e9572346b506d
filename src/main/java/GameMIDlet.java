/*
 * Passes the platform lifecycle to the single GameScreen: the first start builds it and starts the
 * game, a pause pushes its state, a resume pops it, and destroy sets screen state 38.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	/**
	 * Set by the constructor, so getInstance returns null until the platform has created the
	 * MIDlet.
	 */
	private static GameMIDlet instance;

	public GameMIDlet() {
		instance = this;
	}

	public static GameMIDlet getInstance() {
		return instance;
	}

	public void setDisplayable(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	// The first start creates the screen; a later one resumes the state pauseApp parked.
	protected void startApp() {
		if (GameScreen.getInstance() == null) {
			new GameScreen().startGame();
		} else {
			GameScreen.getInstance().popState();
		}
	}

	protected void pauseApp() {
		GameScreen.getInstance().pushState();
	}

	protected void destroyApp(boolean unconditional) {
		GameScreen.getInstance().setScreenState(38);
	}
}
