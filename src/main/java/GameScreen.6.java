import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
    public static GameScreen instance = null;
    public static Random random = new Random(System.currentTimeMillis());
    public static long clock = 0L;
    public int difficulty;
    public int selectedIndex;
    public int level;
    public int elapsed;
    public boolean paused;
    public boolean paused2 = false;
    public int selectedIndex2 = -1;
    public byte armorSlot = -1;
    public int hoverIndex = -1;
    public int level2 = 1;
    public int animFrame2 = 0;
    public int mode;
    public Thread gameThread = null;
    public long lastTick;
    public int state;
    public short flags;
    public Image[] images;
    public String levelName;
    public int speed = 1;
    public boolean effectsEnabled = true;
    public boolean sfxOn = true;
    public boolean helpEnabled = true;
    public int animPhase;
    public short flags2;
    public Level[] levels;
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
    public int offsetX;
    public int mapHeight;
    public int mapWidth;
    public int mapWidth2;
    public int dirty;
    public byte cellWidth;
    public byte cellHeight;
    public int mark;
    public int hintCount;
    public int lastInput;
    /**
     * Tiles per sheet row for each tile type; tileData[i][j][0] must be 0 to 3 to index it.
     */
    public static final int[] SIDES_PER_TYPE = new int[]{5, 2, 6, 6};
    private int difficulty2 = 1;
    private int progress;
    public byte playerCount;
    public byte maxRules;
    /**
     * Each row is one stage rule: [0] the stage it belongs to, [1] the rule kind, [2] the count
     * needed, [3] how many entries of the matching cellValues row are used, [4..7] arguments for
     * matchesRule. Rows below playerCount must all hold to advance the stage; rows from
     * playerCount up to maxRules end the round.
     */
    public byte[][] grid = new byte[10][8];
    /**
     * Per rule, up to ten unit ids, marks or slot keys, read in order up to grid[i][3].
     */
    public int[][] cellValues = new int[10][10];
    public byte gateCount;
    /**
     * Each entry is [unit mark, stage]; once endTurn reaches that stage, the unit is set idle with
     * 0.
     */
    public byte[][] gateEntries = new byte[10][2];
    public boolean hasOpeningRule;
    public byte centerX;
    public byte centerY;
    public byte[][][] tileData;
    public int boardSize = 4;
    public int targetX;
    public int targetY;
    public int anchorX;
    public int anchorY;
    public byte mode2 = 1;
    public int halfCellWidth;
    public int halfCellHeight;
    public Actor[] units = null;
    public boolean levelComplete;
    public FontRenderer font;
    public boolean campaign;
    public byte levelOffset;
    public boolean canSkip;
    public int lastSelectedIndex = 0;
    public boolean dirty3;
    public int currentSound = 0;

    /**
     * Draw a unit list menu, with a detail panel for the selected unit.
     */
    private void drawHandPanel(Graphics g, Menu m, Actor p, int x, int y, int w, int h, boolean hasPV) {
        int ty = y + 10 - 2;
        drawFrame(g, x - 10, y - 10, w + 20, h + 20, true);
        // The detail panel is drawn only while boardMenu.cursor is below board.unitCount.
        if (boardMenu.cursor < board.unitCount) {
            int type = p.stats[m.cursor][0];
            int th;
            // The panel ends 15 pixels above the bottom of the 320 pixel screen: lineHeight 12
            // gives y2 = 320 - 12 - 72 = 236 and a height of 69.
            int y2 = 320 - (th = font.lineHeight()) - 20 - 22 - 30;
            drawFrame(g, 0, y2, 240, 320 - y2 - 15, true);
            font.drawClipped(g, 240 / 2, y2 + 10, 0, font.spacing, 1);
            int row1 = y2 + th + 15 + 2;
            int row2 = y2 + th + 15 + 15 + 4;
            font.drawGlyph(g, 71, 15, row1, 4);
            drawUnitPortrait(g, 15 + font.textWidth(71), row1, p, m.cursor);
            font.drawGlyph(g, 61, 15, row2, 4);
            font.drawValue(g, Actor.statTable[type][6], 15 + font.textWidth(61), row2, 4);
            font.drawGlyph(g, 72, 120, row2, 4);

            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawLine(15, row1 - 4, 240 - 15, row1 - 4);
            g.drawLine(15, row2 - 4, 240 - 15, row2 - 4);
            g.drawLine(100, row2 - 4, 100, row2 - 4 + 15);
            drawUnitStatBar(g, 120 + font.textWidth(72), row2, p, type);
        }
        int i = m.firstItem;
        int j = 0;
        // A do-while, so the item at firstItem is always read; firstItem must be below itemCount.
        do {
            // Disabled items take no row and do not count toward visibleCount.
            if (!m.disabled[i]) {
                // The cursor row gets a white line above and below with a black line one pixel
                // inside each, and arrow images at both sides; images[5] sets the height for both.
                if (i == m.cursor) {
                    g.setClip(0, 0, 240, 320);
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
                if (j < m.visibleCount) {
                    // With hasPV the label is centred on the menu; otherwise it starts 25 pixels
                    // right of the portrait column.
                    if (hasPV) {
                        if (i < board.unitCount) {
                            drawUnitPortrait(g, x + 10, ty, p, i);
                            g.setClip(0, 0, 240, 320);
                            drawStatIcon(g, x + m.width - 10 - 15, ty, p, p.stats[i][0], infoX);
                        }
                        font.drawGlyph(g, 73 + p.stats[i][0], x + m.width / 2, ty, 1);
                    } else {
                        if (i < board.unitCount) {
                            drawUnitPortrait(g, x + 10, ty, p, i);
                            g.setClip(0, 0, 240, 320);
                            drawStatIcon(g, x + m.width - 10 - 15, ty, p, p.stats[i][0], infoX);
                        }
                        font.drawGlyph(g, 73 + p.stats[i][0], x + 10 + 25, ty, 4);
                    }
                    ty += 15;
                }
                j++;
            }
            i++;
        } while (i < m.itemCount);
        // Scroll arrows when not all items fit
        if (j + m.firstItem > m.visibleCount) {
            g.setClip(0, 0, 240, 320);
            drawButton(g, x + w - 10, y, 0, 1, (flags2 & 4) != 0);
            drawButton(g, x + w - 10, y + h - 11, 0, 4, (flags2 & 8) != 0);
        }
    }

    /**
     * Compute the menu's width and height from its visible items.
     */
    public final void layoutMenu(Menu m) {
        int n;
        // Rows are capped at visibleCount, the most drawHandPanel draws.
        if ((n = m.measureRows(0, m.itemCount - 1)) > m.visibleCount) {
            n = m.visibleCount;
        }
        int w = 0;
        for (int i = 0; i < m.itemCount; i++) {
            int tw;
            // board.stats needs a row for each enabled item, since its label id comes from there.
            if (!m.disabled[i] && (tw = font.textWidth(73 + board.stats[i][0])) > w) {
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
        Level lvl = levels[activeLevel].getCurrent();
        // Only goal rows of the current stage are checked. With none matching, the stage counts as
        // satisfied, and rule kinds other than 0 to 3 never block it.
        for (int i = 0; i < playerCount; i++) {
            if (grid[i][0] != difficulty2) {
                continue;
            }
            byte[] g = grid[i];
            int[] row = cellValues[i];
            // k is a byte: 0 or less skips the scan, and it may not exceed 10, the width of a
            // cellValues row.
            byte k = g[3];
            int n = 0;
            int ok = g[1];
            switch (ok) {
                case 0:
                    for (int z = lvl.start; z < lvl.start + lvl.count; z++) {
                        if (units[z].kind != 70) {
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
                    if (n < g[2]) {
                        return false;
                    }
                    break;

                case 2:
                    for (int j = 0; j < k; j++) {
                        Actor u = findUnitById(row[j]);
                        if (u != null && u.matchesRule(g[4], g[5], g[6], g[7])) {
                            n++;
                        }
                    }
                    if (n < g[2]) {
                        return false;
                    }
                    break;

                case 3:
                    for (int j = 0; j < k; j++) {
                        if (isEmptySlot(findSlotByKey(row[j]))) {
                            n++;
                        }
                    }
                    if (n < g[2]) {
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
        // The campaign never ends a round through these rules.
        if (campaign) {
            return 0;
        }
        // Only the end rows are checked. The first one met returns 3, so 3 wins over 4.
        for (int i = playerCount; i < maxRules; i++) {
            if (grid[i][0] != difficulty2) {
                continue;
            }
            byte[] g = grid[i];
            int[] row = cellValues[i];
            int k = g[3];
            int n = 0;
            switch (g[1]) {
                case 1:
                    for (int j = 0; j < k; j++) {
                        if (findUnitById(row[j]) == null) {
                            n++;
                        }
                    }
                    if (n >= g[2]) {
                        return 3;
                    }
                    break;

                case 2:
                    for (int j = 0; j < k; j++) {
                        Actor u = findUnitById(row[j]);
                        if (u != null && u.matchesRule(g[4], g[5], g[6], g[7])) {
                            n++;
                        }
                    }
                    if (n >= g[2]) {
                        return 3;
                    }
                    break;

                case 3:
                    // Rounds since the stage began: bonusScore 9 and progress 6 give 3.
                    if (bonusScore - progress >= g[2]) {
                        return 3;
                    }
                    break;

                case 4:
                    for (int j = 0; j < k; j++) {
                        if (units[findUnitByMark(row[j])].kind == 70) {
                            n++;
                        }
                    }
                    if (n >= g[2]) {
                        return 3;
                    }
                    break;

                case 5:
                    // Counts units that are not kind 70 and have link 0, plus one for each
                    // cellValues entry equal to a unit's tag, so a tag listed twice counts twice.
                    // The round ends when the sum drops below g[2].
                    int free = 0;
                    for (int z = levels[activeLevel].start; z < levels[activeLevel].start + levels[activeLevel].count; z++) {
                        Actor u = units[z];
                        if (u.kind == 70) {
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
                    if (free + n < g[2]) {
                        return 3;
                    }
                    break;

                default:
                    break;
            }
        }
        // Returns 4 only when every unit of the active level has kind 70, which also holds for a
        // level with no units.
        for (int z = levels[activeLevel].start; z < levels[activeLevel].start + levels[activeLevel].count; z++) {
            if (units[z].kind != 70) {
                return 0;
            }
        }
        return 4;
    }

    private void loadOpeningRule() {
        hasOpeningRule = false;
        // Only rule row 0, for the current stage, with kind 2.
        if (0 < playerCount && grid[0][0] == difficulty2 && grid[0][1] == 2) {
            hasOpeningRule = true;
            // The midpoint truncates, e.g. (3 + 6) / 2 = 4.
            centerX = (byte) ((grid[0][4] + grid[0][6]) / 2);
            centerY = (byte) ((grid[0][5] + grid[0][7]) / 2);
        }
    }

    public final void endTurn() {
        boolean newRound = false;
        Level lvl = levels[activeSide];
        // A pending block is cleared before any rule is checked.
        if (lvl.pendingBlock >= 0) {
            units[lvl.pendingBlock].selectState = 0;
            lvl.pendingBlock = -1;
        }
        if (levels[activeSide].isDone() && levels[(activeSide + 1) % 2].isDone()) {
            bonusScore++;
        }
        // Evaluated before the stage can advance below, so end rules are checked against the stage
        // in force for this turn. bonusScore has already been bumped, so rule kind 3 counts this
        // round.
        byte move = checkRoundResult();
        if (allRulesSatisfied()) {
            if (campaign) {
                setScreenState(43);
                return;
            }
            // With no entry for the next stage the attempt ends and nothing further in the turn
            // runs.
            if (!trySelect(1, difficulty2 + 1)) {
                finishAttempt();
                return;
            }
            difficulty2++;
            // Rule kind 3 counts rounds from here, the start of the new stage.
            progress = bonusScore;
            for (int i = 0; i < gateCount; i++) {
                // Gates tied to the new stage are opened once, right after difficulty2 moves.
                if (gateEntries[i][1] == difficulty2) {
                    units[findUnitByMark(gateEntries[i][0])].setIdle(0);
                }
            }
            loadOpeningRule();
            applyEntry();
            levelComplete = true;
        }
        if (move != 0) {
            if (campaign) {
                setScreenState(43);
                return;
            }
            // Uses the stage as it is now, which is the new one if it advanced above.
            trySelect(move, difficulty2);
            applyEntry();
            setScreenState(41);
            return;
        }
        boolean flag2 = levels[activeSide].flagged;
        boolean flag = false;
        activeSide = (activeSide + 1) % 2;
        // The other side has already finished, so the turn goes back to the side that just played;
        // flag lets it keep its flagged value below.
        if (levels[activeSide].isDone()) {
            activeSide = (activeSide + 1) % 2;
            flag = true;
        }
        // Both sides are done: start a new round
        if (levels[activeSide].isDone()) {
            // Neither side can act: both are reset, a random side opens the round and the carried
            // flag is dropped.
            levels[0].reset();
            levels[1].reset();
            activeSide = (randomBelow(100)) % 2;
            newRound = true;
            flag = false;
        }
        resetGrid();
        // A negative result means this side has no move, so the turn passes over; the second
        // pickMove result is not checked.
        if (levels[activeSide].pickMove() < 0) {
            activeSide = (activeSide + 1) % 2;
            levels[activeSide].pickMove();
        } else if (flag) {
            levels[activeSide].flagged = flag2;
        }
        // Outside the campaign only level 0 is used.
        activeLevel = campaign ? levels[activeSide].sideId : 0;
        saveViewport();
        mode2 = 1;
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
                menu = leftButton;
                break;
            case 22:
                menu = leftPanel;
                break;
            case 24:
                menu = helpMenu;
                break;
            case 36:
                menu = levelMenu;
                break;
            case 45:
                menu = helpMenu2;
                break;
            case 47:
                menu = boardMenu;
                break;
            case 51:
                menu = exitMenu;
                break;
            default:
                return;
        }
        // On any menu but mainMenu, key 64 or bit 0x400 turns into a select (16) on the last item,
        // or at lastCursor - 9 on leftPanel.
        if ((key == 64 || (key & 0x400) != 0) && menu != mainMenu) {
            key = 16;
            menu.cursor = menu == leftPanel ? menu.lastCursor - 9 : menu.itemCount - 1;
        }
        // Key 32 does the same on leftPanel.
        if (key == 32 && menu == leftPanel) {
            key = 16;
            menu.cursor = menu.lastCursor - 9;
        }
        switch (key) {
            case 4:
                menu.setWrapping(true);
                dirty3 = true;
                if (state == 47) {
                    showStatusMessage();
                    return;
                }
                break;
            case 8:
                menu.setWrapping(false);
                dirty3 = true;
                if (state == 47) {
                    showStatusMessage();
                    return;
                }
                break;
            case 16:
                dirty3 = true;
                // Selecting on the board menu skips ensureMusic.
                if (menu != boardMenu) {
                    ensureMusic();
                }
                switch (state) {
                    case 1:
                        // Items are told apart by lastCursor + cursor, not by cursor alone. Every
                        // branch here returns, so nothing falls through to state 21.
                        switch (mainMenu.lastCursor + mainMenu.cursor) {
                            case 19:
                                setScreenState(5);
                                return;
                            case 20:
                                setScreenState(24);
                                return;
                            case 21:
                                campaign = false;
                                level2 = hoverIndex;
                                // level2 1 gives 130, the same value state 36 sets.
                                animFrame2 = 130 + level2 - 1;
                                font.setTint(0x000000);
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
                        switch (leftButton.lastCursor + leftButton.cursor) {
                            case 35:
                            case 36:
                                // Each pair of ids is one switch: the old entry is unchecked, the
                                // flag flipped, the new entry checked. The cursor steps up when
                                // turning on and down when turning off, so it moves between the
                                // two entries.
                                leftButton.setChecked(35, effectsEnabled);
                                effectsEnabled = !effectsEnabled;
                                // stopSound runs whichever way the switch turns.
                                stopSound(currentSound);
                                leftButton.setChecked(36, effectsEnabled);
                                if (effectsEnabled) {
                                    leftButton.cursor--;
                                } else {
                                    leftButton.cursor++;
                                }
                                positionMenu(leftButton, 205);
                                break;
                            case 37:
                            case 38:
                                leftButton.setChecked(37, sfxOn);
                                sfxOn = !sfxOn;
                                leftButton.setChecked(38, sfxOn);
                                if (sfxOn) {
                                    leftButton.cursor--;
                                } else {
                                    leftButton.cursor++;
                                }
                                positionMenu(leftButton, 205);
                                break;
                            case 39:
                            case 40:
                                leftButton.setChecked(39, helpEnabled);
                                helpEnabled = !helpEnabled;
                                leftButton.setChecked(40, helpEnabled);
                                if (helpEnabled) {
                                    leftButton.cursor--;
                                } else {
                                    leftButton.cursor++;
                                }
                                positionMenu(leftButton, 205);
                                break;
                            case 41:
                                setScreenState(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 22:
                        switch (leftPanel.lastCursor + leftPanel.cursor) {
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
                                selectPending();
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
                                paused = true;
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
                        switch (helpMenu.lastCursor + helpMenu.cursor) {
                            case 27:
                                campaign = false;
                                canSkip = false;
                                level2 = 1;
                                if (paused2) {
                                    beginGame();
                                } else {
                                    setScreenState(36);
                                }
                                break;
                            case 28:
                                if (paused2) {
                                    campaign = true;
                                    beginGame();
                                } else {
                                    setScreenState(51);
                                }
                                break;
                            case 29:
                                campaign = false;
                                canSkip = true;
                                setScreenState(45);
                                break;
                            case 30:
                                paused2 = false;
                                setScreenState(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 36:
                        if (levelMenu.lastCursor + levelMenu.cursor == 34) {
                            setScreenState(24);
                        } else {
                            animFrame2 = 130;
                            font.setTint(0x000000);
                            setScreenState(33);
                            // Stored after the state change, from levelMenu.cursor alone.
                            lastSelectedIndex = levelMenu.cursor;
                        }
                        break;
                    case 45:
                        level2 = helpMenu2.cursor + 1;
                        setScreenState(36);
                        break;
                    case 47:
                        levels[activeSide].applyChoice(boardMenu.cursor);
                        setScreenState(5);
                        break;
                    case 51:
                        if (exitMenu.lastCursor + exitMenu.cursor == 59) {
                            setScreenState(24);
                        } else {
                            levelOffset = (byte) exitMenu.cursor;
                            campaign = true;
                            canSkip = false;
                            animFrame2 = 127 + levelOffset;
                            font.setTint(0x000000);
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
        return tileData[i][j][1] % SIDES_PER_TYPE[tileData[i][j][0]] * 32;
    }

    private int pixelY(int i, int j) {
        return tileData[i][j][1] / SIDES_PER_TYPE[tileData[i][j][0]] * 32;
    }

    private int miniX(int i, int j) {
        // Same split as pixelX and pixelY, at 10 pixels per tile.
        return tileData[i][j][1] % SIDES_PER_TYPE[tileData[i][j][0]] * 10;
    }

    private int miniY(int i, int j) {
        return tileData[i][j][1] / SIDES_PER_TYPE[tileData[i][j][0]] * 10;
    }

    /**
     * Set the tile size, load the level and derive the map and viewport dimensions.
     */
    private void initLayout(String s, byte w, byte h) {
        cellWidth = w;
        cellHeight = h;
        // Tiles that fit across the 240 pixel width plus two spare: w = 16 gives 17. offsetX does
        // the same for the 320 pixel height.
        lockTimer = 240 / w + 2;
        offsetX = 320 / h + 2;
        // mapWidth and mapHeight are read only after loadLevel has run.
        loadLevel(s);
        // Odd sizes round down: 15 >> 1 = 7.
        halfCellWidth = w >> 1;
        halfCellHeight = h >> 1;
        mapWidth2 = mapWidth * w;
        dirty = mapHeight * h;
        // Largest scroll in pixels; negative when the map is smaller than the screen.
        mark = mapWidth2 - 240;
        hintCount = dirty - 320;
        // Half the smaller of the two tile counts: 16 by 16 tiles give 17 and 22, so 8.
        elapsed = lockTimer;
        if (lockTimer > offsetX) {
            elapsed = offsetX;
        }
        elapsed /= 2;
        // Target and anchor both start three tiles in from the map corner.
        anchorX = targetX = 3 * w;
        anchorY = targetY = 3 * h;
        setPosition(3 * w, h, w);
    }
}
