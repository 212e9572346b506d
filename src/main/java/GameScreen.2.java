import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 240 x 320 canvas drawn through two back buffers. updateState and renderFrame share
 * the same state codes.
 */
public final class GameScreen extends FullCn implements Runnable {
    public static GameScreen instance;
    public static long currentTime;
    public int originX;
    public int originY;
    public int lastKey;
    public int keyState;
    public int heldKey;
    public boolean active;
    public int selection = -1;
    public int lastSelection = -1;
    public int menuIndex = 0;
    public int stage = 1;
    public int loadTotal;
    public int pendingState = -1;
    public int volume = 100;
    public long loadDeadline;
    public long stateTimeout;
    public int state;
    public int previousState;
    private long[][] resourceTable;
    public short resourceCount;
    public Image[] images;
    public int resourceIndex;
    public int frameCount;
    public int loadProgress = 1;
    public Graphics[] backBuffers = new Graphics[2];
    public int bufferIndex;
    public Level[] levels;
    public int currentIndex;
    public int focusIndex;
    public Menu mainMenu;
    public Menu gameMenu;
    public Menu settingsMenu;
    public Menu newGameMenu;
    public Menu helpMenu;
    public Menu soundMenu;
    public Menu confirmMenu;
    public Menu unitMenu;
    public Unit selectedUnit = null;
    public int resultValue;
    public byte mapColumns;
    public byte mapRows;
    public int scrollX;
    public int scrollY;
    public short overlayTimer = 0;
    public static final int[] LEVEL_COLORS = {16711680, 16776960, 10092288, 65280};
    public static final int[] THRESHOLD_COLORS = {16711680, 16776960, 65280};
    private int creditsImage;
    private int creditsHeight;
    private long creditsStartTime;
    private int creditsY;
    /**
     * 64 cells of 18 values each; resetField hard-codes both bounds, so they must change together.
     */
    public long[][] cellData = new long[64][18];
    public int cellCount;
    private int slotCount = 10;
    private int pointCount = 30;
    private int slotRange = 10;
    /**
     * Instance fields initialise in textual order, so slotCount and pointCount must stay declared
     * above these arrays; otherwise both are still 0 here and the arrays get no rows.
     */
    public int[][] slotPositions = new int[slotCount][2];
    public int[][] pointPositions = new int[pointCount][2];
    public int unitX;
    public int unitY;
    public int baseX;
    public int baseY;
    public byte gameSpeed = 1;
    public Unit[] units = null;
    public int unitCount;
    public int targetIndex = -1;
    public long messageTime;
    public int[][] events = new int[25][4];
    private int eventIndex;
    public FontRenderer font;
    public int rightSoftKey;
    public int leftSoftKey;
    public int[] progressColors = {16331018, 16738852, 16230959, 16570410, 16120629};
    public int loadingFrame = 0;
    public boolean redrawBackground;
    public boolean redrawMenu;
    private boolean rainDisabled;
    private boolean fogDisabled;
    private boolean rainActive;
    private boolean rainEnding;
    private long rainEndTime;
    private long nextRainTime;
    private long rainStepTime;
    private int rainIntensity;
    private boolean fogPeaked;
    private long fogEndTime;
    private long fogRestTime;
    private long nextFogStep;
    private int fogLevel;
    private int fogPhase;
    public boolean autoScrolled;
    public int inputMode = 0;
    public int keysPressed = 0;
    public int keysReleased = 0;

