/*
 * Turns layout calls into an RTF document written to an output stream, in two passes chosen by
 * startPass. In pass 1 nothing is added to the output buffer; font, color and list definitions are
 * collected into fontTable, colorTable and listTable, keyed so each value gets one index.
 * startPass(2) prints the header and those tables, after which text, control words and pictures go
 * either to buffer or to the innermost RtfBlock, which gathers group and table content until
 * endGroup closes the outermost block. Layout sizes arrive in pixels and are turned into twips
 * with twipScale, while flags such as needsSpace and atParagraphStart carry spacing state from
 * call to call.
 */
package com.melvatro.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.MetafileWriter;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.util.Spacing;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.util.EnvironmentUtil;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import javax.imageio.ImageIO;

public class RtfWriter

{

   private int listLevel=-1;

   private int nestLevel=0;

   /** Current text buffer */

   private StringBuilder buffer=new StringBuilder();

   /**
    * Last opaque color passed to setTextColor or setBorderColor; returned by getTextColor.
    */
   private Color2 textColor=null;

   /**
    * Background set by setCellBackground; null after a reset, and a null argument turns into a
    * white reset only while this is non-null.
    */
   private Color2 backgroundColor=null;

   /**
    * Font whose controls were last emitted. Null makes the next setFont write its controls again;
    * methods clear it after closing a group, because a closing brace restores the formatting in
    * force before that group.
    */
   private Font currentFont=null;

   /**
    * Controls of the current font, repeated inside list definitions and list items. The default
    * \f1 matches the first entry setFont adds to the font table, whose indices start at 1.
    */
   private String fontCommand="\\f1";

   /**
    * The \cf control of the last text color, repeated in list item paragraphs that begin with
    * \plain; empty until setTextColor runs.
    */
   private String colorCommand="";

   private String title;

   private String author;

   /**
    * Color entries in index order, each a \red\green\blue triple ending in a semicolon. startPass
    * prefixes one empty entry, so index 0 stays the default color and the first entry here is
    * index 1.
    */
   private String colorTable="";

   /**
    * Maps Color2.toString() to its color table index; the map size plus one is the index the next
    * new color gets.
    */
   private HashMap colorIndex=new HashMap();

   /**
    * Font entries as {\fN name;}, printed as the font table at the start of pass 2.
    */
   private String fontTable="";

   /**
    * Maps a font name to its table index, starting at 1; the map size plus one is the next index.
    */
   private HashMap fontIndex=new HashMap();

   /**
    * Grows with each defineList call but is printed only at the start of pass 2, so entries added
    * during pass 2 never reach the output.
    */
   private String listTable="";

   /**
    * One \listoverride per list, each giving the \ls number that list items use; printed together
    * with listTable.
    */
   private String listOverrideTable="";

   /**
    * Left indent for list levels 0 to 8: 720 twips plus 360 per level. With \fi-360 the marker
    * hangs 360 twips left of the text, so at level 2 the text starts at 1440 and the marker at
    * 1080.
    */
   private static final int[] indentTwips=new int[]{
      720,
      1080,
      1440,
      1800,
      2160,
      2520,
      2880,
      3240,
      3600
   };

   /**
    * Maps a list key, written as a decimal string, to the template id assigned in pass 1;
    * writeListItem looks keys up here and falls back to 1.
    */
   private HashMap listTemplateIds;

   private int listTemplateCounter=0;

   /**
    * Innermost open block; while non-null, text and controls go into it instead of buffer.
    */
   private RtfBlock currentGroup;

   /**
    * Enclosing blocks of currentGroup, pushed by startBlock and popped by endGroup.
    */
   private Stack groupStack=new Stack();

   /**
    * When false, most writing methods return at once; switched by enable and disable.
    */
   private boolean enabled=true;

   /**
    * Set after any control word so the next text gets a leading space. RTF takes one space after a
    * control word as its delimiter and drops it, so without this, text such as "ab" after \b would
    * read as the control word \bab.
    */
   private boolean needsSpace=true;

   /**
    * True from a new paragraph, list item or cell start until text is written; leading spaces and
    * blank text are dropped while it holds.
    */
   private boolean atParagraphStart=true;

   /**
    * True right after a paragraph mark; keeps beginParagraph from writing another {\par} and, like
    * atParagraphStart, suppresses blank text.
    */
   private boolean afterParagraphBreak=false;

   /**
    * Set by setPendingBreak and cleared by beginParagraph; while set, the leading spaces of
    * paragraph-start text are kept.
    */
   private boolean pendingBreak=false;

   /**
    * Adds \titlepg to the section, so the first-page header and footer opened with
    * writeHeader(true) and writeFooter(true) apply.
    */
   public boolean titlePage;

   /**
    * Lets setExtraMargins take effect only once; later calls are ignored.
    */
   private boolean marginsSet=false;

   /**
    * The four extra margins are in pixels; the pass-2 header scales them with twipScale and adds
    * them to the page margins.
    */
   private int extraLeft=0;

   private int extraTop=0;

   private int extraRight=0;

   private int extraBottom=0;

   /**
    * When true, drawImage always re-encodes images as metafiles instead of embedding their bytes.
    */
   private boolean forceWmf;

   /**
    * Document-wide right-to-left flag, read by paragraphs, table rows and cells.
    */
   public boolean rtl;

   /**
    * Stream for all output; startPass, flushBuffer and close write to it.
    */
   private PrintStream out;

   /**
    * Set by justified alignment and cleared by endIndentedBlock; makes writeLineBreak end the
    * paragraph instead of writing \line.
    */
   private boolean contextualSpacing;

   /**
    * Current pass from startPass; only pass 2 writes text, controls and pictures.
    */
   private int pass;

   /**
    * Adds a notice footer to the header and to each writeFooter call.
    */
   private boolean evaluationCopy;

   /**
    * Used here only for logging.
    */
   private FileCache cache;

   /**
    * One Spacing per open beginParagraph; their left and right values add up to the paragraph
    * indents.
    */
   private Stack indentStack=new Stack();

   private Rectangle2 clipRect;

   private PageSize pageSize;

   private PageMargins pageMargins;

   /**
    * Printable width in twips: page width minus both side margins, times twenty.
    */
   private int contentWidth;

   /**
    * Twips per layout pixel. Example: a page 612 wide with margins of 72 gives contentWidth
    * (612-144)*20 = 9360, and a layout 780 pixels wide gives 9360/780 = 12 twips per pixel.
    */
   private double twipScale;

   public RtfWriter(OutputStream out,int widthtpx,PageSize pageSize,PageMargins margins,boolean renderOmittedContent,boolean evaluationCopy,boolean forceWmf,FileCache cache)

   {

      this.pageSize=pageSize;

      this.pageMargins=margins;

      this.titlePage=renderOmittedContent;

      this.contentWidth=(int)((pageSize.width-margins.left-margins.right)*20F);

      // Math.max keeps the scale finite when the layout width is zero or negative.
      twipScale=(double)(contentWidth)/Math.max(1,widthtpx);

      this.out=new PrintStream(out);

      this.evaluationCopy=evaluationCopy;

      this.forceWmf=forceWmf;

      this.cache=cache;

   }

   /**
    * Selects the pass and forgets the current font so fonts are emitted again. Step 2 opens the
    * document group, which close ends, prints the info group, the collected tables and the page
    * setup, then flushes anything already buffered.
    */
   public void startPass(int step)

