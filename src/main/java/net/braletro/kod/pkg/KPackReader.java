/*
 * Reads a packed archive stored as a raw resource. openPack parses the header and keeps the stream
 * open, getFile pulls one named entry's bytes out of that stream, and closePack closes it and
 * drops the tables. The three arrays are parallel, indexed by each entry's position in the header.
 */
package net.braletro.kod.pkg;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KPackReader {

	private DataInputStream mPackDIS = null;
	
	private String strVer = null;
	
	private String[] strFiles = null;
	private int[] nOffsets = null;
	private int[] nSizes = null;
	
	public int openPack(Context ctx, int rawID)
	{
		InputStream is = null;
		is = ctx.getResources().openRawResource(rawID);
		
		if (is == null)
		   return 0;
		
		mPackDIS = new DataInputStream(is);
		int files_count = 0;
		
		try {
			// get format version
			byte fv = mPackDIS.readByte();
			
			// Only format byte 1 is understood; any other value closes the pack and leaves the
			// count at 0.
			if (1 == (0xff & fv))
			{
				// read pack version
				strVer = mPackDIS.readUTF();
				
				// get files count
				files_count = mPackDIS.readInt();
				strFiles = new String[files_count];
				nOffsets = new int[files_count];
				nSizes = new int[files_count];
					
				// read file names
				for (int n = 0; n < files_count; n++)
				{
					// get file names first
					strFiles[n] = mPackDIS.readUTF();
				}
				// get offset and size
				for (int n = 0; n < files_count; n++)
				{
					// get file offset and file size
					nOffsets[n] = mPackDIS.readInt(); 
					nSizes[n] = mPackDIS.readInt();
				}	
			}
			else
				closePack(); // unknown kpak version
		}	
		catch (IOException e) { 
			e.printStackTrace();
			closePack();
			files_count = 0;
		}
			
		return files_count;
	}
	
	public byte[] getFile(String fname)
	{
		int bread = 0;
		byte[] btemp = null;
		
		if (mPackDIS != null)
		{
			int fileIdx = -1;
			// search for file index
			for (int n = 0; n < strFiles.length; n++)
			{
				// The match is exact and case-sensitive; if names repeat, the first entry wins.
				if (fname.compareTo(strFiles[n]) == 0)
				{
					// found
					fileIdx = n;
					break;
				}
			}
			
			if (-1 != fileIdx)
			{
				try {
					// Offsets are counted from the point reset() returns to, so every lookup
					// rewinds before skipping.
					mPackDIS.reset();
					mPackDIS.skipBytes(nOffsets[fileIdx]);
					btemp = new byte[nSizes[fileIdx]];
					bread = mPackDIS.read(btemp);
					// A single read may return fewer bytes than asked; a short read counts as
					// failure and yields null.
					if( bread!=btemp.length )
						btemp = null;
				} catch (IOException e) {
					e.printStackTrace();
					btemp = null;
				}
			}
		}
		
		return btemp;
	}
	
	public void closePack()
	{
		if (mPackDIS != null)
		{
			try {
				mPackDIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mPackDIS = null;
			strFiles = null;
			nSizes = null;
			nOffsets = null;
		}
	}
}
