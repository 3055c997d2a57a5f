/*
 * Turns paint calls into RTF by forwarding them to com.melvatro.rtf.RtfWriter, which owns the
 * output stream. Most overrides call super first so the base state stays in step, then make one
 * matching call on rtf. The stacks listItems and itemBoxes remember what each open call started,
 * so the matching close call writes the right ending. The same paint calls must run after
 * startPass(1) and again after startPass(2), and write ends the document. A
 * ForcedTerminationException raised while writing a picture is held in stopped and rethrown from
 * tick or write.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * The graphics state of the RTF output. Layout runs on it as on any state; painting runs twice,
 * pass 1 collecting fonts, colours and lists and pass 2 writing, and each paint call is handed to
 * com.melvatro.rtf.RtfWriter, which writes the RTF. Positions are ignored: RTF flows its text.
 */
public class RtfWriter extends GraphicsState {

    /**
     * Created once in the constructor with the output stream; every RTF write and the final close
     * go through it.
     */
    private final com.melvatro.rtf.RtfWriter rtf;

    /** Headers and footers are written only while a section is active (pass 2). */
    private boolean sectionActive;

    /** For each open startListItem: true for a list item, false for a plain paragraph. */
    private final Stack<Boolean> listItems = new Stack<>();

    /** For each open item box: true for the content box of a list item. */
    private final Stack<Boolean> itemBoxes = new Stack<>();

    /**
     * linkOpen is true from addLink until the next endLink or endAnnotation; linkUnderlined is
     * what endField passes to rtf.endLink.
     */
    private boolean linkOpen, linkUnderlined;

    /** A termination met while loading a picture, thrown at the next tick or write. */
    private ForcedTerminationException stopped;

    public RtfWriter(MELVATRO melvatro, DocumentRenderer doc, OutputStream out, int width, int available, PageSize pageSize,
                     PageMargins margins, boolean titlePage, Vector<StatusMessage> messages, boolean evaluationCopy,
                     boolean forceWmf, FileCache cache) {
        super(melvatro, doc, 1f, 1f, width, available, messages);
        // Both the page size and the current page size start as the given size.
        this.pageSize = pageSize;
        this.currentPageSize = pageSize;
        this.pageMargins = margins;
        rtf = new com.melvatro.rtf.RtfWriter(out, width, pageSize, margins, titlePage, evaluationCopy, forceWmf, cache);
    }

    // ------------------------------------------------------------ document and passes

    /** Pass 1 collects the font, colour and list tables; pass 2 writes the header and the body. */
    public void startPass(int pass) {
        rtf.startPass(pass);
    }

    public void setTitle(String title) {
        documentTitle = title;
        rtf.setTitle(title);
    }

    public void setMetaText(String text) {
        subject = text;
    }

    /** Different first-page header or footer: \titlepg, read when pass 2 starts. */
    public void setSeparateSections(boolean separate) {
        rtf.titlePage = separate;
    }

    public void setSectionActive(boolean active) {
        sectionActive = active;
    }

    /** Starts a header; its page-margin box paints only inside a box. flushHeader ends it. */
    public void setHeaderPass(boolean firstPage) {
        // A header box of the current width and zero height is opened even when no section is
        // active, so layout stays paired with flushHeader.
        beginBox(null, getCurrentWidth(), 0f, null, "page header");
        if (sectionActive) {
            rtf.writeHeader(firstPage);
        }
    }

    public void flushHeader() {
        if (sectionActive) {
            rtf.endHeader();
        }
        // This is super.endBox rather than endBox, because this class's endBox writes
        // endIndentedBlock to the RTF, which setHeaderPass did not start.
        super.endBox();
    }

    public void setFooterPass(boolean firstPage) {
        beginBox(null, getCurrentWidth(), 0f, null, "page footer");
        if (sectionActive) {
            rtf.writeFooter(firstPage);
        }
    }

    public void flushFooter() {
        if (sectionActive) {
            // A footer ends through endBlock, whereas a header ends through endHeader.
            rtf.endBlock();
        }
        super.endBox();
    }

