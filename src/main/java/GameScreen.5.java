import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// The screen state switch, menu layout and the drawing helpers for menus and unit panels.
// Other parts of the class hold the rest.
public final class GameScreen extends FullCn implements Runnable {
    public static GameScreen instance;
    public static Random random = new Random(System.currentTimeMillis());
    public static long clock;
    
    public int difficulty;
    public int selectedIndex;
    public int level;
    public int elapsed;
    public boolean paused;
    public boolean paused2 = false;
    public int selectedIndex2 = -1;
    public byte armorSlot = -1;
    public int hoverIndex = -1;
    public int highestLevel = 0;
    public int level2 = 1;
    public int animFrame2 = 0;

    public int mode;
    public int turnCount;
    public int maxHealth = 100;
    public int maxEnergy = 100;
    public long lastTick2;
    public int state;
    public int prevState;
    private long[][] levelTable;
    public short flags;
    public Image[] images;
    public int frame;
    public int speed = 1;
    public boolean effectsEnabled = true;
    public int animPhase;
    public short flags2;
    
    /***LEVEL ***/
    public Level[] levels;
    public Level currentLevel;
    public Barracks barracks;
    public int activeSide;
    public int activeLevel;
    
    /***MENU ***/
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
    public int visibleCols;
    public int visibleRows;
    public Image backBuffer;
    public int mapHeight;
    public int mapWidth;
    public int dirty;
    public byte cellWidth;
    public byte cellHeight;
    public int hintCount;

    private int bannerIndex;
    private int bannerLimit;
    private long bannerStartMillis;
    private int bannerY;

    
    public byte[][][] tileData;
    public byte[][] cellTypes;
    public byte[][] cache;
    public byte[][] dirty2;
    public Actor[] units = null;
    public int[][] lines = new int[15][];
    public long lastActionMillis;
    public boolean levelComplete;
    public int[][] menuTable = new int[25][4];
    
    private int coins;

    public FontRenderer font;
    
    public int hudY;
    public int hudX;
    public boolean campaign;
    public byte levelOffset;
    public boolean canSkip;
    public int menuCursor = 0;
    
    public byte[] levelBuffer;

    public boolean inBattle;
    
    public boolean dirty3;
    private boolean infoVisible;
    
    /**
     * Four flyer slots of seven values each. Index 5 holds a time that is shifted across pauses,
     * and zero means the slot is unused.
     */
    public long[][] flyers = new long[4][7];
    
    public boolean paused3;
    public long lastTick3;
    public boolean forceDrop;
    public int messageId = 0;
    public int currentSound = 0;
    public Player[] sounds = new Player[15];

