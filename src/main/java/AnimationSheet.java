/*
 * Loads a paletted sprite sheet and draws its frames as images. readSheet parses a flags word,
 * then either one fixed frame size with one palette index per byte or an index width for
 * run-length bytes, then palettes of 16-bit colors, the packed pixel bytes, optional per-frame
 * sizes, and per-frame byte lengths that become start offsets. buildFrameImages must run after
 * loading and before drawFrame, since it allocates frames and the cache ring; it turns every frame
 * of palette 0 into an Image. drawFrame draws with currentPalette. It decodes missing frames of
 * other palettes on demand and evicts the oldest on-demand image when the ring wraps.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSheet {
	/**
	 * Shared 2048-int target for decodeFrame, so frames of up to 2048 pixels allocate nothing per
	 * decode.
	 */
	private int[] smallFrameBuffer;
	private int[] decodeBuffer;
	private byte[] pixelData;
	/**
	 * Start index in pixelData of each frame, built in readSheet by summing frame byte lengths.
	 */
	private int[] frameOffsets;
	private int[][] palettes;
	/**
	 * Stays -1 until readSheet finishes its frame table; drawFrame draws nothing while it is
	 * negative.
	 */
	private int currentPalette;
	/**
	 * One slot per frame per palette, indexed frame + frameCount * palette.
	 */
	Image[] frames;
	/**
	 * Each slot holds (frameKey << 16) + 256 for an image made by drawFrame, or -1 when empty; the
	 * key is recovered with >> 16.
	 */
	private int[] cacheKeys;
	private int cacheCursor;
	private int cacheSize;
	private int flags;
	private int frameWidth;
	private int frameHeight;
	private int frameCount;
	/**
	 * In run-length data the low indexBits bits of a byte are the palette index and the remaining
	 * high bits are the run length minus one.
	 */
	private int indexBits;
	private int indexMask;
	/**
	 * Two unsigned bytes per frame, width then height, read only when flag 0x80000 is set.
	 */
	byte[] frameSizes;
	private int curWidth;
	private int curHeight;

	public AnimationSheet() {
		this.smallFrameBuffer = new int[2048];
		this.currentPalette = -1;
	}

	public final void loadResource(String resource) {
		try {
			DataInputStream stream = new DataInputStream(GameCanvas.openResource(this.getClass(), resource));
			readSheet(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private void readSheet(DataInputStream in) {
		try {
			this.flags = GameCanvas.readInt(in);
			try {
				// flag 0x400: all frames share one size and store one palette index per pixel;
				// otherwise pixels are run-length encoded (run length in the high bits)
				if ((this.flags & 0x400) != 0) {
					this.frameWidth = GameCanvas.readSignedByte(in) & 0xFF;
					this.frameHeight = GameCanvas.readSignedByte(in) & 0xFF;
					this.frameCount = GameCanvas.readUnsignedShort(in);
				} else {
					this.indexBits = GameCanvas.readSignedByte(in) & 0xFF;
					// Subtraction binds tighter than the shift, so indexBits 5 gives 0xff >> 3 =
					// 0x1F.
					this.indexMask = 0xff >> 8 - this.indexBits;
				}
				// The pixel byte count is read here, although the bytes themselves follow the
				// palettes.
				int pixelDataLength = GameCanvas.readInt(in);
				// The palette count comes first, then one color count shared by every palette.
				this.palettes = new int[GameCanvas.readSignedByte(in) & 0xFF] [];
				int colorCount = GameCanvas.readSignedByte(in) & 0xFF;
				for (int t = 0; t < this.palettes.length; t++) {
					this.palettes[t] = new int[colorCount];
					for (int p = 0; p < colorCount; p++) {
						// Example: c = 0xF80A gives alpha 15*17 = 255, red 8*17 = 136, green 0 and
						// blue 10*17 = 170, so the entry is 0xFF8800AA.
						int c = GameCanvas.readUnsignedShort(in);
						// expand the 4-bit ARGB channels to 8 bits each
						this.palettes[t][p] = (((c & 0xF000) >>> 12) * 17) * 16777216 & 0xFF000000 | (((c & 0xF00) >>> 8) * 17) * 65536 &
							0xFF0000 | (((c & 0xF0) >>> 4) * 17) * 256 & 0xFF00 | (c & 0xF) * 17;
					}
				}
				this.pixelData = new byte[pixelDataLength];
				GameCanvas.readBytesInto(in, this.pixelData, 0, pixelDataLength);
			} catch (Exception e) {
			}
			System.gc();

			if ((this.flags & 0x80000) != 0) {
				this.frameCount = GameCanvas.readUnsignedShort(in);
				this.frameSizes = new byte[this.frameCount << 1];
				GameCanvas.readBytesInto(in, this.frameSizes, 0, this.frameSizes.length);
			}
			// Fixed-size frames lie width * height bytes apart; otherwise each frame's byte length
			// is read, as an unsigned byte or, with flag 0x200000, a signed short. Example:
			// lengths 3 and 5 give offsets 0 and 3.
			this.frameOffsets = new int[this.frameCount];
			int total = 0;
			for (int i = 0; i < this.frameCount; i++) {
				this.frameOffsets[i] = total;
				if ((this.flags & 0x400) != 0) {
					total = total + this.frameWidth * this.frameHeight;
				} else {
					if ((this.flags & 0x200000) == 0) {
						total = total + (GameCanvas.readSignedByte(in) & 0xFF);
					} else {
						total = total + GameCanvas.readShort(in);
					}
				}
			}
			// Marks the sheet as loaded for drawFrame; an exception while reading the frame table
			// skips this and leaves it at -1.
			this.currentPalette = 0;
		} catch (Exception e) {}
		System.gc();
	}

	/**
	 * Sets curWidth and curHeight. Variable-size frames need frameSizes to be loaded.
	 */
	private void selectFrame(int index) {
		if ((this.flags & 0x400) != 0) {
			this.curWidth = this.frameWidth;
			this.curHeight = this.frameHeight;
		} else {
			int i = index << 1;
			this.curWidth = this.frameSizes[i] & 0xFF;
			this.curHeight = this.frameSizes[i + 1] & 0xFF;
		}

	}

	/**
	 * Afterwards only images already in frames can be drawn, because decodeFrame reads all three
	 * arrays.
	 */
	public final void releaseData() {
		this.pixelData = null;
		this.frameOffsets = null;
		this.palettes = null;
	}

	/**
	 * size is width*height. Sizes up to 2048 reuse smallFrameBuffer, so the result is overwritten
	 * by the next decode.
	 */
	private void decodeFrame(int index, int size) {
		if (size > 2048) {
			this.decodeBuffer = new int[size];
		} else {
			this.decodeBuffer = this.smallFrameBuffer;
		}
		// The palette comes from currentPalette, not from index, so callers set currentPalette
		// before decoding.
		int[] palette = this.palettes[this.currentPalette];
		int offset = this.frameOffsets[index];
		try {
			if ((this.flags & 0x400) != 0) {
				for (int px = 0; px < size; px++) {
					this.decodeBuffer[px] = palette[this.pixelData[offset++] & 0xff];
				}
			} else {
				int px = 0;
				while (px < size) {
					// Example with indexBits 5: byte 0x65 (101) gives repeat (101 >> 5) + 1 = 4
					// and palette index 101 & 0x1F = 5, filling four pixels.
					int repeat = ((this.pixelData[offset] & 0xff) >> this.indexBits) + 1;
					int color = palette[this.pixelData[offset++] & this.indexMask];
					while (--repeat >= 0) {
						this.decodeBuffer[px++] = color;
					}
				}
			}
		} catch (Exception e) {}
	}

	public final boolean setPalette(int index) {
		// Stored without a range check; drawFrame uses it to pick both the image slot and the
		// palette for decoding.
		this.currentPalette = index;
		return true;
	}

	/**
	 * Only builds images for palette 0, and frames with no width or height are skipped. Frames of
	 * other palettes are decoded when drawn and kept in a ring of maxCacheSize images.
	 */
	public final void buildFrameImages(int maxCacheSize, int thumbnailMode) {
		try {
			// Runs only once per sheet; later calls leave frames and the cache unchanged.
			if (this.frames == null) {
				this.frames = new Image[this.palettes.length * this.frameCount];
				this.cacheSize = maxCacheSize;
				this.cacheKeys = new int[maxCacheSize];
				for (int k = 0; k < maxCacheSize; k++) {
					this.cacheKeys[k] = -1;
				}
				// Building always uses palette 0, so these images fill slots 0 to frameCount - 1
				// and never enter cacheKeys.
				this.currentPalette = 0;
				for (int i = 0; i < this.frameCount; i++) {
					selectFrame(i);
					if (this.curWidth > 0 && this.curHeight > 0) {
						decodeFrame(i, this.curWidth * this.curHeight);
						this.frames[i] = Image.createRGBImage(this.decodeBuffer, this.curWidth, this.curHeight, true);
					}
				}
			}
		} catch (Exception e) {}

	}


	public final void drawFrame(Graphics graphic, int frame, int x, int y, int transform)
	{
		if (frame >= this.frameCount || this.currentPalette < 0)
			return;
		selectFrame(frame);
		if (this.curWidth <= 0 || this.curHeight <= 0) {
			return;
		}
		// Example: frameCount 10, palette 2 and frame 3 give key 23; the cache slot then stores
		// (23 << 16) + 256, and >> 16 returns 23.
		int frameKey = frame + this.frameCount * this.currentPalette;
		if (this.frames[frameKey] == null) {
			// evict the oldest cached image before decoding this one
			if (this.cacheKeys[this.cacheCursor] >= 0) {
				this.frames[this.cacheKeys[this.cacheCursor] >> 16] = null;
			}
			this.cacheKeys[this.cacheCursor] = (frameKey << 16) + 256;
			// The cursor wraps at cacheSize, so the slot filled longest ago is reused first.
			this.cacheCursor = (this.cacheCursor + 1) % this.cacheSize;
			// frameKey % frameCount recovers the frame index, and decodeFrame colors it with
			// currentPalette.
			decodeFrame(frameKey % this.frameCount, this.curWidth * this.curHeight);
			this.frames[frameKey] = Image.createRGBImage(this.decodeBuffer, this.curWidth, this.curHeight, true);
		}
		// The clip starts at the draw position and spans 240 wide and one screen high; it is reset
		// to the full screen after drawing.
		GameCanvas.screenGraphics.setClip(x, y, 240, ScreenSize.SCREEN_HEIGHT);
		graphic.drawRegion(this.frames[frameKey], 0, 0, this.curWidth, this.curHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
		graphic.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
		// The image has already been built from the buffer, so the reference is dropped.
		this.decodeBuffer = null;
	}
}
