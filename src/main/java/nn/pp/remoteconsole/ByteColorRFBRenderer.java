/*
 * Draws remote-framebuffer rectangles whose pixels are 8-bit indices, or smaller packed indices,
 * onto the inherited graphics. Raw and Hextile tiles go through a 16x16 offscreen image fed from
 * tilePixels. Tight and cached-tile rectangles are decoded into decodeBuffer, mapped through a
 * palette into framePixels, and painted from frameImage clipped to the rectangle. setColorMax
 * builds the 3-3-2 colour map that matches the format sendPixelFormat requests. The inflaters and
 * decode buffers persist across rectangles, and resize must run before any Tight or cached-tile
 * rectangle because it allocates them.
 */
package nn.pp.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
* Base class for renderers that use 256 colors or less.
*/
public abstract class ByteColorRFBRenderer extends RfbRenderer
{
	/**
	 * colorMap and rgbMap hold the same 256 colours, indexed by the 8-bit pixel value: as Color
	 * objects for fills and as packed ints for pixel arrays.
	 */
	private Color[] colorMap;
	private int[] rgbMap;
	/**
	 * Fixed palettes chosen by Tight palette modes and cached-tile depths; palette256 is the very
	 * array rgbMap refers to.
	 */
	private int[] palette2;
	private int[] palette4;
	private int[] palette16Gray;
	private int[] palette16;
	private int[] palette256;

	static final int TILE_WIDTH = 16;
	static final int TILE_HEIGHT = 16;
	/**
	 * offscreenImage shows tilePixels through tileSource. Raw tiles go from tileBytes into
	 * tilePixels with a row stride of TILE_WIDTH.
	 */
	private Image offscreenImage;
	private MemoryImageSource tileSource;
	private int[] tilePixels;
	private byte[] tileBytes;

	static final int BUFFER_SLOTS=512;

	/**
	 * Four zlib streams, created lazily and kept across rectangles so each stream continues; a
	 * reset bit in a Tight control byte ends one and drops it.
	 */
	Inflater[] inflaters;
	Image frameImage=null;
	MemoryImageSource frameSource;

	/**
	 * framePixels has one ARGB int per frame pixel and backs frameImage. decodeBuffer receives
	 * decoded indices, and scratchBuffer is reordering space for tile mode 8; both hold 65536
	 * bytes.
	 */
	int[] framePixels=null;
	byte[] decodeBuffer=null;
	byte[] scratchBuffer=null;
	
	/**
	 * One TileBuffer per whole 16x16 screen tile in row-major order, or null while the cache is
	 * off.
	 */
	public TileBuffer[] tiles;

	public abstract void setHintsEnabled(boolean enabled);
	public abstract void paint(Graphics graphics, boolean hiQuality, Dimension size);
	public abstract void markDirty();
	public abstract void fillFrame() throws IOException;

	/**
	* Constructs a renderer that draws 256-color images
	* created by the specified component.
	*
	* @param component Component that creates the images.
	*/
	public ByteColorRFBRenderer(Component component) 
	{
		super(component);
		
		colorMap=new Color[256];
		rgbMap=new int[256];
		// rgbMap must exist before initPalettes aliases it as palette256; a later setColorMax
		// writes into that same array, so palette256 follows it.
		setColorMax(7,7,3);

		tilePixels=new int[TILE_WIDTH*TILE_HEIGHT];
		tileBytes=new byte[TILE_WIDTH*TILE_HEIGHT];
		tileSource=new MemoryImageSource(TILE_WIDTH,TILE_HEIGHT,tilePixels,0,TILE_WIDTH);
		// An animated source with partial updates lets newPixels(0,0,w,h) push only the touched
		// corner of the tile to offscreenImage.
		tileSource.setAnimated(true);
		tileSource.setFullBufferUpdates(false);
		offscreenImage=component.createImage(tileSource);

		initPalettes();
	}

	/**
	* Rebuilds the 8-bit colour map from the colour maxima, red in the
	* low bits; 7, 7, 3 gives the masks 7, 56 and 192.
	*/
	public void setColorMax(int redMax, int greenMax, int blueMax)
	{
		// Each shift is the summed bit count of the lower maxima, which equals the field width
		// only when every maximum is one less than a power of two.
		int greenShift=Integer.bitCount(redMax);
		int blueShift=greenShift+Integer.bitCount(greenMax);
		DirectColorModel paletteGen=new DirectColorModel(8,redMax,greenMax<<greenShift,blueMax<<blueShift);

		for(int i=0;i<256;i++) 
		{
			// getRGB scales each field up to 8 bits and returns opaque ARGB.
			int col=paletteGen.getRGB(i);
			colorMap[i]=new Color(col);
			rgbMap[i]=col;
		}
	}

