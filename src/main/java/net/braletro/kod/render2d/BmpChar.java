package net.braletro.kod.render2d;

/**
 * Glyph metrics in pixels; voffset is its slot in the shared buffers.
 */
class BmpChar {
	// Position in the bitmap and size
	int x;
	int y;
	
	int width;
	int height;
	
	int xoffset;
	int yoffset;
	int xadvance;
	
	int voffset;
}
