<%@ page contentType="text/plain;charset=ISO-8859-1" %>
<%-- Cached per value of "item" by the policy in properties/servletcache.xml: the count only
     rises when the page really runs, not when its output comes from the cache. --%>
<%! private static int runs = 0; %>
item <%= request.getParameter("item") %>, run <%= ++runs %>
