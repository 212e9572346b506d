import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One side: units[firstActor .. firstActor+actorCount-1]. Sides take turns by unit: a turn is one
 * unit's activation, a round ends when every living unit of both sides has had one (isDone).
 *
 * Phases: 20 a unit may still be chosen (selected, if set, has not acted yet); 10 the selected
 * unit has acted (moved or fired) and may go on; 30 it walks along pathSteps[]; 40 its shot flies and
 * the damage shows.
 */
public class Level {
	// ms per tile of a walk
	private static final int STEP = 150;

	public int firstActor;
	public int actorCount;
	public int sideId;
	public int team;
	public int phase;
	public int selected;
	public int actingUnit;
	// Finish the turn without animation (the computer side, after a right-soft press)
	public boolean skipAnimation;
	public boolean requestEnd;
	public boolean turnDone;
	// Cheats: 1 every shot rolls 6, 2 shots use no ammunition
	public int cheatFlags;
	// Bit k: unit firstActor+k has had its activation this round
	private int done;
	// Attack: target unit, or -1 for the map object at aimTX/aimTY
	int target;
	private int aimTX;
	private int aimTY;
	// Damage of the shot in flight, -1 once dealt
	private int damage;
	long stepStart;

	public void init(int firstActor, int actorCount, int sideId, int team) {
		this.firstActor = firstActor;
		this.actorCount = actorCount;
		this.sideId = sideId;
		this.team = team;
		phase = 20;
		selected = -1;
		actingUnit = -1;
		skipAnimation = false;
		requestEnd = false;
		turnDone = false;
		cheatFlags = 0;
		done = 0;
	}

	public void start() {
		pickMove();
	}

	// Begins the side's turn with its first unit that has not acted; -1 if there is none
	public int pickMove() {
		phase = 20;
		skipAnimation = false;
		requestEnd = false;
		turnDone = false;
		stepStart = GameScreen.clock;
		// A unit the side's last turn ended on without acting has had its activation too
		if (selected >= 0) {
			done |= 1 << selected - firstActor;
		}
		selected = nextUnit(-1);
		if (selected >= 0) {
			focus();
		}
		return selected;
	}

	// New round: every unit gets its move points and attacks back
	public void reset() {
		GameScreen s = GameScreen.instance;
		for (int i = firstActor + actorCount - 1; i >= firstActor; i--) {
			Actor u = s.units[i];
			u.movePoints = u.maxMove();
			u.ammo = u.maxAmmo();
			u.selectState = 0;
		}
		done = 0;
		phase = 20;
		selected = -1;
		actingUnit = -1;
	}

	// Asked at the end of a turn: the selected unit has had its activation, acted or not
	public boolean isDone() {
		int next = nextUnit(selected);
		return next < 0 || next == selected;
	}

	public Level opponent() {
		return GameScreen.instance.levels[sideId == 0 ? 1 : 0];
	}

	// The next unit after from (wrapping) that can still be chosen this round, or -1
	public int nextUnit(int from) {
		int k = from < firstActor ? -1 : from - firstActor;
		for (int n = actorCount; n > 0; n--) {
			k = (k + 1) % actorCount;
			if (fresh(firstActor + k)) {
				return firstActor + k;
			}
		}
		return -1;
	}

	// 1 choose that unit, 2 move there, 4 attack the unit there, 6 attack the map object there
	public int actionAt(int tx, int ty) {
		GameScreen s = GameScreen.instance;
		int i = s.unitIndexAt(tx, ty);
		if (phase == 20 && i != selected && fresh(i)) {
			return 1;
		}
		if (selected < 0 || phase != 10 && phase != 20) {
			return 0;
		}
		Actor u = s.units[selected];
		if (i >= 0) {
			return armed(u) && u.canAttack(s.units[i]) ? 4 : 0;
		}
		if (s.isSlotBusy(s.findSlotAt(tx, ty))) {
			return armed(u) && u.canAttackCell(tx, ty) ? 6 : 0;
		}
		// A 2x2 unit moves to the corner of the bracket
		if (u.size > 1) {
			tx = s.pixelToTileX(s.anchorX);
			ty = s.pixelToTileY(s.anchorY);
		}
		return (tx != u.tileX || ty != u.tileY) && s.movePointsLeftAt(tx, ty) >= 0 && free(u, tx, ty) ? 2 : 0;
	}

