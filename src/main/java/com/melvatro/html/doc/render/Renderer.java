package com.melvatro.html.doc.render; public interface Renderer {}