	/**
	 * The maxima 7,7,3 with shifts 0,3,6 match the constructor's setColorMax(7,7,3), so each
	 * received byte indexes colorMap and rgbMap directly.
	 */
	public void sendPixelFormat() throws IOException
	{
		client.sendSetPixelFormat(
			client.profile.bitsPerPixel,
			8,false,true,
			7,7,3,
			0,3,6);
	}

	public void resize(Dimension size) 
	{
		super.resize(size);
		this.size = size;
		// On its first call allocateFrame also creates the inflaters and decode buffers, so
		// decoding Tight or cached tiles before any resize would use null arrays.
		allocateFrame(size);
	}

	public final void drawRaw(int x, int y, int width, int height) throws IOException 
	{
		// The bound keeps width*height within the 256 bytes of tileBytes.
		if(width < 0 || height < 0 || width > TILE_WIDTH || height > TILE_HEIGHT)
			throw new IOException("Incorrect raw tile size: " + width + "x" + height);
		// Pixels arrive packed, width bytes per row, and mapBytesToPixels spreads them onto rows
		// TILE_WIDTH apart.
		client.reader.readFully(tileBytes,0,width*height);
		mapBytesToPixels(tilePixels,tileBytes,0,width,height,TILE_WIDTH);
		tileSource.newPixels(0,0,width,height);

		// For a partial tile only the top-left width x height corner of offscreenImage is current,
		// so that source region is drawn unscaled inside a clip, and the clip is then reset to the
		// whole size.
		if(height<TILE_HEIGHT||width<TILE_WIDTH) 
		{
			graphics.setClip(x, y, width, height);
			graphics.drawImage(offscreenImage,x,y,x+width,y+height,0,0,width,height, null);
			graphics.setClip(0, 0, size.width, size.height);
		}
		else graphics.drawImage(offscreenImage,x,y,null);
	}

	public final void drawCopyRect(int x1, int y1, int x2, int y2,
		int width, int height) throws IOException 
	{
		// copyArea takes the offset from source to destination: a move from (10,20) to (30,5)
		// passes dx 20 and dy -15.
		graphics.copyArea(x1,y1,width,height, x2 - x1, y2 - y1);
	}

	public final void drawHextile(int x, int y, int width, int height) throws
	IOException 
	{
		// Declared outside the tile loops so that a tile omitting background or foreground reuses
		// the value from the previous tile.
		int background = 0;
		int sx,sy,sw,sh;
		int subencoding;
		int foreground = 0;
		int subrectCount;
		int j;
		// Counts the bytes this method reads itself; the total goes to reader.advance once, after
		// every tile.
		int consumed = 0;
		checkRect(x, y, width, height);
		RfbClient cl = client;
		Graphics g = graphics;
		for (int tmpY = y; tmpY < y + height; tmpY += TILE_HEIGHT) 
		{
			for (int tmpX = x; tmpX < x + width; tmpX += TILE_WIDTH) 
			{
				int tileWidth = TILE_WIDTH;
				int tileHeight = TILE_HEIGHT;
				// Tiles in the right column and bottom row shrink to what remains: x=0 with width
				// 40 gives widths 16, 16 and 8.
				if ((x + width) - tmpX < tileWidth)
					tileWidth = (x + width) - tmpX;
				if ((y + height) - tmpY < tileHeight)
					tileHeight = (y + height) - tmpY;
				subencoding = cl.reader.read();
				consumed++;
				// Subencoding bits: 1 raw, 2 background follows, 4 foreground follows, 8
				// subrectangle count follows, 16 each subrectangle carries its own colour.
				if ((subencoding & 1) != 0) 
				{
					drawRaw(tmpX, tmpY, tileWidth, tileHeight);
				} 
				else 
				{
					if ((subencoding & 2) != 0) 
					{
						background = cl.reader.read();
						consumed++;
					}
					g.setColor(colorMap[background]);
					// The whole tile is filled with the background even when no subrectangles
					// follow.
					g.fillRect(tmpX, tmpY, tileWidth, tileHeight);
					if ((subencoding & 4) != 0) 
					{
						foreground = cl.reader.read();
						consumed++;
					}
					if ((subencoding & 8) != 0) 
					{
						subrectCount = cl.reader.read();
						consumed++;
						// Subrectangle coordinates are relative to the tile, so the origin moves
						// to the tile corner and is moved back after the subrectangles.
						g.translate(tmpX, tmpY);
						if ((subencoding & 16) != 0) 
						{
							for (j = 0; j < subrectCount; j++) 
							{
								foreground = cl.reader.read();
								int readData = cl.reader.read();
								// Position and size are packed as nibbles, size stored minus one:
								// bytes 0x23 then 0x41 give a 5x2 rectangle at (2,3) inside the
								// tile.
								sx = readData >> 4;
								sy = readData & 15;
								readData = cl.reader.read();
								sw = (readData >> 4) + 1;
								sh = (readData & 15) + 1;
								g.setColor(colorMap[foreground]);
								g.fillRect(sx, sy, sw, sh);
							}
							// Three bytes per subrectangle here: colour, position, size.
							consumed += subrectCount * 3;
						} 
						else 
						{
							g.setColor(colorMap[foreground]);
							for (j = 0; j < subrectCount; j++) 
							{
								int readData = cl.reader.read();
								sx = readData >> 4;
								sy = readData & 15;
								readData = cl.reader.read();
								sw = (readData >> 4) + 1;
								sh = (readData & 15) + 1;
								g.fillRect(sx, sy, sw, sh);
							}
							// Two bytes per subrectangle when they share the foreground.
							consumed += subrectCount * 2;
						}
						g.translate(-tmpX, -tmpY);
					}
				}
			}
		}
		cl.reader.advance(consumed);
	}