   {

      this.pass=step;

      this.currentFont=null;

      if(step==2)

      {

         this.out.print("{\\rtf1\n");

         // Title and author were escaped by their setters; each appears only when set.
         String s="{\\info"
                  +(title!=null ? "\n{\\title "+title+"}" : "")
                  +(author!=null ? "\n{\\author "+author+"}" : "")
                  +"\n}\n";

         // Page sizes and margins are multiplied by 20 to give twips; the extra margins are
         // pixels, so they are scaled and rounded by adding 0.5 before the cast. Margins are
         // written for both document and section. The default \fs is in half-points: at twipScale
         // 15, 16*15/10+0.5 = 24.5 casts to 24, which is 12 points.
         s+=(titlePage ? "\\titlepg" : "")
           +"\\sbkpage\\pgwsxn"
           +(int)(pageSize.width*20F)
           +"\\pghsxn"
           +(int)(pageSize.height*20F)
           +"\\paperw"
           +(int)(pageSize.width*20F)
           +"\\paperh"
           +(int)(pageSize.height*20F)
           +"\\headery"
           +(int)(pageMargins.top*20F)
           +"\\footery"
           +(int)(pageMargins.bottom*20F)
           +"\\margl"
           +(int)((pageMargins.left*20F)+extraLeft*twipScale+0.5)
           +"\\margr"
           +(int)((pageMargins.right*20F)+extraRight*twipScale+0.5)
           +"\\margt"
           +(int)((pageMargins.top*20F)+extraTop*twipScale+0.5)
           +"\\margb"
           +(int)((pageMargins.bottom*20F)+extraBottom*twipScale+0.5)
           +"\\marglsxn"
           +(int)((pageMargins.left*20F)+extraLeft*twipScale+0.5)
           +"\\margrsxn"
           +(int)((pageMargins.right*20F)+extraRight*twipScale+0.5)
           +"\\margtsxn"
           +(int)((pageMargins.top*20F)+extraTop*twipScale+0.5)
           +"\\margbsxn"
           +(int)((pageMargins.bottom*20F)+extraBottom*twipScale+0.5)
           +"\\widowctrl\\f1\\i0\\b0\\fs"
           +(int)((16.0)*twipScale/10.0+0.5);

         if(!"".equals(this.fontTable))

            this.out.print("{\\fonttbl"+this.fontTable+"\n}\n");

         // The leading semicolon writes the empty entry 0 of the color table.
         if(!"".equals(this.colorTable))

            this.out.print("{\\colortbl;"+this.colorTable+"\n}\n");

         this.out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");

         // The override table is printed only with the list table, as each \ls number it defines
         // refers to a list there.
         if(!"".equals(this.listTable))

         {

            this.out.print("{\\*\\listtable"+this.listTable+"}\n");

            this.out.print("{\\listoverridetable"+this.listOverrideTable+"}\n");

         }

         // The document and section formatting follows the tables, so \f1 names a defined font.
         this.out.print(s);

         // The notice footer is a group of its own, closed by its final \par}.
         if(this.evaluationCopy)

         {

            this.out.print("{\\footer\\pard\\plain\\f0\\fs12 "+"document produced by an evaluation copy of melvatro. more info: "+"{\\field{\\*\\fldinst{HYPERLINK \"http://www.vendor.example/\"}}{\\fldrslt{\\ul http://www.vendor.example}}}\\par}");

         }

         // Anything buffered before pass 2 started is printed after the header.
         flushBuffer();

      }

   }

   public void setExtraMargins(int left,int top,int right,int bottom)

   {

      // Only the first call counts, and the values are read only when startPass(2) prints the
      // header, so they must be set before that.
      if(!marginsSet)

      {

         extraLeft=left;

         extraTop=top;

         extraRight=right;

         extraBottom=bottom;

         marginsSet=true;

      }

   }

   /**
    * Opens a header group and leaves it open for the caller's content until endHeader; \headerf is
    * the first-page header, used when \titlepg is on.
    */
   public void writeHeader(boolean firstPage)

   {

      if(firstPage)

      {

         writeRaw("\n{\\headerf\\pard");

      }

      else

      {

         writeRaw("\n{\\header\\pard");

      }

   }

   public void endHeader()

   {

      writeRaw("}");

   }

   /**
    * Works like writeHeader for footers; in an evaluation copy the notice comes first and ends
    * with \line, so the caller's content starts on a new line. endBlock closes the group.
    */
   public void writeFooter(boolean firstPage)

   {

      if(firstPage)

      {

         writeRaw("\n{\\footerf\\pard");

      }

      else

      {

         writeRaw("\n{\\footer\\pard");

      }

      if(evaluationCopy)

      {

         writeRaw("\\plain\\f0\\fs12 "+"document produced by an evaluation copy of melvatro. more info: "+"{\\field{\\*\\fldinst{HYPERLINK \"http://www.vendor.example/\"}}{\\fldrslt{\\ul http://www.vendor.example}}}\\line\n");

      }

   }

   public void endBlock()

   {

      writeRaw("}");

   }

   /**
    * Prints buffer and starts an empty one; content still held in an open RtfBlock is not part of
    * buffer until the outermost block ends.
    */
   public void flushBuffer()

   {

      this.out.print(buffer.toString());

      this.out.flush();

      buffer=new StringBuilder();

   }

   public void writeText(String str)

   {

      // Outside pass 2 or while disabled nothing is written, and null or empty input returns
      // before any flag changes.
      if(pass!=2 || !enabled)

         return;

      if(str==null || str.equals(""))

         return;

      String s0=escapeRtf(str);

      // A non-breaking space escapes to \~, so text made of such spaces does not count as blank.
      boolean empty=s0.trim().equals("");

      // At a paragraph start, leading spaces are cut unless a break is pending. Example: "  ab"
      // becomes "ab". Blank text skips this, since no non-space index would be found.
      if(!empty && !pendingBreak && (atParagraphStart || afterParagraphBreak) && s0.startsWith(" "))

      {

         int i9=0;

         for(int i8=0;i8<s0.length();i8++)

         {

            char c=s0.charAt(i8);

            if(c!=' ')

            {

               i9=i8;

               break;

            }

         }

         s0=s0.substring(i9);

      }

      // The space is added even after leading spaces were cut, because RTF eats it as the
      // delimiter of the preceding control word.
      if(needsSpace)

         s0=" "+s0;

      // Blank text is dropped at a paragraph start or after a break; anything else is stored and
      // the flags record that the paragraph now has text.
      if((!atParagraphStart && !afterParagraphBreak) || !empty)

      {

         if(currentGroup!=null)

            currentGroup.appendText(s0);

         else

            buffer.append(s0);

         atParagraphStart=false;

         afterParagraphBreak=false;

         needsSpace=false;

      }

   }

   private String escapeRtf(String source)

   {

      if(source==null || source.length()==0)

         return "";

      StringBuilder buf=new StringBuilder();

      for(int i=0;i<source.length();i++)

      {

         char c=source.charAt(i);

         if(c=='{' || c=='}' || c=='\\')

            buf.append('\\').append(c);

         else if(c=='\u00a0')

            buf.append("\\~");

         else if((c>31 && c<128) || c=='\n')

            buf.append(c);

         else

            buf.append("\\u"+(0xFFFF&c)+"?");

      }

      String result=buf.toString();

      // Pageref markers, which the escaping leaves untouched, become a PAGEREF field whose result
      // text is PN.
      if(result.indexOf("$[pageref ")>=0)

      {

         result=EnvironmentUtil.replace(result,"$[pageref ","{\\field{\\*\\fldinst { pageref ");

         result=EnvironmentUtil.replace(result," pageref]$"," }}{\\fldrslt {PN}}}");

      }

      // Only when the input holds $[/] are the three markers turned into a raw backslash and
      // braces, letting callers pass control words through escaping; $[<] and $[>] alone stay as
      // text.
      if(source.indexOf("$[/]")>=0)

      {

         result=EnvironmentUtil.replace(result,"$[/]","\\");

         result=EnvironmentUtil.replace(result,"$[<]","{");

         result=EnvironmentUtil.replace(result,"$[>]","}");

      }

      return result;

   }

   public void writeRaw(String control)

   {

      if(pass!=2 || !enabled)

         return;

      if(currentGroup!=null)

         currentGroup.appendText(control);

      else

         buffer.append(control);

      // A raw write may end in a control word, so the next text is separated by a space.
      needsSpace=true;

   }

   public void writeControl(String control)

   {

      if(pass!=2 || !enabled)

         return;

      // Inside a block the control is also kept in the block's pending controls, so it is repeated
      // when text first arrives after a nested block started there.
      if(currentGroup!=null)

         currentGroup.appendPending(control);

      else

         buffer.append(control);

      needsSpace=true;

   }

   private boolean isAtParagraphStart()

   {

      return atParagraphStart;

   }

   /**
    * True only when a block is open and nothing has been appended to it since it was created or
    * since its last cell start; beginParagraph treats that as the start of an item.
    */
   public boolean hasPendingContent()

   {

      if(this.currentGroup!=null)

         return !currentGroup.hasContent();

      return false;

   }

   /**
    * Truncates the live content at the last occurrence of suffix if only whitespace follows it,
    * dropping that whitespace too. Example: with "x\par} \n" and suffix "\par}", the match is at
    * 1, the rest is blank, and the length becomes 1. Inside a block only the part not yet moved
    * aside by compact is searched.
    */
   public boolean removeTrailing(String suffix)

   {

      if(suffix==null || suffix.equals(""))

         return false;

      StringBuilder sb=(currentGroup!=null ? currentGroup.content : buffer);

      if(sb.length()==0)

         return false;

      int k=sb.lastIndexOf(suffix);

      if(k<0)

         return false;

      for(int i=k+suffix.length();i<sb.length();i++)

         if(!Character.isWhitespace(sb.charAt(i)))

            return false;

      if(currentGroup!=null)

         currentGroup.content.setLength(k);

      else

         buffer.setLength(k);

      return true;

   }

