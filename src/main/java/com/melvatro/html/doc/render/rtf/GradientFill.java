/*
 * A plain holder pairing two colours with the two points where each applies, filled in by its
 * users.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.html.doc.Color2;

/**
 * A CSS gradient as the PDF page paints it (PdfPage.addGradientPattern): the colour at the start
 * point and the colour at the end point.
 */
public class GradientFill {
    public Color2 startColor;
    public Color2 endColor;
    public GradientBounds startBounds;
    public GradientBounds endBounds;
}
