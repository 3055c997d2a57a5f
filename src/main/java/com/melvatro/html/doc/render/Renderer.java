package com.melvatro.html.doc.render;

/**
 * The render that owns a page marker (a page reference or count filled in once the pages are
 * known); the canvas hands it to the backend with the marker.
 */
public interface Renderer {
}
