/*
 * Each call yields a new SvgDocument over its own Batik SAX factory, which uses the XML parser
 * class Batik's resource descriptor names.
 */
package com.melvatro.plugins;

import com.melvatro.svg.parser.SvgDocument;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;

/**
 * Makes SVG documents backed by Batik's SAX SVG document factory.
 */
public class SvgParserFactory {

    public static SvgDocument newDocument() {
        return new SvgDocument(new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName()));
    }
}