    /**
     * Runs in two phases: teardown for the state being left, then setup for the state being
     * entered. The returned state can differ from the one asked for: 27 becomes 24, 33 can become
     * 11, and leaving 4 can turn any request into 50.
     */
    public final int setScreenState(int newState) {
        dirty3 = true;

        // Teardown of the state being left.
        switch (state) {
            case 1:
                state = newState;
                if (!infoVisible) {
                    paused3 = false;
                }

               // Shifts every active flyer's stored time (index 5) forward by the time spent since
               // lastTick3 was recorded on leaving state 5, so their timers resume rather than
               // jump. A zero entry marks an unused slot and is left at zero.
               long elapsedSinceLast = clock - lastTick3;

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
                for (int slot = 0; slot < lines.length; ++slot) {
                    lines[slot] = new int[4];
                }


                paused = false;

                if (campaign) {
                    loadLevel("/level" + (11 + levelOffset), (byte) 32, (byte) 32);
                    activeSide = randomBelow(100) % 2;
                    activeLevel = activeSide;
                } else {
                    activeSide = 0;
                    activeLevel = 0;
                    loadLevel("/level" + level2, (byte) 32, (byte) 32);
                }

                applyPhase();
                reset();
                // paused2 is set only by entering state 27, so this branch restores a saved game
                // instead of starting the level fresh. It is cleared right after either way.
                if (paused2) {
                    if (campaign) {
                        loadGame("MultiPlLevel");
                    } else {
                        loadGame("CompanyLevel");
                    }
                    if (!campaign && bonusScore == 1) {
                        // Stop one entry before the next one that is not empty, (1, 1) or (2, 1).
                        do {
                            coins++;
                        } while (menuTable[coins][0] == 0 ||
                                (menuTable[coins][0] == 1 && menuTable[coins][1] == 1) ||
                                (menuTable[coins][0] == 2 && menuTable[coins][1] == 1));
                        coins--;
                    }
                } else {
                    levels[activeSide].start();
                    if (level2 != 1 && !canSkip && forceDrop) {
                        startLevel();
                        forceDrop = false;
                    }
                }
                paused2 = false;
                levelComplete = false;


                if (!campaign) {
                    // A successful selection at (0, 0) overrides the requested state with 50.
                    if (trySelect(0, 0)) {
                        applyEntry();
                        newState = 50;
                    }
                }
                saveViewport();


                break;
            case 5:
                // Records when the pause began; leaving 1 or 22 later adds the gap back onto the
                // flyer timers.
                if (!infoVisible) {
                    paused3 = true;
                    lastTick3 = clock;
                }
                break;
            case 21:
                saveOptions();
                break;
            case 22:
                // Same flyer time shift as when leaving state 1, with no change to paused3.
                long elapsedSinceLast_1 = clock - lastTick3;

                for(int slot = 0; slot < 4; ++slot) {
                    if(flyers[slot][5] != 0L) {
                        flyers[slot][5] += elapsedSinceLast_1;
                    }
                }
                break;
            case 26:
                startLevel();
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
                // Frees exactly the images that entering 44 loaded, using the same level2 / 5
                // formula. It then reloads 2 and 86, which entering 44 freed. References are
                // dropped before gc so the new loads have room.
                images[92 + level2 / 5 - 1] = null;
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
            hudX = 42;
            hudY = 42;

        }
        switch (newState) {
            case 1:
               mainMenu.setHidden(19, paused);
                mainMenu.setHidden(21, !paused || hoverIndex < 0);
                mainMenu.setHidden(22, selectedIndex2 < 0 && armorSlot < 0);

                mainMenu.rebuild();
                layoutMenu(mainMenu, 205);

                break;
            case 2:
                menuCursor = 0;
                // Grids are 22 by 22 cells, and the back buffer is 220 pixels square. All 32 unit
                // slots are filled so later code can index them without null checks.
                backBuffer = Image.createImage(220, 220);

                tileData = new byte[22][22][2];
                cellTypes = new byte[22][22];
                dirty2 = new byte[22][22];
                cache = new byte[22][22];
                units = new Actor[32];

                for (int slot = 0; slot < 32; ++slot) {
                    units[slot] = new Actor();
                }

                levels = new Level[3];

                levels[0] = new Level();
                levels[2] = new Level();
                currentLevel = new Level();
                barracks = new Barracks();

                break;

            case 5:
                if (!infoVisible) {
                    paused3 = false;
                }

                // Two extra cells cover partly shown cells at the edges. With 32-pixel cells: 240
                // / 32 + 2 = 9 columns, 320 / 32 + 2 = 12 rows. cellWidth and cellHeight must be
                // non-zero here.
                visibleCols = 240 / cellWidth + 2;
                visibleRows = 320 / cellHeight + 2;
                if (activeSide == activeLevel) {
                    hudY = 47;
                } else {
                    hudX = 42;
                }


                updateSelection();


                break;
            case 6:
                this.font.drawMessage(123, 214, 200);
                this.font.setStyle(0);
                hudX = 49;

                break;
            case 7:
                this.font.drawMessage(124, 214, 200);
                this.font.setStyle(0);
                hudX = 49;

                break;

            case 19:
                try {
                    loadIndex("/resources.pak");
                    // The image array is sized from flags once the index has been read. Load
                    // failures are swallowed, so later image lookups may find null entries.
                    images = new Image[flags];
                    loadImages(0, 1);
                } catch (Exception ignored) {
                }

                mode = 0;
                // The local variable shadows the level field. It sums column 1 of rows 1 to 23, so
                // levelTable needs at least 24 rows. turnCount is that sum plus 7600.
                for (int level = 1; level < 24; ++level) {
                    mode += levelTable[level][1];
                }

                this.turnCount = mode + 7600;
                break;
            case 21:

                hudX = 52;
            	break;
            case 22:
                for (int slot = 0; slot < leftPanel.count; ++slot) {
                    leftPanel.hidden[slot] = false;
                }

                if (activeLevel == activeSide) {
                    leftPanel.setHidden(12, campaign);
                    // Parses as (campaign && armorSlot < 0) || (!campaign && selectedIndex2 < 0).
                    leftPanel.setHidden(15, campaign && armorSlot < 0 || !campaign && selectedIndex2 < 0);
                    if (getCheckpoint() < 0) {
                        leftPanel.setHidden(13, true);
                    }

                    leftPanel.rebuild();
                    layoutMenu(leftPanel, 0);


                    hudX = 52;
                }
                break;
            case 24:
                this.font.setStyle(0);
                helpMenu.setHidden(29, true);
                helpMenu.setHidden(27, false);
                helpMenu.setHidden(28, false);
                helpMenu.rebuild();
                layoutMenu(helpMenu, 205);

                hudX = 52;

                break;
            case 25:
                hudY = 48;
                hudX = 49;
                this.font.drawMessage(126, 140, 0);
                break;
            case 27:
                paused2 = true;
                // Reuses the help menu layout of state 24, showing only the continue entries for
                // which a saved index exists.
                newState = 24;
                helpMenu.setHidden(29, true);
                helpMenu.setHidden(27, selectedIndex2 < 0);
                helpMenu.setHidden(28, armorSlot < 0);
                helpMenu.rebuild();
                layoutMenu(helpMenu, 205);
                hudX = 52;

                break;
            case 28:
                // Pixel space left after the map at 10 pixels per cell. For example, mapWidth 20
                // gives 222 - 200 = 22, and mapHeight 25 gives 293 - 250 = 43.
                selectedIndex = (240 - 18) - 10 * mapWidth;
                level = (320 - 27) - 10 * mapHeight;
                computeOffsets();
                hudX = 49;
                break;
            case 42:
                this.font.drawMessage(116, 140, 0);
            // Case 42 falls through so it shares these HUD offsets after showing its message.
            case 31:
                hudY = 48;
                hudX = 49;
                break;
            case 33:
                // When images[24] is absent, the state is redirected to 11 and sound 0 is
                // released. Otherwise state 33 is kept with a message at a different position.
                if (images[24] == null) {
                    this.font.drawMessage(animFrame2, 220, 265);
                    this.font.setStyle(0);
                    newState = 11;
                    inBattle = true;
                    this.turnCount = frame - mode;
                    speed = 1;
                    stopSound(0);

                    currentSound = 1;
                  
                    sounds[0] = null;
                    Runtime.getRuntime().gc();
                } else {
                    hudY = 48;
                    levelBuffer = null;
                    System.gc();
                    this.font.drawMessage(animFrame2, 220, 280);
                }
                break;
            case 34:
                hudX = 49;
                break;
            case 35:
                if (levels[activeSide].phase == 0) {
                    this.font.drawMessage(119, 210, 1);
                } else {
                    this.font.drawMessage(120, 210, 1);
                }

                hudY = 48;
                break;
            case 36:
                levelMenu.rebuild();

                hudX = 52;
                break;
            case 38:
                if (paused) {
                    saveOptions();
                }
                stopSound(currentSound);

                break;
            case 39:
                this.font.drawMessage(118, 140, 0);
                hudY = 48;
                hudX = 49;
                break;
            case 40:
                if (level2 != 5) {
                    playSound(1);
                }

                // highestLevel never decreases. Entering 45 shows only the first highestLevel
                // entries of helpMenu2.
                if (highestLevel < level2) {
                    highestLevel = level2;
                }
                break;
            case 43:
                messageId = activeSide == 0 ? 121 : 122;
                paused = true;
                hudY = 48;

                try {
                    this.font.drawMessage(messageId, 160, 0);
                    this.font.setStyle(0);
                } catch (Exception ignored) {
                }
                break;
            case 44:
                try {

                    // For example, level2 = 7 gives 89 + 1 - 1 = 89 here and 92 at the next load.
                    // level2 = 10 gives 90 and 93.
                    bannerIndex = (89 + level2 / 5) - 1;
                    images[2] = null;
                    images[86] = null;
                    Runtime.getRuntime().gc();
                    loadImages(91, 1);
                    loadImages(92 + level2 / 5 - 1, 1);
                    loadImages(bannerIndex, 1);
                    levelBuffer = null;
                    System.gc();
                    // The banner starts at y = 320, just below the 320-pixel screen. bannerLimit
                    // is the banner image's height.
                    bannerLimit = images[bannerIndex].getHeight();
                    bannerStartMillis = clock;
                    bannerY = 320;
                    hudY = 46;
                } catch (Exception ignored) {

                }
                break;

            case 45:
                for (int slot = 0; slot < helpMenu2.count; ++slot) {
                    helpMenu2.hidden[slot] = slot >= highestLevel;
                }

                helpMenu2.rebuild();
                layoutMenu(helpMenu2, 205);

                hudX = 52;

                break;
            case 46:
                this.font.drawMessage(117, 140, 0);
                hudY = 48;
                hudX = 49;
                break;
            case 47:
                showStatusMessage();
                boardMenu.rebuild();
                hudX = 52;

                break;
            case 48:
                // Sets a deadline 5000 ahead of the current clock.
                lastTick2 = clock + 5000;
                break;
            case 51:
                exitMenu.rebuild();

                hudX = 52;
                break;
            case 52:
                lastActionMillis = clock;
                hudY = 48;
                break;

        }

        prevState = state;
        state = newState;
        return newState;
    }

