/*
 * Draws a background star that shares Bullet's texture and color array but skips per-type scaling
 * and fading. Its Init never sets a bullet type, so Bullet.update only moves it.
 */
package net.braletro.kod.render3d;

import javax.microedition.khronos.opengles.GL10;

public class BackStar extends Bullet{

    @Override
    public void render(GL10 gl)
    {
        renderBox(gl);
    }

    @Override
    protected void renderBox(GL10 gl)
    {
        if (mTiledImage1 == null) return;

            gl.glPushMatrix();
                gl.glTranslatef(x, y, 0);
                gl.glColor4x(color[0], color[1], color[2], color[3]);
                mTiledImage1.renderTile(gl);
            gl.glPopMatrix();
    }

    public void Init(int screenRadius)
    {
        double th = Math.random()*Math.PI*2;
        // Starts on a circle of radius screenRadius, heading back across it: th = 0 puts it at
        // (screenRadius, 0), moving toward negative x and y.
        double th2 = Math.PI + th + Math.random()*(Math.PI/2);

        float speed = (float)Math.random()*5+3;

        x = (float)Math.cos(th)*screenRadius;
        y = (float)Math.sin(th)*screenRadius;

        vx = (float)Math.cos(th2)*speed;
        vy = (float)Math.sin(th2)*speed;

        // Each channel lands in 32768..65535, half to full brightness.
        color[0] = (int)(Math.random()*(1<<15)) + (1<<15);
        color[1] = (int)(Math.random()*(1<<15)) + (1<<15);
        color[2] = (int)(Math.random()*(1<<15)) + (1<<15);
        color[3] = (int)(Math.random()*(1<<15)) + (1<<15);
    }
}