   /**
    * Inside a block the full text is checked through toString, which compacts the block first.
    */
   public boolean endsWithText(String suffix)

   {

      if(suffix==null || suffix.equals(""))

         return false;

      if(currentGroup!=null)

      {

         if(currentGroup.toString().lastIndexOf(suffix)==currentGroup.toString().length()-suffix.length())

            return true;

      }

      else

         if(this.buffer.length()>=suffix.length()

               && suffix.equals(buffer.substring(buffer.length()-suffix.length())))

            return true;

      return false;

   }

   /**
    * Scans back from the end of the current text: a trailing space, or a space or newline met
    * before any backslash, gives false; a backslash not preceded by another backslash, or reaching
    * the start, gives true. Example: "a \b" gives true, "a bc" gives false, and empty text gives
    * true.
    */
   public boolean isAtWordBoundary()

   {

      String buf=null;

      if(currentGroup!=null)

         buf=currentGroup.toString();

      else

         buf=buffer.toString();

      if(buf.endsWith(" "))

         return false;

      for(int i=buf.length()-1;i>=0;i--)

         if(buf.charAt(i)==' ' || buf.charAt(i)=='\n')

            return false;

         else if(buf.charAt(i)=='\\' && (i==0 || buf.charAt(i-1)!='\\'))

            return true;

      return true;

   }

   /**
    * Writes a fixed picture in a \shppict group with a \nonshppict alternative for readers without
    * shape pictures. Inside a block the paragraph that follows gets \intbl\itap, so the text after
    * the picture stays in the table cell.
    */
   public void writePlaceholderPicture(int width,int height,ComputedStyle.TextAlign align)

   {

      // Goal sizes are twips: 40 pixels at twipScale 12 give 480.
      width=(int)(width*twipScale+0.5);

      height=(int)(height*twipScale+0.5);

      String sAlign="";

      if(align==ComputedStyle.TextAlign.Left)

         sAlign="\\ql";

      else if(align==ComputedStyle.TextAlign.Right)

         sAlign="\\qr";

      else if(align==ComputedStyle.TextAlign.Center)

         sAlign="\\qc";

      String sCell="";

      if(currentGroup!=null)

         sCell="\\intbl\\itap"+currentGroup.getDepth();

      // a 1x1 pixel picture, as JPEG and as a metafile fallback
      String data="{{\\line"+sAlign+"{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal"+width
                  +"\\pichgoal"+height
                  +"\\jpegblip\nffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n{\\pict\\picw26\\pich26\\picwgoal"
                  +width+"\\pichgoal"+height
                  +"\\wmetafile8\\blipupi-96\n0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\nc000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\nff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n00002701ffff030000000000}}\\par\\pard}}\\pard"
                  +sCell+"\\line";

      // The alignment goes out as a control before the picture data, so inside a block it also
      // joins the pending controls.
      setAlignment(align);

      writeRaw(data);

   }

   /**
    * Flushes the buffer, then closes the document group opened by startPass(2) and the stream.
    */
   public void close()

   {

      flushBuffer();

      this.out.print("}\n");

      this.out.flush();

      this.out.close();

   }

   /**
    * Escaped here because startPass prints the stored title as it is; setAuthor does the same.
    */
   public void setTitle(String title)

   {

      this.title=escapeRtf(title);

   }

   public void setAuthor(String author)

   {

      this.author=escapeRtf(author);

   }

   /**
    * The key is escaped; bookmarkEnd must get the same key for the bookmark to cover the text
    * between.
    */
   public void bookmarkStart(String key)

   {

      writeRaw("{\\*\\bkmkstart "+escapeRtf(key)+"}");

   }

   public void bookmarkEnd(String key)

   {

      writeRaw("{\\*\\bkmkend "+escapeRtf(key)+"}");

   }

   public void writeFontStyle(int style)

   {

      // Each set bit opens its own group: 1 underline, 2 strike-through, 4 a plain group.
      // resetFontStyle writes one closing brace per opened group, and at least one whenever style
      // is above 0.
      if((style&1)>0)

         writeRaw("{\\ul1");

      if((style&2)>0)

         writeRaw("{\\strike");

      if((style&4)>0)

         writeRaw("{");

   }

   /**
    * \plain resets character formatting and its brace closes the first group; the loop closes the
    * rest. Example: style 3 has two bits set, so one more brace follows and both groups are
    * closed.
    */
   public void resetFontStyle(int style)

   {

      if(style>0)

      {

         writeRaw("\\plain\\ulnone}");

         for(int i=1;i<Integer.bitCount(style&7);i++)

            writeRaw("}");

      }

   }

   /**
    * Opens a HYPERLINK field and leaves its result group and an inner group open; endLink closes
    * all three. With the flag set the inner group underlines the link text.
    */
   public void startLink(String key,boolean foo)

   {

      if(foo)

         writeRaw("{\\field{\\*\\fldinst{HYPERLINK \""+escapeRtf(key)+"\"}}{\\fldrslt{\\ul\n");

      else

         writeRaw("{\\field{\\*\\fldinst{HYPERLINK \""+escapeRtf(key)+"\"}}{\\fldrslt{\n");

   }

   public void endLink(boolean foo)

   {

      if(foo)

         writeRaw("\\ul0}}}");

      else

         writeRaw("}}}");

      currentFont=null;

   }

   /**
    * Builds a nine-level list definition and a matching override. The id argument picks a
    * numbering-format code; an unknown id leaves cmd null, and each branch below then applies its
    * own default.
    */
   public void defineList(boolean option,int id,int key,int start)

   {

      if(!enabled)

         return;

      String prefix="\\levelnfc";

      String cmd=null;

      switch(id)

      {

         case 0:
            cmd=prefix+"255";
            break;

         case 1:
            cmd=prefix+"4";
            break;

         case 2:
            cmd=prefix+"3";
            break;

         case 3:
            cmd=prefix+"2";
            break;

         case 4:
            cmd=prefix+"1";
            break;

         case 5:
            cmd=prefix+"23";
            break;

         case 6:
            cmd=prefix+"18";
            break;

         default:
            break;

      }

      int i=0;

      // Ids count up only in pass 1, where the key is mapped to the new id; in any other pass the
      // id stays 0.
      if(pass==1)

      {

         listTemplateCounter++;

         i=listTemplateCounter;

         if(listTemplateIds==null)

            listTemplateIds=new HashMap();

         listTemplateIds.put(""+key,new Integer(i));

      }

      // Bullet lists cycle through three bullet characters across the nine levels; font and style
      // come from fontCommand as it is at the time of the call.
      if(!option)

      {

         if(cmd==null)

            cmd="\\levelnfc23";

         listTable=listTable+"{\\list\\listtemplateid"+i

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[0]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[1]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[2]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[3]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[4]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[5]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[6]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[7]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat1\\levelfollow0{"+fontCommand+"\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}"

                   +fontCommand+"\\dbch\\fi-360\\li"+indentTwips[8]+"}"

                   +"\\listid"+i+"}\n";

         // The override uses the same number for \listid and \ls, and list items reach it through
         // listTemplateIds.
         listOverrideTable=listOverrideTable+"{\\listoverride\\listid"+i+"\\listoverridecount0\\ls"+i+"}\n";

      }

      // Numbered lists start every level at start; each level text holds the placeholder for its
      // own level followed by a period, and \levelnumbers marks position 1 as that placeholder.
      if(option)

      {

         if(cmd==null)

            cmd="\\levelnfc0";

         listTable=listTable+"{\\list\\listtemplateid"+i

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[0]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[1]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[2]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[3]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[4]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[5]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[6]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[7]+"}\n"

                   +"{\\listlevel"+cmd+"\\leveljc0\\levelstartat"+start+"\\levelfollow0{"+fontCommand+"\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}"

                   +fontCommand+"\\fi-360\\li"+indentTwips[8]+"}"

                   +"\\listid"+i+"}\n";

         listOverrideTable=listOverrideTable+"{\\listoverride\\listid"+i+"\\listoverridecount0\\ls"+i+"}\n";

      }

   }

   /**
    * Opens a list item paragraph and leaves three groups open: the paragraph, a formatting group
    * and an inner \pard group, which endParagraph closes. The level is clamped to 0..8 so it can
    * index indentTwips.
    */
   public void writeListItem(int level,boolean ordered,String depth,int listId,boolean rtl)

