package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

public class AttributeBox extends BlockLayoutBox implements Measurable
{
    public String label;

    public AttributeBox(ElementNode elementnode)
    {
        super(elementnode);
    }

    /**
     * Sets the width and height attributes, e.g. 3 and 4 give width="3" and height="4".
     */
    public void setSize(int width, int height)
    {
        element.applyAttribute("width", "" + width);
        element.applyAttribute("height", "" + height);
    }

    public int getIntrinsicHeight() {
        return super.getHeight();
    }
}
