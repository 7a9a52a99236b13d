/*
 * Loads a mesh model from a binary stream into direct fixed-point buffers and draws it with OpenGL
 * ES, either from those client-side arrays or, after useVBO, from GPU buffers. loadFromRes must
 * run first; it fills arrays indexed [frame][mesh] (one frame here) plus per-mesh names, materials
 * and texture coordinates. useVBO uploads vertices and base UVs, records each mesh's int count in
 * nModelOff and releases the client arrays, so only the VBO path of render(GL10) can draw
 * afterwards. Every render call ends with tick, which advances frmNow and wraps it at the frame
 * count.
 */
package net.braletro.kod.render3d;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.GLRenderer;
import net.braletro.kod.GLTextures;
import net.braletro.kod.utils.KodHelper;

public class KmfModel {
	/**
	 * Six ints per mesh, stored back to back per frame: mesh m occupies indices m*6 to m*6+5.
	 */
	private int[][] bbox;                 // bounding box model
	/**
	 * 32 bytes per mesh, built by initBoxClr as eight RGBA colours.
	 */
	private byte[][] bclr;			      // mesh bounding box color

	/**
	 * Not assigned in this class; render reads [m][0] as the base texture and [m][1] as the second
	 * texture, with -1 meaning none.
	 */
	public int[][] idxMats;

	/**
	 * Index into strMats for each mesh; only allocated when the stream declares materials.
	 */
	private int[] meshMat;				  // mesh material index

	/**
	 * Expected first six bytes of the stream, compared exactly in loadFromRes.
	 */
	private static final byte[] KMF_VER = new byte[] { 0x4b, 0x4d, 0x46, 0x31, 0x30, 0x00 };
	
	public String getMeshName( int i )  {
		return meshName[ i ];
	}

	/**
	 * One array of names per material; null when the material count is zero.
	 */
	public String[][] strMats;

	private String[] meshName;
	private IntBuffer[][] vertices;
	private IntBuffer[][] transMatrix;	
	private IntBuffer[] uvs;
	/**
	 * Second texture-coordinate set, filled only for meshes whose material has more than one name.
	 */
	private IntBuffer[] luvs;
	
	/**
	 * Frame being drawn; advanced by tick after each render.
	 */
	public int frmNow = 0;		

	/**
	 * One vertex buffer object per frame; null until useVBO and after forgetHardwareBuffers, which
	 * freeHardwareBuffers relies on.
	 */
	private int nVboVert[] = null;
	private int nVboUV;

	/**
	 * Int count per mesh in frame 0, so count/3 is its vertex count and the running sum locates
	 * its first vertex in the shared buffer.
	 */
	private int nModelOff[] = null;
	
	public KmfModel() {
	}
	
