<%@ page import="java.util.Date" contentType="text/html;charset=ISO-8859-1" %>
<%-- Example JSP page: compiled on first use, recompiled when this file changes. --%>
<%! private int hits = 0; %>
<html>
<head><title>Hello JSP</title></head>
<body>
<h1>Hello from a JSP page</h1>
<p>This page has been served <%= ++hits %> time(s) since it was last compiled, now at <%= new Date() %>.</p>
<ul>
<% for (int i = 1; i <= 3; i++) { %>
  <li>item <%= i %></li>
<% } %>
</ul>
</body>
</html>
