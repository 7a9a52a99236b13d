package net.braletro.kod;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about text (layout "about").
 */
public class AboutAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