   {

      if(!enabled)

         return;

      if(level<0)

         level=0;

      if(level>8)

         level=8;

      // A key not defined in pass 1 falls back to list 1.
      int numberingId=1;

      if(listTemplateIds!=null)

      {

         Integer i=(Integer)listTemplateIds.get(""+listId);

         if(i!=null)

            numberingId=i.intValue();

      }

      String cell="";

      if(currentGroup!=null)

         cell="\\intbl\\itap"+currentGroup.getDepth();

      String dir=rtl ? "\\rtlpar\\rtlch" : "\\ltrpar\\ltrch";

      // Ordered items show the given depth string as the visible list text, unordered items a
      // bullet; both repeat the font and color controls after \plain so marker and text keep them.
      if(ordered)

         writeRaw("{\\pard\n"

                  +cell

                  +"\\plain"+dir+" "+fontCommand+"\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}"+colorCommand+"\\kerning1\\hich\\dbch\\loch"

                  +"{\\listtext\\pard"

                  +dir+cell+fontCommand+"\\plain  "+escapeRtf(depth)

                  +"  }\\ilvl"+level+"\\ls"+numberingId+" \\li"+indentTwips[level]+"\\ri0\\lin"+indentTwips[level]+"\\rin0\\fi-360{"

                  +dir+"\\loch"+fontCommand+" {\\pard"+dir);

      else

         writeRaw("{\\pard\n"

                  +cell

                  +"\\plain"+dir+" "+fontCommand+"\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}"+colorCommand

                  +"\\kerning1\\hich\\dbch"+fontCommand+"\\loch{\\listtext\\pard"

                  +dir+cell+fontCommand+"\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl"+level+"\\ls"+numberingId+" \\li"+indentTwips[level]

                  +"\\ri0\\lin"+indentTwips[level]+"\\rin0\\fi-360{"

                  +dir+"\\loch"+fontCommand+" {\\pard"+dir);

      // Marks a paragraph start so leading spaces of the item text are dropped.
      atParagraphStart=true;

   }

   /**
    * Closes what writeListItem opened. A trailing paragraph mark is first swapped for a plain
    * brace, so the item does not end with an empty paragraph; the alignment control follows the
    * inner braces, and noPar closes the item without a paragraph mark.
    */
   public void endParagraph(ComputedStyle.TextAlign align,boolean noPar)

   {

      if(!enabled)

         return;

      if(removeTrailing("\n\\par}"))

         writeRaw("\n}");

      writeRaw("}}");

      if(align==ComputedStyle.TextAlign.Left)

         writeRaw("\\ql");

      else if(align==ComputedStyle.TextAlign.Right)

         writeRaw("\\qr");

      else if(align==ComputedStyle.TextAlign.Center)

         writeRaw("\\qc");

      else if(align==ComputedStyle.TextAlign.Justify)

         writeRaw("\\qj");

      if(noPar)

         writeRaw("}");

      else

         writeRaw("\\par}");

      // a closed item is a paragraph break: the next paragraph adds no empty one
      afterParagraphBreak=!noPar;

      currentFont=null;

   }

   /**
    * The first block becomes the outermost; later ones push the current block and nest inside it.
    * Sizes are scaled to twips and rounded by adding 0.5: a padding of 5 pixels at twipScale 12
    * gives 60.
    */
   public void startBlock(Color2 headerColor,boolean alignment,int borderBox,int leftPadding,int border,int background,int textIndent)

   {

      if(!enabled)

         return;

      // leftPadding, border, background and textIndent fill the block's left, top, right and
      // bottom parameters in that order.
      if(this.currentGroup==null)

         currentGroup=new RtfBlock(null,this,(int)(leftPadding*twipScale+0.5),(int)(border*twipScale+0.5),(int)(background*twipScale+0.5),(int)(textIndent*twipScale+0.5));

      else

      {

         this.groupStack.push(currentGroup);

         currentGroup=currentGroup.startNestedGroup(alignment,(int)(leftPadding*twipScale+0.5),(int)(border*twipScale+0.5),(int)(background*twipScale+0.5),(int)(textIndent*twipScale+0.5));

      }

      this.currentGroup.startGroup(headerColor,alignment);

      needsSpace=true;

   }

   public void writeTable(RtfCell[] row,Color2 bg,boolean allowNested,boolean allowRows,boolean deep)

   {

      if(!enabled)

         return;

      // Ignored when no block is open. The cells are changed in place, so passing the same array
      // again would scale its values a second time.
      if(this.currentGroup!=null)

      {

         needsSpace=true;

         // cell geometry arrives in pixels and is converted to twips here
         for(int i=0;i<row.length;i++)

         {

            row[i].rightEdge=(int)(twipScale*row[i].rightEdge+0.5);

            row[i].height=(int)(twipScale*row[i].height+0.5);

            row[i].padding.left=(int)(twipScale*row[i].padding.left+0.5);

            row[i].padding.right=(int)(twipScale*row[i].padding.right+0.5);

            row[i].padding.top=(int)(twipScale*row[i].padding.top+0.5);

            row[i].padding.bottom=(int)(twipScale*row[i].padding.bottom+0.5);

            row[i].borderWidths.left=(int)(twipScale*row[i].borderWidths.left+0.5);

            row[i].borderWidths.right=(int)(twipScale*row[i].borderWidths.right+0.5);

            row[i].borderWidths.top=(int)(twipScale*row[i].borderWidths.top+0.5);

            row[i].borderWidths.bottom=(int)(twipScale*row[i].borderWidths.bottom+0.5);

         }

         // The flags pass straight on: allowNested sets keep-with-next, allowRows keep-together,
         // and deep marks a header row.
         currentGroup.writeTableRows(row,bg,allowNested,allowRows,deep);

      }

   }

   /**
    * A true first argument ends the cell; false starts the content of a new cell, so
    * atParagraphStart is set and leading spaces of its text are dropped.
    */
   public void endTableCell(boolean value,float minHeight,boolean run)

   {

      if(!enabled)

         return;

      if(this.currentGroup!=null)

      {

         currentGroup.endCell(value,minHeight,run);

         atParagraphStart=true;

      }

      currentFont=null;

   }

   public void setAfterParagraphBreak()

   {

      afterParagraphBreak=true;

   }

   /**
    * Justified alignment from setAlignment switches this to a real paragraph end with contextual
    * spacing.
    */
   public void writeLineBreak()

   {

      if(contextualSpacing)

         writeRaw("\\par\\contextualspace");

      else

         writeRaw("\\line");

   }

   public void setPendingBreak()

   {

      pendingBreak=true;

   }

   /**
    * Pushes this paragraph's insets and writes its settings followed by an open brace;
    * endIndentedBlock pops the insets and closes the brace. Negative insets are clamped to 0
    * first.
    */
   public void beginParagraph(boolean keepN,int leftBorder,int topBorder,int rightBorder,int bottomBorder,float border,Color2 background,boolean rtl)

   {

      if(!enabled)

         return;

      leftBorder=Math.max(leftBorder,0);

      rightBorder=Math.max(rightBorder,0);

      topBorder=Math.max(topBorder,0);

      bottomBorder=Math.max(bottomBorder,0);

      Spacing pi=new Spacing(leftBorder,topBorder,rightBorder,bottomBorder);

      indentStack.push(pi);

      // The indents sum the insets of all open paragraphs. Example: an outer left of 10 and inner
      // left of 20 give 30 pixels, written as \li360 at twipScale 12.
      int i1=0;

      int i2=0;

      for(Object item : indentStack)

      {

         Spacing inset=(Spacing)item;

         i1=(int)(i1+inset.left);

         i2=(int)(i2+inset.right);

      }

      pendingBreak=false;

      // A block with nothing appended since its last cell start counts as a fresh item, like a
      // paragraph start.
      boolean itemStart=hasPendingContent();

      // At a start, or with keepN, no separating paragraph is written; space before is added only
      // at a real start, not for keepN alone.
      if(keepN || itemStart || isAtParagraphStart())

      {

         if(bottomBorder>0)

            writeRaw("\\sa"+(int)(bottomBorder*twipScale+0.5));

         if((itemStart || isAtParagraphStart()) && topBorder>0)

            writeRaw("\\sb"+(int)(topBorder*twipScale+0.5));

         if(i1>=0)

            writeRaw("\\li"+(int)(i1*twipScale+0.5));

         if(i2>=0)

            writeRaw("\\ri"+(int)(i2*twipScale+0.5));

         // The border argument is used as line spacing in twips, truncated rather than rounded.
         writeRaw("\\sl"+(int)(border*twipScale)+"\\slmult0");

         writeRaw("{");

      }

      else

      {

         // Otherwise the previous text is ended with an empty paragraph group, unless a paragraph
         // mark was just written.
         if(!atParagraphStart && !afterParagraphBreak)

            writeRaw("{\\par}");

         if(bottomBorder>0)

            writeRaw("\\sa"+(int)(bottomBorder*twipScale+0.5));

         if(topBorder>0)

            writeRaw("\\sb"+(int)(topBorder*twipScale+0.5));

         if(i1>=0)

            writeRaw("\\li"+(int)(i1*twipScale+0.5));

         if(i2>=0)

            writeRaw("\\ri"+(int)(i2*twipScale+0.5));

         writeRaw("\\sl"+(int)(border*twipScale)+"\\slmult0");

         writeRaw("{");

      }

      // Only opaque colors shade the paragraph.
      if(background!=null && background.getAlpha()==255)

      {

         int q=getColorIndex(background);

         writeControl("\\cbpat"+q);

         needsSpace=true;

      }

      writeRaw("\\widctlpar\\dbch\\loch");

      // Inside a block the paragraph is marked as table content at the block's nesting level.
      if(currentGroup!=null)

         writeRaw("\\intbl\\itap"+currentGroup.getDepth());

      if(this.rtl || rtl)

         writeRaw("\\rtlpar\\rtlch");

      atParagraphStart=true;

      afterParagraphBreak=false;

   }