	public final void drawTight(int x, int y, int width, int height) throws IOException
	{
		decodeTightData(x, y, width, height, null, 0, 0, 0);
	} 
	
	public final void drawCachedTiles(int x, int y, int width, int height) throws
	IOException {
	// Bits 4-5 pick one of four inflaters, and bits 6-7 give the tile mode as 0, 4, 8 or 12. The
	// low nibble sets pixels per byte and the packed type fillIndexedRect uses: 0x62 means
	// inflater 2, mode 4, 4 pixels per byte, type 11.
	int type = client.reader.read();
	RfbClient cl=client;
	int pixelsPerByte, tightType;
	int inflaterIndex = (type >> 4) & 0x03;
	int tileMode = (type >> 4) & 0x0c;
	int coded_bpp = type & 0x0f;
	int tileSize = TILE_WIDTH;
	switch (coded_bpp) {
		case 1:
			pixelsPerByte = 8;
			tightType = 10;
			break;
		case 2:
			pixelsPerByte = 4;
			tightType = 11;
			break;
		case 3:
			pixelsPerByte = 2;
			tightType =12;
			break;
		case 4:
			pixelsPerByte = 2;
			tightType = 13;
			break;
		case 8:
			pixelsPerByte = 1;
			tightType = 0;
			break;
		default:
			// Any other depth returns having read only the type byte.
			return;
	}
	checkRect(x, y, width, height);
	// Rows are padded to whole bytes, so width 10 at 4 pixels per byte needs 3 bytes per row; the
	// long cast keeps the product from overflowing.
	if((long)((width + pixelsPerByte - 1) / pixelsPerByte) * height > decodeBuffer.length)
		throw new IOException("Incorrect rectangle size: " + width + "x" + height);
	int skipPixels;
	
	if(y % tileSize != 0)
	{
		skipPixels = (y/tileSize + 1) * tileSize - y;
	}
	else skipPixels = 0;
	
	int alignedHeight;
	if( (y + height) % tileSize != 0)
	{
		// Ends at the last tile boundary inside the rectangle: y=10 and height 40 give 48-10 = 38.
		alignedHeight = (y + height)/tileSize * tileSize - y;
	}
	else alignedHeight = height;
	// One flag byte per whole tile: with width 64 and alignedHeight 38 that is 4 * 2 = 8 flags,
	// covering only the tile rows 16-32 and 32-48.
	int dataSize = width/tileSize*(alignedHeight/tileSize);

	byte[] data = new byte[dataSize];
	
	// Flag blocks under 12 bytes arrive uncompressed.
	if (dataSize < 12)
		cl.reader.readFully(data, 0, dataSize);
	else 
	{
		int compressedLength = cl.readCompactLength();
		cl.reader.skipBytes(dataSize - compressedLength);
		byte[] compressed = new byte[compressedLength];
		cl.reader.readFully(compressed, 0, compressedLength);
		if (inflaters[inflaterIndex] == null)
			inflaters[inflaterIndex] = new Inflater();
		Inflater inflater = inflaters[inflaterIndex];
		inflater.setInput(compressed, 0, compressedLength);
		try 
		{
			inflater.inflate(data, 0, dataSize);
		} 
		catch (DataFormatException e) 
		{
			throw new IOException(e.toString());
		}
	}

	// In mode 0 no pixel stream follows the flags, and fillIndexedRect renders whatever
	// applyTileCache leaves in decodeBuffer. Other modes read a Tight rectangle, which applies the
	// cache after inflating.
	if(tileMode == 0)
	{
		applyTileCache(x, y, width, height, data, tileMode, tileSize, pixelsPerByte);	
		fillIndexedRect(x, y, width, height, tightType);
		frameSource.newPixels(x, y, width, height);
		graphics.setClip(x, y, width, height);
		// The whole frameImage is drawn at the origin; the clip limits output to the rectangle,
		// and newPixels has already pushed just that region.
		graphics.drawImage(frameImage, 0, 0, null);
		graphics.setClip(0, 0, size.width, size.height);
	} 
	else
		decodeTightData(x, y, width, height, data, tileMode, tileSize, pixelsPerByte);
}