    @Override
    public void tick() throws IOException {
        // A termination stored by picture surfaces here, at the next tick, rather than inside the
        // paint call.
        if (stopped != null) {
            throw stopped;
        }
        super.tick();
    }

    /** Closes the document; the writer was given the stream when it was created. */
    @Override
    public void write(OutputStream out) throws IOException {
        if (stopped != null) {
            throw stopped;
        }
        rtf.close();
    }

    @Override
    public boolean isRtf() {
        return true;
    }

    /** Text is flowed, not placed: renders hand it over in reading order. */
    @Override
    public boolean isFloating() {
        return true;
    }

    // ------------------------------------------------------------ text runs

    @Override
    public void setBackground(Color2 c) {
        super.setBackground(c);
        // The background also becomes the RTF cell background.
        rtf.setCellBackground(c);
    }

    /** Bits: 1 underline, 2 strike-through, 4 a plain group. */
    @Override
    public void setFontStyle(int style) {
        super.setFontStyle(style);
        // For example, style 3 is underline plus strike-through (1 + 2), and both reach the RTF
        // writer.
        rtf.writeFontStyle(style);
    }

    @Override
    public void restoreFontStyle(int style) {
        super.restoreFontStyle(style);
        rtf.resetFontStyle(style);
    }

    /**
     * The font and colour of the state go out with each run: the colour is also the one
     * backgrounds and borders are painted with, which RTF draws from the cell and paragraph
     * definitions instead.
     */
    @Override
    public void drawString(String s, int x, int y) {
        super.drawString(s, x, y);
        if (font != null) {
            // With no font in the state, rtf keeps the font of the previous run.
            rtf.setFont(font);
        }
        rtf.setTextColor(color);
        rtf.drawString(s, x, y);
    }

    @Override
    public void setAlign(TextAlign align) {
        super.setAlign(align);
        rtf.setAlignment(align);
    }

    @Override
    public void setTextAlign(TextAlign align, boolean validRuns) {
        super.setTextAlign(align, validRuns);
        rtf.setAlignment(align);
    }

    @Override
    public void setVerticalAlign(String align) {
        super.setVerticalAlign(align);
        rtf.setVerticalAlign(align);
    }

    /** Opens a hyperlink field; the flag underlines its text. */
    @Override
    public void addLink(String href, boolean external, String text, float width, int height, int lineIndex,
                        boolean pageBreakInside, String mode) {
        super.addLink(href, external, text, width, height, lineIndex, pageBreakInside, mode);
        // An open link is closed first, so links never nest: two addLink calls in a row write end
        // and then start.
        endField();
        linkUnderlined = external;
        linkOpen = true;
        rtf.startLink(href, external);
    }

    @Override
    public void endLink(boolean last, int lineIndex) {
        super.endLink(last, lineIndex);
        // endLink and endAnnotation both close through endField; a second close writes nothing
        // because linkOpen is already false.
        endField();
    }

    @Override
    public void endAnnotation(int lineIndex) {
        super.endAnnotation(lineIndex);
        endField();
    }

    private void endField() {
        if (linkOpen) {
            linkOpen = false;
            rtf.endLink(linkUnderlined);
        }
    }

    @Override
    public void setDestinationName(String name) {
        super.setDestinationName(name);
        // Start and end are written back to back, making an empty bookmark that marks this
        // position.
        rtf.bookmarkStart(name);
        rtf.bookmarkEnd(name);
    }

    // ------------------------------------------------------------ pictures

    @Override
    public void drawImage(CachedImage image, int x, int y, int w, int h, int sw, int sh, int id) {
        super.drawImage(image, x, y, w, h, sw, sh, id);
        // Pictures drawn through this method are never asked for as metafiles.
        picture(image, x, y, w, h, false);
    }

    /** An image of the document; its data-rtf-convert attribute asks for it as a metafile. */
    @Override
    public void drawImage(CachedImage image, int x, int y, int w, int h, int index, String anchor, String alt,
                          boolean pageBreakInside, String rtfData, boolean linkable) {
        // The base state receives w and h as both the drawn and the source size, and index as the
        // id.
        super.drawImage(image, x, y, w, h, w, h, index);
        picture(image, x, y, w, h, rtfData != null);
    }

