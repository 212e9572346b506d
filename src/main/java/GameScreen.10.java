import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas holding all game state, loading, saving, softkey drawing and sound
 * control; the single shared object is kept in instance.
 */
public final class GameScreen extends FullCn implements Runnable {

	public static GameScreen instance;

	public static Random random = new Random(System.currentTimeMillis());
	public static long clock;
	public int difficulty, cursorX;
	public int selectedIndex, level, elapsed;
	public boolean paused, paused2 = false;
	public int selectedIndex2 = -1;
	public byte armorSlot = -1;
	public int hoverIndex = -1;
	public int level2 = 1, animFrame2 = 0;
	public int subState;
	public int pressedLabel = -1;
	public int maxHealth = 100, maxEnergy = 100;
	public Thread gameThread = null;
	public long lastTick, lastTick2;
	private long[][] levelTable;

	public Image[] images;
	public int cursorCol, frame, speed = 1;
	public boolean effectsEnabled = true, sfxOn = true, helpEnabled = true;
	public int[] buffer = new int[1024];
	public short flags2;
	public Level[] levels;
	public Level currentLevel;

	public Barracks barracks;
	public int activeSide, activeLevel;
	public Menu mainMenu, leftPanel, helpMenu, leftButton, levelMenu, helpMenu2,
			exitMenu, boardMenu;
	public int bonusScore, mapHeight, mapWidth, dirty;
	public byte cellSize;
	public int camX, camY, mark, hintCount, extent;
	public static final int[] SIDES_PER_TYPE = { 5, 2, 6, 6 };
	private int difficulty2 = 1;
	private int progress;
	public long[][] actors = new long[64][18];
	public int actorCount;
	public int reserveCount = 4;
	public long idleTicks = 0L;
	public int targetX, targetY;
	private int idCounter = 5000;
	public Unit[] units = null;
	public int unitCount;
	public boolean levelComplete;
	private int coins;
	public FontRenderer font;
	public boolean campaign;
	public byte levelOffset;
	public int lastSelectedIndex = 0;

	public static final int[] radiiSq = { GameScreen.radii[0] * GameScreen.radii[0],
			GameScreen.radii[1] * GameScreen.radii[1], GameScreen.radii[2] * GameScreen.radii[2] };

	public static final String[] dataFiles = { "/00b_interface.dat",
			"/basic.dat", "/hurricane.dat", "/JungleObj.dat", "/solder.dat",
			"/spider.dat", "/predator.dat", "/thunder.dat" };

	public short[][][] frameRects = new short[dataFiles.length][][];

	public int[][] effects = new int[26][8];
	public int effectCount, lineCount;
	public int[][] activeTimers = new int[3][6];
	public boolean inBattle;
	public int checkpoint = -1;
	public int bottomPad = 0;
	public int rightBottomPad = 0;
	public boolean playing;
	public int currentSound = 0;
	public Player[] sounds = new Player[15];

	// Fill and border colours for each box style
	public static final int[][] PANEL_COLORS = { { 37119, 255 }, { 16711680, 7536640 },
			{ 11184810, 0 } };

	/**
	 * When the index is positive the value is centred: the shift binds after the subtraction, so
	 * mapWidth 10 gives (222 - 100) >> 1 = 61. Otherwise mark, and hintCount for the second line,
	 * must be non-zero.
	 */
	private void computeOffsets() {
		difficulty = selectedIndex <= 0 ? camX * selectedIndex / mark : 222
				- 10 * mapWidth >> 1;
		cursorX = level <= 0 ? camY * level / hintCount : 293 - 10 * mapHeight >> 1;
	}

