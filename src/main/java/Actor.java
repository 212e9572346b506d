import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A unit on the map. One refresh() call is one animation step; GameScreen and the Levels make two
 * per 62 ms frame.
 *
 * States: 0 idle; 10, 140, 200 shooting (the shot runs, then 0); 50 status label (floats up,
 * then 0, or die() when health is gone); 60 dying (timer 11..0, then 70); 70 off the map; 100
 * scripted destruction (spins, then die()).
 *
 * Poses, the same rows in every unit sheet (64 rows): 0..7 body by facing, 8..15 overlay of kinds
 * 4, 5 and 7, 8..39 infantry overlays (frameBase), 40..47 team-1 overlay, 48..55 team-2 overlay,
 * 56..63 muzzle flash.
 */
public class Actor {
	// Weapon kinds 0..15: {icon and shot type 0..3, ammo (0 = unlimited), value at range tier 0,
	// 1 and 2, value out of range, move points to fire}
	public static final int[][] weaponStats = { { 0, 0, 2, 1, 1, 0, 2 }, { 0, 0, 3, 2, 1, 0, 3 },
			{ 1, 3, 3, 2, 0, 0, 3 }, { 2, 2, 4, 3, 2, 0, 4 }, { 3, 4, 4, 0, 0, 0, 3 },
			{ 0, 5, 2, 2, 2, 0, 4 }, { 1, 4, 1, 3, 3, 0, 5 }, { 1, 0, 5, 4, 3, 0, 4 },
			{ 0, 0, 3, 3, 1, 0, 2 }, { 2, 4, 6, 5, 4, 0, 5 }, { 3, 0, 4, 3, 2, 0, 3 },
			{ 3, 3, 7, 5, 2, 0, 6 }, { 2, 6, 5, 4, 3, 0, 3 }, { 1, 3, 8, 0, 0, 0, 4 },
			{ 1, 3, 2, 4, 5, 0, 6 }, { 0, 0, 3, 2, 2, 0, 2 } };
	// Weapon kinds of each unit kind
	private static final int[][] weapons = { { 0, 5 }, { 1, 2 }, { 0, 3 }, { 4, 2 }, { 8, 9 },
			{ 7, 6, 15 }, { 12, 13 }, { 11, 10, 14 } };
	public static final int[] healthTable = { 4, 4, 4, 4, 10, 14, 8, 12 };
	public static final int[] frameBase = { 8, 16, 24, 32, 0, 0, 0, 0 };
	// N, NE, E, SE, S, SW, W, NW; the index is the facing
	public static final int[][] directions = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 },
			{ -1, 1 }, { -1, 0 }, { -1, -1 } };
	// Infantry kinds 0..3: move points at health 4, 3, 2 and 1
	public static final int[][] infantryMovePoints = { { 8, 8, 6, 6 }, { 8, 7, 6, 5 }, { 7, 7, 6, 5 },
			{ 8, 7, 6, 5 } };
	// Kinds 4..7: health above [0] is green, above [1] - 1 yellow, the rest red
	public static final int[][] levelThresholds = { { 6, 4 }, { 9, 5 }, { 5, 3 }, { 8, 4 } };
	// Kinds 4..7: move points in the green, yellow and red zone
	public static final int[][] zoneMovePoints = { { 12, 10, 8 }, { 10, 8, 6 }, { 14, 12, 10 },
			{ 12, 10, 7 } };

	public int kind;
	public int owner;
	public int size;
	// 0 foot, 1 vehicle, 2 air
	public int moveType;
	public int moveBonus;
	public int posX;
	public int posY;
	public int tileX;
	public int tileY;
	public int health;
	// Attacks left this round
	public int ammo;
	public int movePoints;
	// maxMove() as of the last refresh
	public int moveAllowance;
	public int slotCount;
	// Per weapon-menu row: {weapon kind, ammo left}
	public int[][] weaponSlots = new int[6][2];
	public int selectedSlot;
	public int state;
	public int timer;
	public int mark;
	public int unitId;
	public int tag;
	public int link;
	public int selectState;
	public boolean isFixed;
	public int flags;
	public int labelNumber;
	public int offsetY;
	public int shotType;
	public int shotX;
	public int shotY;
	public int aimX;
	public int aimY;
	public boolean showsFlash;
	public int spriteIndex;
	public int spriteOffset;
	private int facing;
	// Position at the last refresh
	private int lastX;
	private int lastY;

	public void init(int x, int y, int kind, int id, int owner, int mark) {
		this.kind = kind;
		this.owner = owner;
		unitId = id;
		tag = id;
		this.mark = mark;
		tileX = x;
		tileY = y;
		posX = lastX = x * GameScreen.instance.cellWidth;
		posY = lastY = y * GameScreen.instance.cellHeight;
		size = kind == 5 ? 2 : 1;
		moveType = kind < 4 ? 0 : kind == 6 ? 2 : 1;
		// Air: plain ground costs the floor of 2, ground-impassable cells (1000) cost 4, blocked
		// cells (2000) stay out of reach
		moveBonus = moveType == 2 ? 996 : 0;
		health = healthTable[kind];
		isFixed = false;
		slotCount = weapons[kind].length;
		for (int i = 0; i < 6; i++) {
			weaponSlots[i][0] = weapons[kind][i < slotCount ? i : 0];
			weaponSlots[i][1] = i < slotCount ? weaponStats[weaponSlots[i][0]][1] : 0;
		}
		selectedSlot = 0;
		movePoints = moveAllowance = maxMove();
		ammo = maxAmmo();
		state = 0;
		timer = 0;
		facing = 4;
		link = 0;
		selectState = 0;
		flags = 0;
		labelNumber = 0;
		offsetY = 0;
		showsFlash = false;
	}

	public boolean occupies(int x, int y) {
		return x >= tileX && x < tileX + size && y >= tileY && y < tileY + size;
	}

	public boolean isInArea(int x1, int y1, int x2, int y2) {
		return tileX >= x1 && tileX <= x2 && tileY >= y1 && tileY <= y2;
	}

	public int distanceSq(Actor o) {
		return squareTo(o.centreX(), o.centreY());
	}

	// Range tier 0..3 of cell (x, y)
	public int rangeTierAt(int x, int y) {
		GameScreen gs = GameScreen.instance;
		return GameScreen.tierOf(squareTo(x * gs.cellWidth + gs.cellWidth / 2, y * gs.cellHeight
				+ gs.cellHeight / 2));
	}

	public boolean canAttack(Actor t) {
		return t.owner != owner && t.health > 0 && t.state != 70
				&& GameScreen.tierOf(distanceSq(t)) < 3;
	}

	public boolean canAttackCell(int x, int y) {
		return !occupies(x, y) && rangeTierAt(x, y) < 3;
	}

	public boolean isEnabled(int slot) {
		int[] w = weaponStats[weaponSlots[slot][0]];
		return ammo > 0 && (w[1] == 0 || weaponSlots[slot][1] > 0) && movePoints >= w[6];
	}

	// 19 = no weapon: rows from slotCount on are never offered
	public int kindOf(int slot) {
		return slot < slotCount ? weaponSlots[slot][0] : 19;
	}

	// Move points per round at the present health, as the unit-info screen shows them
	public int maxMove() {
		if (isFixed || health <= 0) {
			return 0;
		}
		if (kind < 4) {
			return infantryMovePoints[kind][4 - health];
		}
		int[] t = levelThresholds[kind - 4];
		return zoneMovePoints[kind - 4][health > t[0] ? 0 : health > t[1] - 1 ? 1 : 2];
	}

	// Attacks per round at the present health, rounded up
	public int maxAmmo() {
		return (slotCount * health + healthTable[kind] - 1) / healthTable[kind];
	}

	// Attacks per round at full health
	public int ammoSlots() {
		return slotCount;
	}

	public int frameIndex() {
		return facing;
	}

	public int overlayFrame() {
		return 8 + facing;
	}

	public int teamFrame() {
		return 40 + facing;
	}

	public int flashFrame() {
		return 56 + facing;
	}

	/**
	 * 50 starts the status label (set labelNumber and flags first). 10, 140 and 200 fire the weapon
	 * of selectedSlot from the centre at aimX/aimY (set those first).
	 */
	public void setState(int s) {
		state = s;
		if (s == 50) {
			timer = 32;
			offsetY = 16;
		} else if (s == 10 || s == 140 || s == 200) {
			int cx = centreX();
			int cy = centreY();
			turnTo(aimX - cx, aimY - cy);
			shotType = weaponStats[weaponSlots[selectedSlot][0]][0];
			// Types 1 and 2 fly in quarter pixels
			int q = shotType == 1 || shotType == 2 ? 2 : 0;
			shotX = cx << q;
			shotY = cy << q;
			// Kinds 0 and 2 flash at shotX/shotY, so only while those are pixels
			showsFlash = q == 0 || kind > 3;
			spriteIndex = facing;
			spriteOffset = 0;
			timer = 10;
			GameScreen.instance.playSound(3);
		}
	}

	public void die() {
		state = 60;
		timer = 11;
		// No byte id of a rule matches, so rules count the unit as gone
		unitId = 1000;
		GameScreen gs = GameScreen.instance;
		gs.playSound(8);
		if (gs.spriteCount < 64) {
			gs.addSprite(posX, posY, false);
		}
	}

	// Scripted destruction: the unit spins for spinSteps steps, starting at step firstSpinStep, then dies
	public void playAnimation(int spinSteps, int firstSpinStep) {
		state = 100;
		timer = spinSteps - firstSpinStep;
	}

	// One step. With track the unit turns the way it has moved since the last step.
	public void refresh(boolean track) {
		if (track) {
			turnTo(posX - lastX, posY - lastY);
		}
		lastX = posX;
		lastY = posY;
		moveAllowance = maxMove();
		switch (state) {
		case 10:
		case 140:
		case 200:
			// Flight or fade over timer 10..1, then type 1 shows 8 impact frames
			if (timer <= 8) {
				showsFlash = false;
			}
			if (timer > 1) {
				if (shotType == 1 || shotType == 2) {
					shotX += ((aimX << 2) - shotX) / (timer - 1);
					shotY += ((aimY << 2) - shotY) / (timer - 1);
				}
				timer--;
			} else if (shotType == 1 && spriteOffset < 7) {
				spriteOffset++;
			} else {
				state = 0;
			}
			break;
		case 50:
			offsetY++;
			if (--timer <= 0) {
				if (health > 0) {
					state = 0;
				} else {
					die();
				}
			}
			break;
		case 60:
			if (timer > 0) {
				timer--;
			} else {
				state = 70;
			}
			break;
		case 100:
			facing = (timer >> 2) & 7;
			if (--timer <= 0) {
				die();
			}
			break;
		}
	}

	// Only what changes in play; the rest comes from the level file, which is loaded first
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(posX);
		out.writeInt(posY);
		out.writeInt(tileX);
		out.writeInt(tileY);
		out.writeInt(health);
		out.writeInt(ammo);
		out.writeInt(movePoints);
		out.writeInt(moveAllowance);
		for (int i = 0; i < 6; i++) {
			out.writeInt(weaponSlots[i][1]);
		}
		out.writeInt(selectedSlot);
		out.writeInt(state);
		out.writeInt(timer);
		out.writeInt(unitId);
		out.writeInt(link);
		out.writeInt(selectState);
		out.writeInt(flags);
		out.writeInt(labelNumber);
		out.writeInt(offsetY);
		out.writeInt(shotType);
		out.writeInt(shotX);
		out.writeInt(shotY);
		out.writeInt(aimX);
		out.writeInt(aimY);
		out.writeBoolean(showsFlash);
		out.writeInt(spriteIndex);
		out.writeInt(spriteOffset);
		out.writeInt(facing);
	}

	public void readFrom(DataInputStream in) throws IOException {
		posX = lastX = in.readInt();
		posY = lastY = in.readInt();
		tileX = in.readInt();
		tileY = in.readInt();
		health = in.readInt();
		ammo = in.readInt();
		movePoints = in.readInt();
		moveAllowance = in.readInt();
		for (int i = 0; i < 6; i++) {
			weaponSlots[i][1] = in.readInt();
		}
		selectedSlot = in.readInt();
		state = in.readInt();
		timer = in.readInt();
		unitId = in.readInt();
		link = in.readInt();
		selectState = in.readInt();
		flags = in.readInt();
		labelNumber = in.readInt();
		offsetY = in.readInt();
		shotType = in.readInt();
		shotX = in.readInt();
		shotY = in.readInt();
		aimX = in.readInt();
		aimY = in.readInt();
		showsFlash = in.readBoolean();
		spriteIndex = in.readInt();
		spriteOffset = in.readInt();
		facing = in.readInt();
	}

	private int centreX() {
		return posX + size * GameScreen.instance.cellWidth / 2;
	}

	private int centreY() {
		return posY + size * GameScreen.instance.cellHeight / 2;
	}

	// Squared distance from this unit's centre to pixel (x, y)
	private int squareTo(int x, int y) {
		int dx = x - centreX();
		int dy = y - centreY();
		return dx * dx + dy * dy;
	}

	// Faces the nearest of the eight directions; (0, 0) keeps the facing
	private void turnTo(int dx, int dy) {
		int sx = GameScreen.sign(dx);
		int sy = GameScreen.sign(dy);
		if (Math.abs(dx) > 2 * Math.abs(dy)) {
			sy = 0;
		} else if (Math.abs(dy) > 2 * Math.abs(dx)) {
			sx = 0;
		}
		for (int i = 7; i >= 0; i--) {
			if (directions[i][0] == sx && directions[i][1] == sy) {
				facing = i;
			}
		}
	}
}
