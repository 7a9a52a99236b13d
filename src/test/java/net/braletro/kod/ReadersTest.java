/*
 * Checks the file formats and low-level drawing helpers one at a time, outside any activity:
 * KPackReader packs, KmfModel files, BitmapFont text, GLTextures caching, TiledImage and
 * TiledImage3D frames, and SoundManager music. Drawing goes to RecordingGL, and the assertions
 * inspect the recorded call names and arguments, such as the last glDrawArrays or
 * glTexCoordPointer. Models and fonts are built in memory from bytes or XML, so each rule is
 * tested on a minimal input.
 */
package net.braletro.kod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Arrays;

import net.braletro.kod.pkg.KPackReader;
import net.braletro.kod.render2d.BitmapFont;
import net.braletro.kod.render2d.TiledImage;
import net.braletro.kod.render3d.KmfModel;
import net.braletro.kod.render3d.TiledImage3D;
import net.braletro.kod.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Rules of the readers of packs, models and fonts, of textures, tiles and sound. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	KPackReader textures() {
		KPackReader pkg = new KPackReader();
		// The test expects openPack to return 7 for the textures pack; a refused pack returns 0.
		assertEquals(7, pkg.openPack(ctx, R.raw.textures));
		return pkg;
	}

	@Test
	public void packOfOtherVersionUnknownNameAndClosedPackGiveNothing() {
		KPackReader pkg = textures();
		assertNull(pkg.getFile("none.png"));
		assertNotNull(pkg.getFile("fdes.xml"));
		// After closePack, no file can be read, even one that was readable before.
		pkg.closePack();
		assertNull(pkg.getFile("fdes.xml"));

		final byte[] v2 = { 2, 0, 3, '1', '.', '0', 0, 0, 0, 1 };
		// A context whose Resources returns the short byte array above for every raw resource;
		// openPack must refuse it with 0, and nothing can be read from the reader afterwards.
		Context other = new ContextWrapper(ctx) {
			@Override
			public Resources getResources() {
				Resources res = ctx.getResources();
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new ByteArrayInputStream(v2);
					}
				};
			}
		};
		assertEquals(0, pkg.openPack(other, R.raw.textures));
		assertNull(pkg.getFile("fdes.xml"));
	}

	@Test
	public void modelWithWrongHeaderUnder10BytesOrCutShortIsRefused() throws Exception {
		byte[] model = ctx.getResources().openRawResource(R.raw.aircraft).readAllBytes();
		byte[] wrong = model.clone();
		// Three refusals: a header byte changed, only 9 bytes, and a file cut 4 bytes short.
		wrong[4] = '1';
		assertFalse(new KmfModel().loadFromRes(new ByteArrayInputStream(wrong)));
		assertFalse(new KmfModel().loadFromRes(new ByteArrayInputStream(Arrays.copyOf(model, 9))));
		assertFalse(new KmfModel().loadFromRes(new ByteArrayInputStream(Arrays.copyOf(model, model.length - 4))));
	}

	@Test
	public void vboDrawsEachMeshFromItsFirstVertexAndPlacedTilesFromBuffers() throws Exception {
		// one material, two meshes of one and two triangles
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 'K', 'M', 'F', '1', '0', 0, 1, 1 });
		out.writeUTF("mat");
		out.write(new byte[] { 1, 2 });
		// Each mesh has its name, 16 + 6 ints, a triangle count, then tris * 3 * 5 ints: 15 for
		// mesh1 and 30 for mesh2.
		for (int tris = 1; tris <= 2; tris++) {
			out.writeByte(0);
			out.writeUTF("mesh" + tris);
			for (int n = 0; n < 16 + 6; n++)
				out.writeInt(0);
			out.writeInt(tris);
			for (int n = 0; n < tris * 3 * 5; n++)
				out.writeInt(n);
		}
		KmfModel model = new KmfModel();
		assertTrue(model.loadFromRes(new ByteArrayInputStream(bytes.toByteArray())));
		// Set by hand, since no texture manager loads the model's materials here.
		model.idxMats = new int[][] { { 1 }, { 1 } };
		RecordingGL rec = new RecordingGL(true, false);
		GLRenderer.mHasVBO = true;
		try {
			model.useVBO(rec.gl);
			model.render(rec.gl);
			// glDrawArrays takes mode, first and count. Mesh2 starts at vertex 3, after mesh1's
			// three vertices, and draws 6 vertices for its two triangles.
			assertEquals(3, rec.last("glDrawArrays")[1]);
			assertEquals(6, rec.last("glDrawArrays")[2]);

			TiledImage3D tile = new TiledImage3D(1, 32, 32);
			tile.useVBO(rec.gl);
			tile.renderTile(rec.gl, 10, 10, 2, 2);
			// Integer last arguments mean the pointers are offsets into bound buffers.
			assertTrue(rec.last("glTexCoordPointer")[3] instanceof Integer);
			assertTrue(rec.last("glVertexPointer")[3] instanceof Integer);
		} finally {
			// mHasVBO is static, so it is restored even if an assertion fails.
			GLRenderer.mHasVBO = false;
		}
	}

	@Test
	public void fontDrawsAGlyphPerDigitAndAGapForUndefinedChars() {
		// Glyphs only for '0' (id 48), '3' (id 51) and 'A' (id 65), each advancing 9.
		String desc = "<font><common lineHeight=\"12\" base=\"10\"/><chars count=\"3\">"
				+ "<char id=\"48\" x=\"0\" y=\"0\" width=\"8\" height=\"10\" xoffset=\"0\" yoffset=\"0\" xadvance=\"9\"/>"
				+ "<char id=\"51\" x=\"8\" y=\"0\" width=\"8\" height=\"10\" xoffset=\"0\" yoffset=\"0\" xadvance=\"9\"/>"
				+ "<char id=\"65\" x=\"16\" y=\"0\" width=\"8\" height=\"10\" xoffset=\"0\" yoffset=\"0\" xadvance=\"9\"/>"
				+ "</chars></font>";
		BitmapFont font = new BitmapFont(1, 64, 16, desc.getBytes());
		RecordingGL rec = new RecordingGL(false, false);
		// 3003 draws one glyph per digit, 4 in all, and 0 still draws a single glyph.
		font.renderNumber(rec.gl, 3003);
		assertEquals(4, rec.count("glDrawArrays"));
		font.renderNumber(rec.gl, 0);
		assertEquals(5, rec.count("glDrawArrays"));
		// "A A" draws two glyphs; the space has no glyph and draws nothing.
		font.setText("A A");
		font.renderText(rec.gl);
		assertEquals(7, rec.count("glDrawArrays"));
		// The last translation is 9 for the first A's advance plus 10 for the space, scaled by
		// 0xffff into the fixed-point value that glTranslatex takes.
		assertEquals((9 + 10) * 0xffff, rec.last("glTranslatex")[0]);
	}

	@Test
	public void texturesAreCachedByNameAndSizedById() {
		RecordingGL rec = new RecordingGL(false, false);
		GLTextures tex = new GLTextures(rec.gl, ctx);
		KPackReader pkg = textures();
		int boom = tex.getTextureFromPkg(pkg, "boom.png");
		int dot = tex.getTextureFromPkg(pkg, "test1.png");
		// The same name returns the cached id without generating a texture, so two names cost two
		// glGenTextures.
		assertEquals(dot, tex.getTextureFromPkg(pkg, "test1.png"));
		assertEquals(2, rec.count("glGenTextures"));
		// A name missing from the pack gives -1.
		assertEquals(-1, tex.getTextureFromPkg(pkg, "none.png"));
		assertEquals(512, tex.getTexWidth(boom));
		assertEquals(64, tex.getTexHeight(boom));
		assertEquals(32, tex.getTexWidth(dot));
		assertEquals(32, tex.getTexHeight(dot));
	}

	static int[] uvs(RecordingGL rec) {
		IntBuffer b = (IntBuffer) rec.last("glTexCoordPointer")[3];
		int[] out = new int[8];
		// Four corners of two fixed-point coordinates each.
		b.get(0, out);
		return out;
	}

	@Test
	public void setFrameMapsTilesRowByRowAndKeepsUVsPastTheLastRow() {
		// 256x128 in 64x64 tiles: frame 5 is row 1, column 1
		int[] frame5 = { 16383, 32767, 16383, 65535, 32767, 65535, 32767, 32767 };
		RecordingGL rec = new RecordingGL(false, false);
		TiledImage img = new TiledImage(1, 256, 128, 256, 128, 64, 64);
		TiledImage3D img3 = new TiledImage3D(1, 256, 128, 256, 128, 64, 64);
		// Frame 8 would be row 2, past the two rows of a 128-high image, and both classes keep the
		// UVs of frame 5.
		for (int frame : new int[] { 5, 8 }) {
			img.setFrame(frame);
			img.renderTile(rec.gl, 0, 0);
			assertArrayEquals(frame5, uvs(rec));
			img3.setFrame(frame);
			img3.renderTile(rec.gl, 0, 0);
			assertArrayEquals(frame5, uvs(rec));
		}
	}

	@Test
	public void loadMusicReplacesThePlayerAndPlayMusicRestartsLooping() {
		GameActTest.registerMusic();
		SoundManager snd = new SoundManager(ctx);
		snd.loadMusic(R.raw.bgm1);
		MediaPlayer first = snd.mMedPlayer;
		snd.loadMusic(R.raw.bgm2);
		assertNotSame(first, snd.mMedPlayer);
		// Loading another track replaces the player, and the old one ends up in Robolectric's END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer p = snd.mMedPlayer;
		snd.playMusic();
		p.seekTo(600);
		p.pause();
		// playMusic restarts from position 0 even after a seek and pause, and the player loops.
		snd.playMusic();
		assertTrue(p.isPlaying());
		assertTrue(p.isLooping());
		assertEquals(0, p.getCurrentPosition());
	}
}