    private void picture(CachedImage image, int x, int y, int w, int h, boolean metafile) {
        try {
            rtf.drawImage(image, x, y, w, h, metafile);
        } catch (ForcedTerminationException e) {
            // Only the most recent termination is kept, and it is thrown from the next tick or
            // write.
            stopped = e;
        }
    }

    // ------------------------------------------------------------ paragraphs and boxes

    /**
     * Opens a paragraph: a list item at the given level (0 to 8), or a plain paragraph for a
     * negative level. endBlock closes it.
     */
    @Override
    public void startListItem(int level, boolean ordered, String number, int listId, String title, float x, float y,
                              boolean pageBreakInside, String dir) {
        super.startListItem(level, ordered, number, listId, title, x, y, pageBreakInside, dir);
        // A value is pushed for every call, so endBlock pops them in order and knows which kind of
        // paragraph it is closing.
        listItems.push(level >= 0);
        if (level >= 0) {
            rtf.writeListItem(level, ordered, number, listId, "rtl".equals(dir));
        } else {
            // A plain paragraph takes the state's insets entries 1 and 3 as its second and fourth
            // values, with zeros elsewhere.
            rtf.beginParagraph(false, 0, insets[1], 0, insets[3], 0f, null, "rtl".equals(dir));
        }
    }

    /** Closes the paragraph of startListItem; noPar leaves out its \par. */
    @Override
    public void endBlock(TextAlign align, boolean noPar) {
        super.endBlock(align, noPar);
        // An endBlock with nothing open still updates the base state but writes nothing.
        if (listItems.isEmpty()) {
            return;
        }
        // A list item ends with endParagraph, which receives noPar; a plain paragraph only sets
        // its alignment and closes its group.
        if (listItems.pop()) {
            rtf.endParagraph(align, noPar);
        } else {
            rtf.setAlignment(align);
            rtf.endIndentedBlock();
        }
    }

    /** Registers the list template of a UL (bullets) or an LI (numbers) in pass 1. */
    @Override
    public void startList(boolean ordered, int type, int start, int id, String title, float x, float y, boolean pageBreakInside,
                          String dir) {
        super.startList(ordered, type, start, id, title, x, y, pageBreakInside, dir);
        // Called in both passes; it passes the list's id and start number to the RTF writer.
        rtf.defineList(ordered, type, id, start);
    }

    /**
     * A list item box: the content box (kind: its list level, 0 to 8) is an RTF list item of the
     * list id, numbered or bulleted by the list table; the marker box (kind -2) is left to RTF.
     */
    @Override
    public void startItemBox(int kind, boolean numbered, String label, int id, float offset, float baseline, float extent,
                             boolean pageBreakInside, String dir) {
        super.startItemBox(kind, numbered, label, id, offset, baseline, extent, pageBreakInside, dir);
        // Marker boxes (kind -2) are pushed as false, so their endItemBox writes nothing.
        itemBoxes.push(kind >= 0);
        if (kind >= 0) {
            // the marker takes the item's colour, not the last run's
            rtf.setTextColor(color);
            rtf.writeListItem(kind, numbered, label, id, "rtl".equals(dir));
        }
    }

    @Override
    public void endItemBox(String marker, boolean last) {
        super.endItemBox(marker, last);
        if (!itemBoxes.isEmpty() && itemBoxes.pop()) {
            // The paragraph ends with the state's current alignment, not one passed in.
            rtf.endParagraph(align, false);
        }
    }

    /** The marker a list item paints itself: RTF writes its own from the list table. */
    @Override
    public void startBulletBox(String label, FontMetrics font, int height, int ref, boolean pageBreakInside, String dir) {
        super.startBulletBox(label, font, height, ref, pageBreakInside, dir);
        // Output stays disabled until endBulletBox, so marker text painted in between is not
        // written; the two calls must pair.
        rtf.disable();
    }

    @Override
    public void endBulletBox(int index) {
        super.endBulletBox(index);
        rtf.enable();
    }

