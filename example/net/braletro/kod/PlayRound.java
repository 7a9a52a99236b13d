/*
 * Prints a trace of one round for a person to read, and asserts nothing. The static setup comes
 * first because the activities depend on it: media info for the four music tracks and an
 * orientation sensor. After that, menu and game talk only through intents and a result code. The
 * game's progress is read from WorldManager's static fields, and frames are pushed through the
 * static GLView.mRenderer by hand.
 */
package net.braletro.kod;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;

import net.braletro.kod.render3d.WorldManager;
import net.braletro.kod.stub.StandInGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import javax.microedition.khronos.opengles.GL11;

/**
 * The start: plays the host's part. Opens the launcher's menu, picks New Game / Normal, runs the
 * game it starts frame by frame on the GL stand-in until the round ends, then hands the result
 * back to the menu. Run: mvn -B test -Dtest=PlayRound
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRound {
	/**
	 * Indexed by WorldManager.mGameState when printing, so the order has to follow the state
	 * values; a state of 7 or more would throw ArrayIndexOutOfBoundsException.
	 */
	static final String[] STATES = { "IDLE", "START", "READY", "GAMEING", "DEAD", "WIN", "PAUSE" };

	@Test
	public void play() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Robolectric's MediaPlayer needs media info registered for each resource URI before
		// create can succeed.
		for (int id : new int[] { R.raw.bgm1, R.raw.bgm2, R.raw.bgm3, R.raw.bgm4 })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://net.braletro.kod/" + id),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric's SensorManager starts with no sensors; adding an orientation sensor gives
		// the game one to find.
		shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		MenuAct menu = Robolectric.buildActivity(MenuAct.class, launch).setup().get();
		printMenu(menu);

		menu.findViewById(R.id.btnNew).performClick();
		AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("Dialog: " + shadowOf(modes).getTitle());
		shadowOf(modes).clickOnItem(0);
		// Robolectric only records the intent, so the game activity is built from it by hand
		// below; Normal, item 0, goes out as mode 1.
		Intent game = shadowOf(menu).getNextStartedActivityForResult().intent;
		System.out.println("Started " + game.getComponent().getShortClassName() + " mode " + game.getIntExtra("mode", -1));

		ActivityController<GameAct> ctl = Robolectric.buildActivity(GameAct.class, game).setup();
		GL11 gl = StandInGL.create(true);
		// The renderer is reached through the static GLView.mRenderer once GameAct is set up. The
		// surface callbacks that a GL thread would make are called here, created before changed,
		// on a 480x320 surface.
		GLView.mRenderer.onSurfaceCreated(gl, null);
		GLView.mRenderer.onSurfaceChanged(gl, 480, 320);
		int last = -1;
		boolean ended = false;
		// ended latches once DEAD or WIN is seen, and the first frame after that in any other
		// state breaks out. For example, DEAD followed by START after the restart delay stops the
		// loop, so one round is played even when the game never finishes itself.
		while (!ctl.get().isFinishing()) {
			int st = WorldManager.mGameState;
			if (st != last) {
				System.out.println("State " + STATES[st] + "  stage " + WorldManager.mLevel + "  time "
						+ WorldManager.mStageTickTime + " ms  score " + WorldManager.mScore);
				last = st;
			}
			if (st == WorldManager.STATE_DEAD || st == WorldManager.STATE_WIN)
				ended = true;
			else if (ended)
				break;
			GLView.mRenderer.onDrawFrame(gl);
			// The renderer times frames by the clock, so the sleep gives each draw about 16 ms of
			// game time.
			Thread.sleep(16);
		}
		// finish comes first so the result is settled, then the rest of the lifecycle runs before
		// the result code is read.
		ctl.get().finish();
		ctl.pause().stop().destroy();
		int result = shadowOf(ctl.get()).getResultCode();
		System.out.println("Game result " + result);
		// The menu gets the result as if the game had returned to it; the second printMenu shows
		// whether Continue is now enabled.
		shadowOf(menu).receiveResult(game, result, null);
		printMenu(menu);
	}

	static void printMenu(MenuAct menu) {
		for (int id : new int[] { R.id.btnNew, R.id.btnCont, R.id.btnHigh, R.id.btnAbout, R.id.btnExit }) {
			Button b = menu.findViewById(id);
			System.out.println("Menu: " + b.getText() + (b.isEnabled() ? "" : " (disabled)"));
		}
	}
}
