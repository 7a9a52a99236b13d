/*
 * Tests MenuAct through its buttons, dialogs and activity results, with WorldManager's static
 * stage and scores as the shared state between menu and game. Progress persists in the kod_save
 * SharedPreferences under last_stage and max_score. Launching reads them into WorldManager, and
 * exiting writes the stage and best score back. The static helpers here are also used by
 * GameActTest and WorldRulesTest to reach the menu, start a game and read dialogs.
 */
package net.braletro.kod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import net.braletro.kod.render3d.WorldManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActTest {
	@Before
	public void reset() {
		// WorldManager's statics survive between tests, and MenuAct reads and writes them, so each
		// test starts from zero.
		WorldManager.mLevel = 0;
		WorldManager.mMaxScore = 0;
		WorldManager.mScore = 0;
	}

	static SharedPreferences save() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("kod_save", Context.MODE_PRIVATE);
	}

	static MenuAct launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The launcher intent resolves to MenuAct, the package's launcher activity.
		return Robolectric.buildActivity(MenuAct.class,
				ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
	}

	static AlertDialog click(MenuAct menu, int id) {
		menu.findViewById(id).performClick();
		// The dialog is shown through the main looper, so queued work is run before the latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** New Game, then the mode dialog's item: the intent that MenuAct sent. */
	static Intent newGame(MenuAct menu, int item) {
		shadowOf(click(menu, R.id.btnNew)).clickOnItem(item);
		// Robolectric only records the started intent; callers build GameAct from it themselves.
		return shadowOf(menu).getNextStartedActivityForResult().intent;
	}

	static String message(AlertDialog d) {
		// An AlertDialog's message lives in the framework's android.R.id.message TextView.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void menuShowsFiveButtonsAndNoContinueWithoutSave() {
		MenuAct menu = launch();
		String[] texts = { "New Game", "Continue", "High Scores", "About", "Exit" };
		int[] ids = { R.id.btnNew, R.id.btnCont, R.id.btnHigh, R.id.btnAbout, R.id.btnExit };
		for (int n = 0; n < ids.length; n++)
			assertEquals(texts[n], ((Button) menu.findViewById(ids[n])).getText().toString());
		// With nothing saved, Continue is disabled.
		assertFalse(menu.findViewById(R.id.btnCont).isEnabled());
	}

	@Test
	public void savedGameEnablesContinueAndSetsLevelAndBest() {
		// Launch reads both keys into WorldManager, and a saved stage enables Continue.
		save().edit().putInt("last_stage", 7).putInt("max_score", 321).commit();
		MenuAct menu = launch();
		assertTrue(menu.findViewById(R.id.btnCont).isEnabled());
		assertEquals(7, WorldManager.mLevel);
		assertEquals(321, WorldManager.mMaxScore);
	}

	@Test
	public void newGameAsksModeAndStartsGameWithIt() {
		MenuAct menu = launch();
		for (int item = 0; item < 2; item++) {
			AlertDialog modes = click(menu, R.id.btnNew);
			assertEquals("Select mode", shadowOf(modes).getTitle().toString());
			// The items are Normal and Survival, and they go out as modes 1 and 2, one above the
			// item index.
			assertEquals(item == 0 ? "Normal" : "Survival", modes.getListView().getAdapter().getItem(item).toString());
			shadowOf(modes).clickOnItem(item);
			Intent game = shadowOf(menu).getNextStartedActivityForResult().intent;
			assertEquals(GameAct.class.getName(), game.getComponent().getClassName());
			assertEquals(item + 1, game.getExtras().getInt("mode", -1));
		}
	}

	@Test
	public void continueStartsGameInMode0() {
		save().edit().putInt("last_stage", 3).commit();
		MenuAct menu = launch();
		menu.findViewById(R.id.btnCont).performClick();
		Intent game = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(GameAct.class.getName(), game.getComponent().getClassName());
		// Continue always sends mode 0, whatever the saved stage.
		assertEquals(0, game.getExtras().getInt("mode", -1));
	}

	@Test
	public void exitAndBackSaveProgressAndAsk() {
		MenuAct menu = launch();
		WorldManager.mLevel = 5;
		WorldManager.mMaxScore = 88;
		// Back asks for confirmation, and the stage is already saved before the question is
		// answered.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", message(ask));
		assertEquals(5, save().getInt("last_stage", 0));
		// The negative answer leaves the menu running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.isFinishing());

		WorldManager.mLevel = 6;
		// Exit asks the same question; the positive answer finishes the menu and saves the current
		// stage, 6.
		click(menu, R.id.btnExit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
		assertEquals(6, save().getInt("last_stage", 0));

		// a new start reads the best score back
		WorldManager.mMaxScore = 0;
		// A fresh launch reads max_score, so the best score saved on exit comes back as 88.
		launch();
		assertEquals(88, WorldManager.mMaxScore);
	}

	@Test
	public void gameResultEnablesContinuePastStage1() {
		MenuAct menu = launch();
		WorldManager.mLevel = 1;
		// After a game returns, Continue depends on the current stage: disabled at stage 1 and
		// enabled at 2.
		shadowOf(menu).receiveResult(newGame(menu, 0), 0, null);
		assertFalse(menu.findViewById(R.id.btnCont).isEnabled());
		WorldManager.mLevel = 2;
		shadowOf(menu).receiveResult(newGame(menu, 0), 0, null);
		assertTrue(menu.findViewById(R.id.btnCont).isEnabled());
	}

	@Test
	public void highScoresListsScoresFromNewBests() {
		MenuAct menu = launch();
		assertEquals("No scores yet", message(click(menu, R.id.btnHigh)));
		WorldManager.mScore = 123;
		// Result code 100 marks a new best, and the menu adds mScore to the list, so 123 shows as
		// the first entry.
		shadowOf(menu).receiveResult(newGame(menu, 0), 100, null);
		assertEquals("1. 123", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aboutShowsAboutText() {
		MenuAct menu = launch();
		menu.findViewById(R.id.btnAbout).performClick();
		// About starts AboutAct with a plain startActivity, not for a result.
		Intent about = shadowOf(menu).getNextStartedActivity();
		assertEquals(AboutAct.class.getName(), about.getComponent().getClassName());
		AboutAct act = Robolectric.buildActivity(AboutAct.class, about).setup().get();
		assertEquals(act.getString(R.string.about_text),
				((TextView) act.findViewById(R.id.about_content)).getText().toString());
	}
}