	/**
	 * Returns false when fewer than 10 bytes are available, the header differs or a read fails
	 * (logged). The stream is closed in all but the first case.
	 */
	public boolean loadFromRes( InputStream is) {
		DataInputStream dis = new DataInputStream( is );
		try {
			int len = dis.available();
			if (len < 10)		
				return false;
				
			byte[] data = new byte[6];
			dis.read( data );
			if (!Arrays.equals( data, KMF_VER)) {
				dis.close();
				is.close();
				return false;
			}
			
			// mats
		    int matcnt = dis.readByte();
		    // Counts read with readByte are signed, so values above 127 come back negative.
		    if( matcnt != 0 ) {
		    	strMats = new String[matcnt][];
			
				for( int cntm = 0; cntm < matcnt; cntm++ ) {	
		   	 		// A material declaring zero names still gets one slot, so one UTF string is
		   	 		// read for it.
		   	 		int smat = dis.readByte();
		   		 	if( smat == 0 )
		   		 		smat = 1;
		   		 	strMats[cntm] = new String[smat];
		   		
		   		 	for( int smi = 0; smi < smat; smi++ )
		       	 		strMats[cntm][smi] = dis.readUTF();
				}
		    } 
		    
		    else strMats = null;

		    // Only one frame is built; the frame-count byte in the stream is read and discarded.
		    int nf = 1;
		    dis.readByte();
		    
		    vertices = new IntBuffer[nf][];
		    transMatrix = new IntBuffer[nf][];
	        bbox = new int[nf][];
	        
	        for( int c = 0; c < nf; c++ ) {
	        	int mc = dis.readByte(); // mesh count
			
				vertices[c] = new IntBuffer[mc];
				transMatrix[c] = new IntBuffer[mc];
				bbox[c] = new int[ mc * 6 ];
				
				// Names, materials and UV arrays are shared by all frames, so they are read only
				// for frame 0.
				if( c == 0 ) {					
					uvs = new IntBuffer[mc];
					luvs = new IntBuffer[mc];

					meshName = new String[mc];
					if( matcnt != 0 )
						meshMat = new int[mc];
				}
			
				for( int m = 0; m < mc; m++ ){
					if( c == 0 ){
						if( matcnt != 0 ) {
						   	int mnum = dis.readByte();
						   	meshMat[ m ] = mnum;
						}
				   
					   	// meshname
					   	meshName[m] = dis.readUTF();				   
					}
					
					// matrix
					transMatrix[c][m] = KodHelper.IntBufferAllocateDirect( 16 );
					
					// Sixteen fixed-point values, later passed to glMultMatrixx.
					for( int t = 0; t < 16; t++ ) 
						transMatrix[c][m].put(dis.readInt());
					
					((Buffer) transMatrix[c][m]).position( 0 );					
	
				   	// bbox
				   	bbox[c][m * 6] = dis.readInt();
				   	bbox[c][m * 6 + 1] = dis.readInt();
				   	bbox[c][m * 6 + 2] = dis.readInt();
				   	bbox[c][m * 6 + 3] = dis.readInt();
				   	bbox[c][m * 6 + 4] = dis.readInt();
				   	bbox[c][m * 6 + 5] = dis.readInt();
				   
				   	// Triangle count; each triangle has three vertices of three ints, hence tnum*9
				   	// ints, with two UV ints per vertex.
				   	int tnum = dis.readInt();
				   	
				   	vertices[c][m] = KodHelper.IntBufferAllocateDirect( ( tnum * 3 ) * 3 ); 
				   
				   	if( c == 0 ) {				   		
				   		uvs[m] = KodHelper.IntBufferAllocateDirect( (tnum * 3) * 2);
				   		luvs[m] = KodHelper.IntBufferAllocateDirect( (tnum * 3) * 2);
				   	} 
				   	
				   	for( int k = 0; k < tnum; k++ ) {
				   		// Per vertex the stream interleaves position, base UV and, when the mesh's
				   		// material has more than one name, a second UV pair.
				   		for( int t = 0; t < 3; t++ ){ 	
				   			vertices[c][m].put( dis.readInt());
				   			vertices[c][m].put( dis.readInt());
				   			vertices[c][m].put( dis.readInt());
				   			
				   			if( c == 0 ) {
				   				uvs[m].put( dis.readInt());
				   				uvs[m].put( dis.readInt());
				   				
				   				if( matcnt != 0 ) {
				   					if( strMats[meshMat[m]].length > 1 ) {
				   						luvs[m].put( dis.readInt());
				   						luvs[m].put( dis.readInt());
				   					}
				   				}
				   			}
				   		}
				   	}
	
				   	((Buffer) vertices[c][m]).position( 0 );
				   	// Every filled buffer is rewound so GL reads from its start; UV buffers exist
				   	// only from frame 0.
				   	if( c == 0 ) {
				   		((Buffer) uvs[m]).position( 0 );
				   		((Buffer) luvs[m]).position( 0 );
				   	}
				}			
	        }
	        
	        dis.close();
	        is.close();
	        
		} catch( IOException e ) {
			Log.e( "err", e.toString());
			e.printStackTrace();			
			// On a failed read only the data wrapper is closed here.
			try {
				dis.close();
			} catch( IOException e2 ) {
			}
			return false;
		}

		return true;
	}
	
