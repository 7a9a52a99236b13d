/*
 * Runs a dodge game's world as static state: Init builds the ship, river backdrop, bullet pool and
 * stage schedule list, update advances a state machine once per tick, and render and render2D draw
 * the scene, text and time bar. A round moves from START, which loads a schedule from the
 * StateInfo tables, to READY, a 2 s pause, to GAMEING, where bullets spawn, move and are tested
 * against the ship, and then to DEAD or WIN, each of which waits 4 s and returns to START. Bullets
 * sit in a pooled list whose first mBulletCount entries are live. Init must run before update or
 * render, and update must run at least once before render, because render reads the first
 * background star.
 */
package net.braletro.kod.render3d;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.braletro.kod.GLView;
import net.braletro.kod.GameAct;
import net.braletro.kod.R;
import net.braletro.kod.render2d.BitmapFont;
import net.braletro.kod.utils.KodHelper;

public class WorldManager
{
	final static int mRadius = 50;
	/**
	 * Half extents of the play area; a bullet outside ±45 by ±30 is flagged destroyed.
	 */
	final static int mWidth = 45;
	final static int mHeight = 30;
	/**
	 * Background stars outside ±135 by ±90 are re-initialised.
	 */
	final static int mWidthBack = 135;
	final static int mHeightBack = 90;

	public static final int STATE_IDLE = 0;
	public static final int STATE_START = 1;
	public static final int STATE_READY = 2;
	public static final int STATE_GAMEING = 3;
	public static final int STATE_DEAD = 4;
	public static final int STATE_WIN = 5;
	public static final int STATE_PAUSE = 6;

	public static int mGameState = STATE_IDLE;
	public static boolean mIsSurvival = false;
	/**
	 * Milliseconds played in the current stage; mStageMaxTime comes from the schedule's first row,
	 * and mStageTempTime times the READY, DEAD and WIN phases.
	 */
	public static long mStageTickTime = 0;
	public static long mStageMaxTime = 0;
	public static long mStageTempTime = 0;
	public static int mLevel = 0;
	/**
	 * Resource id of the loaded music; -1 forces a reload at the next START.
	 */
	public static int mLastMusic = -1;
	
	/**
	 * Set on death to tenths of a second survived.
	 */
	public static int mScore = 0;
	public static int mMaxScore = 0;

	private static Aricraft mShip;
	private static ArrayList<Bullet> mBullets;
	/**
	 * Number of live bullets at the front of mBullets.
	 */
	private static int mBulletCount;
	private static ArrayList<Sprite> mSpritesBack;
	private static BackRiver mBackRiver;

	private static ArrayList<StateInfo> mStateInfo;

	public static void Init()
	{
		mSpritesBack = new ArrayList<Sprite>();
		mShip = new Aricraft();
		mShip.Init(40, 25);
		
		mBackRiver = new BackRiver();
		mBackRiver.Init(50);

		mBullets = new ArrayList<Bullet>();
		mBulletCount = 0;

		mStateInfo = new ArrayList<StateInfo>();

		// Bullets get the play area bounds.
		Bullet.limitHeight = mHeight;
		Bullet.limitWidth = mWidth;
	}

	public static void Release()
	{
		if (mSpritesBack != null)
		{
			mSpritesBack.clear();
		}

		if (mBullets != null)
		{
			mBullets.clear();
		}

		if (mStateInfo != null)
		{
			mStateInfo.clear();
		}

		mSpritesBack = null;
		mShip = null;
		mBullets = null;
		mStateInfo = null;
	}

	/**
	 * Reuses the slot at mBulletCount when one exists, otherwise appends a new bullet; reused
	 * bullets keep old state, so the caller must Init them.
	 */
	public static Bullet AddBullet()
	{
		Bullet sp = null;

		if (mBulletCount < mBullets.size())
		{
			// reuse Sprite
			sp = mBullets.get(mBulletCount);
			sp.mIndex = mBulletCount;
			mBulletCount++;
		} else if (mBulletCount == mBullets.size())
		{
			Bullet tmp = new Bullet();
			tmp.mIndex = mBulletCount;
			mBullets.add(tmp);
			mBulletCount++;
			sp = tmp;
		}

		return sp;
	}

	public static void StartNormal()
	{
		mLevel = 1;
		// ContinueNormal differs only in keeping mLevel.
		mGameState = STATE_START;
		mIsSurvival = false;
		mLastMusic = -1;
	}
	
	public static void ContinueNormal()
	{
		mGameState = STATE_START;
		mIsSurvival = false;
		mLastMusic = -1;
	}

