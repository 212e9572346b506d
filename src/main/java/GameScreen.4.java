import com.hellomoto.fullscreen.FullCn;

public final class GameScreen extends FullCn implements Runnable {
    public static GameScreen instance;
    public static long clock;
    public int option;
    public int level;
    public int round;
    public boolean paused;
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int tick = 0;
    public int speed = 1;
    public int keyHighlight = -1;
    public int confirmHighlight = 100;
    public int backHighlight = 100;
    public Thread gameThread = null;
    public long lastTick;
    public int state;
    public int prevState;
    public int stateParam;
    public int stateStep;
    public short flags2;
    /**
     * This holds the key bits seen on the previous call. Comparing it with flags2 gives the
     * presses and releases.
     */
    public short previousFlags;
    public Level[] levels;
    public int currentSide;
    public int playerSide;
    public Menu leftPanel;
    public Menu leftButton;
    public int infoX;
    public int mapWidth;
    public int infoY;
    public int mapHeight;
    public int statusY;
    public byte cellWidth;
    public byte cellHeight;
    public int camX;
    public int camY;
    public short busyFlags = 0;
    public int frameCount;
    public static final int[] INITIAL_VALUES = {5, 2, 6, 6};
    private int defaultOption = 1;
    public int itemCount;
    public long idleTime = 0L;
    public int cursorX;
    public int cursorY;
    public byte focusMode = 1;
    public Actor[] actors = null;
    public int[][] menuTable = new int[25][4];
    private int menuRow;
    private int menuSelection;
    public FontRenderer font;
    public int softKeyAction;
    public boolean campaign;
    public boolean canSkip;
    /**
     * This is one index shared by stageCode, bonusCode2 and bonusCode1. It is reset to 0 whenever
     * a code completes or fails.
     */
    public int codeProgress;
    // key sequences recognised while in state 34
    public int[] stageCode = {1, 2, 2, 6, 10, 8};
    public int[] bonusCode2 = {2, 4, 6, 1, 8, 2};
    public int[] bonusCode1 = {6, 1, 6, 1, 4, 9, 6};
    public boolean autoPlay;
    public boolean autoWin;
    public boolean forceDrop;
    public int actorCursor = -1;