   /**
    * Returns the table index of a color keyed by its toString, adding it at the next index when
    * new. Example: with two colors stored, a new one gets 3. Unlike registerColor, it adds in any
    * pass.
    */
   private int getColorIndex(Color2 background)

   {

      int i=0;

      Integer i2=(Integer)colorIndex.get(background.toString());

      if(i2==null)

      {

         i=colorIndex.size()+1;

         colorIndex.put(background.toString(),new Integer(i));

         colorTable+="\\red"+background.getRed()+"\\green"+background.getGreen()+"\\blue"+background.getBlue()+";";

      }

      else

         i=i2.intValue();

      return i;

   }

   public void beginSection(boolean visible)

   {

      if(!enabled)

         return;

   }

   public void beginPart()

   {

      if(!enabled)

         return;

   }

   /**
    * Ends the paragraph from beginParagraph. A trailing paragraph end is turned into a plain brace
    * before a new mark and brace are written, so one mark ends it. Stack.pop throws
    * EmptyStackException on an empty stack, so calls must pair with beginParagraph.
    */
   public void endIndentedBlock()

   {

      if(!enabled)

         return;

      indentStack.pop();

      contextualSpacing=false;

      if(removeTrailing("\n\\par}"))

         writeRaw("\n}");

      writeRaw("\n\\par}");

      // Compacting leaves only the last 10 characters of the block for later trailing checks.
      if(currentGroup!=null)

         currentGroup.compact();

      needsSpace=true;

      atParagraphStart=false;

      afterParagraphBreak=true;

      currentFont=null;

   }

   public void endBrace()

   {

      if(!enabled)

         return;

      writeRaw("}");

      needsSpace=true;

      currentFont=null;

   }

   /**
    * The full form writes an empty paragraph as its own group, marked as table content inside a
    * block.
    */
   public void writeParagraphBreak(boolean simple)

   {

      if(!enabled)

         return;

      if(simple)

         writeRaw("\\par");

      else

         writeRaw("\n{\\pard"

                  +(currentGroup!=null ? "\\intbl\\itap"+currentGroup.getDepth() : "")

                  +"\\par}\n");

      needsSpace=true;

      currentFont=null;

   }

   /**
    * With keepN nothing is closed. Removing and rewriting \par} only drops whitespace after it; a
    * trailing pair of \line before a brace is dropped. The open block then ends its cell content.
    */
   public void endBlockGroup(boolean keepN)

   {

      if(!enabled || keepN)

         return;

      if(removeTrailing("\\par}"))

         writeRaw("\\par}");

      if(removeTrailing("\\line\\line\n}"))

         writeRaw("}");

      if(currentGroup!=null)

         currentGroup.closeCellContent();

      needsSpace=true;

      currentFont=null;

   }

   public void endTableRow()

   {

      if(!enabled)

         return;

      needsSpace=true;

      if(this.currentGroup!=null)

         currentGroup.endRow();

   }

   /**
    * A nested block has already copied its text into its parent in closeGroup, so popping just
    * drops it; the outermost adds its text and a final brace to buffer, in pass 2 only, and is
    * discarded. What follows is treated as after a paragraph break.
    */
   public void endGroup()

   {

      if(!enabled)

         return;

      needsSpace=true;

      if(currentGroup!=null)

      {

         currentGroup.closeGroup();

         if(groupStack.size()>0)

            currentGroup=(RtfBlock)groupStack.pop();

         else

         {

            if(pass==2)

               buffer.append(currentGroup.toString()+"}\n");

            currentGroup=null;

         }

      }

      atParagraphStart=false;

      afterParagraphBreak=true;

      currentFont=null;

   }

   /**
    * Justify also turns on contextualSpacing, which lasts until endIndentedBlock.
    */
   public void setAlignment(ComputedStyle.TextAlign align)

   {

      if(!enabled || align==null)

         return;

      if(align==ComputedStyle.TextAlign.Left)

         writeControl("\\ql");

      else if(align==ComputedStyle.TextAlign.Right)

         writeControl("\\qr");

      else if(align==ComputedStyle.TextAlign.Center)

         writeControl("\\qc");

      else if(align==ComputedStyle.TextAlign.Justify)

      {

         writeControl("\\qj");

         contextualSpacing=true;

      }

   }

   /**
    * "center" and "middle" both give centered; any value not listed writes nothing.
    */
   public void setVerticalAlign(String align)

   {

      if(!enabled || align==null)

         return;

      if(align.equals("center") || align.equals("middle"))

         writeControl("\\tsvertalc");

      else if(align.equals("top"))

         writeControl("\\tsvertalt");

      else if(align.equals("bottom"))

         writeControl("\\tsvertalb");

   }

   public void enable()

   {

      enabled=true;

   }

   public void disable()

   {

      enabled=false;

   }

   public void reset()

   {

   }

   public void writePageBreak()

   {

      if(!enabled)

         return;

      needsSpace=false;

      writeRaw("\\page\n");

   }

   /**
    * @return Returns the listLevel.
    */
   public int getListLevel()

   {

      return this.listLevel;

   }

   /**
    * @return Returns the nestLevel.
    */
   public int getNestLevel()

   {

      return nestLevel;

   }

   public boolean supportsEmbeddedFonts()

   {

      return false;

   }

   /**
    * @return Returns the textColor.
    */
   public Color2 getTextColor()

   {

      return this.textColor;

   }

   /**
    * Only opaque colors are written; the color is added to the table if missing.
    */
   public void setHighlight(Color2 check)

   {

      if(!enabled)

         return;

      if(check==null || check.getAlpha()!=255)

         return;

      int i=getColorIndex(check);

      writeControl("\\cb"+i);

      needsSpace=true;

   }

   /**
    * @param textColor The textColor to set.
    */
   public void setTextColor(Color2 textColor)

   {

      if(!enabled)

         return;

      if(textColor==null || textColor.getAlpha()!=255)

         return;

      // The control is also kept in colorCommand for list items written later.
      int i=getColorIndex(textColor);

      writeControl("\\cf"+i);

      colorCommand="\\cf"+i;

      needsSpace=true;

      this.textColor=textColor;

   }

   public void setBorderColor(Color2 textColor)

   {

      if(!enabled)

         return;

      if(textColor==null || textColor.getAlpha()!=255)

         return;

      int i=getColorIndex(textColor);

      writeControl("\\brdrcf"+i);

      needsSpace=true;

      this.textColor=textColor;

   }

   /**
    * @param cellBGColor The background color to set.
    */
   public void setCellBackground(Color2 cellBGColor)

   {

      if(!enabled)

         return;

      // A null color while a background is set resets it by shading with white and clearing
      // backgroundColor; a null color with none set does nothing. A translucent color writes no
      // control and is stored as white.
      boolean reset=false;

      if(cellBGColor==null && this.backgroundColor!=null)

      {

         cellBGColor=Color2.getColor("white");

         reset=true;

      }

      if(cellBGColor==null)

         return;

      if(cellBGColor.getAlpha()==255)

      {

         int i=getColorIndex(cellBGColor);

         writeControl("\\chcbpat"+i);

         needsSpace=true;

      }

      else

         cellBGColor=Color2.getColor("white");

      if(reset)

         this.backgroundColor=null;

      else

         this.backgroundColor=cellBGColor;

   }

   /**
    * The pass-1 counterpart of getColorIndex: adds opaque colors so the table is complete when
    * startPass(2) prints it; in other passes it does nothing.
    */
   public void registerColor(Color2 color)

   {

      if(pass!=1 || !enabled)

         return;

      if(color==null || color.getAlpha()!=255)

         return;

      int i=0;

      Integer i2=(Integer)colorIndex.get(color.toString());

      if(i2==null)

      {

         i=colorIndex.size()+1;

         colorIndex.put(color.toString(),new Integer(i));

         colorTable+="\\red"+color.getRed()+"\\green"+color.getGreen()+"\\blue"+color.getBlue()+";";

      }

   }

