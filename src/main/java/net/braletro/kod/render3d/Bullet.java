/*
 * Simulates enemy bullets and the bombs that spawn them. Init(target, type, speed) launches a
 * bullet from the field edge, while the overload with explicit position and velocity builds the
 * fragments that bombs emit through WorldManager.AddBullet during update. update moves every
 * bullet, then applies per-type behaviour: steering, counting down a lifetime, or a bomb's
 * travel-then-fire sequence, setting isDestroyed when the bullet is done. The texture and field
 * half-sizes are static and shared, and mParam1 to mParam3 must be filled in before Init, because
 * Init and update both read them.
 */
package net.braletro.kod.render3d;

import javax.microedition.khronos.opengles.GL10;

public class Bullet extends Sprite
{
    /**
     * One texture for all bullets and subclasses; prepareRender and renderBox both read it.
     */
    public static TiledImage3D mTiledImage1 = null;

    /**
     * Half-sizes of the field centred on the origin, shared by every bullet.
     */
    public static int limitWidth;
    public static int limitHeight;

    public final static int BULLET_NORMAL = 1;
    public final static int BULLET_TRACE = 2;
    public final static int BULLET_AIM = 3;
    public final static int BULLET_LIFE = 4;

    public final static int BULLET_BOMB_NORMAL = 10;
    public final static int BULLET_BOMB2_NORMAL = 11;
    public final static int BULLET_BOMB2_AIM = 12;
    public final static int BULLET_BOMB3_NORMAL = 13;
    public final static int BULLET_BOMB3_LIFE = 14;
    
    private int mType;

    public int mIndex;
    /**
     * Launch speed, reused by bombs as their fragments' speed.
     */
    public float mSpeed;

    /**
     * Per-type settings written by the spawner. mParam1 is a lifetime, a fragment count or a
     * firing interval in milliseconds. mParam2 and mParam3 are an angle step in milliradians, a
     * shot limit or a speed range, depending on type.
     */
    public long mParam1;
    public long mParam2;
    public long mParam3;
    /**
     * Number of shots a firing bomb has released so far.
     */
    private long mVal1;
    private float mTargetX;
    private float mTargetY;
    /**
     * Lifetime left for BULLET_LIFE. For firing bombs, 0 means still travelling and any other
     * value is time accumulated toward the next shot.
     */
    private long mTick;

    /**
     * update only ever sets this; the Init overloads clear it.
     */
    public boolean isDestroyed = false;
    /**
     * RGBA in 16.16 fixed point, 65535 being full. It may be the same array as the bomb that
     * emitted this bullet.
     */
    protected int[] color = new int[4];

    /**
     * Sprite the bullet aims, steers or scatters toward; AIM, TRACE and bomb types read its
     * position, so it must not be null for them.
     */
    private Sprite mTarget;

    @Override
    public void prepareRender(GL10 gl)
    {
        mTiledImage1.prepareRender(gl);
    }

    @Override
    public void render(GL10 gl)
    {
        renderBox(gl);
    }

    protected void renderBox(GL10 gl)
    {
        if (mTiledImage1 == null) return;

            gl.glPushMatrix();
                gl.glTranslatef(x, y, 0);
                int rate;
                switch (mType)
                {
                    case BULLET_LIFE:
                        // Fades a life bullet: full brightness for the first third of its life,
                        // then down to about a third. With mParam1 = 2000 and 600 ms left, val =
                        // 600 + 666 = 1266 and rate = 633. mParam1 must be nonzero.
                        long val = mTick+mParam1/3;
                        if (val > mParam1) val = mParam1;
                        rate = (int)((1000*val)/mParam1);
                       gl.glColor4x(color[0]*rate/1000, color[1]*rate/1000, color[2]*rate/1000, color[3]*rate/1000);
                       break;
                    case BULLET_BOMB_NORMAL:
                    case BULLET_BOMB2_NORMAL:
                    case BULLET_BOMB2_AIM:
                    case BULLET_BOMB3_NORMAL:
                    case BULLET_BOMB3_LIFE:
                       // Bombs draw at twice a bullet's size.
                       gl.glScalex(2<<16, 2<<16, 2<<16);
                       gl.glColor4x(color[0], color[1], color[2], color[3]);
                       break;
                    default:
                       gl.glColor4x(color[0], color[1], color[2], color[3]);
                       break;

                }
                mTiledImage1.renderTile(gl);
            gl.glPopMatrix();
    }

