package net.braletro.kod;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registered by GameAct while it is resumed: the music pauses while a call rings or is taken and
 * resumes once the phone is idle again.
 */
public class TeleListener extends PhoneStateListener {
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_IDLE)
			GLView.mSndMgr.resumeMusic();
		else
			GLView.mSndMgr.pauseMusic();
	}
}
