import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCn implements Runnable {

	public static GameScreen instance;
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    private static final int STRIP_WIDTH = 220;
    private static final int STRIP_HEIGHT = 220;
    public static final int CELL_UNREACHABLE = 0;
	public static Random random = new Random(System.currentTimeMillis());
	public static long clock;
	public int miniMapOriginX;
	public int miniMapOriginY;
	public int miniMapSpareWidth;
	public int miniMapSpareHeight;
	public int halfVisibleTiles;
	public boolean noGameInProgress;
	public boolean loadingSavedGame = false;

	// Persistent data
	public int savedLevel = -1;
	public byte savedTwoPlayerMap = -1;
	public int reachedLevel = -1;
	public int highestLevelWon = 0;

	public int levelNumber = 1;
	public int briefingTextId = 0;
	public int startupImageBytes;
	public int loadingTotal;
	public int pressedSoftKey = -1;
	public int lastLeftSoftKey = 100;
	public int lastRightSoftKey = 100;
	public Thread gameThread = null;
	public long nextTickTime;
	public long stateDeadline;
	public int state;// Current state
	public int prevState;// State to return to

	// Resource index: offset and size of each entry
	private long[][] packIndex;
	public short packEntryCount;
	public Image[] images;
	private InputStream packStream;
	public int packStreamEntry;
	public String packName;
	public int packTotalSize;
	public int loadingProgress = 1;

	// Toggable options
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	public boolean helpEnabled = true;

	// Double buffering and input
	public Image[] buffers = new Image[2];
	public Graphics[] backBuffers = new Graphics[2];
	public int bufferIndex;
	public int[] buffer = new int[1024];
	public int bufferCamX;
	public int bufferCamY;
	public int[] keyCodes = { 52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48 };
	public int[] keyMasks = { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };
	public short heldKeys;
	public short previousFlags;

	public Level[] levels;
	public Level secondPlayerSide;
	public Barracks barracks;
	public int activeSide;
	public int humanSide;

	public Menu mainMenu;
	public Menu inGameMenu;
	public Menu gameTypeMenu;
	public Menu optionsMenu;
	public Menu levelMenu;
	public Menu missionSelectMenu;
	public Menu twoPlayerMapMenu;
	public Menu weaponMenu;

	public int rangeStatColumn;
	public Actor weaponMenuUnit = null;
	public int roundNumber;
	public int visibleColumns;
	public int visibleRows;
	public Image miniMapImage;
	public int mapHeight;
	public int mapWidth;
	public int mapPixelWidth;
	public int mapPixelHeight;
	public byte cellWidth;
	public byte cellHeight;
	public int camX;
	public int camY;
	public int maxCamX;
	public int maxCamY;
	public short cursorMoveFlags = 0;
	public short lastMoveFlags = 0;

	// Color tables
	public static final int[] LEVEL_COLORS = { 0xFF0000, 0xFFFF00, 0x99FF00, 0x00FF00 };
	public static final int[] THRESHOLD_COLORS = { 0xFF0000, 0xFFFF00, 0x00FF00 };

	public int weatherType;
	public static final int[] TILE_SHEET_COLUMNS = { 5, 2, 6, 6 };
	private int bannerIndex;
	private int creditsHeight;
	private long creditsStartTime;
	private int creditsY;
	private int objectiveStage = 1;
	private int stageStartRound;
	public byte goalRuleCount;
	public byte endRuleCount;
	public byte ruleCount;
	public byte[][] ruleRows = new byte[10][8];
	public int[][] ruleTargets = new int[10][10];
	public byte gateCount;
	public byte[][] gateEntries = new byte[10][2];
	public byte blink = 0;
	public byte blinkDir = 1;
	public boolean hasOpeningRule;
	public byte objectiveX;
	public byte objectiveY;
	public long lastBlink = 0L;
	public byte[][][] tileData;
	public byte[][] movePointsLeft;
	public boolean dirtyMap = true;
	public byte[][] reachOverlay;
	public byte[][] dirtyTiles;
	public long[][] sprites = new long[64][18];
	public int spriteCount;
	private int dotCount = 10;
	private int sparkCount = 30;
	private int fadeDelay = 100;
	private int fadeStep = 10;
	public int[] brightnessTable = { -80, -60, -40, -20, -10, 0, 10, 50, 80, 100 };
	public int ambientFrameCount = 4;
	public int frameDelay = 10;
	public int[] frameIds = { 53, 54, 55, 56 };
	public int[][] dotOffsets = new int[dotCount][2];
	public int[][] sparkOffsets = new int[sparkCount][2];
	public long nextScrollTime = 0L;
	public int cursorX;
	public int cursorY;
	public int anchorX;
	public int anchorY;
	public static final int[] frameCycle = { 0, 1, 2, 1 };
	public boolean showExtra = false;
	public int extraFrame = 0;
	public byte cursorMode = 1;
	public int halfCellWidth;
	public int halfCellHeight;
	public int animFrame = 0;
	private int idCounter = 5000;
	public Actor[] units = null;
	public int unitCount;
	public int unitSlots;
	public int[][] pathSteps = new int[15][];
	public int pathEnd = -1;
	public Vector searchNodes = new Vector(10);
	public long messageTime;
	public boolean stageAdvanced;
	public int entryCount;
	public int[][] scriptEntries = new int[25][4];
	private int currentEntry;
	private int savedEntry;
	public byte sequenceStep = 0;
	public long phaseStart;
	public boolean waitingForTarget;
	public Actor scriptTarget;
	public static final int[] chapterTextBase = { 143, 165, 177, 184, 190, 196, 207, 211, 216, 217 };
	public FontRenderer font;
	public int leftSoftKey;
	public int rightSoftKey;
	public boolean twoPlayerMode;
	public byte levelOffset;
	public boolean fromMissionSelect;
	public int[] progressColors = { 16331018, 16738852, 16230959, 16570410, 16120629 };
	public int codeProgress;
	public int[] levelSkipCode = { 1, 2, 2, 6, 10, 8 };
	public int[] unlimitedAmmoCode = { 2, 4, 6, 1, 8, 2 };
	public int[] perfectRollCode = { 6, 1, 6, 1, 4, 9, 6 };
	public int lastSelectedIndex = 0;

	public static final int[] radii = { 128, 224, 320 };
	/**
	 * Squared radii (16384, 50176, 102400) let ranges be compared against squared distances
	 * without a square root.
	 */
	public static final int[] radiiSq = { radii[0] * radii[0], radii[1] * radii[1], radii[2] * radii[2] };
	public static final int[] rangeColors = { 0x00FF00, 0xFFFF00, 0xFF0000 };

	public static final String[] dataFiles = { "/00b_interface.dat", "/basic.dat", "/hurricane.dat", "/JungleObj.dat",
			"/solder.dat", "/spider.dat", "/predator.dat", "/thunder.dat" };

	public static final int[] unitSpriteCategories = { 4, 4, 4, 4, 2, 5, 7, 6 };

	public static final int[] spriteIds = { 7, 39, 57, 28, 85, 86, 76, 87 };

	/**
	 * One sprite table per entry of dataFiles. spriteIds is indexed the same way, and unitSpriteCategories maps a unit kind to one of these entries.
	 */
	public short[][][] frameRects = new short[dataFiles.length][][];
	public int[][] mapObjects = new int[26][8];
	public int mapObjectCount;

	// Per object type: values copied into mapObjects[slot][5..7]
	public static int[][] slotTemplates = { { 1, 38, 15 }, { 1, 39, 15 }, { 3, 0, 9 }, { 3, 1, 10 }, { 3, 2, 11 },
			{ 3, 3, 12 }, { 3, 4, 13 }, { 3, 5, 13 }, { 3, 6, 14 }, { 3, 7, 16 }, { 3, 8, 16 }, { 3, 9, 16 },
			{ 3, 10, 16 }, { 3, 11, 16 }, { 3, 12, 16 }, { 1, 37, 16 }, { 1, 28, 16 }, { 0, 0, 16 }, { 0, 0, 16 } };

	public int barrierCount;
	public int[][] barriers = new int[3][6];
	public static final byte[] offsets = { 3, 9, 15, 21, 27 };
	public boolean finished;
	public int loadingFrame = 0;
	public byte[] levelBuffer;
	public boolean redrawScene;
	public boolean redrawMenu;
	private boolean rainDisabled;
	private boolean fogDisabled;
	private boolean flyersDisabled;
	private boolean rainActive;
	private boolean rainEnding;
	private long rainEndTime;
	private long nextRainTime;
	private long rainStepTime;
	private int rainIntensity;
	private int dropBaseLength = 3;
	private boolean needsRainInit = true;
	private int[][] rainDrops = new int[250][10];
	private int rainSpawned;
	private int lastCameraX;
	private int lastCameraY;
	private int rainOriginX;
	private int rainOriginY;
	private int rainMinX;
	private int rainMinY;
	private int rainDelta;
	private int cameraDeltaX;
	private int cameraDeltaY;
	private boolean fogPeaked;
	private long fogEndTime;
	private long fogRestTime;
	private long nextFogStep;
	private long nextWaveTime = 0L;
	private boolean needsWaveInit;
	private int fogLevel;
	private int waveCameraX;
	private int waveCameraY;
	private int fogPhase;
	private int waveDeltaX;
	private int waveDeltaY;
	private boolean movedX;
	private int maxAnim = 5;
	private int[][] directionDeltas = {
			{ 0, 1, 1, 1, 0, -1, -2, -1 },
			{ 0, 1, 2, 2, 0, -1, -2, -2 },
			{ 2, 1, 0, -1, -2, -1, 0, 1 },
			{ 2, 2, 0, -1, -2, -2, 0, 1 },
			{ 1, 0, -1, -2, -1, 0, 1, 2 },
	};
	public long[][] flyers = new long[4][7];
	private long flyerTime;
	private int flyerStage = 1;
	public int[] flyerFrames = { 29, 30, 31, 32, 33, 34, 35, 36 };
	public boolean flyersPaused;
	public long flyerPauseStart;
	public boolean autoSavePending;
	public int messageId = 0;
	public boolean showHelp;
	public static final byte[][][] terrainCostRanges = { { { 0, 9, 3 }, { 9, 23, 1 }, { 23, 24, 2 }, { 24, 40, 4 } },
			{ { 0, 6, 5 }, { 6, 14, 4 }, { 14, 26, 4 } },
			{ { 0, 1, 6 }, { 1, 14, 7 }, { 14, 16, 8 }, { 16, 25, 9 }, { 25, 42, 4 } },
			{ { 0, 1, 10 }, { 1, 3, 11 }, { 3, 16, 12 }, { 16, 31, 13 }, { 31, 36, 4 } } };
	public boolean tutorialActive;
	public static final int[] stepScores = { 2000, 2, 2, 4, 1000, 2, 2, 4, 5, 6, 2, 5, 4, 1000 };
    public boolean dirtyFlag;
	public int hoverUnit = -1;
	public int targetUnit = -1;
	public int targetCount = 0;
	public int cursorAction = 0;
	public int bottomPad = 0;
	public int rightBottomPad = 0;
	public boolean soundPlayedThisTick;
	public int currentSound = 0;
	public Player[] sounds = new Player[15];
	public static final int[][] PANEL_COLORS = { { 37119, 255 }, { 16711680, 7536640 }, { 11184810, 0 } };
    public boolean autoScrolled;
    public int inputMode = 0;
    public int keysPressed = 0;
    public int keysReleased = 0;

	/**
	 * Type 15 never stays stored: it plays a sound and effect, then becomes 16. Columns 5 to 7
	 * come from slotTemplates[type], so type must be below 19. Column 7 is the next state, and 16
	 * means none.
	 */
	private void setSlotState(int slot, int type) {
		if (type == 15) {
			playSound(4);
			addSprite(tileToPixelX(mapObjects[slot][1]), tileToPixelY(mapObjects[slot][2]), false);
			type = 16;
		}
		mapObjects[slot][0] = type;
		for (int col = 5; col < 8; col++) {
			mapObjects[slot][col] = slotTemplates[type][col - 5];
		}
	}

	public final int findSlotAt(int x, int y) {
		for (int slot = 0; slot < mapObjectCount; slot++) {
			if (mapObjects[slot][1] == x && mapObjects[slot][2] == y) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Clears column 4 of the first barrier whose id matches the slot's column 3. It then steps
	 * to the slot's next state, unless that is 16.
	 */
	public final void advanceSlot(int slot) {
		for (int q = 0; q < barrierCount; q++) {
			if (barriers[q][3] == mapObjects[slot][3]) {
				barriers[q][4] = 0;
				break;
			}
		}
		int next;
		if ((next = mapObjects[slot][7]) != 16) {
			setSlotState(slot, next);
		}
	}

	/**
	 * A negative slot, as findSlotAt returns when nothing matches, counts as empty. isSlotBusy is
	 * the exact complement.
	 */
	public final boolean isEmptySlot(int slot) {
		if (slot < 0) {
			return true;
		}
		if (mapObjects[slot][7] == 16) {
			return true;
		}
		return false;
	}

	public final boolean isSlotBusy(int slot) {
		if (slot >= 0 && mapObjects[slot][7] != 16) {
			return true;
		}
		return false;
	}

	private int findSlotById(int id) {
		for (int slot = 0; slot < mapObjectCount; slot++) {
			if (mapObjects[slot][3] == id) {
				return slot;
			}
		}
		return -1;
	}

	public GameScreen() {
		instance = this;
		for (int i = 0; i < 2; i++) {
			buffers[i] = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
			backBuffers[i] = buffers[i].getGraphics();
		}
		prevState = 0;
		state = 0;
	}

	public static GameScreen getInstance() {
		return instance;
	}

	/**
	 * Non-positive bounds give 0. Otherwise 0 to bound - 1.
	 */
	public static final int randomBelow(int bound) {
		if (bound > 0) {
			return Math.abs(random.nextInt() % bound);
		}
		return 0;
	}

	// Integer square root by Newton iteration
	public static int isqrt(int value) {
		int result = value;
		if (value <= 0) {
			return 0;
		}
		int guess = (value & ~0xffff) > 0 ? (value & ~0xffffff) > 0 ? 16383 : 1023
				: (value & 0xff00) > 0 ? 63 : value > 4 ? 7 : value;
		while (true) {
			int sum = value / guess + guess;
			// Halving rounds up, so the guess can settle one above the root. The loop stops once a
			// guess no longer shrinks.
			guess = (sum >> 1) + (sum & 1);
			if (result <= guess) {
				break;
			}
			result = guess;
		}
		// A settled guess r with value == r*(r-1) is one too high, so it drops by one. Example: 12
		// settles at 4, and 12/4 == 3 with no remainder, so it returns 3. For 16 it stays 4.
		if (value / result == result - 1 && value % result == 0) {
			result--;
		}
		return result;
	}

	public final void startGame() {
		try {
			// The state is set before the thread starts, so the first tick already runs in state
			// 19. Any failure here is swallowed.
			setScreenState(19);
			gameThread = new Thread(this);
			gameThread.start();
			finished = false;
			setFullScreenMode(true);
			GameMIDlet.getInstance().setDisplayable(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Only one level of history: a second pushState overwrites prevState.
	 */
	public final void popState() {
		state = prevState;
	}

	/* State değişiminde */
	public final void pushState() {
		prevState = state;
		System.currentTimeMillis();
		state = 15;
	}

	/**
	 * One game tick every 62 ms. The 10 ms sleep only bounds how late a tick starts. State 38 ends
	 * the loop and shuts the MIDlet down.
	 */
	public final void run() {
		while (!finished) {
			/* Güncel sistem zamanı */
			clock = System.currentTimeMillis();
			if (clock >= this.nextTickTime) {
				/* Yeni bir zaman belirlenir */
				this.nextTickTime = clock + 62L;
				this.soundPlayedThisTick = false;
				if (this.state != 38) {
					// Order matters: logic, then input, then drawing into the back buffer.
					// serviceRepaints blocks until paint has shown it, before the next tick.
					updateState();
					handleKeys();
					renderFrame();
					this.repaint();
					this.serviceRepaints();
				} else {
					this.finished = true;
					try {
						this.closeResource();
					} catch (Exception e) {
					}

					this.gameThread = null;
					GameMIDlet.getInstance().notifyDestroyed();
				}
			}

			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resets packStreamEntry to 0 so the next load seeks against a fresh stream.
	 */
	private void closeResource() throws Exception {
		this.packStream.close();
		this.packStream = null;
		this.packIndex = null;
		this.packEntryCount = 0;
		this.packStreamEntry = 0;
	}

	/**
	 * Header layout: a short entry count, then per entry a long offset and a long size. packTotalSize ends
	 * up as the total byte size of all entries.
	 */
	private void loadIndex(String packPath) throws Exception {
		if (this.packStream != null) {
			this.closeResource();
		}
		this.packName = packPath;
		this.packStream = this.getClass().getResourceAsStream(packPath);
		DataInputStream stream = new DataInputStream(this.packStream);
		this.packEntryCount = stream.readShort();
		this.packTotalSize = 0;
		this.packIndex = new long[this.packEntryCount][2];

		for (int count = 0; count < this.packEntryCount; ++count) {
			this.packIndex[count][0] = stream.readLong();
			this.packIndex[count][1] = stream.readLong();
			this.packTotalSize = (int) (this.packTotalSize + this.packIndex[count][1]);
		}

	}

	/**
	 * Loads up to val consecutive image entries starting at index and returns the next entry
	 * index. packStreamEntry tracks the entry the stream stands at. images must already hold at least
	 * that many elements.
	 */
	private int loadImages(int index, int imageCount) throws Exception {
		// Ensure we are at the correct position on the level stream
		if (this.packStreamEntry != index) {
			InputStream inputStream;
			long currentOffset;
			// An InputStream cannot rewind, so reaching an earlier entry reopens the resource and
			// skips from its start. A later entry skips forward from the current one.
			if (this.packStreamEntry > index) {
				if (this.packStream != null) {
					this.packStream.close();
				}
				this.packStream = this.getClass().getResourceAsStream(packName);
				inputStream = this.packStream;
				currentOffset = this.packIndex[index][0];
			} else {
				inputStream = this.packStream;
				currentOffset = this.packIndex[index][0] - this.packIndex[this.packStreamEntry][0];
			}
			while (currentOffset > 0) {
				currentOffset -= inputStream.skip(currentOffset);
			}
		}

		// Prepare the buffer if null
		if (this.levelBuffer == null) {
			this.levelBuffer = new byte[(int) this.packIndex[index][1]];
		}

		// Adjust imageCount if it exceeds packEntryCount
		if (index + imageCount > this.packEntryCount) {
			imageCount = this.packEntryCount - index;
		}

		this.packStreamEntry = index + imageCount;

		int chunkSize;
		int bytesRead;
		// Read each image chunk from packStream
		for (int i = index; i < this.packStreamEntry; ++i) {
			chunkSize = (int) this.packIndex[i][1];
			if (this.levelBuffer.length < chunkSize) {
				this.levelBuffer = new byte[chunkSize];
			}

			bytesRead = 0;
			int lastReadCount = 0;
			// read until the chunk is fully loaded
			do {
				lastReadCount = this.packStream.read(this.levelBuffer, bytesRead, chunkSize - bytesRead);
				bytesRead += lastReadCount;
			} while (lastReadCount != -1 && bytesRead < chunkSize);

			// Set the loaded image in the images array
			this.images[i] = Image.createImage(this.levelBuffer, 0, chunkSize);
		}

		// Return the updated packStreamEntry
		return this.packStreamEntry;
	}

	/**
	 * Field order must match saveOptions exactly: three booleans, int, byte, int, int. Only the
	 * first record is read. An empty or short record throws, and the fields keep their defaults.
	 */
	private void loadOptions() {
		try {
			// Open or create a record store named "options"
			RecordStore recordStore = RecordStore.openRecordStore("options", true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

			// Read the first record
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnumeration.nextRecord());
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			// Read boolean options
			this.soundEnabled = dataInputStream.readBoolean();
			this.vibrationEnabled = dataInputStream.readBoolean();
			this.helpEnabled = dataInputStream.readBoolean();
			// Read integer options
			this.savedLevel = dataInputStream.readInt();
			this.savedTwoPlayerMap = dataInputStream.readByte();
			this.highestLevelWon = dataInputStream.readInt();
			this.reachedLevel = dataInputStream.readInt();

			recordStore.closeRecordStore();

		} catch (Exception e) {

		}
	}

	/**
	 * Opens without creating, so nothing is saved unless the store already exists, as loadOptions
	 * creates it. Old records are deleted first, leaving a single record.
	 */
	private void saveOptions() {
		try {
			// Open the existing record store named "options"
			RecordStore recordStore = RecordStore.openRecordStore("options", false);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

			// Delete all existing records
			while (recordEnumeration.hasNextElement()) {
				recordStore.deleteRecord(recordEnumeration.nextRecordId());
			}

			// Prepare a new byte array output stream and a data output stream
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			dataOutputStream.writeBoolean(soundEnabled); // 0
			dataOutputStream.writeBoolean(vibrationEnabled); // 1
			dataOutputStream.writeBoolean(helpEnabled); // 2
			dataOutputStream.writeInt(savedLevel); // 3
			dataOutputStream.writeByte(savedTwoPlayerMap); // 4
			dataOutputStream.writeInt(highestLevelWon); // 5
			dataOutputStream.writeInt(reachedLevel); // 6

			// Add the new record
			recordStore.addRecord(byteArrayOutputStream.toByteArray(),
					0, byteArrayOutputStream.toByteArray().length);
			recordStore.closeRecordStore();

		} catch (Exception ex) {
		}
	}

	/**
	 * keyCodes and keyMasks pair up by index. A keypad digit and its negative game key share a
	 * bit, and keys 1, 3, 7 and 9 set two bits at once. Example: 49 sets 5 = 1|4. heldKeys is a
	 * short, so masks must stay within 16 bits.
	 */
	public final void KEYPRESSED(int keyCode) {
		for (int i = this.keyCodes.length - 1; i >= 0; --i) {
			if (keyCode == this.keyCodes[i]) {
				this.heldKeys = (short) (this.heldKeys | this.keyMasks[i]);
				return;
			}
		}
	}

	/**
	 * Clears every bit of that key. Releasing one of two keys sharing a bit clears it even while
	 * the other is held.
	 */
	public final void KEYRELEASED(int keyCode) {
		for (int i = this.keyCodes.length - 1; i >= 0; --i) {
			if (keyCode == this.keyCodes[i]) {
				this.heldKeys = (short) (this.heldKeys & ~this.keyMasks[i]);
				return;
			}
		}

	}

	/**
	 * Shows the buffer opposite bufferIndex. With two buffers, index 0 displays buffer 1.
	 */
	public final void paint(Graphics graphics) {
		graphics.drawImage(this.buffers[(this.bufferIndex + 1) % 2], 0, 0, 0);
	}


    // Draws the current state into the back buffer that is not on screen.
    private void renderFrame() {
        Graphics graphics = backBuffers[(bufferIndex + 1) % 2];
        // Every frame starts from the full 240 x 320 clip, and that screen size is fixed
        // throughout this class.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (state) {
            case 1:
                // Menu screens draw only when redrawMenu is set and clear it afterwards, so
                // anything that changes a menu must set it again or the buffer keeps its old
                // picture.
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    // The menu is centred and then moved 35 px down; a 100 x 80 menu lands at (70,
                    // 155).
                    drawMenu(graphics, mainMenu, (SCREEN_WIDTH - mainMenu.width) / 2, (SCREEN_HEIGHT - mainMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 2:
            case 3:
            case 19:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(images[0], 120, 160, 3);
                if (state != 2) {
                    break;
                }
                graphics.setColor(0);
                // loadingTotal must not be 0; loadingProgress 30 of loadingTotal 120 shows "25%" and a 30
                // px bar.
                graphics.drawString(loadingProgress * 100 / loadingTotal + "%", 107, 276, 0);
                graphics.drawRect(58, 250, 123, 7);
                graphics.setColor(187);
                graphics.fillRect(60, 252, 120 * loadingProgress / loadingTotal, 4);
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawTextBox(graphics, 115, 120, 160);
                break;
            case 5:
                drawMap(graphics);
                if (activeSide == humanSide) {
                    if (levels[activeSide].phase == 20) {
                        font.drawText(graphics, 53, 120, SCREEN_HEIGHT - font.lineHeight, 1);
                    }
                } else {
                    font.drawText(graphics, 54, 120, SCREEN_HEIGHT - font.lineHeight, 1);
                }
                break;
            case 6:
            case 7:
                graphics.drawImage(images[2], 0, 0, 0);
                paintTextBox(graphics, 3, 70, 234, 240, 1);
                break;
            case 11: {
                if (redrawScene) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawScene(graphics, 0, 0, SCREEN_WIDTH, 305);
                    redrawScene = false;
                }
                // Full progress gives a 104 px bar, drawn as five one-pixel lines from y 316 up to
                // 312, one per progressColors entry.
                int barLength = loadingProgress * 104 / loadingTotal;
                // The clip is set back to the full screen so that a clip left by the drawing above
                // cannot cut what follows.
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.drawImage(images[15], 120, 309, 17);
                for (int line = 0; line < 5; line++) {
                    graphics.setColor(progressColors[line]);
                    graphics.drawLine(68, 316 - line, 68 + barLength, 316 - line);
                }
                break;
            }
            case 21:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, optionsMenu, (SCREEN_WIDTH - optionsMenu.width) / 2, (SCREEN_HEIGHT - optionsMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 22:
                if (redrawMenu) {
                    drawMap(graphics);
                    drawMenu(graphics, inGameMenu, 18, 15, false);
                    redrawMenu = false;
                }
                break;
            case 24:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, gameTypeMenu, (SCREEN_WIDTH - gameTypeMenu.width) / 2, (SCREEN_HEIGHT - gameTypeMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 25:
                graphics.drawImage(images[2], 0, 0, 0);
                drawDialog(graphics, 120, 160);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
            case 26:
                drawMap(graphics);
                drawTextBox(graphics, 114, 120, 160);
                break;
            case 28:
                paintMiniMap(graphics, 10, 9 + miniMapOriginX, 8 + miniMapOriginY);
                // The minimap is scaled by 10 / cellWidth across and 10 / cellHeight down, so the
                // 240 x 320 screen becomes 2400 / cellWidth by 3200 / cellHeight; with cellWidth 20
                // the frame is 120 px wide. The - 1 allows for drawRect covering one pixel more
                // than its size, and neither count may be 0.
                graphics.setColor(16777215);
                // visible part of the map on the minimap
                graphics.drawRect(9 + miniMapOriginX + camX * 10 / cellWidth, 8 + miniMapOriginY + camY * 10 / cellHeight,
                        2400 / cellWidth - 1, 3200 / cellHeight - 1);
                break;
            case 29:
            case 40:
            case 41:
                drawMap(graphics);
                drawEvent(graphics);
                break;
            case 31:
                drawMap(graphics);
                drawTextBox(graphics, 125, 120, 160);
                break;
            case 33:
                drawScene(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;
            case 34: {
                // Rows use fixed y values, and rowY only keeps a running total; in both branches
                // it reaches 123, where the entry list starts at 15 px per entry.
                Actor unit = units[focusedUnitIndex()];
                drawFrame(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                graphics.setColor(16777215);
                graphics.drawLine(13, 30, 227, 30);
                int rowY = 15;
                font.drawText(graphics, 103 + unit.kind, 120, 15, 1);
                rowY += 21;
                font.drawText(graphics, 62, 15, 36, 4);
                int typeX = 15 + font.textWidth(62);
                int typeText;
                // Categories 0 and 2 each have their own label; among the rest only kind 4
                // differs.
                if (unit.moveType == 0) {
                    typeText = 63;
                } else if (unit.moveType == 2) {
                    typeText = 66;
                } else if (unit.kind == 4) {
                    typeText = 65;
                } else {
                    typeText = 64;
                }
                font.drawText(graphics, typeText, typeX, 36, 4);
                rowY += 21;
                font.drawText(graphics, 60, 15, 57, 4);
                int levelX = 15 + font.textWidth(60);
                // single-digit numbers are shifted right by one digit
                font.drawNumber(graphics, unit.health, unit.health < 10 ? levelX + font.digitWidth : levelX, 57, 4);
                if (unit.moveType == 0) {
                    // The four 10 px boxes sit around the middle of the space up to x 229. Level s
                    // is drawn at barX + 80 - 20 * s, so level 1 is rightmost and level 4 sits at
                    // barX.
                    int barStart = levelX + font.digitWidth * 2 + 4;
                    int barX = barStart + (229 - barStart) / 2 - 40 + 5;
                    for (int step = 0; step < 4; step++) {
                        font.drawNumber(graphics, step + 1, barX + 80 - step * 20 - 20, 57, 4);
                    }
                    rowY += 15;
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawLine(barStart, 57, barStart, 97);
                    // This also paints the unit's own level box black, and the next loop repaints
                    // it in colour. LEVEL_COLORS has four entries, so unit.health must be between 0
                    // and 4; at 0 every box stays black.
                    for (int step = 4; step >= unit.health; step--) {
                        graphics.setColor(0);
                        graphics.fillRect(barX + 80 - step * 20, 72, 10, 10);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 80 - step * 20, 72, 10, 10);
                    }
                    for (int step = unit.health; step >= 1; step--) {
                        graphics.setColor(LEVEL_COLORS[step - 1]);
                        graphics.fillRect(barX + 80 - step * 20, 72, 10, 10);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 80 - step * 20, 72, 10, 10);
                    }
                    rowY += 15;
                    for (int step = 0; step < 4; step++) {
                        // Values run left to right, so infantryMovePoints[kind][0] sits under the level 4
                        // box.
                        font.drawNumber(graphics, Actor.infantryMovePoints[unit.kind][step], barX + step * 20, 87, 4);
                    }
                } else {
                    int maxLevel = Actor.healthTable[unit.kind];
                    int barStart = levelX + font.digitWidth * 2 + 4;
                    // Each step is 5 px wide and step s ends at barEnd - 5 * s, so step 1 is
                    // rightmost; the three labels mark maxLevel, levelThresholds[row][0] and
                    // levelThresholds[row][1] - 1.
                    int barEnd = barStart + (229 - barStart) / 2 + maxLevel * 5 / 2 + 2;
                    // Kinds outside category 0 index the threshold tables after the rows of
                    // infantryMovePoints, so kind must be at least infantryMovePoints.length.
                    int row = unit.kind - Actor.infantryMovePoints.length;
                    font.drawNumber(graphics, Actor.healthTable[unit.kind], barEnd - Actor.healthTable[unit.kind] * 5, 57, 4);
                    font.drawNumber(graphics, Actor.levelThresholds[row][0], barEnd - Actor.levelThresholds[row][0] * 5, 57,
                            4);
                    font.drawNumber(graphics, Actor.levelThresholds[row][1] - 1,
                            barEnd - (Actor.levelThresholds[row][1] - 1) * 5, 57, 4);
                    rowY += 15;
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawLine(barStart, 57, barStart, 97);
                    for (int step = maxLevel; step >= 1; step--) {
                        int color;
                        if (step > unit.health) {
                            color = 0;
                        } else if (step > Actor.levelThresholds[row][0]) {
                            color = THRESHOLD_COLORS[2];
                        } else if (step > Actor.levelThresholds[row][1] - 1) {
                            color = THRESHOLD_COLORS[1];
                        } else {
                            color = THRESHOLD_COLORS[0];
                        }
                        graphics.setColor(color);
                        graphics.fillRect(barEnd - step * 5, 72, 3, 10);
                        graphics.setColor(0);
                        graphics.drawRect(barEnd - step * 5, 72, 3, 10);
                    }
                    rowY += 15;
                    font.drawNumber(graphics, Actor.zoneMovePoints[row][0], barEnd - Actor.healthTable[unit.kind] * 5, 87, 4);
                    font.drawNumber(graphics, Actor.zoneMovePoints[row][1], barEnd - Actor.levelThresholds[row][0] * 5, 87,
                            4);
                    font.drawNumber(graphics, Actor.zoneMovePoints[row][2],
                            barEnd - (Actor.levelThresholds[row][1] - 1) * 5, 87, 4);
                }
                font.drawText(graphics, 61, 15, 87, 4);
                int countX = 15 + font.textWidth(61);
                // Right-aligned the same way as the level number.
                font.drawNumber(graphics, unit.moveAllowance, unit.moveAllowance < 10 ? countX + font.digitWidth : countX, 87, 4);
                rowY += 21;
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(16777215);
                graphics.drawLine(13, 51, 227, 51);
                graphics.drawLine(13, 102, 227, 102);
                font.drawText(graphics, 68, 35, 108, 4);
                font.drawText(graphics, 69, 114, 108, 4);
                font.drawText(graphics, 70, 150, 108, 4);
                rowY += 15;
                int entries = unit.slotCount;
                for (int entry = 0; entry < entries; entry++) {
                    drawUnitInfo(graphics, unit, entry, rowY);
                    rowY += 15;
                }
                break;
            }
            case 35:
                drawMap(graphics);
                drawDialog(graphics, 120, 160);
                break;
            case 36:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, levelMenu, (SCREEN_WIDTH - levelMenu.width) / 2, (SCREEN_HEIGHT - levelMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 39:
            case 42:
            case 46:
                drawMap(graphics);
                drawDialog(graphics, 120, 160);
                break;
            case 43:
                drawMap(graphics);
                drawDialog(graphics, 120, 160);
                break;
            case 44:
                graphics.drawImage(images[91], 0, 0, 20);
                graphics.drawImage(images[bannerIndex], 120, creditsY, 17);
                // The overlay is picked by levelNumber: levels 5 to 9 use images[92], and 10 to 14 use
                // images[93].
                graphics.drawImage(images[92 + levelNumber / 5 - 1], 0, 0, 20);
                break;
            case 45:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, missionSelectMenu, (SCREEN_WIDTH - missionSelectMenu.width) / 2, (SCREEN_HEIGHT - missionSelectMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 47:
                if (redrawMenu) {
                    drawMap(graphics);
                    drawMenuForUnit(graphics, weaponMenu, weaponMenuUnit, 120 - weaponMenu.width / 2, 30, false);
                    redrawMenu = false;
                }
                break;
            case 48:
                graphics.drawImage(images[2], 0, 0, 0);
                // blinking prompt
                if (clock / 400L % 2L != 0L) {
                    font.drawText(graphics, 0, 120, SCREEN_HEIGHT - font.lineHeight - 3, 1);
                }
                break;
            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawEvent(graphics);
                break;
            case 51:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, twoPlayerMapMenu, (SCREEN_WIDTH - twoPlayerMapMenu.width) / 2, (SCREEN_HEIGHT - twoPlayerMapMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 52: {
                int labelWidth = font.textWidth(111);
                // The box fits the label, two digits and 20 px on each side; its height is two
                // lines plus 12.
                int boxWidth = labelWidth + font.digitWidth * 2 + 40;
                int boxHeight = font.lineHeight * 2 + 12;
                drawMap(graphics);
                drawFrame(graphics, 120 - boxWidth / 2, 160 - boxHeight / 2, boxWidth, boxHeight, true);
                font.drawText(graphics, 111, 120 - font.digitWidth, 160 - font.lineHeight / 2, 1);
                font.drawNumber(graphics, roundNumber, 120 + labelWidth / 2 + 1, 160 - font.lineHeight / 2, 1);
                break;
            }
            default:
                break;
        }
        drawLeftSoftkey(graphics, leftSoftKey);
        drawRightSoftkey(graphics, rightSoftKey);
    }

    // Advances the logic of the current state by one frame.
    private void updateState() {
        // Both are halved every frame, so a bit set at position n is gone after n + 1 frames.
        keysPressed >>= 1;
        keysReleased >>= 1;
        switch (state) {
            case 2:
                loadingFrame = updateLoading(loadingFrame);
                return;
            case 3:
                if (stateDeadline < clock) {
                    setScreenState(48);
                }
                return;
            case 4:
                // The cursor mode returns to 1 (normal) before the message state.
                cursorMode = 1;
                setScreenState(52);
                return;
            case 5: {
                if (!rainDisabled) {
                    if (!rainActive) {
                        if (nextRainTime < clock) {
                            // A shower lasts 60 s plus random(60000) ms and starts thickening 10 s
                            // after it begins.
                            rainEndTime = clock + 60000L + randomBelow(60000);
                            nextRainTime = 0L;
                            rainStepTime = clock + 10000L;
                            rainIntensity = 1;
                            rainActive = true;
                        }
                    } else if (rainEndTime < clock && !rainEnding) {
                        rainEnding = true;
                        rainStepTime = clock;
                    }
                    // rainStepTime was just set to the current frame, so once the 10 s delay
                    // passes the intensity rises by 2 on every frame with a later clock: 1, 3, 5,
                    // 7, 9, 11.
                    if (rainActive && !rainEnding && rainIntensity < 10 && rainStepTime < clock) {
                        rainIntensity += 2;
                        rainStepTime = clock;
                    }
                    // Winding down takes one step of 2 every 4 s; once intensity is no longer
                    // above 0, the next shower is scheduled 120 s plus random(60000) ms later.
                    if (rainEnding && rainStepTime + 4000L < clock) {
                        if (rainIntensity > 0) {
                            rainIntensity -= 2;
                        } else {
                            nextRainTime = clock + 120000L + randomBelow(60000);
                            rainEnding = false;
                            rainActive = false;
                        }
                        rainStepTime = clock;
                    }
                    updateRain();
                }
                if (!fogDisabled) {
                    // Phase 0 thickens the fog, phase 1 waits for it to clear, and phase 2 rests
                    // before the next bank.
                    switch (fogPhase) {
                        case 0:
                            if (fogEndTime < clock) {
                                fogPhase = 1;
                                break;
                            }
                            // Fog thickens by 5 every 2100 ms plus random(500) until it reaches
                            // 120, which is 24 steps from 0; the step timer keeps running after
                            // the peak.
                            if (nextFogStep < clock) {
                                if (!fogPeaked) {
                                    if (fogLevel < 120) {
                                        fogLevel += 5;
                                    } else {
                                        fogPeaked = true;
                                    }
                                }
                                nextFogStep = clock + 2100L + randomBelow(500);
                            }
                            break;
                        case 1:
                            // Only an exact 0 ends phase 1, and nothing in this method lowers
                            // fogLevel.
                            if (fogLevel == 0) {
                                fogRestTime = clock + 40000L + randomBelow(60000);
                                fogPhase = 2;
                            }
                            break;
                        case 2:
                            if (fogRestTime < clock) {
                                // After a rest of 40 s plus random(60000) ms, the next bank lasts
                                // 30 s plus random(65000) ms.
                                fogEndTime = clock + 30000L + randomBelow(65000);
                                fogPeaked = false;
                                fogPhase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    updateWaves();
                }
                Level level = levels[activeSide];
                handleScroll(cellWidth);
                // Assumes levels holds at least three entries.
                for (int i = 0; i < 3; i++) {
                    levels[i].tick();
                }
                // Scrolling or the first round of ticks may switch state, so the second round and
                // the auto-scroll run only if the map is still showing; while it is, each level
                // ticks twice per frame.
                if (state == 5) {
                    for (int i = 0; i < 3; i++) {
                        levels[i].tick();
                    }
                    if (level.phase != 10 && level.phase != 20) {
                        autoScrolled = false;
                    } else if (cursorMoveFlags == 0 && inputMode == 3) {
                        // The view jumps once per stretch of status 10 or 20; autoScrolled is
                        // cleared as soon as the status, the cursor movement or the input mode rule it
                        // out, so the next stretch scrolls again.
                        if (!autoScrolled) {
                            autoScrolled = true;
                            int px = anchorX;
                            int py = anchorY;
                            // Focus goes to the level's unit while it has made fewer than two
                            // actions, and otherwise to the base.
                            if (level.selected >= 0 && units[level.selected].size < 2) {
                                px = cursorX;
                                py = cursorY;
                            }
                            routeTo(pixelToTileX(px), pixelToTileY(py));
                        }
                    } else {
                        autoScrolled = false;
                        pathEnd = -1;
                    }
                }
                updateMapBuffer();
                return;
            }
            case 11:
                // Loads as many resources as fit before nextTickTime; clock is re-read after
                // each one, because the value taken at the start of the frame would never pass the
                // deadline inside the loop.
                while (clock < nextTickTime) {
                    // The last five entries of the resource table are never loaded by this loop;
                    // reaching them ends loading and moves on to state 33.
                    if (packStreamEntry >= packEntryCount - 5) {
                        setScreenState(33);
                        return;
                    }
                    // Progress is credited before loading, so a resource that throws still counts
                    // toward the bar.
                    loadingProgress = (int) (loadingProgress + packIndex[packStreamEntry][1]);
                    try {
                        loadImages(packStreamEntry, 1);
                    } catch (Exception ignored) {
                        // a resource that fails to load is skipped
                    }
                    clock = System.currentTimeMillis();
                }
                return;
            case 19:
                setScreenState(2);
                return;
            case 26:
                setScreenState(5);
                return;
            case 28:
                handleScroll(halfVisibleTiles);
                return;
            case 40:
            case 41:
                // During states 40 and 41, only events of type 3 or 4 update the units.
                if (scriptEntries[currentEntry][2] != 3 && scriptEntries[currentEntry][2] != 4) {
                    return;
                }
                for (int i = 0; i < unitCount; i++) {
                    units[i].refresh(false);
                    units[i].refresh(false);
                }
                updateMapBuffer();
                return;
            case 44:
                // scrolls up by 10 pixels per second
                creditsY = (int) (320L - (clock - creditsStartTime) * 10L / 1000L);
                // Credits end only when the image's bottom edge has left the top; for example, a
                // 400 px image takes (320 + 400) / 10 = 72 s.
                if (creditsY <= -creditsHeight) {
                    continueAfterBanner();
                }
                return;
            case 48:
                if (stateDeadline < clock) {
                    setScreenState(1);
                }
                return;
            case 52:
                // The message in state 52 closes 2 s after messageTime.
                if (clock - messageTime > 2000L) {
                    advanceAfterRound();
                }
                return;
            default:
                return;
        }
    }

    private final void resetSprites() {
        spriteCount = 0;
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 18; j++) {
                sprites[i][j] = 0L;
            }
        }
        for (int i = 0; i < sparkCount; i++) {
            sparkOffsets[i][0] = 22 + randomBelow(20);
            sparkOffsets[i][1] = 28 + randomBelow(14);
        }
        // Exactly ten fixed slot positions are written, so dotOffsets needs at least ten rows
        // whatever dotCount is.
        dotOffsets[0][0] = 12;
        dotOffsets[0][1] = 17;
        dotOffsets[1][0] = 14;
        dotOffsets[1][1] = 17;
        dotOffsets[2][0] = 18;
        dotOffsets[2][1] = 17;
        dotOffsets[3][0] = 13;
        dotOffsets[3][1] = 18;
        dotOffsets[4][0] = 16;
        dotOffsets[4][1] = 19;
        dotOffsets[5][0] = 18;
        dotOffsets[5][1] = 18;
        dotOffsets[6][0] = 20;
        dotOffsets[6][1] = 19;
        dotOffsets[7][0] = 12;
        dotOffsets[7][1] = 21;
        dotOffsets[8][0] = 17;
        dotOffsets[8][1] = 20;
        dotOffsets[9][0] = 19;
        dotOffsets[9][1] = 22;
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < dotCount; j++) {
                // This fills columns 7 to 16 of every cell, so 7 + dotCount must not exceed the
                // 18 columns of sprites, which means dotCount can be at most 11.
                sprites[i][7 + j] = randomBelow(fadeStep);
            }
        }
    }

    /**
     * Advances and draws actor i by its mode in [2]. Mode 2 counts down through sprite types, mode
     * 1 animates a sprite, and any other value fades its dots.
     */
    private final void drawSprite(Graphics g, int i)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (sprites[i][2] == 2L)
        {
            // Types 28 and 37 end the countdown. addSprite starts at 20 or 29, so eight type steps
            // pass before animation begins.
            if (sprites[i][17] == 28L || sprites[i][17] == 37L)
            {
                sprites[i][2] = 1L;
                sprites[i][3] = clock + 30000L + randomBelow(40000);
                sprites[i][4] = 0L;
                sprites[i][5] = clock + frameDelay;
            }
            // [3] restarts at 2, so the type rises every second call. From 20, type 28 is reached
            // on call 16 and animation starts on call 17.
            if (--sprites[i][3] <= 0L)
            {
                sprites[i][3] = 2L;
                sprites[i][17] = sprites[i][17] + 1L;
            }
            return ;
        }
        if (sprites[i][2] == 1L)
        {
            int x = (int)sprites[i][0] + halfCellWidth;
            int y = (int)sprites[i][1] + halfCellHeight - 2;
            // frame to draw is taken before the animation advances
            int f0 = (int)sprites[i][4];
            // The extra frames are offset by 2 and 3 and wrapped. With ambientFrameCount 4 and frame 3
            // they are 1 and 2. ambientFrameCount must not exceed the length of frameIds.
            int f1 = (int)sprites[i][4] + 2;
            if (f1 >= ambientFrameCount)
            {
                f1 %= ambientFrameCount;
            }
            int f2 = (int)sprites[i][4] + 3;
            if (f2 >= ambientFrameCount)
            {
                f2 %= ambientFrameCount;
            }
            if (sprites[i][17] == 28L)
            {
                x += halfCellWidth;
                y += cellHeight;
            }
            boolean shouldHide = false;
            if (x < camX || y < camY)
            {
                shouldHide = true;
            }
            if (x > camX + SCREEN_WIDTH || y > camY + SCREEN_HEIGHT)
            {
                shouldHide = true;
            }
            // The sprite leaves animation only when its 30 to 70 s timer has run out and it is off
            // screen. Zeroing [6] makes the dot phases step on the next call.
            if (sprites[i][3] < clock && shouldHide)
            {
                sprites[i][2] = 0L;
                sprites[i][6] = 0L;
                return ;
            }
            if (sprites[i][5] < clock)
            {
                sprites[i][4] = sprites[i][4] + 1L;
                if (sprites[i][4] == ambientFrameCount)
                {
                    sprites[i][4] = 0L;
                }
                sprites[i][5] = clock + frameDelay;
            }
            if (sprites[i][17] == 28L)
            {
                g.drawImage(images[frameIds[f0]], x - camX, y - camY - 3, 3);
                g.drawImage(images[frameIds[f1]], x - camX - 7, y - camY + 1, 3);
                g.drawImage(images[frameIds[f2]], x - camX + 6, y - camY + 4, 3);
                return ;
            }
            g.drawImage(images[frameIds[f0]], x - camX, y - camY, 3);
            return ;
        }
        if (sprites[i][6] < clock)
        {
            for (int j = 0; j < dotCount; ++j)
            {
                // Phases cycle through 0..fadeStep-1 and index brightnessTable, so fadeStep must
                // stay within its ten entries. Green then ranges from 70 to 250.
                sprites[i][7 + j] = (sprites[i][7 + j] + 1L == fadeStep) ? 0L : sprites[i][7 + j] + 1L;
            }
            sprites[i][6] = clock + fadeDelay + randomBelow(50);
        }
        if (sprites[i][17] == 28L)
        {
            for (int j = 0; j < sparkCount; ++j)
            {
                // Type 28 draws sparkCount points but reuses the ten phases through j % 10.
                g.setColor(255, 150 + brightnessTable[(int)sprites[i][7 + (j % 10)]], 0);
                g.fillRect((int)sprites[i][0] + sparkOffsets[j][0] - camX, (int)sprites[i][1] + halfCellHeight + sparkOffsets[j][1] - camY, 1, 1);
            }
            return ;
        }
        for (int j = 0; j < dotCount; ++j)
        {
            g.setColor(255, 150 + brightnessTable[(int)sprites[i][7 + j]], 0);
            g.fillRect((int)sprites[i][0] + dotOffsets[j][0] - camX, (int)sprites[i][1] + dotOffsets[j][1] - camY, 1, 1);
        }
    }

    /**
     * Returns the new index and starts the actor in countdown mode with type 20 or 29. Callers
     * must keep spriteCount below 64, the row count of sprites.
     */
    public final int addSprite(int x, int y, boolean largeSprite)
    {
        sprites[spriteCount][0] = x;
        sprites[spriteCount][1] = y;
        if (largeSprite)
        {
            sprites[spriteCount][17] = 20L;
        }
        else
        {
            sprites[spriteCount][17] = 29L;
        }
        sprites[spriteCount][3] = 2L;
        sprites[spriteCount][2] = 2L;
        ++spriteCount;
        return spriteCount - 1;
    }

    // Resets the weather flags, rain, waves and flyer timers for a new round
    private final void resetLevelState()
    {
        // Only weather types 0, 2 and 3 change the weather flags; any other value keeps the previous
        // ones.
        if (weatherType == 0)
        {
            rainDisabled = false;
            fogDisabled = true;
            flyersDisabled = true;
        }
        else if (weatherType == 2)
        {
            rainDisabled = true;
            fogDisabled = false;
            flyersDisabled = true;
        }
        else if (weatherType == 3)
        {
            rainDisabled = true;
            fogDisabled = true;
            flyersDisabled = false;
        }
        flyersPaused = false;
        // needsRainInit makes the next updateRain clear drops and re-anchor them to the camera.
        needsRainInit = true;
        nextRainTime = clock + 120000L;
        rainActive = false;
        rainIntensity = 0;
        rainEnding = false;
        fogRestTime = clock + 20000L + randomBelow(10000);
        // fogPhase 2 neither spawns waves (0) nor retires them (1).
        fogPhase = 2;
        needsWaveInit = true;
        fogPeaked = false;
        fogLevel = 0;
        nextFogStep = 0L;
        flyerTime = clock + 10000L;
    }

    private final boolean isSolidAt(int screenX, int screenY)
    {
        // Adding the camera turns screen coordinates into world coordinates. Terrain codes 2 and 4
        // count as solid.
        byte t = terrainCost(pixelToTileX(camX + screenX), pixelToTileY(camY + screenY));
        if (t == 2 || t == 4)
        {
            return true;
        }
        return false;
    }

    /**
     * Each drop travels along y = [2] + 2x. [3],[4] is the tail and [5],[6] the head, [1] pixels
     * further right. [7] is the landing y, [8] the splash stage and [9] the in-use flag.
     */
    private final void updateRain()
    {
        if (needsRainInit)
        {
            for (int i = 0; i < 40; ++i)
            {
                for (int j = 0; j < 10; ++j)
                {
                    rainDrops[i][j] = 0;
                }
            }
            lastCameraX = camX;
            lastCameraY = camY;
            rainOriginX = -50;
            rainMinX = -50;
            rainOriginY = -50;
            rainMinY = -50;
            needsRainInit = false;
        }
        else
        {
            if (camX != lastCameraX || camY != lastCameraY)
            {
                cameraDeltaX = camX - lastCameraX;
                cameraDeltaY = camY - lastCameraY;
                // A jump larger than one screen only re-anchors the camera, so drops keep their
                // screen positions.
                if (Math.abs(cameraDeltaX) <= SCREEN_WIDTH && Math.abs(cameraDeltaY) <= SCREEN_HEIGHT)
                {
                    rainOriginX -= cameraDeltaX;
                    rainOriginY -= cameraDeltaY;
                    rainMinX += cameraDeltaX;
                    rainMinY += cameraDeltaY;
                }
                lastCameraX = camX;
                lastCameraY = camY;
            }
        }
        rainSpawned = 0;
        for (int i = 0; i < 250; ++i)
        {
            if (rainSpawned >= rainIntensity)
            {
                break;
            }
            if (rainDrops[i][9] == 0)
            {
                rainDrops[i][9] = 1;
                // delta is -2..1, so the length [1] is dropBaseLength-2..dropBaseLength+1. A negative delta
                // lands on screen; the others land at 336 or below, past the 320-pixel screen.
                rainDelta = randomBelow(4) - 2;
                rainDrops[i][0] = 2;
                rainDrops[i][1] = dropBaseLength + rainDelta;
                if (rainDelta < 0)
                {
                    rainDrops[i][7] = rainMinY + randomBelow(315);
                }
                else
                {
                    rainDrops[i][7] = 336 + rainMinY + randomBelow(84);
                }
                rainDrops[i][8] = 0;
                rainDrops[i][3] = rainMinX + randomBelow(340);
                rainDrops[i][4] = rainMinY + randomBelow(420);
                // Example: a tail at x 100, y 50 gives [2] = -150. With length 3 the head is at x
                // 103, y 56.
                rainDrops[i][2] = rainDrops[i][4] - (2 * rainDrops[i][3]);
                rainDrops[i][5] = rainDrops[i][3] + rainDrops[i][1];
                rainDrops[i][6] = rainDrops[i][2] + (2 * rainDrops[i][5]);
                ++rainSpawned;
            }
        }
        for (int i = 0; i < 250; ++i)
        {
            // Each step moves 2 in x, hence 4 in y, until the head passes its landing y.
            if (rainDrops[i][9] != 0 && rainDrops[i][6] <= rainDrops[i][7])
            {
                rainDrops[i][3] += rainDrops[i][0];
                rainDrops[i][4] = rainDrops[i][2] + (2 * rainDrops[i][3]);
                rainDrops[i][5] = rainDrops[i][3] + rainDrops[i][1];
                rainDrops[i][6] = rainDrops[i][2] + (2 * rainDrops[i][5]);
            }
        }
    }

    private final void drawRain(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(180, 180, 255);
        for (int i = 0; i < 40; ++i)
        {
            if (rainDrops[i][9] == 0)
            {
                continue;
            }
            if (rainDrops[i][6] <= rainDrops[i][7])
            {
                int rx1 = rainOriginX + rainDrops[i][3];
                int ry1 = rainOriginY + rainDrops[i][4];
                int rx2 = rainOriginX + rainDrops[i][5];
                int ry2 = rainOriginY + rainDrops[i][6];
                g.drawLine(rx1, ry1, rx2, ry2);
            }
            else if (rainDrops[i][8] == 0)
            {
                // A landed drop splashes only over solid terrain; elsewhere its slot is freed at
                // once.
                if (isSolidAt(rainOriginX + rainDrops[i][5], rainOriginY + rainDrops[i][6]))
                {
                    g.drawArc(rainOriginX + rainDrops[i][5] - 1, rainOriginY + rainDrops[i][6] - 3, 2, 1, 0, 360);
                    rainDrops[i][8]++;
                }
                else
                {
                    rainDrops[i][9] = 0;
                }
            }
            else
            {
                switch (rainDrops[i][8])
                {
                    case 1:
                        g.drawArc(rainOriginX + rainDrops[i][5] - 1, rainOriginY + rainDrops[i][6] - 3, 4, 2, 0, 360);
                        break;
                    case 2:
                        g.drawArc(rainOriginX + rainDrops[i][5] - 1, rainOriginY + rainDrops[i][6] - 3, 5, 2, 0, 360);
                        break;
                }
                // The splash widens over three frames, then the slot is freed.
                rainDrops[i][8]++;
                if (rainDrops[i][8] > 2)
                {
                    rainDrops[i][9] = 0;
                }
            }
        }
    }

    /**
     * Reuses rainDrops with other fields: [0] lives, [1] base x, [2] drawn x, [3] y, [4] in use,
     * [5] frame 0..7 and [6] directionDeltas row. Runs at most every 60 ms.
     */
    private final void updateWaves()
    {
        if (nextWaveTime > clock)
        {
            return;
        }
        nextWaveTime = clock + 60L;

        if (needsWaveInit)
        {
            for (int i = 0; i < 250; ++i)
            {
                for (int j = 0; j < 7; ++j)
                {
                    rainDrops[i][j] = 0;
                }
            }
            waveCameraX = camX;
            waveCameraY = camY;
            needsWaveInit = false;
        }
        else if ((movedX = camX != waveCameraX) || camY != waveCameraY)
        {
            waveDeltaX = camX - waveCameraX;
            waveDeltaY = camY - waveCameraY;
            waveCameraX = camX;
            waveCameraY = camY;
            for (int i = 0; i < 250; ++i)
            {
                if (rainDrops[i][4] == 0)
                {
                    continue;
                }
                if (movedX)
                {
                    rainDrops[i][1] -= waveDeltaX;
                    if (rainDrops[i][1] <= 0)
                    {
                        rainDrops[i][1] = SCREEN_WIDTH + rainDrops[i][1] % SCREEN_WIDTH;
                    }
                    else if (rainDrops[i][1] >= SCREEN_WIDTH)
                    {
                        rainDrops[i][1] %= SCREEN_WIDTH;
                    }
                }
                if (waveDeltaY != 0)
                {
                    rainDrops[i][3] -= waveDeltaY;
                    if (rainDrops[i][3] <= 0)
                    {
                        rainDrops[i][3] = SCREEN_HEIGHT + rainDrops[i][3] % SCREEN_HEIGHT;
                    }
                    else if (rainDrops[i][3] >= SCREEN_HEIGHT)
                    {
                        rainDrops[i][3] %= SCREEN_HEIGHT;
                    }
                }
            }
        }
        int steps = 0;
        if (fogPhase == 0 && !fogPeaked)
        {
            // Checks slots 0..fogLevel and fills only the empty ones, so fogLevel+1 caps the
            // waves spawned here.
            for (int i = 0; i < 250 && steps <= fogLevel; ++steps)
            {
                if (rainDrops[i][4] == 0)
                {
                    rainDrops[i][4] = 1;
                    rainDrops[i][5] = 0;
                    rainDrops[i][0] = 1 + randomBelow(10);
                    rainDrops[i][1] = randomBelow(SCREEN_WIDTH);
                    rainDrops[i][3] = 1 + randomBelow(213);
                    // The row index 0..maxAnim-1 must stay within the five rows of
                    // directionDeltas.
                    rainDrops[i][6] = randomBelow(maxAnim);
                }
                ++i;
            }
        }
        for (int i = 0; i < 250; ++i)
        {
            if (rainDrops[i][4] == 0)
            {
                continue;
            }
            int anim = rainDrops[i][6];
            int f = rainDrops[i][5];
            rainDrops[i][3]++;
            rainDrops[i][2] = rainDrops[i][1] + directionDeltas[anim][f];
            // Each pass off the bottom costs a life. On the last life, fogPhase 1 retires the wave
            // and lowers fogLevel; otherwise the wave restarts at the top with 1 to 6 lives.
            if (rainDrops[i][3] > SCREEN_HEIGHT)
            {
                rainDrops[i][3] = 0;
                rainDrops[i][0]--;
                if (rainDrops[i][0] == 0)
                {
                    if (fogPhase == 1)
                    {
                        rainDrops[i][4] = 0;
                        fogLevel--;
                    }
                    else
                    {
                        rainDrops[i][0] = 1 + randomBelow(6);
                        rainDrops[i][6] = randomBelow(maxAnim);
                        rainDrops[i][3] = 1;
                        rainDrops[i][5] = 0;
                    }
                }
            }
            rainDrops[i][5]++;
            if (rainDrops[i][5] == 8)
            {
                rainDrops[i][5] = 0;
            }
        }
    }

    private final void drawDots(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        for (int i = 0; i < 250; ++i)
        {
            if (rainDrops[i][4] == 0)
            {
                continue;
            }
            g.fillRect(rainDrops[i][2], rainDrops[i][3], 2, 2);
        }
    }

    /**
     * Each flyer holds [0] line constant, [1] x, [2] y, [3] frame, [4] next frame time, [5] start
     * time (0 = finished) and [6] x step. flyersPaused freezes all of them.
     */
    private final void drawFlyers(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (flyersPaused)
        {
            return;
        }
        switch (flyerStage)
        {
            case 0:
            {
                for (int k = 0; k < 4; ++k)
                {
                    // Each flyer waits for its own start time.
                    if (flyers[k][5] == 0L || flyers[k][5] > clock)
                    {
                        continue;
                    }
                    if (flyers[k][4] < clock)
                    {
                        flyers[k][3] += 1L;
                        // After eight frames, matching the eight flyerFrames, the flyer is
                        // finished.
                        if (flyers[k][3] == 8L)
                        {
                            flyers[k][5] = 0L;
                            continue;
                        }
                        else
                        {
                            flyers[k][4] = clock + 80L;
                        }
                    }
                    g.drawImage(images[flyerFrames[(int) flyers[k][3]]], (int) flyers[k][1], (int) flyers[k][2], 3);
                    flyers[k][1] += flyers[k][6];
                    // y = [0] - 2x, so a step of -5 in x moves the flyer 10 pixels down.
                    flyers[k][2] = flyers[k][0] + (-2) * flyers[k][1];
                }
                int hidden = 0;
                for (int k = 0; k < 4; ++k)
                {
                    if (flyers[k][5] == 0L)
                    {
                        hidden++;
                    }
                }
                // When all flyers are finished, the next wave waits 8 to 13 s and starts flyers at
                // least 200 ms apart.
                if (hidden == 4)
                {
                    flyerStage = 1;
                    flyerTime = clock + 8000L + randomBelow(5000);
                    for (int k = 0; k < 4; ++k)
                    {
                        flyers[k][5] = k == 0
                                ? (flyerTime + randomBelow(1000))
                                : (flyers[k - 1][5] + randomBelow(1000) + 200L);
                    }
                }
                break;
            }
            case 1:
                if (flyerTime < clock)
                {
                    // Setup leaves [5] alone. The first time, all start times are 0, so the wave
                    // counts as finished at once and only schedules staggered starts.
                    flyerStage = 0;
                    for (int k = 0; k < 4; ++k)
                    {
                        flyers[k][2] = 10 + randomBelow(50);
                        flyers[k][6] = -4 - randomBelow(4);
                        flyers[k][1] = ((k * SCREEN_WIDTH) / 4) + randomBelow(60) + 30;
                        // Example: x 100 and y 20 give [0] = 220.
                        flyers[k][0] = flyers[k][2] - (-2) * flyers[k][1];
                        flyers[k][4] = clock + 80L;
                        flyers[k][3] = 0L;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Handles newly pressed, released and held keys for the current state.
    private void handleKeys() {
        // The highlight is cleared whenever clock / 1000 is even, so with a clock in milliseconds
        // it is cleared during alternate seconds.
        if (clock / 1000L % 2L == 0L) {
            this.pressedSoftKey = -1;
        }

        if (this.previousFlags != this.heldKeys) {
            short pressed;
            // Only bits that changed and are now set count as pressed. For example, previous 32
            // and current 96 give (32 ^ 96) & 96 = 64, so only the back bit counts and the
            // still-held confirm bit does not.
            if (((pressed = (short)((this.previousFlags ^ this.heldKeys) & this.heldKeys)) & 64) != 0) {
                this.pressedSoftKey = this.lastRightSoftKey;
            }

            if ((pressed & 32) != 0) {
                this.pressedSoftKey = this.lastLeftSoftKey;
            }

            // Leaving this block by 'handled' skips only the press handling; release handling and
            // the update of previousFlags below still run.
            handled: {
                if (pressed != 0) {
                    // cases leaving through 'forward' pass the key on to handleKeyPress
                    forward: {
                        int nextState;
                        // A plain break means nextState was assigned, and control falls through to
                        // setScreenState. Every such path must assign nextState first.
                        switch(this.state) {
                            case 1:
                            case 21:
                            case 22:
                            case 24:
                            case 36:
                            case 45:
                            case 51:
                                break forward;
                            case 3:
                                nextState = 48;
                                break;
                            case 5: {
                                // The level sees the full key state before any checks below, so it
                                // also gets keys that go on to change the screen state.
                                this.levels[this.activeSide].keyPressed(this.heldKeys);
                                int phase = this.levels[this.activeSide].phase;
                                // Confirm, back, 256 and 512 are checked in that order, so when
                                // several are pressed at once only the first match acts.
                                if ((pressed & 32) != 0 && this.activeSide == this.humanSide && (phase == 10 || phase == 20) && this.cursorMoveFlags == 0) {
                                    nextState = 22;
                                    break;
                                }

                                if ((pressed & 64) != 0 && this.activeSide == this.humanSide) {
                                    switch(this.rightSoftKey) {
                                        case 43:
                                            if (this.levels[this.activeSide].phase == 20 || this.levels[this.activeSide].phase == 10) {
                                                this.levels[this.activeSide].selectNextUnit();
                                            }
                                            break;
                                        case 44:
                                            if (this.levels[this.activeSide].phase == 10 || phase == 40) {
                                                // The returned index is used directly into units,
                                                // so it must be a valid index.
                                                this.targetUnit = this.previousTarget(this.targetUnit - 1);
                                                this.cursorMode = 2;
                                                this.levels[this.activeSide].moveCursorTo(this.units[this.targetUnit].tileX, this.units[this.targetUnit].tileY);
                                            }
                                            break;
                                        case 45:
                                            this.levels[this.activeSide].requestEnd = true;
                                            break;
                                        case 50:
                                            if (this.levels[this.activeSide].phase == 10 || phase == 20) {
                                                this.endTurn();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Back on the player's side always ends handling here, even
                                    // when the soft key action does nothing.
                                    break handled;
                                }

                                if ((pressed & 256) != 0 && this.humanSide == this.activeSide) {
                                    nextState = 28;
                                    break;
                                }

                                // State 34 indexes units with focusedUnitIndex(), so it is entered
                                // only when that index is non-negative.
                                if ((pressed & 512) != 0 && this.humanSide == this.activeSide && this.focusedUnitIndex() >= 0) {
                                    nextState = 34;
                                    break;
                                }
                                break handled;
                            }
                            case 6:
                            case 7:
                                if ((pressed & 16) != 0 || (pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 1;
                                    break;
                                }

                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                break handled;
                            case 11:
                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                break handled;
                            case 25:
                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 1;
                                    break;
                                }

                                if ((pressed & 32) != 0) {
                                    nextState = 36;
                                    break;
                                }
                                break handled;
                            case 28:
                                if ((pressed & 16) != 0 || (pressed & 256) != 0 || (pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 5;
                                    break;
                                }
                                break handled;
                            case 29:
                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                if ((pressed & 16) == 0 && (pressed & 32) == 0) {
                                    if ((pressed & 64) != 0) {
                                        this.skipEntryGroup();
                                        // After back, a row of type 1 gets one more attempt at
                                        // entry (2, 1); otherwise the menu closes to state 5.
                                        if (this.scriptEntries[this.currentEntry][0] != 1 || !this.trySelect(2, 1)) {
                                            nextState = 5;
                                            break;
                                        }

                                        this.applyEntry();
                                    }
                                    break handled;
                                }

                                if (this.trySelect(this.scriptEntries[this.currentEntry][0], this.scriptEntries[this.currentEntry][1])) {
                                    this.applyEntry();
                                    break handled;
                                }

                                // This is a fallback for when no selection is held. A row of type
                                // 1 then tries entry (2, 1) before the pending selection is
                                // applied.
                                if (this.savedEntry < 0 && this.scriptEntries[this.currentEntry][0] == 1 && this.trySelect(2, 1)) {
                                    this.applyEntry();
                                    break handled;
                                }

                                this.restoreEntry();
                                nextState = 5;
                                break;
                            case 31:
                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 5;
                                    break;
                                }

                                if ((pressed & 32) != 0) {
                                    nextState = 38;
                                    break;
                                }
                                break handled;
                            case 33:
                                if ((pressed & 32) != 0 || (pressed & 16) != 0) {
                                    nextState = 4;
                                    break;
                                }

                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                break handled;
                            case 34:
                                if ((pressed & 512) != 0 && this.humanSide == this.activeSide) {
                                    // This depends on focusedUnitIndex() still being non-negative, as
                                    // it was when state 34 was entered.
                                    Actor focusUnit = this.units[this.focusedUnitIndex()];
                                    this.setPosition(focusUnit.posX, focusUnit.posY, this.cellWidth);
                                    nextState = 5;
                                    break;
                                }

                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    // Leaving with back discards any partly entered code.
                                    this.codeProgress = 0;
                                    nextState = 5;
                                    break;
                                }

                                // All three sequences share one progress counter, so each key is
                                // compared with the entry at that position in each sequence in
                                // turn, and the first match advances it. A key must equal the
                                // entry exactly, so pressing two keys together never matches.
                                if (!this.twoPlayerMode && this.codeProgress < this.levelSkipCode.length && pressed == this.levelSkipCode[this.codeProgress]) {
                                    ++this.codeProgress;
                                    // A completed level skip code moves on to the next level through
                                    // advanceToNextLevel, while a completed bonus code sets its bit on the current
                                    // level and returns to state 5.
                                    if (this.codeProgress == this.levelSkipCode.length) {
                                        this.advanceToNextLevel();
                                        this.codeProgress = 0;
                                    }
                                    break handled;
                                }

                                if (this.codeProgress < this.unlimitedAmmoCode.length && pressed == this.unlimitedAmmoCode[this.codeProgress]) {
                                    ++this.codeProgress;
                                    if (this.unlimitedAmmoCode.length == this.codeProgress) {
                                        this.codeProgress = 0;
                                        this.levels[this.activeSide].cheatFlags |= 2;
                                        nextState = 5;
                                        break;
                                    }
                                    break handled;
                                }

                                if (this.codeProgress < this.perfectRollCode.length && pressed == this.perfectRollCode[this.codeProgress]) {
                                    ++this.codeProgress;
                                    if (this.perfectRollCode.length == this.codeProgress) {
                                        this.codeProgress = 0;
                                        this.levels[this.activeSide].cheatFlags |= 1;
                                        nextState = 5;
                                        break;
                                    }
                                    break handled;
                                }

                                // Any key that matches none of the sequences at the current
                                // position restarts entry from the first element.
                                this.codeProgress = 0;
                                break handled;
                            case 35:
                                if ((pressed & 16) != 0 || (pressed & 32) != 0 || (pressed & 64) != 0) {
                                    nextState = 5;
                                    break;
                                }
                                break handled;
                            case 39:
                                if ((pressed & 32) != 0) {
                                    this.font.setScroll(0);
                                    nextState = 33;
                                    break;
                                }

                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    this.noGameInProgress = true;
                                    nextState = 1;
                                    break;
                                }
                                break handled;
                            case 40:
                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                // When column 2 of the current row is 3, keys only reset the idle
                                // time and vibrate.
                                if (this.scriptEntries[this.currentEntry][2] != 3) {
                                    if ((pressed & 16) != 0 || (pressed & 32) != 0) {
                                        if (this.trySelect(5, 0)) {
                                            this.applyEntry();
                                        } else if (this.fromMissionSelect) {
                                            this.noGameInProgress = true;
                                            nextState = 1;
                                            break;
                                        } else {
                                            // autoSavePending is set only on the confirm path. The back
                                            // path calls advanceToNextLevel without it.
                                            this.autoSavePending = true;
                                            this.advanceToNextLevel();
                                        }
                                    } else if ((pressed & 64) != 0) {
                                        this.skipEntryGroup();
                                        if (this.trySelect(5, 0)) {
                                            this.applyEntry();
                                        } else if (this.fromMissionSelect) {
                                            this.noGameInProgress = true;
                                            nextState = 1;
                                            break;
                                        } else {
                                            this.advanceToNextLevel();
                                        }
                                    }
                                }
                                break handled;
                            case 41:
                                // When column 2 of the current row is 4, these keys do not leave
                                // the state and only reset the idle time.
                                if (this.scriptEntries[this.currentEntry][2] != 4 && ((pressed & 64) != 0 || (pressed & 32) != 0 || (pressed & 16) != 0)) {
                                    if (this.trySelect(3, this.objectiveStage)) {
                                        this.applyEntry();
                                        break handled;
                                    }

                                    this.noGameInProgress = true;
                                    nextState = 39;
                                    break;
                                }

                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                break handled;
                            case 42:
                                if ((pressed & 32) != 0) {
                                    if (this.twoPlayerMode) {
                                        // With two sides, this flips 0 to 1 and 1 to 0.
                                        this.activeSide = (this.activeSide + 1) % 2;
                                        nextState = 43;
                                        break;
                                    }

                                    // The result of trySelect is not checked; applyEntry runs and
                                    // state 41 follows either way.
                                    this.trySelect(3, -1);
                                    this.applyEntry();
                                    nextState = 41;
                                    break;
                                }

                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 5;
                                    break;
                                }
                                break handled;
                            case 43:
                                if ((pressed & 64) != 0 || (pressed & 32) != 0 || (pressed & 16) != 0) {
                                    nextState = 1;
                                    break;
                                }
                                break handled;
                            case 44:
                                if ((pressed & 16) != 0 || (pressed & 32) != 0) {
                                    this.continueAfterBanner();
                                }
                                break handled;
                            case 46:
                                if ((pressed & 32) != 0) {
                                    this.beginGame();
                                    break handled;
                                }

                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 5;
                                    break;
                                }
                                break handled;
                            case 47:
                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    nextState = 5;
                                    break;
                                }
                                // Other keys in state 47 are passed on to handleKeyPress.
                                break forward;
                            case 48:
                                nextState = 1;
                                break;
                            case 50:
                                this.nextScrollTime = 0L;
                                this.scrollTextByKeys(pressed);
                                if ((pressed & 16) != 0 || (pressed & 32) != 0) {
                                    if (this.trySelect(0, 0)) {
                                        this.applyEntry();
                                        break handled;
                                    }

                                    this.showRoundMessage();
                                    break handled;
                                }

                                if ((pressed & 64) != 0) {
                                    this.skipEntryGroup();
                                    this.showRoundMessage();
                                }
                                break handled;
                            case 52:
                                if ((pressed & 16) != 0 || (pressed & 32) != 0 || (pressed & 64) != 0) {
                                    this.advanceAfterRound();
                                }
                                break handled;
                            default:
                                break handled;
                        }

                        this.setScreenState(nextState);
                        break handled;
                    }

                    this.handleKeyPress(pressed);
                }
            }

            short released;
            // The byte cast keeps only the low eight bits of the change mask, so releasing a key
            // with bit 256, 512 or 1024 never counts as a release here and leaves the highlight
            // and the redraw flags untouched.
            if (((released = (short)((byte)((this.previousFlags ^ this.heldKeys) & this.previousFlags))) & 64) != 0 || (released & 32) != 0) {
                this.pressedSoftKey = -1;
            }

            if (released != 0) {
                // Any qualifying release redraws the menu and the map, whatever the state.
                this.redrawMenu = true;
                this.redrawScene = true;
                switch(this.state) {
                    // Only state 5 passes releases on to the level.
                    case 5:
                        this.levels[this.activeSide].keyReleased(this.heldKeys);
                }
            }

            // This must run after both press and release handling, so the next call compares
            // against this call's keys. Skipping it would report the same press again on every
            // call.
            this.previousFlags = this.heldKeys;
            return;
        } else {
            // This runs only when no key changed since the last call, so held keys repeat their
            // effect on every call.
            switch(this.state) {
                case 6:
                case 7:
                case 11:
                case 29:
                case 33:
                case 40:
                case 41:
                case 50:
                    this.scrollTextByKeys(this.heldKeys);
                    break;
                case 28:
                    // Left takes priority over right, and up over down, when both are held. The
                    // camera moves 10 per call.
                    if ((this.heldKeys & 1) != 0) {
                        this.camX -= 10;
                    } else if ((this.heldKeys & 2) != 0) {
                        this.camX += 10;
                    }

                    if ((this.heldKeys & 4) != 0) {
                        this.camY -= 10;
                    } else if ((this.heldKeys & 8) != 0) {
                        this.camY += 10;
                    }

                    // The camera is clamped before the cursor is derived from it, so the cursor
                    // never points outside the clamped view.
                    this.camX = this.clampCamX(this.camX);
                    this.camY = this.clampCamY(this.camY);
                    // Shift binds looser than minus, so the offset is (240 - cellWidth) >> 1. With
                    // cellWidth 16 that is 112. Converting to a tile and back snaps the cursor to
                    // a tile edge.
                    this.cursorX = this.tileToPixelX(this.pixelToTileX(this.camX + (SCREEN_WIDTH - this.cellWidth >> 1)));
                    this.cursorY = this.tileToPixelY(this.pixelToTileY(this.camY + (SCREEN_HEIGHT - this.cellHeight >> 1)));
                    // The offsets are recomputed after the camera and cursor change so they match
                    // the new position.
                    this.computeMiniMapOrigin();
            }
        }

    }

    /**
     * Runs in two phases: teardown for the state being left, then setup for the state being
     * entered. The returned state can differ from the one asked for: 27 becomes 24, 33 can become
     * 11, and leaving 4 can turn any request into 50.
     */
    public final int setScreenState(int newState) {
        redrawMenu = true;

        // Teardown of the state being left.
        switch (state) {
            case 1:
                state = newState;
                if (!flyersDisabled) {
                    flyersPaused = false;
                }

               // Shifts every active flyer's stored time (index 5) forward by the time spent since
               // flyerPauseStart was recorded on leaving state 5, so their timers resume rather than
               // jump. A zero entry marks an unused slot and is left at zero.
               long elapsedSinceLast = clock - flyerPauseStart;

                for(int slot = 0; slot < 4; ++slot) {
                    if(flyers[slot][5] != 0L) {
                        flyers[slot][5] += elapsedSinceLast;
                    }
                }
                break;
            case 3:
                // Leaving this state drops image 0 and restarts sound 0.
                images[0] = null;
                currentSound = 0;
                playSound(currentSound);
                break;
            case 4:
                for (int slot = 0; slot < pathSteps.length; ++slot) {
                    pathSteps[slot] = new int[4];
                }


                noGameInProgress = false;

                if (twoPlayerMode) {
                    loadLevel("/level" + (11 + levelOffset), (byte) 32, (byte) 32);
                    activeSide = randomBelow(100) % 2;
                    humanSide = activeSide;
                } else {
                    activeSide = 0;
                    humanSide = 0;
                    loadLevel("/level" + levelNumber, (byte) 32, (byte) 32);
                }

                resetLevelState();
                resetSprites();
                // loadingSavedGame is set only by entering state 27, so this branch restores a saved game
                // instead of starting the level fresh. It is cleared right after either way.
                if (loadingSavedGame) {
                    if (twoPlayerMode) {
                        loadGame("MultiPlLevel");
                    } else {
                        loadGame("CompanyLevel");
                    }
                    if (!twoPlayerMode && roundNumber == 1) {
                        // Stop one entry before the next one that is not empty, (1, 1) or (2, 1).
                        do {
                            currentEntry++;
                        } while (scriptEntries[currentEntry][0] == 0 ||
                                (scriptEntries[currentEntry][0] == 1 && scriptEntries[currentEntry][1] == 1) ||
                                (scriptEntries[currentEntry][0] == 2 && scriptEntries[currentEntry][1] == 1));
                        currentEntry--;
                    }
                } else {
                    levels[activeSide].start();
                    if (levelNumber != 1 && !fromMissionSelect && autoSavePending) {
                        saveProgress();
                        autoSavePending = false;
                    }
                }
                loadingSavedGame = false;
                stageAdvanced = false;


                if (!twoPlayerMode) {
                    // A successful selection at (0, 0) overrides the requested state with 50.
                    if (trySelect(0, 0)) {
                        applyEntry();
                        newState = 50;
                    }
                }
                redrawView();


                break;
            case 5:
                // Records when the pause began; leaving 1 or 22 later adds the gap back onto the
                // flyer timers.
                if (!flyersDisabled) {
                    flyersPaused = true;
                    flyerPauseStart = clock;
                }
                break;
            case 21:
                saveOptions();
                break;
            case 22:
                // Same flyer time shift as when leaving state 1, with no change to flyersPaused.
                long elapsedInGameMenu = clock - flyerPauseStart;

                for(int slot = 0; slot < 4; ++slot) {
                    if(flyers[slot][5] != 0L) {
                        flyers[slot][5] += elapsedInGameMenu;
                    }
                }
                break;
            case 26:
                saveProgress();
                break;
            case 29:
                updateSelection();
                break;
            case 39:
            case 40:
                stopSound(currentSound);
                break;
            case 44:
            	try{
                images[91] = null;
                // Frees exactly the images that entering 44 loaded, using the same levelNumber / 5
                // formula. It then reloads 2 and 86, which entering 44 freed. References are
                // dropped before gc so the new loads have room.
                images[92 + levelNumber / 5 - 1] = null;
                images[bannerIndex] = null;
                Runtime.getRuntime().gc();
                loadImages(2, 1);
                loadImages(86, 1);
            
                levelBuffer = null;
                System.gc();
            	}catch (Exception ignored) {
				}
            	break;
	
        }

        // Setup of the state being entered.
        if (newState == 29 || newState == 50) {
            //do nowt
        } else if (newState != 41 && newState != 40) {
            rightSoftKey = 42;
            leftSoftKey = 42;

        }
        switch (newState) {
            case 1:
               mainMenu.setHidden(19, noGameInProgress);
                mainMenu.setHidden(21, !noGameInProgress || reachedLevel < 0);
                mainMenu.setHidden(22, savedLevel < 0 && savedTwoPlayerMap < 0);

                mainMenu.rebuild();
                layoutMenu(mainMenu, 205);

                break;
            case 2:
                loadingFrame = 0;
                // Grids are 22 by 22 cells, and the minimap image is 220 pixels square. All 32 unit
                // slots are filled so later code can index them without null checks.
                miniMapImage = Image.createImage(STRIP_WIDTH, STRIP_HEIGHT);

                tileData = new byte[22][22][2];
                movePointsLeft = new byte[22][22];
                dirtyTiles = new byte[22][22];
                reachOverlay = new byte[22][22];
                units = new Actor[32];

                for (int slot = 0; slot < 32; ++slot) {
                    units[slot] = new Actor();
                }

                levels = new Level[3];

                levels[0] = new Level();
                levels[2] = new Level();
                secondPlayerSide = new Level();
                barracks = new Barracks();

                break;

            case 5:
                if (!flyersDisabled) {
                    flyersPaused = false;
                }

                // Two extra cells cover partly shown cells at the edges. With 32-pixel cells: 240
                // / 32 + 2 = 9 columns, 320 / 32 + 2 = 12 rows. cellWidth and cellHeight must be
                // non-zero here.
                visibleColumns = SCREEN_WIDTH / cellWidth + 2;
                visibleRows = SCREEN_HEIGHT / cellHeight + 2;
                if (activeSide == humanSide) {
                    leftSoftKey = 47;
                } else {
                    rightSoftKey = 42;
                }


                updateSelection();


                break;
            case 6:
                this.font.setText(123, 214, 200);
                this.font.setScroll(0);
                rightSoftKey = 49;

                break;
            case 7:
                this.font.setText(124, 214, 200);
                this.font.setScroll(0);
                rightSoftKey = 49;

                break;

            case 19:
                try {
                    loadIndex("/resources.pak");
                    // The image array is sized from flags once the index has been read. Load
                    // failures are swallowed, so later image lookups may find null entries.
                    images = new Image[packEntryCount];
                    loadImages(0, 1);
                } catch (Exception ignored) {
                }

                startupImageBytes = 0;
                // The loop sums column 1 of rows 1 to 23, so
                // packIndex needs at least 24 rows. loadingTotal is that sum plus 7600.
                for (int packEntry = 1; packEntry < 24; ++packEntry) {
                    startupImageBytes += packIndex[packEntry][1];
                }

                this.loadingTotal = startupImageBytes + 7600;
                break;
            case 21:

                rightSoftKey = 52;
            	break;
            case 22:
                for (int slot = 0; slot < inGameMenu.itemCount; ++slot) {
                    inGameMenu.hidden[slot] = false;
                }

                if (humanSide == activeSide) {
                    inGameMenu.setHidden(12, twoPlayerMode);
                    // Parses as (twoPlayerMode && savedTwoPlayerMap < 0) || (!twoPlayerMode && savedLevel < 0).
                    inGameMenu.setHidden(15, twoPlayerMode && savedTwoPlayerMap < 0 || !twoPlayerMode && savedLevel < 0);
                    if (focusedUnitIndex() < 0) {
                        inGameMenu.setHidden(13, true);
                    }

                    inGameMenu.rebuild();
                    layoutMenu(inGameMenu, 0);


                    rightSoftKey = 52;
                }
                break;
            case 24:
                this.font.setScroll(0);
                gameTypeMenu.setHidden(29, true);
                gameTypeMenu.setHidden(27, false);
                gameTypeMenu.setHidden(28, false);
                gameTypeMenu.rebuild();
                layoutMenu(gameTypeMenu, 205);

                rightSoftKey = 52;

                break;
            case 25:
                leftSoftKey = 48;
                rightSoftKey = 49;
                this.font.setText(126, 140, 0);
                break;
            case 27:
                loadingSavedGame = true;
                // Reuses the help menu layout of state 24, showing only the continue entries for
                // which a saved index exists.
                newState = 24;
                gameTypeMenu.setHidden(29, true);
                gameTypeMenu.setHidden(27, savedLevel < 0);
                gameTypeMenu.setHidden(28, savedTwoPlayerMap < 0);
                gameTypeMenu.rebuild();
                layoutMenu(gameTypeMenu, 205);
                rightSoftKey = 52;

                break;
            case 28:
                // Pixel space left after the map at 10 pixels per cell. For example, mapWidth 20
                // gives 222 - 200 = 22, and mapHeight 25 gives 293 - 250 = 43.
                miniMapSpareWidth = (SCREEN_WIDTH - 18) - 10 * mapWidth;
                miniMapSpareHeight = (SCREEN_HEIGHT - 27) - 10 * mapHeight;
                computeMiniMapOrigin();
                rightSoftKey = 49;
                break;
            case 42:
                this.font.setText(116, 140, 0);
            // Case 42 falls through so it shares these HUD offsets after showing its message.
            case 31:
                leftSoftKey = 48;
                rightSoftKey = 49;
                break;
            case 33:
                // When images[24] is absent, the state is redirected to 11 and sound 0 is
                // released. Otherwise state 33 is kept with a message at a different position.
                if (images[24] == null) {
                    this.font.setText(briefingTextId, 220, 265);
                    this.font.setScroll(0);
                    newState = 11;
                    redrawScene = true;
                    this.loadingTotal = packTotalSize - startupImageBytes;
                    loadingProgress = 1;
                    stopSound(0);

                    currentSound = 1;
                  
                    sounds[0] = null;
                    Runtime.getRuntime().gc();
                } else {
                    leftSoftKey = 48;
                    levelBuffer = null;
                    System.gc();
                    this.font.setText(briefingTextId, 220, 280);
                }
                break;
            case 34:
                rightSoftKey = 49;
                break;
            case 35:
                if (levels[activeSide].sideId == 0) {
                    this.font.setText(119, 210, 1);
                } else {
                    this.font.setText(120, 210, 1);
                }

                leftSoftKey = 48;
                break;
            case 36:
                levelMenu.rebuild();

                rightSoftKey = 52;
                break;
            case 38:
                if (noGameInProgress) {
                    saveOptions();
                }
                stopSound(currentSound);

                break;
            case 39:
                this.font.setText(118, 140, 0);
                leftSoftKey = 48;
                rightSoftKey = 49;
                break;
            case 40:
                if (levelNumber != 5) {
                    playSound(1);
                }

                // highestLevelWon never decreases. Entering 45 shows only the first highestLevelWon
                // entries of missionSelectMenu.
                if (highestLevelWon < levelNumber) {
                    highestLevelWon = levelNumber;
                }
                break;
            case 43:
                messageId = activeSide == 0 ? 121 : 122;
                noGameInProgress = true;
                leftSoftKey = 48;

                try {
                    this.font.setText(messageId, 160, 0);
                    this.font.setScroll(0);
                } catch (Exception ignored) {
                }
                break;
            case 44:
                try {

                    // For example, levelNumber = 7 gives 89 + 1 - 1 = 89 here and 92 at the next load.
                    // levelNumber = 10 gives 90 and 93.
                    bannerIndex = (89 + levelNumber / 5) - 1;
                    images[2] = null;
                    images[86] = null;
                    Runtime.getRuntime().gc();
                    loadImages(91, 1);
                    loadImages(92 + levelNumber / 5 - 1, 1);
                    loadImages(bannerIndex, 1);
                    levelBuffer = null;
                    System.gc();
                    // The banner starts at y = 320, just below the 320-pixel screen. creditsHeight
                    // is the banner image's height.
                    creditsHeight = images[bannerIndex].getHeight();
                    creditsStartTime = clock;
                    creditsY = SCREEN_HEIGHT;
                    leftSoftKey = 46;
                } catch (Exception ignored) {

                }
                break;

            case 45:
                for (int slot = 0; slot < missionSelectMenu.itemCount; ++slot) {
                    missionSelectMenu.hidden[slot] = slot >= highestLevelWon;
                }

                missionSelectMenu.rebuild();
                layoutMenu(missionSelectMenu, 205);

                rightSoftKey = 52;

                break;
            case 46:
                this.font.setText(117, 140, 0);
                leftSoftKey = 48;
                rightSoftKey = 49;
                break;
            case 47:
                showStatusMessage();
                weaponMenu.rebuild();
                rightSoftKey = 52;

                break;
            case 48:
                // Sets a deadline 5000 ahead of the current clock.
                stateDeadline = clock + 5000;
                break;
            case 51:
                twoPlayerMapMenu.rebuild();

                rightSoftKey = 52;
                break;
            case 52:
                messageTime = clock;
                leftSoftKey = 48;
                break;

        }

        prevState = state;
        state = newState;
        return newState;
    }

    private void drawMenu(Graphics graphics, Menu menu, int x, int y, boolean centerLabels) {
        drawMenuItems(graphics, menu, x, y, menu.width, menu.height, centerLabels);
    }

    /**
     * Width is the widest visible label plus 20, but never below minWidth. Height is 15 per
     * visible row plus 10. For example, 3 rows give 55. A 150-pixel label with minWidth 205 gives
     * 205.
     */
    private void layoutMenu(Menu menu, int minWidth) {
        int visibleItems = menu.measureRows(0, menu.itemCount - 1);
        if (visibleItems > menu.visibleCount) {
            visibleItems = menu.visibleCount;
        }

        int width = 0;
        for (int item = 0; item < menu.itemCount; ++item) {
            if (!menu.hidden[item]) {
                int textWidth = font.textWidth(menu.firstItemId + item);
                if (textWidth > width) {
                    width = textWidth;
                }
            }
        }

        menu.width = width + 20;
        menu.height = visibleItems * 15 + 10;
        if (menu.width < minWidth) {
            menu.width = minWidth;
        }

    }

    /**
     * The frame extends 10 pixels beyond the content area on every side. Rows start at top + 8 and
     * are 15 apart, matching layoutMenu. firstVisible must be below count because the loop body
     * runs once before its test. Hidden items are skipped. Items past visibleCount are counted but
     * not drawn.
     */
    private void drawMenuItems(Graphics graphics, Menu menu, int left, int top, int width, int height, boolean centered) {
        int drawY = top + 10 - 2;
        int selectedY = 0;
        drawFrame(graphics, left - 10, top - 10, width + 20, height + 20, true);

        int drawn = 0;
        int item = menu.firstVisible;
        do {
            if (!menu.hidden[item]) {
                if (item == menu.cursor) {
                    // selectedY stays 0 when the selected item is hidden or lies before
                    // firstVisible.
                    selectedY = drawY;
                }

                if (drawn < menu.visibleCount) {
                    if (centered) {
                        font.drawText(graphics, menu.firstItemId + item, left + menu.width / 2, drawY, 1);
                    } else {
                        font.drawText(graphics, menu.firstItemId + item, left + 10, drawY, 4);
                    }
                    drawY += 15;
                }

                ++drawn;
            }

            ++item;
        } while (item < menu.itemCount);

        // Scroll arrows when not all items fit.
        if (drawn + menu.firstVisible > menu.visibleCount) {
            // Resets the clip to the full 240 by 320 screen before drawing the arrows.
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawButton(graphics, left + width - 10, top, 0, 1, (heldKeys & 4) != 0);
            drawButton(graphics, left + width - 10, top + height - 11, 0, 4, (heldKeys & 8) != 0);
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Draw the cursor.
        graphics.setColor(255, 255, 255);
        // Paired white and black lines bracket the selected row, with the row height taken from
        // images[5].
        graphics.drawLine(10 + left, -1 + selectedY - 2, -20 + (left + width), -1 + (selectedY - 2));
        graphics.drawLine(10 + left, -1 + (-3 + selectedY + images[5].getHeight()), -20 + (left + width), -1 + (-3 + selectedY + images[5].getHeight()));
        graphics.setColor(0, 0, 0);
        graphics.drawLine(10 + left, -1 + (-1 + selectedY), -20 + (left + width), -1 + (-1 + selectedY));
        graphics.drawLine(10 + left, -1 + (-4 + selectedY + images[5].getHeight()), -20 + (left + width), -1 + (-4 + selectedY + images[5].getHeight()));
        // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so the two cursor images sit on either
        // side of the row.
        graphics.drawImage(images[5], left - 8 - 8, -1 + (selectedY - 2), 20);
        graphics.drawImage(images[6], (width + (left + 7)) + 8, -1 + (selectedY - 2), 24);
    }

    /**
     * The menu is treated as having six slots. Slots from slotCount up to 5 are always hidden
     * here. rangeStatColumn is the range cost plus 2.
     */
    public final void prepareMenu(Menu menu, Actor unit, int x, int y) {
        this.weaponMenuUnit = unit;
        int count = unit.slotCount;

        boolean allowed = unit.canAttackCell(x, y);
        for (int slot = 0; slot < count; ++slot) {
            menu.setHidden(slot, !allowed || !unit.isEnabled(slot));
        }

        for (int slot = count; slot < 6; ++slot) {
            menu.setHidden(slot, true);
        }

        this.rangeStatColumn = unit.rangeTierAt(x, y) + 2;
    }

    public final void prepareMenuForPair(Menu menu, Actor unit, Actor other) {
        this.weaponMenuUnit = unit;
        int count = unit.slotCount;
        boolean matches = unit.canAttack(other);
        for (int slot = 0; slot < count; ++slot) {
            menu.setHidden(slot, !matches || !unit.isEnabled(slot));
        }

        // 19 acts as a no-kind marker when the selected slot is disabled, so every extra slot
        // stays hidden. Otherwise an extra slot is shown only if its kind equals the selected
        // slot's kind.
        int kindHere = unit.kindOf(unit.selectedSlot);
        if (!unit.isEnabled(unit.selectedSlot)) {
            kindHere = 19;
        }

        for (int slot = count; slot < 6; ++slot) {
            menu.setHidden(slot, !(kindHere != 19 && kindHere == weaponMenuUnit.kindOf(slot)));
        }

        this.rangeStatColumn = tierOf(unit.distanceSq(other)) + 2;
    }

    /**
     * Codes 0 to 3 map to messages 73 to 76, and codes 4 to 15 map to 92 to 103. Codes above 15
     * show nothing.
     */
    private void showStatusMessage() {
        int code = weaponMenuUnit.weaponSlots[weaponMenu.cursor][0];
        if (code < 4) {
            font.setText(code + 73, 210, 0);
        } else {
            if (code > 15) {
                return;
            }

            font.setText(code + 92 - 4, 210, 0);
        }

    }

    private void drawUnitInfo(Graphics graphics, Actor actor, int slot, int y) {
        int kindIndex = actor.weaponSlots[slot][0];
        drawWeaponSlot(graphics, 11, y, actor, slot);
        drawUnitStatBar(graphics, 120, y, actor, kindIndex);
        font.drawText(graphics, 73 + kindIndex, 35, y, 4);
        font.drawNumber(graphics, Actor.weaponStats[kindIndex][6], 153, y, 4);
    }

    /**
     * Three adjacent cells in green, yellow and red show weaponStats columns 2, 3 and 4. Each cell
     * is font.digitWidth + 1 pixels wide.
     */
    private void drawUnitStatBar(Graphics graphics, int x, int y, Actor actor, int kindIndex) {
        graphics.setColor(65280);
        graphics.fillRect(x, y - 1, font.digitWidth + 1, 12);
        graphics.setColor(16776960);
        graphics.fillRect(x + font.digitWidth + 1, y - 1, font.digitWidth + 1, 12);
        graphics.setColor(16711680);
        graphics.fillRect(x + 2 * font.digitWidth + 2, y - 1, font.digitWidth + 1, 12);
        font.drawNumber(graphics, Actor.weaponStats[kindIndex][2], x + 1, y, 4);
        font.drawNumber(graphics, Actor.weaponStats[kindIndex][3], 1 + x + 1 + font.digitWidth, y, 4);
        font.drawNumber(graphics, Actor.weaponStats[kindIndex][4], 2 + x + 1 + 2 * font.digitWidth, y, 4);
    }

    /**
     * Uses the same colour for each stat index as drawUnitStatBar.
     */
    private void drawStatIcon(Graphics graphics, int x, int y, Actor actor, int kindIndex, int statIndex) {
        if (statIndex == 2) {
            graphics.setColor(65280);
        } else if (statIndex == 3) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16711680);
        }

        graphics.fillRect(x, y - 1, font.digitWidth + 2, 12);
        font.drawNumber(graphics, Actor.weaponStats[kindIndex][statIndex], x + 1, y, 4);
    }

    private void drawWeaponSlot(Graphics graphics, int x, int y, Actor actor, int slot) {
        int kindIndex = actor.weaponSlots[slot][0];
        // A zero in column 1 draws glyph 67 instead of the ammo count. The icon image index is
        // 16 plus column 0.
        if (Actor.weaponStats[kindIndex][1] == 0) {
            font.drawText(graphics, 67, x, y, 4);
        } else {
            font.drawNumber(graphics, actor.weaponSlots[slot][1], x, y, 4);
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(images[16 + Actor.weaponStats[kindIndex][0]], x + font.digitWidth + 2, y, 20);
    }

        private void drawMenuForUnit(Graphics graphics, Menu menu, Actor unit, int x, int y, boolean centerLabels) {
            drawWeaponPanel(graphics, menu, unit, x, y, menu.width, menu.height, centerLabels);
        }

    /**
     * Draws the weapon menu, with a detail panel for the selected weapon.
     */
    private void drawWeaponPanel(Graphics g, Menu m, Actor p, int x, int y, int w, int h, boolean centerLabels) {
        int ty = y + 10 - 2;
        drawFrame(g, x - 10, y - 10, w + 20, h + 20, true);
        // The detail panel is drawn only while weaponMenu.cursor is below weaponMenuUnit.slotCount.
        if (weaponMenu.cursor < weaponMenuUnit.slotCount) {
            int type = p.weaponSlots[m.cursor][0];
            int th;
            // The panel ends 15 pixels above the bottom of the 320 pixel screen: lineHeight 12
            // gives y2 = 320 - 12 - 72 = 236 and a height of 69.
            int y2 = SCREEN_HEIGHT - (th = font.lineHeight) - 20 - 22 - 30;
            drawFrame(g, 0, y2, SCREEN_WIDTH, SCREEN_HEIGHT - y2 - 15, true);
            font.drawLines(g, SCREEN_WIDTH / 2, y2 + 10, 0, font.lineCount, 1);
            int row1 = y2 + th + 15 + 2;
            int row2 = y2 + th + 15 + 15 + 4;
            font.drawText(g, 71, 15, row1, 4);
            drawWeaponSlot(g, 15 + font.textWidth(71), row1, p, m.cursor);
            font.drawText(g, 61, 15, row2, 4);
            font.drawNumber(g, Actor.weaponStats[type][6], 15 + font.textWidth(61), row2, 4);
            font.drawText(g, 72, 120, row2, 4);

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0xffffff);
            g.drawLine(15, row1 - 4, SCREEN_WIDTH - 15, row1 - 4);
            g.drawLine(15, row2 - 4, SCREEN_WIDTH - 15, row2 - 4);
            g.drawLine(100, row2 - 4, 100, row2 - 4 + 15);
            drawUnitStatBar(g, 120 + font.textWidth(72), row2, p, type);
        }
        int i = m.firstVisible;
        int drawnRows = 0;
        // A do-while, so the item at firstVisible is always read; firstVisible must be below itemCount.
        do {
            // Disabled items take no row and do not count toward visibleCount.
            if (!m.hidden[i]) {
                // The cursor row gets a white line above and below with a black line one pixel
                // inside each, and arrow images at both sides; images[5] sets the height for both.
                if (i == m.cursor) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.setColor(255, 255, 255);
                    g.drawLine(x + 10, ty - 2 - 1, x + w - 20, ty - 2 - 1);
                    g.drawLine(x + 10, ty - 3 - 1 + images[5].getHeight(), x + w - 20, ty - 3 - 1 + images[5].getHeight());
                    g.setColor(0, 0, 0);
                    g.drawLine(x + 10, ty - 1 - 1, x + w - 20, ty - 1 - 1);
                    g.drawLine(x + 10, ty - 4 - 1 + images[5].getHeight(), x + w - 20, ty - 4 - 1 + images[5].getHeight());
                    g.drawImage(images[5], x - 8 - 8, ty - 2 - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(images[6], x + w + 7 + 8 + 0, ty - 2 - 1, Graphics.TOP | Graphics.RIGHT);
                }
                // Only the first visibleCount enabled items are drawn, 15 pixels apart, the same
                // row height layoutMenu uses.
                if (drawnRows < m.visibleCount) {
                    // With centerLabels the label is centred on the menu; otherwise it starts 25 pixels
                    // right of the portrait column.
                    if (centerLabels) {
                        if (i < weaponMenuUnit.slotCount) {
                            drawWeaponSlot(g, x + 10, ty, p, i);
                            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            drawStatIcon(g, x + m.width - 10 - 15, ty, p, p.weaponSlots[i][0], rangeStatColumn);
                        }
                        font.drawText(g, 73 + p.weaponSlots[i][0], x + m.width / 2, ty, 1);
                    } else {
                        if (i < weaponMenuUnit.slotCount) {
                            drawWeaponSlot(g, x + 10, ty, p, i);
                            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            drawStatIcon(g, x + m.width - 10 - 15, ty, p, p.weaponSlots[i][0], rangeStatColumn);
                        }
                        font.drawText(g, 73 + p.weaponSlots[i][0], x + 10 + 25, ty, 4);
                    }
                    ty += 15;
                }
                drawnRows++;
            }
            i++;
        } while (i < m.itemCount);
        // Scroll arrows when not all items fit
        if (drawnRows + m.firstVisible > m.visibleCount) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawButton(g, x + w - 10, y, 0, 1, (heldKeys & 4) != 0);
            drawButton(g, x + w - 10, y + h - 11, 0, 4, (heldKeys & 8) != 0);
        }
    }

    /**
     * Compute the menu's width and height from its visible items.
     */
    public final void layoutMenu(Menu m) {
        int n;
        // Rows are capped at visibleCount, the most drawWeaponPanel draws.
        if ((n = m.measureRows(0, m.itemCount - 1)) > m.visibleCount) {
            n = m.visibleCount;
        }
        int w = 0;
        for (int i = 0; i < m.itemCount; i++) {
            int tw;
            // weaponMenuUnit.weaponSlots needs a row for each enabled item, since its label id comes from there.
            if (!m.hidden[i] && (tw = font.textWidth(73 + weaponMenuUnit.weaponSlots[i][0])) > w) {
                w = tw;
            }
        }

        // Widest label plus 70: 80 gives 150. Three rows give 3 * 15 + 10 = 55.
        m.width = w + 20 + 50;
        m.height = n * 15 + 10;
    }

    /**
     * Check whether every rule of the current stage is satisfied.
     */
    private boolean allRulesSatisfied() {
        Level lvl = levels[humanSide].opponent();
        // Only goal rows of the current stage are checked. With none matching, the stage counts as
        // satisfied, and rule kinds other than 0 to 3 never block it.
        for (int i = 0; i < goalRuleCount; i++) {
            if (ruleRows[i][0] != objectiveStage) {
                continue;
            }
            byte[] ruleRow = ruleRows[i];
            int[] row = ruleTargets[i];
            // k is a byte: 0 or less skips the scan, and it may not exceed 10, the width of a
            // ruleTargets row.
            byte k = ruleRow[3];
            int n = 0;
            switch (ruleRow[1]) {
                case 0:
                    for (int z = lvl.firstActor; z < lvl.firstActor + lvl.actorCount; z++) {
                        if (units[z].state != 70) {
                            return false;
                        }
                    }
                    break;

                case 1:
                    for (int j = 0; j < k; j++) {
                        if (findUnitById(row[j]) == null) {
                            n++;
                        }
                    }
                    if (n < ruleRow[2]) {
                        return false;
                    }
                    break;

                case 2:
                    for (int j = 0; j < k; j++) {
                        Actor u = findUnitById(row[j]);
                        if (u != null && u.isInArea(ruleRow[4], ruleRow[5], ruleRow[6], ruleRow[7])) {
                            n++;
                        }
                    }
                    if (n < ruleRow[2]) {
                        return false;
                    }
                    break;

                case 3:
                    for (int j = 0; j < k; j++) {
                        if (isEmptySlot(findSlotById(row[j]))) {
                            n++;
                        }
                    }
                    if (n < ruleRow[2]) {
                        return false;
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns 3 when one of the current stage's end rules is met, 4 when every unit
     * of the active level is gone, otherwise 0.
     */
    private byte checkRoundResult() {
        // Two-player mode never ends a round through these rules.
        if (twoPlayerMode) {
            return 0;
        }
        // Only the end rows are checked. The first one met returns 3, so 3 wins over 4.
        for (int i = goalRuleCount; i < ruleCount; i++) {
            if (ruleRows[i][0] != objectiveStage) {
                continue;
            }
            byte[] ruleRow = ruleRows[i];
            int[] row = ruleTargets[i];
            int k = ruleRow[3];
            int n = 0;
            switch (ruleRow[1]) {
                case 1:
                    for (int j = 0; j < k; j++) {
                        if (findUnitById(row[j]) == null) {
                            n++;
                        }
                    }
                    if (n >= ruleRow[2]) {
                        return 3;
                    }
                    break;

                case 2:
                    for (int j = 0; j < k; j++) {
                        Actor u = findUnitById(row[j]);
                        if (u != null && u.isInArea(ruleRow[4], ruleRow[5], ruleRow[6], ruleRow[7])) {
                            n++;
                        }
                    }
                    if (n >= ruleRow[2]) {
                        return 3;
                    }
                    break;

                case 3:
                    // Rounds since the stage began: roundNumber 9 and stageStartRound 6 give 3.
                    if (roundNumber - stageStartRound >= ruleRow[2]) {
                        return 3;
                    }
                    break;

                case 4:
                    for (int j = 0; j < k; j++) {
                        if (units[findUnitByMark(row[j])].state == 70) {
                            n++;
                        }
                    }
                    if (n >= ruleRow[2]) {
                        return 3;
                    }
                    break;

                case 5:
                    // Counts units that are not in state 70 and have link 0, plus one for each
                    // ruleTargets entry equal to a unit's tag, so a tag listed twice counts twice.
                    // The round ends when the sum drops below ruleRow[2].
                    int free = 0;
                    for (int z = levels[humanSide].firstActor; z < levels[humanSide].firstActor + levels[humanSide].actorCount; z++) {
                        Actor u = units[z];
                        if (u.state == 70) {
                            continue;
                        }
                        if (u.link == 0) {
                            free++;
                        }
                        for (int j = 0; j < k; j++) {
                            if (row[j] == u.tag) {
                                n++;
                            }
                        }
                    }
                    if (free + n < ruleRow[2]) {
                        return 3;
                    }
                    break;

                default:
                    break;
            }
        }
        // Returns 4 only when every unit of the active level is in state 70, which also holds for a
        // level with no units.
        for (int z = levels[humanSide].firstActor; z < levels[humanSide].firstActor + levels[humanSide].actorCount; z++) {
            if (units[z].state != 70) {
                return 0;
            }
        }
        return 4;
    }

    private void loadOpeningRule() {
        hasOpeningRule = false;
        // Only rule row 0, for the current stage, with kind 2.
        if (0 < goalRuleCount && ruleRows[0][0] == objectiveStage && ruleRows[0][1] == 2) {
            hasOpeningRule = true;
            // The midpoint truncates, e.g. (3 + 6) / 2 = 4.
            objectiveX = (byte) ((ruleRows[0][4] + ruleRows[0][6]) / 2);
            objectiveY = (byte) ((ruleRows[0][5] + ruleRows[0][7]) / 2);
        }
    }

    public final void endTurn() {
        boolean newRound = false;
        Level lvl = levels[activeSide];
        // A pending block is cleared before any rule is checked.
        if (lvl.actingUnit >= 0) {
            units[lvl.actingUnit].selectState = 0;
            lvl.actingUnit = -1;
        }
        if (levels[activeSide].isDone() && levels[(activeSide + 1) % 2].isDone()) {
            roundNumber++;
        }
        // Evaluated before the stage can advance below, so end rules are checked against the stage
        // in force for this turn. roundNumber has already been bumped, so rule kind 3 counts this
        // round.
        byte roundResult = checkRoundResult();
        if (allRulesSatisfied()) {
            if (twoPlayerMode) {
                setScreenState(43);
                return;
            }
            // With no entry for the next stage the attempt ends and nothing further in the turn
            // runs.
            if (!trySelect(1, objectiveStage + 1)) {
                endEntries();
                return;
            }
            objectiveStage++;
            // Rule kind 3 counts rounds from here, the start of the new stage.
            stageStartRound = roundNumber;
            for (int i = 0; i < gateCount; i++) {
                // Gates tied to the new stage are opened once, right after objectiveStage moves.
                if (gateEntries[i][1] == objectiveStage) {
                    units[findUnitByMark(gateEntries[i][0])].setState(0);
                }
            }
            loadOpeningRule();
            applyEntry();
            stageAdvanced = true;
        }
        if (roundResult != 0) {
            if (twoPlayerMode) {
                setScreenState(43);
                return;
            }
            // Uses the stage as it is now, which is the new one if it advanced above.
            trySelect(roundResult, objectiveStage);
            applyEntry();
            setScreenState(41);
            return;
        }
        boolean savedSkipAnimation = levels[activeSide].skipAnimation;
        boolean sameSideAgain = false;
        activeSide = (activeSide + 1) % 2;
        // The other side has already finished, so the turn goes back to the side that just played;
        // sameSideAgain lets it keep its skipAnimation value below.
        if (levels[activeSide].isDone()) {
            activeSide = (activeSide + 1) % 2;
            sameSideAgain = true;
        }
        // Both sides are done: start a new round
        if (levels[activeSide].isDone()) {
            // Neither side can act: both are reset, a random side opens the round and the carried
            // sameSideAgain is dropped.
            levels[0].reset();
            levels[1].reset();
            activeSide = (randomBelow(100)) % 2;
            newRound = true;
            sameSideAgain = false;
        }
        resetGrid();
        // A negative result means this side has no move, so the turn passes over; the second
        // pickMove result is not checked.
        if (levels[activeSide].pickMove() < 0) {
            activeSide = (activeSide + 1) % 2;
            levels[activeSide].pickMove();
        } else if (sameSideAgain) {
            levels[activeSide].skipAnimation = savedSkipAnimation;
        }
        // Outside two-player mode humanSide is always side 0.
        humanSide = twoPlayerMode ? levels[activeSide].sideId : 0;
        redrawView();
        cursorMode = 1;
        // A new round shows state 52 and skips checkCompletion.
        if (newRound) {
            setScreenState(52);
            return;
        }
        checkCompletion();
    }

    /**
     * Route a key press to the menu of the current screen state.
     */
    private void handleKeyPress(short key) {
        // States not listed ignore the key; state 1 keeps mainMenu.
        Menu menu = mainMenu;
        switch (state) {
            case 1:
                break;
            case 21:
                menu = optionsMenu;
                break;
            case 22:
                menu = inGameMenu;
                break;
            case 24:
                menu = gameTypeMenu;
                break;
            case 36:
                menu = levelMenu;
                break;
            case 45:
                menu = missionSelectMenu;
                break;
            case 47:
                menu = weaponMenu;
                break;
            case 51:
                menu = twoPlayerMapMenu;
                break;
            default:
                return;
        }
        // On any menu but mainMenu, key 64 or bit 0x400 turns into a select (16) on the last item,
        // or at firstItemId - 9 on inGameMenu.
        if ((key == 64 || (key & 0x400) != 0) && menu != mainMenu) {
            key = 16;
            menu.cursor = menu == inGameMenu ? menu.firstItemId - 9 : menu.itemCount - 1;
        }
        // Key 32 does the same on inGameMenu.
        if (key == 32 && menu == inGameMenu) {
            key = 16;
            menu.cursor = menu.firstItemId - 9;
        }
        switch (key) {
            case 4:
                menu.moveCursor(true);
                redrawMenu = true;
                if (state == 47) {
                    showStatusMessage();
                    return;
                }
                break;
            case 8:
                menu.moveCursor(false);
                redrawMenu = true;
                if (state == 47) {
                    showStatusMessage();
                    return;
                }
                break;
            case 16:
                redrawMenu = true;
                // Selecting on the board menu skips ensureMusic.
                if (menu != weaponMenu) {
                    ensureMusic();
                }
                switch (state) {
                    case 1:
                        // Items are told apart by firstItemId + cursor, not by cursor alone. Every
                        // branch here returns, so nothing falls through to state 21.
                        switch (mainMenu.firstItemId + mainMenu.cursor) {
                            case 19:
                                setScreenState(5);
                                return;
                            case 20:
                                setScreenState(24);
                                return;
                            case 21:
                                twoPlayerMode = false;
                                levelNumber = reachedLevel;
                                // levelNumber 1 gives 130, the same value state 36 sets.
                                briefingTextId = 130 + levelNumber - 1;
                                font.setScroll(0x000000);
                                setScreenState(33);
                                return;
                            case 22:
                                setScreenState(27);
                                return;
                            case 23:
                                setScreenState(6);
                                return;
                            case 24:
                                setScreenState(21);
                                return;
                            case 25:
                                setScreenState(7);
                                return;
                            case 26:
                                setScreenState(38);
                                return;
                            default:
                                return;
                        }
                    case 21:
                        switch (optionsMenu.firstItemId + optionsMenu.cursor) {
                            case 35:
                            case 36:
                                // Each pair of ids is one switch: the old entry is unchecked, the
                                // flag flipped, the new entry checked. The cursor steps up when
                                // turning on and down when turning off, so it moves between the
                                // two entries.
                                optionsMenu.setHidden(35, soundEnabled);
                                soundEnabled = !soundEnabled;
                                // stopSound runs whichever way the switch turns.
                                stopSound(currentSound);
                                optionsMenu.setHidden(36, soundEnabled);
                                if (soundEnabled) {
                                    optionsMenu.cursor--;
                                } else {
                                    optionsMenu.cursor++;
                                }
                                layoutMenu(optionsMenu, 205);
                                break;
                            case 37:
                            case 38:
                                optionsMenu.setHidden(37, vibrationEnabled);
                                vibrationEnabled = !vibrationEnabled;
                                optionsMenu.setHidden(38, vibrationEnabled);
                                if (vibrationEnabled) {
                                    optionsMenu.cursor--;
                                } else {
                                    optionsMenu.cursor++;
                                }
                                layoutMenu(optionsMenu, 205);
                                break;
                            case 39:
                            case 40:
                                optionsMenu.setHidden(39, helpEnabled);
                                helpEnabled = !helpEnabled;
                                optionsMenu.setHidden(40, helpEnabled);
                                if (helpEnabled) {
                                    optionsMenu.cursor--;
                                } else {
                                    optionsMenu.cursor++;
                                }
                                layoutMenu(optionsMenu, 205);
                                break;
                            case 41:
                                setScreenState(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 22:
                        switch (inGameMenu.firstItemId + inGameMenu.cursor) {
                            case 9:
                                setScreenState(5);
                                break;
                            case 10:
                                endTurn();
                                break;
                            case 11:
                                setScreenState(28);
                                break;
                            case 12:
                                jumpToFirstEntry();
                                setScreenState(29);
                                break;
                            case 13:
                                setScreenState(34);
                                break;
                            case 14:
                                setScreenState(26);
                                break;
                            case 15:
                                setScreenState(46);
                                break;
                            case 16:
                                setScreenState(1);
                                break;
                            case 17:
                                setScreenState(42);
                                break;
                            case 18:
                                setScreenState(31);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 24:
                        switch (gameTypeMenu.firstItemId + gameTypeMenu.cursor) {
                            case 27:
                                twoPlayerMode = false;
                                fromMissionSelect = false;
                                levelNumber = 1;
                                if (loadingSavedGame) {
                                    beginGame();
                                } else {
                                    setScreenState(36);
                                }
                                break;
                            case 28:
                                if (loadingSavedGame) {
                                    twoPlayerMode = true;
                                    beginGame();
                                } else {
                                    setScreenState(51);
                                }
                                break;
                            case 29:
                                twoPlayerMode = false;
                                fromMissionSelect = true;
                                setScreenState(45);
                                break;
                            case 30:
                                loadingSavedGame = false;
                                setScreenState(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 36:
                        if (levelMenu.firstItemId + levelMenu.cursor == 34) {
                            setScreenState(24);
                        } else {
                            briefingTextId = 130;
                            font.setScroll(0x000000);
                            setScreenState(33);
                            // Stored after the state change, from levelMenu.cursor alone.
                            lastSelectedIndex = levelMenu.cursor;
                        }
                        break;
                    case 45:
                        levelNumber = missionSelectMenu.cursor + 1;
                        setScreenState(36);
                        break;
                    case 47:
                        levels[activeSide].applyChoice(weaponMenu.cursor);
                        setScreenState(5);
                        break;
                    case 51:
                        if (twoPlayerMapMenu.firstItemId + twoPlayerMapMenu.cursor == 59) {
                            setScreenState(24);
                        } else {
                            levelOffset = (byte) twoPlayerMapMenu.cursor;
                            twoPlayerMode = true;
                            fromMissionSelect = false;
                            briefingTextId = 127 + levelOffset;
                            font.setScroll(0x000000);
                            setScreenState(33);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private int pixelX(int i, int j) {
        // Tile index split into sheet column and row at 32 pixels each. Type 2 (six per row),
        // index 7: x = 7 % 6 * 32 = 32, y = 7 / 6 * 32 = 32.
        return tileData[i][j][1] % TILE_SHEET_COLUMNS[tileData[i][j][0]] * 32;
    }

    private int pixelY(int i, int j) {
        return tileData[i][j][1] / TILE_SHEET_COLUMNS[tileData[i][j][0]] * 32;
    }

    private int miniX(int i, int j) {
        // Same split as pixelX and pixelY, at 10 pixels per tile.
        return tileData[i][j][1] % TILE_SHEET_COLUMNS[tileData[i][j][0]] * 10;
    }

    private int miniY(int i, int j) {
        return tileData[i][j][1] / TILE_SHEET_COLUMNS[tileData[i][j][0]] * 10;
    }

    /**
     * Set the tile size, load the level and derive the map and viewport dimensions.
     */
    private void loadLevel(String levelPath, byte w, byte h) {
        cellWidth = w;
        cellHeight = h;
        // Tiles that fit across the 240 pixel width plus two spare: w = 16 gives 17. visibleRows does
        // the same for the 320 pixel height.
        visibleColumns = SCREEN_WIDTH / w + 2;
        visibleRows = SCREEN_HEIGHT / h + 2;
        // mapWidth and mapHeight are read only after loadLevel has run.
        loadLevel(levelPath);
        // Odd sizes round down: 15 >> 1 = 7.
        halfCellWidth = w >> 1;
        halfCellHeight = h >> 1;
        mapPixelWidth = mapWidth * w;
        mapPixelHeight = mapHeight * h;
        // Largest scroll in pixels; negative when the map is smaller than the screen.
        maxCamX = mapPixelWidth - SCREEN_WIDTH;
        maxCamY = mapPixelHeight - SCREEN_HEIGHT;
        // Half the smaller of the two tile counts: 16 by 16 tiles give 17 and 22, so 8.
        halfVisibleTiles = visibleColumns;
        if (visibleColumns > visibleRows) {
            halfVisibleTiles = visibleRows;
        }
        halfVisibleTiles /= 2;
        // Target and anchor both start three tiles in from the map corner.
        anchorX = cursorX = 3 * w;
        anchorY = cursorY = 3 * h;
        setPosition(3 * w, h, w);
    }

    private void drawCell(int x, int y, int drawX, int drawY) {
        Graphics g;
        (g = this.backBuffers[this.bufferIndex]).clipRect(drawX, drawY, 32, 32);
        // Same clip-and-shift technique as drawSprite. The 32x32 clip exposes one tile of the tile
        // sheet chosen by tileData[x][y][0] + 24.
        g.drawImage(this.images[this.tileData[x][y][0] + 24], drawX - this.pixelX(x, y), drawY - this.pixelY(x, y), 0);
        // Resets the clip to the full 240x320 screen so later drawing is not confined to this
        // cell.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (this.reachOverlay[x][y] > -1 && this.activeSide == this.humanSide) {
            // Blends the 32x32 buffer (1024 ints, with alpha) over cells in the reach overlay,
            // cut to the screen: the emulator's drawRGB throws outside the image instead of clipping.
            int left = Math.max(drawX, 0), top = Math.max(drawY, 0);
            int right = Math.min(drawX + 32, SCREEN_WIDTH), bottom = Math.min(drawY + 32, SCREEN_HEIGHT);
            if (right > left && bottom > top) {
                g.drawRGB(this.buffer, (top - drawY) * 32 + left - drawX, 32, left, top, right - left, bottom - top, true);
            }
            g.setColor(65280);
            // Borders are drawn only where the neighbour is outside the reach overlay, so only the outer
            // edge of a block of reachable cells gets an outline.
            if (this.reachOverlayAt(x - 1, y) == -1) {
                g.drawLine(drawX, drawY, drawX, drawY + this.cellHeight - 1);
            }

            if (this.reachOverlayAt(x + 1, y) == -1) {
                g.drawLine(drawX + this.cellWidth - 1, drawY, drawX + this.cellWidth - 1, drawY + this.cellHeight - 1);
            }

            if (this.reachOverlayAt(x, y - 1) == -1) {
                g.drawLine(drawX, drawY, drawX + this.cellWidth - 1, drawY);
            }

            if (this.reachOverlayAt(x, y + 1) == -1) {
                g.drawLine(drawX, drawY + this.cellHeight - 1, drawX + this.cellWidth - 1, drawY + this.cellHeight - 1);
            }
        }

    }

    // Redraw a rectangular region of the back buffer.
    private void redrawRegion(int x, int y, int w, int h) {
        this.backBuffers[this.bufferIndex].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // w and h become exclusive end columns and rows clamped to the map. Because x and y are
        // clamped first, a region starting off-map is shifted, not shortened. Example: x -2, w 8
        // covers columns 0..7.
        if ((w += x) > this.mapWidth) {
            w = this.mapWidth;
        }

        if ((h += y) > this.mapHeight) {
            h = this.mapHeight;
        }

        for(int j = x; j < w; ++j) {
            for(int k = y; k < h; ++k) {
                this.drawCell(j, k, (j << 5) - this.camX, (k << 5) - this.camY);
            }
        }

    }

    private void scrollView() {
        int dx = this.bufferCamX - this.camX;
        int dy = this.bufferCamY - this.camY;
        if (dx != 0) {
            int x = this.camX;
            if (dx < 0) {
                // Negative dx means the camera moved right, so the exposed strip is at the right
                // edge. Example: bufferCamX 100 and camX 110 give dx -10 and x = 110 + 240 - 10 = 340,
                // so pixels 340..350 are repainted. For positive dx the strip starts at camX.
                x = this.camX + SCREEN_WIDTH + dx;
            }

            // The +1 covers the partial tile when the strip or the screen edge does not fall on a
            // 32-pixel boundary.
            this.redrawRegion(this.pixelToTileX(x), this.pixelToTileY(this.camY), this.pixelToTileX(x + Math.abs(dx)) - this.pixelToTileX(x) + 1, this.pixelToTileY(this.camY + SCREEN_HEIGHT) + 1);
        }

        if (dy != 0) {
            int y = this.camY;
            if (dy < 0) {
                y = this.camY + SCREEN_HEIGHT + dy;
            }

            this.redrawRegion(this.pixelToTileX(this.camX), this.pixelToTileY(y), this.pixelToTileX(this.camX + SCREEN_WIDTH) + 1, this.pixelToTileY(y + Math.abs(dy)) - this.pixelToTileY(y) + 1);
        }

    }

    // Redraw every tile marked in the dirty map that is on screen, and clear every mark.
    private void flushDirtyTiles() {
        int firstCol = this.pixelToTileX(this.camX);
        int firstRow = this.pixelToTileY(this.camY);
        int endCol = 7;
        int endRow = 10;
        // Gives end bounds of firstCol + 8 and firstRow + 11, clamped to the map size.
        if ((endCol += firstCol + 1) > this.mapWidth) {
            endCol = this.mapWidth;
        }

        if ((endRow += firstRow + 1) > this.mapHeight) {
            endRow = this.mapHeight;
        }

        for(int col = 0; col < this.mapWidth; ++col) {
            for(int row = 0; row < this.mapHeight; ++row) {
                if (this.dirtyTiles[col][row] != -1) {
                    if (col >= firstCol && col < endCol && row >= firstRow && row < endRow) {
                        this.backBuffers[this.bufferIndex].setClip((col << 5) - this.camX, (row << 5) - this.camY, 32, 32);
                        this.backBuffers[this.bufferIndex].drawImage(this.images[this.tileData[col][row][0] + 24], (col << 5) - this.camX - this.pixelX(col, row), (row << 5) - this.camY - this.pixelY(col, row), 0);
                    }

                    // -1 marks a tile as clean, so it is not redrawn on the next flush.
                    this.dirtyTiles[col][row] = -1;
                }
            }
        }

        this.backBuffers[this.bufferIndex].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        this.dirtyFlag = false;
    }

    private void redrawView() {
        // Redraws 8 x 11 tiles, enough to cover 240 / 32 = 7.5 columns and 320 / 32 = 10 rows plus
        // a partly visible tile.
        this.redrawRegion(this.pixelToTileX(this.camX), this.pixelToTileY(this.camY), 8, 11);
        this.bufferCamX = this.camX;
        this.bufferCamY = this.camY;
    }

    private void drawUnit(Graphics g, Actor actor) {
        Level level = this.levels[this.activeSide];
        int x = actor.posX - this.camX;
        int y = actor.posY - this.camY;
        int pathOffset = 0;
        int kind = actor.kind;
        int shadowOffset = 0;
        if (actor.state == 60) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (actor.kind == 6) {
                // For kind 6, the image index steps down as timer falls. Example: timer 8 draws
                // images[48].
                g.drawImage(this.images[51 - actor.timer / 4 - 1], actor.posX - this.camX, actor.posY - this.camY, 20);
            }
        } else {
            // Units of moveType 2 are lifted 7 pixels. For owner 2 the shadow is moved instead of
            // the sprite.
            if (actor.moveType == 2) {
                if (actor.owner != 2) {
                    y -= 7;
                } else {
                    shadowOffset = -7;
                }
            }

            if (actor.moveType != 0) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Anchor 36 is BOTTOM|LEFT. The shadow's bottom sits two cell heights below the
                // unit.
                g.drawImage(this.images[88], x + 3, y + this.cellHeight * 2 + shadowOffset, 36);
            }

            Actor unitA = null;
            if (level.selected >= 0) {
                unitA = this.units[level.selected];
            }

            if (actor == unitA) {
                int selectionColor;
                // The selection ellipse is blue for category 1 and red for every other category.
                if (this.levels[unitA.owner].team == 1) {
                    selectionColor = 255;
                } else {
                    selectionColor = 16711680;
                }

                g.setColor(selectionColor);
                g.drawArc(x + 1, y + this.cellHeight * actor.size / 2 - 2 * (actor.size - 1) - 6, this.cellWidth * actor.size - 2, this.cellHeight * actor.size / 2 + 6, 0, 360);
            }

            int clipHeight = 32;
            if (actor.moveType == 0) {
                int tileX = actor.posX / 32;
                int tileY = actor.posY / 32;
                // Picks the tile under the unit's sprite rather than its top-left corner. Example:
                // x 50 gives tileX 1, 50 % 32 = 18, 18 / 16 = 1, so tile 2 is used.
                int subX = Math.abs(actor.posX % 32 / 16);
                int subY = Math.abs(actor.posY % 32 / 16);
                int terrain = Math.abs(this.tileData[tileX + subX][tileY + subY][1]);
                // Units standing in shallow terrain are drawn cut off at the bottom.
                if (this.tileData[tileX + subX][tileY + subY][0] == 0 && terrain >= 0 && terrain <= 6) {
                    // Clips the sprite 23 pixels below its draw origin so its feet disappear into
                    // this terrain.
                    clipHeight = 23;
                }

                this.drawClippedSprite(g, x, y, unitSpriteCategories[kind], actor.frameIndex(), clipHeight);
            } else {
                this.drawSprite(g, x, y, unitSpriteCategories[kind], actor.frameIndex());
            }

            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                    this.drawSprite(g, x, y, unitSpriteCategories[kind], actor.frameIndex() + Actor.frameBase[actor.kind]);
                    break;
                case 4:
                    // Kind 4 in state 40 blinks: it is hidden every other 200 ms. Otherwise it
                    // falls through and draws like kinds 5 and 7.
                    if (actor.state == 40 && this.clock / 200L % 2L == 0L) {
                        break;
                    }
                case 5:
                case 7:
                    this.drawSprite(g, x, y, unitSpriteCategories[kind], actor.overlayFrame());
            }

            if (this.levels[actor.owner].team == 1) {
                if (actor.moveType == 0) {
                    this.drawClippedSprite(g, x, y, unitSpriteCategories[actor.kind], actor.teamFrame(), clipHeight);
                } else {
                    this.drawSprite(g, x, y, unitSpriteCategories[actor.kind], actor.teamFrame());
                }
            } else if (this.levels[actor.owner].team == 2) {
                this.drawSprite(g, x, y, unitSpriteCategories[actor.kind], actor.teamFrame() + 8);
            }

            int actorState;
            if ((actorState = actor.state) == 10 || actorState == 200 || actorState == 140) {
                int shotX = actor.shotX - this.camX;
                int shotY = actor.shotY - this.camY;
                if (actor.showsFlash) {
                    switch (kind) {
                        case 0:
                        case 2:
                            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            g.setColor(16776960);
                            g.fillRect(shotX, shotY, 2, 2);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            this.drawSprite(g, x, y, unitSpriteCategories[actor.kind], actor.flashFrame());
                        default:
                    }
                }

                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                switch (actor.shotType) {
                    case 0:
                        // Fades with timer from white at 10 to (175, 5, 5) at 0.
                        g.setColor(255 - (10 - actor.timer) * 8, 255 - (10 - actor.timer) * 25, 255 - (10 - actor.timer) * 25);
                        g.drawLine(shotX, shotY, actor.aimX - this.camX, actor.aimY - this.camY);
                        break;
                    case 1:
                        if (actor.timer > 1) {
                            // Shot positions are stored at four times pixel resolution, hence the
                            // >> 2. Anchor 3 centres the image. The timer > 1 branch and the final
                            // frame use different image ranges.
                            g.drawImage(this.images[77 + actor.spriteIndex], (actor.shotX >> 2) - this.camX, (actor.shotY >> 2) - this.camY, 3);
                        } else {
                            g.drawImage(this.images[40 + actor.spriteOffset], (actor.shotX >> 2) - this.camX, (actor.shotY >> 2) - this.camY, 3);
                        }
                        break;
                    case 2:
                        g.drawImage(this.images[68 + actor.spriteIndex], (actor.shotX >> 2) - this.camX, (actor.shotY >> 2) - this.camY, 3);
                        break;
                    case 3:
                        // Seven random sparks are drawn, each within 7 pixels of the aim point,
                        // with random colour and size.
                        for(int n = 6; n >= 0; --n) {
                            g.setColor(200 + randomBelow(50), 100 + randomBelow(150), 0);
                            g.fillRect(actor.aimX - this.camX - 7 + randomBelow(14), actor.aimY - this.camY - 7 + randomBelow(14), 1 + randomBelow(2), 1 + randomBelow(2));
                        }
                        break;
                    default:
                }
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (actor.movePoints == 0) {
                g.drawImage(this.images[38], actor.posX - this.camX + 2, actor.posY - this.camY + 2, 0);
            }

            if (actor == unitA) {
                // Offsets path markers to the centre of the unit's footprint, which is wider for
                // units of size greater than 1.
                pathOffset = this.halfCellWidth + this.halfCellWidth * (actor.size - 1);
                if (this.cursorMoveFlags == 0 && (this.twoPlayerMode || this.activeSide != 1)) {
                    for(int step = this.pathEnd - 1; step >= 0; --step) {
                        if (step == 0) {
                            if (unitA != null) {
                                // Step 0 shows the unit's marker minus the movePointsLeft value of that
                                // cell. The other steps show a plain path image.
                                this.font.drawNumber(g, unitA.movePoints - this.movePointsLeft[this.pathSteps[step][0]][this.pathSteps[step][1]], this.pathSteps[step][0] * this.cellWidth - this.camX + pathOffset, this.pathSteps[step][1] * this.cellHeight - this.camY + pathOffset - 4, 1);
                            }
                        } else {
                            g.drawImage(this.images[37], this.pathSteps[step][0] * this.cellWidth - this.camX + pathOffset, this.pathSteps[step][1] * this.cellHeight - this.camY + pathOffset, 3);
                        }
                    }
                }
            }

        }
    }

    private void updateMapBuffer() {
        int dx = this.bufferCamX - this.camX;
        int dy = this.bufferCamY - this.camY;
        if (dx != 0 || dy != 0) {
            final int nextBuffer = (this.bufferIndex + 1) % 2;
            this.backBuffers[nextBuffer].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Two back buffers let the old frame be copied shifted by (dx, dy) into the other
            // buffer, so an image is never drawn onto itself. Only the strip uncovered by the
            // shift is repainted afterwards.
            this.backBuffers[nextBuffer].drawImage(this.buffers[this.bufferIndex], dx, dy, 0);
            this.bufferIndex = nextBuffer;
            this.scrollView();
            // bufferCamX and bufferCamY record the camera position the buffer was last rendered for. If
            // they are not updated, the next swap shifts the buffer again.
            this.bufferCamX = this.camX;
            this.bufferCamY = this.camY;
        }

        if (this.dirtyFlag) {
            this.flushDirtyTiles();
        }

    }

    private void drawMap(Graphics g) {
        Level level = this.levels[this.activeSide];
        g.drawImage(this.buffers[this.bufferIndex], 0, 0, 0);

        g.setColor(251, 255, 189);

        for(int k = 0; k < this.barrierCount; ++k) {
            if (this.barriers[k][4] == 1) {
                int strokes = 4;
                // Draws 4 or 5 strokes. offsets holds 5 row offsets 6 pixels apart, so no more
                // than 5 are available.
                if (this.barriers[k][5] == 1) {
                    strokes = 5;
                }

                int startX = tileToPixelX(this.barriers[k][0]) - this.camX;
                int endX = tileToPixelX(this.barriers[k][1]) - this.camX;
                int lineY = tileToPixelY(this.barriers[k][2]) - this.camY;
                for(int n = 0; n < strokes; ++n) {
                    g.drawLine(startX + 10, lineY + offsets[n], endX + 21, lineY + offsets[n]);
                }
            }
        }

        if (this.hasOpeningRule) {
            this.drawSprite(g, tileToPixelX(this.objectiveX) - this.camX, tileToPixelY(this.objectiveY) - this.camY, 1, 40);
        }

        for(int i = 0; i < this.mapObjectCount; ++i) {
            if (this.mapObjects[i][0] != 16) {
                this.drawSprite(g, tileToPixelX(this.mapObjects[i][1]) - this.camX, tileToPixelY(this.mapObjects[i][2]) - this.camY, this.mapObjects[i][5], this.mapObjects[i][6]);
            }
        }

        // Sprites with state 2 are skipped here and drawn near the end of drawMap, above units and
        // cursor.
        for(int i = 0; i < this.spriteCount; ++i) {
            int actorX = (int)this.sprites[i][0];
            int actorY = (int)this.sprites[i][1];
            long modeBefore = this.sprites[i][2];
            if (modeBefore != 2L) {
                this.drawSprite(g, actorX - this.camX, actorY - this.camY, 1, (int)this.sprites[i][17]);
            }

            this.drawSprite(g, i);

            // drawSprite(g, i) may change the sprite's state. If it changed, the sprite is drawn again on
            // top of what it painted.
            if (modeBefore != this.sprites[i][2]) {
                this.drawSprite(g, actorX - this.camX, actorY - this.camY, 1, (int)this.sprites[i][17]);
            }
        }

        // Drawing order sets depth: ground units, then the selected unit, then moveType-2 units,
        // then status overlays.
        for(int i = this.unitCount - 1; i >= 0; --i) {
            Actor unitb;
            if ((unitb = this.units[i]).state != 70 && unitb.moveType != 2 && i != level.selected) {
                this.drawUnit(g, unitb);
            }
        }

        Actor unitA;
        if (level.selected >= 0 && (unitA = this.units[level.selected]).state != 60 && unitA.state != 70) {
            this.drawUnit(g, unitA);
        }

        for(int i = this.unitCount - 1; i >= 0; --i) {
            Actor unitb;
            if ((unitb = this.units[i]).state != 70 && unitb.moveType == 2 && i != level.selected) {
                this.drawUnit(g, unitb);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        for(int i = this.unitCount - 1; i >= 0; --i) {
            Actor unitb;
            if ((unitb = this.units[i]).state != 60 && unitb.state != 70) {
                this.drawUnitStatus(g, unitb);
            }
        }

        int focusIndex;
        Actor currentUnit;
        // Bit 128 of heldKeys turns on the range rings around the focused unit.
        if (((this.heldKeys & 128) != 0) && activeSide == humanSide && (focusIndex = this.focusedUnitIndex()) >= 0 && (currentUnit = this.units[focusIndex]).state != 70) {
            Level currentLevel = this.levels[this.units[focusIndex].owner].opponent();
            g.setColor(16711680);
            // For a single-cell unit radiusB is minus half a cell, and for a larger unit it is
            // zero. Example: r 128 and radiusB -16 give a diameter of 224.
            int radiusB = this.halfCellWidth - this.cellWidth;
            int baseX = currentUnit.posX - this.camX + this.halfCellWidth;
            int baseY = currentUnit.posY - this.camY + this.halfCellHeight;
            if (currentUnit.size > 1) {
                radiusB += this.halfCellWidth;
                baseX += this.halfCellWidth;
                baseY += this.halfCellHeight;
            }

            for(int friendlyIndex = currentLevel.firstActor; friendlyIndex < currentLevel.firstActor + currentLevel.actorCount; ++friendlyIndex) {
                Actor unitb;
                if ((unitb = this.units[friendlyIndex]).state != 70) {
                    for(int rangeIndex = 0; rangeIndex < 3; ++rangeIndex) {
                        // Ranges are tested smallest first, and the break gives each unit the
                        // colour of the innermost ring containing it.
                        if (currentUnit.distanceSq(unitb) < radiiSq[rangeIndex]) {
                            int unitX = unitb.posX - this.camX;
                            int unitY = unitb.posY - this.camY;
                            if (unitb.size > 1) {
                                unitX += this.halfCellWidth;
                                unitY += this.halfCellHeight;
                            }

                            this.drawSelection(g, unitX, unitY, rangeIndex);
                            break;
                        }
                    }
                }
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            for(int rangeIndex = 0; rangeIndex < 3; ++rangeIndex) {
                int circleR;
                int circleD = (circleR = radii[rangeIndex]) + circleR + radiusB + radiusB;
                g.setColor(rangeColors[rangeIndex]);
                g.drawArc(baseX - radii[rangeIndex] - radiusB, baseY - radii[rangeIndex] - radiusB, circleD, circleD, 0, 360);
            }
        }

        if (this.hasOpeningRule && this.unitIndexAt(this.objectiveX, this.objectiveY) == -1) {
            this.drawSprite(g, tileToPixelX(this.objectiveX) - this.camX, tileToPixelY(this.objectiveY) - this.camY + 1 * this.blink - 5, 1, 40 + this.blink);
            // blink steps every 100 ms. After the first pass it runs 3, 2, 1, 2, 3 and never rests
            // on 0 or 4. That keeps the pose within 41..43 and the bob within 4 pixels.
            if (this.clock - this.lastBlink > 100L) {
                if (this.blinkDir == 1) {
                    ++this.blink;
                    if (this.blink == 4) {
                        this.blink = 2;
                        this.blinkDir = -1;
                    }
                } else {
                    --this.blink;
                    if (this.blink == 0) {
                        this.blink = 2;
                        this.blinkDir = 1;
                    }
                }

                this.lastBlink = this.clock;
            }
        }

        g.setColor(16777215);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int selected = this.levels[this.activeSide].selected;
        if (this.activeSide == this.humanSide || this.cursorMode == 2) {
            int cursorScreenX = this.cursorX - this.camX;
            int cursorScreenY = this.cursorY - this.camY;
            switch (this.cursorMode) {
                case 0:
                    break;
                case 1:
                default:
                    // frameCycle 0, 1, 2, 1 ping-pongs the cursor pose every 150 ms, a 600 ms
                    // loop.
                    this.drawSprite(g, cursorScreenX, cursorScreenY, 1, 17 + frameCycle[(int)(this.clock / 150L % frameCycle.length)]);
                    break;
                case 2:
                    this.drawSelection(g, cursorScreenX, cursorScreenY, this.extraFrame);
                    if (this.showExtra) {
                        // Alternates poses 15 and 16 every 350 ms.
                        this.drawSprite(g, cursorScreenX, cursorScreenY, 1, 15 + (int)(this.clock / 350L % 2L));
                    }
                    break;
                case 3:
                    this.drawSprite(g, cursorScreenX, cursorScreenY, 1, 12 + this.animFrame);
            }
        }

        if (this.cursorMode != 0 && selected >= 0 && this.units[selected].size > 1) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(16777215);
            int cornerX = this.anchorX - this.camX;
            int cornerY = this.anchorY - this.camY;
            // Corner brackets with 10-pixel arms outline a 64 x 64 box, two cells, around large
            // selected units.
            g.drawLine(cornerX, cornerY, cornerX + 10, cornerY);
            g.drawLine(cornerX + 64, cornerY, cornerX + 64 - 10, cornerY);
            g.drawLine(cornerX, cornerY + 64, cornerX + 10, cornerY + 64);
            g.drawLine(cornerX + 64, cornerY + 64, cornerX + 64 - 10, cornerY + 64);
            g.drawLine(cornerX, cornerY, cornerX, cornerY + 10);
            g.drawLine(cornerX + 64, cornerY, cornerX + 64, cornerY + 10);
            g.drawLine(cornerX, cornerY + 64, cornerX, cornerY + 64 - 10);
            g.drawLine(cornerX + 64, cornerY + 64, cornerX + 64, cornerY + 64 - 10);
        }

        for(int i = 0; i < this.spriteCount; ++i) {
            int actorX = (int)this.sprites[i][0];
            int actorY = (int)this.sprites[i][1];
            if (this.sprites[i][2] == 2L) {
                this.drawSprite(g, actorX - this.camX, actorY - this.camY, 1, (int)this.sprites[i][17]);
            }
        }

        if (!this.rainDisabled && this.rainActive) {
            this.drawRain(g);
        }
        if (!this.fogDisabled && this.fogPhase != 2) {
            this.drawDots(g);
        }
        if (!this.flyersDisabled) {
            this.drawFlyers(g);
        }
        if (this.state == 5 && this.targetUnit >= 0 && this.activeSide == this.humanSide) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            this.drawSprite(g, 202, 290, 0, 16);
            // Centres the chain length on x 216, beside the icon drawn at 202.
            this.font.drawNumber(g, this.targetCount, 216 - this.font.numberWidth(this.targetCount) / 2, 298, 4);
        }

    }

    // Draws a sprite frame, cutting it off below the given height.
    private void drawClippedSprite(Graphics g, int x, int y, int category, int pose, int height) {
        int x2 = x + this.frameRects[category][pose][0];
        int y2 = y + this.frameRects[category][pose][1];
        int h = this.frameRects[category][pose][3];
        // The cut height is measured from the sprite's draw origin, not from the frame's top.
        // Example: frame y offset 4, height 30, limit 23 gives a drawn height of 19.
        if (h + this.frameRects[category][pose][1] > height) {
            h = height - this.frameRects[category][pose][1];
        }

        g.setClip(x2, y2, this.frameRects[category][pose][2], h);
        g.drawImage(this.images[spriteIds[category]], x2 - this.frameRects[category][pose][4], y2 - this.frameRects[category][pose][5], 0);
    }

    private void drawSprite(Graphics g, int x, int y, int category, int pose) {
        // frameRects per pose holds the x/y offset, width/height and source x/y in the sheet.
        // Clipping to the frame and shifting the whole sheet by the source offset shows only that
        // frame.
        final int dx = x + this.frameRects[category][pose][0];
        final int dy = y + this.frameRects[category][pose][1];
        g.setClip(dx, dy, this.frameRects[category][pose][2], this.frameRects[category][pose][3]);
        g.drawImage(this.images[spriteIds[category]], dx - this.frameRects[category][pose][4], dy - this.frameRects[category][pose][5], 0);
    }

    private void drawUnitStatus(Graphics g, Actor u) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        int x = u.posX - camX;
        int y = u.posY - camY;
        g.fillRect(x + 1, y - 3, 32 * u.size, 3);
        switch (levels[u.owner].team) {
            case 0:
                g.setColor(11272192);
                break;
            case 1:
                g.setColor(172);
                break;
            case 2:
                g.setColor(11184810);
                break;
        }
        // For example, with size 1, cellWidth 16 and half of the tier's health, the bar is 7 px
        // wide.
        g.fillRect(x + 1, y - 3, (u.size * cellWidth - 1) * u.health
                / Actor.healthTable[u.kind], 3);
        g.setColor(16776960);
        for (int i = 0; i < u.ammoSlots(); i++) {
            // Pips from index ammo onward are drawn black, so only the first ammo pips stay
            // yellow.
            if (i == u.ammo) {
                g.setColor(0);
            }
            g.fillRect(x + i * 4, y - 9, 2, 4);
        }
        if (u.state == 50) {
            int col = 0;
            int ty = y - u.offsetY;
            if ((u.flags & 1) != 0) {
                col = 1;
            }
            if ((u.flags & 4) != 0) {
                drawOutlinedRect(g, x - 2, ty - 2,
                        font.textWidth(113) + 4,
                        font.lineHeight + 4, col);
                font.drawText(g, 113, x, ty, 0);
            } else {
                drawOutlinedRect(g, x - 2, ty - 2,
                        font.numberWidth(u.labelNumber) + 4,
                        font.lineHeight + 4, col);
                font.drawNumber(g, u.labelNumber, x, ty, 0);
            }
            if ((u.flags & 2) != 0 && u.health > 0) {
                x += 8;
                ty += font.lineHeight + 4;
                drawOutlinedRect(g, x - 2, ty - 2,
                        font.textWidth(113) + 4,
                        font.lineHeight + 4, 2);
                font.drawText(g, 112, x, ty, 0);
            }
        }
    }

    // Draws the base frame, then the current frame of the clock-driven animation cycle.
    private void drawSelection(Graphics g, int x, int y, int frameOffset) {
        // With a 150 ms step, a clock of 450 gives cycle index 3, so frame 1, which draws sprite 4
        // + frameOffset * 3.
        drawSprite(g, x, y, 1, 0 + frameOffset);
        drawSprite(g, x, y, 1, 3
                + frameCycle[(int) (clock / 150 % frameCycle.length)]
                + frameOffset * 3);
    }

    /**
     * XOR keeps only the direction bits that changed since the previous call. For example, last
     * 0x1 and new 0x5 pass 0x4, so applyMoveFlags reacts to presses and releases rather than to
     * held keys.
     */
    public final void setMoveFlags(final short flags) {
        applyMoveFlags((short) (this.lastMoveFlags ^ flags));
        this.lastMoveFlags = flags;
    }

    /**
     * Bits 1 and 2 move left and right by 8 px per call, bits 4 and 8 move up and down. An axis
     * stops only when the moving bits differ from the held keys and that axis is tile-aligned, so
     * the cursor always comes to rest on a cell. The cameraMargin argument becomes the camera margin in
     * setPosition.
     */
    private void handleScroll(int cameraMargin) {
        animFrame = (int) (clock / 150L % 3L);
        if ((cursorMoveFlags & 0xf) != 0) {
            if ((cursorMoveFlags & 1) != 0) {
                cursorX -= 8;
            } else if ((cursorMoveFlags & 2) != 0) {
                cursorX += 8;
            }
            if ((cursorMoveFlags & 4) != 0) {
                cursorY -= 8;
            } else if ((cursorMoveFlags & 8) != 0) {
                cursorY += 8;
            }
            setPosition(cursorX, cursorY, cameraMargin);
            if (cursorMoveFlags != lastMoveFlags) {
                if (cursorX % cellWidth == 0) {
                    if (cursorMoveFlags != 0) {
                        cursorMoveFlags &= ~1;
                        cursorMoveFlags &= ~2;
                    }
                }
                if (cursorY % cellHeight == 0) {
                    if (cursorMoveFlags != 0) {
                        cursorMoveFlags &= ~4;
                        cursorMoveFlags &= ~8;
                    }
                }
            }
            // Runs once, when all movement has ended.
            if (cursorMoveFlags == 0) {
                updateSelection();
            }
        }
    }

    public static int sign(final int i) {
        if (i < 0) {
            return -1;
        }
        if (i > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Moves at most step px per axis toward the tile's pixel corner and snaps once within step.
     * For example, from 0 toward 20 with step 8 it goes 8, 16, then 20, because 16 is within 8 of
     * 20. Returns true only on arrival.
     */
    public final boolean moveTowards(final int tileX, final int tileY, final int step) {
        final int x = tileToPixelX(tileX);
        final int y = tileToPixelY(tileY);
        final int sx = sign(x - cursorX);
        final int sy = sign(y - cursorY);
        int x2 = cursorX + step * sx;
        int y2 = cursorY + step * sy;
        if (Math.abs(x - cursorX) < step) {
            x2 = x;
        }
        if (Math.abs(y - cursorY) < step) {
            y2 = y;
        }
        setPosition(x2, y2, cellWidth);
        return x == x2 && y == y2;
    }

    public final void snapToTile() {
        cursorX = tileToPixelX(roundToTileX(cursorX));
        cursorY = tileToPixelY(roundToTileY(cursorY));
    }

    public final void saveAnchor() {
        anchorX = cursorX;
        anchorY = cursorY;
    }

    /**
     * The order matters. First clamp to the map, then drag the anchor so the cursor stays within
     * 32 px of it, then scroll the camera. The camera keeps the cursor margin px inside the
     * 240x320 view and is itself limited to 0..maxCamX horizontally and 0..maxCamY vertically.
     */
    public final void setPosition(final int x, final int y, final int margin) {
        cursorX = x;
        cursorY = y;
        cursorX = clampPixelX(cursorX);
        cursorY = clampPixelY(cursorY);
        if (cursorX < anchorX) {
            anchorX = cursorX;
        }
        if (cursorX > anchorX + 32) {
            anchorX = cursorX - 32;
        }
        if (cursorY < anchorY) {
            anchorY = cursorY;
        }
        if (cursorY > anchorY + 32) {
            anchorY = cursorY - 32;
        }
        if (cursorX - camX < margin) {
            camX = cursorX - margin;
        }
        // For example, with margin 10 and cellWidth 16, the camera scrolls once the cursor passes
        // camX + 214.
        if (cursorX > camX + SCREEN_WIDTH - margin - cellWidth) {
            camX = cursorX - (SCREEN_WIDTH - margin - cellWidth);
        }
        if (cursorY - camY < margin) {
            camY = cursorY - margin;
        }
        if (cursorY > camY + SCREEN_HEIGHT - margin - cellHeight) {
            camY = cursorY - (SCREEN_HEIGHT - margin - cellHeight);
        }
        camX = clampCamX(camX);
        camY = clampCamY(camY);
    }

    /**
     * Every changed low bit is ORed in, so a released direction keeps moving until handleScroll finds
     * the cursor on a tile boundary. Starting from idle resets cursorMode and snaps to the grid first,
     * so steps of 8 px stay aligned. A newly changed direction clears its opposite on the same
     * axis: bit 1 against 2, and bit 4 against 8.
     */
    private void applyMoveFlags(final short changedBits) {
        final short heldBefore = this.cursorMoveFlags;
        this.cursorMoveFlags |= changedBits & 0xF;
        if (heldBefore == 0 && heldBefore != this.cursorMoveFlags) {
            cursorMode = 1;
            snapToTile();
        }
        if ((changedBits & 1) != 0) {
            this.cursorMoveFlags &= cursorMoveFlags & 0xFFFD;
        } else if ((changedBits & 2) != 0) {
            this.cursorMoveFlags &= cursorMoveFlags & 0xFFFE;
        }
        if ((changedBits & 4) != 0) {
            this.cursorMoveFlags &= cursorMoveFlags & 0xFFF7;
        } else {
            if ((changedBits & 8) != 0) {
                this.cursorMoveFlags &= cursorMoveFlags & 0xFFFB;
            }
        }
    }

    /**
     * Keeps the whole cell inside the map, so the result lies in 0..mapPixelWidth - cellWidth.
     */
    private int clampPixelX(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > mapPixelWidth - cellWidth) {
            return mapPixelWidth - cellWidth;
        }
        return i;
    }

    private int clampPixelY(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > mapPixelHeight - cellHeight) {
            return mapPixelHeight - cellHeight;
        }
        return i;
    }

    private int clampCamX(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > maxCamX) {
            return maxCamX;
        }
        return i;
    }

    private int clampCamY(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > maxCamY) {
            return maxCamY;
        }
        return i;
    }

    public final int tileToPixelX(final int i) {
        return i * cellWidth;
    }

    public final int tileToPixelY(final int i) {
        return i * cellHeight;
    }

    /**
     * Rounds to the nearest tile. For example, with cellWidth 10, 14 becomes tile 1 and 15 becomes
     * tile 2.
     */
    private int roundToTileX(final int i) {
        return (i + (cellWidth >> 1)) / cellWidth;
    }

    private int roundToTileY(final int i) {
        return (i + (cellHeight >> 1)) / cellHeight;
    }

    /**
     * Integer division truncates, so pixels 0..cellWidth-1 map to tile 0.
     */
    public final int pixelToTileX(final int i) {
        return i / cellWidth;
    }

    public final int pixelToTileY(final int i) {
        return i / cellHeight;
    }

    private boolean inBounds(final int i, final int j) {
        return i >= 0 && i < mapWidth && j >= 0 && j < mapHeight;
    }

    /**
     * Returns CELL_UNREACHABLE for cells outside the map. In strict mode, any occupant blocks the
     * cell, including the mover itself, unless its moveType is 2 and its kind is not 2. The slot
     * at the cell must also be empty. In loose mode, another unit blocks only a faction-2 mover,
     * and only when that unit has moveType 2 and a kind other than 2.
     */
    private byte cellCost(final Actor unit, final int x, final int y, final boolean strict) {
        if (!inBounds(x, y)) {
            return CELL_UNREACHABLE;
        }
        Actor occupant = unitAt(x, y);
        if (strict) {
            if (occupant != null && (occupant.moveType != 2 || occupant.owner == 2)) {
                return CELL_UNREACHABLE;
            }
            if (!isEmptySlot(findSlotAt(x, y))) {
                return CELL_UNREACHABLE;
            }
        } else if (occupant != null && occupant != unit) {
            if (occupant.moveType == 2 && occupant.owner != 2
                    && unit.moveType == 2) {
                return CELL_UNREACHABLE;
            }
        }
        // Cells covered by an active barrier get the special cost 13.
        for (int e = barrierCount - 1; e >= 0; e--) {
            if (barriers[e][4] == 1 && y == barriers[e][2]
                    && x >= barriers[e][0] && x <= barriers[e][1]) {
                return 13;
            }
        }
        return terrainCost(x, y);
    }

    private byte passCost(final Actor unit, final int x, final int y) {
        return cellCost(unit, x, y, true);
    }

    /**
     * The tile type selects a list of half-open subtype ranges [lo, hi) in terrainCostRanges. The first
     * range that contains the subtype supplies the cost, and no match gives CELL_UNREACHABLE.
     */
    private byte terrainCost(final int x, final int y) {
        if (inBounds(x, y)) {
            byte type = tileData[x][y][0];
            final byte s = tileData[x][y][1];
            final int n = terrainCostRanges[type].length;
            for (int i = 0; i < n; ++i) {
                if (s >= terrainCostRanges[type][i][0]
                        && s < terrainCostRanges[type][i][1]) {
                    return terrainCostRanges[type][i][2];
                }
            }
        }
        return CELL_UNREACHABLE;
    }

    /**
     * Only costs CELL_UNREACHABLE and 4 count as not blocked. Every other value, including the
     * timed-line cost 13, blocks.
     */
    public final boolean isBlocked(final Actor unit, final int x, final int y) {
        switch (passCost(unit, x, y)) {
            case CELL_UNREACHABLE:
            case 4:
                return false;
            default:
                return true;
        }
    }

    /**
     * Units given type code 70 by a gate entry are never found here. When several units cover a
     * cell, the lowest index wins.
     */
    public final int unitIndexAt(final int x, final int y) {
        for (int i = 0; i < unitCount; ++i) {
            if (units[i].state != 70
                    && units[i].occupies(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public final Actor unitAt(final int x, final int y) {
        int index;
        if ((index = unitIndexAt(x, y)) >= 0) {
            return units[index];
        }
        return null;
    }

    /**
     * Marks the map dirty so routeTo refuses cached routes until movePointsLeft is rebuilt. It also
     * marks every node in searchNodes as free (index 2 set to 1).
     */
    public final void resetGrid() {
        dirtyMap = true;
        int i = mapWidth - 1;
        while (i >= 0) {
            for (int j = mapHeight - 1; j >= 0; --j) {
                movePointsLeft[i][j] = -1;
                reachOverlay[i][j] = -1;
            }
            --i;
        }
        i = searchNodes.size() - 1;
        while (i >= 0) {
            ((int[]) searchNodes.elementAt(i))[2] = 1;
            --i;
        }
        redrawView();
    }

    public final byte movePointsLeftAt(final int i, final int j) {
        if (inBounds(i, j)) {
            return movePointsLeft[i][j];
        }
        return -1;
    }

    private byte reachOverlayAt(final int i, final int j) {
        if (inBounds(i, j)) {
            return reachOverlay[i][j];
        }
        return -1;
    }

    /**
     * The file is read strictly in order, so every field below must match the file layout byte for
     * byte. Tiles are drawn into miniMapImage in 10x10 pixel blocks.
     */
    private void loadLevel(final String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            DataInputStream d = new DataInputStream(in);
            mapWidth = d.readByte();
            mapHeight = d.readByte();
            // Only the top two bits of this byte are kept, giving 0..3.
            weatherType = (d.readByte() & 255) >> 6;
            byte sideZeroTeam = d.readByte();
            Graphics g = miniMapImage.getGraphics();
            g.setColor(6973010);
            g.fillRect(0, 0, STRIP_WIDTH, STRIP_HEIGHT);
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // One byte per cell, row by row. The top 2 bits hold the tile type (0..3) and
                    // the low 6 bits hold the subtype (0..63).
                    int t = d.readByte() & 255;
                    tileData[x][y][0] = (byte) (t >> 6);
                    tileData[x][y][1] = (byte) (t & 63);
                    movePointsLeft[x][y] = -1;
                    reachOverlay[x][y] = -1;
                    g.setClip(x * 10, y * 10, 10, 10);
                    g.drawImage(images[tileData[x][y][0] + 20], x * 10
                            - miniX(x, y), y * 10 - miniY(x, y), 0);
                }
            }
            unitCount = d.readByte();
            byte sideZeroUnits = d.readByte();
            byte sideOneUnits = d.readByte();
            byte sideTwoUnits = d.readByte();
            mapObjectCount = d.readByte();
            barrierCount = d.readByte();
            gateCount = d.readByte();
            levels[0].init(0, sideZeroUnits, 0, sideZeroTeam);
            if (twoPlayerMode) {
                // Side 1 gets the opposite parity of sideZeroTeam. For example, sideZeroTeam = 0 gives 1.
                secondPlayerSide.init(sideZeroUnits, sideOneUnits, 1, (sideZeroTeam + 1) % 2);
                levels[1] = secondPlayerSide;
            } else {
                barracks.init(sideZeroUnits, sideOneUnits, 1, (sideZeroTeam + 1) % 2);
                levels[1] = barracks;
            }
            levels[2].init(sideZeroUnits + sideOneUnits, sideTwoUnits, 2, 2);
            int u;
            // Unit records are 6 bytes: kind, x, y, type, s and hp. A positive hp overrides the
            // default health and refills ammo, while zero or less keeps the values from init.
            for (u = 0; u < sideZeroUnits; ++u) {
                byte k = d.readByte();
                byte x = d.readByte();
                byte y = d.readByte();
                byte t = d.readByte();
                byte s = d.readByte();
                byte hp = d.readByte();
                units[u].init(x, y, k, t, 0, s);
                if (hp > 0) {
                    units[u].health = hp;
                    units[u].ammo = units[u].maxAmmo();
                }
            }
            // In two-player mode the idle barracks takes the behaviour bytes, so they are still read.
            Barracks b = barracks;
            if (!twoPlayerMode) {
                b = (Barracks) levels[1];
            }
            for (; u < sideZeroUnits + sideOneUnits; ++u) {
                byte k = d.readByte();
                byte x = d.readByte();
                byte y = d.readByte();
                byte t = d.readByte();
                byte s = d.readByte();
                byte hp = d.readByte();
                units[u].init(x, y, k, t, 1, s);
                if (hp > 0) {
                    units[u].health = hp;
                    units[u].ammo = units[u].maxAmmo();
                }
                int cur = u - levels[1].firstActor;
                if (!twoPlayerMode) {
                    b.units[cur] = units[u];
                }
                // An extra behaviour byte follows each side-1 unit. Codes 3 and 4 are followed by
                // a rule pair, and codes 5 and 6 are first followed by a value and a count. Any
                // other code carries nothing more, and continue skips the rule pair.
                k = d.readByte();
                if (!twoPlayerMode) {
                    b.behaviourCodes[cur] = k;
                }
                switch (k) {
                    case 3:
                    case 4:
                        break;

                    case 5:
                        t = d.readByte();
                        s = d.readByte();
                        b.escortMarks[cur] = t;
                        b.counts[cur] = s;
                        break;

                    case 6:
                        t = d.readByte();
                        b.reserveMarks[cur] = t;
                        s = d.readByte();
                        b.counts[cur] = s;
                        break;

                    default:
                        continue;
                }
                t = d.readByte();
                s = d.readByte();
                b.goalTiles[cur][0] = t;
                b.goalTiles[cur][1] = s;
            }
            unitSlots = u;
            while ((u < unitCount)) {
                byte k = d.readByte();
                byte x = d.readByte();
                byte y = d.readByte();
                byte t = d.readByte();
                byte s = d.readByte();
                byte hp = d.readByte();
                units[u].init(x, y, k, t, 2, s);
                if (hp > 0) {
                    units[u].health = hp;
                    units[u].ammo = units[u].maxAmmo();
                }
                // Side-2 records carry one more byte, where 1 marks the unit as fixed.
                units[u].isFixed = (d.readByte() == 1);
                ++u;
            }
            for (u = 0; u < mapObjectCount; ++u) {
                // Each map object is 5 bytes, read into columns 0..4.
                for (int i = 0; i <= 4; ++i) {
                    mapObjects[u][i] = d.readByte();
                }
                setSlotState(u, mapObjects[u][0]);
            }
            for (u = 0; u < barrierCount; ++u) {
                barriers[u][0] = d.readByte();
                barriers[u][1] = d.readByte();
                barriers[u][2] = d.readByte();
                barriers[u][3] = d.readByte();
                // The file supplies columns 0, 1, 2, 3 and 5. Column 4 is the active flag that
                // cellCost tests.
                barriers[u][5] = d.readByte();
                barriers[u][4] = 1;
            }
            for (u = 0; u < gateCount; ++u) {
                gateEntries[u][0] = d.readByte();
                gateEntries[u][1] = d.readByte();
                // Each gate pair names a unit by mark, and that unit becomes type 70, which hides
                // it from unitIndexAt.
                units[findUnitByMark(gateEntries[u][0])].setState(70);
            }
            goalRuleCount = d.readByte();
            endRuleCount = d.readByte();
            ruleCount = (byte) (goalRuleCount + endRuleCount);
            for (u = 0; u < ruleCount; ++u) {
                byte cnt = d.readByte();
                for (int j = 0; j < cnt; ++j) {
                    ruleRows[u][j] = d.readByte();
                }
                // Padding runs before grid[u][3] is read, so a record with fewer than 4 bytes
                // reads no cell values.
                for (int j = cnt; j < 8; ++j) {
                    ruleRows[u][j] = 0;
                }
                byte t = ruleRows[u][3];
                for (int j = 0; j < t; ++j) {
                    ruleTargets[u][j] = d.readByte();
                }
            }
            roundNumber = 1;
            objectiveStage = 1;
            stageStartRound = roundNumber;
            loadOpeningRule();
            entryCount = d.readByte();
            boolean hasClosingEntry = false;
            if (entryCount > 0) {
                for (int i = 0; i < entryCount; ++i) {
                    scriptEntries[i][0] = d.readByte();
                    scriptEntries[i][1] = d.readByte();
                    scriptEntries[i][2] = d.readByte();
                    scriptEntries[i][3] = d.readByte();
                    if (scriptEntries[i][0] == 5) {
                        hasClosingEntry = true;
                    }
                }
            }
            // Guarantees an entry of type 5. For example, levelNumber 1 gives 142 - 143 = -1 in column
            // 3, and levelNumber must stay within 1..10 to index chapterTextBase.
            if (!hasClosingEntry) {
                ++entryCount;
                scriptEntries[entryCount - 1][0] = 5;
                scriptEntries[entryCount - 1][1] = 0;
                scriptEntries[entryCount - 1][2] = scriptEntries[0][2];
                scriptEntries[entryCount - 1][3] = 142
                        - chapterTextBase[levelNumber - 1];
            }
            // Entries of types 3 and 4 are always appended last, and each copies column 2 from
            // entry 0.
            entryCount += 2;
            scriptEntries[entryCount - 2][0] = 3;
            scriptEntries[entryCount - 2][1] = -1;
            scriptEntries[entryCount - 2][2] = scriptEntries[0][2];
            scriptEntries[entryCount - 2][3] = 140;
            scriptEntries[entryCount - 1][0] = 4;
            scriptEntries[entryCount - 1][1] = -1;
            scriptEntries[entryCount - 1][2] = scriptEntries[0][2];
            scriptEntries[entryCount - 1][3] = 141;
            currentEntry = -1;
            savedEntry = -1;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans from the top, so the highest matching index wins, and it returns -1 when there is no
     * match.
     */
    public final int findUnitByMark(final int markId) {
        for (int i = unitCount - 1; i >= 0; --i) {
            if (units[i].mark == markId) {
                return i;
            }
        }
        return -1;
    }

    private Actor findUnitById(final int i) {
        for (int j = unitCount - 1; j >= 0; --j) {
            if (units[j].unitId == i) {
                return units[j];
            }
        }
        return null;
    }

    /**
     * Uses movePointsLeft only while the map is clean. Row pathSteps[0] must already hold at least
     * 3 ints, because the rows of pathSteps start out null.
     */
    public final boolean routeTo(final int i, final int j) {
        pathEnd = -1;
        if (!dirtyMap && movePointsLeft[i][j] != -1) {
            pathSteps[++pathEnd][0] = i;
            pathSteps[pathEnd][1] = j;
            pathSteps[pathEnd][2] = movePointsLeft[i][j];
            return tracePath(pathSteps[pathEnd]);
        }
        return false;
    }

   // Follows the neighbour with the highest remaining value and records each step in lines.
   private boolean tracePath(int[] node) {
      byte best = -1;
      int bestDir = 0;
      byte current = movePointsLeft[node[0]][node[1]];
      // Only the even-indexed entries of Actor.directions are tried, here and in computeDistances.
      for (int dir = Actor.directions.length - 2; dir >= 0; dir -= 2) {
         int nx = node[0] + Actor.directions[dir][0];
         int ny = node[1] + Actor.directions[dir][1];
         // The walk moves only to a strictly higher value, so it climbs and must end at a cell
         // with no higher neighbour.
         if (inBounds(nx, ny) && movePointsLeft[nx][ny] > best && movePointsLeft[nx][ny] > current) {
            best = movePointsLeft[nx][ny];
            bestDir = dir;
         }
      }
      if (best != -1) {
         pathEnd++;
         pathSteps[pathEnd][0] = node[0] + Actor.directions[bestDir][0];
         pathSteps[pathEnd][1] = node[1] + Actor.directions[bestDir][1];
         pathSteps[pathEnd][2] = best;
         return tracePath(pathSteps[pathEnd]);
      }
      // Every call ends here, so the result is always false. The steps are left in
      // lines[0..pathEnd].
      return false;
   }

   public final void computeDistancesFor(int unitIndex) {
      computeDistances(units[unitIndex]);
   }

   // Floods the map with the movement points the actor has left on each reachable cell.
   public final void computeDistances(Actor actor) {
      int startX = actor.tileX;
      int startY = actor.tileY;
      // node[2] == 1 marks a pool entry as finished and free for obtainNode. Marking every entry
      // here recycles the whole pool for this search.
      for (int n = searchNodes.size() - 1; n >= 0; n--) {
         ((int[]) searchNodes.elementAt(n))[2] = 1;
      }
      int[] start = obtainNode(searchNodes, 3);
      start[0] = startX;
      start[1] = startY;
      dirtyMap = false;
      movePointsLeft[startX][startY] = (byte) actor.movePoints;
      for (int dx = actor.size - 1; dx >= 0; dx--) {
         for (int dy = actor.size - 1; dy >= 0; dy--) {
            reachOverlay[startX + dx][startY + dy] = (byte) actor.movePoints;
         }
      }
      int changes;
      // Relaxation repeats until a full pass changes no cell. A cell's value only ever rises and
      // is capped by movePoints, so the loop ends. Nodes added during a pass go to the end of the
      // vector, past the current index, and are scanned on the next pass.
      do {
         changes = 0;
         for (int n = searchNodes.size() - 1; n >= 0; n--) {
            int[] node = (int[]) searchNodes.elementAt(n);
            // Only pending nodes expand. A node that improved no neighbour is marked finished and
            // becomes reusable.
            if (node[2] != 1) {
               boolean expanded = false;
               for (int dir = Actor.directions.length - 2; dir >= 0; dir -= 2) {
                  int nx = node[0] + Actor.directions[dir][0];
                  int ny = node[1] + Actor.directions[dir][1];
                  if (inBounds(nx, ny)) {
                     int remaining = movePointsLeft[node[0]][node[1]] - stepCost(actor, nx, ny);
                     // A cell is written when it is unvisited (-1) or when it is now reached with
                     // more points left. A negative remainder means the step costs more than is
                     // left, so that cell is not reached from here.
                     if ((movePointsLeft[nx][ny] == -1 || movePointsLeft[nx][ny] < remaining) && remaining >= 0) {
                        changes++;
                        expanded = true;
                        movePointsLeft[nx][ny] = (byte) remaining;
                        for (int dx = actor.size - 1; dx >= 0; dx--) {
                           for (int dy = actor.size - 1; dy >= 0; dy--) {
                              reachOverlay[nx + dx][ny + dy] = (byte) actor.movePoints;
                           }
                        }
                        int[] next = obtainNode(searchNodes, 3);
                        next[0] = nx;
                        next[1] = ny;
                     }
                  }
               }
               if (!expanded) {
                  node[2] = 1;
               }
            }
         }
      } while (changes != 0);
      redrawView();
   }

   // Reuses a finished node from the pool, or adds a new one.
   private static int[] obtainNode(Vector pool, int size) {
      int[] node = null;
      for (int n = pool.size() - 1; n >= 0; n--) {
         int[] candidate = (int[]) pool.elementAt(n);
         if (candidate[2] == 1) {
            node = candidate;
            break;
         }
      }
      if (node == null) {
         node = new int[size];
         pool.addElement(node);
      }
      // The returned node is pending (node[2] == 0), so a later pass expands it.
      node[2] = 0;
      return node;
   }

   public final int bestScore(Actor actor, int x, int y, boolean checkGate) {
      // Move type 2 ignores gates unless its owner is 2.
      if (actor.moveType == 2 && actor.owner != 2) {
         checkGate = false;
      }

      if (actor.size < 2) {
         return scoreFor(cellCost(actor, x, y, checkGate));
      } else {
         int best = -1;
         // A larger actor covers a 2x2 block from (x, y), and the highest-scoring of the four
         // cells sets the score. Cells the actor already occupies skip the gate check.
         for (int dx = 1; dx >= 0; dx--) {
            for (int dy = 1; dy >= 0; dy--) {
               int cost = cellCost(actor, x + dx, y + dy,
                     actor.occupies(x + dx, y + dy) ? false : checkGate);
               int score = scoreFor(cost);
               if (score > best) {
                  best = score;
               }
            }
         }
         return best;
      }
   }

   /**
    * Costs 0 to 13 index stepScores, and any other cost scores 10. Scores of 1000 and 2000 exceed
    * any byte remainder, so such cells are never entered unless moveBonus offsets them.
    */
   private static int scoreFor(int cost) {
      if (cost >= 0 && cost <= 13) {
         return stepScores[cost];
      }
      return 10;
   }

   private int stepCost(Actor actor, int x, int y) {
      return adjustCost(actor, bestScore(actor, x, y, true));
   }

   public static int adjustCost(Actor actor, int cost) {
      // Example: a cost of 2 with moveBonus 3 gives -1, which is raised to 1. For move type 2 the
      // floor is 2, so every step costs at least that.
      int result = cost - actor.moveBonus;
      if (result < 1) {
         result = 1;
      }
      if (actor.moveType == 2 && result < 2) {
         result = 2;
      }
      return result;
   }

   // Moves currentEntry to the next script entry of the given kind that matches param.
   private boolean trySelect(int kind, int param) {
      // Kind 2 entries are never found while hints are off.
      if (kind == 2 && !helpEnabled) {
         return false;
      }
      int index;
      // scriptEntries rows hold kind, parameter, entry type and value. The scan starts after
      // currentEntry, so -1 searches from the first row.
      for (index = currentEntry + 1; index < entryCount && scriptEntries[index][0] != kind; index++) {}
      // For kind 3, a row with a negative parameter matches any param. Rows of another kind or
      // with a different non-negative parameter are passed over.
      for (; kind == 3 && index < entryCount && (scriptEntries[index][0] != kind || scriptEntries[index][1] >= 0 && param != scriptEntries[index][1]); index++) {}
      if (index == entryCount) {
         return false;
      }
      // Kinds 1 and 2 need an exact parameter match. Other kinds accept the row the scan stopped
      // on.
      if (kind != 1 && kind != 2 || param == scriptEntries[index][1]) {
         currentEntry = index;
         return true;
      }
      return false;
   }

   private void applyEntry() {
      int kind = scriptEntries[currentEntry][0];
      // Type 3 starts the timed sequence that drawEvent runs. Both soft keys are set to 42 while
      // it lasts.
      if (scriptEntries[currentEntry][2] == 3) {
         phaseStart = 0L;
         sequenceStep = 0;
         rightSoftKey = 42;
         leftSoftKey = 42;
         return;
      }
      if (scriptEntries[currentEntry][2] == 4) {
         waitingForTarget = true;
         scriptTarget = units[findUnitByMark(scriptEntries[currentEntry][3])];
         cursorMode = 0;
         rightSoftKey = 42;
         leftSoftKey = 42;
         return;
      }
      int textId;
      if (kind == 3) {
         playSound(2);
         textId = 140;
      } else if (kind == 4) {
         playSound(2);
         textId = 141;
      } else {
         // Chapters count from 1. Example: chapter 2 with entry value 3 shows text 165 + 3 = 168.
         textId = scriptEntries[currentEntry][3] + chapterTextBase[levelNumber - 1];
      }
      font.setText(textId, 220, 90);
      font.setScroll(0);
      leftSoftKey = 46;
      rightSoftKey = 45;
   }

   private void drawEvent(Graphics graphics) {
      if (scriptEntries[currentEntry][2] == 3) {
         setPosition(tileToPixelX(objectiveX), tileToPixelY(objectiveY), cellWidth * 3);
         // One phase passes per 600 ms. Phases 1 to 10 each run a random removal and remove two
         // units, phases 11 to 16 only wait, and phase 17 moves on. That is about 10 s in all.
         if (clock - phaseStart > 600L) {
            sequenceStep++;
            phaseStart = clock;
            if (sequenceStep > 10) {
               if (sequenceStep > 16) {
                  playSound(2);
                  if (trySelect(5, 0)) {
                     applyEntry();
                     return;
                  }
                  endEntries();
               }
               return;
            }
            strikeRandomCell();
            destroyFirstUnit();
            destroyFirstUnit();
         }
         return;
      }
      if (scriptEntries[currentEntry][2] == 4) {
         if (waitingForTarget) {
            // The camera pans until moveTowards reports arrival, and only then is the unit set to zero
            // hit points.
            if (moveTowards(scriptTarget.tileX, scriptTarget.tileY, 8)) {
               scriptTarget.health = 0;
               scriptTarget.playAnimation(100, 0);
               waitingForTarget = false;
               phaseStart = clock;
               return;
            }
         } else if (!waitingForTarget && clock - phaseStart > 4000L) {
            if (trySelect(3, objectiveStage)) {
               applyEntry();
               return;
            }
            noGameInProgress = true;
            setScreenState(39);
         }
         return;
      }
      paintTextBox(graphics, 0, 180, SCREEN_WIDTH, 130, 4);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      int icon;
      if (scriptEntries[currentEntry][2] == 0) {
         icon = 51;
      } else {
         // Types other than 0 and 1 still get the text box but no icon.
         if (scriptEntries[currentEntry][2] != 1) {
            return;
         }
         icon = 52;
      }
      graphics.drawImage(images[icon], 230, 190, 40);
   }

   private void restoreEntry() {
      if (savedEntry >= 0) {
         currentEntry = savedEntry;
         savedEntry = -1;
      }
   }

   // Skips the following entries that share kind and parameter with the current one.
   private void skipEntryGroup() {
      int kind = scriptEntries[currentEntry][0];
      int param = scriptEntries[currentEntry][1];
      // After jumpToFirstEntry, this returns to the saved position instead of skipping.
      if (savedEntry >= 0) {
         currentEntry = savedEntry;
         savedEntry = -1;
         return;
      }
      // This advances past rows with the same kind and parameter, stopping at a type 3 row.
      // Stepping back one leaves currentEntry on the group's last row, so the next trySelect
      // starts just after it.
      do {
         currentEntry++;
      } while (kind == scriptEntries[currentEntry][0] && param == scriptEntries[currentEntry][1] && scriptEntries[currentEntry][2] != 3);
      currentEntry--;
   }

   private void showRoundMessage() {
      cursorMode = 1;
      setScreenState(52);
   }

   private void jumpToFirstEntry() {
      // The position is saved so that restoreEntry or skipEntryGroup can return to it.
      savedEntry = currentEntry;
      currentEntry = -1;
      trySelect(1, objectiveStage);
      applyEntry();
   }

   private void endEntries() {
      if (trySelect(5, 0)) {
         applyEntry();
         hasOpeningRule = false;
         setScreenState(40);
         return;
      }
      if (fromMissionSelect) {
         noGameInProgress = true;
         setScreenState(1);
         return;
      }
      autoSavePending = true;
      advanceToNextLevel();
   }

   // Picks a random visible cell and searches from there for an item or unit to remove.
   private void strikeRandomCell() {
      int left = camX / cellWidth;
      int top = camY / cellHeight;
      // The scanned area is two columns and three rows smaller than the view, and it is clipped at
      // the map edge.
      int width = visibleColumns - 2;
      int height = visibleRows - 3;
      if (left + width >= mapWidth) {
         width = mapWidth - left;
      }
      if (top + height >= mapHeight) {
         height = mapHeight - top;
      }
      int x = left + randomBelow(width);
      int y = top + randomBelow(height);
      int bottom = top + height;
      for (int row = top; row < bottom; row++) {
         int right = left + width;
         for (int col = left; col < right; col++) {
            // Each test looks at the two cells one row below (x, y): first for an untaken item,
            // then for a living unit.
            if (hitMapObjectAt(x, y + 1) || hitMapObjectAt(x + 1, y + 1)) {
               return;
            }
            if (destroyUnitAt(x, y + 1) || destroyUnitAt(x + 1, y + 1)) {
               return;
            }
            // The search continues only while one of the two cells is tile type 4.
            if (terrainCost(x, y + 1) != 4 && terrainCost(x + 1, y + 1) != 4) {
               break;
            }
            if (++x >= right) {
               x = left;
               if (++y >= bottom) {
                  y = top;
               }
            }
         }
      }
      // The camera ends on the last cell tested.
      addSprite(tileToPixelX(x), tileToPixelY(y), true);
   }

   private boolean hitMapObjectAt(int x, int y) {
      int item;
      if ((item = findSlotAt(x, y)) >= 0 && !isEmptySlot(item)) {
         advanceSlot(item);
         return true;
      }
      return false;
   }

   private boolean destroyUnitAt(int x, int y) {
      int unit;
      if ((unit = unitIndexAt(x, y)) >= 0 && units[unit].health > 0) {
         units[unit].health = 0;
         units[unit].die();
         return true;
      }
      return false;
   }

   private void destroyFirstUnit() {
      for (int n = 0; n < unitCount; n++) {
         if (units[n].health > 0) {
            units[n].health = 0;
            units[n].die();
            return;
         }
      }
   }

   private void paintPanelBackground(Graphics graphics, int top, int height) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // The frame is 17 px taller than the content, which leaves room for the 1 px border drawn
      // inside it. The last clip keeps later drawing inside that border.
      drawFrame(graphics, 0, top, SCREEN_WIDTH, height + 16 + 1, false);
      graphics.setClip(0, top, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.drawRect(8, 7 + top, 223, height + 1);
      graphics.setClip(9, 8 + top, 222, height);
   }

   // Draws a frame from corner and edge tiles, optionally filling the inside.
   private void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean fill) {
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Anchor 20 is top-left, 36 bottom-left, 24 top-right and 40 bottom-right. This puts all
      // four corners inside the rectangle from (x, y) to (x + width, y + height).
      graphics.drawImage(images[10], x, y, 20);
      graphics.drawImage(images[9], x, y + height, 36);
      graphics.drawImage(images[13], x + width, y, 24);
      graphics.drawImage(images[12], x + width, y + height, 40);
      // Each edge is clipped to the span between the corners, which are 13 px wide, 8 px deep at
      // the top and 10 px at the bottom. The edge is tiled with 64 px strips, so the last strip is
      // cut off instead of covering a corner.
      graphics.setClip(x + 13, y, width - 26, 8);
      int topEnd = width - 13;
      for (int offset = 13; offset < topEnd; offset += 64) {
         graphics.drawImage(images[14], x + offset, y, 20);
      }
      graphics.setClip(x + 13, y + height - 10, width - 26, 10);
      int bottomEnd = width - 13;
      for (int offset = 13; offset < bottomEnd; offset += 64) {
         graphics.drawImage(images[3], x + offset, y + height, 36);
      }
      graphics.setClip(x, y + 8, 13, height - 18);
      int leftEnd = height - 10;
      for (int offset = 8; offset < leftEnd; offset += 64) {
         graphics.drawImage(images[8], x, y + offset, 20);
      }
      graphics.setClip(x + width - 13, y + 8, 13, height - 18);
      int rightEnd = height - 10;
      for (int offset = 8; offset < rightEnd; offset += 64) {
         graphics.drawImage(images[11], x + width, y + offset, 24);
      }
      // The inside is tiled with 32 px pieces within the same margins.
      if (fill) {
         graphics.setClip(x + 13, y + 8, width - 26, height - 18);
         int fillRight = x + width - 13;
         for (int fx = x + 13; fx < fillRight; fx += 32) {
            int fillBottom = y + height - 10;
            for (int fy = y + 8; fy < fillBottom; fy += 32) {
               graphics.drawImage(images[4], fx, fy, 20);
            }
         }
      }
   }

   private void paintTextBox(Graphics graphics, int x, int y, int width, int height, int align) {
      drawFrame(graphics, x, y, width, height, true);
      if (align == 1) {
         font.draw(graphics, x + width / 2, y + 20, 1);
      } else {
         font.draw(graphics, x + 10, y + 20, 4);
      }
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // An arrow appears only when the text can scroll in that direction. Bits 4 and 8 of heldKeys
      // set each arrow's last argument.
      if (font.scroll > 0) {
         drawButton(graphics, x + width - 20, y + 10, 0, 1, (heldKeys & 4) != 0);
      }
      if (font.scroll < font.maxScroll) {
         drawButton(graphics, x + width - 20, y + height - 21, 0, 4, (heldKeys & 8) != 0);
      }
   }

   private void drawTextBox(Graphics graphics, int textId, int centerX, int centerY) {
      int width = font.textWidth(textId);
      int height = font.lineHeight;
      drawFrame(graphics, centerX - width / 2 - 12, centerY - height / 2 - 12, width + 24, height + 24, true);
      font.drawText(graphics, textId, centerX - width / 2, centerY - height / 2, 4);
   }

   private void drawDialog(Graphics graphics, int centerX, int centerY) {
      int width = font.width;
      int height = font.height();
      drawFrame(graphics, centerX - width / 2 - 10, centerY - height / 2 - 12, width + 20, height + 24, true);
      font.drawLines(graphics, centerX, centerY - height / 2, 0, font.lineCount, 1);
   }

   // Refreshes cursor mode, soft keys and the list of attackable targets.
   public final void updateSelection() {
      // Level type 30 only clears the cursor mode, and nothing else is updated.
      if (levels[activeSide].phase == 30) {
         cursorMode = 0;
         return;
      }
      int tileX = pixelToTileX(cursorX);
      int tileY = pixelToTileY(cursorY);
      int selected = levels[activeSide].selected;
      hoverUnit = -1;
      hoverUnit = unitIndexAt(tileX, tileY);
      cursorAction = levels[activeSide].actionAt(tileX, tileY);
      switch (cursorAction) {
         case 2:
            cursorMode = 3;
            break;
         case 4:
         case 6:
            cursorMode = 2;
            break;
         default:
            cursorMode = 1;
            break;
      }
      rightSoftKey = 50;
      int next;
      // This applies only to level type 20. The right soft key becomes 43 when another unit can be
      // cycled to and either the selected unit still has full move points or no unit is selected.
      if ((next = levels[activeSide].nextUnit(selected)) >= 0 && next != selected && levels[activeSide].phase == 20) {
         if (selected >= 0 && units[selected].movePoints == units[selected].maxMove()) {
            rightSoftKey = 43;
         }
         if (selected < 0) {
            rightSoftKey = 43;
         }
      }
      // Outside two-player mode, side 1 gets fixed soft keys and no target list.
      if (!twoPlayerMode && activeSide == 1) {
         rightSoftKey = levels[activeSide].turnDone ? 42 : 45;
         leftSoftKey = 42;
         return;
      }
      // An index at or past unitSlots is dropped, so the search starts again from the last slot.
      if (targetUnit >= unitSlots) {
         targetUnit = -1;
      }
      targetUnit = previousTarget(targetUnit);
      targetCount = 0;
      int candidate = targetUnit;
      // Targets are counted by walking back from targetUnit until the search wraps round to it
      // again.
      if (targetUnit >= 0) {
         do {
            targetCount++;
            candidate = previousTarget(candidate - 1);
         } while (targetUnit != candidate);
         if (levels[activeSide].phase != 20 && levels[activeSide].phase != 40) {
            rightSoftKey = 44;
         }
      }
   }

   // Searches backwards, wrapping around, for a living enemy the selected unit can attack.
   private int previousTarget(int start) {
      int selected;
      if ((selected = levels[activeSide].selected) < 0) {
         return -1;
      }
      int checked = 0;
      do {
         // The index wraps from -1 to the last slot. At most unitSlots slots are checked, so a
         // full lap with no match returns -1.
         if (start < 0) {
            start = unitSlots - 1;
         }
         // Only units of another owner that are not in state 70 and that the selected unit can
         // attack qualify.
         if (units[selected].owner != units[start].owner && units[start].state != 70 && units[selected].canAttack(units[start])) {
            return start;
         }
         start--;
         checked++;
      } while (checked < unitSlots);
      return -1;
   }

   private void paintMiniMap(Graphics graphics, int scale, int originX, int originY) {
      graphics.setColor(1052688);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      int top = originY - 8;
      int height;
      // Maps of 30 or more rows are capped at 293 px and drawn from the top.
      if ((height = mapHeight * 10) > 293) {
         height = 293;
         top = 0;
      }
      paintPanelBackground(graphics, top, height);
      graphics.drawImage(miniMapImage, originX, originY, 0);
      for (int u = 0; u < unitCount; u++) {
         if (units[u].state != 70) {
            int color;
            // Team 0 is drawn red, team 1 blue, and any other team grey.
            if (levels[units[u].owner].team == 0) {
               color = 16711680;
            } else if (levels[units[u].owner].team == 1) {
               color = 255;
            } else {
               color = 12303291;
            }
            graphics.setColor(color);
            if (u == levels[activeSide].selected) {
               // The selected unit's dot grows by animFrame on every side.
               graphics.fillArc(originX + scale * units[u].tileX - animFrame,
                     originY + scale * units[u].tileY - animFrame,
                     scale * units[u].size - 1 + animFrame + animFrame,
                     scale * units[u].size - 1 + animFrame + animFrame, 0, 360);
            } else {
               graphics.fillArc(originX + scale * units[u].tileX,
                     originY + scale * units[u].tileY,
                     scale * units[u].size - 1,
                     scale * units[u].size - 1, 0, 360);
            }
         }
      }
      for (int k = 0; k < mapObjectCount; k++) {
         // Items with effects[k][4] == 1 blink, shown only in every other 500 ms window. Items
         // with 0 are always shown.
         if (!isEmptySlot(k) && (mapObjects[k][4] == 0 || mapObjects[k][4] == 1 && clock / 500L % 2L == 0L)) {
            graphics.drawImage(images[59 + mapObjects[k][0]], originX + scale * mapObjects[k][1], originY + scale * mapObjects[k][2], 20);
         }
      }
      if (hasOpeningRule && clock / 500L % 2L == 0L) {
         graphics.drawImage(images[58], originX + scale * objectiveX, originY + scale * objectiveY, 20);
      }
   }

	/**
	 * When the spare width (or height) is positive the value is centred: the shift binds after the subtraction, so
	 * mapWidth 10 gives (222 - 100) >> 1 = 61. Otherwise maxCamX, and maxCamY for the second line,
	 * must be non-zero.
	 */
	private void computeMiniMapOrigin() {
		miniMapOriginX = miniMapSpareWidth <= 0 ? camX * miniMapSpareWidth / maxCamX : 222
				- 10 * mapWidth >> 1;
		miniMapOriginY = miniMapSpareHeight <= 0 ? camY * miniMapSpareHeight / maxCamY : 293 - 10 * mapHeight >> 1;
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

			dos.writeInt(roundNumber);
			dos.writeInt(currentEntry);
			dos.writeInt(objectiveStage);
			dos.writeInt(stageStartRound);
			dos.writeInt(activeSide);
			dos.writeInt(humanSide);
			dos.writeInt(lastSelectedIndex);
			dos.writeInt(unitCount);
			dos.writeInt(cursorX);
			dos.writeInt(cursorY);

			for (int i = 0; i < barrierCount; i++) {
				dos.writeInt(barriers[i][4]);
			}

			dos.writeInt(mapObjectCount);
			for (int i = 0; i < mapObjectCount; i++) {
				for (int j = 0; j < 8; j++) {
					dos.writeInt(mapObjects[i][j]);
				}
			}

			dos.writeInt(spriteCount);
			for (int i = 0; i < spriteCount; i++) {
				for (int j = 0; j < 18; j++) {
					dos.writeLong(sprites[i][j]);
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

			roundNumber = dis.readInt();
			currentEntry = dis.readInt();
			objectiveStage = dis.readInt();
			stageStartRound = dis.readInt();
			activeSide = dis.readInt();
			humanSide = dis.readInt();
			lastSelectedIndex = dis.readInt();
			unitCount = dis.readInt();
			cursorX = dis.readInt();
			cursorY = dis.readInt();
			// Runs before the remaining reads because it only needs the coordinates just restored.
			saveAnchor();
			setPosition(cursorX, cursorY, cellWidth);

			// lineCount is not stored in the record, so it must match its value at save time or
			// the rest of the stream is read misaligned.
			for (int i = 0; i < barrierCount; i++) {
				barriers[i][4] = dis.readInt();
			}

			mapObjectCount = dis.readInt();
			// mapObjectCount and spriteCount come from the record and must not exceed 26 and 64, the
			// sizes of effects and actors.
			for (int i = 0; i < mapObjectCount; i++) {
				for (int j = 0; j < 8; j++) {
					mapObjects[i][j] = dis.readInt();
				}
			}

			spriteCount = dis.readInt();
			for (int i = 0; i < spriteCount; i++) {
				for (int j = 0; j < 18; j++) {
					sprites[i][j] = dis.readLong();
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
			if (levels[activeSide].selected >= 0) {
				computeDistancesFor(levels[activeSide].selected);
			}
			loadOpeningRule();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * lastRightSoftKey holds the label drawn last time. If that label is the pressed one it is drawn
	 * again in its pressed form instead of the requested label. Label 42 draws nothing.
	 */
	private void drawRightSoftkey(Graphics g, int label) {
		boolean pressed = false;
		if (pressedSoftKey == this.lastRightSoftKey) {
			label = this.lastRightSoftKey;
			pressed = true;
		}
		this.lastRightSoftKey = label;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
				g.drawImage(images[1], SCREEN_WIDTH - font.textWidth(label) - 13, SCREEN_HEIGHT + rightBottomPad, 36);
				font.drawText(g, label, 237, 317 - font.lineHeight + rightBottomPad, 8);
				return;
		}
	}

	/**
	 * Same scheme as the right softkey, with lastLeftSoftKey holding the last left label.
	 */
	private void drawLeftSoftkey(Graphics g, int label) {
		boolean pressed = false;
		if (pressedSoftKey == this.lastLeftSoftKey) {
			label = this.lastLeftSoftKey;
			pressed = true;
		}
		this.lastLeftSoftKey = label;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
				g.drawImage(images[1], font.textWidth(label) + 13, SCREEN_HEIGHT + bottomPad, 40);
				font.drawText(g, label, 3, 317 - font.lineHeight + bottomPad, 4);
				return;
		}
	}

	private void continueAfterBanner() {
		int screen;
		if (this.levelNumber < 10) {
			noGameInProgress = false;
			font.setScroll(0);
			screen = 33;
		} else {
			screen = 1;
		}
		setScreenState(screen);
	}

	private void advanceToNextLevel() {
		this.levelNumber++;
		briefingTextId++;
		// Level 6 and anything past 10 go to screen 44 paused. Only levels up to 10 are saved as
		// reachedLevel.
		if (this.levelNumber <= 10) {
			reachedLevel = this.levelNumber;
			saveOptions();
		}
		int screen;
		if (this.levelNumber <= 10 && this.levelNumber != 6) {
			font.setScroll(0);
			screen = 33;
		} else {
			noGameInProgress = true;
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
	private void scrollTextByKeys(int keyBits) {
		if (clock >= nextScrollTime) {

			if ((keyBits & 8) != 0) {
				font.scroll(2);
			} else if ((keyBits & 4) != 0) {
				font.scrollBack(2);
			} else {
				return;
			}
			redrawScene = true;
			nextScrollTime = clock + 150;
		}
	}

	private void beginGame() {
		loadingSavedGame = true;
		if (twoPlayerMode) {
			levelOffset = savedTwoPlayerMap;
			briefingTextId = 127 + levelOffset;
		} else {
			this.levelNumber = savedLevel < 0 ? 1 : savedLevel;
			briefingTextId = 130 + this.levelNumber - 1;
		}
		font.setScroll(0);
		setScreenState(33);
	}

	private void advanceAfterRound() {
		int screen;
		if (roundNumber == 1) {
			if (twoPlayerMode) {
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
		if (!twoPlayerMode) {
			if (stageAdvanced) {
				stageAdvanced = false;
				screen = 29;
			} else if (levels[activeSide].sideId == 0 && trySelect(2, roundNumber)) {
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
	private static void drawOutlinedRect(Graphics g, int x, int y, int w, int h, int style) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(PANEL_COLORS[style][0]);
		g.fillRect(x, y, w, h);
		g.setColor(PANEL_COLORS[style][1]);
		g.drawRect(x, y, w, h);
	}

	/**
	 * The unit under the cursor (hoverUnit) wins over the human side's selected unit. A negative
	 * result means neither is set.
	 */
	private int focusedUnitIndex() {
		int result = hoverUnit;
		if (result < 0 && levels[humanSide].selected >= 0) {
			result = levels[humanSide].selected;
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
		if (soundEnabled && !soundPlayedThisTick) {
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

		// Sounds 8 and 4 also vibrate for 500 ms when vibrationEnabled is set.
		if (vibrationEnabled && (currentSound == 8 || currentSound == 4) && !soundPlayedThisTick) {
			try {
				Display.getDisplay(GameMIDlet.getInstance()).vibrate(500);
			} catch (Exception e) {
			}
		}

		soundPlayedThisTick = true;
	}

	private void stopSound(int which) {
		try {
			sounds[which].stop();
		} catch (Exception e) {
		}
	}

	private void saveProgress() {
		String slot;
		if (twoPlayerMode) {
			this.savedTwoPlayerMap = levelOffset;
			slot = "MultiPlLevel";
		} else {
			this.savedLevel = this.levelNumber;
			slot = "CompanyLevel";
		}
		saveGame(slot);
		saveOptions();
	}

	/**
	 * Loading runs as one step per call and returns the next step. speed accumulates loading
	 * progress.
	 */
	private int updateLoading(int loadingStep) {
		int next;

		switch(loadingStep) {
			case 0: {
				next = loadingStep;
				// Loads image groups until the frame's time budget in nextTickTime runs out.
				// Refreshing clock inside the loop is what ends it. Moves on after group 23.
				while (clock < nextTickTime) {
					if (packStreamEntry >= 24) {
						next++;
						loadingProgress = loadingProgress + 400;
						break;
					}

					loadingProgress = (int) (loadingProgress + packIndex[packStreamEntry][1]);
					try {
						loadImages(packStreamEntry, 1);
					} catch (Exception e) {
					}
					clock = System.currentTimeMillis();
				}
				break;
			}

			case 1: {
				loadOptions();

				noGameInProgress = true;
				String[] version = new String[3];
				try {
					font = new FontRenderer("/text.res", Image.createImage("/font_image.png"), 30);
					font.init(0, font.glyphHeight);

					String ver = GameMIDlet.getInstance()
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

				next = loadingStep + 1;
				loadingProgress = loadingProgress + 400;
				break;
			}

			case 2: {
				mainMenu = new Menu(8, 19);
				mainMenu.setHidden(19, true);
				mainMenu.setHidden(22, true);
				mainMenu.setCursor(20);
				mainMenu.visibleCount = 6;
				layoutMenu(mainMenu, 205);

				next = loadingStep + 1;
				loadingProgress = loadingProgress + 400;
				break;
			}

			case 3: {
				for (int i = 1023; i >= 0; i--) {
					buffer[i] = 1073803264;
				}

				gameTypeMenu = new Menu(4, 27);

				twoPlayerMapMenu = new Menu(4, 56);
				layoutMenu(twoPlayerMapMenu, 205);

				missionSelectMenu = new Menu(10, 223);
				missionSelectMenu.visibleCount = 5;

				optionsMenu = new Menu(7, 35);
				// Each setting drives a pair of opposite flags, so exactly one of each pair is
				// set.
				optionsMenu.setHidden(37, !vibrationEnabled);
				optionsMenu.setHidden(38, vibrationEnabled);
				optionsMenu.setHidden(35, !soundEnabled);
				optionsMenu.setHidden(36, soundEnabled);
				optionsMenu.setHidden(39, !helpEnabled);
				optionsMenu.setHidden(40, helpEnabled);
				layoutMenu(optionsMenu, 205);
				optionsMenu.cursor = optionsMenu.itemCount - 1;

				levelMenu = new Menu(4, 31);
				layoutMenu(levelMenu, 205);

				inGameMenu = new Menu(10, 9);
				inGameMenu.visibleCount = 10;
				layoutMenu(inGameMenu, 0);

				weaponMenu = new Menu(6, 0);

				next = loadingStep + 1;
				loadingProgress = loadingProgress + 400;
				break;
			}

			case 4: {
				next = loadingStep;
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
					loadingProgress = loadingProgress + 400;
					break;
				}

				for (int i = 0; i < dataFiles.length; i++) {
					frameRects[i] = loadFrameTable(dataFiles[i]);
				}

				// currentSound served as the load counter, so it is reset before normal playback.
				currentSound = 0;
				setScreenState(3);

				stateDeadline = System.currentTimeMillis() + 2000;
				break;
			}

			default:
				next = loadingStep;
				break;
		}

		return next;
	}

	private void drawScene(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, x, y, w, h, true);
		g.setColor(0xffffff);

		if (!twoPlayerMode) {
			font.drawText(g, 223 + this.levelNumber - 1, 120, y + font.lineHeight, 1);
		} else {
			font.drawText(g, 56 + levelOffset, 120, y + font.lineHeight, 1);
		}

		font.draw(g, x + 13, y + 15 + font.lineHeight, 4);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawLine(20, y + font.lineHeight + font.lineHeight + 1, 220,
				y + font.lineHeight + font.lineHeight + 1);

		if (font.scroll > 0) {
			drawButton(g, x + w - 20, y + 10, 0, 1, (heldKeys & 4) != 0);
		}
		if (font.scroll < font.maxScroll) {
			drawButton(g, x + w - 20, y + h - 21, 0, 4, (heldKeys & 8) != 0);
		}
	}

	/**
	 * Format: a short count, then that many rows of six shorts. Returns null if the resource is
	 * missing or the count cannot be read.
	 */
	private short[][] loadFrameTable(String path) {
		short[][] frameTable = null;
		InputStream in = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(in);
		try {
			int length = dis.readShort();
			frameTable = new short[length][6];
			for (int i = 0; i < length; i++) {
				for (int k = 0; k < 6; k++) {
					frameTable[i][k] = dis.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frameTable;
	}
}
