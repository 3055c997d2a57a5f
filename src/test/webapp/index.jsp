<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.melvatro.taglib.MELVATROTransformerTag" %>
<%@ taglib prefix="pd4" uri="http://melvatro.com/taglib" %>
<%-- ?inline=true answers inline, ?mode=file also saves the PDF to java.io.tmpdir/melvatro-jsp, ?mode=forward stores the request and redirects to fetch.jsp, ?encoding=X sets the body's encoding --%>
<pd4:transformer pageFormat="A5" pageInsets="20,30,20,30,pt" screenWidth="500" fileName="greeting.pdf"
    inline="${param.inline}" forward="${param.mode == 'forward' ? '/fetch.jsp' : ''}">
<% if ("file".equals(request.getParameter("mode"))) {
    ((MELVATROTransformerTag) request.getAttribute("melvatro.transformer.tag")).setSaveFile(
        System.getProperty("java.io.tmpdir") + "/melvatro-jsp", null, "greeting.pdf", "disabled", null, false);
}
if (request.getParameter("encoding") != null) {
    ((MELVATROTransformerTag) request.getAttribute("melvatro.transformer.tag")).setEncoding(request.getParameter("encoding"));
} %>
<pd4:parameters>
  <pd4:parameter key="name" value="Anna"/>
  <pd4:parameter key="number" value="${empty param.number ? 'none' : param.number}"/>
</pd4:parameters>
<html><body>
<h1>Hello $[name]</h1>
<p>Invoice number $[number], written by a JSP page. Grüße aus Zürich</p>
</body></html>
</pd4:transformer>
