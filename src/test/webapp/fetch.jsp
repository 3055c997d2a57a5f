<%@ page import="com.melvatro.taglib.*" %><%-- receives the forward mode of index.jsp: renders the request the tag stored in the session --%><%
PD4SavedRequest saved = (PD4SavedRequest) session.getAttribute(request.getParameter(MELVATROTransformerTag.CACHED_PARAM));
byte[] pdf = MELVATROTransformerTag.render(saved, application, request, response);
response.setContentType("application/pdf");
response.setHeader("Content-disposition", request.getParameter(MELVATROTransformerTag.DISPOSITION_PARAM) + "; filename=" + request.getParameter(MELVATROTransformerTag.FILENAME_PARAM));
response.getOutputStream().write(pdf);
%>