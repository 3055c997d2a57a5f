/*
 * Wraps one image, given either as raw bytes from a cache item or as a ready AWT Image, and works
 * out its format, size and transparency once, at construction. The byte constructor calls
 * detectType, which matches the first two bytes to a format-specific helper. Each helper fills
 * width and height and may keep a decoder (PNG, JPEG) or the extracted strip bytes (TIFF). BMP
 * variants and the formats ImageIcon can read are then decoded to an Image at once; TIFF and SVG
 * keep no Image. The later getters read from whichever decoder matches the detected type, so type
 * and decoder fields must agree.
 */
package com.melvatro.cache.img;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.css.util.CssMessageLog;
import com.melvatro.svg.parser.SvgDocument;
import com.melvatro.svg.parser.SvgParseException;
import com.melvatro.plugins.SvgParserFactory;
import com.melvatro.util.ByteArrayReader;
import com.melvatro.util.LoggingResourceBase;
import com.melvatro.util.RandomAccessStream;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

public class CachedImage extends LoggingResourceBase {
	/**
	 * Null when the instance wraps a ready Image; getName, getData and getSvgContext then fall
	 * back or return null.
	 */
	private CacheItem source;
	public Image image;
	public PngImage pngDecoder;
	public JpegInfo jpegDecoder;
	public TiffDirectory tiffDirectory;
	/**
	 * Raw bytes of the single strip copied by parseTiff; getData returns them for TIFF.
	 */
	private byte[] tiffData;
	public ImageType type;
	/**
	 * True only for JPEG, PNGE and TIFF; always false for a wrapped Image.
	 */
	public boolean decodable;
	/**
	 * Set by scanTransparency when some pixels have alpha 0 and none have partial alpha; hasAlpha
	 * takes priority.
	 */
	public boolean hasTransparency;
	public boolean hasAlpha;
	/**
	 * Width and height stay -1 until a header or decoded image supplies them; SVG and unrecognised
	 * data leave -1.
	 */
	private int width;
	private int height;
	private String name;

	public CachedImage(CacheItem item) throws IOException {
		super(item.getLogLevel(), "IMAGE CACHE");
		// detectType runs before source is assigned and fills width, height, image and the decoder
		// fields as side effects.
		type = detectType(item);
		decodable = type==ImageType.JPEG || type==ImageType.PNGE || type==ImageType.TIFF;
		source = item;
	}
	public CachedImage(Image image, String name) {
		this.image = image;
		this.name = name;
		// AWT returns -1 here when the size is not yet known.
		this.width = image.getWidth(null);
		this.height = image.getHeight(null);
		this.decodable = false;
		if (image instanceof BufferedImage) {
			this.type = ImageType.BUFFERED;
			BufferedImage bImage = (BufferedImage)this.image;
			// Only these four packed layouts carry an alpha channel; other BufferedImage types
			// leave hasAlpha false.
			if (
				bImage.getType() == BufferedImage.TYPE_4BYTE_ABGR ||
				bImage.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE ||
				bImage.getType() == BufferedImage.TYPE_INT_ARGB ||
				bImage.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
					this.hasAlpha = true;
				}
		} else {
			this.type = ImageType.UNKNOWN;
		}
	}

	public boolean isUnavailable() throws ForcedTerminationException {
		// Unavailable only when nothing is decoded and there is no loadable source to decode from.
		if (image == null && (source == null || !source.isLoadable())) return true;
		return false;
	}

	public enum ImageType {
		PNGE, PNG, JPEG, GIF, BMP, NOTESBMP, SVG, TIFF, UNKNOWN, BUFFERED;
	}