	/**
	 * A null tileFlags means a plain Tight rectangle; otherwise the flags, mode and depth from
	 * drawCachedTiles are passed on to applyTileCache.
	 */
	public final void decodeTightData(int x, int y, int width, int height, byte[] tileFlags, int tileMode, int tileSize, int pixelsPerByte) throws IOException
	{
		checkRect(x, y, width, height);
		RfbClient cl = client;
		// consumedBytes starts at 1 for the control byte and counts every header and palette byte
		// read here; the total goes to reader.advance.
		int consumedBytes = 1, i, j, compressedLength;
		int rowBytes;
		int uncompressedSize, filter = 0, colorCount = 0, control = 0, packed;
		final int[] tightPalette = new int[2];
		
		control = cl.reader.read();
		// Each of the low four bits ends and drops one inflater, bit 0 for stream 0; afterwards
		// control holds the upper nibble. For example 0x95 resets streams 0 and 2 and leaves 9.
		for(i = 0; i < 4; i++)
		{
			if( (control & 0x01) != 0 && inflaters[i] != null)
			{
				inflaters[i].end();
				inflaters[i] = null;
			}
			control >>= 1;
		}
		
		if(control > 0xf)
			throw new IOException("Incorrect tight subencoding: " + 
				control);
				
		// 8 fills with one palette256 colour and 15 fills from a small palette; every other value
		// carries pixel data.
		if(control != 8 && 
			control != 15)
		{
			rowBytes = width;
			
			// True only for 4 to 7, where bit 2 is set and bit 3 clear, which means an explicit
			// filter byte follows.
			if( (control | 3) == 7)
			{
				filter = cl.reader.read();
				consumedBytes++;
				
				// The low nibble is the filter id (0 copy, 1 palette); the high nibble picks the
				// fixed palette that the two entries index.
				int tightFilter = filter & 0xf;
				int tightPaletteMode = (filter >> 4) & 0xf;

				if(tightFilter == 1)
				{
					colorCount = cl.reader.read() + 1;
					consumedBytes++;
					
					if(colorCount == 2)
					{
						// Modes 1-4 pack both indices into one byte, high part first: mode 4 with
						// 0x3E gives palette16[3] and palette16[14]. Any other mode reads two full
						// bytes indexing palette256.
						switch(tightPaletteMode)
						{
							case 4:
								packed = cl.reader.read();
								consumedBytes++;
								tightPalette[0] = palette16[packed >> 4];
								tightPalette[1] = palette16[packed & 15];											break;
							case 3:
								packed = cl.reader.read();
								consumedBytes++;
								tightPalette[0] = palette16Gray[packed >> 4];
								tightPalette[1] = palette16Gray[packed & 15];											break;
							case 2:
								packed = cl.reader.read();
								consumedBytes++;
								tightPalette[0] = palette4[packed >> 2];
								tightPalette[1] = palette4[packed & 3];											break;
							case 1:
								packed = cl.reader.read();
								consumedBytes++;
								tightPalette[0] = palette2[packed >> 1];
								tightPalette[1] = palette2[packed & 1];											break;
							default:
								tightPalette[0] = paletteEntry(palette256, cl.reader.read());
								tightPalette[1] = paletteEntry(palette256, cl.reader.read());
								consumedBytes += 2;
								break;
						}
						// Two colours mean one bit per pixel, with each row padded to a byte.
						rowBytes = (width + 7) / 8;
					}
					else
						throw new IOException("Incorrect tight palette size: " + colorCount);
				}
				else if(tightFilter != 0)
					throw new IOException("Incorrect tight filter id: " + tightFilter);
			} 
			else 
			{
				// 11 packs four pixels per byte, 12 and 13 pack two, and 10 packs eight; any other
				// value keeps one byte per pixel.
				switch (control) 
				{
				case 11:
					rowBytes = (width + 3) / 4;
					break;
				case 13:
				case 12:
					rowBytes = (width + 1) / 2;
					break;
				case 10:
					rowBytes = (width + 7) / 8;
				}
			}

			uncompressedSize = rowBytes * height;

			// The two-colour path inflates into its own array, so only the other paths are checked
			// against decodeBuffer.
			if (colorCount != 2 && uncompressedSize > decodeBuffer.length)
				throw new IOException("Incorrect tight data size: " + uncompressedSize);

			if (uncompressedSize < 12) 
			{
				if (colorCount == 2) 
				{
					byte[] raw = new byte[uncompressedSize];
					cl.reader.readFully(raw, 0, uncompressedSize);
					fillPalettedRect(x, y, width, height, raw, tightPalette);
				} 
				else 
				{
					cl.reader.readFully(decodeBuffer, 0, uncompressedSize);
					fillIndexedRect(x, y, width, height, control);
				}
			}
			else 
			{
				compressedLength = cl.readCompactLength();
				cl.reader.skipBytes(uncompressedSize - compressedLength);
				byte[] compressed = new byte[compressedLength];
				cl.reader.readFully(compressed, 0, compressedLength);

				// Values 10 to 13 have bit 8 set and all use stream 0; the rest take the low two
				// bits as the stream number.
				if ((control & 8) != 0) 
					j = 0;
				else 
					j = control & 0x03;
					
				if (inflaters[j] == null)
					inflaters[j] = new Inflater();
				Inflater inflater = inflaters[j];
				inflater.setInput(compressed, 0, compressedLength);
				try 
				{
					if (colorCount == 2) 
					{
						byte[] output = new byte[uncompressedSize];
						inflater.inflate(output, 0, uncompressedSize);
						fillPalettedRect(x, y, width, height, output, tightPalette);
					} 
					else 
					{
						inflater.inflate(decodeBuffer, 0, uncompressedSize);
						// The cache step runs after inflating and before mapping, so
						// fillIndexedRect sees the indices as applyTileCache leaves them.
						if (tileFlags != null)
							applyTileCache(x, y, width, height, tileFlags, tileMode, tileSize, pixelsPerByte);
						fillIndexedRect(x, y, width, height, control);
					}
				} 
				catch (DataFormatException e) 
				{
					throw new IOException(e.toString());
				}
			}
			frameSource.newPixels(x, y, width, height);
			graphics.setClip(x, y, width, height);
			graphics.drawImage(frameImage, 0, 0, null);
			graphics.setClip(0, 0, size.width, size.height);
			cl.reader.advance(consumedBytes);
		} 
		else 
		{
			if (control == 8)
			{
				int colorIndex = cl.reader.read();
				// The index must fall within the 256 entries of colorMap.
				if (colorIndex < 0 || colorIndex >= colorMap.length)
					throw new IOException("Incorrect palette index: " + colorIndex);
				graphics.setColor(colorMap[colorIndex]);
				consumedBytes++;
			}
			else 
			{
				int fillColor = 0;
				// A mode byte then an index byte, both counted by the += 2 below; an unknown mode
				// leaves fillColor 0, which new Color renders black.
				switch (cl.reader.read()) 
				{
				case 1:
					fillColor = paletteEntry(palette2, cl.reader.read());
					break;
				case 2:
					fillColor = paletteEntry(palette4, cl.reader.read());
					break;
				case 3:
					fillColor = paletteEntry(palette16Gray, cl.reader.read());
					break;
				case 4:
					fillColor = paletteEntry(palette16, cl.reader.read());
					break;
				}
				graphics.setColor(new Color(fillColor));
				consumedBytes += 2;
			}

			graphics.fillRect(x, y, width, height);
			cl.reader.advance(consumedBytes);
		}
	}

