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
     * Sets an attribute named by i with value j, e.g. 3 and 4 give "3"="4".
     */
    public void setSize(int i, int j)
    {
        element.applyAttribute("" + i, "" + j);
    }

    public int getIntrinsicHeight() {
        return super.getHeight();
    }
}
