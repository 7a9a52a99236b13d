// Stand-in for the online high-score service's client (not served by any registry here). It keeps
// the scores shown to it while the app runs and lists them, best first, in a plain dialog; it
// talks to no server and starts no activity.
package com.scoreninja.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

public class ScoreNinjaAdapter {
	private final Context mCtx;
	private final ArrayList<Integer> mScores = new ArrayList<Integer>();

	public ScoreNinjaAdapter(Context ctx, String appId, String secret) {
		mCtx = ctx;
	}

	/** Keeps a score above 0, then shows the kept scores, best first. */
	public void show(int score) {
		if (score > 0) {
			mScores.add(score);
			Collections.sort(mScores, Collections.reverseOrder());
		}
		StringBuilder list = new StringBuilder();
		for (int n = 0; n < mScores.size(); n++)
			list.append(n + 1).append(". ").append(mScores.get(n)).append('\n');
		new AlertDialog.Builder(mCtx).setTitle("High scores")
				.setMessage(mScores.isEmpty() ? "No scores yet" : list.toString().trim())
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Nothing to do: the stand-in starts no activity. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