	/**
	* Moves tile data between the decode buffer and the tile cache,
	* as selected by the per-tile flags.
	*/
	public void applyTileCache(int rectX, int rectY, int width, int height, byte[] tileFlags, int tileMode, int tileSize, int pixelsPerByte)
	{
		int readOffset = 0;
		int i, j, k;
		int tileFrom;
		int tileEnd;
				
		// Both are rows relative to rectY: tileFrom is the first tile boundary and tileEnd the
		// last. rectY=10 with height 40 gives 6 and 38.
		if(rectY % tileSize != 0)
			tileFrom = (rectY/tileSize + 1) * tileSize - rectY;
		else
			tileFrom = 0;
				
		if( (rectY + height) % tileSize != 0)
			tileEnd = (rectY + height)/tileSize * tileSize - rectY;
		else
			tileEnd = height;

		// Mode 8: decodeBuffer holds the partial edge rows and, in order, data only for tiles
		// whose flag has bit 7 clear. The full raster is rebuilt in scratchBuffer and copied back.
		if(tileMode == 8)
		{
			byte[] originalBuffer = decodeBuffer;

			byte[] tempBuffer = scratchBuffer;
			
			if(tileFrom != 0)
			{
				// Rows above the first tile boundary pass through unchanged; byte counts are pixel
				// counts divided by pixelsPerByte.
				System.arraycopy(originalBuffer, 0, tempBuffer, 0, tileFrom * width/pixelsPerByte);
				readOffset += tileFrom * width/pixelsPerByte;
			}
						
			for(i = tileFrom; i < tileEnd; i += tileSize)
			{
				for(j = 0; j < tileSize; j++)
				{
					for(k = 0; k < width; k += tileSize)
					{	
						// Flags are row-major over whole tiles, and i/tileSize is the tile row
						// because tileFrom is below tileSize. The low seven bits go to the
						// TileBuffer as a slot, and bit 7 decides whether stream data is consumed.
						int readData = tileFlags[i/tileSize * (width/tileSize) + k/tileSize];
							
						if( (readData & 0x80) == 0)
						{
							// The screen tile index uses size.width/tileSize tiles per row:
							// rectX=32, rectY=0, i=16, k=16 on a 1024-wide screen gives 1*64+3 =
							// 67. A tile row is tileSize/pixelsPerByte bytes, such as 4 at 4
							// pixels per byte, found at j times that length.
							tiles[(rectY + i)/tileSize * (size.width/tileSize) + (rectX + k)/tileSize].copyOut((readData & 0x7f) ,j * (tileSize/pixelsPerByte), (tileSize/pixelsPerByte), originalBuffer, readOffset);
							readOffset += (tileSize/pixelsPerByte);
						}
										
						// Raster byte offset of row i+j, column k inside the rectangle's buffer.
						tiles[(rectY + i)/tileSize * (size.width/tileSize) + (rectX + k)/tileSize].copyIn((readData & 0x7f) ,j * (tileSize/pixelsPerByte),(tileSize/pixelsPerByte), tempBuffer, (( (i + j) * width + k)/pixelsPerByte) );
					}					
				}
			}
						
			if(tileEnd != height)
			{
				// Here i equals tileEnd, since tileEnd - tileFrom is a multiple of tileSize, so
				// the bottom partial rows land right after the last tile row.
				System.arraycopy(originalBuffer, readOffset, tempBuffer, i * width/pixelsPerByte, (height - tileEnd) * width/pixelsPerByte);
				readOffset += (height - tileEnd) * width/pixelsPerByte;
			}
			
			System.arraycopy(tempBuffer, 0, originalBuffer, 0, width * height/pixelsPerByte);
		}
		else if(tileMode == 4)
		{
			// Mode 4: every whole tile sits at its raster position in decodeBuffer, and copyOut is
			// called for each of its rows.
			byte[] originalBuffer = decodeBuffer;
			for(i = tileFrom; i < tileEnd; i += tileSize)
			{
				for(j = 0; j < width; j += tileSize)
				{
					int readData = tileFlags[i/tileSize * (width/tileSize) + j/tileSize];
						
					for(k = 0; k < tileSize; k++)							
						tiles[(rectY + i)/tileSize * (size.width/tileSize) + (rectX + j)/tileSize].copyOut((readData & 0x7f), k * (tileSize/pixelsPerByte), (tileSize/pixelsPerByte),originalBuffer, ((i + k)* width + j)/pixelsPerByte);
				}
			}
		}
		else 
		{
			// Modes 0 and 12 call copyIn for each row of every whole tile, at its raster offset in
			// decodeBuffer.
			byte[] originalBuffer = decodeBuffer;
			
			for(i = tileFrom; i < tileEnd; i += tileSize)
			{
				for(j = 0; j < width; j += tileSize)
				{

					int readData = tileFlags[i/tileSize * (width/tileSize) + j/tileSize];
																		
					for(k = 0; k < tileSize; k++)
						tiles[(rectY + i)/tileSize * (size.width/tileSize) + (rectX + j)/tileSize].copyIn((readData & 0x7f), k * (tileSize/pixelsPerByte), (tileSize/pixelsPerByte),originalBuffer, ((i + k)* width + j)/pixelsPerByte);
				}
			}
							
		}
	}

