<%@ page contentType="text/plain;charset=ISO-8859-1" %>
<%-- Never cached; by its policy in properties/servletcache.xml a request with "item" invalidates
     the cached pages that depend on that item (data id "item=<value>"). --%>
updated item <%= request.getParameter("item") %>