	public void keyPressed(short keys) {
		GameScreen s = GameScreen.instance;
		int pressed = (s.previousFlags ^ keys) & keys;
		if (s.activeSide != s.humanSide) {
			// The computer's turn: right soft asks it to finish without animation
			requestEnd |= (pressed & 64) != 0;
			return;
		}
		keyReleased(keys);
		if ((pressed & 16) == 0 || s.cursorMoveFlags != 0 || phase != 10 && phase != 20) {
			return;
		}
		int tx = s.pixelToTileX(s.cursorX);
		int ty = s.pixelToTileY(s.cursorY);
		int a = actionAt(tx, ty);
		if (a == 1) {
			selected = s.unitIndexAt(tx, ty);
			focus();
			s.updateSelection();
		} else if (a == 2) {
			if (s.units[selected].size > 1) {
				tx = s.pixelToTileX(s.anchorX);
				ty = s.pixelToTileY(s.anchorY);
			}
			walkTo(tx, ty);
		} else if (a >= 4) {
			Actor u = s.units[selected];
			target = s.unitIndexAt(tx, ty);
			aimTX = tx;
			aimTY = ty;
			if (target >= 0) {
				s.prepareMenuForPair(s.weaponMenu, u, s.units[target]);
			} else {
				s.prepareMenu(s.weaponMenu, u, tx, ty);
			}
			s.layoutMenu(s.weaponMenu);
			s.setScreenState(47);
		}
	}

	// Cursor directions, with the full direction state
	public void keyReleased(short keys) {
		GameScreen s = GameScreen.instance;
		if (s.activeSide == s.humanSide && phase != 30) {
			s.setMoveFlags((short) (keys & 0xF));
		}
	}

	public void selectNextUnit() {
		selected = nextUnit(selected);
		if (selected >= 0) {
			focus();
		}
		GameScreen.instance.updateSelection();
	}

	public void moveCursorTo(int tileX, int tileY) {
		GameScreen s = GameScreen.instance;
		s.setPosition(s.tileToPixelX(tileX), s.tileToPixelY(tileY), s.cellWidth);
		s.updateSelection();
	}

	// Fires weapon slot of the selected unit at the target chosen before
	public void applyChoice(int slot) {
		GameScreen s = GameScreen.instance;
		Actor u = s.units[selected];
		int[] w = Actor.weaponStats[u.weaponSlots[slot][0]];
		int tier;
		if (target >= 0) {
			Actor t = s.units[target];
			tier = GameScreen.tierOf(u.distanceSq(t));
			u.aimX = t.posX + t.size * s.cellWidth / 2;
			u.aimY = t.posY + t.size * s.cellHeight / 2;
		} else {
			tier = u.rangeTierAt(aimTX, aimTY);
			u.aimX = s.tileToPixelX(aimTX) + s.cellWidth / 2;
			u.aimY = s.tileToPixelY(aimTY) + s.cellHeight / 2;
		}
		commit();
		u.selectedSlot = slot;
		u.movePoints -= w[6];
		if ((cheatFlags & 2) == 0) {
			u.ammo--;
			if (w[1] != 0) {
				u.weaponSlots[slot][1]--;
			}
		}
		// The range value, scaled by a die: 1 gives a quarter, 6 one and a half
		damage = (w[2 + tier] * ((cheatFlags & 1) != 0 ? 6 : GameScreen.randomRoll()) + 2) / 4;
		phase = 40;
		if (skipAnimation) {
			hit();
		} else {
			u.setState(10);
		}
	}

