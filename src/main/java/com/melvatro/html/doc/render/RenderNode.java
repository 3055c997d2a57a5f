/*
 * Methods a row child exposes: size and baseline queries, x placement, attachment to an
 * AnnotationGroup, a float flag and a debug dump.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.rtf.LayoutState;

public interface RenderNode {
    float getWeight();

    float getWidth();

    int getHeightPx();

    int getHeight();

    void setX(float x);

    float getX();
    
    int baselineOf(LayoutState ls);

    void attach(AnnotationGroup ag);

    StringBuilder dumpNode(int rtf, int state);

    boolean isFloated();
}