    private void drawMenuPanel(Graphics graphics, Menu menu, int x, int y, boolean flag) {
        drawMenuItems(graphics, menu, x, y, menu.width, menu.height, flag);
    }

    /**
     * Width is the widest visible label plus 20, but never below minWidth. Height is 15 per
     * visible row plus 10. For example, 3 rows give 55. A 150-pixel label with minWidth 205 gives
     * 205.
     */
    private void layoutMenu(Menu menu, int minWidth) {
        int visibleItems = menu.clampRange(0, menu.count - 1);
        if (visibleItems > menu.visibleCount) {
            visibleItems = menu.visibleCount;
        }

        int width = 0;
        for (int item = 0; item < menu.count; ++item) {
            if (!menu.hidden[item]) {
                int textWidth = font.measure(menu.firstItemId + item);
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
                if (item == menu.selected) {
                    // selectedY stays 0 when the selected item is hidden or lies before
                    // firstVisible.
                    selectedY = drawY;
                }

                if (drawn < menu.visibleCount) {
                    if (centered) {
                        font.drawGlyph(graphics, menu.firstItemId + item, left + menu.width / 2, drawY, 1);
                    } else {
                        font.drawGlyph(graphics, menu.firstItemId + item, left + 10, drawY, 4);
                    }
                    drawY += 15;
                }

                ++drawn;
            }

            ++item;
        } while (item < menu.count);

        // Scroll arrows when not all items fit.
        if (drawn + menu.firstVisible > menu.visibleCount) {
            // Resets the clip to the full 240 by 320 screen before drawing the arrows.
            graphics.setClip(0, 0, 240, 320);
            drawButton(graphics, left + width - 10, top, 0, 1, (flags2 & 4) != 0);
            drawButton(graphics, left + width - 10, top + height - 11, 0, 4, (flags2 & 8) != 0);
        }

        graphics.setClip(0, 0, 240, 320);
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
        graphics.drawImage(images[5], left - 8 + (int) (-8.0F * 1.0F), -1 + (selectedY - 2), 20);
        graphics.drawImage(images[6], (width + (left + 7)) - (int) (-8.0F * 1.0F) + (int) (0.0F * 1.0F), -1 + (selectedY - 2), 24);
    }

