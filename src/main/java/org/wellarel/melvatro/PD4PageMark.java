package org.wellarel.melvatro;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A page header or footer of the facade: either an HTML template, or a title and a page-number
 * text placed left, center or right (0, 1, 2), plus an optional watermark image and page
 * background. MELVATRO.legacyHeaderToHtml turns it into melvatro page markup. The templates apply
 * to every page, so the page number the getters take does not change their result.
 */
public class PD4PageMark implements Serializable {
    private int areaHeight = -1;
    private String htmlTemplate;
    private String titleTemplate;
    private String pageNumberTemplate;
    private int titleAlignment = 0;
    private int pageNumberAlignment = 2;
    private Color color;
    private Font font;
    private int fontSize = 10;
    private String watermarkUrl;
    private Rectangle watermarkBounds;
    private int watermarkOpacity = 100;
    private String pageBackgroundImageUrl;
    private Color pageBackgroundColor;

    /** @return the height in px; 0 keeps only watermark and background, a negative value sets no height */
    public int getAreaHeight() {
        return areaHeight;
    }

    public void setAreaHeight(int areaHeight) {
        this.areaHeight = areaHeight;
    }

    public String getHtmlTemplate(int pageNumber) {
        return htmlTemplate;
    }

    public void setHtmlTemplate(String htmlTemplate) {
        this.htmlTemplate = htmlTemplate;
    }

    public String getTitleTemplate(int pageNumber) {
        return titleTemplate;
    }

    public void setTitleTemplate(String titleTemplate) {
        this.titleTemplate = titleTemplate;
    }

    public String getPageNumberTemplate(int pageNumber) {
        return pageNumberTemplate;
    }

    public void setPageNumberTemplate(String pageNumberTemplate) {
        this.pageNumberTemplate = pageNumberTemplate;
    }

    public int getTitleAlignment() {
        return titleAlignment;
    }

    public void setTitleAlignment(int titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    public int getPageNumberAlignment() {
        return pageNumberAlignment;
    }

    public void setPageNumberAlignment(int pageNumberAlignment) {
        this.pageNumberAlignment = pageNumberAlignment;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Font getFont(int pageNumber) {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    public Rectangle getWatermarkBounds() {
        return watermarkBounds;
    }

    /** @return the opacity in percent; 100 or more draws the watermark opaque */
    public int getWatermarkOpacity() {
        return watermarkOpacity;
    }

    /**
     * @param bounds position and size on the page, or null for the whole page
     */
    public void setWatermark(String url, Rectangle bounds, int opacity) {
        this.watermarkUrl = url;
        this.watermarkBounds = bounds;
        this.watermarkOpacity = opacity;
    }

    public String getPageBackgroundImageUrl() {
        return pageBackgroundImageUrl;
    }

    public void setPageBackgroundImageUrl(String pageBackgroundImageUrl) {
        this.pageBackgroundImageUrl = pageBackgroundImageUrl;
    }

    public Color getPageBackgroundColor() {
        return pageBackgroundColor;
    }

    public void setPageBackgroundColor(Color pageBackgroundColor) {
        this.pageBackgroundColor = pageBackgroundColor;
    }

    @Override
    public String toString() {
        return "PD4PageMark[height=" + areaHeight + ", title=" + titleTemplate + " (" + titleAlignment
                + "), pageNumber=" + pageNumberTemplate + " (" + pageNumberAlignment + "), html="
                + (htmlTemplate == null ? "none" : htmlTemplate.length() + " chars") + ", watermark=" + watermarkUrl + "]";
    }
}
