/*
 * Drives WorldManager's static world directly, without activities or GL, to pin down the rules of
 * the stage table, the game states, the bullet pool, collisions, music groups and each bullet
 * type. Private statics such as mStateInfo, mBullets, mBulletCount and mShip are read by
 * reflection. Time advances only through explicit update calls. reset() gives GLView a fresh
 * SoundManager, with the music registered first, because stage changes load music through
 * GLView.mSndMgr.
 */
package net.braletro.kod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

import net.braletro.kod.render3d.Aricraft;
import net.braletro.kod.render3d.Bullet;
import net.braletro.kod.render3d.Sprite;
import net.braletro.kod.render3d.StateInfo;
import net.braletro.kod.render3d.TiledImage3D;
import net.braletro.kod.render3d.WorldManager;
import net.braletro.kod.sound.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of WorldManager, Bullet and Aricraft that the stages rest on. */
@RunWith(RobolectricTestRunner.class)
public class WorldRulesTest {
	/**
	 * The sprite that bullets aim at or are tied to; its position defaults unless a test sets it.
	 */
	final Sprite target = new Sprite();

	@Before
	public void reset() {
		GameActTest.registerMusic();
		GLView.mSndMgr = new SoundManager(RuntimeEnvironment.getApplication());
		WorldManager.Init();
		// Init alone leaves the game state as it is, so IDLE is set here to stop updates from
		// running stage logic.
		WorldManager.mGameState = WorldManager.STATE_IDLE;
	}

