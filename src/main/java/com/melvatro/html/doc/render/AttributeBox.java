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
     * Sets the attribute key to value, e.g. 3 and 4 give "3"="4".
     */
    public void setSize(int key, int value)
    {
        element.applyAttribute("" + key, "" + value);
    }

    public int getIntrinsicHeight() {
        return super.getHeight();
    }
}
