/*
 * Draws one tile of a grid-shaped texture as a square quad with OpenGL ES fixed-point arrays. The
 * constructors store the sizes and call initImage, which builds client-side buffers and the grid
 * counts. setFrame then rewrites the texture coordinates for a tile index. useVBO moves both
 * buffers into GPU buffer objects, after which prepareRender binds those instead; releaseVBO
 * deletes them. A draw is prepareRender followed by renderTile(gl), or one of the renderTile
 * overloads that position the quad and call prepareRender themselves.
 */
package net.braletro.kod.render3d;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.braletro.kod.GLRenderer;
import net.braletro.kod.utils.KodHelper;

// texture + mesh. Texture tiles with the tile size given.
public class TiledImage3D
{
    
    public int nTexture;
    /**
     * The image size is the divisor that turns pixels into texture coordinates. The real size is
     * the area the tiles cover and only sets the grid counts.
     */
    private int nImageWidth;
    private int nImageHeight;
    private int nRealWidth;
    private int nRealHeight;
    private int nTileWidth;
    private int nTileHeight;
    private int nFramePerRow;
    private int nRowCount;
    private IntBuffer uvs;
    private IntBuffer vertices;
    private int nVboUV;
    private int nVboVert;
    
    // Image sizes are the physical texture size; the tile size is the part of the image shown per frame.
    public TiledImage3D(int nTexture, int nImageWidth, int nImageHeight)
    {
        this.nTexture=nTexture;
        this.nImageWidth=nImageWidth;
        this.nImageHeight=nImageHeight;
        this.nRealWidth=nImageWidth;
        this.nRealHeight=nImageHeight;        
        this.nTileWidth=nImageWidth;
        this.nTileHeight=nImageHeight;        
        initImage();
    }

    /**
     * Example: a 256x256 image, a 256x128 real area and 64x64 tiles give 4 frames per row, 2 rows
     * and frames 0-7.
     */
    public TiledImage3D(int nTexture, int nImageWidth, int nImageHeight, int nRealWidth, int nRealHeight, int nTileWidth, int nTileHeight)
    {
        this.nTexture=nTexture;
        this.nImageWidth=nImageWidth;
        this.nImageHeight=nImageHeight;
        this.nRealWidth=nRealWidth;
        this.nRealHeight=nRealHeight;        
        this.nTileWidth=nTileWidth;
        this.nTileHeight=nTileHeight;        
        initImage();
    }
    
    /**
     * The square spans -65535 to 65535 on x and y at z 0. Its corners run bottom-left, top-left,
     * top-right, bottom-right, so a four-vertex fan makes two triangles. Integer division
     * truncates: a real width of 200 with 64-pixel tiles gives 3 frames per row. A tile wider than
     * the real area gives 0 frames per row, and setFrame(0) then throws ArithmeticException.
     */
    private void initImage()
    {
     uvs=KodHelper.IntBufferAllocateDirect(2*4);
     uvs.put(0); uvs.put(0); uvs.put(0);uvs.put(0XFFFF);
     uvs.put(0XFFFF);uvs.put(0XFFFF);uvs.put(0XFFFF);uvs.put(0);
     ((Buffer) uvs).position(0);
     vertices=KodHelper.IntBufferAllocateDirect(3*4);
     vertices.put(-65535); vertices.put(-65535); vertices.put(0); 
     vertices.put(-65535);vertices.put(65535);vertices.put(0);
     vertices.put(65535);vertices.put(65535);vertices.put(0);
     vertices.put(65535);vertices.put(-65535);vertices.put(0);
     ((Buffer) vertices).position(0);
     nFramePerRow=nRealWidth/nTileWidth;
     nRowCount=nRealHeight/nTileHeight;        
     setFrame(0);
    }
    
    /**
     * A capacity of N ints is N*4 bytes: 32 bytes of coordinates and 48 of vertices. Setting the
     * buffers to null tells prepareRender to use the VBOs. It also means setFrame must run before
     * this call, because setFrame writes into uvs; the uploaded frame stays fixed.
     */
    public void useVBO(GL11 gl)
    {
        int buffer[]=new int[1];
        gl.glGenBuffers(1, buffer,0);
        nVboUV=buffer[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,nVboUV);
        int nUVByteSize=uvs.capacity()*32/8;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,nUVByteSize,uvs,GL11.GL_STATIC_DRAW);
        uvs=null;
        gl.glGenBuffers(1, buffer,0);
        nVboVert=buffer[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,nVboVert);
        int nVertByteSize=vertices.capacity()*32/8;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,nVertByteSize,vertices,GL11.GL_STATIC_DRAW);
        vertices=null;
        // Unbinding lets later client-array pointers be read as memory rather than as offsets.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,0);
    }
   
    public void releaseVBO(GL11 gl)
    {
        int buffer[]={nVboUV,nVboVert};
        gl.glDeleteBuffers(2, buffer,0);
    }
    
    /**
     * Frames count row by row; a row at or past nRowCount leaves the coordinates unchanged.
     * Example (256-pixel image, 64-pixel tiles, 4 per row): frame 5 is row 1, column 1. x1 =
     * 65535*64/256 = 16383 and x2 = 65535*128/256 = 32767, and y matches. The long arithmetic
     * keeps large products from overflowing int.
     */
    public void setFrame(int nFrame)
    {
        int nTileCol,nTileRow;
        nTileRow=nFrame/nFramePerRow;
        if(nTileRow<nRowCount)
        {
            nTileCol=nFrame%nFramePerRow;
            long x1=65535L*nTileCol*nTileWidth/nImageWidth;
            long y1=65535L*nTileRow*nTileHeight/nImageHeight;
            long x2=65535L*(nTileCol+1)*nTileWidth/nImageWidth;
            long y2=65535L*(nTileRow+1)*nTileHeight/nImageHeight;
            ((Buffer) uvs).position(0);
            uvs.put((int)x1);uvs.put((int)y1);
            uvs.put((int)x1);uvs.put((int)y2);
            uvs.put((int)x2);uvs.put((int)y2);
            uvs.put((int)x2);uvs.put((int)y1);
            ((Buffer) uvs).position(0);
        } 
        
    }
    
    public void prepareRender(GL10 gl)
    {
         gl.glBindTexture(GL10.GL_TEXTURE_2D, nTexture);
         // The VBO path needs both device support and a prior useVBO; the pointer offsets of 0
         // address the bound buffer.
         if((GLRenderer.mHasVBO)&&(vertices==null))
        {
             GL11 gl11=(GL11)gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,nVboUV);
            gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0,0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,nVboVert);
            gl11.glVertexPointer(3, GL10.GL_FIXED, 0,0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,0);
        }
        else
        {
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, uvs);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
        }
        
    }
    
    public void renderTile(GL10 gl)
    {
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }

    /**
     * Each unit of x and y moves the quad by 65535 fixed-point units. Push and pop preserve the
     * caller's matrix, which glLoadIdentity would otherwise discard.
     */
    public void renderTile(GL10 gl,int x,int y)
    {
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatex(x*65535,65535*y,0);
        prepareRender(gl);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glPopMatrix();
    }

    public void renderTile(GL10 gl,int x,int y, int sx, int sy)
    {
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatex(x*65535,y*65535,0);
        // Scaling after translation grows the quad about its centre, so it spans 2*sx by 2*sy
        // units. The z factor has no effect, since every vertex has z 0.
        gl.glScalex(sx*65535,sy*65535,1);
        prepareRender(gl);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glPopMatrix();
    }
    
}
