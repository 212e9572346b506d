import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {

   public static GameScreen instance;
   public static Random random = new Random(System.currentTimeMillis());
   public static long clock;
   public int currentScreen;
   public int prevState;
   public int menuIndex;
   public int menuScroll;
   public boolean gameOver;
   public int selectedIndex = -1;
   public int selectedIndex2 = -1;
   public int stage = 0;
   public int chapter = 1;
   public int difficulty = 0;
   public int frameCount;
   public Thread thread = null;
   public long lastTick;
   public long lastTick2;
   public int frameDelay;
   public Image[] images;
   public int progress;
   public int flags;
   public boolean helpEnabled = true;
   public boolean showHints = true;
   public Image[] buffers = new Image[2];
   public int[] buffer = new int[1024];
   public int keyPressed;
   public int[] keyCodes = new int[]{52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48};
   public int[] keyMasks = new int[]{1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
   public short flags2;
   public Level[] levels;
   public int activeSide;
   public int activeLevel;
   public Menu leftButton;
   public Menu helpMenu2;
   public int offsetX;
   public int offsetY;
   public int viewWidth;
   public int viewHeight;
   public Image miniMapImage;
   public int mapHeight;
   public int mapWidth;
   public int mapLayer;
   public byte cellWidth;
   public byte cellHeight;
   public int camX;
   public int camY;
   private int stepId = 1;
   public boolean hasOpeningRule;
   public byte markerX;
   public byte markerY;
   public byte[][] cellTypes;
   public boolean dirtyMap = true;
   public byte[][] cache;
   public int cursorX;
   public int cursorY;
   public byte mode2 = 1;
   public int animFrame = 0;
   public Actor[] units = null;
   public int unitCount;
   public int unitSlots;
   public int[][] lines = new int[15][];
   public int pathEnd = -1;
   public Vector messages = new Vector(10);
   public int entryCount;
   public int[][] menuTable = new int[25][4];
   private int currentEntry;
   private int savedEntry;
   public byte phase = 0;
   public long phaseStart;
   public boolean waitingForTarget;
   public Actor hud;
   public static final int[] chapterTextBase = {143, 165, 177, 184, 190, 196, 207, 211, 216, 217};
   public FontRenderer font;
   public int leftSoftKey;
   public int rightSoftKey;
   public boolean campaign;
   public boolean exitToMenu;
   public int[][] effects = new int[26][8];
   public int effectCount;
   public boolean forceDrop;
   public static final int[] scoreTable = {2000, 2, 2, 4, 1000, 2, 2, 4, 5, 6, 2, 5, 4, 1000};
   public int hoverUnit = -1;
   public int targetUnit = -1;
   public int targetCount = 0;
   public int cursorAction = 0;

   // Follows the neighbour with the highest remaining value and records each step in lines.
   private boolean tracePath(int[] node) {
      byte best = -1;
      int bestDir = 0;
      byte current = cellTypes[node[0]][node[1]];
      // Only the even-indexed entries of Actor.directions are tried, here and in computeDistances.
      for (int dir = Actor.directions.length - 2; dir >= 0; dir -= 2) {
         int nx = node[0] + Actor.directions[dir][0];
         int ny = node[1] + Actor.directions[dir][1];
         // The walk moves only to a strictly higher value, so it climbs and must end at a cell
         // with no higher neighbour.
         if (isInside(nx, ny) && cellTypes[nx][ny] > best && cellTypes[nx][ny] > current) {
            best = cellTypes[nx][ny];
            bestDir = dir;
         }
      }
      if (best != -1) {
         pathEnd++;
         lines[pathEnd][0] = node[0] + Actor.directions[bestDir][0];
         lines[pathEnd][1] = node[1] + Actor.directions[bestDir][1];
         lines[pathEnd][2] = best;
         return tracePath(lines[pathEnd]);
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
      for (int n = messages.size() - 1; n >= 0; n--) {
         ((int[]) messages.elementAt(n))[2] = 1;
      }
      int[] start = obtainNode(messages, 3);
      start[0] = startX;
      start[1] = startY;
      dirtyMap = false;
      cellTypes[startX][startY] = (byte) actor.movePoints;
      for (int dx = actor.size - 1; dx >= 0; dx--) {
         for (int dy = actor.size - 1; dy >= 0; dy--) {
            cache[startX + dx][startY + dy] = (byte) actor.movePoints;
         }
      }
      int changes;
      // Relaxation repeats until a full pass changes no cell. A cell's value only ever rises and
      // is capped by movePoints, so the loop ends. Nodes added during a pass go to the end of the
      // vector, past the current index, and are scanned on the next pass.
      do {
         changes = 0;
         for (int n = messages.size() - 1; n >= 0; n--) {
            int[] node = (int[]) messages.elementAt(n);
            // Only pending nodes expand. A node that improved no neighbour is marked finished and
            // becomes reusable.
            if (node[2] != 1) {
               boolean expanded = false;
               for (int dir = Actor.directions.length - 2; dir >= 0; dir -= 2) {
                  int nx = node[0] + Actor.directions[dir][0];
                  int ny = node[1] + Actor.directions[dir][1];
                  if (isInside(nx, ny)) {
                     int remaining = cellTypes[node[0]][node[1]] - stepCost(actor, nx, ny);
                     // A cell is written when it is unvisited (-1) or when it is now reached with
                     // more points left. A negative remainder means the step costs more than is
                     // left, so that cell is not reached from here.
                     if ((cellTypes[nx][ny] == -1 || cellTypes[nx][ny] < remaining) && remaining >= 0) {
                        changes++;
                        expanded = true;
                        cellTypes[nx][ny] = (byte) remaining;
                        for (int dx = actor.size - 1; dx >= 0; dx--) {
                           for (int dy = actor.size - 1; dy >= 0; dy--) {
                              cache[nx + dx][ny + dy] = (byte) actor.movePoints;
                           }
                        }
                        int[] next = obtainNode(messages, 3);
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
      onDistancesReady();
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
    * Costs 0 to 13 index scoreTable, and any other cost scores 10. Scores of 1000 and 2000 exceed
    * any byte remainder, so such cells are never entered unless moveBonus offsets them.
    */
   private static int scoreFor(int cost) {
      if (cost >= 0 && cost <= 13) {
         return scoreTable[cost];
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
   private boolean seekEntry(int kind, int param) {
      // Kind 2 entries are never found while hints are off.
      if (kind == 2 && !showHints) {
         return false;
      }
      int index;
      // menuTable rows hold kind, parameter, entry type and value. The scan starts after
      // currentEntry, so -1 searches from the first row.
      for (index = currentEntry + 1; menuTable[index][0] != kind && index < entryCount; index++) {}
      // For kind 3, a row with a negative parameter matches any param. Rows with a different
      // non-negative parameter are passed over.
      for (; kind == 3 && index < entryCount && menuTable[index][1] >= 0 && param != menuTable[index][1]; index++) {}
      if (index == entryCount) {
         return false;
      }
      // Kinds 1 and 2 need an exact parameter match. Other kinds accept the row the scan stopped
      // on.
      if (kind != 1 && kind != 2 || param == menuTable[index][1]) {
         currentEntry = index;
         return true;
      }
      return false;
   }

   private void startEntry() {
      int kind = menuTable[currentEntry][0];
      // Type 3 starts the timed sequence that paintEntry runs. Both soft keys are set to 42 while
      // it lasts.
      if (menuTable[currentEntry][2] == 3) {
         phaseStart = 0L;
         phase = 0;
         rightSoftKey = 42;
         leftSoftKey = 42;
         return;
      }
      if (menuTable[currentEntry][2] == 4) {
         waitingForTarget = true;
         hud = units[unitIndexById(menuTable[currentEntry][3])];
         mode2 = 0;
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
         textId = menuTable[currentEntry][3] + chapterTextBase[chapter - 1];
      }
      font.setText(textId, 220, 90);
      font.setScroll(0);
      leftSoftKey = 46;
      rightSoftKey = 45;
   }

   private void paintEntry(Graphics graphics) {
      if (menuTable[currentEntry][2] == 3) {
         followPoint(tileToPixelX(markerX), tileToPixelY(markerY), cellWidth * 3);
         // One phase passes per 600 ms. Phases 1 to 10 each run a random removal and remove two
         // units, phases 11 to 16 only wait, and phase 17 moves on. That is about 10 s in all.
         if (clock - phaseStart > 600L) {
            phase++;
            phaseStart = clock;
            if (phase > 10) {
               if (phase > 16) {
                  playSound(2);
                  if (seekEntry(5, 0)) {
                     startEntry();
                     return;
                  }
                  endEntries();
               }
               return;
            }
            triggerRandomEvent();
            destroyFirstUnit();
            destroyFirstUnit();
         }
         return;
      }
      if (menuTable[currentEntry][2] == 4) {
         if (waitingForTarget) {
            // The camera pans until panTo reports arrival, and only then is the unit set to zero
            // hit points.
            if (panTo(hud.tileX, hud.tileY, 8)) {
               hud.hitPoints = 0;
               hud.playAnimation(100, 0);
               waitingForTarget = false;
               phaseStart = clock;
               return;
            }
         } else if (!waitingForTarget && clock - phaseStart > 4000L) {
            if (seekEntry(3, stepId)) {
               startEntry();
               return;
            }
            gameOver = true;
            setState(39);
         }
         return;
      }
      paintTextBox(graphics, 0, 180, 240, 130, 4);
      graphics.setClip(0, 0, 240, 320);
      int icon;
      if (menuTable[currentEntry][2] == 0) {
         icon = 51;
      } else {
         // Types other than 0 and 1 still get the text box but no icon.
         if (menuTable[currentEntry][2] != 1) {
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
      int kind = menuTable[currentEntry][0];
      int param = menuTable[currentEntry][1];
      // After jumpToFirstEntry, this returns to the saved position instead of skipping.
      if (savedEntry >= 0) {
         currentEntry = savedEntry;
         savedEntry = -1;
         return;
      }
      // This advances past rows with the same kind and parameter, stopping at a type 3 row.
      // Stepping back one leaves currentEntry on the group's last row, so the next seekEntry
      // starts just after it.
      do {
         currentEntry++;
      } while (kind == menuTable[currentEntry][0] && param == menuTable[currentEntry][1] && menuTable[currentEntry][2] != 3);
      currentEntry--;
   }

   private void resumePlay() {
      mode2 = 1;
      setState(52);
   }

   private void jumpToFirstEntry() {
      // The position is saved so that restoreEntry or skipEntryGroup can return to it.
      savedEntry = currentEntry;
      currentEntry = -1;
      seekEntry(1, stepId);
      startEntry();
   }

   private void endEntries() {
      if (seekEntry(5, 0)) {
         startEntry();
         hasOpeningRule = false;
         setState(40);
         return;
      }
      if (exitToMenu) {
         gameOver = true;
         setState(1);
         return;
      }
      forceDrop = true;
      endLevel();
   }

   // Picks a random visible cell and searches from there for an item or unit to remove.
   private void triggerRandomEvent() {
      int left = camX / cellWidth;
      int top = camY / cellHeight;
      // The scanned area is two columns and three rows smaller than the view, and it is clipped at
      // the map edge.
      int width = viewWidth - 2;
      int height = viewHeight - 3;
      if (left + width >= mapWidth) {
         width = mapWidth - left;
      }
      if (top + height >= mapHeight) {
         height = mapHeight - top;
      }
      int x = left + randomInt(width);
      int y = top + randomInt(height);
      int bottom = top + height;
      for (int row = top; row < bottom; row++) {
         int right = left + width;
         for (int col = left; col < right; col++) {
            // Each test looks at the two cells one row below (x, y): first for an untaken item,
            // then for a living unit.
            if (pickUpItemAt(x, y + 1) || pickUpItemAt(x + 1, y + 1)) {
               return;
            }
            if (destroyUnitAt(x, y + 1) || destroyUnitAt(x + 1, y + 1)) {
               return;
            }
            // The search continues only while one of the two cells is tile type 4.
            if (tileAt(x, y + 1) != 4 && tileAt(x + 1, y + 1) != 4) {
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
      scrollTo(tileToPixelX(x), tileToPixelY(y), true);
   }

   private boolean pickUpItemAt(int x, int y) {
      int item;
      if ((item = itemAt(x, y)) >= 0 && !isItemTaken(item)) {
         takeItem(item);
         return true;
      }
      return false;
   }

   private boolean destroyUnitAt(int x, int y) {
      int unit;
      if ((unit = unitAt(x, y)) >= 0 && units[unit].hitPoints > 0) {
         units[unit].hitPoints = 0;
         units[unit].die();
         return true;
      }
      return false;
   }

   private void destroyFirstUnit() {
      for (int n = 0; n < unitCount; n++) {
         if (units[n].hitPoints > 0) {
            units[n].hitPoints = 0;
            units[n].die();
            return;
         }
      }
   }

   private void paintPanelBackground(Graphics graphics, int top, int height) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      // The frame is 17 px taller than the content, which leaves room for the 1 px border drawn
      // inside it. The last clip keeps later drawing inside that border.
      paintFrame(graphics, 0, top, 240, height + 16 + 1, false);
      graphics.setClip(0, top, 240, 320);
      graphics.drawRect(8, 7 + top, 223, height + 1);
      graphics.setClip(9, 8 + top, 222, height);
   }

   // Draws a frame from corner and edge tiles, optionally filling the inside.
   private void paintFrame(Graphics graphics, int x, int y, int width, int height, boolean fill) {
      graphics.setClip(0, 0, 240, 320);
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
      paintFrame(graphics, x, y, width, height, true);
      if (align == 1) {
         font.draw(graphics, x + width / 2, y + 20, 1);
      } else {
         font.draw(graphics, x + 10, y + 20, 4);
      }
      graphics.setClip(0, 0, 240, 320);
      // An arrow appears only when the text can scroll in that direction. Bits 4 and 8 of flags2
      // set each arrow's last argument.
      if (font.scroll > 0) {
         paintArrow(graphics, x + width - 20, y + 10, 0, 1, (flags2 & 4) != 0);
      }
      if (font.scroll < font.maxScroll) {
         paintArrow(graphics, x + width - 20, y + height - 21, 0, 4, (flags2 & 8) != 0);
      }
   }

   private void paintTextPopup(Graphics graphics, int textId, int centerX, int centerY) {
      int width = font.textWidth(textId);
      int height = font.lineHeight;
      paintFrame(graphics, centerX - width / 2 - 12, centerY - height / 2 - 12, width + 24, height + 24, true);
      font.drawText(graphics, textId, centerX - width / 2, centerY - height / 2, 4);
   }

   private void paintListPopup(Graphics graphics, int centerX, int centerY) {
      int width = font.width;
      int height = font.height();
      paintFrame(graphics, centerX - width / 2 - 10, centerY - height / 2 - 12, width + 20, height + 24, true);
      font.drawLines(graphics, centerX, centerY - height / 2, 0, font.lineCount, 1);
   }

   // Refreshes cursor mode, soft keys and the list of attackable targets.
   public final void updateSelection() {
      // Level type 30 only clears the cursor mode, and nothing else is updated.
      if (levels[activeSide].levelType == 30) {
         mode2 = 0;
         return;
      }
      int tileX = pixelToTileX(cursorX);
      int tileY = pixelToTileY(cursorY);
      int selected = levels[activeSide].selectedUnit;
      hoverUnit = -1;
      hoverUnit = unitAt(tileX, tileY);
      cursorAction = levels[activeSide].actionAt(tileX, tileY);
      switch (cursorAction) {
         case 2:
            mode2 = 3;
            break;
         case 4:
         case 6:
            mode2 = 2;
            break;
         default:
            mode2 = 1;
            break;
      }
      rightSoftKey = 50;
      int next;
      // This applies only to level type 20. The right soft key becomes 43 when another unit can be
      // cycled to and either the selected unit still has full move points or no unit is selected.
      if ((next = levels[activeSide].nextUnit(selected)) >= 0 && next != selected && levels[activeSide].levelType == 20) {
         if (selected >= 0 && units[selected].movePoints == units[selected].maxMove()) {
            rightSoftKey = 43;
         }
         if (selected < 0) {
            rightSoftKey = 43;
         }
      }
      // In a non-campaign game, side 1 gets fixed soft keys and no target list.
      if (!campaign && activeSide == 1) {
         rightSoftKey = levels[activeSide].turnDone ? 42 : 45;
         leftSoftKey = 42;
         return;
      }
      // An index at or past unitCount is dropped, so the search starts again from the last slot.
      if (targetUnit >= unitCount) {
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
         if (levels[activeSide].levelType != 20 && levels[activeSide].levelType != 40) {
            rightSoftKey = 44;
         }
      }
   }

   // Searches backwards, wrapping around, for a living enemy the selected unit can attack.
   private int previousTarget(int start) {
      int selected;
      if ((selected = levels[activeSide].selectedUnit) < 0) {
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
      graphics.fillRect(0, 0, 240, 320);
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
            if (u == levels[activeSide].selectedUnit) {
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
      for (int k = 0; k < effectCount; k++) {
         // Items with effects[k][4] == 1 blink, shown only in every other 500 ms window. Items
         // with 0 are always shown.
         if (!isItemTaken(k) && (effects[k][4] == 0 || effects[k][4] == 1 && clock / 500L % 2L == 0L)) {
            graphics.drawImage(images[59 + effects[k][0]], originX + scale * effects[k][1], originY + scale * effects[k][2], 20);
         }
      }
      if (hasOpeningRule && clock / 500L % 2L == 0L) {
         graphics.drawImage(images[58], originX + scale * markerX, originY + scale * markerY, 20);
      }
   }
}
