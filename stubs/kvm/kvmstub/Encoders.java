/*
 * Stand-in for the KVM device's server, used for running and testing the console.
 * Encoders: the rectangle encodings of one connection, written the way the console's
 * decoders (ByteColorRFBRenderer) read them: raw 0, CopyRect 1, tiles 5, tight 7 and
 * cached tiles 9.
 */
package kvmstub;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Builds framebuffer updates for one connection. It keeps what must match the client across
 * updates: the four zlib streams and a mirror of the client's tile cache (8 slots per 16 x 16
 * tile position).
 */
class Encoders {
	static final int TILE = 16;
	static final int SLOTS = 8;
	/** largest uncompressed rectangle the client's decode buffer takes */
	static final int MAX_DATA = 65536;
	static final int MAX_RUN = 2048;

	static final int[] PALETTE2 = {0x000000, 0xffffff};
	static final int[] PALETTE4 = {0x000000, 0x808080, 0xc0c0c0, 0xffffff};
	static final int[] GRAY16 = gray(new int[] {0, 33, 50, 67, 92, 105, 117, 134, 151, 163, 178, 193, 209, 226, 79, 255});
	static final int[] PALETTE16 = {
		0x000000, 0x800000, 0xff0000, 0x008000, 0x808000, 0xffff00, 0x00ff00, 0x000080,
		0x800080, 0x008080, 0x808080, 0xc0c0c0, 0xff00ff, 0x00ffff, 0xffffff, 0x0000ff
	};

	private int bpp = 8;
	private int level = Deflater.DEFAULT_COMPRESSION;
	private Deflater[] deflaters = new Deflater[4];
	private boolean streamsReset;

	private byte[][][] slots;
	private int[] nextSlot;
	private int tilesPerRow;

	private int width;
	private int height;
	private int[] index8;
	private int[] codes;
	private ByteArrayOutputStream buffer;
	private DataOutputStream out;
	int rects;

	private static int[] gray(int[] levels) {
		int[] rgb = new int[levels.length];
		for (int i = 0; i < levels.length; i++)
			rgb[i] = levels[i] * 0x010101;
		return rgb;
	}

	/** the BGR233 index of the client's 8-bit colour model */
	static int index8(int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		return (r >> 5) | ((g >> 5) << 3) | ((b >> 6) << 6);
	}

	/** the palette of a bpp code, null for 8 */
	static int[] palette(int bpp) {
		switch (bpp) {
		case 1: return PALETTE2;
		case 2: return PALETTE4;
		case 3: return GRAY16;
		case 4: return PALETTE16;
		default: return null;
		}
	}

