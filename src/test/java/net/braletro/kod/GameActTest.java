/*
 * Drives GameAct through the real menu intents under Robolectric and checks its rules end to end
 * by reading the WorldManager, GLView and GLRenderer statics. Each test begins with start(): it
 * launches MenuAct, picks a mode or Continue, builds GameAct from the intent sent, then calls the
 * renderer's surface callbacks by hand. Time is not real. frame() rewrites the renderer's private
 * last-tick stamp so each draw sees an exact elapsed time, and play() chains 100 ms frames.
 * Statics persist between tests, so reset() clears them first.
 */
package net.braletro.kod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.render3d.Aricraft;
import net.braletro.kod.render3d.Bullet;
import net.braletro.kod.render3d.KmfModelManager;
import net.braletro.kod.render3d.WorldManager;
import net.braletro.kod.stub.StandInGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActTest {
	/**
	 * Kept so tests can hand a result back to the menu and compare it with the intent sent.
	 */
	MenuAct menu;
	Intent sent;
	/**
	 * The controller, so tests can pause, resume or destroy the game through its lifecycle.
	 */
	ActivityController<GameAct> game;
	GL11 gl;

	@Before
	public void reset() {
		// These statics outlive a test. Clearing them makes each test see the renderer and sound
		// manager that its own GameAct creates, client arrays unless VBOs are detected, and stage
		// and scores at 0.
		GLView.mSndMgr = null;
		GLView.mRenderer = null;
		GLRenderer.mHasVBO = false;
		WorldManager.mLevel = 0;
		WorldManager.mScore = 0;
		WorldManager.mMaxScore = 0;
		registerMusic();
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/** The music's media info, without which MediaPlayer.create answers null here. */
	static void registerMusic() {
		for (int id : new int[] { R.raw.bgm1, R.raw.bgm2, R.raw.bgm3, R.raw.bgm4 })
			ShadowMediaPlayer.addMediaInfo(music(id), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static DataSource music(int id) {
		return DataSource.toDataSource("android.resource://net.braletro.kod/" + id);
	}

	/** Menu item 0 (Normal), 1 (Survival), or Continue (-1); GameAct runs on the stand-in GL. */
	GameAct start(int item, GL11 gl) {
		this.gl = gl;
		menu = MenuActTest.launch();
		// A negative item means Continue, which starts the game straight from the button with no
		// mode dialog.
		if (item < 0) {
			menu.findViewById(R.id.btnCont).performClick();
			sent = shadowOf(menu).getNextStartedActivityForResult().intent;
		} else {
			sent = MenuActTest.newGame(menu, item);
		}
		game = Robolectric.buildActivity(GameAct.class, sent).setup();
		// Needs the renderer that setup just stored in GLView.mRenderer, and GL calls go to the gl
		// passed in, so a RecordingGL can see them.
		GLView.mRenderer.onSurfaceCreated(gl, null);
		GLView.mRenderer.onSurfaceChanged(gl, 480, 320);
		return game.get();
	}

	/** One frame, ms after the last one. */
	void frame(long ms) throws Exception {
		Field last = GLRenderer.class.getDeclaredField("mLastTick");
		last.setAccessible(true);
		// The renderer measures elapsed time from mLastTick, so setting it ms in the past makes
		// the next onDrawFrame advance the world by about ms.
		last.setLong(GLView.mRenderer, System.currentTimeMillis() - ms);
		GLView.mRenderer.onDrawFrame(gl);
	}

	/** Frames of 100 ms for ms in all, as a device runs them. */
	void play(long ms) throws Exception {
		// Whole 100 ms frames while t is below ms: play(3900) draws 39 frames and play(4100) draws
		// 41.
		for (long t = 0; t < ms; t += 100)
			frame(100);
	}

	/** A bullet emitted right on the craft: the next frame hits it. */
	static void bulletOnCraft() {
		// AddBullet hands out a bullet from the world's pool. Init with a null target places it at
		// the origin at rest, and the test expects that to hit on the next frame.
		Bullet b = WorldManager.AddBullet();
		b.Init(null, Bullet.BULLET_NORMAL, 0, 0, 0, 0);
	}

	static MediaPlayer player() {
		return GLView.mSndMgr.mMedPlayer;
	}

	@Test
	public void normalStageLoadsAndRunsToHitThenSameStage() throws Exception {
		GameAct act = start(0, StandInGL.create(false));
		for (String tex : new String[] { "text.jpg", "test1.png", "boom.png", "river3.png", "river2.png", "font.png" })
			assertTrue(tex, GLView.mRenderer.mTextMgr.tryGetTex(tex) > 0);
		assertNotNull(GLView.mRenderer.mFont);
		assertNotNull(KmfModelManager.Get("aircraft").idxMats);
		assertEquals(WorldManager.STATE_START, WorldManager.mGameState);
		// The first frame turns START into READY and sets the stage to 1, and the music is already
		// playing.
		frame(16);
		assertEquals(WorldManager.STATE_READY, WorldManager.mGameState);
		assertEquals(1, WorldManager.mLevel);
		assertTrue(player().isPlaying());
		// READY lasts 2000 ms, so a single frame of 2001 ms moves into GAMEING.
		frame(2001);
		assertEquals(WorldManager.STATE_GAMEING, WorldManager.mGameState);
		frame(500);
		bulletOnCraft();
		frame(16);
		assertEquals(WorldManager.STATE_DEAD, WorldManager.mGameState);
		assertTrue(shadowOf(GLView.mSndMgr.mSndPool).wasResourcePlayed(R.raw.boom));
		// 3900 ms of frames plus one of 200 ms, 4100 in all, is enough for the dead state to
		// restart. It goes back to START on the same stage 1, and the activity keeps running.
		play(3900);
		frame(200);
		assertEquals(WorldManager.STATE_START, WorldManager.mGameState);
		frame(16);
		assertEquals(1, WorldManager.mLevel);
		assertEquals(WorldManager.STATE_READY, WorldManager.mGameState);
		assertFalse(act.isFinishing());
	}

	@Test
	public void continuePlaysSavedStageAndWinLeadsToNextGroupMusic() throws Exception {
		// A saved last_stage of 10 is what Continue resumes; it goes out as mode 0.
		MenuActTest.save().edit().putInt("last_stage", 10).commit();
		start(-1, StandInGL.create(false));
		assertEquals(0, sent.getExtras().getInt("mode", -1));
		frame(16);
		assertEquals(10, WorldManager.mLevel);
		assertEquals(30000, WorldManager.mStageMaxTime);
		// After the 2001 ms ready frame, one 30000 ms frame uses up stage 10's whole mStageMaxTime
		// and wins.
		frame(2001);
		frame(30000);
		assertEquals(WorldManager.STATE_WIN, WorldManager.mGameState);
		// After the win delay, the stage advances to 11, and 11 is where the music switches to
		// bgm2.
		play(4100);
		frame(16);
		assertEquals(11, WorldManager.mLevel);
		assertEquals(WorldManager.STATE_READY, WorldManager.mGameState);
		assertEquals(music(R.raw.bgm2), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
	}

	@Test
	public void survivalNeverWinsScoresTenthsAndEndsOnNewBest() throws Exception {
		// A best score far above anything reachable, so this first death is not a new best.
		WorldManager.mMaxScore = 1000000;
		GameAct act = start(1, StandInGL.create(false));
		// Survival is menu item 1 and goes out as mode 2.
		assertEquals(2, sent.getExtras().getInt("mode", -1));
		frame(16);
		frame(2001);
		// Over 10000000 ms in a single frame and still GAMEING: survival has no time limit to win
		// by.
		frame(10000001);
		assertEquals(WorldManager.STATE_GAMEING, WorldManager.mGameState);
		bulletOnCraft();
		frame(16);
		assertEquals(WorldManager.STATE_DEAD, WorldManager.mGameState);
		// Survival scores the stage time in tenths of a second: mStageTickTime / 100.
		assertEquals(WorldManager.mStageTickTime / 100, WorldManager.mScore);
		play(4100);
		// Without a new best the round restarts rather than ending the activity.
		assertFalse(act.isFinishing());

		// With the best at 0, any positive score is a new best. The next death then ends the
		// activity with result code 100 and records the score as mMaxScore.
		WorldManager.mMaxScore = 0;
		frame(16);
		frame(2001);
		frame(1234);
		bulletOnCraft();
		frame(16);
		play(4100);
		assertTrue(act.isFinishing());
		assertEquals(100, shadowOf(act).getResultCode());
		assertEquals(WorldManager.mScore, WorldManager.mMaxScore);
	}

	@Test
	public void orientationSteersTheCraftUntilTheEdge() throws Exception {
		GameAct act = start(0, StandInGL.create(false));
		frame(16);
		SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		// The orientation values are sent to every registered listener, GameAct's included.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 0, 20, 40 }).build());
		Field f = WorldManager.class.getDeclaredField("mShip");
		f.setAccessible(true);
		// mShip is a private static of WorldManager, so it is read by reflection.
		Aricraft ship = (Aricraft) f.get(null);
		// The test expects the second value, 20, as vx, and the third value, 40, to give vy of
		// -30.
		assertEquals(20f, ship.vx, 0f);
		assertEquals(-30f, ship.vy, 0f);
		frame(1000);
		// vx is per second: 20 per second over 1000 ms moves x by about 20.
		assertEquals(20f, ship.x, 0.5f);
		frame(5000);
		// Another 5000 ms would carry x far past 40. Instead the craft stops at x 40 and y -25,
		// with both speeds set to 0.
		assertEquals(40f, ship.x, 0f);
		assertEquals(-25f, ship.y, 0f);
		assertEquals(0f, ship.vx, 0f);
		assertEquals(0f, ship.vy, 0f);
	}

	@Test
	public void pauseAndResumeMusicListenersAndCalls() throws Exception {
		GameAct act = start(0, StandInGL.create(false));
		SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		assertTrue(player().isPlaying());
		game.pause();
		// Pausing stops the music and unregisters the sensor listeners.
		assertFalse(player().isPlaying());
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		// An idle call state while paused must not restart the music.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player().isPlaying());
		game.resume();
		assertTrue(player().isPlaying());
		assertFalse(shadowOf(sm).getListeners().isEmpty());
		// A ringing or off-hook call pauses the music, and idle resumes it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player().isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(player().isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player().isPlaying());
	}

	@Test
	public void secondGameGetsLiveSound() throws Exception {
		start(0, StandInGL.create(false));
		MediaPlayer first = player();
		SoundPool pool = GLView.mSndMgr.mSndPool;
		// EMULATE makes the old player answer calls made in an invalid state the way a device
		// does, rather than silently, so the second game must not rely on it.
		shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Destroying the first game and starting another must give a playing player, a new
		// SoundPool and a positive boom sound id.
		game.pause().stop().destroy();
		start(0, StandInGL.create(false));
		assertTrue(player().isPlaying());
		assertNotSame(pool, GLView.mSndMgr.mSndPool);
		assertTrue(GLView.mSndBoom > 0);
	}

	@Test
	public void textureErrorEndsGameAndMenuShowsIt() throws Exception {
		// A RecordingGL that refuses glGenTextures makes texture loading fail. The first frame
		// then finishes the activity with -500, and the menu turns that code into the str_glerr
		// alert with an OK button.
		GameAct act = start(0, new RecordingGL(false, true).gl);
		frame(16);
		assertTrue(act.isFinishing());
		assertEquals(-500, shadowOf(act).getResultCode());
		shadowOf(menu).receiveResult(sent, -500, null);
		AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.str_glerr), MenuActTest.message(err));
		assertEquals("OK", err.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void vboPathUploadsBuffersAndClientPathDoesNot() throws Exception {
		for (boolean vbo : new boolean[] { true, false }) {
			// mHasVBO is static and is set from what the GL reports, so it is cleared before each
			// pass.
			GLRenderer.mHasVBO = false;
			RecordingGL rec = new RecordingGL(vbo, false);
			start(0, rec.gl);
			for (int n = 0; n < 3; n++)
				frame(1000);
			bulletOnCraft(); // a bullet to draw
			frame(16);
			// The test expects 6 glBufferData uploads on the VBO path, and none on the
			// client-array path.
			assertEquals(vbo ? 6 : 0, rec.count("glBufferData"));
			// with VBOs the model, bullets and font point into buffers; without, all draw from arrays
			boolean offsets = false;
			for (int n = 0; n < rec.names.size(); n++)
				offsets |= rec.names.get(n).equals("glVertexPointer") && rec.args.get(n)[3] instanceof Integer;
			assertEquals(vbo, offsets);
			assertTrue(rec.count("glDrawArrays") > 0);
			// Each pass tears its game down before the next start builds a new one.
			game.pause().stop().destroy();
		}
	}
}
