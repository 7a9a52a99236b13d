package net.braletro.kod.render2d;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import net.braletro.kod.utils.KodHelper;

/**
 * One texture split into equal tiles (frames). Image size scales UVs, real size bounds the tiled
 * area, and tile size sets the quad drawn.
 */
public class TiledImage {
	public int nTexture;
	
	private int nImageWidth;
	private int nImageHeight;
	
	private int nRealWidth;
	private int nRealHeight;
	
	private int nTileWidth;
	private int nTileHeight;
	
	// UV of a textured image
	private IntBuffer uvs;
	
	// Vertices
	private IntBuffer vertices;
	
	private int nRowCount;
	private int nFramePerRow;
	
	/**
	 * Constructor of Image.
	 * Draw methods will be using texture
	 * with nTexture name, nImageWidth and nImageHeight size.
	 * @param nTexture - Texture name
	 * @param nImageWidth - Image bounding box width
	 * @param nImageHeight - Image bounding box height
	 */
	public TiledImage(int nTexture, int nImageWidth, int nImageHeight)
	{
		this.nTexture = nTexture;
		this.nImageWidth = nImageWidth;
		this.nImageHeight = nImageHeight;
		
		this.nRealWidth = nImageWidth;
		this.nRealHeight = nImageHeight;
		
		this.nTileWidth = nImageWidth;
		this.nTileHeight = nImageHeight;
		
		initImage();
	}
	
	public TiledImage(int nTexture, int nImageWidth, int nImageHeight, int nRealWidth, int nRealHeight, int nTileWidth, int nTileHeight)
	{
		this.nTexture = nTexture;
		this.nImageWidth = nImageWidth;
		this.nImageHeight = nImageHeight;
		
		this.nRealWidth = nRealWidth;
		this.nRealHeight = nRealHeight;
		
		this.nTileWidth = nTileWidth;
		this.nTileHeight = nTileHeight;
		
		initImage();
	}
	
	private void initImage()
	{
		// Full-texture UVs, replaced right away by setFrame(0).
		uvs = KodHelper.IntBufferAllocateDirect(4 * 2);
		uvs.put(0);			uvs.put(0);
		uvs.put(0);			uvs.put(65535);
		uvs.put(65535);		uvs.put(65535);
		uvs.put(65535);		uvs.put(0);
		uvs.position(0);
		
		vertices = KodHelper.IntBufferAllocateDirect(4 * 3);
		vertices.put(0);			vertices.put(0);				vertices.put(0);
		vertices.put(0);			vertices.put(nTileHeight * 0xffff); vertices.put(0);
		vertices.put(nTileWidth * 0xffff); vertices.put(nTileHeight * 0xffff); vertices.put(0);
		vertices.put(nTileWidth * 0xffff); vertices.put(0);				vertices.put(0);
		vertices.position(0);
		
		// Count frames
		nFramePerRow = nRealWidth / nTileWidth;
		// Tile size must not exceed the real size, or a count is 0 and setFrame divides by zero.
		// E.g. real 256, tile 64 gives 4 per row.
		nRowCount = nRealHeight / nTileHeight;
		
		// Set to 1st frame
		setFrame(0);
	}
	
	/**
	 * Set frame (tile) to draw from image
	 * @param frame (starts from top) to draw
	 */
	public void setFrame(int frame)
	{
		int tx, ty;
		int trow;
		long su1, sv1, su2, sv2;
		
		// Frames count row by row from the top-left; a frame past the last row leaves the current
		// UVs unchanged.
		trow = frame / nFramePerRow;
		
		if (trow >= nRowCount)
			return;
		
		tx = frame % nFramePerRow;
		// column position
		tx *= nTileWidth;
		// row position
		ty = nTileHeight * trow;
			
		// Long math keeps 0xffff * tx from overflowing int. Example: texture 256, tile 64, 4 per
		// row, frame 5 gives tx 64, su1 16383, su2 32767.
		su1 = (long)0xffff * tx / nImageWidth;
		sv1 = (long)0xffff * ty / nImageHeight;
			
		su2 = (tx + (long)nTileWidth) * 0xffff / nImageWidth;
		sv2 = (ty + (long)nTileHeight) * 0xffff / nImageHeight;
			
		uvs.position(0);
			
		uvs.put((int)su1);
		uvs.put((int)sv1);
		
		uvs.put((int)su1);
		uvs.put((int)sv2); 
		
		uvs.put((int)su2);
		uvs.put((int)sv2);
		
		uvs.put((int)su2); 
		uvs.put((int)sv1); 
			
		uvs.position(0);
	}
	
	/**
	 * Render image as one screen tile at x, y.
	 * Use 0, 0 for upper-left position.
	 * @param x of the screen tile.
	 * @param y of the screen tile.
	 */
	public void renderTile(GL10 gl, int x, int y)
	{
		// Position in whole units; identity replaces the caller's transform, so x, y are absolute.
		gl.glPushMatrix();
		
		gl.glLoadIdentity();
		gl.glTranslatex(x * 0xffff, 0xffff * y, 0);
		
		// Now drawing
		gl.glBindTexture(GL10.GL_TEXTURE_2D, nTexture);

		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, uvs);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices); 
	  	
	  	gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4); 
	  	
	  	gl.glPopMatrix();
	}
	
	/**
	 * Render image at x, y using scale sx, sy.
	 * Use 0, 0 for upper-left position.
	 * @param x x position on the screen
	 * @param y y position on the screen
	 * @param sx scale x
	 * @param sy scale y
	 */
	public void renderTile(GL10 gl, int x, int y, int sx, int sy)
	{
		// Translate before scale, so the tile scales about its top-left corner by whole-number
		// factors only.
		gl.glPushMatrix();
		
		gl.glLoadIdentity();
		
		gl.glTranslatex(x * 0xffff, y * 0xffff, 0);
		gl.glScalex(sx * 0xffff, sy * 0xffff, 1);
		
		// Now drawing
		gl.glBindTexture(GL10.GL_TEXTURE_2D, nTexture);

		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, uvs);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices); 
	  	
	  	gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4); 
	  	
	  	gl.glPopMatrix();
	}
}
