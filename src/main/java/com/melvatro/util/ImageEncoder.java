/*
 * encode picks the container from the format name and prepares the image list. write finds the
 * first ImageIO writer for that container, applies optional compression, and writes one image or a
 * sequence into a byte array.
 */
package com.melvatro.util;

import com.melvatro.html.doc.render.rtf.PageRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes rendered pages: png24 (and any unknown name) as 24-bit RGB, png8 through an 8-bit palette,
 * tiff/tiffcomp/mpagetiff/mpagetiffcomp as TIFF. packed selects LZW compression; multipage writes
 * all pages the renderer kept into one TIFF.
 */
public class ImageEncoder {

    public static byte[] encode(PageRenderer renderer, String format, boolean packed, boolean multipage, BufferedImage img) throws IOException {
        String fmt = format == null ? "png24" : format.toLowerCase();
        // Only the substring "tiff" is tested; compression and page count come from packed and
        // multipage, not from the rest of the name.
        if (!fmt.contains("tiff")) {
            BufferedImage out = img;
            boolean png8 = "png8".equals(fmt);
            // Alpha images are redrawn onto a new opaque RGB image, whose zeroed pixels turn
            // transparent areas black. png8 is redrawn into the indexed type's default palette.
            if (png8 || img.getColorModel().hasAlpha()) {
                out = new BufferedImage(img.getWidth(), img.getHeight(), png8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.drawImage(img, 0, 0, null);
                g.dispose();
            }
            return write("png", Collections.singletonList(out), null);
        }
        // multipage falls back to the single image when there is no renderer or no kept page list.
        List<BufferedImage> pages = multipage && renderer != null && renderer.renderedImages != null
                ? renderer.renderedImages : Collections.singletonList(img);
        return write("tiff", pages, packed ? "LZW" : null);
    }

    private static byte[] write(String type, List<BufferedImage> pages, String compression) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(type).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (compression != null) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // A single page uses a plain write; more pages need the sequence calls, in prepare,
            // write, end order.
            if (pages.size() == 1) {
                writer.write(null, new IIOImage(pages.get(0), null, null), param);
            } else {
                writer.prepareWriteSequence(null);
                for (BufferedImage page : pages) {
                    writer.writeToSequence(new IIOImage(page, null, null), param);
                }
                writer.endWriteSequence();
            }
        } finally {
            writer.dispose();
        }
        // Read after the try so that closing the image stream has flushed its bytes into out.
        return out.toByteArray();
    }
}
