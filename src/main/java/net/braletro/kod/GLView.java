/*
 * Hosts the game's GL surface. The constructor creates the GLRenderer, registers the aircraft
 * model, initialises WorldManager, builds the shared SoundManager if none exists, and starts the
 * background music. Touch events are copied and run on the GL thread through queueEvent, while
 * orientation readings go straight to WorldManager. GameAct reaches the sound manager through the
 * static mSndMgr.
 */
package net.braletro.kod;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import net.braletro.kod.render3d.KmfModelManager;
import net.braletro.kod.render3d.WorldManager;
import net.braletro.kod.sound.SoundManager;

public class GLView extends GLSurfaceView implements SensorEventListener {
	private static float mPreviousX = 0;
	private static float mPreviousY = 0;
	/**
	 * Reused when already set. GameAct.onDestroy releases it and sets it back to null.
	 */
	public static SoundManager mSndMgr = null;
	public static int mSndBoom = -1;
	public static GLRenderer mRenderer = null;

	public GLView(Context context) {
		super(context);
		mRenderer = new GLRenderer(context);
		// The renderer's onSurfaceCreated fetches the model added below under "aircraft".
		setRenderer(mRenderer);
		// Init Models
		KmfModelManager.Add("aircraft", this.getResources().openRawResource(
				R.raw.aircraft));
		WorldManager.Init();
		// Sound init
		if (mSndMgr == null)
			mSndMgr = new SoundManager(context);
		mSndMgr.loadMusic(R.raw.bgm1);
		mSndBoom = mSndMgr.loadSound(R.raw.boom);
		mSndMgr.playMusic();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent original) {
		// The queued runnables run after this returns, when the original may be recycled: they
		// read a copy.
		final MotionEvent event = MotionEvent.obtain(original);
		// On a press, the start point is stored on the GL thread and the UI thread then sleeps 100
		// ms.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				queueEvent(new Runnable() {
					public void run() {
						mPreviousX = event.getX();
						mPreviousY = event.getY();
					}
				});
				Thread.sleep(100);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			queueEvent(new Runnable() {
				public void run() {
					switch (event.getAction()) {
					default:
						break;

					// Each move makes the current point the reference for the next move.
					case MotionEvent.ACTION_MOVE:
						float fdx = event.getX() - mPreviousX;

						float fdy = event.getY() - mPreviousY;
						float kx = 1.0f;
						float ky = 0.0f;

						fdx = fdx + kx;

						fdy = (fdy + ky) - 1;

						mPreviousX = event.getX();
						mPreviousY = event.getY();
						break;
					}
				}
			});
		}

		// Every touch is reported as handled.
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For orientation events values[1] is pitch and values[2] is roll. Roll is passed as 10
		// minus its value, so a roll of 0 gives 10.
		WorldManager.onSensorChanged(event.values[1], 10f - event.values[2]);
	}
}