    /**
     * Launches a bullet from the field edge at the given speed. For BULLET_NORMAL and BULLET_LIFE,
     * mParam1 must already hold the lifetime, since it is copied into mTick here.
     */
    public void Init(Sprite target, int bulletType, float speed)
    {
        mSpeed = speed;

        double th = Math.random()*Math.PI*2;
        // The heading points back across the field, between exactly opposite the spawn direction
        // and a quarter turn beyond it.
        double th2 = Math.PI + th + Math.random()*(Math.PI/2);
       
        // The spawn circle's radius, width plus height, is at least the field's half-diagonal, so
        // the clamps below pull the point onto the rectangle's edge or a corner.
        x = (float)Math.cos(th)*(limitWidth+limitHeight);
        y = (float)Math.sin(th)*(limitWidth+limitHeight);

        vx = (float)Math.cos(th2)*speed;
        vy = (float)Math.sin(th2)*speed;
        if (x < -limitWidth)
        {
            x = -limitWidth;
        }
        else if (x > limitWidth)
        {
            x = limitWidth;
        }

        if (y < -limitHeight)
        {
            y = -limitHeight;
        }
        else if (y > limitHeight)
        {
            y = limitHeight;
        }
        isVisible = true;

        mType = bulletType;

        isDestroyed = false;
        mTarget = target;
        // Reset so a reused bullet starts with no lifetime or firing time; bombs rely on 0 meaning
        // still travelling.
        mTick = 0;

        switch (mType)
        {
            case BULLET_AIM:
                color[0] = 65535;
                color[1] = 0;
                color[2] = 0;
                color[3] = 65535;

                // Replaces the random heading with one aimed straight at the target; if the target
                // sits on the spawn point, dxy is 0 and the velocity becomes NaN.
                float dx = mTarget.x-x;
                float dy = mTarget.y-y;
                float dxy = (float)Math.sqrt(dx*dx+dy*dy);
                vx = (dx/dxy)*(speed);
                vy = (dy/dxy)*(speed);
                break;
            case BULLET_TRACE:
                color[0] = 65535;
                color[1] = 65535;
                color[2] = 0;
                color[3] = 65535;
                break;
            case BULLET_NORMAL:
            case BULLET_LIFE:
                color[0] = 65535;
                color[1] = 65535;
                color[2] = 65535;
                color[3] = 65535;
                mTick = mParam1;
                break;
            case BULLET_BOMB_NORMAL:
            case BULLET_BOMB2_NORMAL:
            case BULLET_BOMB2_AIM:
            case BULLET_BOMB3_NORMAL:
            case BULLET_BOMB3_LIFE:
                if (mType == BULLET_BOMB_NORMAL)
                {
                    color[0] = 65535;
                    color[1] = 65535;
                    color[2] = 65535;
                    color[3] = 65535;
                }
                else if (mType == BULLET_BOMB2_NORMAL)
                {
                    color[0] = 65535;
                    color[1] = 65535;
                    color[2] = 65535;
                    color[3] = 65535;
                }
                else if (mType == BULLET_BOMB2_AIM)
                {
                    color[0] = 65535;
                    color[1] = 0;
                    color[2] = 0;
                    color[3] = 65535;
                }
                else if (mType == BULLET_BOMB3_NORMAL)
                {
                    color[0] = 65535;
                    color[1] = 65535;
                    color[2] = 65535;
                    color[3] = 65535;
                }
                else if (mType == BULLET_BOMB3_LIFE)
                {
                    color[0] = 0;
                    color[1] = 65535;
                    color[2] = 0;
                    color[3] = 65535;
                }
                
                // The aim point is jittered by up to 30 on each axis around the target, then kept
                // 30 inside the field. A bomb stops or bursts once it is within 1 unit of this
                // point on both axes, or once a step has carried it past the point.
                float rx = (float)Math.random()*60-30;
                float ry = (float)Math.random()*60-30;
                mTargetX = mTarget.x+rx;
                mTargetY = mTarget.y+ry;

                if (mTargetX < -limitWidth+30)
                {
                    mTargetX = -limitWidth+30;
                }
                else if (mTargetX > limitWidth-30)
                {
                    mTargetX = limitWidth-30;
                }

                if (mTargetY < -limitHeight+30)
                {
                    mTargetY = -limitHeight+30;
                }
                else if (mTargetY > limitHeight-30)
                {
                    mTargetY = limitHeight-30;
                }
                // Heads for the jittered aim point at the launch speed.
                float dx2 = mTargetX-x;
                float dy2 = mTargetY-y;
                float dxy2 = (float)Math.sqrt(dx2*dx2+dy2*dy2);
                vx = (dx2/dxy2)*(speed);
                vy = (dy2/dxy2)*(speed);
                break;
        }
    }

