/*
 * A bodiless JSP tag that, at its end tag, walks up the tag ancestors to the nearest
 * PD4ParametersTag and stores its key and value there; with either attribute null, or no such
 * ancestor, it does nothing.
 */
package com.melvatro.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Puts a key/value pair into the nearest enclosing PD4ParametersTag, e.g.
 *
 * 			<pd4:parameter key="myparam" value="myvalue"/>
 *			
 */
public class PD4ParameterTag extends TagSupport {
    private static final long serialVersionUID = 543759709815372822L;
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int doStartTag() throws JspException {
        // The tag has no body to evaluate.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        if (this.key == null || this.value == null) {
            return SKIP_BODY;
        }

        // Any exception from the walk or from put is swallowed, so the page keeps running.
        try {
            Tag holder = this.getParent();
            // Skips any intermediate tags, so the parameter may sit at any depth inside the
            // parameters tag.
            while (holder != null && !(holder instanceof PD4ParametersTag)) {
                holder = holder.getParent();
            }

            if (holder != null && holder instanceof PD4ParametersTag) {
                ((PD4ParametersTag)holder).put(this.key, this.value);
            }
        } catch (Exception e) {
        }

        return SKIP_BODY;
    }
}