    /**
     * The menu is treated as having six slots. Slots from slotCount up to 5 are always hidden
     * here. infoX is the range cost plus 2.
     */
    public final void prepareMenu(Menu menu, Actor unit, int x, int y) {
        this.board = unit;
        int count = unit.slotCount;

        boolean allowed = unit.isAllowed(x, y);
        for (int slot = 0; slot < count; ++slot) {
            menu.setHidden(slot, !allowed || !unit.isEnabled(slot));
        }

        for (int slot = count; slot < 6; ++slot) {
            menu.setHidden(slot, true);
        }

        this.infoX = unit.rangeCost(x, y) + 2;
    }

    public final void prepareMenuForPair(Menu menu, Actor unit, Actor other) {
        this.board = unit;
        int count = unit.slotCount;
        boolean matches = unit.matches(other);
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
            menu.setHidden(slot, !(kindHere != 19 && kindHere == board.kindOf(slot)));
        }

        this.infoX = tierOf(unit.costTo(other)) + 2;
    }

    /**
     * Codes 0 to 3 map to messages 73 to 76, and codes 4 to 15 map to 92 to 103. Codes above 15
     * show nothing.
     */
    private void showStatusMessage() {
        int code = board.stats[boardMenu.selected][0];
        if (code < 4) {
            font.drawMessage(code + 73, 210, 0);
        } else {
            if (code > 15) {
                return;
            }

            font.drawMessage(code + 92 - 4, 210, 0);
        }

    }


    private void drawUnitInfo(Graphics graphics, Actor actor, int slot, int y) {
        int kindIndex = actor.stats[slot][0];
        drawUnitPortrait(graphics, 11, y, actor, slot);
        drawUnitStatBar(graphics, 120, y, actor, kindIndex);
        font.drawGlyph(graphics, 73 + kindIndex, 35, y, 4);
        font.drawNumber(graphics, Actor.unitStats[kindIndex][6], 153, y, 4);
    }

    /**
     * Three adjacent cells in green, yellow and red show unitStats columns 2, 3 and 4. Each cell
     * is glyphWidth + 1 pixels wide.
     */
    private void drawUnitStatBar(Graphics graphics, int x, int y, Actor actor, int kindIndex) {
        graphics.setColor(65280);
        graphics.fillRect(x, y - 1, font.glyphWidth + 1, 12);
        graphics.setColor(16776960);
        graphics.fillRect(x + font.glyphWidth + 1, y - 1, font.glyphWidth + 1, 12);
        graphics.setColor(16711680);
        graphics.fillRect(x + 2 * font.glyphWidth + 2, y - 1, font.glyphWidth + 1, 12);
        font.drawNumber(graphics, Actor.unitStats[kindIndex][2], x + 1, y, 4);
        font.drawNumber(graphics, Actor.unitStats[kindIndex][3], 1 + x + 1 + font.glyphWidth, y, 4);
        font.drawNumber(graphics, Actor.unitStats[kindIndex][4], 2 + x + 1 + 2 * font.glyphWidth, y, 4);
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

        graphics.fillRect(x, y - 1, font.glyphWidth + 2, 12);
        font.drawNumber(graphics, Actor.unitStats[kindIndex][statIndex], x + 1, y, 4);
    }

    private void drawUnitPortrait(Graphics graphics, int x, int y, Actor actor, int slot) {
        int kindIndex = actor.stats[slot][0];
        // A zero in column 1 draws glyph 67 instead of the unit's count. The icon image index is
        // 16 plus column 0.
        if (Actor.unitStats[kindIndex][1] == 0) {
            font.drawGlyph(graphics, 67, x, y, 4);
        } else {
            font.drawNumber(graphics, actor.stats[slot][1], x, y, 4);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(images[16 + Actor.unitStats[kindIndex][0]], x + font.glyphWidth + 2, y, 20);
    }

        private void drawMenuForUnit(Graphics graphics, Menu menu, Actor unit, int x, int y, boolean flag) {
            drawHandPanel(graphics, menu, unit, x, y, menu.width, menu.height, flag);
        }
}
