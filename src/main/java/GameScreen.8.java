import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
    public static GameScreen instance;
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    private static final int STRIP_WIDTH = 220;
    private static final int STRIP_HEIGHT = 220;
    public static final int CELL_UNREACHABLE = 0;

    public static Random random = new Random(System.currentTimeMillis());
    public static long clock;

    public int selectedIndex;
    public int level;
    public int elapsed;
    public boolean paused;
    public int selectedIndex2 = -1;
    public byte armorSlot = -1;
    public int hoverIndex = -1;
    public int flags3 = 0;
    public int level2 = 1;
    public int turnCount;
    public int lastIndex = -1;
    public int maxHealth = 100;
    public int maxEnergy = 100;
    public Thread gameThread = null;
    public long lastTick2;
    public int state;
    public int prevState;
    private long[][] levelTable;
    public short flags;
    public Image[] images;
    private InputStream levelStream;
    public String levelName;
    public int speed = 1;
    public boolean sfxOn = true;
    public Image[] buffers = new Image[2];
    public Graphics[] backBuffers = new Graphics[2];
    public int animPhase;
    /**
     * Values 48..57, 35 and 42 are the standard MIDP codes for keys 0..9, # and *.
     */
    public int[] keyCodes = new int[]{
        52, -3, 54, -4, 50, -1, 56, -2, 53, -5,
        49, 51, 55, 57, -6, -7, 35, 42, 48
    };
    public Level[] levels;
    public Level currentLevel;
    public Barracks barracks;
    public int stage;
    public Image backBuffer;
    public int mapHeight;
    public int mapWidth;
    public int mapWidth2;
    public int mapHeight2;
    public byte cellWidth;
    public byte cellHeight;
    public int camX;
    public int camY;
    public int mark;
    public int hintCount;
    public short bonusFlag = 0;
    public short lastMoveFlags = 0;
    public int lastInput;
    private int difficulty2 = 1;
    private int progress;
    public byte playerCount;
    public byte enemyCount;
    public byte maxRules;
    public byte[][] grid = new byte[10][8];
    public int[][] cellValues = new int[10][10];
    public byte gateCount;
    public byte[][] gateEntries = new byte[10][2];
    public byte[][][] tileData;
    public byte[][] cellTypes;
    public boolean dirtyMap = true;
    public byte[][] cache;
    public int targetX;
    public int targetY;
    public int anchorX;
    public int anchorY;
    /**
     * A ping-pong cycle of frames 0, 1, 2, 1.
     */
    public static final int[] frameCycle = new int[]{0, 1, 2, 1};
    public byte mode2 = 1;
    public int animFrame = 0;
    public Actor[] units = null;
    public int unitCount;
    public int slotCount;
    public int[][] lines = new int[15][];
    public int pathEnd = -1;
    public Vector messages = new Vector<>(10);
    public int entryCount;
    public int[][] menuTable = new int[25][4];
    private int coins;
    private int hoverCell;
    /**
     * Indexed by level2 - 1.
     */
    public static final int[] levelCosts = new int[]{143, 165, 177, 184, 190, 196, 207, 211, 216, 217};
    public FontRenderer font;
    public boolean campaign;
    public int[][] effects = new int[26][8];
    public int effectCount;
    public int lineCount;
    /**
     * Holds at most 3 timed lines. Columns 0 and 1 are the inclusive x range, and column 2 is the
     * row.
     */
    public int[][] activeTimers = new int[3][6];

    private void drawUnitStatus(Graphics g, Actor u) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        int x = u.posX - camX;
        int y = u.posY - camY;
        g.fillRect(x + 1, y - 3, 32 * u.size, 3);
        switch (levels[u.kind].colorIndex) {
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
                / Actor.healthTable[u.tier], 3);
        g.setColor(16776960);
        for (int i = 0; i < u.ammoSlots(); i++) {
            // Pips from index ammo onward are drawn black, so only the first ammo pips stay
            // yellow.
            if (i == u.ammo) {
                g.setColor(0);
            }
            g.fillRect(x + i * 4, y - 9, 2, 4);
        }
        if (u.typeCode == 50) {
            int col = 0;
            int ty = y - u.offsetY;
            if ((u.flags & 1) != 0) {
                col = 1;
            }
            if ((u.flags & 4) != 0) {
                drawOutlinedRect(g, x - 2, ty - 2,
                        font.glyphWidth(113) + 4,
                        font.glyphHeight + 4, col);
                font.drawGlyph(g, 113, x, ty, 0);
            } else {
                drawOutlinedRect(g, x - 2, ty - 2,
                        font.iconWidth(u.portrait) + 4,
                        font.glyphHeight + 4, col);
                font.drawIcon(g, u.portrait, x, ty, 0);
            }
            if ((u.flags & 2) != 0 && u.health > 0) {
                x += 8;
                ty += font.glyphHeight + 4;
                drawOutlinedRect(g, x - 2, ty - 2,
                        font.glyphWidth(113) + 4,
                        font.glyphHeight + 4, 2);
                font.drawGlyph(g, 112, x, ty, 0);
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
        final short i = (short) (this.lastMoveFlags ^ flags);
        applyMoveFlags(i);
        this.lastMoveFlags = flags;
    }

    /**
     * Bits 1 and 2 move left and right by 8 px per call, bits 4 and 8 move up and down. An axis
     * stops only when the moving bits differ from the held keys and that axis is tile-aligned, so
     * the cursor always comes to rest on a cell. The speed argument becomes the camera margin in
     * setPosition.
     */
    private void stepMove(int speed) {
        animFrame = (int) (clock / 150L % 3L);
        if ((bonusFlag & 0xf) != 0) {
            if ((bonusFlag & 1) != 0) {
                targetX -= 8;
            } else if ((bonusFlag & 2) != 0) {
                targetX += 8;
            }
            if ((bonusFlag & 4) != 0) {
                targetY -= 8;
            } else if ((bonusFlag & 8) != 0) {
                targetY += 8;
            }
            setPosition(targetX, targetY, speed);
            if (bonusFlag != lastMoveFlags) {
                if (targetX % cellWidth == 0) {
                    if (bonusFlag != 0) {
                        bonusFlag &= ~1;
                        bonusFlag &= ~2;
                    }
                }
                if (targetY % cellHeight == 0) {
                    if (bonusFlag != 0) {
                        bonusFlag &= ~4;
                        bonusFlag &= ~8;
                    }
                }
            }
            // Runs once, when all movement has ended.
            if (bonusFlag == 0) {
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
     * For example, from 0 toward 20 with step 8 it goes 8, 16, then 20, because 24 is within 8 of
     * 20. Returns true only on arrival.
     */
    public final boolean moveTowards(final int tileX, final int tileY, final int step) {
        final int x = tileToPixelX(tileX);
        final int y = tileToPixelY(tileY);
        final int sx = sign(x - targetX);
        final int sy = sign(y - targetY);
        int x2 = targetX + step * sx;
        int y2 = targetY + step * sy;
        if (Math.abs(x - x2) < step) {
            x2 = x;
        }
        if (Math.abs(y - y2) < step) {
            y2 = y;
        }
        setPosition(x2, y2, cellWidth);
        return x == x2 && y == y2;
    }

    public final void snapToTile() {
        targetX = tileToPixelX(roundToTileX(targetX));
        targetY = tileToPixelY(roundToTileY(targetY));
    }

    public final void saveAnchor() {
        anchorX = targetX;
        anchorY = targetY;
    }

    /**
     * The order matters. First clamp to the map, then drag the anchor so the cursor stays within
     * 32 px of it, then scroll the camera. The camera keeps the cursor margin px inside the
     * 240x320 view and is itself limited to 0..mark horizontally and 0..hintCount vertically.
     */
    public final void setPosition(final int x, final int y, final int margin) {
        targetX = x;
        targetY = y;
        targetX = clampPixelX(targetX);
        targetY = clampPixelY(targetY);
        if (targetX < anchorX) {
            anchorX = targetX;
        }
        if (targetX > anchorX + 32) {
            anchorX = targetX - 32;
        }
        if (targetY < anchorY) {
            anchorY = targetY;
        }
        if (targetY > anchorY + 32) {
            anchorY = targetY - 32;
        }
        if (targetX - camX < margin) {
            camX = targetX - margin;
        }
        // For example, with margin 10 and cellWidth 16, the camera scrolls once the cursor passes
        // camX + 214.
        if (targetX > camX + 240 - margin - cellWidth) {
            camX = targetX - (240 - margin - cellWidth);
        }
        if (targetY - camY < margin) {
            camY = targetY - margin;
        }
        if (targetY > camY + 320 - margin - cellHeight) {
            camY = targetY - (320 - margin - cellHeight);
        }
        camX = clampCamX(camX);
        camY = clampCamY(camY);
    }

    /**
     * Every changed low bit is ORed in, so a released direction keeps moving until stepMove finds
     * the cursor on a tile boundary. Starting from idle resets mode2 and snaps to the grid first,
     * so steps of 8 px stay aligned. A newly changed direction clears its opposite on the same
     * axis: bit 1 against 2, and bit 4 against 8.
     */
    private void applyMoveFlags(final short b) {
        final short i = this.bonusFlag;
        this.bonusFlag |= (short) (b & 0xF);
        if (i == 0 && i != this.bonusFlag) {
            mode2 = 1;
            snapToTile();
        }
        if ((b & 1) != 0) {
            this.bonusFlag &= (short) (bonusFlag & 0xFFFD);
        } else if ((b & 2) != 0) {
            this.bonusFlag &= (short) (bonusFlag & 0xFFFE);
        }
        if ((b & 4) != 0) {
            this.bonusFlag &= (short) (bonusFlag & 0xFFF7);
        } else {
            if ((b & 8) != 0) {
                this.bonusFlag &= (short) (bonusFlag & 0xFFFB);
            }
        }
    }

    /**
     * Keeps the whole cell inside the map, so the result lies in 0..mapWidth2 - cellWidth.
     */
    private int clampPixelX(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > mapWidth2 - cellWidth) {
            return mapWidth2 - cellWidth;
        }
        return i;
    }

    private int clampPixelY(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > mapHeight2 - cellHeight) {
            return mapHeight2 - cellHeight;
        }
        return i;
    }

    private int clampCamX(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > mark) {
            return mark;
        }
        return i;
    }

    private int clampCamY(final int i) {
        if (i < 0) {
            return 0;
        }
        if (i > hintCount) {
            return hintCount;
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
        return (i + (cellWidth >> 1)) / cellHeight;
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
            if (occupant != null && (occupant.moveType() != 2 || occupant.kind == 2)) {
                return CELL_UNREACHABLE;
            }
            if (!isEmptySlot(findSlot(x, y))) {
                return CELL_UNREACHABLE;
            }
        } else if (occupant != null && occupant != unit) {
            if (occupant.moveType() == 2 && occupant.kind != 2
                    && unit.faction == 2) {
                return CELL_UNREACHABLE;
            }
        }
        // Cells covered by an active timed line get the special cost 13.
        for (int e = lineCount - 1; e >= 0; e--) {
            if (activeTimers[e][4] == 1 && y == activeTimers[e][2]
                    && x >= activeTimers[e][0] && x <= activeTimers[e][1]) {
                return 13;
            }
        }
        return terrainCost(x, y);
    }

    private byte passCost(final Actor unit, final int x, final int y) {
        return cellCost(unit, x, y, true);
    }

    /**
     * The tile type selects a list of half-open subtype ranges [lo, hi) in pathTable. The first
     * range that contains the subtype supplies the cost, and no match gives CELL_UNREACHABLE.
     */
    private byte terrainCost(final int x, final int y) {
        if (inBounds(x, y)) {
            byte type = tileData[x][y][0];
            final byte s = (byte) (tileData[x][y][1]);
            final int n = pathTable[type].length;
            for (int i = 0; i < n; ++i) {
                if (s >= pathTable[type][i][0]
                        && s < pathTable[type][i][1]) {
                    return (byte) (pathTable[type][i][2]);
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
            if (units[i].typeCode != 70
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
     * Marks the map dirty so routeTo refuses cached routes until cellTypes is rebuilt. It also
     * sets index 2 of every message array to 1.
     */
    public final void resetGrid() {
        dirtyMap = true;
        int i = mapWidth - 1;
        while (i >= 0) {
            for (int j = mapHeight - 1; j >= 0; --j) {
                cellTypes[i][j] = -1;
                cache[i][j] = -1;
            }
            --i;
        }
        i = messages.size() - 1;
        while (i >= 0) {
            ((int[]) messages.elementAt(i))[2] = 1;
            --i;
        }
        saveViewport();
    }

    public final byte getState2(final int i, final int j) {
        if (inBounds(i, j)) {
            return cellTypes[i][j];
        }
        return -1;
    }

    private byte getCachedState(final int i, final int j) {
        if (inBounds(i, j)) {
            return cache[i][j];
        }
        return -1;
    }

    /**
     * The file is read strictly in order, so every field below must match the file layout byte for
     * byte. Tiles are drawn into backBuffer in 10x10 pixel blocks.
     */
    private void loadLevel(final String name) {
        try {
            InputStream in = ((Object) this).getClass().getResourceAsStream(name);
            DataInputStream d = new DataInputStream(in);
            mapWidth = d.readByte();
            mapHeight = d.readByte();
            // Only the top two bits of this byte are kept, giving 0..3.
            lastInput = (d.readByte() & 255) >> 6;
            byte l = d.readByte();
            Graphics g = backBuffer.getGraphics();
            g.setColor(6973010);
            g.fillRect(0, 0, STRIP_WIDTH, STRIP_HEIGHT);
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // One byte per cell, row by row. The top 2 bits hold the tile type (0..3) and
                    // the low 6 bits hold the subtype (0..63).
                    int t = d.readByte() & 255;
                    tileData[x][y][0] = (byte) (t >> 6);
                    tileData[x][y][1] = (byte) (t & 63);
                    cellTypes[x][y] = -1;
                    cache[x][y] = -1;
                    g.setClip(x * 10, y * 10, 10, 10);
                    g.drawImage(images[tileData[x][y][0] + 20], x * 10
                            - tileSrcX(x, y), y * 10 - tileSrcY(x, y), 0);
                }
            }
            unitCount = d.readByte();
            byte p = d.readByte();
            byte e = d.readByte();
            byte n = d.readByte();
            effectCount = d.readByte();
            lineCount = d.readByte();
            gateCount = d.readByte();
            levels[0].init(0, p, (byte) 0, l);
            if (campaign) {
                // Side 1 gets the opposite parity of l. For example, l = 0 gives 1.
                currentLevel.init(p, e, (byte) 1, (byte) ((l + 1) % 2));
                levels[1] = currentLevel;
            } else {
                barracks.init(p, e, (byte) 1, (byte) ((l + 1) % 2));
                levels[1] = barracks;
            }
            levels[2].init(p + e, n, (byte) 2, (byte) 2);
            int u;
            // Unit records are 6 bytes: kind, x, y, type, s and hp. A positive hp overrides the
            // default health and refills ammo, while zero or less keeps the values from init.
            for (u = 0; u < p; ++u) {
                byte k = d.readByte();
                byte x = d.readByte();
                byte y = d.readByte();
                byte t = d.readByte();
                byte s = d.readByte();
                byte hp = d.readByte();
                units[u].init(x, y, k, t, (byte) 0, s);
                if (hp > 0) {
                    units[u].health = hp;
                    units[u].ammo = units[u].maxAmmo();
                }
            }
            Barracks b = null;
            if (!campaign) {
                b = (Barracks) levels[1];
            }
            for (; u < p + e; ++u) {
                byte k = d.readByte();
                byte x = d.readByte();
                byte y = d.readByte();
                byte t = d.readByte();
                byte s = d.readByte();
                byte hp = d.readByte();
                units[u].init(x, y, k, t, (byte) 1, s);
                if (hp > 0) {
                    units[u].health = hp;
                    units[u].ammo = units[u].maxAmmo();
                }
                int cur = u - levels[1].baseIndex;
                if (!campaign) {
                    b.units[cur] = units[u];
                }
                // An extra behaviour byte follows each side-1 unit. Codes 3 and 4 are followed by
                // a rule pair, and codes 5 and 6 are first followed by a value and a count. Any
                // other code carries nothing more, and continue skips the rule pair.
                k = d.readByte();
                if (!campaign) {
                    b.kinds[cur] = k;
                }
                switch (k) {
                    case 3:
                    case 4:
                        break;

                    case 5:
                        t = d.readByte();
                        s = d.readByte();
                        b.primary[cur] = t;
                        b.counts[cur] = s;
                        break;

                    case 6:
                        t = d.readByte();
                        b.secondary[cur] = t;
                        s = d.readByte();
                        b.counts[cur] = s;
                        break;

                    default:
                        continue;
                }
                t = d.readByte();
                s = d.readByte();
                b.rules[cur][0] = t;
                b.rules[cur][1] = s;
            }
            slotCount = u;
            while ((u < unitCount)) {
                byte k = d.readByte();
                byte x = d.readByte();
                byte y = d.readByte();
                byte t = d.readByte();
                byte s = d.readByte();
                byte hp = d.readByte();
                units[u].init(x, y, k, t, (byte) 2, s);
                if (hp > 0) {
                    units[u].health = hp;
                    units[u].ammo = units[u].maxAmmo();
                }
                // Side-2 records carry one more byte, where 1 marks the unit as fixed.
                units[u].isFixed = (d.readByte() == 1);
                ++u;
            }
            for (u = 0; u < effectCount; ++u) {
                // Each effect is 5 bytes, read into columns 0..4.
                for (int i = 0; i <= 4; ++i) {
                    effects[u][i] = d.readByte();
                }
                initEffect(u, effects[u][0]);
            }
            for (u = 0; u < lineCount; ++u) {
                activeTimers[u][0] = d.readByte();
                activeTimers[u][1] = d.readByte();
                activeTimers[u][2] = d.readByte();
                activeTimers[u][3] = d.readByte();
                // The file supplies columns 0, 1, 2, 3 and 5. Column 4 is the active flag that
                // cellCost tests.
                activeTimers[u][5] = d.readByte();
                activeTimers[u][4] = 1;
            }
            for (u = 0; u < gateCount; ++u) {
                gateEntries[u][0] = d.readByte();
                gateEntries[u][1] = d.readByte();
                // Each gate pair names a unit by mark, and that unit becomes type 70, which hides
                // it from unitIndexAt.
                units[findUnitByMark(gateEntries[u][0])].setTypeCode(70);
            }
            playerCount = d.readByte();
            enemyCount = d.readByte();
            maxRules = (byte) (playerCount + enemyCount);
            for (u = 0; u < maxRules; ++u) {
                byte cnt = d.readByte();
                for (int j = 0; j < cnt; ++j) {
                    grid[u][j] = d.readByte();
                }
                // Padding runs before grid[u][3] is read, so a record with fewer than 4 bytes
                // reads no cell values.
                for (int j = cnt; j < 8; ++j) {
                    grid[u][j] = 0;
                }
                byte t = grid[u][3];
                for (int j = 0; j < t; ++j) {
                    cellValues[u][j] = d.readByte();
                }
            }
            stage = 1;
            difficulty2 = 1;
            progress = stage;
            loadOpeningRule();
            entryCount = d.readByte();
            boolean cb = false;
            if (entryCount > 0) {
                for (int i = 0; i < entryCount; ++i) {
                    menuTable[i][0] = d.readByte();
                    menuTable[i][1] = d.readByte();
                    menuTable[i][2] = d.readByte();
                    menuTable[i][3] = d.readByte();
                    if (menuTable[i][0] == 5) {
                        cb = true;
                    }
                }
            }
            // Guarantees an entry of type 5. For example, level2 1 gives 142 - 143 = -1 in column
            // 3, and level2 must stay within 1..10 to index levelCosts.
            if (!cb) {
                ++entryCount;
                menuTable[entryCount - 1][0] = 5;
                menuTable[entryCount - 1][1] = 0;
                menuTable[entryCount - 1][2] = menuTable[0][2];
                menuTable[entryCount - 1][3] = 142
                        - levelCosts[level2 - 1];
            }
            // Entries of types 3 and 4 are always appended last, and each copies column 2 from
            // entry 0.
            entryCount += 2;
            menuTable[entryCount - 2][0] = 3;
            menuTable[entryCount - 2][1] = -1;
            menuTable[entryCount - 2][2] = menuTable[0][2];
            menuTable[entryCount - 2][3] = 140;
            menuTable[entryCount - 1][0] = 4;
            menuTable[entryCount - 1][1] = -1;
            menuTable[entryCount - 1][2] = menuTable[0][2];
            menuTable[entryCount - 1][3] = 141;
            coins = -1;
            hoverCell = -1;
            in.close();
        } catch (Exception e) {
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
     * Uses cached cell types only while the map is clean. Row lines[0] must already hold at least
     * 3 ints, because the rows of lines start out null.
     */
    public final boolean routeTo(final int i, final int j) {
        pathEnd = -1;
        if (!dirtyMap && cellTypes[i][j] != -1) {
            lines[++pathEnd][0] = i;
            lines[pathEnd][1] = j;
            lines[pathEnd][2] = cellTypes[i][j];
            return advanceFlow(lines[pathEnd]);
        }
        return false;
    }
}