	static int nearest(int[] palette, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int best = 0, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int dr = r - ((palette[i] >> 16) & 0xff), dg = g - ((palette[i] >> 8) & 0xff), db = b - (palette[i] & 0xff);
			int dist = dr * dr + dg * dg + db * db;
			if (dist < bestDist) {
				best = i;
				bestDist = dist;
			}
		}
		return best;
	}

	/** the bpp code of SetPixelFormat: 1, 2, 3, 4 or 8 */
	void setBpp(int bpp) {
		this.bpp = bpp;
	}

	void setLevel(int level) {
		this.level = level;
		for (Deflater d : deflaters)
			if (d != null)
				d.setLevel(level);
	}

	/** the client's tile cache is new (new encodings, new size): nothing in it is known */
	void resetCache() {
		slots = null;
	}

	/** starts an update of the picture rgb (width x height, row by row) */
	void begin(int[] rgb, int width, int height) {
		this.width = width;
		this.height = height;
		int[] palette = palette(bpp);
		index8 = new int[rgb.length];
		codes = new int[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			index8[i] = index8(rgb[i]);
			codes[i] = palette == null ? index8[i] : nearest(palette, rgb[i]);
		}
		if (slots == null || tilesPerRow != width / TILE || slots.length != (width / TILE) * (height / TILE)) {
			tilesPerRow = width / TILE;
			slots = new byte[tilesPerRow * (height / TILE)][SLOTS][];
			nextSlot = new int[slots.length];
		}
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
		rects = 0;
	}

	/** the message: type 0, pad, rectangle count, the rectangles */
	byte[] end() throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(msg);
		m.writeByte(0);
		m.writeByte(0);
		m.writeShort(rects);
		buffer.writeTo(msg);
		return msg.toByteArray();
	}

	private void header(int x, int y, int w, int h, int encoding) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(encoding);
		rects++;
	}

	void copyRect(int srcX, int srcY, Rectangle dest) throws IOException {
		header(dest.x, dest.y, dest.width, dest.height, 1);
		out.writeShort(srcX);
		out.writeShort(srcY);
	}

	/** adds the area r (inside the picture) in the given encoding: 0, 5, 7 or 9 */
	void area(Rectangle r, int encoding) throws IOException {
		switch (encoding) {
		case 5:
			tiles(r.x, r.y, r.width, r.height);
			break;
		case 7:
			resetStreams(r);
			tight(r.x, r.y, r.width, r.height);
			break;
		case 9:
			resetStreams(r);
			cached(r);
			break;
		default:
			raw(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * The client's inflaters live as long as its renderer, so the first tight data of a
	 * connection starts with a one-pixel solid rectangle whose control byte resets all four.
	 */
	private void resetStreams(Rectangle r) throws IOException {
		if (streamsReset)
			return;
		streamsReset = true;
		deflaters = new Deflater[4];
		solid(r.x, r.y, 1, 1, codes[r.y * width + r.x], 0x0f);
	}

	// ---- 0: raw, at most 16 x 16, one 8-bit index per pixel

	private void raw(int x, int y, int w, int h) throws IOException {
		for (int ty = y; ty < y + h; ty += TILE) {
			int th = Math.min(TILE, y + h - ty);
			for (int tx = x; tx < x + w; tx += TILE) {
				int tw = Math.min(TILE, x + w - tx);
				header(tx, ty, tw, th, 0);
				writeIndexes(tx, ty, tw, th);
			}
		}
	}

	private void writeIndexes(int x, int y, int w, int h) throws IOException {
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				out.writeByte(index8[(y + j) * width + x + i]);
	}

	// ---- 5: per 16 x 16 tile a fill colour and subrectangles, or a raw tile

	private void tiles(int x, int y, int w, int h) throws IOException {
		header(x, y, w, h, 5);
		int fill = 0; // the client's fill colour at the start of a rectangle
		for (int ty = y; ty < y + h; ty += TILE) {
			int th = Math.min(TILE, y + h - ty);
			for (int tx = x; tx < x + w; tx += TILE) {
				int tw = Math.min(TILE, x + w - tx);
				fill = tile(tx, ty, tw, th, fill);
			}
		}
	}

	/** writes one tile, returns the fill colour the client has after it */
	private int tile(int x, int y, int w, int h, int fill) throws IOException {
		int[] t = new int[w * h];
		int[] count = new int[256];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				count[t[j * w + i] = index8[(y + j) * width + x + i]]++;
		int bg = 0;
		for (int c = 1; c < 256; c++)
			if (count[c] > count[bg])
				bg = c;
		boolean[] done = new boolean[w * h];
		ByteArrayOutputStream sub = new ByteArrayOutputStream();
		int n = 0;
		int first = -1;
		boolean oneColour = true;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = t[j * w + i];
				if (done[j * w + i] || c == bg)
					continue;
				int sw = 1, sh = 1;
				while (i + sw < w && t[j * w + i + sw] == c)
					sw++;
				grow:
				while (j + sh < h) {
					for (int k = 0; k < sw; k++)
						if (t[(j + sh) * w + i + k] != c)
							break grow;
					sh++;
				}
				for (int b = 0; b < sh; b++)
					Arrays.fill(done, (j + b) * w + i, (j + b) * w + i + sw, true);
				if (first < 0)
					first = c;
				else if (c != first)
					oneColour = false;
				sub.write(c);
				sub.write(i << 4 | j);
				sub.write((sw - 1) << 4 | (sh - 1));
				n++;
			}
		}
		int size = 1 + (bg != fill ? 1 : 0) + (n > 0 ? 1 + (oneColour ? 1 + 2 * n : 3 * n) : 0);
		if (n > 255 || size >= 1 + w * h) {
			out.writeByte(1);
			writeIndexes(x, y, w, h);
			return fill;
		}
		int subencoding = (bg != fill ? 2 : 0) | (n > 0 ? 8 | (oneColour ? 4 : 16) : 0);
		out.writeByte(subencoding);
		if (bg != fill)
			out.writeByte(bg);
		if (n > 0) {
			byte[] s = sub.toByteArray();
			if (oneColour)
				out.writeByte(first);
			out.writeByte(n);
			for (int k = 0; k < n; k++)
				out.write(s, k * 3 + (oneColour ? 1 : 0), oneColour ? 2 : 3);
		}
		return bg;
	}

	// ---- 7: tight rectangles, solid fills and packed pixels on zlib stream 0

	private void tight(int x, int y, int w, int h) throws IOException {
		for (int ty = y; ty < y + h; ty += TILE) {
			int th = Math.min(TILE, y + h - ty);
			int tx = x;
			while (tx < x + w) {
				int end = Math.min(tx + TILE, x + w);
				int colour = uniform(tx, ty, end - tx, th);
				if (colour >= 0) {
					while (end < x + w) {
						int next = Math.min(end + TILE, x + w);
						if (uniform(end, ty, next - end, th) != colour)
							break;
						end = next;
					}
					solid(tx, ty, end - tx, th, colour, 0);
				} else {
					while (end + TILE <= x + w && end - tx < MAX_RUN && uniform(end, ty, TILE, th) < 0)
						end += TILE;
					packed(tx, ty, end - tx, th);
				}
				tx = end;
			}
		}
	}

	/** the code all pixels of the area share, or -1 */
	private int uniform(int x, int y, int w, int h) {
		int c = codes[y * width + x];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				if (codes[(y + j) * width + x + i] != c)
					return -1;
		return c;
	}

	private void solid(int x, int y, int w, int h, int code, int reset) throws IOException {
		header(x, y, w, h, 7);
		if (bpp == 8) {
			out.writeByte(8 << 4 | reset);
		} else {
			out.writeByte(15 << 4 | reset);
			out.writeByte(bpp); // 1 palette2, 2 palette4, 3 gray16, 4 palette16
		}
		out.writeByte(code);
	}

	/** the tight type of the bpp code: 10 1-bit, 11 2-bit, 12 gray 4-bit, 13 4-bit, 0 8-bit */
	private int packedType() {
		switch (bpp) {
		case 1: return 10;
		case 2: return 11;
		case 3: return 12;
		case 4: return 13;
		default: return 0;
		}
	}

	private static int pixelsPerByte(int type) {
		switch (type) {
		case 10: return 8;
		case 11: return 4;
		case 12:
		case 13: return 2;
		default: return 1;
		}
	}

	private void packed(int x, int y, int w, int h) throws IOException {
		int type = packedType();
		byte[] data = pack(x, y, w, h, type);
		header(x, y, w, h, 7);
		out.writeByte(type << 4);
		if (data.length < 12)
			out.write(data);
		else
			compressed(0, data);
	}

	/** the pixels of an area, row by row, each row starting on a byte, first pixel in the high bits */
	private byte[] pack(int x, int y, int w, int h, int type) {
		int ppb = pixelsPerByte(type);
		int bits = 8 / ppb;
		int rowBytes = (w + ppb - 1) / ppb;
		int[] palette = palette(bpp);
		byte[] data = new byte[rowBytes * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int p = (y + j) * width + x + i;
				int v;
				if (type != 0)
					v = codes[p];
				else if (palette == null)
					v = index8[p];
				else
					v = index8(palette[codes[p]]);
				data[j * rowBytes + i / ppb] |= v << (8 - bits * (i % ppb + 1));
			}
		}
		return data;
	}

	/** compact length (7 + 7 + 8 bits, low first) and the data deflated on the stream */
	private void compressed(int stream, byte[] data) throws IOException {
		if (deflaters[stream] == null)
			deflaters[stream] = new Deflater(level);
		Deflater d = deflaters[stream];
		d.setInput(data);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[data.length + 64];
		int n;
		do {
			n = d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			z.write(buf, 0, n);
		} while (n == buf.length || !d.needsInput()); // after setLevel a call may only switch the level
		int len = z.size();
		out.writeByte(len & 0x7f | (len > 0x7f ? 0x80 : 0));
		if (len > 0x7f) {
			out.writeByte((len >> 7) & 0x7f | (len > 0x3fff ? 0x80 : 0));
			if (len > 0x3fff)
				out.writeByte((len >> 14) & 0xff);
		}
		z.writeTo(out);
	}

	// ---- 9: tiles from the client's cache, new tiles in a tight rectangle

	private void cached(Rectangle r) throws IOException {
		int gw = width / TILE * TILE, gh = height / TILE * TILE;
		int gx0 = r.x / TILE * TILE, gy0 = r.y / TILE * TILE;
		int gx1 = Math.min((r.x + r.width + TILE - 1) / TILE * TILE, gw);
		int gy1 = Math.min((r.y + r.height + TILE - 1) / TILE * TILE, gh);
		if (gx0 < gx1 && gy0 < gy1) {
			int cw = Math.min(gx1 - gx0, MAX_RUN);
			int rowBytes = cw / blockSize();
			int ch = Math.max(TILE, MAX_DATA / rowBytes / TILE * TILE);
			for (int cy = gy0; cy < gy1; cy += ch)
				for (int cx = gx0; cx < gx1; cx += cw)
					cachedRect(cx, cy, Math.min(cw, gx1 - cx), Math.min(ch, gy1 - cy));
		}
		// the client's cache has whole tiles only: the edges beyond them go as tight rectangles
		if (r.x + r.width > gw) {
			int x = Math.max(r.x, gw);
			tight(x, r.y, r.x + r.width - x, r.height);
		}
		if (r.y + r.height > gh && r.x < gw) {
			int y = Math.max(r.y, gh);
			tight(r.x, y, Math.min(r.x + r.width, gw) - r.x, r.y + r.height - y);
		}
	}

	private int blockSize() {
		return pixelsPerByte(packedType());
	}

	/** one rectangle of encoding 9; x, y, w, h are multiples of 16 */
	private void cachedRect(int x, int y, int w, int h) throws IOException {
		int type = packedType();
		int rowBytes = TILE / blockSize();
		int cols = w / TILE, rows = h / TILE;
		byte[] flags = new byte[cols * rows];
		byte[][] fresh = new byte[flags.length][];
		boolean anyFresh = false;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int i = r * cols + c;
				byte[] t = pack(x + c * TILE, y + r * TILE, TILE, TILE, type);
				int pos = (y / TILE + r) * tilesPerRow + x / TILE + c;
				int slot = -1;
				for (int s = 0; s < SLOTS && slot < 0; s++)
					if (Arrays.equals(slots[pos][s], t))
						slot = s;
				if (slot >= 0) {
					flags[i] = (byte) (0x80 | slot);
				} else {
					slot = nextSlot[pos];
					nextSlot[pos] = (slot + 1) % SLOTS;
					slots[pos][slot] = t;
					flags[i] = (byte) slot;
					fresh[i] = t;
					anyFresh = true;
				}
			}
		}
		int filterMode = anyFresh ? 8 : 0;
		int stream = 1;
		header(x, y, w, h, 9);
		out.writeByte((filterMode | stream) << 4 | bpp);
		if (flags.length < 12)
			out.write(flags);
		else
			compressed(stream, flags);
		if (!anyFresh)
			return;
		// the new tiles' rows in the order the client's filter takes them
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int r = 0; r < rows; r++)
			for (int j = 0; j < TILE; j++)
				for (int c = 0; c < cols; c++)
					if (fresh[r * cols + c] != null)
						data.write(fresh[r * cols + c], j * rowBytes, rowBytes);
		out.writeByte(type << 4);
		compressed(0, data.toByteArray());
	}
}
