import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends FullCn
implements Runnable
{
    public static GameScreen instance;
    public static long clock;

    public int difficulty;
    public int selectedIndex;
    public int selectedIndex2 = -1;
    public int hoverIndex     = -1;
    public int flags3         =  0;
    public int level2         =  1;
    public int turnCount;
    public int maxEnergy      = 100;

    public int state;
    public int prevState;

    public Image[] images;
    public byte    cellHeight;

    public int  camX;
    public int  camY;
    public int  lastInput;

    // Per-actor state: [0] x, [1] y, [2] mode, [3] timer, [4] frame, [5] frame timer, [6] dot timer, [7..16] dot phases, [17] type
    public long[][] actors = new long[64][18];
    public int  actorCount;

    private int dotCount      = 10;
    private int slotCount2    = 30;
    private int fadeDelay    = 100;
    private int fadeStep       = 10;
    public  int[] brightnessTable = new int[] { -80, -60, -40, -20, -10, 0, 10, 50, 80, 100 };
    public  int boardSize        = 4;
    public  int frameSpeed       = 10;
    public  int[] frameIds = new int[] { 53, 54, 55, 56 };
    public  int[][] dotOffsets = new int[dotCount][2];
    public  int[][] bulletPositions = new int[slotCount2][2];
    public int halfCellWidth;
    public int halfCellHeight;
    private boolean hudVisible;
    private boolean isRightSide;
    private boolean infoVisible;
    private boolean arrowVisible;
    private boolean isDone;
    private long cooldownEndMillis;
    private int activeRainCount;   // how many rain drops may be spawned per update
    private int rainBaseY      = 3;
    private boolean musicEnabled    = true;
    private int[][] rainDrops    = new int[250][10];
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
    private boolean capped;
    private long attackDueMillis;
    private long nextBlinkMillis;
    private long nextRainTime = 0L;
    private boolean needsWaveInit;
    private int meterValue;
    private int lastX;
    private int lastY;
    private int helpMode;
    private int dxRain;
    private int dyRain;
    private boolean movedX;
    private int maxAnim   = 5;
    private int[][] directionDeltas = new int[][]
    {
        {  0,1,1,1,0,-1,-2,-1 },
        {  0,1,2,2,0,-1,-2,-2 },
        {  2,1,0,-1,-2,-1,0,1 },
        {  2,2,0,-1,-2,-2,0,1 },
        {  1,0,-1,-2,-1,0,1,2 }
    };
    public long[][] flyers = new long[4][7];
    private long flyerTime;
    private int flyerStage = 1;     // 1 = waiting for flyerTime; 0 = flyers active
    public int[] flyerFrames = new int[]{29, 30, 31, 32, 33, 34, 35, 36};
    public boolean paused3;

    /**
     * Advances and draws actor i by its mode in [2]. Mode 2 counts down through sprite types, mode
     * 1 animates a sprite, and any other value fades its dots.
     */
    private final void drawSprite(Graphics g, int i)
    {
        g.setClip(0, 0, 240, 320);
        if (actors[i][2] == 2L)
        {
            // Types 28 and 37 end the countdown. addSprite starts at 20 or 29, so eight type steps
            // pass before animation begins.
            if (actors[i][17] == 28L || actors[i][17] == 37L)
            {
                actors[i][2] = 1L;
                actors[i][3] = clock + 30000L + randomBelow(40000);
                actors[i][4] = 0L;
                actors[i][5] = clock + (long)frameSpeed;
            }
            // [3] restarts at 2, so the type rises every second call. From 20, type 28 is reached
            // on call 16 and animation starts on call 17.
            if (--actors[i][3] <= 0L)
            {
                actors[i][3] = 2L;
                actors[i][17] = actors[i][17] + 1L;
            }
            return ;
        }
        if (actors[i][2] == 1L)
        {
            int x = (int)actors[i][0] + halfCellWidth;
            int y = (int)actors[i][1] + halfCellHeight - 2;
            // frame to draw is taken before the animation advances
            int f0 = (int)actors[i][4];
            // The extra frames are offset by 2 and 3 and wrapped. With boardSize 4 and frame 3
            // they are 1 and 2. boardSize must not exceed the length of frameIds.
            int f1 = (int)actors[i][4] + 2;
            if (f1 >= boardSize)
            {
                f1 %= boardSize;
            }
            int f2 = (int)actors[i][4] + 3;
            if (f2 >= boardSize)
            {
                f2 %= boardSize;
            }
            if (actors[i][17] == 28L)
            {
                x += halfCellWidth;
                y += cellHeight;
            }
            boolean shouldHide = false;
            if (x < camX || y < camY)
            {
                shouldHide = true;
            }
            if (x > camX + 240 || y > camY + 320)
            {
                shouldHide = true;
            }
            // The sprite leaves animation only when its 30 to 70 s timer has run out and it is off
            // screen. Zeroing [6] makes the dot phases step on the next call.
            if (actors[i][3] < clock && shouldHide)
            {
                actors[i][2] = 0L;
                actors[i][6] = 0L;
                return ;
            }
            if (actors[i][5] < clock)
            {
                actors[i][4] = actors[i][4] + 1L;
                if (actors[i][4] == boardSize)
                {
                    actors[i][4] = 0L;
                }
                actors[i][5] = clock + (long)frameSpeed;
            }
            if (actors[i][17] == 28L)
            {
                g.drawImage(images[frameIds[f0]], x - camX, y - camY - 3, 3);
                g.drawImage(images[frameIds[f1]], x - camX - 7, y - camY + 1, 3);
                g.drawImage(images[frameIds[f2]], x - camX + 6, y - camY + 4, 3);
                return ;
            }
            g.drawImage(images[frameIds[f0]], x - camX, y - camY, 3);
            return ;
        }
        if (actors[i][6] < clock)
        {
            for (int j = 0; j < dotCount; ++j)
            {
                // Phases cycle through 0..fadeStep-1 and index brightnessTable, so fadeStep must
                // stay within its ten entries. Green then ranges from 70 to 250.
                actors[i][7 + j] = (actors[i][7 + j] + 1L == (long)fadeStep) ? 0L : actors[i][7 + j] + 1L;
            }
            actors[i][6] = clock + (long)fadeDelay + randomBelow(50);
        }
        if (actors[i][17] == 28L)
        {
            for (int j = 0; j < slotCount2; ++j)
            {
                // Type 28 draws slotCount2 points but reuses the ten phases through j % 10.
                g.setColor(255, 150 + brightnessTable[(int)actors[i][7 + (j % 10)]], 0);
                g.fillRect((int)actors[i][0] + bulletPositions[j][0] - camX, (int)actors[i][1] + halfCellHeight + bulletPositions[j][1] - camY, 1, 1);
            }
            return ;
        }
        for (int j = 0; j < dotCount; ++j)
        {
            g.setColor(255, 150 + brightnessTable[(int)actors[i][7 + j]], 0);
            g.fillRect((int)actors[i][0] + dotOffsets[j][0] - camX, (int)actors[i][1] + dotOffsets[j][1] - camY, 1, 1);
        }
    }

    /**
     * Returns the new index and starts the actor in countdown mode with type 20 or 29. Callers
     * must keep actorCount below 64, the row count of actors.
     */
    public final int addSprite(int x, int y, boolean allServicesUpdated)
    {
        actors[actorCount][0] = x;
        actors[actorCount][1] = y;
        if (allServicesUpdated)
        {
            actors[actorCount][17] = 20L;
        }
        else
        {
            actors[actorCount][17] = 29L;
        }
        actors[actorCount][3] = 2L;
        actors[actorCount][2] = 2L;
        ++actorCount;
        return actorCount - 1;
    }

    // Resets panel flags, rain, waves and flyer timers for a new round
    private final void resetLevelState()
    {
        // Only input values 0, 2 and 3 change the panel flags; any other value keeps the previous
        // ones.
        if (lastInput == 0)
        {
            hudVisible = false;
            isRightSide = true;
            infoVisible = true;
        }
        else if (lastInput == 2)
        {
            hudVisible = true;
            isRightSide = false;
            infoVisible = true;
        }
        else if (lastInput == 3)
        {
            hudVisible = true;
            isRightSide = true;
            infoVisible = false;
        }
        paused3 = false;
        // musicEnabled makes the next updateRain clear drops and re-anchor them to the camera.
        musicEnabled = true;
        cooldownEndMillis = clock + 120000L;
        arrowVisible = false;
        activeRainCount = 0;
        isDone = false;
        attackDueMillis = clock + 20000L + randomBelow(10000);
        // helpMode 2 neither spawns waves (0) nor retires them (1).
        helpMode = 2;
        needsWaveInit = true;
        capped = false;
        meterValue = 0;
        nextBlinkMillis = 0L;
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
        if (musicEnabled)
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
            musicEnabled = false;
        }
        else
        {
            if (camX != lastCameraX || camY != lastCameraY)
            {
                cameraDeltaX = camX - lastCameraX;
                cameraDeltaY = camY - lastCameraY;
                // A jump larger than one screen only re-anchors the camera, so drops keep their
                // screen positions.
                if (Math.abs(cameraDeltaX) <= 240 && Math.abs(cameraDeltaY) <= 320)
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
            if (rainSpawned >= activeRainCount)
            {
                break;
            }
            if (rainDrops[i][9] == 0)
            {
                rainDrops[i][9] = 1;
                // delta is -2..1, so the length [1] is rainBaseY-2..rainBaseY+1. A negative delta
                // lands on screen; the others land at 336 or below, past the 320-pixel screen.
                rainDelta = randomBelow(4) - 2;
                rainDrops[i][0] = 2;
                rainDrops[i][1] = rainBaseY + rainDelta;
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
        g.setClip(0, 0, 240, 320);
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
        if (nextRainTime > clock)
        {
            return;
        }
        nextRainTime = clock + 60L;

        if (needsWaveInit)
        {
            for (int i = 0; i < 250; ++i)
            {
                for (int j = 0; j < 7; ++j)
                {
                    rainDrops[i][j] = 0;
                }
            }
            lastX = camX;
            lastY = camY;
            needsWaveInit = false;
        }
        else if ((movedX = camX != lastX) || camY != lastY)
        {
            dxRain = camX - lastX;
            dyRain = camY - lastY;
            lastX = camX;
            lastY = camY;
            for (int i = 0; i < 250; ++i)
            {
                if (rainDrops[i][4] == 0)
                {
                }
                else if (movedX)
                {
                    rainDrops[i][1] -= dxRain;
                    if (rainDrops[i][1] <= 0)
                    {
                        rainDrops[i][1] = 240 + rainDrops[i][1] % 240;
                    }
                    else if (rainDrops[i][1] >= 240)
                    {
                        rainDrops[i][1] %= 240;
                    }
                }
                else
                {
                    rainDrops[i][3] -= dyRain;
                    if (rainDrops[i][3] <= 0)
                    {
                        rainDrops[i][3] = 320 + rainDrops[i][3] % 320;
                    }
                    else if (rainDrops[i][3] >= 320)
                    {
                        rainDrops[i][3] %= 320;
                    }
                }
            }
        }
        int steps = 0;
        if (helpMode == 0 && !capped)
        {
            // Checks slots 0..meterValue and fills only the empty ones, so meterValue+1 caps the
            // waves spawned here.
            for (int i = 0; i < 250 && steps <= meterValue; ++steps)
            {
                if (rainDrops[i][4] == 0)
                {
                    rainDrops[i][4] = 1;
                    rainDrops[i][5] = 0;
                    rainDrops[i][0] = 1 + randomBelow(10);
                    rainDrops[i][1] = randomBelow(240);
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
            // Each pass off the bottom costs a life. On the last life, helpMode 1 retires the wave
            // and lowers meterValue; otherwise the wave restarts at the top with 1 to 6 lives.
            if (rainDrops[i][3] > 320)
            {
                rainDrops[i][3] = 0;
                rainDrops[i][0]--;
                if (rainDrops[i][0] == 0)
                {
                    if (helpMode == 1)
                    {
                        rainDrops[i][4] = 0;
                        meterValue--;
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
        g.setClip(0, 0, 240, 320);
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
     * time (0 = finished) and [6] x step. paused3 freezes all of them.
     */
    private final void drawFlyers(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        if (paused3)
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
                    int _x = (int)flyers[k][1];
                    int _y = (int)flyers[k][2];
                    int _fr = (int)flyers[k][3];
                    g.drawImage(images[flyerFrames[_fr]], _x, _y, 3);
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
                    flyerTime = clock + 8000L + (long)randomBelow(5000);
                    for (int k = 0; k < 4; ++k)
                    {
                        flyers[k][5] = k == 0
                                ? (flyerTime + (long)randomBelow(1000))
                                : (flyers[k - 1][5] + (long)randomBelow(1000) + 200L);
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
                        flyers[k][1] = ((k * 240) / 4) + randomBelow(60) + 30;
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

}