	public ImageType getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return source!=null?source.path:name;
	}
	
	public Image getImage() throws ForcedTerminationException {
		if (image == null) {
			CssMessageLog messageLog = CssMessageLog.forThread(Thread.currentThread());
			// Reached only for byte-backed instances, because the Image constructor always sets
			// image; messages the thread's log collected during decoding are drained and logged at
			// level 8.
			image = new ImageIcon(source.getData()).getImage();			
			StringBuilder messages = CssMessageLog.drainMessages(messageLog);
			if (messages.length() > 0)
				log(8, source.path + ": " + messages.toString());
		}
		return image;
	}

	public CacheItem getSource() {
		return source;
	}

	/**
	 * @return the file cache that loaded this image; its tag handlers draw SVG images
	 */
	public FileCache getSvgContext() {
		return source != null ? source.fileCache : null;
	}

	public boolean isDecodable() {
		return decodable;
	}
	public boolean isGray() {
		// TIFF counts as gray because parseTiff accepts only T4 and T6 compression, which are
		// bilevel fax codings; a JPEG counts when it has a single component.
		return type==ImageType.TIFF || jpegDecoder!=null && jpegDecoder.components==1;
	}
	public byte[] getData() throws ForcedTerminationException {
		// PNGE serves the decoder's image data, TIFF its strip bytes, and every other type the
		// whole source bytes.
		if (type == ImageType.PNGE && pngDecoder != null) return pngDecoder.getImageData();  
		if (type == ImageType.TIFF) return tiffData;
		if (source == null) return null;
		return source.getData();
	}

	private ImageType detectType(CacheItem item) throws IOException {
		width = -1; height = -1;
		byte[] bytes = item.getData();
		if (bytes == null) return ImageType.UNKNOWN;
		ByteArrayReader reader = new ByteArrayReader(bytes);
		log(128, "image size: " + bytes.length);
		type = ImageType.UNKNOWN;
		// Fewer than two bytes cannot be matched, so the type stays UNKNOWN.
		if (bytes.length < 2) return type;
		try {
			int first = reader.readUnsignedByte();
			int second = reader.readUnsignedByte();
			// Two-byte signatures: "GI" for GIF, 0x89 'P' for PNG, "II" or "MM" for the TIFF byte
			// order, "BM" for BMP, FF D8 for JPEG; each helper validates further and leaves
			// UNKNOWN on failure.
			if (first == 0x47 && second == 0x49) {
				if (readGifHeader(reader)) type = ImageType.GIF;
			} else if (first == 0x89 && second == 0x50) {
				type = decodePng(bytes, item.path);
			} else if (first == 0x49 && second == 0x49 || first == 0x4d && second == 0x4d) {
				if (parseTiff(bytes)) type = ImageType.TIFF;
			} else if (first == 0x42 && second == 0x4d) {
				if (BmpDecoder.isValid(bytes, this)) type = ImageType.BMP;
			} else if (first == 0x95 && second == 0) {
				if (NotesBmpDecoder.isValid(bytes, this)) type = ImageType.NOTESBMP;
			} else if (first == 0xFF && second == 0xD8) {
				if (loadJpeg(bytes)) type = ImageType.JPEG;
			} else if (Character.isWhitespace((char) first) || first == '<' || first == 0xEF) {
				// skip a UTF-8 byte order mark
				int start = 0;
				if ((0xff & bytes[0]) == 0xef && (0xff & bytes[1]) == 0xbb && (0xff & bytes[2]) == 0xbf) start = 3;
				// Only the first non-whitespace byte after any byte order mark decides. For "
				// <svg", i reaches 2, finds '<' and tries SVG; any other byte breaks out and
				// leaves UNKNOWN.
				for(int i = start;i<bytes.length;i++) {
					if (Character.isWhitespace((char) bytes[i])) continue;
					if (bytes[i] == '<') {
						SvgDocument svgDocument = SvgParserFactory.newDocument();
						try {
							svgDocument.parse(new ByteArrayInputStream(bytes, start, bytes.length-start), 400, 400);
							type = ImageType.SVG;
						} catch (SvgParseException svgEx) {
							// A parse failure returns at once and skips the decoding stage below.
							return ImageType.UNKNOWN;
						}
					}
					break;
				}
			}
		} catch (IOException ioEx) { 
		}
		// Second stage: turn the detected type into an Image, demoting to UNKNOWN when decoding
		// fails.
		if (type == ImageType.NOTESBMP) {
			image = NotesBmpDecoder.decode(new ByteArrayInputStream(bytes), item.path, this);
			if (image == null) type = ImageType.UNKNOWN;
			else {
				height = image.getHeight(null);
				width = image.getWidth(null);
			}
		} else if (type == ImageType.BMP) {
			image = BmpDecoder.decode(new ByteArrayInputStream(bytes), item.path, this);
			if (image == null) type = ImageType.UNKNOWN;
			else {
				height = image.getHeight(null);
				width = image.getWidth(null);
			}
		} else if (type == ImageType.UNKNOWN || type == ImageType.TIFF || type == ImageType.SVG) {
			;
		} else try {
			CssMessageLog messageLog = CssMessageLog.forThread(Thread.currentThread());
			image = new ImageIcon(bytes).getImage();			
			// Negative dimensions mean ImageIcon could not read the bytes, so the image is
			// dropped.
			if (image == null
			|| image.getHeight(null) < 0 || image.getWidth(null) < 0) {
				type = ImageType.UNKNOWN;
				image=null;
			}
			StringBuilder messages = CssMessageLog.drainMessages(messageLog);
			if (messages.length() > 0)
				log(8, item.path + ": " + messages.toString());
			} catch (IllegalArgumentException ex) { type = ImageType.UNKNOWN; }
		// Only GIF and the PNGs that need conversion are scanned; PNGE transparency comes from its
		// own decoder.
		if (type == ImageType.GIF || type == ImageType.PNG) scanTransparency();
		return type;
	}

	private final void scanTransparency() throws IOException {;
		// forceRGB gives default ARGB ints, and -1 for width and height grabs the whole image.
		PixelGrabber grab = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			grab.grabPixels();
		} catch(InterruptedException ex) {
			throw new IOException("can not extract pixels!");
		}
		int n = grab.getHeight() * grab.getWidth();
		int[] pixels = (int[]) grab.getPixels();
		int transparentCount = 0;
		int translucentCount = 0;
		for(int i = 0; i<n; i++) {
			// Alpha is the top byte: 0x80FF0000 yields 0x80, which counts as translucent.
			short alpha = (short)(0xff & (pixels[i] >> 24));
			if (alpha == 0x00) transparentCount++;
			else if (alpha != 0xff) translucentCount++;
		}
		// Any translucent pixel sets hasAlpha and hasTransparency stays false.
		if (translucentCount > 0) 
			hasAlpha = true;
		else if (transparentCount > 0) 
			hasTransparency = true;
	}

	private boolean readGifHeader(ByteArrayReader reader) throws IOException {
		byte[] magic87 = {'F', '8', '7', 'a'};
		byte[] magic89 = {'F', '8', '9', 'a'};
		// The signature follows "GI" at offset 2; width and height are little-endian 16-bit values
		// at offsets 6 and 8.
		if (reader.matchesAt(2, magic89, 0, 4) || reader.matchesAt(2, magic87, 0, 4)) {
			width = reader.readLeShortAt(6);
			height = reader.readLeShortAt(8);
			return true;
		}
		return false;
	}

	private boolean parseTiff(byte[] data) throws IOException {
		try {
			RandomAccessStream in = new RandomAccessStream(data);
			int dirNumber = 0;
			TiffDirectory dir = new TiffDirectory(in, dirNumber);
			// Tiled images throw here, and the catch below turns that into false.
			if (dir.hasEntry(TiffDirectory.TILE_WIDTH)) throw new IllegalArgumentException("Tiles are not supported.");
	        switch ((int) dir.getLong(TiffDirectory.COMPRESSION)) {
		        case TiffDirectory.COMPRESSION_T4:
		        case TiffDirectory.COMPRESSION_T6:
		            break;
		        default:
		            return false;
	        }
	        height = (int) dir.getLong(TiffDirectory.IMAGE_HEIGHT);
	        width = (int) dir.getLong(TiffDirectory.IMAGE_WIDTH);
	        int rowsPerStrip = height;
	        if (dir.hasEntry(TiffDirectory.ROWS_PER_STRIP)) {
	            rowsPerStrip = (int) dir.getLong(TiffDirectory.ROWS_PER_STRIP);
	        }
	        // A missing or out-of-range value, such as 0, falls back to one strip covering the
	        // full height.
	        if (!(rowsPerStrip > 0 && rowsPerStrip <= height)) {
	            rowsPerStrip = height;
	        }
	        long[] stripOffsets = TiffDirectory.getLongArray(dir, TiffDirectory.STRIP_OFFSETS);
	        long[] stripByteCounts = TiffDirectory.getLongArray(dir, TiffDirectory.STRIP_BYTE_COUNTS);
	        // A single strip count that is zero or runs past the end is rebuilt from the offset:
	        // length 1000 and offset 200 give 800.
	        if (stripByteCounts == null || stripByteCounts.length == 1 &&
	                (stripByteCounts[0] == 0 || stripByteCounts[0] + stripOffsets[0] > in.length())) {
	            if (height == rowsPerStrip) {
	                stripByteCounts = new long[] {in.length() - (int) stripOffsets[0]};
	            }
	        }
	        // Only single-strip images pass, since rowsPerStrip must equal the height.
	        if (stripByteCounts == null || rowsPerStrip != height) return false;
	        if (stripOffsets == null || stripOffsets[0] < 0 || stripByteCounts[0] < 0
	                || stripByteCounts[0] > in.length() - stripOffsets[0]) return false;
	        // Only the first strip is copied, which is the whole image after the check above.
	        tiffData = new byte[(int) stripByteCounts[0]];
	        in.seek(stripOffsets[0]);
	        in.readFully(tiffData);
	        tiffDirectory = dir;
			return true;
		} catch(Exception ex) {
			log(16, ex.getMessage());
			return false;
		}
	}

	private boolean loadJpeg(byte[] data) throws IOException {
		jpegDecoder = new JpegInfo(data, this);
		width = jpegDecoder.width;
		height = jpegDecoder.height;
		// Width and height are copied even when the decoder marks the data invalid.
		return !jpegDecoder.invalid;
	}
	private ImageType decodePng(byte[] data, String hint) throws IOException {
		try {
			pngDecoder = new PngImage(data, hint, logLevel, this);
			height = pngDecoder.getHeight();
			width = pngDecoder.getWidth();
			// PNGs needing conversion go through ImageIcon and the transparency scan; the rest
			// expose the decoder's data as PNGE.
			if (pngDecoder.needsConversion) return ImageType.PNG;
			return ImageType.PNGE;
		} catch (Exception e) {
			// Clearing the decoder makes the PNGE-only getters fall back to their defaults.
			pngDecoder = null;
			return ImageType.UNKNOWN;
		}
	}

	public ICC_Profile getIccProfile() {
		return pngDecoder!=null?pngDecoder.iccProfile:null;
	}
	
	/**
	 * Every type other than PNGE reports 8 bits.
	 */
	public int getBitDepth() {
		if (pngDecoder != null && type == ImageType.PNGE) {
			return pngDecoder.bitDepth;
		}
		return 8;
	}

	public int getColorType() {
		if (pngDecoder != null && type == ImageType.PNGE) {
			return pngDecoder.getColorComponents();
		}
		return 0;
	}
	
	public boolean isAdobeCmyk() {
		return jpegDecoder!=null && type == ImageType.JPEG && jpegDecoder.isAdobeCmyk();
	}

	public String getColorSpaceName() {
		if (pngDecoder != null && type == ImageType.PNGE) {
			return pngDecoder.getColorSpaceName();  
		}
		if (jpegDecoder != null && type == ImageType.JPEG) {
			return jpegDecoder.getColorSpace();  
		}
		// A TIFF reaches this branch, since the two decoder checks above do not match it.
		if (isGray()) {
			return "DeviceGray"; 
		}
		return "DeviceRGB";
	}
	public byte[] getPalette() {
		// A palette is exposed only for PNGE; all other types return null.
		if (pngDecoder != null && type == ImageType.PNGE) {
			return pngDecoder.palette;
		}
		return null;
	}
}