    /** A forced page break in the flow: page-break-before or -after, or a page-break element. */
    public void writePageBreak() {
        rtf.writePageBreak();
    }

    /** An indented paragraph with space before and after and an optional shading; endBox closes it. */
    @Override
    public void startBox(boolean floating, int left, int top, int right, int bottom, Object source, Color2 background,
                         String title, float x, float y, boolean pageBreakInside, String dir) {
        rtf.beginParagraph(floating, left, top, right, bottom, 0f, background, "rtl".equals(dir));
    }

    @Override
    public void endBox() {
        rtf.endIndentedBlock();
    }

    /** Closes a box of startBox that ends its paragraph as the last of a right-to-left one. */
    @Override
    public void endFloatBox() {
        rtf.endIndentedBlock();
    }

    // ------------------------------------------------------------ tables

    /**
     * Opens the group a table is written in, indented by the left inset, after an empty paragraph as
     * high as the top inset (also for a block not on its own line) and before one as high as the
     * bottom inset. endTable closes it.
     */
    @Override
    public void startBlock(Color2 background, boolean ownLine, float width, float indent, int left, int top, int right,
                           int bottom, String title, boolean pageBreakInside, String dir) {
        // The width is truncated to whole units: 312.8 becomes 312.
        rtf.startBlock(background, ownLine, (int) width, left, top, right, bottom);
    }

    @Override
    public void setTableStyle(Color2 background, boolean leftAligned, int width, float indent, int marginBottom, int borderLeft,
                              int marginRight, int borderRight, String title, boolean pageBreakInside, String dir) {
        // The left inset is (int) indent + borderLeft, so 20.6 and 2 give 22; the right inset is
        // marginRight + borderRight, the top is 0 and the bottom is marginBottom.
        startBlock(background, leftAligned, width, indent, (int) indent + borderLeft, 0, marginRight + borderRight, marginBottom, title,
                pageBreakInside, dir);
    }

    /** Writes the row definition: cell edges, borders, padding, shading and merges. */
    @Override
    public void startRow(RtfCell[] cells, Color2 background, boolean keepTogether, boolean keepWithNext, boolean header,
                         String title, float x, float y, boolean pageBreakInside, String dir) {
        super.startRow(cells, background, keepTogether, keepWithNext, header, title, x, y, pageBreakInside, dir);
        rtf.writeTable(cells, background, keepTogether, keepWithNext, header);
    }

    /** Cell shadings must be in the colour table (pass 1) before the row definitions name them. */
    @Override
    public void addCellBackground(Color2 background) {
        // Only the colour is registered; nothing else is written for a cell background.
        rtf.registerColor(background);
    }

    /** A cell opens its paragraph. */
    @Override
    public void startTag(LayoutState.StructTag tag, boolean artifact, Object source, String title, float x, float y,
                         boolean pageBreakInside, String dir) {
        super.startTag(tag, artifact, source, title, x, y, pageBreakInside, dir);
        // Only TD tags open a cell paragraph; every other tag reaches only the base state.
        if (tag == LayoutState.StructTag.TD) {
            rtf.endTableCell(false, 0f, "rtl".equals(dir));
        }
    }

    /** A cell continuing a vertical span above: an empty cell. */
    @Override
    public void addBreakCell(LayoutState.StructTag tag, boolean artifact, Object source, String title, float x, float y,
                             boolean pageBreakInside, String dir) {
        // The true flag marks the cell as continuing a span; it is always written left to right
        // with 0 as its float value.
        rtf.endTableCell(true, 0f, false);
    }

    @Override
    public void endCell(boolean last) {
        super.endCell(last);
        // endCell and endTableCell close the cell group the same way.
        rtf.endBlockGroup(false);
    }

    @Override
    public void endTableCell(boolean last) {
        super.endTableCell(last);
        rtf.endBlockGroup(false);
    }

    @Override
    public void endRow() {
        super.endRow();
        rtf.endTableRow();
    }

    @Override
    public void endTable() {
        super.endTable();
        // Closes the group that startBlock opened for the table.
        rtf.endGroup();
    }
}