	public void useVBO( GL11 pGL ) {
		int cnt = vertices.length;

 		nVboVert = new int[cnt];
 		pGL.glGenBuffers( cnt, nVboVert, 0 );	    	    
	    
	    IntBuffer buff;
 		for( int k = 0; k < cnt; k++ ) {
    	    // Mesh buffers are concatenated in mesh order, which the VBO render path assumes when
    	    // it sums offsets.
    	    int cnv = vertices[k].length;
 		    
    	    if( k == 0 )
    	    	nModelOff = new int[cnv];
 		
    	    int c = 0;
	    	for( int ff = 0; ff < cnv; ff++ ) {
		    	c += vertices[k][ff].capacity();
 		    		
		    	if( k == 0 )
		    		nModelOff[ff] = vertices[k][ff].capacity();
		    }
 		    
 		    buff = KodHelper.IntBufferAllocateDirect( c );
 		    
	 		for( int ff = 0; ff < cnv; ff++ ) 
	 			buff.put( vertices[k][ff] ); 	         		
	 			
	 		((Buffer) buff).position( 0 );
	 		
	 		pGL.glBindBuffer( GL11.GL_ARRAY_BUFFER, nVboVert[k] );	 		 
	 		// Size in bytes, since each fixed-point int is 32 bits: 90 ints upload 360 bytes.
	 		int nSize = buff.capacity() * 32 / 8;
	 		pGL.glBufferData( GL11.GL_ARRAY_BUFFER, nSize, buff, GL11.GL_STATIC_DRAW );
 		}
 		
 		final int[] buffers = {0};
 				
	    pGL.glGenBuffers( 1, buffers, 0 );
	    nVboUV = buffers[0];
	    
	    int c = 0;
	    // All meshes' base UVs go into one buffer in the same mesh order, so vertex index i reads
	    // UV pair i.
	    for( int ff = 0; ff < uvs.length; ff++ ) 
	    	c += uvs[ff].capacity();
	    	    
	    buff = KodHelper.IntBufferAllocateDirect( c );
	    
 		for( int ff = 0; ff < uvs.length; ff++ ) 
 			buff.put( uvs[ff] ); 	         		
 			
 		((Buffer) buff).position( 0 );
 		
 		pGL.glBindBuffer( GL11.GL_ARRAY_BUFFER, nVboUV );
 		 
 		int nSize = buff.capacity() * 32 / 8;
 		pGL.glBufferData( GL11.GL_ARRAY_BUFFER, nSize, buff, GL11.GL_STATIC_DRAW );
 		// Unbinding keeps later client-array draws from reading this buffer.
 		pGL.glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );
 		