   /**
    * Writes the stored font, style and size controls again without changing currentFont.
    */
   public void reapplyFont()

   {

      if(!enabled)

         return;

      if(this.fontCommand!=null)

         this.writeControl(fontCommand);

   }

   /**
    * Adds the font family to the font table on first use, mapping the logical families serif and
    * sansserif to Times New Roman and Arial. Controls are written only when the font differs from
    * currentFont, and fontCommand keeps them for lists.
    */
   public void setFont(FontMetrics fm)

   {

      if(!enabled)

         return;

      Font font=fm.getFont();

      String fontName=font.getFamily(Locale.ENGLISH);

      if(fontName.equalsIgnoreCase("serif"))

         fontName="Times New Roman";

      else if(fontName.equalsIgnoreCase("sansserif"))

         fontName="Arial";

      int i=0;

      Integer i2=(Integer)fontIndex.get(fontName);

      if(i2==null)

      {

         i=fontIndex.size()+1;

         fontIndex.put(fontName,new Integer(i));

         fontTable+="{\\f"+i+" "+fontName+";}";

      }

      else

         i=i2.intValue();

      if(currentFont==null || !currentFont.equals(font))

      {

         writeControl("\\f"+i);

         fontCommand="\\f"+i;

         // The style comes from fm.style rather than the font; a style outside the four cases
         // writes no bold or italic control.
         switch(fm.style)

         {

            case Font.PLAIN:

               writeControl("\\i0\\b0");

               fontCommand+="\\i0\\b0";

               break;

            case Font.BOLD:

               writeControl("\\b\\i0");

               fontCommand+="\\i0\\b";

               break;

            case Font.ITALIC:

               writeControl("\\i\\b0");

               fontCommand+="\\i\\b0";

               break;

            case (Font.ITALIC|Font.BOLD):

               writeControl("\\b\\i");

               fontCommand+="\\i\\b";

               break;

         }

         // \fs takes half-points. Example: size 16 at twipScale 15 gives 16*15/20 = 12, doubled to
         // 24, so 12 points; the cast truncates before doubling, so the value is always even.
         writeControl("\\fs"+(int)(font.getSize()*twipScale/20.0)*2);

         fontCommand+="\\fs"+(int)(font.getSize()*twipScale/20.0)*2;

      }

      currentFont=font;

      needsSpace=true;

   }

   /**
    * Works like the other overload but is keyed by the face name instead of the family, with the
    * style read from the font itself.
    */
   public void setFont(Font font)

   {

      if(!enabled)

         return;

      String fontName=font.getFontName(Locale.ENGLISH);

      if(fontName.equalsIgnoreCase("serif"))

         fontName="Times New Roman";

      else if(fontName.equalsIgnoreCase("sansserif"))

         fontName="Arial";

      if(font!=null)

      {

         int i=0;

         Integer i2=(Integer)fontIndex.get(fontName);

         if(i2==null)

         {

            i=fontIndex.size()+1;

            fontIndex.put(fontName,new Integer(i));

            fontTable+="{\\f"+i+" "+fontName+";}";

         }

         else

            i=i2.intValue();

         if(currentFont==null || !currentFont.equals(font))

         {

            writeControl("\\f"+i);

            fontCommand="\\f"+i;

            switch(font.getStyle())

            {

               case Font.PLAIN:

                  writeControl("\\i0\\b0");

                  fontCommand+="\\i0\\b0";

                  break;

               case Font.BOLD:

                  writeControl("\\b\\i0");

                  fontCommand+="\\b\\i0";

                  break;

               case Font.ITALIC:

                  writeControl("\\i\\b0");

                  fontCommand+="\\i\\b0";

                  break;

               case (Font.ITALIC|Font.BOLD):

                  writeControl("\\b\\i");

                  fontCommand+="\\b\\i";

                  break;

            }

            writeControl("\\fs"+(int)(font.getSize()*twipScale/20.0)*2);

            fontCommand+="\\fs"+(int)(font.getSize()*twipScale/20.0)*2;

         }

         currentFont=font;

         needsSpace=true;

      }

   }

   /**
    * Only logs and stores the rectangle; no RTF is written and isVisible does not use it.
    */
   public void setClip(int x,int y,int width,int height)

   {

      if(!enabled)

         return;

      this.cache.log((short)256,"set clip "+x+" "+y+" "+width+" "+height);

      this.clipRect=new Rectangle2(x,y,width,height);

   }

   /**
    * @return clip rectangle  
    */
   public Rectangle2 getClip()

   {

      return clipRect;

   }

   /**
    * Writes image bytes as a hex picture in a \shppict group, with source pixel sizes and goal
    * sizes in twips. GIF data is labelled png, matching drawImage, which converts GIF to PNG
    * before calling here; any other unlisted type returns false.
    */
   public boolean writeEmbeddedImage(byte[] data,int x,int y,int width,int height,CachedImage.ImageType type)

   {

      // The log runs before the pass check, so pass-1 calls are logged too.
      this.cache.log((short)256,"embed PNG/JPG image "+width+" "+height);

      if(pass!=2 || !enabled)

         return false;

      String imageType="gif";

      switch(type)

      {

         case GIF:
            imageType="png";
            break;

         case JPEG:
            imageType="jpeg";
            break;

         case PNG:
         case PNGE:
            imageType="png";
            break;

         default:
            return false;

      }

      StringBuilder buf=new StringBuilder();

      for(int i=0;i<data.length;i++)

      {

         // toHexString of a negative byte gives eight digits, so only the last two are kept; a
         // single digit is padded. Example: -1 gives ffffffff, kept as ff; 10 gives a, padded to
         // 0a.
         String byteData=Integer.toHexString(data[i]);

         if(byteData.length()==1)

            byteData="0"+byteData;

         if(byteData.length()>2)

            byteData=byteData.substring(byteData.length()-2);

         buf.append(byteData);

         // A newline after every 64 bytes keeps lines at 128 hex digits; RTF readers skip newlines
         // in hex data.
         if(i%64==63)

            buf.append('\n');

      }

      writeRaw("\n{\\*\\shppict{\\pict\\"+imageType+"blip\\picw"+width+"\\picwgoal"+(int)(width*twipScale+0.5)+"\\pich"+height+"\\pichgoal"+(int)(height*twipScale+0.5)+"\n");

      writeRaw(buf.toString());

      writeRaw("}}\n");

      // Flushing prints the buffer at once; inside a block the picture stays in the block until it
      // closes.
      flushBuffer();

      needsSpace=false;

      return true;

   }

   public boolean drawImage(CachedImage image,int x,int y,int width,int height,boolean foo) throws ForcedTerminationException

   {

      if(pass!=2 || !enabled)

         return false;

      // Original image bytes are embedded unless a metafile is forced globally or by the last
      // argument. Then the decoded image is re-encoded as a metafile. getData() gives only the
      // image data of a PNG, so its file is taken; a GIF is re-encoded as PNG.
      if(!forceWmf && !foo)

      {

         byte[] data=image.getType()==CachedImage.ImageType.PNGE?image.getSource().getData():image.getData();

         if(image.getType()==CachedImage.ImageType.GIF)

         {

            ByteArrayOutputStream png=new ByteArrayOutputStream();

            try

            {

               // An IOException while converting makes the call return false with nothing written.
               ImageIO.write(ImageIO.read(new ByteArrayInputStream(data)),"png",png);

            }

            catch(IOException e)

            {

               return false;

            }

            data=png.toByteArray();

         }

         return this.writeEmbeddedImage(data,x,y,width,height,image.getType());

      }

      // On the metafile path picw and pich take the source size and the goal sizes the scaled
      // target size; the hex encoding matches writeEmbeddedImage.
      int origwidth=image.getWidth();

      int origheight=image.getHeight();

      this.cache.log((short)256,"draw image "+origwidth+" "+origheight);

      MetafileWriter wi=new MetafileWriter();

      wi.encode(image.getImage(),origwidth,origheight);

      byte[] data=wi.toByteArray();

      StringBuilder buf=new StringBuilder();

      for(int i=0;i<data.length;i++)

      {

         String byteData=Integer.toHexString(data[i]);

         if(byteData.length()==1)

            byteData="0"+byteData;

         if(byteData.length()>2)

            byteData=byteData.substring(byteData.length()-2);

         buf.append(byteData);

         if(i%64==63)

            buf.append('\n');

      }

      writeRaw("\n{{\\pict\\wmetafile8\\picw"+origwidth+"\\picwgoal"+(int)(width*twipScale+0.5)+"\\pich"+origheight+"\\pichgoal"+(int)(height*twipScale+0.5)+"\n");

      writeRaw(buf.toString());

      writeRaw("}}\n");

      flushBuffer();

      needsSpace=false;

      return true;

   }

