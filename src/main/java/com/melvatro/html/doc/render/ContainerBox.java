package com.melvatro.html.doc.render; public class ContainerBox extends RenderBox {}
