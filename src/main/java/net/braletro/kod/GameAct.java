/*
 * Runs one game session as an activity. onCreate reads the mode extra, shows a fullscreen GLView,
 * keeps the screen on with a wake lock and starts WorldManager in the chosen mode. The orientation
 * sensor and call-state listener are registered in onResume and removed in onPause, onStop and
 * onDestroy, and the view and music pause and resume with the activity. The session ends through
 * onGLError or onSubmitScore, which set a result code for the menu that started it.
 */
package net.braletro.kod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import net.braletro.kod.render3d.WorldManager;

public class GameAct extends Activity {
	/**
	 * GLRenderer calls onGLError through this. It is cleared in onDestroy.
	 */
	public static GameAct mInstance = null;
    private GLView mGLView = null;
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    private PowerManager.WakeLock mWL = null;
    private TelephonyManager mTelephonyMgr = null; 
    private TeleListener mTelListener = null;
    protected void onDestroy() {
    	super.onDestroy();
    	GLView.mSndMgr.releaseAll();
    	// Released for good: the next game's GLView builds a new one.
    	GLView.mSndMgr = null;
    	// unregister also runs in onPause and onStop, so the listeners have normally been removed
    	// already by this point.
    	unregister();
    	// Release Resource
    	if (mWL != null) mWL.release();
    	mInstance = null;
    }
    protected void onPause() {
    	super.onPause();
    	mGLView.onPause();
    	GLView.mSndMgr.pauseMusic();
    	unregister();
    }
    protected void onResume() {
    	super.onResume();
    	// The sensor and call listeners exist only while the activity is in the foreground.
    	mGLView.onResume();
    	register();
    	GLView.mSndMgr.resumeMusic();
    }
    protected void onStop() {
    	unregister();
    	super.onStop();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Mode 0 continues the saved level, 1 starts normal play and 2 starts survival; any other
        // value starts nothing here. The intent must carry extras, and MenuAct always sends mode
        // in a bundle.
        int g_mode = extras.getInt("mode");
        mGLView = new GLView(getApplication());
        setContentView(mGLView);
        mGLView.requestFocus();
        mGLView.setFocusable(true);
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The screen-bright wake lock keeps the display on during play until onDestroy releases
        // it.
        mWL = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "KOD");
        mWL.acquire();   
        
        mTelephonyMgr = 
        	(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mTelListener = new TeleListener();
        
        // Start page
        if (g_mode == 0) {
        	WorldManager.ContinueNormal();
        } else if (g_mode == 1) {
        	WorldManager.StartNormal();
        } else if (g_mode == 2) {
        	WorldManager.StartSurvival();
        }
    }
    public void register() {
		mSensorManager.registerListener(mGLView, mSensor, SensorManager.SENSOR_DELAY_GAME);
  	  mTelephonyMgr.listen(mTelListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    public void unregister() {
	  mSensorManager.unregisterListener(mGLView);
  	  mTelephonyMgr.listen(mTelListener, PhoneStateListener.LISTEN_NONE);
    }
    public void onGLError() {
    	// -500 makes MenuAct.onActivityResult show the graphics error dialog.
    	setResult(-500);
    	finish();
    }
    public void onSubmitScore() {
    	// 100 makes MenuAct show the score board with WorldManager.mScore.
    	setResult(100);
    	finish();
    }
}
