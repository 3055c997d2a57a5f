package com.melvatro.taglib;

import org.wellarel.melvatro.PD4PageMark;

import java.io.Serializable;
import java.util.Map;

/**
 * The settings of one transformer tag use, with the HTML body it converts. Kept in the session
 * when the tag forwards, so it must stay serialisable.
 */
public class PD4SavedRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public String content;
    public String url;
    public String realPath;
    public String sessionId;
    public String encoding;
    /** A PageSize field name (e.g. "A4", "LETTER") or WIDTHxHEIGHT in px. */
    public String pageFormat = "A4";
    public boolean landscape;
    /** "top,left,bottom,right,units" with units mm or pt. */
    public String pageInsets;
    public String screenWidth = "640";
    public boolean adjustScreenWidth;
    public boolean fitPageVertically;
    public boolean protectPhysicalUnits;
    public String multicolumn;
    public String fileName = "document.pdf";
    public boolean inline;
    public String outputFormat;
    public String outputRange;
    public boolean pdfa;
    public String authorName;
    public short debugLevel;
    public boolean outlineAnchors;
    public boolean outlineHeadings;
    public boolean generateHyperlinks = true;
    public boolean generatePdfForms;
    public boolean enableTableBreaks;
    public boolean interpolateImages;
    public boolean useAFM = true;
    public String fontPath;
    public boolean embedTtf;
    public String ownerPassword;
    public int permissions;
    public Map dynamicParams;
    public PD4PageMark legacyHeader;
    public PD4PageMark legacyFooter;
}