    /**
     * Places a bullet at a given point with a given velocity, as bombs do for their fragments.
     * mSpeed is not set here, and mTick is set only for BULLET_LIFE, from mParam1, which the
     * caller must assign first.
     */
    public void Init(Sprite target, int bulletType, float bulletX, float bulletY, float bulletVx, float bulletVy)
    {
        isVisible = true;

        mType = bulletType;

        isDestroyed = false;
        mTarget = target;

        x = bulletX;
        y = bulletY;

        vx = bulletVx;
        vy = bulletVy;
        // BULLET_LIFE gets no color here; the caller assigns one afterwards, as BULLET_BOMB3_LIFE
        // does.
        switch (mType)
        {
            case BULLET_AIM:
                color[0] = 65535;
                color[1] = 0;
                color[2] = 0;
                color[3] = 65535;
                break;
            case BULLET_TRACE:
                color[0] = 65535;
                color[1] = 65535;
                color[2] = 0;
                color[3] = 65535;
                break;
            case BULLET_NORMAL:
                color[0] = 65535;
                color[1] = 65535;
                color[2] = 65535;
                color[3] = 65535;
                break;
            case BULLET_LIFE:
                mTick = mParam1;
                break;
        }
    }

    /**
     * Within 1 unit of the aim point on both axes, or carried past it by the last step (the way to
     * the point runs against the velocity).
     */
    private boolean reachedTarget()
    {
        return Math.abs(x-mTargetX) < 1 && Math.abs(y-mTargetY) < 1 || (mTargetX-x)*vx+(mTargetY-y)*vy < 0;
    }