	/**
	 * Deletes every old record first, so the slot always holds one record, which is what loadGame
	 * relies on. Units and all three levels must already be allocated.
	 */
	private void saveGame(String slotName) {
		try {
			RecordStore file = RecordStore.openRecordStore(slotName, true);
            RecordEnumeration existing = file.enumerateRecords(null, null, false);
            while (existing.hasNextElement()) {
                file.deleteRecord(existing.nextRecordId());
            }

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(bonusScore);
			dos.writeInt(coins);
			dos.writeInt(difficulty2);
			dos.writeInt(progress);
			dos.writeInt(activeSide);
			dos.writeInt(activeLevel);
			dos.writeInt(lastSelectedIndex);
			dos.writeInt(unitCount);
			dos.writeInt(targetX);
			dos.writeInt(targetY);

			for (int i = 0; i < lineCount; i++) {
				dos.writeInt(activeTimers[i][4]);
			}

			dos.writeInt(effectCount);
			for (int i = 0; i < effectCount; i++) {
				for (int j = 0; j < 8; j++) {
					dos.writeInt(effects[i][j]);
				}
			}

			dos.writeInt(actorCount);
			for (int i = 0; i < actorCount; i++) {
				for (int j = 0; j < 18; j++) {
					dos.writeLong(actors[i][j]);
				}
			}

			for (int i = 0; i < unitCount; i++) {
				units[i].writeTo(dos);
			}

			for (int i = 0; i < 3; i++) {
				levels[i].writeTo(dos);
			}

			file.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
			file.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads fields in exactly the order saveGame writes them, so any change to one must be
	 * mirrored in the other. Only the first record is read; if the store is empty, nextRecord
	 * throws before any field is assigned and the handler swallows it. A later failure leaves the
	 * fields read so far already changed.
	 */
	private void loadGame(String slotName) {
		try {
			RecordStore file = RecordStore.openRecordStore(slotName, true);
			RecordEnumeration records = file.enumerateRecords(null, null, false);
			ByteArrayInputStream stream = new ByteArrayInputStream(records
					.nextRecord());
			DataInputStream dis = new DataInputStream(stream);

			bonusScore = dis.readInt();
			coins = dis.readInt();
			difficulty2 = dis.readInt();
			progress = dis.readInt();
			activeSide = dis.readInt();
			activeLevel = dis.readInt();
			lastSelectedIndex = dis.readInt();
			unitCount = dis.readInt();
			targetX = dis.readInt();
			targetY = dis.readInt();
			// Runs before the remaining reads because it only needs the coordinates just restored.
			saveAnchor();
			setPosition(targetX, targetY, cellSize);

			// lineCount is not stored in the record, so it must match its value at save time or
			// the rest of the stream is read misaligned.
			for (int i = 0; i < lineCount; i++) {
				activeTimers[i][4] = dis.readInt();
			}

			effectCount = dis.readInt();
			// effectCount and actorCount come from the record and must not exceed 26 and 64, the
			// sizes of effects and actors.
			for (int i = 0; i < effectCount; i++) {
				for (int j = 0; j < 8; j++) {
					effects[i][j] = dis.readInt();
				}
			}

			actorCount = dis.readInt();
			for (int i = 0; i < actorCount; i++) {
				for (int j = 0; j < 18; j++) {
					actors[i][j] = dis.readLong();
				}
			}

			for (int i = 0; i < unitCount; i++) {
				units[i].readFrom(dis);
			}

			for (int i = 0; i < 3; i++) {
				levels[i].readFrom(dis);
			}

			file.closeRecordStore();

			resetGrid();
			if (levels[activeSide].checkpoint >= 0) {
				selectBlock(levels[activeSide].checkpoint);
			}
			loadOpeningRule();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * maxEnergy holds the label drawn last time. If that label is the pressed one it is drawn
	 * again in its pressed form instead of the requested label. Label 42 draws nothing.
	 */
	private void drawRightSoftkey(Graphics g, int label) {
		boolean pressed = false;
		if (pressedLabel == this.maxEnergy) {
			label = this.maxEnergy;
			pressed = true;
		}
		this.maxEnergy = label;
		g.setClip(0, 0, 240, 320);
		switch (label) {
			case 42:
				return;
			case 43:
			case 46:
				drawButton(g, 222, 302, 0, 5, pressed);
				return;
			case 44:
				drawButton(g, 222, 302, 0, 6, pressed);
				return;
			case 45:
			case 49:
				drawButton(g, 222, 302, 0, 0, pressed);
				return;
			case 52:
				drawButton(g, 222, 302, 0, 7, pressed);
				return;
			default:
				// Anchor 36 is BOTTOM|LEFT, so the backing image starts textWidth + 13 pixels in
				// from the right edge.
				g.drawImage(images[1], 240 - font.textWidth(label) - 13, 320 + rightBottomPad, 36);
				font.drawText(g, label, 237, 317 - font.lineHeight + rightBottomPad, 8);
				return;
		}
	}

	/**
	 * Same scheme as the right softkey, with maxHealth holding the last left label.
	 */
	private void drawLeftSoftkey(Graphics g, int label) {
		boolean pressed = false;
		if (pressedLabel == this.maxHealth) {
			label = this.maxHealth;
			pressed = true;
		}
		this.maxHealth = label;
		g.setClip(0, 0, 240, 320);
		switch (label) {
			case 42:
				return;
			case 45:
			case 52:
				drawButton(g, 2, 302, 0, 0, pressed);
				return;
			case 46:
				drawButton(g, 2, 302, 0, 5, pressed);
				return;
			case 47:
				drawButton(g, 2, 302, 0, 2, pressed);
				return;
			case 48:
				drawButton(g, 2, 302, 0, 3, pressed);
				return;
			default:
				// Anchor 40 is BOTTOM|RIGHT, so the image ends textWidth + 13 pixels from the left
				// edge.
				g.drawImage(images[1], font.textWidth(label) + 13, 320 + bottomPad, 40);
				font.drawText(g, label, 3, 317 - font.lineHeight + bottomPad, 4);
				return;
		}
	}

	private void restartLevel() {
		int screen;
		if (this.level2 < 10) {
			paused = false;
			font.setMode(0);
			screen = 33;
		} else {
			screen = 1;
		}
		setScreenState(screen);
	}

	private void advanceLevel() {
		this.level2++;
		animFrame2++;
		// Level 6 and anything past 10 go to screen 44 paused. Only levels up to 10 are saved as
		// hoverIndex.
		if (this.level2 <= 10) {
			hoverIndex = this.level2;
			saveOptions();
		}
		int screen;
		if (this.level2 <= 10 && this.level2 != 6) {
			font.setMode(0);
			screen = 33;
		} else {
			paused = true;
			screen = 44;
		}
		setScreenState(screen);
	}

	public static final int randomRoll() {
		return randomBelow(6) + 1;
	}

	// Number of radius thresholds reached by the squared distance d
	public static int tierOf(int d) {
		int i = 0;
		while (i < 3 && d >= radiiSq[i]) {
			i++;
		}
		return i;
	}

	/**
	 * Only the low 8 bits survive the cast: the first call gives 5001, which is 137 as unsigned
	 * and -119 as a byte. Ids repeat every 256 calls and can be negative.
	 */
	public final byte nextId() {
		return (byte) ++idCounter;
	}

	private void drawButton(Graphics g, int x, int y, int variant, int frame,
			boolean pressed) {
		// Unpressed frames sit 8 rows after their pressed frames.
		int row = pressed ? frame : frame + 8;
		drawSprite(g, x, y, variant, row);
	}

	/**
	 * Scrolls at most once per 150 ms of clock. Bit 8 wins over bit 4, and input with neither bit
	 * leaves the timer untouched.
	 */
	private void vibrate2(int i) {
		if (clock >= idleTicks) {

			if ((i & 8) != 0) {
				font.scroll(2);
			} else if ((i & 4) != 0) {
				font.scrollBack(2);
			} else {
				return;
			}
			inBattle = true;
			idleTicks = clock + 150;
		}
	}

	private void beginGame() {
		paused2 = true;
		if (campaign) {
			levelOffset = armorSlot;
			animFrame2 = 127 + levelOffset;
		} else {
			this.level2 = selectedIndex2 < 0 ? 1 : selectedIndex2;
			animFrame2 = 130 + this.level2 - 1;
		}
		font.setMode(0);
		setScreenState(33);
	}

	private void advanceAfterRound() {
		int screen;
		if (bonusScore == 1) {
			if (campaign) {
				screen = 35;
			} else if (trySelect(1, 1) || trySelect(2, 1)) {
				applyEntry();
				screen = 29;
			} else {
				screen = 5;
			}
			setScreenState(screen);
		} else {
			checkCompletion();
		}
	}

	private void checkCompletion() {
		int screen;
		if (!campaign) {
			if (levelComplete) {
				levelComplete = false;
				screen = 29;
			} else if (levels[activeSide].cleared == 0 && trySelect(2, bonusScore)) {
				applyEntry();
				screen = 29;
			} else {
				screen = 5;
			}
		} else {
			screen = 35;
		}
		setScreenState(screen);
	}

	/**
	 * drawRect covers w + 1 by h + 1 pixels, so the border reaches one pixel past the fill on the
	 * right and bottom.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
		g.setClip(0, 0, 240, 320);
		g.setColor(PANEL_COLORS[style][0]);
		g.fillRect(x, y, w, h);
		g.setColor(PANEL_COLORS[style][1]);
		g.drawRect(x, y, w, h);
	}

	/**
	 * The screen's own checkpoint wins. A negative result means neither is set.
	 */
	private int resolveCheckpoint() {
		int result = checkpoint;
		if (result < 0 && levels[activeLevel].checkpoint >= 0) {
			result = levels[activeLevel].checkpoint;
		}
		return result;
	}

	/**
	 * Returns null if the resource or player fails, so slots in sounds may be null.
	 */
	private Player createPlayer(String path, String mime) {
		InputStream in;
		Player player = null;
		try {
			in = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, mime);
			player.prefetch();
			player.setLoopCount(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}

	private void ensureMusic() {
		try {
			if (currentSound != 0
					|| sounds[currentSound].getState() != Player.STARTED) {
				playSound(7);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Once playing is set, later calls do nothing until it is cleared elsewhere. Each step has its
	 * own try, so a null or failing player in a slot does not stop the next step.
	 */
	public final void playSound(int which) {
		if (effectsEnabled && !playing) {
			try {
				sounds[currentSound].stop();
			} catch (Exception e) {
			}
			currentSound = which;
			try {
				sounds[currentSound].setMediaTime(0);
				sounds[currentSound].setLoopCount(1);
			} catch (Exception e) {
			}

			try {
				sounds[currentSound].start();
			} catch (Exception e) {
			}

		}

		// Sounds 8 and 4 also vibrate for 500 ms when sfxOn is set.
		if (sfxOn && (currentSound == 8 || currentSound == 4) && !playing) {
			try {
				Display.getDisplay(GameMIDlet.getInstance()).vibrate(500);
			} catch (Exception e) {
			}
		}

		playing = true;
	}

	private void stopSound(int which) {
		try {
			sounds[which].stop();
		} catch (Exception e) {
		}
	}

	private void startLevel() {
		String slot;
		if (campaign) {
			this.armorSlot = levelOffset;
			slot = "MultiPlLevel";
		} else {
			this.selectedIndex2 = this.level2;
			slot = "CompanyLevel";
		}
		saveGame(slot);
		saveOptions();
	}

	/**
	 * Loading runs as one step per call and returns the next step. speed accumulates loading
	 * progress.
	 */
	private int updateLoading(int state) {
		int next;

		switch(state) {
			case 0: {
				next = state;
				// Loads image groups until the frame's time budget in lastTick runs out.
				// Refreshing clock inside the loop is what ends it. Moves on after group 23.
				while (clock < lastTick) {
					if (cursorCol >= 24) {
						next++;
						speed = (int) (speed + 400);
						break;
					}

					speed = (int) (speed + levelTable[cursorCol][1]);
					try {
						loadImages(cursorCol, 1);
					} catch (Exception e) {
					}
					clock = System.currentTimeMillis();
				}
				break;
			}

			case 1: {
				loadOptions();

				paused = true;
				String[] version = new String[3];
				try {
					Image img = Image.createImage("/font_image.png");
					font = new FontRenderer("/text.res", img, 30);
					font.init(0, font.baseline);

					String ver = ((MIDlet) GameMIDlet.getInstance())
						.getAppProperty("MIDlet-Version");

					// "1.2.3" splits into 1, 2 and 3, and "1.2" gets 0 as its third part. A
					// version with no dot makes substring throw, which the empty handler absorbs.
					int dot1 = ver.indexOf(".");
					int dot2 = ver.indexOf(".", dot1 + 1);

					version[0] = ver.substring(0, dot1);
					if (dot2 > 0) {
						version[1] = ver.substring(ver.indexOf(".") + 1, dot2);
						version[2] = ver.substring(dot2 + 1, ver.length());
					} else {
						version[1] = ver.substring(ver.indexOf(".") + 1, ver.length());
						version[2] = "0";
					}

					// Append the version digits to text entry 124
					int len = 0;
					while (font.data[124][len] != 0) {
						len++;
					}

					// Each part is stored as raw digit values, at most two per part, followed by
					// one slot left unwritten. Entry 124 needs room for len + 8 values.
					int idx = 0;
					for (int i = 0; i < version.length; i++) {
						if (version[i].length() > 1) {
							font.data[124][len + idx] =
								(short) (byte) Integer.parseInt(version[i].substring(0, 1));
							font.data[124][len + idx + 1] =
								(short) (byte) Integer.parseInt(version[i].substring(1, 2));
							idx += 2;
						} else {
							font.data[124][len + idx] =
								(short) (byte) Integer.parseInt(version[i]);
							idx++;
						}
						idx++;
					}

					// Starts at idx - 1, so the slot skipped after the last part is also filled.
					for (int i = idx - 1; i < 8; i++) {
						font.data[124][len + i] = 0x7FFB;
					}
				} catch (Exception e) {
				}

				next = state + 1;
				speed = (int) (speed + 400);
				break;
			}

			case 2: {
				mainMenu = new Menu(8, 19);
				mainMenu.setFlag(19, true);
				mainMenu.setFlag(22, true);
				mainMenu.setCursor(20);
				mainMenu.rows = 6;
				layoutMenu(mainMenu, 205);

				next = state + 1;
				speed = (int) (speed + 400);
				break;
			}

			case 3: {
				for (int i = 1023; i >= 0; i--) {
					buffer[i] = 1073803264;
				}

				helpMenu = new Menu(4, 27);

				exitMenu = new Menu(4, 56);
				layoutMenu(exitMenu, 205);

				helpMenu2 = new Menu(10, 223);
				helpMenu2.rows = 5;

				leftButton = new Menu(7, 35);
				// Each setting drives a pair of opposite flags, so exactly one of each pair is
				// set.
				leftButton.setFlag(37, !sfxOn);
				leftButton.setFlag(38, sfxOn);
				leftButton.setFlag(35, !effectsEnabled);
				leftButton.setFlag(36, effectsEnabled);
				leftButton.setFlag(39, !helpEnabled);
				leftButton.setFlag(40, helpEnabled);
				layoutMenu(leftButton, 205);
				leftButton.top = leftButton.itemCount - 1;

				levelMenu = new Menu(4, 31);
				layoutMenu(levelMenu, 205);

				leftPanel = new Menu(10, 9);
				leftPanel.rows = 10;
				layoutMenu(leftPanel, 0);

				boardMenu = new Menu(6, 0);

				next = state + 1;
				speed = (int) (speed + 400);
				break;
			}

			case 4: {
				next = state;
				// One sound, "/0.mid" to "/14.mid", is created per call so the loading screen can
				// redraw in between.
				if (currentSound < 15) {
					sounds[currentSound] = createPlayer(
						new StringBuffer()
							.append("/")
							.append(String.valueOf(currentSound))
							.append(".mid")
							.toString(),
						"audio/midi"
					);
					currentSound++;
					speed = (int) (speed + 400);
					break;
				}

				for (int i = 0; i < dataFiles.length; i++) {
					frameRects[i] = loadLevelData(dataFiles[i]);
				}

				// currentSound served as the load counter, so it is reset before normal playback.
				currentSound = 0;
				setScreenState(3);

				lastTick2 = System.currentTimeMillis() + 2000;
				break;
			}

			default:
				next = state;
				break;
		}

		return next;
	}

	private void drawPanel(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, x, y, w, h, true);
		g.setColor(0xffffff);

		if (!campaign) {
			font.drawText(g, 223 + this.level2 - 1, 120, y + font.lineHeight, 1);
		} else {
			font.drawText(g, 56 + levelOffset, 120, y + font.lineHeight, 1);
		}

		font.drawPage(g, x + 13, y + 15 + font.lineHeight, 4);
		g.setClip(0, 0, 240, 320);
		g.drawLine(20, y + font.lineHeight + font.lineHeight + 1, 220,
				y + font.lineHeight + font.lineHeight + 1);

		if (font.pos > 0) {
			drawButton(g, x + w - 20, y + 10, 0, 1, (flags2 & 4) != 0);
		}
		if (font.pos < font.count) {
			drawButton(g, x + w - 20, h - 21, 0, 4, (flags2 & 8) != 0);
		}
	}

	/**
	 * Format: a short count, then that many rows of six shorts. Returns null if the resource is
	 * missing or the count cannot be read.
	 */
	private short[][] loadLevelData(String path) {
		short[][] levelDatas = (short[][]) null;
		InputStream in = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(in);
		try {
			int length = dis.readShort();
			levelDatas = new short[length][6];
			for (int i = 0; i < length; i++) {
				for (int k = 0; k < 6; k++) {
					levelDatas[i][k] = dis.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return levelDatas;
	}
}