	public void tick() {
		GameScreen s = GameScreen.instance;
		for (int i = firstActor + actorCount - 1; i >= firstActor; i--) {
			s.units[i].refresh(true);
		}
		if (s.activeSide != sideId || phase < 30) {
			return;
		}
		Actor u = s.units[selected];
		if (phase == 30) {
			while (s.pathEnd > 0) {
				int[] n = s.pathSteps[s.pathEnd - 1];
				int t = (int) (GameScreen.clock - stepStart);
				if (t < STEP && !skipAnimation) {
					u.posX = s.tileToPixelX(u.tileX) + (n[0] - u.tileX) * s.cellWidth * t / STEP;
					u.posY = s.tileToPixelY(u.tileY) + (n[1] - u.tileY) * s.cellHeight * t / STEP;
					break;
				}
				u.tileX = n[0];
				u.tileY = n[1];
				u.posX = s.tileToPixelX(n[0]);
				u.posY = s.tileToPixelY(n[1]);
				stepStart = GameScreen.clock;
				s.pathEnd--;
			}
			s.setPosition(u.posX, u.posY, s.cellWidth);
			if (s.pathEnd == 0) {
				u.movePoints = s.pathSteps[0][2];
				s.pathEnd = -1;
				s.saveAnchor();
				ready();
			}
		} else if (phase == 40) {
			if (damage >= 0) {
				if (u.state == 10) {
					return;
				}
				hit();
			}
			if (!skipAnimation && target >= 0 && (s.units[target].state == 50 || s.units[target].state == 60)) {
				return;
			}
			ready();
			if (!armed(u) && !canMove(u)) {
				s.endTurn();
			}
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(phase);
		out.writeInt(selected);
		out.writeInt(actingUnit);
		out.writeBoolean(skipAnimation);
		out.writeBoolean(requestEnd);
		out.writeBoolean(turnDone);
		out.writeInt(cheatFlags);
		out.writeInt(done);
	}

	public void readFrom(DataInputStream in) throws IOException {
		phase = in.readInt();
		selected = in.readInt();
		actingUnit = in.readInt();
		skipAnimation = in.readBoolean();
		requestEnd = in.readBoolean();
		turnDone = in.readBoolean();
		cheatFlags = in.readInt();
		done = in.readInt();
	}

	// Walks the selected unit to (x, y) along the path routeTo lays in pathSteps[]
	void walkTo(int x, int y) {
		GameScreen s = GameScreen.instance;
		s.routeTo(x, y);
		if (s.pathEnd > 0) {
			commit();
			stepStart = GameScreen.clock;
			phase = 30;
			s.updateSelection();
		}
	}

	// The selected unit takes this turn's activation
	void commit() {
		if (actingUnit < 0) {
			actingUnit = selected;
			GameScreen.instance.units[selected].selectState = 1;
			done |= 1 << selected - firstActor;
		}
	}

	// Cell (x, y) can take unit u: no other unit and no map object under its footprint
	boolean free(Actor u, int x, int y) {
		GameScreen s = GameScreen.instance;
		for (int dx = u.size - 1; dx >= 0; dx--) {
			for (int dy = u.size - 1; dy >= 0; dy--) {
				Actor o = s.unitAt(x + dx, y + dy);
				if (o != null && o != u || s.isSlotBusy(s.findSlotAt(x + dx, y + dy))) {
					return false;
				}
			}
		}
		return true;
	}

	// Shows the damage on the target and takes it off, or wrecks the map object
	private void hit() {
		GameScreen s = GameScreen.instance;
		if (target >= 0) {
			Actor t = s.units[target];
			// A unit that has not moved yet keeps the whole allowance of its new health
			boolean unmoved = t.movePoints == t.maxMove();
			t.health = damage < t.health ? t.health - damage : 0;
			if (unmoved) {
				t.movePoints = t.maxMove();
			}
			if (skipAnimation) {
				if (t.health == 0) {
					t.die();
				}
			} else {
				t.labelNumber = damage;
				t.flags = 1;
				t.setState(50);
			}
		} else if (damage > 0) {
			s.advanceSlot(s.findSlotAt(aimTX, aimTY));
		}
		damage = -1;
	}

	// Back to phase 10 with the reach from the unit's new place
	private void ready() {
		GameScreen s = GameScreen.instance;
		phase = 10;
		s.resetGrid();
		s.computeDistancesFor(selected);
		s.updateSelection();
	}

	private void focus() {
		GameScreen s = GameScreen.instance;
		Actor u = s.units[selected];
		s.resetGrid();
		s.computeDistancesFor(selected);
		s.setPosition(u.posX, u.posY, s.cellWidth);
		s.saveAnchor();
	}

	private boolean fresh(int i) {
		int k = i - firstActor;
		if (k < 0 || k >= actorCount || (done >> k & 1) != 0) {
			return false;
		}
		Actor u = GameScreen.instance.units[i];
		return u.health > 0 && u.state != 70;
	}

	private boolean armed(Actor u) {
		for (int i = u.slotCount - 1; i >= 0; i--) {
			if (u.isEnabled(i)) {
				return true;
			}
		}
		return false;
	}

	private boolean canMove(Actor u) {
		for (int d = Actor.directions.length - 2; d >= 0; d -= 2) {
			if (GameScreen.instance.movePointsLeftAt(u.tileX + Actor.directions[d][0], u.tileY + Actor.directions[d][1]) >= 0) {
				return true;
			}
		}
		return false;
	}
}