		public void releaseImages()
		{
			// offscreenImage always exists from the constructor; the other resources may not exist
			// yet and are checked.
			if(frameImage !=null)
				frameImage.flush();
			offscreenImage.flush();
			if(image!=null)
				image.flush();
			if(graphics!=null)
				graphics.dispose();
		}

	/**
	 * One bit per pixel, most significant bit leftmost, rows padded to a byte. Width 10 gives 2
	 * bytes per row: 8 pixels from the first byte and bits 7 and 6 of the second.
	 */
	private final void fillPalettedRect(int x, int y, int width, int height,
		byte[] data, int[] palette) throws IOException {
		int[] pixels=framePixels;
		int p=y*client.framebufferWidth+x;
		int s=0;
		int bytesInRow=(width+7)/8;

		for(int i=0;i<height;i++) {
			int j,m;
			int rowStart=i*bytesInRow;
			for(j=0;j<width/8;j++) {
				int d=data[rowStart+j]&0xFF;
				for(m=7;m>=0;m--)
					pixels[p++]=palette[(d>>m)&1];
			}
			// When width%8 is 0 the bound is 8, so the loop ends before reading a byte.
			for(m=7;m>=8-width%8;m--) {
				int d=data[rowStart+j]&0xFF;
				pixels[p++]=palette[(d>>m)&1];
			}
			p+=client.framebufferWidth-width;
		}
	}

