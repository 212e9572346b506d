import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
    public static GameScreen instance;
    public static long clock;
    public int cursorX;
    public int cursorY;
    public int selectedIndex2;
    public int cursorState;
    public int hoverIndex;
    public boolean paused2 = false;
    public int selection2 = -1;
    public int level2 = -1;
    public int animFrame2 = 0;
    public int modeFlags = 1;
    public int flags3 = 0;
    public int mode;
    public int turnCount;
    public int maxEnergy = 100;
    public long lastTick2;
    public int state;
    private long[][] levelTable;
    public Image[] images;
    public int frame;
    public Image[] buffers = new Image[2];
    public Graphics[] backBuffers = new Graphics[2];
    public int bufferIndex;
    public int[] buffer = new int[1024];
    public int viewX;
    public int animPhase;
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48};
    public short flags2;
    public Level[] levels;
    public int activeSide;
    public int activeLevel;
    public int offsetX;
    public int mapHeight;
    public int mapWidth;
    public int dirty;
    public byte cellWidth;
    public byte cellHeight;
    public int camX;
    public int camY;
    public int mark;
    public short bonusFlag = 0;
    public byte blink = 0;
    public byte blinkDir = 1;
    public boolean hasOpeningRule;
    public byte centerX;
    public byte centerY;
    public long lastBlink = 0L;
    public byte[][][] tileData;
    public byte[][] cellTypes;
    public byte[][] cache;
    public byte[][] dirty2;
    public long[][] actors = new long[64][18];
    public int actorCount;
    public int frameSpeed = 10;
    public int targetX;
    public int targetY;
    public int anchorX;
    public int anchorY;
    /**
     * Ping-pong frame order for the cursor animation.
     */
    public static final int[] frameCycle = {0, 1, 2, 1};
    public boolean showExtra = false;
    public int extraFrame = 0;
    public byte mode2 = 1;
    public int halfCellWidth;
    public int halfCellHeight;
    public int animFrame = 0;
    public Actor[] units = null;
    public int unitCount;
    public int[][] lines = new int[15][];
    public int pathEnd = -1;
    public FontRenderer font;
    public boolean campaign;
    public static final int[] radii = {128, 224, 320};
    /**
     * Squared radii (16384, 50176, 102400) let distanceSq be compared without a square root.
     */
    public static final int[] radiiSq = {radii[0] * radii[0], radii[1] * radii[1], radii[2] * radii[2]};
    public static final int[] rangeColors = {65280, 16776960, 16711680};
    public static final int[] unitSizes = {4, 4, 4, 4, 2, 5, 7, 6};
    public static final int[] spriteIds = {7, 39, 57, 28, 85, 86, 76, 87};
    public short[][][] frameRects = new short[dataFiles.length][][];
    public int[][] effects = new int[26][8];
    public int effectCount;
    public int lineCount;
    public int[][] activeTimers = new int[3][6];
    public static final byte[] offsets = {3, 9, 15, 21, 27};
    private boolean hudVisible;
    private boolean isRightSide;
    private boolean infoVisible;
    private boolean arrowVisible;
    private int helpMode;
    public boolean dirtyFlag;
    public int selectedBlock = -1;
    public int chainLength = 0;

    private void drawCell(int x, int y, int drawX, int drawY) {
        Graphics g;
        (g = this.backBuffers[this.bufferIndex]).clipRect(drawX, drawY, 32, 32);
        // Same clip-and-shift technique as drawSprite. The 32x32 clip exposes one tile of the tile
        // sheet chosen by tileData[x][y][0] + 24.
        g.drawImage(this.images[this.tileData[x][y][0] + 24], drawX - this.pixelX(x, y), drawY - this.pixelY(x, y), 0);
        // Resets the clip to the full 240x320 screen so later drawing is not confined to this
        // cell.
        g.setClip(0, 0, 240, 320);
        if (this.cache[x][y] > -1 && this.activeSide == this.activeLevel) {
            // Blends the 32x32 buffer (1024 ints, with alpha) over cells that have a cache entry.
            g.drawRGB(this.buffer, 0, 32, drawX, drawY, 32, 32, true);
            g.setColor(65280);
            // Borders are drawn only where the neighbour has no cache entry, so only the outer
            // edge of a block of cached cells gets an outline.
            if (this.getCachedState(x - 1, y) == -1) {
                g.drawLine(drawX, drawY, drawX, drawY + this.cellHeight - 1);
            }

            if (this.getCachedState(x + 1, y) == -1) {
                g.drawLine(drawX + this.cellWidth - 1, drawY, drawX + this.cellWidth - 1, drawY + this.cellHeight - 1);
            }

            if (this.getCachedState(x, y - 1) == -1) {
                g.drawLine(drawX, drawY, drawX + this.cellWidth - 1, drawY);
            }

            if (this.getCachedState(x, y + 1) == -1) {
                g.drawLine(drawX, drawY + this.cellHeight - 1, drawX + this.cellWidth - 1, drawY + this.cellHeight - 1);
            }
        }

    }

    // Redraw a rectangular region of the back buffer.
    private void redrawRegion(int x, int y, int w, int h) {
        this.backBuffers[this.bufferIndex].setClip(0, 0, 240, 320);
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
        int dx = this.viewX - this.camX;
        int dy = this.animPhase - this.camY;
        if (dx != 0) {
            int x = this.camX;
            if (dx < 0) {
                // Negative dx means the camera moved right, so the exposed strip is at the right
                // edge. Example: viewX 100 and camX 110 give dx -10 and x = 110 + 240 - 10 = 340,
                // so pixels 340..350 are repainted. For positive dx the strip starts at camX.
                x = this.camX + 240 + dx;
            }

            // The +1 covers the partial tile when the strip or the screen edge does not fall on a
            // 32-pixel boundary.
            this.redrawRegion(this.pixelToTileX(x), this.pixelToTileY(this.camY), this.pixelToTileX(x + Math.abs(dx)) - this.pixelToTileX(x) + 1, this.pixelToTileY(this.camY + 320) + 1);
        }

        if (dy != 0) {
            int y = this.camY;
            if (dy < 0) {
                y = this.camY + 320 + dy;
            }

            this.redrawRegion(this.pixelToTileX(this.camX), this.pixelToTileY(y), this.pixelToTileX(this.camX + 240) + 1, this.pixelToTileY(y + Math.abs(dy)) - this.pixelToTileY(y) + 1);
        }

    }

    // Redraw every tile marked in the dirty map and clear its mark.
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
                if (this.dirty2[col][row] != -1) {
                    if (col >= firstCol && col < endCol && row >= firstRow && row < endRow) {
                        this.backBuffers[this.bufferIndex].clipRect(firstCol, firstRow, 32, 32);
                    }

                    this.backBuffers[this.bufferIndex].drawImage(this.images[this.tileData[col][row][0] + 24], (col << 4) - this.pixelX(col, row), (row << 4) - this.pixelY(col, row), 0);
                    // -1 marks a tile as clean, so it is not redrawn on the next flush.
                    this.dirty2[col][row] = -1;
                }
            }
        }

        this.backBuffers[this.bufferIndex].setClip(0, 0, 240, 320);
        this.dirtyFlag = false;
    }

    private void saveViewport() {
        // Redraws 8 x 11 tiles, enough to cover 240 / 32 = 7.5 columns and 320 / 32 = 10 rows plus
        // a partly visible tile.
        this.redrawRegion(this.pixelToTileX(this.camX), this.pixelToTileY(this.camY), 8, 11);
        this.viewX = this.camX;
        this.animPhase = this.camY;
    }

    private void drawUnit(Graphics g, Actor actor) {
        Level level = this.levels[this.activeSide];
        int x = actor.x - this.camX;
        int y = actor.y - this.camY;
        int pathOffset = 0;
        int kind = actor.kind;
        int shadowOffset = 0;
        if (actor.state == 60) {
            g.setClip(0, 0, 240, 320);
            if (actor.kind == 6) {
                // For kind 6, the image index steps down as timer falls. Example: timer 8 draws
                // images[48].
                g.drawImage(this.images[51 - actor.timer / 4 - 1], actor.x - this.camX, actor.y - this.camY, 20);
            }
        } else {
            // Units at altitude 2 are lifted 7 pixels. For typeId 2 the shadow is moved instead of
            // the sprite.
            if (actor.altitude == 2) {
                if (actor.typeId != 2) {
                    y -= 7;
                } else {
                    shadowOffset = -7;
                }
            }

            if (actor.altitude != 0) {
                g.setClip(0, 0, 240, 320);
                // Anchor 36 is BOTTOM|LEFT. The shadow's bottom sits two cell heights below the
                // unit.
                g.drawImage(this.images[88], x + 3, y + this.cellHeight * 2 + shadowOffset, 36);
            }

            Actor unitA = null;
            if (level.selected >= 0) {
                unitA = this.units[level.selected];
            }

            if (actor == unitA) {
                Graphics gtmp;
                int ctmp;
                // The selection ellipse is blue for category 1 and red for every other category.
                if (this.levels[unitA.typeId].category == 1) {
                    gtmp = g;
                    ctmp = 255;
                } else {
                    gtmp = g;
                    ctmp = 16711680;
                }

                gtmp.setColor(ctmp);
                g.drawArc(x + 1, y + this.cellHeight * actor.size / 2 - 2 * (actor.size - 1) - 6, this.cellWidth * actor.size - 2, this.cellHeight * actor.size / 2 + 6, 0, 360);
            }

            int clipHeight = 32;
            if (actor.altitude == 0) {
                int tileX = actor.x / 32;
                int tileY = actor.y / 32;
                // Picks the tile under the unit's sprite rather than its top-left corner. Example:
                // x 50 gives tileX 1, 50 % 32 = 18, 18 / 16 = 1, so tile 2 is used.
                int subX = Math.abs(actor.x % 32 / 16);
                int subY = Math.abs(actor.y % 32 / 16);
                int terrain = Math.abs(this.tileData[tileX + subX][tileY + subY][1]);
                // Units standing in shallow terrain are drawn cut off at the bottom.
                if (this.tileData[tileX + subX][tileY + subY][0] == 0 && terrain >= 0 && terrain <= 6) {
                    // Clips the sprite 23 pixels below its draw origin so its feet disappear into
                    // this terrain.
                    clipHeight = 23;
                }

                this.drawClippedSprite(g, x, y, unitSizes[kind], actor.frameIndex(), clipHeight);
            } else {
                this.drawSprite(g, x, y, unitSizes[kind], actor.frameIndex());
            }

            GameScreen screen;
            Graphics gfx;
            int drawX;
            int drawY;
            int category;
            int pose;
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                    gfx = g;
                    drawX = x;
                    drawY = y;
                    category = unitSizes[kind];
                    pose = actor.frameIndex() + Actor.frameBase[actor.kind];
                    screen = this;
                    screen.drawSprite(gfx, drawX, drawY, category, pose);
                    break;
                case 4:
                    // Kind 4 in state 40 blinks: it is hidden every other 200 ms. Otherwise it
                    // falls through and draws like kinds 5 and 7.
                    if (actor.state == 40 && this.clock / 200L % 2L == 0L) {
                        break;
                    }
                case 5:
                case 7:
                    gfx = g;
                    drawX = x;
                    drawY = y;
                    category = unitSizes[kind];
                    pose = actor.spriteFrame();
                    screen = this;
                    screen.drawSprite(gfx, drawX, drawY, category, pose);
            }

            if (this.levels[actor.typeId].category == 1) {
                if (actor.altitude == 0) {
                    this.drawClippedSprite(g, x, y, unitSizes[actor.kind], actor.altFrame(), clipHeight);
                }
                screen = this;
                gfx = g;
                drawX = x;
                drawY = y;
                category = unitSizes[actor.kind];
                pose = actor.altFrame();
                screen.drawSprite(gfx, drawX, drawY, category, pose);
            } else if (this.levels[actor.typeId].category == 2) {
                screen = this;
                gfx = g;
                drawX = x;
                drawY = y;
                category = unitSizes[actor.kind];
                pose = actor.altFrame() + 8;
                screen.drawSprite(gfx, drawX, drawY, category, pose);
            }

            int state;
            if ((state = actor.state) == 10 || state == 200 || state == 140) {
                int shotX = actor.shotX - this.camX;
                int shotY = actor.shotY - this.camY;
                if (actor.marked) {
                    switch (kind) {
                        case 0:
                        case 2:
                            g.setClip(0, 0, 240, 320);
                            g.setColor(16776960);
                            g.fillRect(shotX, shotY, 2, 2);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            this.drawSprite(g, x, y, unitSizes[actor.kind], actor.hitFrame());
                        default:
                    }
                }

                g.setClip(0, 0, 240, 320);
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

            g.setClip(0, 0, 240, 320);
            if (actor.marker == 0) {
                g.drawImage(this.images[38], actor.x - this.camX + 2, actor.y - this.camY + 2, 0);
            }

            if (actor == unitA) {
                // Offsets path markers to the centre of the unit's footprint, which is wider for
                // units of size greater than 1.
                pathOffset = this.halfCellWidth + this.halfCellWidth * (actor.size - 1);
                if (this.bonusFlag == 0 && (this.campaign || this.activeSide != 1)) {
                    for(int step = this.pathEnd - 1; step >= 0; --step) {
                        if (step == 0) {
                            if (unitA != null) {
                                // Step 0 shows the unit's marker minus the cellTypes value of that
                                // cell. The other steps show a plain path image.
                                this.font.drawValue(g, unitA.marker - this.cellTypes[this.lines[step][0]][this.lines[step][1]], this.lines[step][0] * this.cellWidth - this.camX + pathOffset, this.lines[step][1] * this.cellHeight - this.camY + pathOffset - 4, 1);
                            }
                        } else {
                            g.drawImage(this.images[37], this.lines[step][0] * this.cellWidth - this.camX + pathOffset, this.lines[step][1] * this.cellHeight - this.camY + pathOffset, 3);
                        }
                    }
                }
            }

        }
    }

    private void swapBuffers() {
        int dx = this.viewX - this.camX;
        int dy = this.animPhase - this.camY;
        if (dx != 0 || dy != 0) {
            final int nextBuffer = (this.bufferIndex + 1) % 2;
            this.backBuffers[nextBuffer].setClip(0, 0, 240, 320);
            // Two back buffers let the old frame be copied shifted by (dx, dy) into the other
            // buffer, so an image is never drawn onto itself. Only the strip uncovered by the
            // shift is repainted afterwards.
            this.backBuffers[nextBuffer].drawImage(this.buffers[this.bufferIndex], dx, dy, 0);
            this.bufferIndex = nextBuffer;
            this.scrollView();
            // viewX and animPhase record the camera position the buffer was last rendered for. If
            // they are not updated, the next swap shifts the buffer again.
            this.viewX = this.camX;
            this.animPhase = this.camY;
        }

        if (this.dirtyFlag) {
            this.flushDirtyTiles();
        }

    }

    private void paintMap(Graphics g) {
        Level level = this.levels[this.activeSide];
        g.drawImage(this.buffers[this.bufferIndex], 0, 0, 0);

        g.setColor(251, 255, 189);

        for(int k = 0; k < this.lineCount; ++k) {
            if (this.activeTimers[k][4] == 1) {
                int strokes = 4;
                // Draws 4 or 5 strokes. offsets holds 5 row offsets 6 pixels apart, so no more
                // than 5 are available.
                if (this.activeTimers[k][5] == 1) {
                    strokes = 5;
                }

                int startX = tileToPixelX(this.activeTimers[k][0]) - this.camX;
                int endX = tileToPixelX(this.activeTimers[k][1]) - this.camX;
                int lineY = tileToPixelY(this.activeTimers[k][2]) - this.camY;
                for(int n = 0; n < strokes; ++n) {
                    g.drawLine(startX + 10, lineY + offsets[n], endX + 21, lineY + offsets[n]);
                }
            }
        }

        if (this.hasOpeningRule) {
            this.drawSprite(g, tileToPixelX(this.centerX) - this.camX, tileToPixelY(this.centerY) - this.camY, 1, 40);
        }

        for(int i = 0; i < this.effectCount; ++i) {
            if (this.effects[i][0] != 16) {
                this.drawSprite(g, tileToPixelX(this.effects[i][1]) - this.camX, tileToPixelY(this.effects[i][2]) - this.camY, this.effects[i][5], this.effects[i][6]);
            }
        }

        // Actors with state 2 are skipped here and drawn near the end of paintMap, above units and
        // cursor.
        for(int i = 0; i < this.actorCount; ++i) {
            int actorX = (int)this.actors[i][0];
            int actorY = (int)this.actors[i][1];
            long state2 = this.actors[i][2];
            if (state2 != 2L) {
                this.drawSprite(g, actorX - this.camX, actorY - this.camY, 1, (int)this.actors[i][17]);
            }

            this.drawActor(g, i);

            // drawActor may change the actor's state. If it changed, the sprite is drawn again on
            // top of what drawActor painted.
            if (state2 != this.actors[i][2]) {
                this.drawSprite(g, actorX - this.camX, actorY - this.camY, 1, (int)this.actors[i][17]);
            }
        }

        // Drawing order sets depth: ground units, then the selected unit, then altitude-2 units,
        // then status overlays.
        for(int i = this.unitCount - 1; i >= 0; --i) {
            Actor unitb;
            if ((unitb = this.units[i]).state != 70 && unitb.altitude != 2 && i != level.selected) {
                this.drawUnit(g, unitb);
            }
        }

        Actor unitA;
        if (level.selected >= 0 && (unitA = this.units[level.selected]).state != 60 && unitA.state != 70) {
            this.drawUnit(g, unitA);
        }

        for(int i = this.unitCount - 1; i >= 0; --i) {
            Actor unitb;
            if ((unitb = this.units[i]).state != 70 && unitb.altitude == 2 && i != level.selected) {
                this.drawUnit(g, unitb);
            }
        }

        g.setClip(0, 0, 240, 320);

        for(int i = this.unitCount - 1; i >= 0; --i) {
            Actor unitb;
            if ((unitb = this.units[i]).state != 60 && unitb.state != 70) {
                this.drawUnitStatus(g, unitb);
            }
        }

        int checkpoint;
        Actor currentUnit;
        // Bit 128 of flags2 turns on the range rings around the checkpoint unit.
        if (((this.flags2 & 128) != 0) && activeSide == activeLevel && (checkpoint = this.getCheckpoint()) >= 0 && (currentUnit = this.units[checkpoint]).state != 70) {
            Level currentLevel = this.levels[this.units[checkpoint].typeId].group();
            g.setColor(16711680);
            // For a single-cell unit radiusB is minus half a cell, and for a larger unit it is
            // zero. Example: r 128 and radiusB -16 give a diameter of 224.
            int radiusB = this.halfCellWidth - this.cellWidth;
            int baseX = currentUnit.x - this.camX + this.halfCellWidth;
            int baseY = currentUnit.y - this.camY + this.halfCellHeight;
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
                            int unitX = unitb.x - this.camX;
                            int unitY = unitb.y - this.camY;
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

            g.setClip(0, 0, 240, 320);
            for(int rangeIndex = 0; rangeIndex < 3; ++rangeIndex) {
                int circleR;
                int circleD = (circleR = radii[rangeIndex]) + circleR + radiusB + radiusB;
                g.setColor(rangeColors[rangeIndex]);
                g.drawArc(baseX - radii[rangeIndex] - radiusB, baseY - radii[rangeIndex] - radiusB, circleD, circleD, 0, 360);
            }
        }

        if (this.hasOpeningRule && this.unitIndexAt(this.centerX, this.centerY) == -1) {
            this.drawSprite(g, tileToPixelX(this.centerX) - this.camX, tileToPixelY(this.centerY) - this.camY + 1 * this.blink - 5, 1, 40 + this.blink);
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
        g.setClip(0, 0, 240, 320);
        int selected = this.levels[this.activeSide].selected;
        if (this.activeSide == this.activeLevel || this.mode2 == 2) {
            int cursorScreenX = this.targetX - this.camX;
            int cursorScreenY = this.targetY - this.camY;
            GameScreen screen;
            Graphics gfx;
            int drawX;
            int drawY;
            int category;
            int pose;
            switch (this.mode2) {
                case 0:
                    break;
                case 1:
                default:
                    screen = this;
                    gfx = g;
                    drawX = cursorScreenX;
                    drawY = cursorScreenY;
                    category = 1;
                    // frameCycle 0, 1, 2, 1 ping-pongs the cursor pose every 150 ms, a 600 ms
                    // loop.
                    pose = 17 + frameCycle[(int)(this.clock / 150L % (long)frameCycle.length)];
                    screen.drawSprite(gfx, drawX, drawY, category, pose);
                    break;
                case 2:
                    this.drawSelection(g, cursorScreenX, cursorScreenY, this.extraFrame);
                    if (this.showExtra) {
                        screen = this;
                        gfx = g;
                        drawX = cursorScreenX;
                        drawY = cursorScreenY;
                        category = 1;
                        // Alternates poses 15 and 16 every 350 ms.
                        pose = 15 + (int)(this.clock / 350L % 2L);
                        screen.drawSprite(gfx, drawX, drawY, category, pose);
                    }
                    break;
                case 3:
                    screen = this;
                    gfx = g;
                    drawX = cursorScreenX;
                    drawY = cursorScreenY;
                    category = 1;
                    pose = 12 + this.animFrame;
                    screen.drawSprite(gfx, drawX, drawY, category, pose);
            }
        }

        if (this.mode2 != 0 && selected >= 0 && this.units[selected].size > 1) {
            g.setClip(0, 0, 240, 320);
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

        for(int i = 0; i < this.actorCount; ++i) {
            int actorX = (int)this.actors[i][0];
            int actorY = (int)this.actors[i][1];
            if (this.actors[i][2] == 2L) {
                this.drawSprite(g, actorX - this.camX, actorY - this.camY, 1, (int)this.actors[i][17]);
            }
        }

        if (!this.hudVisible && this.arrowVisible) {
            this.drawRain(g);
        }
        if (!this.isRightSide && this.helpMode != 2) {
            this.drawDots(g);
        }
        if (!this.infoVisible) {
            this.drawFlyers(g);
        }
        if (this.state == 5 && this.selectedBlock >= 0 && this.activeSide == this.activeLevel) {
            g.setClip(0, 0, 240, 320);
            this.drawSprite(g, 202, 290, 0, 16);
            // Centres the chain length on x 216, beside the icon drawn at 202.
            this.font.drawValue(g, this.chainLength, 216 - this.font.textWidth(this.chainLength) / 2, 298, 4);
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
}