	static Object field(String name) throws Exception {
		Field f = WorldManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@SuppressWarnings("unchecked")
	static List<StateInfo> states() throws Exception {
		return (List<StateInfo>) field("mStateInfo");
	}

	@SuppressWarnings("unchecked")
	static List<Bullet> bullets() throws Exception {
		return (List<Bullet>) field("mBullets");
	}

	static int count() throws Exception {
		return (Integer) field("mBulletCount");
	}

	/** START of that stage: its first update makes it READY. */
	static void stage(int level) {
		WorldManager.StartNormal();
		// The level is set after StartNormal so that it decides which stage row the first update
		// loads.
		WorldManager.mLevel = level;
		WorldManager.update(1);
	}

	@Test
	public void stageRowsBecomeStates() throws Exception {
		for (int level : new int[] { 1, 21, 31 }) {
			stage(level);
			// StageList[level - 1][0][0] is the stage's time limit, and each later row becomes one
			// StateInfo. Columns 0 to 5 are always present, and 6 to 8 default to 0 when the row
			// is shorter.
			int[] row = StateInfo.StageList[level - 1][1];
			StateInfo s = states().get(0);
			assertEquals(StateInfo.StageList[level - 1][0][0], WorldManager.mStageMaxTime);
			assertEquals(row[0], s.mBulletType);
			assertEquals(row[1], s.mBeginTime);
			assertEquals(row[2], s.mEndTime);
			assertEquals(row[3], s.mSPN);
			assertEquals(row[4], s.mMinSpeed);
			assertEquals(row[5], s.mMaxSpeed);
			assertEquals(row.length > 6 ? row[6] : 0, s.mParam1);
			assertEquals(row.length > 7 ? row[7] : 0, s.mParam2);
			assertEquals(row.length > 8 ? row[8] : 0, s.mParam3);
			// mLastTime starts at the row's interval, so a state emits on its first tick in the
			// window.
			assertEquals(row[3], s.mLastTime);
		}
	}

	@Test
	public void levelPastTheLastStageStartsStage1() {
		// A level past the end of StageList wraps back to stage 1.
		stage(StateInfo.StageList.length + 1);
		assertEquals(1, WorldManager.mLevel);
		assertEquals(WorldManager.STATE_READY, WorldManager.mGameState);
	}

	@Test
	public void readyLasts2000ms() {
		stage(1);
		WorldManager.update(2000);
		assertEquals(WorldManager.STATE_READY, WorldManager.mGameState);
		// Exactly 2000 ms of READY is not enough; one more ms enters GAMEING.
		WorldManager.update(1);
		assertEquals(WorldManager.STATE_GAMEING, WorldManager.mGameState);
	}

	@Test
	public void statesEmitOnlyInTheirWindowAndOncePerTick() throws Exception {
		stage(1);
		WorldManager.update(2001);
		WorldManager.update(1000); // 2.5 intervals of 400 ms
		// 1000 ms spans two and a half 400 ms intervals, yet only one bullet is emitted; mLastTime
		// then reads 1000.
		assertEquals(1, count());
		assertEquals(1000, states().get(0).mLastTime);

		stage(30); // rows 0-20000 every 1000 ms and 18000-25000 every 1500 ms
		WorldManager.update(2001);
		StateInfo a = states().get(0), b = states().get(1);
		WorldManager.update(1);
		// On the first tick, a, in its window, emits and its mLastTime becomes 1. b is still
		// before 18000 and keeps 1500.
		assertEquals(1, a.mLastTime);
		assertEquals(1500, b.mLastTime);
		// Moves stage time straight to 20500: past a's window end at 20000 and inside b's window.
		WorldManager.mStageTickTime = 20500;
		WorldManager.update(1);
		assertEquals(2, a.mLastTime);
		assertEquals(1, b.mLastTime);
		// Only b emits this time, for two bullets in all.
		assertEquals(2, count());
	}

	@Test
	public void destroyedBulletsAreSwapRemovedAndReusedAndLeavingDestroys() throws Exception {
		// DEAD stops emission from stage states, so only the three added bullets are in play.
		WorldManager.mGameState = WorldManager.STATE_DEAD;
		Bullet b0 = WorldManager.AddBullet(), b1 = WorldManager.AddBullet(), b2 = WorldManager.AddBullet();
		b0.Init(target, Bullet.BULLET_NORMAL, 0, 0, 0, 0);
		// b1 starts at x 44 moving 10 per second; in this tick it becomes destroyed but is still
		// counted.
		b1.Init(target, Bullet.BULLET_NORMAL, 44, 0, 10, 0);
		b2.Init(target, Bullet.BULLET_NORMAL, 0, 0, 0, 0);
		b0.isDestroyed = true;
		WorldManager.update(200);
		assertEquals(2, count());
		assertSame(b2, bullets().get(0));
		// Removing destroyed b0 moves the last bullet, b2, into its slot and parks b0 past the
		// count at index 2.
		assertSame(b0, bullets().get(2));
		assertTrue(b1.isDestroyed);
		assertFalse(b2.isDestroyed);
		// The next AddBullet reuses the parked b0, whose mIndex matches its new slot.
		assertSame(b0, WorldManager.AddBullet());
		assertEquals(2, b0.mIndex);
	}

	@Test
	public void collisionCircles() throws Exception {
		// {x, y, hit}: radius 1 one unit above the craft, radius 2 one unit below
		float[][] cases = { { 0, 1.9f, 1 }, { 0, -2.9f, 1 }, { 0.9f, 2.1f, 0 } };
		for (float[] c : cases) {
			WorldManager.Init();
			WorldManager.AddBullet().Init(target, Bullet.BULLET_NORMAL, c[0], c[1], 0, 0);
			// At x 0, y 1.9 and y -2.9 hit; x 0.9, y 2.1 misses.
			assertEquals(c[1] + "", c[2] == 1, WorldManager.Collision());
		}
	}

	@Test
	public void musicChangesOnlyWithTheStageGroup() {
		stage(1);
		MediaPlayer first = GLView.mSndMgr.mMedPlayer;
		// Levels 2 to 10 keep the same player; the group changes at 11, which loads bgm2 into a
		// new player.
		for (int level = 2; level <= 11; level++) {
			assertSame(first, GLView.mSndMgr.mMedPlayer);
			WorldManager.mGameState = WorldManager.STATE_START;
			WorldManager.mLevel = level;
			WorldManager.update(1);
		}
		assertNotSame(first, GLView.mSndMgr.mMedPlayer);
		assertEquals(GameActTest.music(R.raw.bgm2), shadowOf(GLView.mSndMgr.mMedPlayer).getDataSource());
	}

	@Test
	public void aimHeadsAtTheTarget() {
		target.x = 10;
		target.y = 5;
		Bullet b = new Bullet();
		b.Init(target, Bullet.BULLET_AIM, 8);
		float dx = target.x - b.x, dy = target.y - b.y;
		// Speed 8 along the line to the target: the cross product is 0, so the velocity is
		// parallel to that line, and the dot product is positive, so it heads toward the target.
		assertEquals(8, Math.hypot(b.vx, b.vy), 1e-3);
		assertEquals(0, b.vx * dy - b.vy * dx, 1e-3);
		assertTrue(b.vx * dx + b.vy * dy > 0);
	}

	@Test
	public void lifeExpiresAfterParam1() {
		Bullet b = new Bullet();
		b.mParam1 = 500;
		b.Init(target, Bullet.BULLET_LIFE, 0, 0, 0, 0);
		// mParam1 is the lifetime: at 499 ms the bullet is alive, and at 500 it is destroyed.
		b.update(499);
		assertFalse(b.isDestroyed);
		b.update(1);
		assertTrue(b.isDestroyed);
	}

	/**
	 * A bomb from AddBullet, whose aim point lies 30 inside the field, flown in steps of ms until it
	 * stops (or bursts). A step over 100 ms starts it half a step short of its aim point.
	 */
	Bullet flyBomb(int type, int p1, int p2, int p3, long step) throws Exception {
		WorldManager.Init();
		Bullet bomb = WorldManager.AddBullet();
		bomb.mParam1 = p1;
		bomb.mParam2 = p2;
		bomb.mParam3 = p3;
		bomb.Init(target, type, 8);
		float tx = aim(bomb, "mTargetX"), ty = aim(bomb, "mTargetY");
		// The aim point must lie at least 30 inside limitWidth and limitHeight.
		assertTrue(Math.abs(tx) <= Bullet.limitWidth - 30 && Math.abs(ty) <= Bullet.limitHeight - 30);
		if (step > 100) {
			// Speeds are per second, so step / 2000 is half a step in seconds. With a 1000 ms step
			// the bomb starts 0.5 s of travel short, and the next update carries it 0.5 s past the
			// aim point.
			bomb.x = tx - bomb.vx * step / 2000;
			bomb.y = ty - bomb.vy * step / 2000;
		}
		// Stops once the bomb is destroyed or at rest, capped at 1000 updates.
		for (int n = 0; n < 1000 && !bomb.isDestroyed && (bomb.vx != 0 || bomb.vy != 0); n++)
			bomb.update(step);
		return bomb;
	}

	static float aim(Bullet bomb, String name) throws Exception {
		Field f = Bullet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(bomb);
	}

	// A step of 1000 ms carries a bomb past its aim point.
	@Test
	public void bombBurstsIntoParam1FragmentsWhereItArrives() throws Exception {
		for (long step : new long[] { 100, 1000 }) {
			Bullet bomb = flyBomb(Bullet.BULLET_BOMB_NORMAL, 8, 0, 0, step);
			assertTrue(bomb.isDestroyed);
			// 9 bullets: the bomb plus mParam1, 8, fragments, each starting at the bomb's last
			// position with speed 8.
			assertEquals(9, count());
			for (int n = 1; n < 9; n++) {
				Bullet f = bullets().get(n);
				assertEquals(bomb.x, f.x, 0);
				assertEquals(bomb.y, f.y, 0);
				assertEquals(8, Math.hypot(f.vx, f.vy), 1e-3);
			}
		}
	}

	@Test
	public void bomb2StopsAtItsAimPointAndFiresItsShots() throws Exception {
		for (long step : new long[] { 100, 1000 })
			for (int type : new int[] { Bullet.BULLET_BOMB2_NORMAL, Bullet.BULLET_BOMB2_AIM }) {
				Bullet bomb = flyBomb(type, 100, 3, 5, step);
				// A bomb2 does not burst on arrival; it stops there and keeps firing until it is
				// destroyed.
				assertFalse(bomb.isDestroyed);
				float x = bomb.x;
				for (int n = 0; n < 100 && !bomb.isDestroyed; n++)
					bomb.update(100);
				assertTrue(bomb.isDestroyed);
				assertEquals(x, bomb.x, 0);
				// Counting out the bomb, BOMB2_NORMAL leaves mParam3 + 1 shots (6) and BOMB2_AIM
				// leaves mParam2 + 1 (4).
				assertEquals(type == Bullet.BULLET_BOMB2_NORMAL ? 5 + 1 : 3 + 1, count() - 1);
			}
	}

	@Test
	public void bomb3LifeFragmentsLive2000ms() throws Exception {
		Bullet bomb = WorldManager.AddBullet();
		bomb.mParam1 = 100;
		bomb.mParam2 = 5;
		bomb.mParam3 = 10;
		bomb.Init(target, Bullet.BULLET_BOMB3_LIFE, 8);
		bomb.update(1);
		bomb.update(200);
		// After 201 ms there is one fragment besides the bomb, and it is destroyed after exactly
		// 2000 ms.
		assertEquals(2, count());
		Bullet f = bullets().get(1);
		f.update(1999);
		assertFalse(f.isDestroyed);
		f.update(1);
		assertTrue(f.isDestroyed);
	}

	@Test
	public void explosionRuns11FramesThenHidesTheCraft() {
		// 495 / 45 gives 11 frames across and 60 / 60 one row.
		Aricraft.mBoom = new TiledImage3D(1, 512, 64, 495, 60, 45, 60);
		Aricraft a = new Aricraft();
		a.Init(40, 25);
		a.isCollision = true;
		for (int n = 0; n < 10; n++)
			a.update(16);
		assertTrue(a.isVisible && a.isCollision);
		a.update(16);
		// The eleventh 16 ms update ends the explosion: the craft is hidden and stops colliding.
		assertFalse(a.isVisible || a.isCollision);
	}
}