	public static void StartSurvival()
	{
		mIsSurvival = true;
		mGameState = STATE_START;
		mLastMusic = -1;
	}

	public static void render(GL10 gl)
	{
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		gl.glPushMatrix();
		// glTranslatex takes 16.16 fixed point, so 200 << 16 is 200.0.
		gl.glTranslatex(0, 0, 200 << 16);

		// Draw 3D Back
		mBackRiver.prepareRender(gl);
		mBackRiver.render(gl);
		
		// One prepareRender from the first star serves all stars, so the list must be non-empty
		// here.
		mSpritesBack.get(0).prepareRender(gl);
		
		// render background star
		for (int i = 0; i < mSpritesBack.size(); i++)
		{
			Sprite sp = mSpritesBack.get(i);
			sp.render(gl);
		}
		
		// 0xFFFF is just under 1.0 in fixed point, close to opaque white.
		gl.glColor4x(0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF);
		gl.glPopMatrix();
		
		// render bullet
		for (int i = 0; i < mBulletCount; i++)
		{
			Bullet sp = mBullets.get(i);
			if (sp.isVisible)
			{
				sp.render(gl);
			}
		}

		// Depth testing is off for the backdrop and bullets and back on only for the ship.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		// render ship
		mShip.render(gl);

	}

	public static void render2D(GL10 gl, BitmapFont font)
	{
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		if (mGameState == STATE_READY)
		{
			font.setPos(180, 30);
			
			if (mIsSurvival)
			{
				if(mStageTempTime < 1500){
					font.setText("Ready!!");					
				}else{
					font.setText("Go!!");
				}
				font.renderText(gl);
			}
			else
			{
				// Splits the level into group and stage, e.g. level 13 gives 12/10+1 = 2 and
				// 12%10+1 = 3, shown as "Stage 2 - 3".
				int la = (mLevel - 1) / 10 + 1;
				int lb = (mLevel - 1) % 10 + 1;

				font.setText("Stage " + String.valueOf(la) + " - " + String.valueOf(lb));
				font.renderText(gl);
			}
		}
		else if (mGameState == STATE_WIN)
		{
			font.setPos(200, 30);
			font.setText("You Win!");
			font.renderText(gl);
		} else if (mGameState == STATE_DEAD)
		{
			font.setPos(200, 30);
			font.setText("You Lose!");
			font.renderText(gl);
		} 

		// Draw Time rectangle
		if (mGameState != STATE_IDLE && mGameState != STATE_START)
		{
			int i;
			if (mIsSurvival)
			{
				i = (int) mStageTickTime;
			}
			else
			{
				// Normal mode shows the time left; survival shows the time played.
				i = (int) (mStageMaxTime - mStageTickTime);
			}
			
			if(i < 0) i = 0;

			font.setPos(460, 0);
			font.setScale(0.5f, 0.5f);
			font.renderNumber(gl, i);
			font.setScale(1.0f, 1.0f);
			
			int w = 480;
			// Bar width is the shown time's share of 480 px, e.g. 15000 of 60000 ms gives 120.
			int rw = (int)(w * i / mStageMaxTime);
			
			gl.glColor4f(0.2f, 0.2f, 1.0f, 0.6f);
			KodHelper.renderRect(gl, 0, 0, rw, 12);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	public static void update(long tickMs)
	{

		switch (mGameState)
		{
		case STATE_IDLE:
		{

		}
			break;
		case STATE_START:
		{
			// An out-of-range level falls back to 1, so winning the last stage starts over at
			// stage 1.
			if (mLevel < 1 || mLevel > StateInfo.StageList.length)
			{
				mLevel = 1;
			}

			mStageTickTime = 0;
			mShip.x = 0;
			mShip.y = 0;

			int[][] tmp;
			if (mIsSurvival)
			{
				tmp = StateInfo.SurvivalInfo;
			}
			else
			{
				tmp = StateInfo.StageList[mLevel - 1];
			}
			mStateInfo.clear();
			// Row 0 holds the stage length; each later row is type, begin, end, ms per spawn, min
			// speed, max speed, then up to three optional params.
			mStageMaxTime = tmp[0][0];

			for (int i = 1; i < tmp.length; i++)
			{
				int j = tmp[i].length;
				StateInfo tSI = new StateInfo();
				tSI.mBulletType = tmp[i][0];
				tSI.mBeginTime = tmp[i][1];
				tSI.mEndTime = tmp[i][2];
				tSI.mSPN = tmp[i][3];
				tSI.mMinSpeed = tmp[i][4];
				tSI.mMaxSpeed = tmp[i][5];
				if (j > 6)
				{
					tSI.mParam1 = tmp[i][6];
				}
				if (j > 7)
				{
					tSI.mParam2 = tmp[i][7];
				}
				if (j > 8)
				{
					tSI.mParam3 = tmp[i][8];
				}

				// Starting at mSPN makes an entry fire as soon as its begin time is reached.
				tSI.mLastTime = tSI.mSPN;
				mStateInfo.add(tSI);
			}

			mStageTempTime = 0;
			mGameState = STATE_READY;
			
			// Dropping the count discards last round's bullets while keeping them in the pool.
			mBulletCount = 0;		
			mShip.isVisible = true;			
			
						
			// Each group of 10 levels picks a track; groups past 4 fall back to bgm1.
			int la = (mLevel - 1) / 10 + 1;
			int new_bgm = R.raw.bgm1;
			switch(la)
			{
			case 2: new_bgm = R.raw.bgm2;break;
			case 3: new_bgm = R.raw.bgm3;break;
			case 4: new_bgm = R.raw.bgm4;break;
			}
			// Music is reloaded only when the track changes, so a retry keeps it playing.
			if(mLastMusic != new_bgm)
			{
				GLView.mSndMgr.loadMusic(new_bgm);
				GLView.mSndMgr.playMusic();
				mLastMusic = new_bgm;
			}
		}
			break;
		case STATE_READY:
		{
			mShip.update(tickMs);
			
			mStageTempTime += tickMs;
			// READY ends once more than 2000 ms have passed.
			if (mStageTempTime > 2000)
			{
				mStageTickTime = 0;
				mGameState = STATE_GAMEING;
			}
		}
			break;
		case STATE_GAMEING:
		{
			// update mShip
			mShip.update(tickMs);

			// mShip Collision check
			if (mShip.isCollision == false)
			{
				Collision();
			}

			if (mShip.isCollision)
			{
				mStageTempTime = 0;
				mGameState = STATE_DEAD;
				
				// E.g. 12345 ms played gives a score of 123.
				mScore = (int)(mStageTickTime / 100);				
			}
			else
			{
				// emit bullet from Z direction
				for (int i = 0; i < mStateInfo.size(); i++)
				{
					StateInfo tSI = mStateInfo.get(i);

					if (mStageTickTime >= tSI.mBeginTime)
					{
						tSI.mLastTime += tickMs;
					}

					if (mStageTickTime >= tSI.mBeginTime && mStageTickTime <= tSI.mEndTime)
					{
						// At most one bullet per entry per tick, even when tickMs exceeds mSPN.
						if (tSI.mLastTime >= tSI.mSPN)
						{
							// Subtracting keeps the overshoot, so a 300 ms interval fed by 50 ms
							// ticks fires every sixth tick without drift.
							tSI.mLastTime -= tSI.mSPN;

							Bullet tB = AddBullet();
							tB.mParam1 = tSI.mParam1;
							tB.mParam2 = tSI.mParam2;
							tB.mParam3 = tSI.mParam3;

							// Speed is uniform between mMinSpeed and mMaxSpeed.
							float speed = (float) Math.random() * (tSI.mMaxSpeed - tSI.mMinSpeed) + tSI.mMinSpeed;
							tB.Init(mShip, tSI.mBulletType, speed);
						}
					}
				}

				// update bullet
				for (int i = 0; i < mBulletCount; i++)
				{
					Bullet sp = mBullets.get(i);

					if (sp.isDestroyed)
					{
						// A destroyed bullet swaps with the last live one and the count shrinks,
						// keeping it pooled; the bullet moved into slot i is examined on the next
						// tick.
						mBulletCount--;
						Bullet sp2 = mBullets.get(mBulletCount);
						mBullets.set(i, sp2);
						mBullets.set(mBulletCount, sp);
					}
					else
					{
						sp.update(tickMs);

						// set destroy flag
						if (sp.x < -mWidth || sp.x > mWidth ||
								sp.y < -mHeight || sp.y > mHeight)
						{
							sp.isDestroyed = true;
						}
					}
				}

				mStageTickTime += tickMs;
				// Survival has no win; it ends only on a collision.
				if (mStageTickTime >= mStageMaxTime && mIsSurvival == false)
				{
					mStageTempTime = 0;
					mGameState = STATE_WIN;
				}
			}
		}
			break;
		case STATE_DEAD:
		{
			// update mShip
			mShip.update(tickMs);

			// update bullet
			for (int i = 0; i < mBulletCount; i++)
			{
				Bullet sp = mBullets.get(i);

				if (sp.isDestroyed)
				{
					mBulletCount--;
					Bullet sp2 = mBullets.get(mBulletCount);
					mBullets.set(i, sp2);
					mBullets.set(mBulletCount, sp);
				}
				else
				{
					sp.update(tickMs);

					// set destroy flag
					if (sp.x < -mWidth || sp.x > mWidth ||
							sp.y < -mHeight || sp.y > mHeight)
					{
						sp.isDestroyed = true;
					}
				}
			}

			mStageTempTime += tickMs;
			// After 4 s a loss restarts the same level through START.
			if (mStageTempTime > 4000)
			{
				// A survival score is stored and submitted only when it beats mMaxScore.
				if(mIsSurvival && mScore > mMaxScore)
				{
					mMaxScore = mScore;
					GameAct.mInstance.onSubmitScore();
				}
				
				mStageTempTime = 0;
				mGameState = STATE_START;
			}
		}
			break;
		case STATE_WIN:
		{
			// update mShip
			mShip.update(tickMs);

			// update bullet
			for (int i = 0; i < mBulletCount; i++)
			{
				Bullet sp = mBullets.get(i);

				if (sp.isDestroyed)
				{
					mBulletCount--;
					Bullet sp2 = mBullets.get(mBulletCount);
					mBullets.set(i, sp2);
					mBullets.set(mBulletCount, sp);
				}
				else
				{
					sp.update(tickMs);

					// set destroy flag
					if (sp.x < -mWidth || sp.x > mWidth ||
							sp.y < -mHeight || sp.y > mHeight)
					{
						sp.isDestroyed = true;
					}
				}
			}

			mStageTempTime += tickMs;
			if (mStageTempTime > 4000)
			{
				mStageTickTime = 0;
				// After 4 s a win advances to the next level.
				mLevel++;
				mGameState = STATE_START;
			}
		}
			break;
		case STATE_PAUSE:
		{

		}
			break;
		}

		// Background star update
		for (int i = 0; i < mSpritesBack.size(); i++)
		{
			Sprite sp = mSpritesBack.get(i);
			sp.update(tickMs);
		}

		// BackSprite clear
		int i = 0;
		while (i < mSpritesBack.size())
		{
			Sprite sp = mSpritesBack.get(i);
			if (sp.x < -mWidthBack || sp.x > mWidthBack ||
					sp.y < -mHeightBack || sp.y > mHeightBack)
			{
				// Re-initialising in place without advancing i checks the star again.
				BackStar bull = (BackStar) sp;
				bull.Init(mShip, 1, 5);
			}
			else
			{
				i++;
			}
		}

		// BackSprite add
		if (mSpritesBack.size() < 20)
		{
			BackStar bull = new BackStar();
			bull.Init(mShip, 1, 5);
			bull.x *= Math.random();
			bull.y *= Math.random();
			mSpritesBack.add(bull);
		}
		
		// River update
		mBackRiver.update(tickMs);
	}

	public static void onSensorChanged(float x, float y)
	{
		// Sensor readings set the ship's velocity directly.
		mShip.vx = x;
		mShip.vy = y;
	}

	/**
	 * Treats the ship as two circles: radius 1 centred 1 unit above it and radius 2 centred 1 unit
	 * below. For example, a bullet at offset (1.5, -1) gives 2.25 < 4, a hit. The check plays the
	 * boom and returns at the first hit.
	 */
	public static boolean Collision()
	{
		// collision check
		for (int i = 0; i < mBulletCount; i++)
		{
			Sprite sp = mBullets.get(i);
			if (sp.isVisible)
			{
				float dx = sp.x - mShip.x;
				float dy1 = sp.y - mShip.y - 1;
				float dy2 = sp.y - mShip.y + 1;

				float dxy1 = (dx * dx) + (dy1 * dy1);
				float dxy2 = (dx * dx) + (dy2 * dy2);

				if (dxy1 < 1)
				{
					mShip.isCollision = true;
					GLView.mSndMgr.playSound(GLView.mSndBoom);
					return true;
				}

				if (dxy2 < 4)
				{
					mShip.isCollision = true;
					GLView.mSndMgr.playSound(GLView.mSndBoom);
					return true;
				}
			}
		}

		// No hit clears the flag.
		mShip.isCollision = false;
		return false;
	}
}