   public void drawString(String text,int x,int y)

   {

      if(!enabled)

         return;

      if(text==null || "".equals(text))

         return;

      this.cache.log((short)256,"draw string ["+text+"] "+y);

      writeText(text);

      // Raw newlines pass through escaping and RTF readers ignore them, so a trailing newline is
      // also written as \line.
      if(text.charAt(text.length()-1)=='\n')

         writeRaw("\\line");

   }

   /**
    * The third argument is used as the character count of the string.
    */
   public void drawChars(char[] line,int offset,int baseline,int width,int mode)

   {

      if(!enabled)

         return;

      writeText(new String(line,offset,baseline));

   }

   /**
    * @return Returns the backgroundColor.
    */
   public Color2 getBackgroundColor()

   {

      return this.backgroundColor;

   }

   public boolean isVisible(int x,int y)

   {

      return true;

   }

   public int getPendingIndent()

   {

      return 0;

   }

   /**
    * All arguments are ignored; only a page break is written.
    */
   public void writeNewPage(int index,int availHeight,String bgcontent,String a1,boolean a2,String a3,String a4)

   {

      writePageBreak();

   }

   public void ignore(int index)

   {

   }

   /**
    * Collects the RTF of one block and its table rows. Text goes to content; compact moves all but
    * its tail into flushed, and toString joins both. A nested block links to its parent and copies
    * its finished text into it on closeGroup.
    */
   public static class RtfBlock

   {

      /**
       * Live tail of the text, the only part removeTrailing searches; flushed holds everything
       * before it.
       */
      private StringBuilder content=new StringBuilder();

      private StringBuilder flushed=new StringBuilder();

      private RtfBlock parent;

      /**
       * Number of ancestors: 0 for the outermost block; getDepth adds 1 for the \itap level.
       */
      private int depth=0;

      private RtfWriter owner;

      /**
       * Definition of the current row: written at once at depth 0, held for endRow in nested
       * blocks, and appended after a nested child's closing brace.
       */
      private String rowProps="";

      /**
       * Set when a nested block starts here; the first appendText afterwards repeats pendingText,
       * and closeCellContent writes an empty cell if no text came.
       */
      private boolean cellPending=false;

      /**
       * Set by appendText and cleared when endCell starts new cell content.
       */
      private boolean hasContent=false;

      /**
       * Controls collected by appendPending, dropped when cell content closes.
       */
      private String pendingText;

      /**
       * Opaque header color from startGroup, the last choice for cell shading.
       */
      private Color2 groupColor;

      /**
       * From writeTableRows; keepNext and keepTogether add \keepn and \keep to each new cell
       * paragraph.
       */
      private boolean keepNext;

      private boolean keepTogether;

      /**
       * Row left indent in twips, also added to each cell's right edge.
       */
      private int indent=0;

      /**
       * Heights of the exact-height spacer paragraphs written before and after the block.
       */
      private int spaceBefore=0;

      private int spaceAfter=0;

      /**
       * @return Returns the rowProps.
       */
      public String getRowProps()

      {

         return rowProps;

      }

      /**
       * @return has Content
       */
      public boolean hasContent()

      {

         return hasContent;

      }

      public int getDepth()

      {

         return depth+1;

      }

      public RtfBlock(RtfBlock parent,RtfWriter owner,int left,int top,int right,int bottom)

      {

         this.parent=parent;

         this.indent=left;

         this.spaceBefore=top;

         this.spaceAfter=bottom;

         this.owner=owner;

         // Depth counts the parent and each of its ancestors. Example: a block inside a nested
         // block gets depth 2 and writes \itap3.
         if(parent!=null)

         {

            depth++;

            RtfBlock rp=parent;

            while((rp=rp.getParent())!=null)

               depth++;

         }

      }

      /**
       * The outermost block opens two groups and nested ones one; closeGroup closes one and the
       * writer's endGroup adds the last brace for the outermost. A spacer paragraph, exact height
       * through the negative \sl and at least 1 twip, is written when alignment is false or
       * spaceBefore is positive.
       */
      public void startGroup(Color2 headerColor,boolean alignment)

      {

         if(headerColor!=null && headerColor.getAlpha()==255)

         {

            groupColor=headerColor;

            // Registering only has an effect in pass 1.
            owner.registerColor(headerColor);

         }

         if(depth==0)

         {

            if(!alignment || spaceBefore>0)

            {

               content.append("{{\n\\pard\\sl-"+Math.max(spaceBefore,1)+"\\slmult0\\par\n");

            }

            else

            {

               content.append("{{\n");

            }

         }

         else

         {

            // it's a nested group
            if(!alignment || spaceBefore>0)

            {

               content.append("{\n\\par\n");

            }

            else

            {

               content.append("{\n");

            }

         }

      }

      /**
       * A nested block appends the parent's held row definition after its brace and a spacer
       * paragraph at the parent's level, then copies its whole text into the parent.
       */
      public void closeGroup()

      {

         if(depth==0)

         {

            content.append("\\pard}\n");

            if(spaceAfter>0)

               content.append("\\pard\\sl-"+spaceAfter+"\\slmult0\\par");

         }

         else

         {

            content.append("}").append(parent.getRowProps());

            if(spaceAfter>0)

               content.append("\\pard\\intbl\\itap"+parent.getDepth()+"\\sl-"+spaceAfter+"\\slmult0\\par\\pard\\intbl\\itap"+parent.getDepth()+" ");

            parent.appendText(this.toString());

         }

      }

      /**
       * Builds the row definition: row height is the smallest cell height, alignment comes from
       * the first cell, covered cells get no definition, and each other cell gets vertical
       * alignment, merge flags, borders, padding, shading and its right edge.
       */
      public void writeTableRows(RtfCell[] row,Color2 bg,boolean allowRows,boolean allowCells,boolean header)