    // Draws the current state into the back buffer that is not on screen.
    private void renderFrame() {
        Graphics graphics = backBuffers[(bufferIndex + 1) % 2];
        // Every frame starts from the full 240 x 320 clip, and that screen size is fixed
        // throughout this class.
        graphics.setClip(0, 0, 240, 320);
        switch (state) {
            case 1:
                // Menu screens draw only when redrawMenu is set and clear it afterwards, so
                // anything that changes a menu must set it again or the buffer keeps its old
                // picture.
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    // The menu is centred and then moved 35 px down; a 100 x 80 menu lands at (70,
                    // 155).
                    drawMenu(graphics, mainMenu, (240 - mainMenu.width) / 2, (320 - mainMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 2:
            case 3:
            case 19:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(images[0], 120, 160, 3);
                if (state != 2) {
                    break;
                }
                graphics.setColor(0);
                // loadTotal must not be 0; loadProgress 30 of loadTotal 120 shows "25%" and a 30
                // px bar.
                graphics.drawString(loadProgress * 100 / loadTotal + "%", 107, 276, 0);
                graphics.drawRect(58, 250, 123, 7);
                graphics.setColor(187);
                graphics.fillRect(60, 252, 120 * loadProgress / loadTotal, 4);
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawTextBox(graphics, 115, 120, 160);
                break;
            case 5:
                drawMap(graphics);
                if (currentIndex == focusIndex) {
                    if (levels[currentIndex].status == 20) {
                        font.drawText(graphics, 53, 120, 320 - font.lineHeight, 1);
                    }
                } else {
                    font.drawText(graphics, 54, 120, 320 - font.lineHeight, 1);
                }
                break;
            case 6:
            case 7:
                graphics.drawImage(images[2], 0, 0, 0);
                drawTextPage(graphics, 3, 70, 234, 240, 1);
                break;
            case 11: {
                if (redrawBackground) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawScene(graphics, 0, 0, 240, 305);
                    redrawBackground = false;
                }
                // Full progress gives a 104 px bar, drawn as five one-pixel lines from y 316 up to
                // 312, one per progressColors entry.
                int barLength = loadProgress * 104 / loadTotal;
                // The clip is set back to the full screen so that a clip left by the drawing above
                // cannot cut what follows.
                graphics.setClip(0, 0, 240, 320);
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
                    drawMenu(graphics, newGameMenu, (240 - newGameMenu.width) / 2, (320 - newGameMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 22:
                if (redrawMenu) {
                    drawMap(graphics);
                    drawMenu(graphics, gameMenu, 18, 15, false);
                    redrawMenu = false;
                }
                break;
            case 24:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, settingsMenu, (240 - settingsMenu.width) / 2, (320 - settingsMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 25:
                graphics.drawImage(images[2], 0, 0, 0);
                drawDialog(graphics, 120, 160);
                graphics.setClip(0, 0, 240, 320);
                break;
            case 26:
                drawMap(graphics);
                drawTextBox(graphics, 114, 120, 160);
                break;
            case 28:
                drawMinimap(graphics, 10, 9 + originX, 8 + originY);
                // The minimap is scaled by 10 / mapColumns across and 10 / mapRows down, so the
                // 240 x 320 screen becomes 2400 / mapColumns by 3200 / mapRows; with 20 columns
                // the frame is 120 px wide. The - 1 allows for drawRect covering one pixel more
                // than its size, and neither count may be 0.
                graphics.setColor(16777215);
                // visible part of the map on the minimap
                graphics.drawRect(9 + originX + scrollX * 10 / mapColumns, 8 + originY + scrollY * 10 / mapRows,
                        2400 / mapColumns - 1, 3200 / mapRows - 1);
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
                drawScene(graphics, 0, 0, 240, 320);
                break;
            case 34: {
                // Rows use fixed y values, and rowY only keeps a running total; in both branches
                // it reaches 123, where the entry list starts at 15 px per entry.
                Unit unit = units[selectedUnitIndex()];
                drawFrame(graphics, 0, 0, 240, 320, true);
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
                if (unit.category == 0) {
                    typeText = 63;
                } else if (unit.category == 2) {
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
                font.drawNumber(graphics, unit.level, unit.level < 10 ? levelX + font.digitWidth : levelX, 57, 4);
                if (unit.category == 0) {
                    // The four 10 px boxes sit around the middle of the space up to x 229. Level s
                    // is drawn at barX + 80 - 20 * s, so level 1 is rightmost and level 4 sits at
                    // barX.
                    int barStart = levelX + font.digitWidth * 2 + 4;
                    int barX = barStart + (229 - barStart) / 2 - 40 + 5;
                    for (int step = 0; step < 4; step++) {
                        font.drawNumber(graphics, step + 1, barX + 80 - step * 20 - 20, 57, 4);
                    }
                    rowY += 15;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawLine(barStart, 57, barStart, 97);
                    // This also paints the unit's own level box black, and the next loop repaints
                    // it in colour. LEVEL_COLORS has four entries, so unit.level must be between 0
                    // and 4; at 0 every box stays black.
                    for (int step = 4; step >= unit.level; step--) {
                        graphics.setColor(0);
                        graphics.fillRect(barX + 80 - step * 20, 72, 10, 10);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 80 - step * 20, 72, 10, 10);
                    }
                    for (int step = unit.level; step >= 1; step--) {
                        graphics.setColor(LEVEL_COLORS[step - 1]);
                        graphics.fillRect(barX + 80 - step * 20, 72, 10, 10);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 80 - step * 20, 72, 10, 10);
                    }
                    rowY += 15;
                    for (int step = 0; step < 4; step++) {
                        // Values run left to right, so levelValues[kind][0] sits under the level 4
                        // box.
                        font.drawNumber(graphics, Unit.levelValues[unit.kind][step], barX + step * 20, 87, 4);
                    }
                } else {
                    int maxLevel = Unit.maxLevels[unit.kind];
                    int barStart = levelX + font.digitWidth * 2 + 4;
                    // Each step is 5 px wide and step s ends at barEnd - 5 * s, so step 1 is
                    // rightmost; the three labels mark maxLevel, levelThresholds[row][0] and
                    // levelThresholds[row][1] - 1.
                    int barEnd = barStart + (229 - barStart) / 2 + maxLevel * 5 / 2 + 2;
                    // Kinds outside category 0 index the threshold tables after the rows of
                    // levelValues, so kind must be at least levelValues.length.
                    int row = unit.kind - Unit.levelValues.length;
                    font.drawNumber(graphics, Unit.maxLevels[unit.kind], barEnd - Unit.maxLevels[unit.kind] * 5, 57, 4);
                    font.drawNumber(graphics, Unit.levelThresholds[row][0], barEnd - Unit.levelThresholds[row][0] * 5, 57,
                            4);
                    font.drawNumber(graphics, Unit.levelThresholds[row][1] - 1,
                            barEnd - (Unit.levelThresholds[row][1] - 1) * 5, 57, 4);
                    rowY += 15;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawLine(barStart, 57, barStart, 97);
                    for (int step = maxLevel; step >= 1; step--) {
                        int color;
                        if (step > unit.level) {
                            color = 0;
                        } else if (step > Unit.levelThresholds[row][0]) {
                            color = THRESHOLD_COLORS[2];
                        } else if (step > Unit.levelThresholds[row][1] - 1) {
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
                    font.drawNumber(graphics, Unit.thresholdValues[row][0], barEnd - Unit.maxLevels[unit.kind] * 5, 87, 4);
                    font.drawNumber(graphics, Unit.thresholdValues[row][1], barEnd - Unit.levelThresholds[row][0] * 5, 87,
                            4);
                    font.drawNumber(graphics, Unit.thresholdValues[row][2],
                            barEnd - (Unit.levelThresholds[row][1] - 1) * 5, 87, 4);
                }
                font.drawText(graphics, 61, 15, 87, 4);
                int countX = 15 + font.textWidth(61);
                // Right-aligned the same way as the level number.
                font.drawNumber(graphics, unit.count, unit.count < 10 ? countX + font.digitWidth : countX, 87, 4);
                rowY += 21;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawLine(13, 51, 227, 51);
                graphics.drawLine(13, 102, 227, 102);
                font.drawText(graphics, 68, 35, 108, 4);
                font.drawText(graphics, 69, 114, 108, 4);
                font.drawText(graphics, 70, 150, 108, 4);
                rowY += 15;
                int entries = unit.entryCount;
                for (int entry = 0; entry < entries; entry++) {
                    drawUnitEntry(graphics, unit, entry, rowY);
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
                    drawMenu(graphics, helpMenu, (240 - helpMenu.width) / 2, (320 - helpMenu.height) / 2 + 35, true);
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
                graphics.drawImage(images[creditsImage], 120, creditsY, 17);
                // The overlay is picked by stage: stages 5 to 9 use images[92], and 10 to 14 use
                // images[93].
                graphics.drawImage(images[92 + stage / 5 - 1], 0, 0, 20);
                break;
            case 45:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, soundMenu, (240 - soundMenu.width) / 2, (320 - soundMenu.height) / 2 + 35, true);
                    redrawMenu = false;
                }
                break;
            case 47:
                if (redrawMenu) {
                    drawMap(graphics);
                    drawUnitMenu(graphics, unitMenu, selectedUnit, 120 - unitMenu.width / 2, 30, false);
                    redrawMenu = false;
                }
                break;
            case 48:
                graphics.drawImage(images[2], 0, 0, 0);
                // blinking prompt
                if (currentTime / 400L % 2L != 0L) {
                    font.drawText(graphics, 0, 120, 320 - font.lineHeight - 3, 1);
                }
                break;
            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawEvent(graphics);
                break;
            case 51:
                if (redrawMenu) {
                    graphics.drawImage(images[2], 0, 0, 0);
                    drawMenu(graphics, confirmMenu, (240 - confirmMenu.width) / 2, (320 - confirmMenu.height) / 2 + 35, true);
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
                font.drawNumber(graphics, resultValue, 120 + labelWidth / 2 + 1, 160 - font.lineHeight / 2, 1);
                break;
            }
            default:
                break;
        }
        drawLeftSoftKey(graphics, leftSoftKey);
        drawRightSoftKey(graphics, rightSoftKey);
    }

    // Advances the logic of the current state by one frame.
    private void updateState() {
        // Both are halved every frame, so a bit set at position n is gone after n + 1 frames.
        keysPressed >>= 1;
        keysReleased >>= 1;
        switch (state) {
            case 2:
                loadingFrame = nextLoadingFrame(loadingFrame);
                return;
            case 3:
                if (stateTimeout < currentTime) {
                    changeState(48);
                }
                return;
            case 4:
                // Speed returns to 1 before the message state.
                gameSpeed = 1;
                changeState(52);
                return;
            case 5: {
                if (!rainDisabled) {
                    if (!rainActive) {
                        if (nextRainTime < currentTime) {
                            // A shower lasts 60 s plus random(60000) ms and starts thickening 10 s
                            // after it begins.
                            rainEndTime = currentTime + 60000L + random(60000);
                            nextRainTime = 0L;
                            rainStepTime = currentTime + 10000L;
                            rainIntensity = 1;
                            rainActive = true;
                        }
                    } else if (rainEndTime < currentTime && !rainEnding) {
                        rainEnding = true;
                        rainStepTime = currentTime;
                    }
                    // rainStepTime was just set to the current frame, so once the 10 s delay
                    // passes the intensity rises by 2 on every frame with a later clock: 1, 3, 5,
                    // 7, 9, 11.
                    if (rainActive && !rainEnding && rainIntensity < 10 && rainStepTime < currentTime) {
                        rainIntensity += 2;
                        rainStepTime = currentTime;
                    }
                    // Winding down takes one step of 2 every 4 s; once intensity is no longer
                    // above 0, the next shower is scheduled 120 s plus random(60000) ms later.
                    if (rainEnding && rainStepTime + 4000L < currentTime) {
                        if (rainIntensity > 0) {
                            rainIntensity -= 2;
                        } else {
                            nextRainTime = currentTime + 120000L + random(60000);
                            rainEnding = false;
                            rainActive = false;
                        }
                        rainStepTime = currentTime;
                    }
                    applyRain();
                }
                if (!fogDisabled) {
                    // Phase 0 thickens the fog, phase 1 waits for it to clear, and phase 2 rests
                    // before the next bank.
                    switch (fogPhase) {
                        case 0:
                            if (fogEndTime < currentTime) {
                                fogPhase = 1;
                                break;
                            }
                            // Fog thickens by 5 every 2100 ms plus random(500) until it reaches
                            // 120, which is 24 steps from 0; the step timer keeps running after
                            // the peak.
                            if (nextFogStep < currentTime) {
                                if (!fogPeaked) {
                                    if (fogLevel < 120) {
                                        fogLevel += 5;
                                    } else {
                                        fogPeaked = true;
                                    }
                                }
                                nextFogStep = currentTime + 2100L + random(500);
                            }
                            break;
                        case 1:
                            // Only an exact 0 ends phase 1, and nothing in this method lowers
                            // fogLevel.
                            if (fogLevel == 0) {
                                fogRestTime = currentTime + 40000L + random(60000);
                                fogPhase = 2;
                            }
                            break;
                        case 2:
                            if (fogRestTime < currentTime) {
                                // After a rest of 40 s plus random(60000) ms, the next bank lasts
                                // 30 s plus random(65000) ms.
                                fogEndTime = currentTime + 30000L + random(65000);
                                fogPeaked = false;
                                fogPhase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    applyFog();
                }
                Level level = levels[currentIndex];
                handleScroll(mapColumns);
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
                    if (level.status != 10 && level.status != 20) {
                        autoScrolled = false;
                    } else if (overlayTimer == 0 && inputMode == 3) {
                        // The view jumps once per stretch of status 10 or 20; autoScrolled is
                        // cleared as soon as the status, the overlay or the input mode rule it
                        // out, so the next stretch scrolls again.
                        if (!autoScrolled) {
                            autoScrolled = true;
                            int targetX = baseX;
                            int targetY = baseY;
                            // Focus goes to the level's unit while it has made fewer than two
                            // actions, and otherwise to the base.
                            if (level.unitIndex >= 0 && units[level.unitIndex].actionCount < 2) {
                                targetX = unitX;
                                targetY = unitY;
                            }
                            scrollTo(tileToScrollX(targetX), tileToScrollY(targetY));
                        }
                    } else {
                        autoScrolled = false;
                        targetIndex = -1;
                    }
                }
                updateUnits();
                return;
            }
            case 11:
                // Loads as many resources as fit before loadDeadline; currentTime is re-read after
                // each one, because the value taken at the start of the frame would never pass the
                // deadline inside the loop.
                while (currentTime < loadDeadline) {
                    // The last five entries of the resource table are never loaded by this loop;
                    // reaching them ends loading and moves on to state 33.
                    if (resourceIndex >= resourceCount - 5) {
                        changeState(33);
                        return;
                    }
                    // Progress is credited before loading, so a resource that throws still counts
                    // toward the bar.
                    loadProgress = (int) (loadProgress + resourceTable[resourceIndex][1]);
                    try {
                        loadResource(resourceIndex, 1);
                    } catch (Exception ignored) {
                        // a resource that fails to load is skipped
                    }
                    currentTime = System.currentTimeMillis();
                }
                return;
            case 19:
                changeState(2);
                return;
            case 26:
                changeState(5);
                return;
            case 28:
                handleScroll(heldKey);
                return;
            case 40:
            case 41:
                // During states 40 and 41, only events of type 3 or 4 update the units.
                if (events[eventIndex][2] != 3 && events[eventIndex][2] != 4) {
                    return;
                }
                for (int i = 0; i < unitCount; i++) {
                    units[i].refresh(false);
                    units[i].refresh(false);
                }
                updateUnits();
                return;
            case 44:
                // scrolls up by 10 pixels per second
                creditsY = (int) (320L - (currentTime - creditsStartTime) * 10L / 1000L);
                // Credits end only when the image's bottom edge has left the top; for example, a
                // 400 px image takes (320 + 400) / 10 = 72 s.
                if (creditsY <= -creditsHeight) {
                    finishCredits();
                }
                return;
            case 48:
                if (stateTimeout < currentTime) {
                    changeState(1);
                }
                return;
            case 52:
                // The message in state 52 closes 2 s after messageTime.
                if (currentTime - messageTime > 2000L) {
                    closeMessage();
                }
                return;
            default:
                return;
        }
    }

    private final void resetField() {
        cellCount = 0;
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 18; j++) {
                cellData[i][j] = 0L;
            }
        }
        for (int i = 0; i < pointCount; i++) {
            pointPositions[i][0] = 22 + random(20);
            pointPositions[i][1] = 28 + random(14);
        }
        // Exactly ten fixed slot positions are written, so slotPositions needs at least ten rows
        // whatever slotCount is.
        slotPositions[0][0] = 12;
        slotPositions[0][1] = 17;
        slotPositions[1][0] = 14;
        slotPositions[1][1] = 17;
        slotPositions[2][0] = 18;
        slotPositions[2][1] = 17;
        slotPositions[3][0] = 13;
        slotPositions[3][1] = 18;
        slotPositions[4][0] = 16;
        slotPositions[4][1] = 19;
        slotPositions[5][0] = 18;
        slotPositions[5][1] = 18;
        slotPositions[6][0] = 20;
        slotPositions[6][1] = 19;
        slotPositions[7][0] = 12;
        slotPositions[7][1] = 21;
        slotPositions[8][0] = 17;
        slotPositions[8][1] = 20;
        slotPositions[9][0] = 19;
        slotPositions[9][1] = 22;
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < slotCount; j++) {
                // This fills columns 7 to 16 of every cell, so 7 + slotCount must not exceed the
                // 18 columns of cellData, which means slotCount can be at most 11.
                cellData[i][7 + j] = random(slotRange);
            }
        }
    }
}
