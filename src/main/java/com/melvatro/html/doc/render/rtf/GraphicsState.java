package com.melvatro.html.doc.render.rtf; public class GraphicsState extends LayoutState { public GraphicsState(){super(null,null,0,0);} }
