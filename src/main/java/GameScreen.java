import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCn implements Runnable {

	public static GameScreen instance;
	public static Random random = new Random(System.currentTimeMillis());
	public static long currentTime;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int animPhase;
	public boolean paused;
	public boolean pauseRequested = false;

	// Persistent data
	public int selectedIndex2 = -1;
	public byte armorSlot = -1;
	public int hoverIndex = -1;
	public int flags3 = 0;

	public int stageNumber = 1;
	public int stageProgress = 0;
	public int cursorX;
	public int cursorY;
	public int lastIndex = -1;
	public int maxHealth = 100;
	public int maxEnergy = 100;
	public Thread gameThread = null;
	public long lastTick;
	public long lastTick2;
	public int state;// Current state
	public int prevState;// State to return to

	// Resource index: offset and size of each entry
	private long[][] levelTable;
	public short flags;
	public Image[] images;
	private InputStream levelStream;
	public int cursorCol;
	public String levelName;
	public int frame;
	public int difficulty2 = 1;

	// Toggable options
	public boolean effectsEnabled = true;
	public boolean sfxOn = true;
	public boolean helpEnabled = true;

	// Double buffering and input
	public Image[] buffers = new Image[2];
	public Graphics[] backBuffers = new Graphics[2];
	public int bufferIndex;
	public int[] buffer = new int[1024];
	public int bufferLength;
	public int bufferOffset;
	public int[] keyCodes = { 52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48 };
	public int[] keyMasks = { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };
	public short flags2;
	public short keysPrev;

	public Level[] levels;
	public Level currentLevel;
	public Stage stage;
	public int activeSide;
	public int activeLevel;

	public Menu mainMenu;
	public Menu leftPanel;
	public Menu helpMenu;
	public Menu leftButton;
	public Menu levelMenu;
	public Menu helpMenu2;
	public Menu exitMenu;
	public Menu boardMenu;

	public int infoX;
	public Actor board = null;
	public int bonusScore;
	public int lockTimer;
	public int mapHeight;
	public Image mapImage;
	public int mapWidth;
	public int mapWidth2;
	public int camX;
	public int camY;
	public byte centerX;
	public byte centerY;
	public int mark;
	public int hintCount;
	public int lastInput;
	public int dirty;
	public short bonusFlag = 0;
	public short penaltyFlag = 0;

	// Color tables
	public static final int[] levelColors = { 0xFF0000, 0xFFFF00, 0x99FF00, 0x00FF00 };
	public static final int[] threeColors = { 0xFF0000, 0xFFFF00, 0x00FF00 };

	public int difficulty;
	public static final int[] sidesPerType = { 5, 2, 6, 6 };
	private int rainOriginX;
	private int rainOriginY;
	private long flyerTime;
	private int rainMinX;
	private int rainDelta = 1;
	private int rainMinY;
	public byte playerCount;
	public byte enemyCount;
	public byte maxRules;
	public byte[][] grid = new byte[10][8];
	public int[][] cellValues = new int[10][10];
	public byte gateCount;
	public byte[][] gateEntries = new byte[10][2];
	public byte blink = 0;
	public byte blinkDir = 1;
	public boolean hasOpeningRule;
	public byte turnPhase;
	public byte turnSide;
	public long lastBlink = 0L;
	public byte[][][] tileLayers;
	public byte[][] cache;
	public boolean dirty2 = true;
	public byte[][] overlay;
	public byte[][] tileData;
	public long[][] actors = new long[64][18];
	public int actorCount;
	private int dotCount = 10;
	private int slotCount2 = 30;
	private int fadeDelay = 100;
	private int fadeStep = 10;
	public int[] brightnessTable = { -80, -60, -40, -20, -10, 0, 10, 50, 80, 100 };
	public int lineCount = 4;
	public int lineSpacing = 10;
	public int[] flyerFrames = { 53, 54, 55, 56 };
	public int[][] dots = new int[dotCount][2];
	public int[][] sparks = new int[slotCount2][2];
	public long lastEffectTime = 0L;
	public int targetX;
	public int targetY;
	public int anchorX;
	public int anchorY;
	public static final int[] pingPongFrames = { 0, 1, 2, 1 };
	public boolean waitingForTarget = false;
	public int hudY = 0;
	public byte phase = 1;
	public int hudX;
	public int extraFrame;
	public int bottomPad = 0;
	private int messageDelay = 5000;
	public Actor[] actorList = null;
	public int lastX;
	public int lastY;
	public int[][] effects = new int[15][];
	public int checkpoint = -1;
	public Vector messages = new Vector(10);
	public long messageTime;
	public boolean infoVisible;
	public int entryCount;
	public int[][] menuTable = new int[25][4];
	private int halfCellWidth;
	private int halfCellHeight;
	public byte mode2 = 0;
	public long phaseStart;
	public boolean hudVisible;
	public Actor hud;
	public static final int[] levelThresholds = { 143, 165, 177, 184, 190, 196, 207, 211, 216, 217 };
	public Entity selectedEntity;
	public int coins;
	public int meterValue;
	public boolean showExtra;
	public byte selectionType;
	public boolean isRightSide;
	public int[] stageColors = { 16331018, 16738852, 16230959, 16570410, 16120629 };
	public int comboStep;
	public int[] comboFirst = { 1, 2, 2, 6, 10, 8 };
	public int[] comboSecond = { 2, 4, 6, 1, 8, 2 };
	public int[] comboThird = { 6, 1, 6, 1, 4, 9, 6 };
	public int progress = 0;

	public static final int[] radii = { 128, 224, 320 };
	/**
	 * Squared radii (16384, 50176, 102400) let ranges be compared against squared distances
	 * without a square root.
	 */
	public static final int[] radiiSq = { radii[0] * radii[0], radii[1] * radii[1], radii[2] * radii[2] };
	public static final int[] rangeColors = { 0x00FF00, 0xFFFF00, 0xFF0000 };

	public static final String[] dataFiles = { "/00b_interface.dat", "/basic.dat", "/hurricane.dat", "/JungleObj.dat",
			"/solder.dat", "/spider.dat", "/predator.dat", "/thunder.dat" };

	public static final int[] unitSizes = { 4, 4, 4, 4, 2, 5, 7, 6 };

	public static final int[] spriteIds = { 7, 39, 57, 28, 85, 86, 76, 87 };

	/**
	 * One sprite table per entry of dataFiles. unitSizes and spriteIds are indexed the same way.
	 */
	public short[][][] spriteData = new short[dataFiles.length][][];
	public int[][] buildSlots = new int[26][8];
	public int buildSlotCount;

	// Per slot state: values copied into buildSlots[slot][5..7]
	public static int[][] slotTemplates = { { 1, 38, 15 }, { 1, 39, 15 }, { 3, 0, 9 }, { 3, 1, 10 }, { 3, 2, 11 },
			{ 3, 3, 12 }, { 3, 4, 13 }, { 3, 5, 13 }, { 3, 6, 14 }, { 3, 7, 16 }, { 3, 8, 16 }, { 3, 9, 16 },
			{ 3, 10, 16 }, { 3, 11, 16 }, { 3, 12, 16 }, { 1, 37, 16 }, { 1, 28, 16 }, { 0, 0, 16 }, { 0, 0, 16 } };

	public int queueCount;
	public int[][] productionQueue = new int[3][6];
	public static final byte[] ringOffsets = { 3, 9, 15, 21, 27 };
	public boolean finished;
	public int idCounter = 0;
	public byte[] levelBuffer;
	public boolean selected;
	public boolean firstPick;
	private boolean capped;
	private boolean enemyActive;
	private boolean isDone;
	private boolean levelComplete;
	private boolean arrowVisible;
	private long spawnDueMillis;
	private long attackDueMillis;
	private long nextBlinkMillis;
	private int activeRainCount;
	private int rainLayers = 3;
	private boolean rainEnabled = true;
	private int[][] rainDrops = new int[250][10];
	private int lastCameraX;
	private int lastCameraY;
	private int cameraDeltaX;
	private int cameraDeltaY;
	private int shakeX;
	private int shakeY;
	private int shakeTime;
	private int flashTime;
	private int flashColor;
	private int fadeLevel;
	private boolean fading;
	private long cooldownEndMillis;
	private long nextStepMillis;
	private long phaseOneEndMillis;
	private long lastMoveTime = 0L;
	private boolean moving;
	private int moveFromX;
	private int moveFromY;
	private int moveToX;
	private int moveToY;
	private int moveStep;
	private int moveSteps;
	private boolean running;
	private int maxAnim = 5;
	private int[][] directionDeltas = {
			{ 0, 1, 1, 1, 0, -1, -2, -1 },
			{ 0, 1, 2, 2, 0, -1, -2, -2 },
			{ 2, 1, 0, -1, -2, -1, 0, 1 },
			{ 2, 2, 0, -1, -2, -2, 0, 1 },
			{ 1, 0, -1, -2, -1, 0, 1, 2 },
	};
	public long[][] timers = new long[4][7];
	private long idleTicks;
	private int frameSpeed = 1;
	public int[] frameIds = { 29, 30, 31, 32, 33, 34, 35, 36 };
	public boolean campaign;
	public long campaignTime;
	public boolean victory;
	public int boardSize = 0;
	public boolean showHelp;
	public static final byte[][][] tutorialSteps = { { { 0, 9, 3 }, { 9, 23, 1 }, { 23, 24, 2 }, { 24, 40, 4 } },
			{ { 0, 6, 5 }, { 6, 14, 4 }, { 14, 26, 4 } },
			{ { 0, 1, 6 }, { 1, 14, 7 }, { 14, 16, 8 }, { 16, 25, 9 }, { 25, 42, 4 } },
			{ { 0, 1, 10 }, { 1, 3, 11 }, { 3, 16, 12 }, { 16, 31, 13 }, { 31, 36, 4 } } };
	public boolean tutorialActive;
	public static final int[] stepDurations = { 2000, 2, 2, 4, 1000, 2, 2, 4, 5, 6, 2, 5, 4, 1000 };
	public int selectedBlock = -1;
	public int chainTarget = -1;
	public int chainLength = 0;
	public int lastSelectedIndex = 0;
	public int attackResult = 0;
	public int lastMoveFlags = 0;
	public boolean playing;
	public int currentSound = 0;
	public Player[] players = new Player[15];
	public static final int[][] buttonColors = { { 37119, 255 }, { 16711680, 7536640 }, { 11184810, 0 } };

	/**
	 * Type 15 never stays stored: it plays a sound and effect, then becomes 16. Columns 5 to 7
	 * come from slotTemplates[type], so type must be below 19. Column 7 is the next state, and 16
	 * means none.
	 */
	private void setSlotState(int slot, int type) {
		if (type == 15) {
			playSound(4);
			spawnEffect(cellToScreenX(buildSlots[slot][1]), cellToScreenY(buildSlots[slot][2]), false);
			type = 16;
		}
		buildSlots[slot][0] = type;
		for (int col = 5; col < 8; col++) {
			buildSlots[slot][col] = slotTemplates[type][col - 5];
		}
	}

	public final int findSlotAt(int x, int y) {
		for (int slot = 0; slot < buildSlotCount; slot++) {
			if (buildSlots[slot][1] == x && buildSlots[slot][2] == y) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Clears column 4 of the first queue entry whose id matches the slot's column 3. It then steps
	 * to the slot's next state, unless that is 16.
	 */
	public final void advanceSlot(int slot) {
		for (int q = 0; q < queueCount; q++) {
			if (productionQueue[q][3] == buildSlots[slot][3]) {
				productionQueue[q][4] = 0;
				break;
			}
		}
		int next;
		if ((next = buildSlots[slot][7]) != 16) {
			setSlotState(slot, next);
		}
	}

	/**
	 * A negative slot, as findSlotAt returns when nothing matches, counts as empty. isSlotBusy is
	 * the exact complement.
	 */
	public final boolean isSlotEmpty(int slot) {
		if (slot < 0) {
			return true;
		}
		if (buildSlots[slot][7] == 16) {
			return true;
		}
		return false;
	}

	public final boolean isSlotBusy(int slot) {
		if (slot >= 0 && buildSlots[slot][7] != 16) {
			return true;
		}
		return false;
	}

	private int findSlotById(int id) {
		for (int slot = 0; slot < buildSlotCount; slot++) {
			if (buildSlots[slot][3] == id) {
				return slot;
			}
		}
		return -1;
	}

	public GameScreen() {
		instance = this;
		for (int i = 0; i < 2; i++) {
			buffers[i] = Image.createImage(240, 320);
			backBuffers[i] = buffers[i].getGraphics();
		}
		prevState = 0;
		state = 0;
	}

	public static GameScreen getInstance() {
		return instance;
	}

	/**
	 * Non-positive bounds give 0. Otherwise the quotient's magnitude spans 0 to bound inclusive,
	 * and bound itself comes only from nextInt values near the int limits.
	 */
	public static final int randomInt(int bound) {
		if (bound > 0) {
			return Math.abs(random.nextInt() / (Integer.MAX_VALUE / bound));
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
			currentTime = System.currentTimeMillis();
			if (currentTime >= this.lastTick) {
				/* Yeni bir zaman belirlenir */
				this.lastTick = currentTime + 62L;
				this.playing = false;
				if (this.state != 38) {
					// Order matters: logic, then input, then drawing into the back buffer.
					// serviceRepaints blocks until paint has shown it, before the next tick.
					update();
					handleKeys();
					paint2();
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
	 * Resets cursorCol to 0 so the next load seeks against a fresh stream.
	 */
	private void closeResource() throws Exception {
		this.levelStream.close();
		this.levelStream = null;
		this.levelTable = (long[][]) null;
		this.flags = 0;
		this.cursorCol = 0;
	}

	/**
	 * Header layout: a short entry count, then per entry a long offset and a long size. frame ends
	 * up as the total byte size of all entries.
	 */
	private void loadIndex(String str) throws Exception {
		if (this.levelStream != null) {
			this.closeResource();
		}
		this.levelName = str;
		this.levelStream = this.getClass().getResourceAsStream(str);
		DataInputStream stream = new DataInputStream(this.levelStream);
		this.flags = stream.readShort();
		this.frame = 0;
		this.levelTable = new long[this.flags][2];

		for (int count = 0; count < this.flags; ++count) {
			this.levelTable[count][0] = stream.readLong();
			this.levelTable[count][1] = stream.readLong();
			this.frame = (int) ((long) this.frame + this.levelTable[count][1]);
		}

	}

	/**
	 * Loads up to val consecutive image entries starting at index and returns the next entry
	 * index. cursorCol tracks the entry the stream stands at. images must already hold at least
	 * that many elements.
	 */
	private int loadImages(int index, int val) throws Exception {
		// Ensure we are at the correct position on the level stream
		if (this.cursorCol != index) {
			InputStream inputStream;
			long currentOffset;
			// An InputStream cannot rewind, so reaching an earlier entry reopens the resource and
			// skips from its start. A later entry skips forward from the current one.
			if (this.cursorCol > index) {
				if (this.levelStream != null) {
					this.levelStream.close();
				}
				this.levelStream = this.getClass().getResourceAsStream(levelName);
				inputStream = this.levelStream;
				currentOffset = this.levelTable[index][0];
			} else {
				inputStream = this.levelStream;
				currentOffset = this.levelTable[index][0] - this.levelTable[this.cursorCol][0];
			}
			inputStream.skip(currentOffset);
		}

		// Prepare the buffer if null
		if (this.levelBuffer == null) {
			this.levelBuffer = new byte[(int) this.levelTable[index][1]];
		}

		// Adjust val if exceeds flags
		if (index + val > this.flags) {
			val = this.flags - index;
		}

		this.cursorCol = index + val;

		int chunkSize;
		int bytesRead;
		// Read each image chunk from levelStream
		for (int i = index; i < this.cursorCol; ++i) {
			chunkSize = (int) this.levelTable[i][1];
			if (this.levelBuffer.length < chunkSize) {
				this.levelBuffer = new byte[chunkSize];
			}

			bytesRead = 0;
			int totalRead = 0;
			// read until the chunk is fully loaded
			do {
				totalRead = this.levelStream.read(this.levelBuffer, bytesRead, chunkSize - bytesRead);
				bytesRead += totalRead;
			} while (totalRead != -1 && bytesRead < chunkSize);

			// Set the loaded image in the images array
			this.images[i] = Image.createImage(this.levelBuffer, 0, chunkSize);
		}

		// Return the updated cursorCol
		return this.cursorCol;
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
			this.effectsEnabled = dataInputStream.readBoolean();
			this.sfxOn = dataInputStream.readBoolean();
			this.helpEnabled = dataInputStream.readBoolean();
			// Read integer options
			this.selectedIndex2 = dataInputStream.readInt();
			this.armorSlot = dataInputStream.readByte();
			this.flags3 = dataInputStream.readInt();
			this.hoverIndex = dataInputStream.readInt();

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

			dataOutputStream.writeBoolean(effectsEnabled); // 0
			dataOutputStream.writeBoolean(sfxOn); // 1
			dataOutputStream.writeBoolean(helpEnabled); // 2
			dataOutputStream.writeInt(selectedIndex2); // 3
			dataOutputStream.writeByte(armorSlot); // 4
			dataOutputStream.writeInt(flags3); // 5
			dataOutputStream.writeInt(hoverIndex); // 6

			// Add the new record
			recordStore.addRecord(byteArrayOutputStream.toByteArray(),
					0, byteArrayOutputStream.toByteArray().length);
			recordStore.closeRecordStore();

		} catch (Exception ex) {
		}
	}

	/**
	 * keyCodes and keyMasks pair up by index. A keypad digit and its negative game key share a
	 * bit, and keys 1, 3, 7 and 9 set two bits at once. Example: 49 sets 5 = 1|4. flags2 is a
	 * short, so masks must stay within 16 bits.
	 */
	public final void KEYPRESSED(int keyCode) {
		for (int i = this.keyCodes.length - 1; i >= 0; --i) {
			if (keyCode == this.keyCodes[i]) {
				this.flags2 = (short) (this.flags2 | (short) this.keyMasks[i]);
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
				this.flags2 = (short) (this.flags2 & (short) (~this.keyMasks[i]));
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

}