    @Override
    public void update(long _tick)
    {
        // Velocity is in units per second and _tick in milliseconds; this move runs for every
        // type, including stopped bombs.
        x += (_tick*vx)/1000;
        y += (_tick*vy)/1000;

        switch (mType)
        {
            case BULLET_TRACE:
                // Steering: the offset from the target times the other velocity component, over
                // the speed and scaled by 1/100, is taken off each axis. With v = (0, 5) and the
                // bullet 10 right of the target, vx drops by 5*10/5/100 = 0.1 per call, pulling it
                // left.
                float dvx = x-mTarget.x;
                float dvy = y-mTarget.y;
                float vxy = (float)Math.sqrt(vx*vx+vy*vy);

                float tvx = (vy*dvx)/vxy/100;
                float tvy = (vx*dvy)/vxy/100;
                vx -= tvx;
                vy -= tvy;
                break;
            case BULLET_LIFE:
                // Counts down in milliseconds; zero or below ends the bullet.
                mTick -= _tick;
                if (mTick <= 0)
                {
                    isDestroyed = true;
                }
                break;
            case BULLET_BOMB_NORMAL:
                if (reachedTarget())
                {
                    // Bursts into mParam1 normal bullets spread evenly around a full turn at the
                    // bomb's launch speed; mParam1 = 8 gives one every 45 degrees.
                    for (int i = 0; i < mParam1; i++)
                    {
                        Bullet tB = WorldManager.AddBullet();
                        float tvx2 = (float)Math.cos((6.2831853*i)/mParam1)*mSpeed;
                        float tvy2 = (float)Math.sin((6.2831853*i)/mParam1)*mSpeed;
                        tB.Init(mTarget, BULLET_NORMAL, x, y, tvx2, tvy2);
                    }
                    isDestroyed = true;
                }
                break;
            case BULLET_BOMB2_NORMAL:
                // While mTick is 0 the bomb is travelling. On arrival it stops and starts its
                // timer from this tick's length, so a zero-length tick leaves it travelling.
                if (mTick == 0)
                {
                    if (reachedTarget())
                    {
                        vy = 0;
                        vx = 0;
                        mVal1 = 0;
                        mTick = _tick;
                    }
                }
                else
                {
                    mTick += _tick;
                    // Fires at most one shot per call; subtracting mParam1 rather than zeroing
                    // carries the leftover time into the next interval.
                    if (mTick > mParam1)
                    {
                        Bullet tB = WorldManager.AddBullet();
                        // mVal1*mParam2/1000 is the shot angle in radians, so mParam2 = 500 turns
                        // each shot half a radian further, giving a spiral.
                        float tvx2 = (float)Math.cos(((float)mVal1*mParam2)/1000)*mSpeed;
                        float tvy2 = (float)Math.sin(((float)mVal1*mParam2)/1000)*mSpeed;
                        tB.Init(mTarget, BULLET_NORMAL, x, y, tvx2, tvy2);
                        mVal1++;
                        mTick -= mParam1;

                        // Ends after mParam3 + 1 shots, since the check follows the increment:
                        // mParam3 = 2 fires shots 0, 1 and 2.
                        if (mVal1 > mParam3)
                        {
                            isDestroyed = true;
                        }
                    }
                }
                break;
            case BULLET_BOMB2_AIM:
                if (mTick == 0)
                {
                    if (reachedTarget())
                    {
                        vy = 0;
                        vx = 0;
                        mVal1 = 0;
                        mTick = _tick;
                    }
                }
                else
                {
                    mTick += _tick;
                    if (mTick > mParam1)
                    {
                        Bullet tB = WorldManager.AddBullet();
                        // Aims each shot at the target's current position at the bomb's launch
                        // speed; this case ends after mParam2 + 1 shots.
                        float dx2 = mTarget.x-x;
                        float dy2 = mTarget.y-y;
                        float dxy2 = (float)Math.sqrt(dx2*dx2+dy2*dy2);

                        float tvx2 = (dx2/dxy2)*(mSpeed);
                        float tvy2 = (dy2/dxy2)*(mSpeed);
                        tB.Init(mTarget, BULLET_AIM, x, y, tvx2, tvy2);
                        mVal1++;
                        mTick -= mParam1;

                        if (mVal1 > mParam2)
                        {
                            isDestroyed = true;
                        }
                    }
                }
                break;
            case BULLET_BOMB3_NORMAL:
                if (mTick == 0)
                {
                    // This bomb never stops. The first call only arms the timer, and it fires
                    // while still moving along its launch path. Neither this case nor the next
                    // sets isDestroyed.
                    mTick = 1;
                }
                else
                {
                    mTick += _tick;
                    if (mTick > mParam1)
                    {
                        Bullet tB = WorldManager.AddBullet();

                        double th = Math.random()*Math.PI*2;
                        double th2 = Math.PI + th + Math.random()*(Math.PI/2);

                        // Fragment speed is uniform between mParam2 and mParam3, and the direction
                        // is random over a full turn.
                        float speed = (float)Math.random()*(mParam3-mParam2)+mParam2;

                        float tvx2 = (float)Math.cos(th2)*speed;
                        float tvy2 = (float)Math.sin(th2)*speed;
                        tB.Init(mTarget, BULLET_NORMAL, x, y, tvx2, tvy2);
                        mVal1++;
                        mTick -= mParam1;
                    }
                }
                break;
            case BULLET_BOMB3_LIFE:
                if (mTick == 0)
                {
                    mTick = 1;
                }
                else
                {
                    mTick += _tick;
                    if (mTick > mParam1)
                    {
                        Bullet tB = WorldManager.AddBullet();

                        double th = Math.random()*Math.PI*2;
                        double th2 = Math.PI + th + Math.random()*(Math.PI/2);

                        float speed = (float)Math.random()*(mParam3-mParam2)+mParam2;

                        float tvx2 = (float)Math.cos(th2)*speed;
                        float tvy2 = (float)Math.sin(th2)*speed;
                        // The lifetime must be set before Init, because Init copies mParam1 into
                        // the fragment's mTick.
                        tB.mParam1 = 2000;
                        tB.Init(mTarget, BULLET_LIFE, x, y, tvx2, tvy2);
                        // The fragment shares this bomb's color array rather than a copy, so a
                        // later change to either shows in both.
                        tB.color = color;
                        mVal1++;
                        mTick -= mParam1;
                    }
                }
                break;
        }
    }
}