      {

         if(row==null || row.length==0)

            return;

         this.keepNext=allowRows;

         this.keepTogether=allowCells;

         // Example: cells 300, 240 and 400 twips high give \trrh240.
         int height=row[0].height;

         for(int i=1;i<row.length;i++)

            height=Math.min(height,row[i].height);

         if(bg!=null && bg.getAlpha()==255)

            owner.registerColor(bg);

         rowProps="";

         String extra="";

         if(row[0].align==ComputedStyle.TextAlign.Left)

            extra="\\trql";

         else if(row[0].align==ComputedStyle.TextAlign.Right)

            extra="\\trqr";

         else if(row[0].align==ComputedStyle.TextAlign.Center)

            extra="\\trqc";

         if(depth==0)

         {

            rowProps+="\\trowd"+extra+(header ? "\\trhdr" : "")+(owner.rtl ? "\\rtlrow" : "");

            // Heights at or above Short.MAX_VALUE pixels after scaling count as unset and get no
            // \trrh.
            if(height<(int)(Short.MAX_VALUE*owner.twipScale))

               rowProps+="\\trrh"+height;

            if(indent>0)

               rowProps+="\\trleft"+indent+"\\tblindtype3\\tblind"+indent;

            rowProps+="\n";

            for(int i=0;i<row.length;i++)

            {

               if(row[i].covered)

                  continue;

               String valign="\\clvertalc";

               if(row[i].verticalAlign!=null)

                  if(row[i].verticalAlign.equals("top"))

                     valign="\\clvertalt";

                  else if(row[i].verticalAlign.equals("bottom"))

                     valign="\\clvertalb";

               String vmgf="";

               if(row[i].mergeStart)

                  vmgf="\\clvmgf";

               else if(row[i].mergeContinue)

                  vmgf="\\clvmrg";

               // Shading takes the cell color, then the row color, then the group color; each is
               // only looked up, so a color missing from the table leaves the cell unshaded with
               // \clshdrawnil.
               int bgindex=-1;

               if(row[i].background!=null && row[i].background.getAlpha()==255)

               {

                  // cell-specific
                  Integer i2=(Integer)owner.colorIndex.get(row[i].background.toString());

                  if(i2!=null)

                     bgindex=i2.intValue();

               }

               else if(bg!=null && bg.getAlpha()==255)

               {

                  // general
                  Integer i2=(Integer)owner.colorIndex.get(bg.toString());

                  if(i2!=null)

                     bgindex=i2.intValue();

               }

               else if(groupColor!=null && groupColor.getAlpha()==255)

               {

                  // grouping
                  Integer i2=(Integer)owner.colorIndex.get(groupColor.toString());

                  if(i2!=null)

                     bgindex=i2.intValue();

               }

               // A border is \brdrnil at width 0 and single otherwise; border colors go through
               // getColorIndex, which adds them if needed. \clpadf*3 gives the padding in twips,
               // and \cellx is capped at 31500 twips.
               rowProps+=valign+vmgf

                         +"\\clbrdrt"+(row[i].borderWidths.top==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.top)

                         +((row[i].borderColors!=null && row[i].borderColors.top!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.top) : "")

                         +"\\clbrdrb"+(row[i].borderWidths.bottom==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.bottom)

                         +((row[i].borderColors!=null && row[i].borderColors.bottom!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.bottom) : "")

                         +"\\clbrdrl"+(row[i].borderWidths.left==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.left)

                         +((row[i].borderColors!=null && row[i].borderColors.left!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.left) : "")

                         +"\\clbrdrr"+(row[i].borderWidths.right==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.right)

                         +((row[i].borderColors!=null && row[i].borderColors.right!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.right) : "")

                         +"\\clpadl"+(int)row[i].padding.left

                         +"\\clpadr"+(int)row[i].padding.right

                         +"\\clpadt"+(int)row[i].padding.top

                         +"\\clpadb"+(int)row[i].padding.bottom

                         +"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"

                         +((bgindex<0) ? "\\clshdrawnil" : "\\clcbpat"+bgindex+"\\clcbpatraw"+bgindex)

                         +"\\cellx"+Math.min(indent+row[i].rightEdge,31500)+"\n";

            }

            content.append(rowProps);

            rowProps="";

         }

         else

         {

            // nested cells: the row properties are written at the row end
            content.append("\\pard\\itap").append(depth+1+extra);

            if(height<(int)(Short.MAX_VALUE*owner.twipScale))

               rowProps+="\\trrh"+height;

            if(indent>0)

               rowProps+="\\trleft"+indent+"\\tblindtype3\\tblind"+indent;

            rowProps+="\n";

            for(int i=0;i<row.length;i++)

            {

               if(row[i].covered)

                  continue;

               String valign="\\clvertalc";

               if(row[i].verticalAlign!=null)

                  if(row[i].verticalAlign.equals("top"))

                     valign="\\clvertalt";

                  else if(row[i].verticalAlign.equals("bottom"))

                     valign="\\clvertalb";

               int bgindex=-1;

               // Nested cells accept any non-null color here, without the opacity check used at
               // depth 0.
               if(row[i].background!=null)

               {

                  Integer i2=(Integer)owner.colorIndex.get(row[i].background.toString());

                  if(i2!=null)

                     bgindex=i2.intValue();

               }

               else if(bg!=null)

               {

                  // specific background
                  Integer i2=(Integer)owner.colorIndex.get(bg.toString());

                  if(i2!=null)

                     bgindex=i2.intValue();

               }

               else if(groupColor!=null)

               {

                  // grouping
                  Integer i2=(Integer)owner.colorIndex.get(groupColor.toString());

                  if(i2!=null)

                     bgindex=i2.intValue();

               }

               String vmgf="";

               if(row[i].mergeStart)

                  vmgf="\\clvmgf";

               else if(row[i].mergeContinue)

                  vmgf="\\clvmrg";

               rowProps+=valign+vmgf

                         +"\\clbrdrt"+(row[i].borderWidths.top==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.top)

                         +((row[i].borderColors!=null && row[i].borderColors.top!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.top) : "")

                         +"\\clbrdrb"+(row[i].borderWidths.bottom==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.bottom)

                         +((row[i].borderColors!=null && row[i].borderColors.bottom!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.bottom) : "")

                         +"\\clbrdrl"+(row[i].borderWidths.left==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.left)

                         +((row[i].borderColors!=null && row[i].borderColors.left!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.left) : "")

                         +"\\clbrdrr"+(row[i].borderWidths.right==0 ? "\\brdrnil" : "\\brdrs\\brdrw"+(int)row[i].borderWidths.right)

                         +((row[i].borderColors!=null && row[i].borderColors.right!=null) ? "\\brdrcf"+owner.getColorIndex(row[i].borderColors.right) : "")

                         +"\\clpadl"+(int)row[i].padding.left

                         +"\\clpadr"+(int)row[i].padding.right

                         +"\\clpadt"+(int)row[i].padding.top

                         +"\\clpadb"+(int)row[i].padding.bottom

                         +"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"

                         +((bgindex<0) ? "\\clshdrawnil" : "\\clcbpat"+bgindex+"\\clcbpatraw"+bgindex)

                         +"\\cellx"+Math.min(indent+row[i].rightEdge,31500)+"\n";

            }

         }

      }

      /**
       * Nested rows write the held definition inside \nesttableprops followed by \nestrow, plus a
       * \nonesttables paragraph for readers without nested tables, and then clear it.
       */
      public void endRow()

      {

         if(depth==0)

            // this command is for toplevel rows. for nested rows, see below.
            content.append("\\pard\\intbl\\row\n");

         else

         {

            content.append("{{\\*\\nesttableprops\\trowd ");

            if(this.owner.rtl)

               content.append("\\rtlrow");

            else

               content.append("\\ltrrow");

            content.append(rowProps).append("\\nestrow").append("}{\\nonesttables\\par}");

            if(this.owner.rtl)

               content.append("\\rtlrow}\n");

            else

               content.append("\\ltrrow}\n");

            rowProps="";

         }

      }

      /**
       * With last set, ends the cell: \cell at depth 0, or \nestcell with a \nonesttables
       * paragraph when nested. Otherwise starts cell content: clears hasContent, sets line spacing
       * from height in twips, opens a \pard\intbl paragraph at depth 0 with the keep flags, and
       * adds right-to-left controls when the third argument or the owner's rtl is set.
       */
      public void endCell(boolean last,float height,boolean ltrrow)

      {

         if(last)

         {

            if(depth==0)

               content.append("\\pard\\intbl\\cell\n");

            else

            {

               content.append("{}");

               content.append("\\nestcell{\\nonesttables\\par}\n");

            }

            return;

         }

         hasContent=false;

         content.append("\\sl"+(int)(height*owner.twipScale)+"\\slmult0");

         if(depth==0)

            content.append("\\pard\\intbl"+(keepNext ? "\\keepn" : "")+(keepTogether ? "\\keep" : ""));

         else

            content.append((keepNext ? "\\keepn" : "")+(keepTogether ? "\\keep" : ""));

         if(owner.rtl || ltrrow)

            content.append("\\rtlpar\\rtlch");

      }

      /**
       * If a nested block started here and no text followed, an empty cell group is written;
       * otherwise \plain resets formatting before \cell. The pending controls are then dropped and
       * the content compacted.
       */
      public void closeCellContent()

      {

         if(depth==0)

         {

            if(cellPending)

            {

               content.append("\\pard\\intbl{\\cell}");

               cellPending=false;

            }

            else

            {

               content.append("\\plain\\cell");

            }

         }

         else

         {

            content.append("\\nestcell{\\nonesttables\\par}");

         }

         content.append("\n");

         pendingText=null;

         compact();

      }

      /**
       * Repeats pendingText once if a nested block started since, then appends.
       */
      public void appendText(String str)

      {

         hasContent=true;

         if(cellPending)

         {

            if(pendingText!=null)

               content.append(pendingText);

            cellPending=false;

         }

         content.append(str);

      }

      /**
       * Appends the control now and also keeps it for repetition by appendText.
       */
      public void appendPending(String control)

      {

         if(pendingText==null)

            pendingText=control;

         else

            pendingText+=control;

         content.append(control);

      }

      /**
       * Marks this block as cell-pending and returns a child; the four int arguments become the
       * child's left, top, right and bottom values.
       */
      public RtfBlock startNestedGroup(boolean flavour,int floating,int caption,int row,int col)

      {

         this.cellPending=true;

         return new RtfBlock(this,owner,floating,caption,row,col);

      }

      /**
       * Moves all but the last 10 characters to the flushed part, so trailing
       * checks still see the live end of the content.
       */
      public void compact()

      {

         // Example: 25 characters leave 15 in flushed and 10 in content; 10 or fewer move nothing.
         String s=content.toString();

         String pendingPart=s.substring(Math.max(0,s.length()-10));

         flushed.append(s.substring(0,s.length()-pendingPart.length()));

         content=new StringBuilder();

         content.append(pendingPart);

      }

      /**
       * Compacts first, so each call moves text into flushed, though the joined result stays the
       * same.
       */
      @Override
	public String toString()

      {

         compact();

         return flushed.toString()+content.toString();

      }

      /**
       * @return Returns the parent.
       */
      public RtfBlock getParent()

      {

         return parent;

      }

   }

}