	/**
	 * The type picks the layout: 10 is 1 bit per pixel through palette2, 11 is 2 bits through
	 * palette4, 12 and 13 are 4 bits through palette16Gray and palette16, and anything else is one
	 * byte per pixel through palette256. s runs on across rows because each row is byte-padded.
	 */
	private final void fillIndexedRect(int x, int y, int width, int height,
		int tightType) throws IOException {
		int stride=client.framebufferWidth;
		int p=y*stride+x;
		int s=0;
		byte[] data=decodeBuffer;
		int[] pixels=framePixels;

		switch(tightType) {
			default: {
				int[] palette=palette256;
				for(int i=0;i<height;i++) {
					for(int j=0;j<width;j++)
						pixels[p++]=palette[data[s++]&0xFF];
					p+=stride-width;
				}
				break;
			}
			case 10: {
				int[] palette=palette2;
				int fullBytesInRow=width/8;
				int restBits=width%8;
				int i,j,m;
				for(i=0;i<height;i++) {
					for(j=0;j<fullBytesInRow;j++) {
						// The byte is signed, but each shifted value is masked, so sign extension
						// never reaches the index.
						byte d=data[s++];
						for(m=7;m>=0;m--)
							pixels[p++]=palette[(d>>m)&1];
					}
					if(restBits!=0) {
						byte d=data[s++];
						for(m=7;m>=8-restBits;m--)
							pixels[p++]=palette[(d>>m)&1];
					}
					p+=stride-width;
				}
				break;
			}
			case 12:
			case 13: {
				int[] palette;
				if(tightType==13)
					palette=palette16;
				else
					palette=palette16Gray;
				int fullBytesInRow=width/2;
				int restPixels=width%2;
				int i,j;
				for(i=0;i<height;i++) {
					for(j=0;j<fullBytesInRow;j++) {
						byte d=data[s++];
						pixels[p++]=palette[(d>>4)&0x0F];
						pixels[p++]=palette[d&0x0F];
					}
					if(restPixels!=0) {
						byte d=data[s++];
						pixels[p++]=palette[(d>>4)&0x0F];
					}
					p+=stride-width;
				}
				break;
			}
			case 11: {
				int[] palette;
				palette=palette4;
				int fullBytesInRow=width/4;
				int restBits=width%4;
				int i,j,m;
				for(i=0;i<height;i++) {
					for(j=0;j<fullBytesInRow;j++) {
						byte d=data[s++];
						for(m=6;m>=0;m-=2)
							pixels[p++]=palette[(d>>m)&3];
					}
					if(restBits!=0) {
						byte d=data[s++];
						// For the last partial byte, width%4 = 3 gives m = 6, 4 and 2.
						for(m=6;m>=8-2*restBits;m-=2)
							pixels[p++]=palette[(d>>m)&3];
					}
					p+=stride-width;
				}
				break;
			}
		}
	}

	private void checkRect(int x, int y, int width, int height) throws IOException
	{
		// Subtracting from the framebuffer size instead of adding to x keeps a huge width from
		// overflowing past the check.
		if(x < 0 || y < 0 || width < 0 || height < 0
			|| width > client.framebufferWidth - x
			|| height > client.framebufferHeight - y)
			throw new IOException("Incorrect rectangle: " + x + "," + y + " " + width + "x" + height);
	}

	private int paletteEntry(int[] palette, int index) throws IOException
	{
		// Turns an out-of-range index from the stream into an IOException instead of an array
		// bounds error.
		if(index < 0 || index >= palette.length)
			throw new IOException("Incorrect palette index: " + index);
		return palette[index];
	}

