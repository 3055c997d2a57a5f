<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="org.wellarel.melvatro.PD4PageMark" %>
<%@ taglib prefix="pd4" uri="http://melvatro.com/taglib" %>
<%-- a page that gives its document a header of the older facade --%>
<% PD4PageMark mark = new PD4PageMark();
mark.setTitleTemplate("Legacy header line"); %>
<pd4:transformer fileName="header.pdf" legacyHeader="<%= mark %>">
<html><body><p>Body with a header</p></body></html>
</pd4:transformer>
