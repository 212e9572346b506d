import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The units of level 1 (tools/make_levels.py), played by keys: placement and marks, a hit, the
 * unit info screen, save and load, death. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest {

	static final int[] TEAM_COLOURS = { 0xAC0000, 0x0000AC, 0xAAAAAA }, MINIMAP_COLOURS = { 0xFF0000, 0x0000FF, 0xBBBBBB };
	static GameScreen screen;

	@BeforeClass
	public static void startLevelOne() throws Exception {
		screen = GameHarness.startLevelOne();
	}

	// The save and the options it changed would show the load item at the next start.
	@AfterClass
	public static void dropTheSave() throws Exception {
		GameHarness.dropSave("CompanyLevel");
	}

	@Test
	public void a_unitsStandWhereTheLevelFilePutsThemWithTheirMarks() {
		// {kind, x, y, owner}: side 0, side 1, then side 2, whose unit is fixed
		int[][] file = { { 0, 2, 9, 0 }, { 1, 5, 9, 0 }, { 0, 3, 1, 1 }, { 0, 6, 2, 1 }, { 0, 8, 6, 2 } };
		assertEquals(file.length, screen.unitCount);
		for (int i = 0; i < file.length; i++) {
			Actor u = screen.units[i];
			assertArrayEquals("unit " + i, file[i], new int[] { u.kind, u.tileX, u.tileY, u.owner });
			assertEquals(file[i][1] * screen.cellWidth, u.posX);
			assertEquals(file[i][2] * screen.cellHeight, u.posY);
			assertEquals(i, screen.unitIndexAt(u.tileX, u.tileY));
			assertEquals(i == 4, u.isFixed);
			assertEquals(4, u.health);
			assertEquals(2, u.ammo);
		}
		int[] px = GameHarness.frame(screen);
		// Units 2 and 4 stand outside the view
		for (int i : new int[] { 0, 1, 3 }) {
			assertArrayEquals("marks of " + i, new int[] { 31, 2 * 2 }, marks(px, screen.units[i]));
		}
		GameHarness.tap(screen, GameScreen.KEY_STAR);
		GameHarness.waitState(screen, 28);
		px = GameHarness.frame(screen);
		for (int i = 0; i < file.length; i++) {
			assertEquals("dot of " + i, MINIMAP_COLOURS[screen.levels[file[i][3]].team], dot(px, screen.units[i]));
		}
		GameHarness.tap(screen, GameScreen.KEY_STAR);
		GameHarness.waitState(screen, 5);
	}

	@Test
	public void b_aHitUnitLosesHealthAndShowsIt() {
		GameHarness.cursorTo(screen, 3, 1);
		// The every-shot-rolls-6 code of the unit info screen makes the hits certain.
		GameHarness.tap(screen, GameScreen.KEY_NUM0);
		GameHarness.waitState(screen, 34);
		for (int key : new int[] { GameScreen.KEY_NUM3, GameHarness.LEFT, GameScreen.KEY_NUM3, GameHarness.LEFT, GameHarness.UP, GameScreen.KEY_NUM7, GameScreen.KEY_NUM3 }) {
			GameHarness.tap(screen, key);
		}
		GameHarness.waitState(screen, 5);
		String states = shoot();
		Actor target = screen.units[2];
		assertEquals("0 50 0", states);
		assertEquals(1, target.health);
		assertEquals("the label shows the damage", 4 - target.health, target.labelNumber);
		assertEquals(1, screen.units[0].ammo);
		assertArrayEquals(new int[] { 31 * 1 / 4, 2 * 2 }, marks(GameHarness.frame(screen), target));
		assertArrayEquals(new int[] { 31, 2 * 1 }, marks(GameHarness.frame(screen), screen.units[0]));
	}

	@Test
	public void c_unitInfoShowsTheUnitUnderTheCursor() {
		GameHarness.tap(screen, GameScreen.KEY_NUM0);
		GameHarness.waitState(screen, 34);
		int[] px = GameHarness.frame(screen);
		int shown = screen.hoverUnit;
		GameHarness.tap(screen, GameHarness.SOFT_RIGHT);
		GameHarness.waitState(screen, 5);
		Actor u = screen.units[shown];
		assertEquals(2, shown);
		// Health 1 of 4: only the first box has its colour; move points at health 1
		for (int i = 0; i < 4; i++) {
			assertEquals("box " + (i + 1), i < u.health, count(px, 0, 77, 240, 1, GameScreen.LEVEL_COLORS[i]) > 0);
		}
		assertEquals(Actor.infantryMovePoints[0][3], u.moveAllowance);
		// One row per weapon, each with its three green, yellow and red range cells
		int rows = 0;
		for (int y = 110; y < 300; y++) {
			rows += count(px, 0, y, 240, 1, 0x00FF00) > 0 && count(px, 0, y - 1, 240, 1, 0x00FF00) == 0 ? 1 : 0;
		}
		assertEquals(u.slotCount, rows);
	}

	@Test
	public void d_aSavedUnitComesBackAsItWas() throws Exception {
		byte[][] saved = new byte[screen.unitCount][];
		for (int i = 0; i < saved.length; i++) {
			saved[i] = bytes(screen.units[i]);
		}
		GameHarness.gameMenu(screen, 14);
		GameHarness.waitState(screen, 5);
		GameHarness.quitAndLoad(screen, 27);
		GameHarness.toMap(screen);
		assertEquals(saved.length, screen.unitCount);
		assertEquals(1, screen.units[2].health);
		for (int i = 0; i < saved.length; i++) {
			assertArrayEquals("unit " + i, saved[i], bytes(screen.units[i]));
		}
	}

	@Test
	public void e_aUnitWithNoHealthLeftDiesAndLeavesTheMap() {
		Actor target = screen.units[2];
		GameHarness.cursorTo(screen, 3, 1);
		assertEquals(2, screen.hoverUnit);
		assertEquals("0 50 60 70", shoot());
		assertEquals(0, target.health);
		assertEquals(-1, screen.unitIndexAt(3, 1));
		// The next own turn: the unit is neither drawn nor a target
		long end = System.currentTimeMillis() + 30000;
		while (!(screen.state == 5 && screen.activeSide == 0 && screen.levels[0].phase == 20) && System.currentTimeMillis() < end) {
			if (screen.state != 5) {
				GameHarness.toMap(screen);
			}
			GameHarness.sleep(20);
		}
		assertEquals("own turn", 20, screen.levels[0].phase);
		GameHarness.cursorTo(screen, 3, 1);
		assertEquals(-1, screen.hoverUnit);
		assertTrue(screen.cursorAction != 4);
		// The target count covers the other side's units in reach, less the dead one
		Actor own = screen.units[screen.levels[0].selected];
		Level other = screen.levels[1];
		int targets = 0;
		for (int i = other.firstActor; i < other.firstActor + other.actorCount; i++) {
			targets += i != 2 && own.canAttack(screen.units[i]) ? 1 : 0;
		}
		assertEquals(targets, screen.targetCount);
		assertArrayEquals(new int[] { 0, 0 }, marks(GameHarness.frame(screen), target));
		GameHarness.tap(screen, GameScreen.KEY_STAR);
		GameHarness.waitState(screen, 28);
		assertEquals(0, dot(GameHarness.frame(screen), target));
		GameHarness.tap(screen, GameScreen.KEY_STAR);
		GameHarness.waitState(screen, 5);
	}

	// Fires the second weapon of the selected unit at the unit under the cursor and returns the
	// target's states until the shot is over.
	static String shoot() {
		Actor target = screen.units[screen.hoverUnit];
		GameHarness.tap(screen, GameHarness.FIRE);
		GameHarness.waitState(screen, 47);
		GameHarness.choose(screen, screen.weaponMenu, 1);
		String states = "" + target.state;
		int last = target.state;
		long end = System.currentTimeMillis() + 10000;
		while ((screen.levels[0].phase == 40 || last == 50 || last == 60) && System.currentTimeMillis() < end) {
			GameHarness.sleep(2);
			if (target.state != last) {
				last = target.state;
				states += " " + last;
			}
		}
		return states;
	}

	static int count(int[] px, int x, int y, int w, int h, int colour) {
		int n = 0;
		for (int j = Math.max(y, 0); j < Math.min(y + h, 320); j++) {
			for (int i = Math.max(x, 0); i < Math.min(x + w, 240); i++) {
				n += (px[j * 240 + i] & 0xFFFFFF) == colour ? 1 : 0;
			}
		}
		return n;
	}

	// Pixels of the health bar in its team colour (row y - 2) and of the lit ammo pips (row y - 7)
	static int[] marks(int[] px, Actor u) {
		int x = u.posX - screen.camX, y = u.posY - screen.camY;
		return new int[] { count(px, x + 1, y - 2, 32, 1, TEAM_COLOURS[screen.levels[u.owner].team]), count(px, x, y - 7, 32, 1, 0xFFFF00) };
	}

	// Colour at the centre of the unit's minimap dot
	static int dot(int[] px, Actor u) {
		return px[(8 + screen.miniMapOriginY + 10 * u.tileY + 4) * 240 + 9 + screen.miniMapOriginX + 10 * u.tileX + 4] & 0xFFFFFF;
	}

	static byte[] bytes(Actor u) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		u.writeTo(new DataOutputStream(out));
		return out.toByteArray();
	}
}
