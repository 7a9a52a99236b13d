/*
 * Drives each frame of the game on the GL thread. onSurfaceCreated checks the driver for
 * draw_texture and VBO support, sets fixed GL state, and loads textures from the packed textures
 * resource into the aircraft model, bullets, explosion, river layers and bitmap font.
 * onSurfaceChanged stores the screen size, and setup3D and setup2D build their projections from
 * it. Each onDrawFrame advances WorldManager by the elapsed milliseconds, draws the 3D world
 * through a perspective camera, then switches to a pixel-space projection for WorldManager's 2D
 * layer before restoring perspective. A load failure sets mHasError, and the next frame calls
 * GameAct.onGLError instead of drawing.
 */
package net.braletro.kod;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.pkg.KPackReader;
import net.braletro.kod.render2d.BitmapFont;
import net.braletro.kod.render3d.Aricraft;
import net.braletro.kod.render3d.BackRiver;
import net.braletro.kod.render3d.Bullet;
import net.braletro.kod.render3d.KmfModel;
import net.braletro.kod.render3d.KmfModelManager;
import net.braletro.kod.render3d.WorldManager;
import net.braletro.kod.utils.KodHelper;

public class GLRenderer implements GLSurfaceView.Renderer {
	public static boolean mHasVBO = false;
	public static boolean mHasDrawTex = false;
	/**
	 * The camera sits on the z axis at this depth and looks toward +z. With the frustum's near
	 * plane at 3 and far plane at 500, the default -82 shows depths from -79 to 418.
	 */
	public float mCameraHigh=-82; 
	private int mScrWidth;
	private int mScrHeight;
	public GLTextures mTextMgr;
	public BitmapFont mFont;

	private long mLastTick = 0;
	private Context mCtx;
	private boolean mHasError = false;

