/*
 * Draws untextured rectangles with OpenGL ES 1.0 fixed-point geometry, and builds TiledImage and
 * TiledImage3D objects sized from a texture manager. renderRect lazily fills the shared static
 * unit-square buffer mRectVert on its first call and reuses it on later calls;
 * IntBufferAllocateDirect supplies the direct buffer.
 */
package net.braletro.kod.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import net.braletro.kod.GLTextures;
import net.braletro.kod.render2d.TiledImage;
import net.braletro.kod.render3d.TiledImage3D;

public class KodHelper {

	/**
	 * x, y, w and h are whole units, shifted into 16.16 fixed point. Example: x=10 translates by
	 * 655350. The identity load discards the current modelview, so only the projection applies.
	 */
	public static void renderRect(GL10 gl, int x, int y, int w, int h) {
		
		// Unit square in fixed point, drawn as a triangle fan
		if (mRectVert == null) {
			mRectVert = IntBufferAllocateDirect(4 * 3);
			mRectVert.put(0);
			mRectVert.put(0);
			mRectVert.put(0);

			mRectVert.put(0);
			mRectVert.put(65535);
			mRectVert.put(0);

			mRectVert.put(65535);
			mRectVert.put(65535);
			mRectVert.put(0);

			mRectVert.put(65535);
			mRectVert.put(0);
			mRectVert.put(0);
			
			((Buffer) mRectVert).position(0);
		}
		
		// Texturing is switched off so the fan draws in the current colour. It is switched back on
		// afterwards, so callers are expected to have it enabled.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatex(x * 65535, y * 65535, 0);
		gl.glScalex(w * 65535, h * 65535, 65535);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mRectVert);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl.glPopMatrix();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	/**
	 * Allocates len ints at four bytes each, in native byte order, so GL can read the buffer
	 * directly.
	 */
	public static IntBuffer IntBufferAllocateDirect(int len) {
	
		ByteBuffer vbb = ByteBuffer.allocateDirect(len*4);
		vbb.order(ByteOrder.nativeOrder());
		return vbb.asIntBuffer();
	}
	
	public static TiledImage createTImage(GLTextures texMgr, int tex) {
		int w = texMgr.getTexWidth(tex);
		int h = texMgr.getTexHeight(tex);
		return new TiledImage(tex, w, h);
	}

	/**
	 * Passes the texture's full width and height as rw and rh.
	 */
	public static TiledImage createImage(GLTextures texMgr, int tex, int tw, int th) {
		int w = texMgr.getTexWidth(tex);
		int h = texMgr.getTexHeight(tex);
		return new TiledImage(tex, w, h,
			w, h, tw, th);
	}
	
	public static TiledImage createImage(GLTextures texMgr, int tex, int rw, int rh, int tw, int th) {
		int w = texMgr.getTexWidth(tex);
		int h = texMgr.getTexHeight(tex);
		return new TiledImage(tex, w, h, rw, rh, tw, th);
	}
	
	public static TiledImage3D createTImage3D(GLTextures texMgr, int tex) {
		int w = texMgr.getTexWidth(tex);
		int h = texMgr.getTexHeight(tex);
		return new TiledImage3D(tex, w, h);
	}

	public static TiledImage3D createImage3D(GLTextures texMgr, int tex, int rw, int rh, int tw, int th) {
		int w = texMgr.getTexWidth(tex);
		int h = texMgr.getTexHeight(tex);
		return new TiledImage3D(tex, w, h, rw, rh, tw, th);
	}
	
	/**
	 * Shared by every renderRect call once built.
	 */
	private static IntBuffer mRectVert = null;
	
}
