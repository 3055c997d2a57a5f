/*
 * doStartTag starts a new map and includes the body, whose nested tags fill it through put.
 * doEndTag passes that map to the nearest enclosing transformer tag, or else to the one stored in
 * the request, and fails when neither exists.
 */
package com.melvatro.taglib;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Collects the nested parameter tags and hands them to the enclosing transformer tag as its
 * dynamic parameters, e.g.
 *
 *          <pd4:parameters><pd4:parameter key="name" value="Anna"/></pd4:parameters>
 */
public class PD4ParametersTag extends TagSupport {
    private static final long serialVersionUID = 1L;
    private Map<String, String> params = new HashMap<String, String>();

    public void put(String key, String value) {
        // A repeated key keeps the value put last.
        params.put(key, value);
    }

    @Override
    public int doStartTag() throws JspException {
        // Taglib instances are pooled: each use starts with a fresh map.
        params = new HashMap<String, String>();
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        MELVATROTransformerTag transformer = (MELVATROTransformerTag) findAncestorWithClass(this, MELVATROTransformerTag.class);
        if (transformer == null) {
            transformer = (MELVATROTransformerTag) pageContext.getAttribute("melvatro.transformer.tag", PageContext.REQUEST_SCOPE);
        }
        if (transformer == null) {
            throw new JspException("parameters tag outside of a transformer tag");
        }
        // The map is handed over as is. The next doStartTag replaces the field rather than
        // clearing it, so reusing this tag never empties a map already handed over.
        transformer.setDynamicParams(params);
        return EVAL_PAGE;
    }
}