	public GLRenderer(Context ctx) {
		super();
		mCtx = ctx;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Only a failed load in onSurfaceCreated sets this. After that no world update or drawing
		// happens, and GameAct finishes with result -500.
		if (mHasError) {
			// Run out of memory or gl error, just quit
			GameAct.mInstance.onGLError();
		} else {
			// This is the time since the previous frame, or since loading ended for the first
			// frame, so the world advances in real milliseconds whatever the frame rate.
			long curTick = System.currentTimeMillis();
			long tickMs = curTick - mLastTick;
			mLastTick = curTick;	
			WorldManager.update(tickMs);
			
			long startTim = System.currentTimeMillis();

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			gl.glLoadIdentity();

			// Set LookAt
			GLU.gluLookAt(gl, 0, 0, mCameraHigh, 0f, 0f, 1.0f + mCameraHigh, 0f, 1f, 0f);

			// World
			WorldManager.render(gl);

			// Set 2D
			setup2D(gl);
			// The 2D layer is drawn after the world with depth testing off, so it covers the
			// scene, with blending on and no alpha test.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glDisable(GL10.GL_ALPHA_TEST);

			// World
			WorldManager.render2D(gl, mFont);
			// Reset 3D
			setup3D(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Width and height are stored because setup2D and setup3D build both projections from
		// them.
		gl.glViewport(0, 0, width, height);
		mScrWidth = width;
		mScrHeight = height;
		setup3D(gl);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		// Each feature is found by a substring search in the driver's extension string.
		String ext = gl.glGetString(GL10.GL_EXTENSIONS);
		if (ext.contains("draw_texture")) {
			mHasDrawTex = true;
			Log.d("KOD", "HW has draw_texture support!");
		}
		if (ext.contains("vertex_buffer_object ")) {
			mHasVBO = true;	
			Log.d("KOD", "HW has vbo support!");
		}
		String rend = gl.glGetString(GL10.GL_RENDERER);

		// A renderer string containing PixelFlinger turns VBO use off even when the extension
		// check above turned it on, so the order of these two checks matters.
		if (rend.contains("PixelFlinger")) {
			mHasVBO = false;
			Log.d("KOD", "Running on emu,disable VBO!");
		}

		gl.glDisable(GL10.GL_DITHER);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glClearDepthf(1.0f);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		gl.glClearColor(0f, 0f, 0f, 1f);

		gl.glEnable(GL10.GL_BLEND);
		// Additive blending: the source colour, scaled by its alpha, is added to what is already
		// in the framebuffer.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		
		// The texture manager needs the live GL context, which exists only from this callback on.
		mTextMgr = new GLTextures(gl, mCtx);
		// Set Models default texture
		KmfModel mod = KmfModelManager.Get("aircraft");
		KPackReader pkg = new KPackReader();
		pkg.openPack(mCtx, R.raw.textures);

		 // The model gets one texture id per material slot, all of them text.jpg. idxMats mirrors
		 // the shape of strMats, so 2 groups of 3 names give a 2x3 array of the same id.
		 mod.idxMats = new int[mod.strMats.length][];
		 int model_tex = mTextMgr.getTextureFromPkg(pkg, "text.jpg");
		 if (model_tex >= 0) {
			for(int n=0;n<mod.idxMats.length;n++) {
				mod.idxMats[n] = new int[mod.strMats[n].length];
			    for (int m=0;m<mod.idxMats[n].length;m++) {
					mod.idxMats[n][m] = model_tex;
			    }
		     }
		 } else {
				// Each failed load closes the pack, flags the error and returns, leaving the later
				// images and the font unset. onDrawFrame then stops before it uses them.
				pkg.closePack();
				mHasError = true;
				return;
		 }

		int nTex = mTextMgr.getTextureFromPkg(pkg,"test1.png");
        if (nTex < 0) {
			pkg.closePack();
			mHasError = true;
			return;
		}
		Bullet.mTiledImage1 = KodHelper.createTImage3D(mTextMgr, nTex);
		
		nTex = mTextMgr.getTextureFromPkg(pkg,"boom.png");
        if (nTex < 0) {
			pkg.closePack();
			mHasError = true;
			return;
		}
		Aricraft.mBoom = KodHelper.createImage3D(mTextMgr, nTex, 495, 60, 45, 60);
		
		nTex = mTextMgr.getTextureFromPkg(pkg,"river3.png");
        if (nTex < 0) {
			pkg.closePack();
			mHasError = true;
			return;
		}
		BackRiver.mTiledImage1 = KodHelper.createTImage3D(mTextMgr, nTex);
		
		nTex = mTextMgr.getTextureFromPkg(pkg,"river2.png");
        if (nTex < 0) {
			pkg.closePack();
			mHasError = true;
			return;
		}
		BackRiver.mTiledImage2 = KodHelper.createTImage3D(mTextMgr, nTex);
		
		nTex = mTextMgr.getTextureFromPkg(pkg,"font.png");
        if (nTex < 0) {
			pkg.closePack();
			mHasError = true;
			return;
		}
		// The font needs its texture's pixel size, looked up by id in mTextMgr, and the glyph
		// description file from the same pack, so the pack stays open until here.
		byte[] desc = pkg.getFile("fdes.xml");
		mFont = new BitmapFont(nTex, mTextMgr.getTexWidth(nTex), mTextMgr.getTexHeight(nTex), 
				desc);
		desc = null;
		pkg.closePack();
		// Use VBO when supported
		if (mHasVBO) {
			// VBO uploads run only after every texture has loaded and only when mHasVBO is set.
			// The GL11 casts depend on that flag.
			mod.useVBO((GL11)gl);
			Bullet.mTiledImage1.useVBO((GL11)gl);
			mFont.useVBO((GL11)gl);
		}

		// Starts the frame clock, so the first onDrawFrame counts only the time since loading
		// finished.
		mLastTick = System.currentTimeMillis();

	}

	private void setup2D(GL10 gl) {

		// Orthographic projection in pixels with top and bottom swapped, so (0,0) is the top-left
		// corner and y grows downward as in screen coordinates.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Draw 2d in normal mode
		GLU.gluOrtho2D(gl, 0, mScrWidth, mScrHeight, 0);

		gl.glMatrixMode(GL10.GL_MODELVIEW);

	}

	// Set Up 3D mode
	private void setup3D(GL10 gl) {

		gl.glMatrixMode(GL10.GL_PROJECTION);
		// Reset The Projection Matrix
		gl.glLoadIdentity();

		// The aspect ratio scales the horizontal extent so the image is not stretched. For
		// example, 480x320 gives 1.5 and x from -1.5 to 1.5 at the near plane.
		float ratio = (float) mScrWidth / (float) mScrHeight;

		gl.glFrustumf(-1.0f * ratio, 1.0f * ratio, -1.0f, 1.0f, 3.0f, 500.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

}
