/*
 * Plain mutable record of one table cell's layout: alignment, edge, size, spacing, border and
 * background, plus flags for vertical merging and horizontally covered slots.
 */
package com.melvatro.rtf;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.util.Spacing;

/**
 * One cell of an RTF table row. Geometry is in pixels until RtfWriter.writeTable scales it to
 * twips in place.
 */
public class RtfCell
{

   /** Alignment of the row (\trql, \trqr, \trqc), taken from the first cell. */
   public ComputedStyle.TextAlign align;

   /** Text alignment inside the cell. */
   public ComputedStyle.TextAlign valign;

   /** "top", "bottom" or anything else for centred. */
   public String verticalAlign;

   /** Right edge of the cell from the row's left, as \cellx. */
   public int rightEdge;

   public int height;

   /**
    * Padding and border widths start as zero on every side, so they are never null; borderColors
    * and background stay null until assigned.
    */
   public Spacing padding=new Spacing(0,0,0,0);

   public Spacing borderWidths=new Spacing(0,0,0,0);

   public BorderColors borderColors;

   public Color2 background;

   /** First cell of a vertical span (\clvmgf). */
   public boolean mergeStart;

   /** Cell continuing the vertical span above (\clvmrg). */
   public boolean mergeContinue;

   /** Slot covered by the spanning cell on its left: it gets no cell of its own. */
   public boolean covered;

   /**
    * One colour per side of the cell's border; each starts null.
    */
   public static class BorderColors
   {

      public Color2 top;

      public Color2 left;

      public Color2 bottom;

      public Color2 right;

   }

}
