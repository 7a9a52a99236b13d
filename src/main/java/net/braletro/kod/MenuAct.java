/*
 * Shows the main menu and starts GameAct for a result. onCreate wires up five buttons and restores
 * the last level and best score from the kod_save preferences into WorldManager, disabling
 * Continue when no level is saved. New Game asks for normal or survival mode and Continue starts
 * mode 0. The result handler shows a GL error dialog or the score board. Back and Exit both save
 * progress and then ask before closing.
 */
package net.braletro.kod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.scoreninja.adapter.ScoreNinjaAdapter;

import net.braletro.kod.render3d.WorldManager;

public class MenuAct extends Activity implements View.OnClickListener {
	private ScoreNinjaAdapter mScore;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any level past 1 after a game enables Continue; nothing here disables it again.
		if (WorldManager.mLevel > 1)
		    findViewById(R.id.btnCont).setEnabled(true);
		Log.d("KOD", "act result:" + resultCode);
		// -500 comes from GameAct.onGLError and 100 from GameAct.onSubmitScore. Other codes only
		// reach the two pass-through calls below.
		if (resultCode == -500) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.str_glerr).setCancelable(false)
					.setPositiveButton(R.string.str_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (resultCode == 100)
			mScore.show(WorldManager.mScore);
		super.onActivityResult(requestCode, resultCode, data);
		mScore.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean fRet;
		// Back is consumed and sent to the save-and-confirm prompt instead of closing the menu
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			askQuit();
			fRet = true;
		} else {
			fRet = super.onKeyDown(keyCode, event);
		}

		return fRet;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Set OnClick
		View btnView = findViewById(R.id.btnNew);
		btnView.setOnClickListener(this);
		btnView = findViewById(R.id.btnHigh);
		btnView.setOnClickListener(this);
		btnView = findViewById(R.id.btnAbout);
		btnView.setOnClickListener(this);
		btnView = findViewById(R.id.btnExit);
		btnView.setOnClickListener(this);
		btnView = findViewById(R.id.btnCont);
		btnView.setOnClickListener(this);
		SharedPreferences saved_game = getSharedPreferences("kod_save",
				Context.MODE_PRIVATE);

		// A missing key reads as 0, meaning nothing is saved. In that case WorldManager keeps its
		// current level and best score.
		int last_stage = saved_game.getInt("last_stage", 0);
		int max_score = saved_game.getInt("max_score", 0);
		if (last_stage != 0) {
			WorldManager.mLevel = last_stage;
		} else {
			findViewById(R.id.btnCont).setEnabled(false);
		}
		if (max_score != 0) {
			WorldManager.mMaxScore = max_score;
		}

		mScore = new ScoreNinjaAdapter(this, "YOUR_APP_ID",
				"YOUR_APP_SECRET");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNew:
			selectMode();
			break;
		case R.id.btnHigh:
			// Show high score
			mScore.show(0);
			break;
		case R.id.btnAbout:
			startActivity(new Intent(this, AboutAct.class));
			break;
		case R.id.btnExit:
			askQuit();
			break;
		case R.id.btnCont:
			Bundle bundle = new Bundle();
			// Mode 0 tells GameAct to continue the saved level. Request code 0 is shared with new
			// games.
			bundle.putInt("mode", 0);
			Intent gameInt = new Intent(this, GameAct.class);
			gameInt.putExtras(bundle);
			startActivityForResult(gameInt, 0);
			break;
		default:
			break;
		}
	}

	private void selectMode() {
		String t1 = getString(R.string.str_normalmode);
		String t2 = getString(R.string.str_survivmode);

		final CharSequence[] items = { t1, t2 };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_modesel);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Bundle bundle = new Bundle();
				// List position 0 (normal) becomes mode 1 and position 1 (survival) becomes mode
				// 2, matching GameAct.onCreate.
				bundle.putInt("mode", item + 1);
				Intent gameInt = new Intent(MenuAct.this, GameAct.class);
				gameInt.putExtras(bundle);
				startActivityForResult(gameInt, 0);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void askQuit() {
		// Save
		SharedPreferences saved_game = getSharedPreferences("kod_save",
				Context.MODE_PRIVATE);
		// The level and best score are saved before the prompt, so they are stored whether or not
		// the user confirms.
		int last_stage = WorldManager.mLevel;
		// commit writes synchronously, so the values are stored before the dialog appears.
		saved_game.edit().putInt("last_stage", last_stage)
				.putInt("max_score", WorldManager.mMaxScore).commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.str_exitprompt).setCancelable(false)
				.setPositiveButton(R.string.str_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Only Yes closes the menu; No just dismisses the dialog.
								MenuAct.this.finish();
							}
						}).setNegativeButton(R.string.str_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