	private void allocateFrame(Dimension size)
	{
		// Runs once, so inflaters and decode buffers survive resizes and streams continue; only
		// the frame pixels and image are rebuilt.
		if(inflaters==null) 
		{
			inflaters=new Inflater[4];
			decodeBuffer=new byte[65536];
			scratchBuffer=new byte[65536];
		}
		if(frameImage!=null)
			frameImage.flush();
		framePixels=new int[size.width*size.height];
		frameSource=new MemoryImageSource(size.width,size.height,framePixels,0,size.width);
		frameSource.setAnimated(true);
		frameSource.setFullBufferUpdates(false);
		frameImage=component.createImage(frameSource);
	}

		private final void mapBytesToPixels(int[] pixels, byte[] data, int s, int w, int
h, int stride) {
		// s is the start index in pixels; data is always read from index 0.
		int p = s;
		int firstPixel = 0;
		for(int i = 0; i < h; i++)
		{
			for(int j = 0; j < w; j++)
			{
				pixels[p++] = rgbMap[0xFF & data[firstPixel++]];
			}
			p += stride - w;
		}
	}

	private final void initPalettes() {
		palette2=new int[2];
		palette4=new int[4];
		palette16Gray=new int[16];
		palette16=new int[16];
		palette256=rgbMap;

		palette2[0]=new Color(0,0,0).getRGB();
		palette2[1]=new Color(255,255,255).getRGB();

		palette4[0]=new Color(0,0,0).getRGB();
		palette4[1]=new Color(128,128,128).getRGB();
		palette4[2]=new Color(192,192,192).getRGB();
		palette4[3]=new Color(255,255,255).getRGB();

		palette16Gray[0]=new Color(0,0,0).getRGB();
		palette16Gray[1]=new Color(33,33,33).getRGB();
		palette16Gray[2]=new Color(50,50,50).getRGB();
		palette16Gray[3]=new Color(67,67,67).getRGB();
		palette16Gray[4]=new Color(92,92,92).getRGB();
		palette16Gray[5]=new Color(105,105,105).getRGB();
		palette16Gray[6]=new Color(117,117,117).getRGB();
		palette16Gray[7]=new Color(134,134,134).getRGB();
		palette16Gray[8]=new Color(151,151,151).getRGB();
		palette16Gray[9]=new Color(163,163,163).getRGB();
		palette16Gray[10]=new Color(178,178,178).getRGB();
		palette16Gray[11]=new Color(193,193,193).getRGB();
		palette16Gray[12]=new Color(209,209,209).getRGB();
		palette16Gray[13]=new Color(226,226,226).getRGB();
		palette16Gray[14]=new Color(79,79,79).getRGB();
		palette16Gray[15]=new Color(255,255,255).getRGB();

		palette16[0]=new Color(0,0,0).getRGB();
		palette16[1]=new Color(128,0,0).getRGB();
		palette16[2]=new Color(255,0,0).getRGB();
		palette16[3]=new Color(0,128,0).getRGB();
		palette16[4]=new Color(128,128,0).getRGB();
		palette16[5]=new Color(255,255,0).getRGB();
		palette16[6]=new Color(0,255,0).getRGB();
		palette16[7]=new Color(0,0,128).getRGB();
		palette16[8]=new Color(128,0,128).getRGB();
		palette16[9]=new Color(0,128,128).getRGB();
		palette16[10]=new Color(128,128,128).getRGB();
		palette16[11]=new Color(192,192,192).getRGB();
		palette16[12]=new Color(255,0,255).getRGB();
		palette16[13]=new Color(0,255,255).getRGB();
		palette16[14]=new Color(255,255,255).getRGB();
		palette16[15]=new Color(0,0,255).getRGB();
	}

	public void reallocateTiles()
	{
		if(client.profile.tileCache) 
		{
			// Only when the profile enables the tile cache; the old set is dropped first and
			// rebuilt at the current framebuffer size.
			if( tiles != null)
			{
				releaseTiles();
				System.gc();
			}
			allocateTiles();
		}
	}
	
	public void setTileCacheEnabled(boolean enabled)
	{
		if(enabled)
		{
			// Nothing changes when the cache is already in the requested state.
			if( tiles == null)
				allocateTiles();
		}
		else
		{
			if(tiles != null)
				releaseTiles();
		}
	}
	
	public void allocateTiles()
	{
		// Integer division gives partial edge tiles no buffer: a 1024x768 framebuffer gets 64*48 =
		// 3072.
		int numHTiles = client.framebufferWidth/TILE_WIDTH;
		int numVTiles = client.framebufferHeight/TILE_HEIGHT;
		
		tiles = new TileBuffer[numHTiles * numVTiles];
				
		for(int i = 0; i < tiles.length; i++)
		{
			tiles[i] = new TileBuffer(8, TILE_WIDTH * TILE_HEIGHT);
		}
	}	
	
	public void releaseTiles()
	{
		tiles = null;
	}

}
