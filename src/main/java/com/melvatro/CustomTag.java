package com.melvatro;

/**
 * Handler of a custom tag (svg, math, script or one registered with
 * MELVATRO.addCustomTagHandler). The registered handler makes one instance per element through
 * getInstance; the layout then reads and sets the instance's size. This plain handler keeps the
 * element's content and draws nothing; plugins extend it.
 */
public class CustomTag {
    protected String template;
    protected float width;
    protected float height;

    public CustomTag() {
    }

    /**
     * @return true if the tag has no content: the parser then reads no body for it
     */
    public boolean isEmptyTag() {
        return false;
    }

    /**
     * @param template the element's source text
     * @param context  the font cache or the SVG factory of the caller
     * @return the tag instance for one element
     */
    public CustomTag getInstance(String template, Object context) {
        CustomTag tag = new CustomTag();
        tag.template = template;
        return tag;
    }

    public int getWidth(float availableWidth) {
        return (int) width;
    }

    public int getHeight(float availableWidth) {
        return (int) height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
