/*
 * Draws two textured background layers that spin at different rates: the first follows the sprite
 * position, the second sits at a fixed offset. Init sets a muted tint and the start position, and
 * update advances both spins on each call.
 */
package net.braletro.kod.render3d;

import javax.microedition.khronos.opengles.GL10;

public class BackRiver extends Sprite
{
    public static TiledImage3D mTiledImage1 = null;
    public static TiledImage3D mTiledImage2 = null;

    /**
     * Spin angles in 16.16 fixed-point degrees.
     */
    protected int rz1;
    protected int rz2;

    protected int[] color = new int[4];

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
                // 3<<20 in 16.16 is 48 degrees; the scale below is 48.0, and the second layer's
                // 2<<20 is 32.0.
                gl.glRotatex(3<<20, 1<<16, 0, 0);
                gl.glRotatex(-rz1, 0, 0, 1<<16);
                gl.glScalex(3<<20, 3<<20, 3<<20);
                gl.glColor4x(color[0], color[1], color[2], color[3]);
                mTiledImage1.renderTile(gl);
            gl.glPopMatrix();

            gl.glPushMatrix();
                // This layer ignores x and y.
                gl.glTranslatef(-60, 40, 0);
                gl.glRotatex(3<<20, 0, 1<<16, 0);
                gl.glRotatex(-rz2, 0, 0, 1<<16);
                gl.glScalex(2<<20, 2<<20, 2<<20);
                gl.glColor4x(color[0], color[1], color[2], color[3]);
                mTiledImage2.renderTile(gl);
            gl.glPopMatrix();
    }

    public void Init(int screenRadius)
    {
        x = 30;
        y = -30;
        // Fractions of 1.0 converted to 16.16: 0.75 becomes 49152.
        color[0] = (int)(0.8125*(1<<16));
        color[1] = (int)(0.75*(1<<16));
        color[2] = (int)(0.75*(1<<16));
        color[3] = (int)(0.75*(1<<16));
        rz1 = rz2 = 0;
    }

    @Override
    public void update(long _tick)
    {
        x += (_tick*vx)/1000;
        y += (_tick*vy)/1000;
        // Half a degree per call; the second layer turns a quarter degree per call. Both wrap once
        // they pass 360.
        rz1 += 2*(1<<14);
        if (rz1 > (360<<16))
        {
            rz1 -= (360<<16);
        }
        rz2 += 2*(1<<13);
        if (rz2 > (360<<16))
        {
            rz2 -= (360<<16);
        }
    }

}