 		// client-side buffers are no longer needed once uploaded
 		vertices = null;
 		uvs = null;
	}
	
	/**
	 * Drops the handles without any GL call.
	 */
	public void forgetHardwareBuffers() {
		nVboUV = 0;
		nVboVert = null; /* null for check */
	}
	
	/**
	 * Deletes the UV buffer and every frame buffer, then clears the handles so a repeat call does
	 * nothing.
	 */
	public void freeHardwareBuffers( GL11 pGL ) {
		if( nVboVert != null )
		{
			int[] buffers = new int[] { this.nVboUV };
			pGL.glDeleteBuffers( 1, buffers, 0 );		

			pGL.glDeleteBuffers( nVboVert.length, nVboVert, 0 );		
			forgetHardwareBuffers();
		}		
	}	
	
	/**
	 * Client-array path: reads vertices and uvs, so it only works before useVBO. Texture
	 * coordinate arrays enabled here stay enabled.
	 */
	public void render( GL10 pGL, GLTextures pTexs ) {
   		for( int m = 0; m < vertices[frmNow].length; m++ ) {
   			pGL.glPushMatrix();
   			pGL.glMultMatrixx( transMatrix[frmNow][m] );
   				   				
   			pGL.glVertexPointer( 3, GL10.GL_FIXED, 0, vertices[frmNow][m] );
   			
   			if( strMats != null ) {
   				if( idxMats[m][0] != -1 )
   					pTexs.setTexture0( idxMats[m][0] );
    			
   				pGL.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY);
   				pGL.glTexCoordPointer( 2, GL10.GL_FIXED, 0, uvs[m] );
   			} else pGL.glDisable( GL10.GL_TEXTURE_2D );
   			
   			// The second texture is checked for every mesh, even when strMats is null.
   			if( idxMats[m][1] != -1 ) {
   				pTexs.setTexture1( idxMats[m][1] );
   			   
   				pGL.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY);
   				pGL.glTexCoordPointer( 2, GL10.GL_FIXED, 0, luvs[m] );
   			}
   				   			
   			// limit/3 turns ints into vertices: 27 ints draw 9 vertices, three triangles.
   			pGL.glDrawArrays( GL10.GL_TRIANGLES, 0, vertices[frmNow][m].limit() / 3 );
   			pGL.glPopMatrix();   			
   		}
   		
   		tick();
	}
	
	/**
	 * Picks the path from GLRenderer.mHasVBO; the VBO path needs useVBO to have run.
	 */
	public void render( GL10 pGL ) {
		
		if( GLRenderer.mHasVBO ) {
			GL11 pGL11 = (GL11) pGL;
			
	   		pGL11.glBindBuffer( GL11.GL_ARRAY_BUFFER, nVboVert[frmNow] );
	   		// With a buffer bound, the last argument is a byte offset into it rather than a client
	   		// pointer.
	   		pGL11.glVertexPointer( 3, GL10.GL_FIXED, 0, 0 );

	   		pGL11.glBindBuffer(GL11.GL_ARRAY_BUFFER, nVboUV );
	   		pGL11.glTexCoordPointer( 2, GL10.GL_FIXED, 0, 0 );			   		
	   		
	   		for( int m = 0; m < nModelOff.length; m++ ) {
	   			pGL.glPushMatrix();
	   			pGL.glMultMatrixx( transMatrix[frmNow][m] );
	
	   			if( strMats != null ) {
	   				if( idxMats[m][0] != -1 )
	   					pGL.glBindTexture( GL10.GL_TEXTURE_2D, idxMats[m][0] ); 				   			
	   				
	   				// Start vertex is the sum of earlier meshes' vertex counts: with 9 and 18
	   				// ints, mesh 1 starts at vertex 3 and draws 6.
	   				int nv = 0;
	   				for( int n = 1; n <= m; n++ )
	   					nv += nModelOff[n - 1] / 3;	   			
	
	   				pGL.glDrawArrays( GL10.GL_TRIANGLES, nv, nModelOff[m] / 3 );
	   			} else {
	   				// Texturing is turned off for an untextured mesh and back on after the draw,
	   				// so the next mesh starts with it enabled.
	   				pGL.glDisable( GL10.GL_TEXTURE_2D );
			   			
	   				int nv = 0;
	   				for( int n = 1; n <= m; n++ )
	   					nv += nModelOff[n - 1] / 3;
	   				
	   				pGL.glDrawArrays( GL10.GL_TRIANGLES, nv, nModelOff[m] / 3 );
	   					
	   				pGL.glEnable( GL10.GL_TEXTURE_2D );
	   			}
	   			
	   			pGL.glPopMatrix();
	   		}
	   		
	   		pGL11.glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );
		} else {
	   		for( int m = 0; m < vertices[frmNow].length; m++ ) {
	   			pGL.glPushMatrix();
	   			pGL.glMultMatrixx( transMatrix[frmNow][m] );
	   			   				
	   				pGL.glVertexPointer( 3, GL10.GL_FIXED, 0, vertices[frmNow][m] );
	   			
	   			if( strMats != null ) {
	   				if( idxMats[m][0] != -1 )
	   					pGL.glBindTexture( GL10.GL_TEXTURE_2D, idxMats[m][0] ); 				   				
	   				
	   				pGL.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY);
	   				pGL.glTexCoordPointer( 2, GL10.GL_FIXED, 0, uvs[m] );
			   				   				
	   				pGL.glDrawArrays( GL10.GL_TRIANGLES, 0, vertices[frmNow][m].limit() / 3 );
	
	   			} else {
	   				pGL.glDisable( GL10.GL_TEXTURE_2D );
			   			
	   				pGL.glDrawArrays( GL10.GL_TRIANGLES, 0, vertices[frmNow][m].limit() / 3 );
	   					
	   				pGL.glEnable( GL10.GL_TEXTURE_2D );
	   			}
	   			
	   			pGL.glPopMatrix();
	   		}
		}
		
   		tick();
	}
 		   		
	/**
	 * With a single frame, frmNow returns to 0 after each render.
	 */
	public void tick() {
   		frmNow++;

   		if( GLRenderer.mHasVBO ) { 
	   		// wrap on the frame count (vertices are released once uploaded to VBOs)
	   		if( frmNow >= transMatrix.length )
	   			frmNow = 0;
   		} else {
   			if( frmNow >= vertices.length )
   				frmNow = 0;
   		}
   	}
	
	public int getMeshCount() {
		return meshName.length;
	}

	/**
	 * Gives each mesh eight identical colours: red and green zero, blue (indexBase+m)*8+2
	 * truncated to a byte, alpha 0xFF. indexBase 1, mesh 0 gives blue 10.
	 */
	public void initBoxClr( int indexBase ) {
		bclr = new byte[getMeshCount()][];
		for( int m = 0; m < getMeshCount(); m++ ) {
			bclr[m] = new byte[32];
			
			for( int n = 0; n < 8; n++ ) {
				bclr[m][n * 4 + 0] = (byte)0;
				bclr[m][n * 4 + 1] = (byte)0;
				bclr[m][n * 4 + 2] = (byte)(((indexBase + m) * 8) + 2);
				bclr[m][n * 4 + 3] = (byte)255;
			}			
		}
	}
}
