/*
 * Plain holder with no behaviour of its own: an image with its object number and resource name for
 * a tiling pattern, where overlay chains a further source that is drawn on top.
 */
package com.melvatro.pdf.builder;

import java.awt.image.BufferedImage;

/**
 * An image XObject of the page that a tiling pattern paints (PdfPage.addPattern): the image, its
 * object number and resource name, and the image drawn over it, if any.
 */
public class PatternSource {
  public BufferedImage image;
  public int objectNumber;
  public String resourceName;
  public PatternSource overlay;
}
