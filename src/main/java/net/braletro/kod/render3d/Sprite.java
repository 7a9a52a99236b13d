/*
 * Holds a position and a speed in units per second; update adds speed times elapsed milliseconds
 * over 1000, and both render hooks do nothing.
 */
package net.braletro.kod.render3d;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	public float y = 0.0f;
	public float x = 0.0f;
	
	public float vy = 0.0f;   /* speed y */
	public float vx = 0.0f;   /* speed x */

	public boolean isVisible = true;

	public void prepareRender(GL10 gl) {
		
	}
	
	public void render( GL10 pGL ) {
		
	}
	
	public void update( long timeTick ) {
		x += timeTick * vx / 1000.0f; 
		y += timeTick * vy / 1000.0f; 
	}
}
