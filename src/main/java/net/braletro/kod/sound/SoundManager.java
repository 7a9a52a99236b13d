/*
 * Wraps a SoundPool for short effects and a single looping MediaPlayer for background music.
 * Sounds are loaded for an id, played through playSound, which records the stream they started on,
 * and stopped through stopSound; call releaseAll last.
 */
package net.braletro.kod.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {

	public SoundPool mSndPool;
	public MediaPlayer mMedPlayer;
	private Context mCtx;
	// The stream each sound last played on, which stopSound stops.
	private SparseIntArray mStreams = new SparseIntArray();

	public SoundManager(Context ctx) {
		mCtx = ctx;
		// Up to five effects can overlap.
		mSndPool = new SoundPool(5,  AudioManager.STREAM_MUSIC, 0);

	}
	/**
	 * Stops and releases any earlier track before creating the new one, and returns false when
	 * MediaPlayer.create returns null.
	 */
	public boolean loadMusic(int resID) {
		if (mMedPlayer != null) {
			mMedPlayer.stop();
			mMedPlayer.release();
		}
		mMedPlayer = MediaPlayer.create(mCtx, resID);
		return mMedPlayer != null;
	}
	
	public int loadSound(int resID) {
		return mSndPool.load(mCtx, resID, 1);
	}
	
	/**
	 * Skipped while already playing; otherwise restarts from the beginning and loops.
	 */
	public void playMusic() {
		if (mMedPlayer != null && !mMedPlayer.isPlaying()) {
			mMedPlayer.seekTo(0);
			mMedPlayer.setLooping(true);
			mMedPlayer.start();
		}
	}
	
	public void pauseMusic() {
		if (mMedPlayer != null)
			mMedPlayer.pause();
	}
	
	/**
	 * Unlike playMusic, continues from the paused position.
	 */
	public void resumeMusic() {
		if (mMedPlayer != null && !mMedPlayer.isPlaying()) 
			mMedPlayer.start();
	}
	
	public void playSound(int sndID) {
		AudioManager mgr = (AudioManager )mCtx.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: current 5, max 15 gives 0.333, and each channel then gets 0.683 after the 0.35
		// boost.
		float volume = streamVolumeCurrent / streamVolumeMax;
		mStreams.put(sndID, mSndPool.play(sndID, volume + 0.35f, 0.35f + volume, 1, 0, 1.0f));
	}

	/**
	 * For a sound never played, SparseIntArray.get yields 0.
	 */
	public void stopSound(int sndID) {
		mSndPool.stop(mStreams.get(sndID));
	}

	public void releaseAll() {
		if (mSndPool != null) {
			mSndPool.release();
		}
		if (mMedPlayer != null) {
			mMedPlayer.stop();
			mMedPlayer.release();
		}
	}

}
