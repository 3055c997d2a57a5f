package com.melvatro.html.doc.render; public class BoxInfo {}