    // Handles newly pressed, released and held keys for the current state.
    private void handleKeys() {
        // The highlight is cleared whenever clock / 1000 is even, so with a clock in milliseconds
        // it is cleared during alternate seconds.
        if (clock / 1000L % 2L == 0L) {
            this.keyHighlight = -1;
        }

        if (this.previousFlags != this.flags2) {
            short pressed;
            // Only bits that changed and are now set count as pressed. For example, previous 32
            // and current 96 give (32 ^ 96) & 96 = 64, so only the back bit counts and the
            // still-held confirm bit does not.
            if (((pressed = (short)((this.previousFlags ^ this.flags2) & this.flags2)) & 64) != 0) {
                this.keyHighlight = this.backHighlight;
            }

            if ((pressed & 32) != 0) {
                this.keyHighlight = this.confirmHighlight;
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
                                this.levels[this.currentSide].keyPressed(this.flags2);
                                int phase = this.levels[this.currentSide].phase;
                                // Confirm, back, 256 and 512 are checked in that order, so when
                                // several are pressed at once only the first match acts.
                                if ((pressed & 32) != 0 && this.currentSide == this.playerSide && (phase == 10 || phase == 20) && this.busyFlags == 0) {
                                    nextState = 22;
                                    break;
                                }

                                if ((pressed & 64) != 0 && this.currentSide == this.playerSide) {
                                    switch(this.softKeyAction) {
                                        case 43:
                                            if (this.levels[this.currentSide].phase == 20 || this.levels[this.currentSide].phase == 10) {
                                                this.levels[this.currentSide].skipPhase();
                                            }
                                            break;
                                        case 44:
                                            if (this.levels[this.currentSide].phase == 10 || phase == 40) {
                                                // The returned index is used directly into actors,
                                                // so it must be a valid index.
                                                this.actorCursor = this.findNextValid(this.actorCursor - 1);
                                                this.focusMode = 2;
                                                this.levels[this.currentSide].moveCursorTo(this.actors[this.actorCursor].gridX, this.actors[this.actorCursor].gridY);
                                            }
                                            break;
                                        case 45:
                                            this.levels[this.currentSide].requestEnd = true;
                                            break;
                                        case 50:
                                            if (this.levels[this.currentSide].phase == 10 || phase == 20) {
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

                                if ((pressed & 256) != 0 && this.playerSide == this.currentSide) {
                                    nextState = 28;
                                    break;
                                }

                                // State 34 indexes actors with getCheckpoint(), so it is entered
                                // only when that index is non-negative.
                                if ((pressed & 512) != 0 && this.playerSide == this.currentSide && this.getCheckpoint() >= 0) {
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

                                this.idleTime = 0L;
                                this.vibrate2(pressed);
                                break handled;
                            case 11:
                                this.idleTime = 0L;
                                this.vibrate2(pressed);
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
                                this.idleTime = 0L;
                                this.vibrate2(pressed);
                                if ((pressed & 16) == 0 && (pressed & 32) == 0) {
                                    if ((pressed & 64) != 0) {
                                        this.resetSelection();
                                        // After back, a row of type 1 gets one more attempt at
                                        // entry (2, 1); otherwise the menu closes to state 5.
                                        if (this.menuTable[this.menuRow][0] != 1 || !this.trySelect(2, 1)) {
                                            nextState = 5;
                                            break;
                                        }

                                        this.applyEntry();
                                    }
                                    break handled;
                                }

                                if (this.trySelect(this.menuTable[this.menuRow][0], this.menuTable[this.menuRow][1])) {
                                    this.applyEntry();
                                    break handled;
                                }

                                // This is a fallback for when no selection is held. A row of type
                                // 1 then tries entry (2, 1) before the pending selection is
                                // applied.
                                if (this.menuSelection < 0 && this.menuTable[this.menuRow][0] == 1 && this.trySelect(2, 1)) {
                                    this.applyEntry();
                                    break handled;
                                }

                                this.applyPendingSelection();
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

                                this.idleTime = 0L;
                                this.vibrate2(pressed);
                                break handled;
                            case 34:
                                if ((pressed & 512) != 0 && this.playerSide == this.currentSide) {
                                    // This depends on getCheckpoint() still being non-negative, as
                                    // it was when state 34 was entered.
                                    Actor checkpoint = this.actors[this.getCheckpoint()];
                                    this.setPosition(checkpoint.posX, checkpoint.posY, this.cellWidth);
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
                                if (!this.campaign && this.codeProgress < this.stageCode.length && pressed == this.stageCode[this.codeProgress]) {
                                    ++this.codeProgress;
                                    // A completed stage code resets the stage and stays in state
                                    // 34, while a completed bonus code sets its bit on the current
                                    // level and returns to state 5.
                                    if (this.codeProgress == this.stageCode.length) {
                                        this.resetStage();
                                        this.codeProgress = 0;
                                    }
                                    break handled;
                                }

                                if (this.codeProgress < this.bonusCode2.length && pressed == this.bonusCode2[this.codeProgress]) {
                                    ++this.codeProgress;
                                    if (this.bonusCode2.length == this.codeProgress) {
                                        this.codeProgress = 0;
                                        this.levels[this.currentSide].bonusFlags |= 2;
                                        nextState = 5;
                                        break;
                                    }
                                    break handled;
                                }

                                if (this.codeProgress < this.bonusCode1.length && pressed == this.bonusCode1[this.codeProgress]) {
                                    ++this.codeProgress;
                                    if (this.bonusCode1.length == this.codeProgress) {
                                        this.codeProgress = 0;
                                        this.levels[this.currentSide].bonusFlags |= 1;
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
                                    this.font.scrollTo(0);
                                    nextState = 33;
                                    break;
                                }

                                if ((pressed & 64) != 0 || (pressed & 1024) != 0) {
                                    this.paused = true;
                                    nextState = 1;
                                    break;
                                }
                                break handled;
                            case 40:
                                this.idleTime = 0L;
                                this.vibrate2(pressed);
                                // When column 2 of the current row is 3, keys only reset the idle
                                // time and vibrate.
                                if (this.menuTable[this.menuRow][2] != 3) {
                                    if ((pressed & 16) != 0 || (pressed & 32) != 0) {
                                        if (this.trySelect(5, 0)) {
                                            this.applyEntry();
                                        } else if (this.canSkip) {
                                            this.paused = true;
                                            nextState = 1;
                                            break;
                                        } else {
                                            // forceDrop is set only on the confirm path. The back
                                            // path calls nextStep without it.
                                            this.forceDrop = true;
                                            this.nextStep();
                                        }
                                    } else if ((pressed & 64) != 0) {
                                        this.resetSelection();
                                        if (this.trySelect(5, 0)) {
                                            this.applyEntry();
                                        } else if (this.canSkip) {
                                            this.paused = true;
                                            nextState = 1;
                                            break;
                                        } else {
                                            this.nextStep();
                                        }
                                    }
                                }
                                break handled;
                            case 41:
                                // When column 2 of the current row is 4, these keys do not leave
                                // the state and only reset the idle time.
                                if (this.menuTable[this.menuRow][2] != 4 && ((pressed & 64) != 0 || (pressed & 32) != 0 || (pressed & 16) != 0)) {
                                    if (this.trySelect(3, this.defaultOption)) {
                                        this.applyEntry();
                                        break handled;
                                    }

                                    this.paused = true;
                                    nextState = 39;
                                    break;
                                }

                                this.idleTime = 0L;
                                this.vibrate2(pressed);
                                break handled;
                            case 42:
                                if ((pressed & 32) != 0) {
                                    if (this.campaign) {
                                        // With two sides, this flips 0 to 1 and 1 to 0.
                                        this.currentSide = (this.currentSide + 1) % 2;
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
                                    this.acceptResult();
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
                                this.idleTime = 0L;
                                this.vibrate2(pressed);
                                if ((pressed & 16) != 0 || (pressed & 32) != 0) {
                                    if (this.trySelect(0, 0)) {
                                        this.applyEntry();
                                        break handled;
                                    }

                                    this.resetState();
                                    break handled;
                                }

                                if ((pressed & 64) != 0) {
                                    this.resetSelection();
                                    this.resetState();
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
            // and autoplay flags untouched.
            if (((released = (short)((byte)((this.previousFlags ^ this.flags2) & this.previousFlags))) & 64) != 0 || (released & 32) != 0) {
                this.keyHighlight = -1;
            }

            if (released != 0) {
                // Any qualifying release turns on both autoWin and autoPlay, whatever the state.
                this.autoWin = true;
                this.autoPlay = true;
                switch(this.state) {
                    // Only state 5 passes releases on to the level.
                    case 5:
                        this.levels[this.currentSide].keyReleased(this.flags2);
                }
            }

            // This must run after both press and release handling, so the next call compares
            // against this call's keys. Skipping it would report the same press again on every
            // call.
            this.previousFlags = this.flags2;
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
                    this.vibrate2(this.flags2);
                    break;
                case 28:
                    // Left takes priority over right, and up over down, when both are held. The
                    // camera moves 10 per call.
                    if ((this.flags2 & 1) != 0) {
                        this.camX -= 10;
                    } else if ((this.flags2 & 2) != 0) {
                        this.camX += 10;
                    }

                    if ((this.flags2 & 4) != 0) {
                        this.camY -= 10;
                    } else if ((this.flags2 & 8) != 0) {
                        this.camY += 10;
                    }

                    // The camera is clamped before the cursor is derived from it, so the cursor
                    // never points outside the clamped view.
                    this.camX = this.clampCamX(this.camX);
                    this.camY = this.clampCamY(this.camY);
                    // Shift binds looser than minus, so the offset is (240 - cellWidth) >> 1. With
                    // cellWidth 16 that is 112. Converting to a tile and back snaps the cursor to
                    // a tile edge.
                    this.cursorX = this.tileToPixelX(this.pixelToTileX(this.camX + (240 - this.cellWidth >> 1)));
                    this.cursorY = this.tileToPixelY(this.pixelToTileY(this.camY + (320 - this.cellHeight >> 1)));
                    // The offsets are recomputed after the camera and cursor change so they match
                    // the new position.
                    this.computeOffsets();
            }
        }

    }

}
