import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The computer side. Each turn its next unit moves toward the goal its behaviour code gives, then
 * fires at the enemy in reach that its weapons hurt most, as long as it can.
 *
 * Behaviour codes (behaviourCodes[], the byte after each side-1 unit of the level file):
 * 0 assault: heads for the nearest enemy. 1 and unknown codes, hold: never moves.
 * 2 ambush: holds until an enemy is in reach, then assaults.
 * 3 guard (goalTiles = tile x, y): goes to the tile and stays there.
 * 4 advance (tile x, y): goes to the tile, then assaults.
 * 5 escort (escortMarks = a unit mark, counts = tiles, tile x, y): keeps within counts tiles of the
 *   marked unit; once that unit is gone, guards the tile.
 * 6 reserve (reserveMarks = a unit mark, counts = round, tile x, y): holds until the marked unit is
 *   gone or round counts has come, then advances to the tile.
 */
public class Barracks extends Level {
	public Actor[] units = new Actor[32];
	public byte[] behaviourCodes = new byte[32];
	public byte[] escortMarks = new byte[32];
	public byte[] reserveMarks = new byte[32];
	public byte[] counts = new byte[32];
	public byte[][] goalTiles = new byte[32][2];

	public void tick() {
		super.tick();
		GameScreen s = GameScreen.instance;
		if (s.activeSide != sideId || s.state != 5) {
			return;
		}
		if (requestEnd) {
			requestEnd = false;
			skipAnimation = true;
		}
		if (turnDone != skipAnimation) {
			turnDone = skipAnimation;
			s.updateSelection();
		}
		if (selected < 0) {
			s.endTurn();
			return;
		}
		int k = selected - firstActor;
		Actor u = units[k];
		if (phase == 20) {
			// A short pause on the chosen unit first
			if (!skipAnimation && GameScreen.clock - stepStart < 400) {
				return;
			}
			int gx = -1;
			int gy = 0;
			int code = behaviourCodes[k];
			if (code == 6 && (s.roundNumber >= counts[k] || gone(reserveMarks[k]))) {
				code = behaviourCodes[k] = 4;
			}
			if (code == 4 && u.tileX == goalTiles[k][0] && u.tileY == goalTiles[k][1]) {
				code = behaviourCodes[k] = 0;
			}
			if (code == 2 && aim(u) >= 0) {
				code = behaviourCodes[k] = 0;
			}
			if (code == 5) {
				if (gone(escortMarks[k])) {
					code = 3;
				} else {
					Actor m = s.units[s.findUnitByMark(escortMarks[k])];
					if (square(u, m.tileX, m.tileY) > counts[k] * counts[k]) {
						gx = m.tileX;
						gy = m.tileY;
					}
				}
			}
			if (code == 3 || code == 4) {
				gx = goalTiles[k][0];
				gy = goalTiles[k][1];
			}
			if (code == 0) {
				// The nearest living enemy
				Level foe = opponent();
				int best = Integer.MAX_VALUE;
				for (int i = foe.firstActor + foe.actorCount - 1; i >= foe.firstActor; i--) {
					Actor t = s.units[i];
					if (t.health > 0 && t.state != 70 && u.distanceSq(t) < best) {
						best = u.distanceSq(t);
						gx = t.tileX;
						gy = t.tileY;
					}
				}
			}
			if (gx >= 0) {
				// The reachable cell nearest the goal; with an enemy in reach, one that leaves the
				// points to fire
				int keep = aim(u) >= 0 ? Actor.weaponStats[u.weaponSlots[0][0]][6] : 0;
				int best = square(u, gx, gy);
				int bx = -1;
				int by = 0;
				for (int x = s.mapWidth - 1; x >= 0; x--) {
					for (int y = s.mapHeight - 1; y >= 0; y--) {
						int d = (x - gx) * (x - gx) + (y - gy) * (y - gy);
						if (d < best && s.movePointsLeftAt(x, y) >= keep && free(u, x, y)) {
							best = d;
							bx = x;
							by = y;
						}
					}
				}
				if (bx >= 0) {
					walkTo(bx, by);
				} else if (code == 4) {
					// Can get no nearer: assault from here
					behaviourCodes[k] = 0;
				}
			}
			if (phase == 20) {
				phase = 10;
			}
		} else if (phase == 10) {
			int slot = aim(u);
			if (slot < 0) {
				commit();
				s.endTurn();
				return;
			}
			Actor t = s.units[target];
			s.setPosition(t.posX, t.posY, s.cellWidth);
			s.cursorMode = 2;
			applyChoice(slot);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		for (int i = 0; i < actorCount; i++) {
			out.writeByte(behaviourCodes[i]);
		}
	}

	public void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		for (int i = 0; i < actorCount; i++) {
			behaviourCodes[i] = in.readByte();
		}
	}

	// Best weapon slot against the enemies in reach (target set to the enemy), or -1
	private int aim(Actor u) {
		GameScreen s = GameScreen.instance;
		Level foe = opponent();
		int best = 0;
		int slot = -1;
		for (int i = foe.firstActor + foe.actorCount - 1; i >= foe.firstActor; i--) {
			if (u.canAttack(s.units[i])) {
				int tier = GameScreen.tierOf(u.distanceSq(s.units[i]));
				for (int j = u.slotCount - 1; j >= 0; j--) {
					int v = Actor.weaponStats[u.weaponSlots[j][0]][2 + tier];
					if (v > best && u.isEnabled(j)) {
						best = v;
						slot = j;
						target = i;
					}
				}
			}
		}
		return slot;
	}

	private boolean gone(int mark) {
		GameScreen s = GameScreen.instance;
		int i = s.findUnitByMark(mark);
		return i < 0 || s.units[i].health <= 0;
	}

	private static int square(Actor u, int x, int y) {
		return (u.tileX - x) * (u.tileX - x) + (u.tileY - y) * (u.tileY - y);
	}
}
