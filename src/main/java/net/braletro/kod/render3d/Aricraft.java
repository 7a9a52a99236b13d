/*
 * Draws and moves a craft that flies a 3D model inside a rectangle while not colliding, and on
 * collision plays an 11-frame tiled explosion once and then hides itself. render and update both
 * branch on isCollision. Init must supply the rectangle's half-sizes before update clamps against
 * them.
 */
package net.braletro.kod.render3d;

import javax.microedition.khronos.opengles.GL10;

public class Aricraft extends Sprite
{
    /**
     * Shared by every instance; must be assigned before any collision is rendered or updated.
     */
    public static TiledImage3D mBoom = null;
    public KmfModel mModel = null;
    public boolean isCollision;

    /**
     * Explosion tile indices played in order, one per update call, not per elapsed millisecond.
     */
    int frame[] = {0,1,2,3,4,5,6,7,8,9,10};
    int curf = 0;

    private int limitWidth;
    private int limitHeight;

    public Aricraft()
    {
        super();
        mModel = KmfModelManager.Get("aircraft");
    }

    @Override
    public void render(GL10 gl)
    {
        if (mModel == null) return;
        if (!isVisible) return;

        if (isCollision)
        {
            gl.glPushMatrix();
                gl.glTranslatef(x, y, 0);
                // 16.16 fixed point: 4<<16 is a scale of 4.0.
                gl.glScalex(4<<16, 4<<16, 4<<16);
                mBoom.prepareRender(gl);
                mBoom.renderTile(gl);
            gl.glPopMatrix();
        }
        else
        {
            gl.glPushMatrix();
                gl.glTranslatef(x, y, 0);
                gl.glScalef(0.007f,0.007f,0.007f);
                // Tilts the model about Y by twice its horizontal speed, so vx = 10 gives -20
                // degrees.
                gl.glRotatef(-2*vx,0.f,1.f,0.f);
                gl.glRotatef(-90.f,1.f,0.f,0.f);
                if (isCollision)
                {
                    gl.glColor4x(65535, 32767, 32767, 65535);
                }
                else
                {
                    gl.glColor4x(65535, 65535, 65535, 65535);
                }
                // Blending is off only while the model draws; it is then restored and the color
                // reset to white so later sprites are not tinted.
                gl.glDisable(GL10.GL_BLEND);
                mModel.render(gl);
                gl.glEnable(GL10.GL_BLEND);
                gl.glColor4x(65535, 65535, 65535, 65535);
            gl.glPopMatrix();
        }
    }
    
    /**
     * Half-width and half-height of the allowed area, centred on the origin.
     */
    public void Init(int w, int h)
    {
        limitWidth = w;
        limitHeight = h;
    }

    @Override
    public void update(long _tick)
    {
        if (isCollision == true)
        {
            mBoom.setFrame(frame[curf]);
            curf++;
            // After the last frame the craft is hidden and the counter reset, so a later collision
            // replays from the first frame.
            if (curf >= frame.length)
            {
                isCollision = false;
                isVisible = false;
                curf = 0;
            }
        }
        else
        {
            // vx and vy are units per second and _tick is milliseconds: vx = 200 over 16 ms moves
            // 3.2.
            x += (_tick*vx)/1000;
            y += (_tick*vy)/1000;

            // Clamps only while moving outward, zeroing that velocity component; inward motion
            // from beyond the edge is left alone.
            if (x < -limitWidth && vx < 0.f)
            {
                vx = 0.f;
                x = -limitWidth;
            }
            else if (x > limitWidth && vx > 0.f)
            {
                vx = 0.f;
                x = limitWidth;
            }

            if (y < -limitHeight && vy < 0.f)
            {
                vy = 0.f;
                y = -limitHeight;
            }
            else if (y > limitHeight && vy > 0.f)
            {
                vy = 0.f;
                y = limitHeight;
            }
        }
    }

}
