package com.melvatro.html.doc.render;

/**
 * Marks a box whose break points stay apart from an adjacent break of another box at the same level.
 */
public interface ContainerBox {
}
