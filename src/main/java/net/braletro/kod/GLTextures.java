/*
 * Loads images into OpenGL ES textures, either from app resources or from files in a KPackReader
 * pack. Each texture id is cached by key, so a repeat request returns the same id without
 * reloading. Next to the cache, each texture's pixel size is kept in load order and indexed by
 * texture id minus the first loaded id. setTexture0 and setTexture1 set up the first two texture
 * units for combining, and releaseAll deletes every cached texture and empties both stores.
 */
package net.braletro.kod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.pkg.KPackReader;

public class GLTextures {
	/**
	 * Keys are package file names, or resource ids as decimal text, all in one shared map.
	 */
	private HashMap<String, Integer> mTexMap; // <String,integer>
	private GL10 mGL;
	private Context mCtx;
	/**
	 * Entry i holds the size of the i-th texture loaded since construction or the last releaseAll.
	 * Cache hits add nothing.
	 */
	private Vector<Point> mTexSize = null; // Textures size (indexed by id)
	/**
	 * Size lookups assume ids come out one after another starting from this one. For example, a
	 * first id of 4 puts id 6's size at index 2.
	 */
	private int mVecOff = 0;              // Idx offset, we use first valid as index 0
	public GLTextures(GL10 gl, Context ctx) {
		mGL = gl;
		mCtx = ctx;
		mTexMap = new HashMap<String, Integer>();
		mTexSize = new Vector<Point>(5,2);
	}
	
	// Return resource id as a texture id
	public int getTextureFromRes(int resID) {
		// On a cache hit the earlier id is returned, with no new GL texture and no new size entry.
		if (mTexMap.containsKey(""+resID)) {
			return mTexMap.get("" + resID);
		}
		int[] tmp_tex = {-1};
		mGL.glGenTextures(1, tmp_tex, 0);
		
		if (tmp_tex[0] < 0) return tmp_tex[0];
		
	    Bitmap bmp = BitmapFactory.decodeResource(mCtx.getResources(),resID);
		if (bmp == null) {
			Log.e("KOD", "getTextureFromRes bitmap equal null!(res:"+resID+")");
			// The generated name is deleted again, so a failed decode leaves no texture behind.
			mGL.glDeleteTextures(1, tmp_tex,0);
			return -1;
		}
		mGL.glBindTexture(GL10.GL_TEXTURE_2D,tmp_tex[0]);
		// Uploads the bitmap as mip level 0. The texture is modulated by the current colour and
		// linearly filtered when shrunk or enlarged.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		
		mGL.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		mGL.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		mGL.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		mTexMap.put("" + resID, tmp_tex[0]);
		mTexSize.add(new Point(bmp.getWidth(),bmp.getHeight()));
		// The first texture loaded since construction or releaseAll sets the index offset for size
		// lookups.
		if (mTexSize.size() == 1) {
			mVecOff = tmp_tex[0];
		}
		// The pixels now live in GL, so the bitmap's memory is freed straight away.
		bmp.recycle();
		
		return tmp_tex[0];
	}
	
	// Return package file as a texture id
	public int getTextureFromPkg(KPackReader k, String texName) {
		if (null == texName) return -1;
		if (mTexMap.containsKey(texName)) {
			return mTexMap.get(texName);
		}
		// A missing file or an undecodable image returns -1 before any GL name is generated.
		byte[] tmpArr = k.getFile(texName);
		if (null == tmpArr) {
			Log.e("KOD", "file not found int package!");
			return -1;
		}
		InputStream inS = new ByteArrayInputStream(tmpArr);
	    Bitmap bmp = BitmapFactory.decodeStream(inS);
		if (bmp == null) {
			Log.e("KOD", "getTextureFromRes bitmap equal null!(res:"+texName+")");
			return -1;
		}
		int[] tmp_tex = {-1};
		mGL.glGenTextures(1, tmp_tex, 0);
		
		if (tmp_tex[0] < 0) return tmp_tex[0];
		
		mGL.glBindTexture(GL10.GL_TEXTURE_2D,tmp_tex[0]);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		
		mGL.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		mGL.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		mGL.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		mTexMap.put(texName, tmp_tex[0]);
		try {
			inS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		inS = null;
		tmpArr = null;
		mTexSize.add(new Point(bmp.getWidth(),bmp.getHeight()));
		if (mTexSize.size() == 1) {
			mVecOff = tmp_tex[0];
		}
		bmp.recycle();

		return tmp_tex[0];
	}
	
	public void releaseAll() {
		// The ids are copied into an int array because glDeleteTextures takes an array, and
		// exactly len values are pulled from the iterator.
		int len = mTexMap.values().size();
		Iterator<Integer> it = mTexMap.values().iterator();
		
		int[] texs = new int[len];
		for (int n=0;n<len;n++) {
			texs[n] = it.next();
		}
		mGL.glDeleteTextures(len, texs,0);
		texs = null;
		// Clear Map itself
		mTexMap.clear();
		// mVecOff is left as is, but the next load brings the size vector back to length 1 and
		// overwrites it.
		mTexSize.clear();
	}
	
    public void setTexture0(int id) {
			// Unit 0 adds the bound texture to the primary colour, set here to 0.25 in every
			// channel. Client texture-coordinate arrays then target unit 0.
			try {mGL.glActiveTexture(GL10.GL_TEXTURE0);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, id);
			mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
			mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_ADD);
			mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_TEXTURE);
			mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS);
			mGL.glColor4f(0.25f, 0.25f, 0.25f, 0.25f);
			mGL.glClientActiveTexture(GL10.GL_TEXTURE0);} catch (Exception e) {
				e.printStackTrace();
			}
			
	}
	public void setTexture1(int id) {
		// Unit 1 is enabled and multiplies unit 0's output by its own texture's RGB, so its result
		// depends on how unit 0 is set up. Texture-coordinate arrays then target unit 1.
		try {mGL.glActiveTexture(GL10.GL_TEXTURE1);
		mGL.glEnable(GL10.GL_TEXTURE_2D);
		mGL.glBindTexture(GL10.GL_TEXTURE_2D, id);
		mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
		mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
		mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_PREVIOUS);
		mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_TEXTURE);
		mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
		mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
		mGL.glClientActiveTexture(GL10.GL_TEXTURE1);} catch (Exception e) {
			e.printStackTrace();
		}
	}    
	/**
	 * An id outside the loaded range, such as the -1 failure value, makes elementAt throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getTexWidth(int id) {
		return mTexSize.elementAt(id-mVecOff).x;
	}
	public int getTexHeight(int id) {
		return mTexSize.elementAt(id-mVecOff).y;
	}
	
	/**
	 * Checks the cache only and never loads. Returns -1 for a null or unknown name.
	 */
	public int tryGetTex(String texName) {
		if (texName == null)
		    return -1;
		if (mTexMap.containsKey(texName)) {
			return mTexMap.get(texName);
		} else {
			return -1;
		}
	}
}
