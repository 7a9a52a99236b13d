/*
 * Draws strings and integers with OpenGL ES from one texture atlas, using glyph metrics parsed
 * from an XML description. The constructor fills a glyph table and parallel texture-coordinate and
 * vertex arrays holding one four-vertex quad per glyph in fixed point. renderText and renderNumber
 * then draw each character as one quad from those arrays, placed by the state set through setPos,
 * setScale and setRot. useVBO can upload both arrays into GL buffers, after which rendering reads
 * from the buffers instead.
 */
package net.braletro.kod.render2d;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.utils.KodHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BitmapFont {
	
	/**
	 * Client-side arrays hold 8 ints and 12 ints per glyph, in the order glyphs appear in the
	 * description; both become null once useVBO has copied them.
	 */
	private IntBuffer uvs;
	private IntBuffer vertices;
		
	private int nPosX;
	private int nPosY;
	private int nRefX = 0;
	private int nRefY = 0;
	private int nRot = 0;
	
	private int nLineHeight;
	private int nBase;
	
	// scale applied when rendering
	private float nScaleX = 1.0f;
	private float nScaleY = 1.0f;
	
	/**
	 * GL buffer names stay -1 until useVBO runs; the render methods pick their pointer source by
	 * checking nVboVert.
	 */
	private int nVboUV = -1;
	private int nVboVert = -1;
	
	private int mTexID;
	private int mBmpWidth;
	private int mBmpHeight;
	
	private String mText;
	private char[] mTextChars;
	/**
	 * Indexed by character code, so glyph ids must be below 255; codes with no char element stay
	 * null and render as a fixed gap.
	 */
	private BmpChar[] mChars = new BmpChar[255];
	
	public BitmapFont(int tex, int bmpw, int bmph, byte[] desc)
	{
		mTexID = tex;
		mBmpWidth = bmpw;
		mBmpHeight = bmph;
		
		if (!parseDesc(desc))
			Log.e("KOD", "font desc parse error!");
	}
	
	/**
	 * Attributes are read by position, not by name. "chars" must come before any "char" because it
	 * allocates the buffers. Returns false after a parse or read error, which is printed.
	 */
	private boolean parseDesc(byte[] desc)
	{
		InputStream inS = new ByteArrayInputStream(desc);
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inS, null);
		
			int eventType = parser.getEventType();
			boolean done = false;
			String name = null;
			int c_count = 0;
			int ch_count = 0;
			
			while (eventType != XmlPullParser.END_DOCUMENT && !done)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						name = parser.getName();
						
						if (name.compareTo("common") == 0)
						{
							nLineHeight = Integer.valueOf(parser.getAttributeValue(0));
							nBase = Integer.valueOf(parser.getAttributeValue(1));
						}
						else
						if (name.compareTo("chars") == 0)
						{
							ch_count = Integer.valueOf(parser.getAttributeValue(0));
							
							// Four corners per glyph, with two texture coordinates or three vertex
							// coordinates each.
							uvs = KodHelper.IntBufferAllocateDirect(ch_count * 8);
							vertices = KodHelper.IntBufferAllocateDirect(ch_count * 12);
						}
						else
						if (name.compareTo("char") == 0)
						{
							int id = Integer.valueOf(parser.getAttributeValue(0));
							mChars[id] = new BmpChar();
							
							name = parser.getAttributeValue(1);
							mChars[id].x = Integer.valueOf(name);
							name = parser.getAttributeValue(2);
							mChars[id].y = Integer.valueOf(name);
							
							name = parser.getAttributeValue(3);
							mChars[id].width = Integer.valueOf(name);
							name = parser.getAttributeValue(4);
							mChars[id].height = Integer.valueOf(name);
							
							name = parser.getAttributeValue(5);
							mChars[id].xoffset = Integer.valueOf(name);
							name = parser.getAttributeValue(6);
							mChars[id].yoffset = Integer.valueOf(name);
							
							name = parser.getAttributeValue(7);
							mChars[id].xadvance = Integer.valueOf(name);
							
						    // Remember voffset
							mChars[id].voffset = c_count;
							
							// Prepare texture and vertex data
							
							// tex coord
							int left = (mChars[id].x * 0xffff) / mBmpWidth,
							top = (mChars[id].y * 0xffff) / mBmpHeight,
							right = left + (mChars[id].width * 0xffff) / mBmpWidth,
							bottom = top + (mChars[id].height * 0xffff) / mBmpHeight;
							// Texture coordinates map the glyph rectangle into 0..0xffff of the
							// bitmap: x=32 in a 256-wide bitmap gives 32*65535/256 = 8191. Corners
							// go top-left, bottom-left, bottom-right, top-right, the order a
							// four-vertex triangle fan needs.
							uvs.put(left);
							uvs.put(top);	
							
							uvs.put(left);
							uvs.put(bottom);
							
							uvs.put(right);
							uvs.put(bottom);
							
							uvs.put(right);
							uvs.put(top);
							
							// vertex coord
							left = (mChars[id].xoffset * 0xffff);
							top = (mChars[id].yoffset * 0xffff);
							right = left + (mChars[id].width * 0xffff);
							bottom = top + (mChars[id].height * 0xffff);
							// Vertices are the glyph size shifted by its offsets, in glyph pixels
							// times 0xffff, with z always 0.
							vertices.put(left);
							vertices.put(top);
							vertices.put(0);
							
						    vertices.put(left);
						    vertices.put(bottom);
						    vertices.put(0);
						    
						    vertices.put(right);
						    vertices.put(bottom);
						    vertices.put(0);
						    
						    vertices.put(right);
						    vertices.put(top);
						    vertices.put(0);
							
							c_count++;
							
							// Buffers are rewound only once the declared count of glyphs has been
							// written, so drawing and useVBO start at index 0.
							if (c_count == ch_count)
							{
								// Reset buffer pos
								uvs.position(0);
								vertices.position(0);
							}
						}
						
						break;
					default:
						break;
				}
				
				eventType = parser.next();
			}
			
			inS.close();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public void renderNumber(GL10 gl, int num)
	{
		gl.glPushMatrix();
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
		
		if (-1 != nVboVert)
		{
			GL11 gl11 = (GL11)gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboUV);
			gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboVert);
			gl11.glVertexPointer(3, GL10.GL_FIXED, 0, 0); 
		}
		else
		{
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, uvs);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices); 
		}

		int chid = 0;
		BmpChar bchar = null;
		int mod_val = 0;
		int div_val = 0;
		// The translation sits inside the scale, so the position is divided by the scale first:
		// x=100 at scale 2 translates by 50 units, which the scale maps back to 100. X is
		// truncated to whole units before conversion.
		int sx = (int)(nPosX / nScaleX) * 0xffff;
		
		// digits are drawn from the last one, moving left
		while (true)
		{
			// Each pass takes the lowest digit: 405 draws '5', then '0', then '4', stopping when
			// the quotient is 0; 0 itself draws one '0'.
			mod_val = num % 10;
			div_val = num / 10;
			
			chid = 0x30 + mod_val;
			bchar = mChars[chid];
			if (null == bchar)
		   	{
		   		// fixed gap for an undefined char
		   		sx -= 0xffff * 10;
		   	}
		   	else
		   	{
				// Each glyph rebuilds the matrix from identity; the push and pop around the loop
				// restore the caller's matrix afterwards.
				gl.glLoadIdentity();
				
				// Scale first
				gl.glScalex((int)(nScaleX * 0xffff), (int)(nScaleY * 0xffff), 0);
				
				// Then rotation
				gl.glRotatex(nRot, 0, 0, 0xffff);
				
				// Last translate world
				gl.glTranslatex(sx, (int)((nPosY / nScaleY) * 0xffff), 0);
				
				// voffset is the glyph's quad index, so its first vertex is voffset * 4.
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, bchar.voffset * 4, 4);
				
				sx -= bchar.xadvance * 0xffff;
		   	}
			
			if (div_val == 0)
				break;
			num = div_val;
		}
		
		gl.glPopMatrix();
		
		// Unbinding the array buffer lets later pointer calls take plain client arrays again.
		if (-1 != nVboVert)
		{
			GL11 gl11 = (GL11)gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}

	public void renderText(GL10 gl)
	{
		gl.glPushMatrix();
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
		
		if (-1 != nVboVert)
		{
			GL11 gl11 = (GL11)gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboUV);
			gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboVert);
			gl11.glVertexPointer(3, GL10.GL_FIXED, 0, 0); 
		}
		else
		{
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, uvs);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices); 
		}

		// setText must have been called first, since the character array comes from it.
		char[] str_arr = mTextChars;
		int len = str_arr.length;
		
		int chid = 0;
		BmpChar bchar = null;
		int sx = (int)(nPosX / nScaleX) * 0xffff;
		
		for (int l = 0; l < len; l++)
		{
			// Each char code indexes mChars directly, so text may hold only codes below 255.
			chid = str_arr[l];
			bchar = mChars[chid];
			
		   	if (null == bchar)
		   	{
		   		// fixed gap for an undefined char
		   		sx += 0xffff * 10;
		   	}
		   	else
		   	{
				gl.glLoadIdentity();
				
				// Scale first
				gl.glScalex((int)(nScaleX * 0xffff), (int)(nScaleY * 0xffff), 0);
				
				// Then rotation
				gl.glRotatex(nRot, 0, 0, 0xffff);
				
				// Last translate world
				gl.glTranslatex(sx, (int)((nPosY / nScaleY) * 0xffff), 0);
				
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, bchar.voffset * 4, 4);
				
				sx += bchar.xadvance * 0xffff;
		   	}
		}
		
		gl.glPopMatrix();
		
		if (-1 != nVboVert)
		{
			GL11 gl11 = (GL11)gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	
	public void useVBO(GL11 gl)
	{
		int[] vbo = new int[2];
		gl.glGenBuffers(2, vbo, 0);
		nVboUV = vbo[0];
		nVboVert = vbo[1];

		// Setup UV VBO
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboUV);
		// Sizes are in bytes, four per int. Both arrays must be at position 0, where parsing
		// leaves them once all glyphs are read.
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, uvs.capacity() * 4, uvs, GL11.GL_STATIC_DRAW);
		
		// Setup vertex VBO
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboVert);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GL11.GL_STATIC_DRAW);
		
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		
		// UV and vertex buffers not needed, the VBOs are used instead
		uvs = null;
		vertices = null;
	}
	
	public void setText(String str)
	{
		mText = str;
		mTextChars = str.toCharArray();
	}
	
	public String getText()
	{
		return mText;
	}
	
	public void setPos(int x, int y)
	{
		nPosX = x;
		nPosY = y;
	}
	
	public void setRef(int x, int y)
	{
		nRefX = x * 0xffff;
		nRefY = y * 0xffff;
	}
	
	public void setScale(float sx, float sy)
	{
		nScaleX = sx;
		nScaleY = sy;
	}
	
	public void setRot(int rot)
	{
		// Degrees are converted to fixed point for glRotatex about the z axis.
		nRot = 0xffff * rot;
	}
}
