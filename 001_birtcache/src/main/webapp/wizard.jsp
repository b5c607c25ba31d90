<%@ page contentType="text/html; charset=UTF-8" %>
<%
	String action = request.getParameter("xx__action");
	if (action == null || action.trim().length() == 0) {
		action = "frameset";
	}
	String wizard = request.getParameter("__wizard");
	String[] logMessages = (String[]) request.getAttribute("logMessages");
	String redirectUrl = (String) request.getAttribute("redirectUrl");
%>
<html>
<head><title>BIRT cache wizard</title></head>
<body>
<h1>BIRT cache wizard</h1>
<%-- The form is sent to the BIRT action path; fields prefixed with xx__ are left out by the servlet. --%>
<form method="get" action="<%= request.getContextPath() + "/" + action %>" onsubmit="this.action='<%= request.getContextPath() %>/' + this.xx__action.value">
	<p>Action: <input name="xx__action" value="<%= action %>"/> (frameset, run, ...)</p>
	<p>Report (__report): <input name="__report" size="80" value="${param.__report}"/></p>
	<p>Document (__document): <input name="__document" size="80" value="${param.__document}"/></p>
	<p>Cache in ms (__cache): <input name="__cache" value="${param.__cache}"/></p>
	<p>Version (__version): <input name="__version" value="${param.__version}"/></p>
	<p>Mode (__wizard):
		<select name="__wizard">
			<option value="run">run</option>
			<option value="validate"<%= "validate".equals(wizard) ? " selected" : "" %>>validate</option>
			<option value="url"<%= "url".equals(wizard) ? " selected" : "" %>>url</option>
		</select>
		<input type="submit" value="Send"/>
	</p>
</form>
<% if (logMessages != null) { %>
<h2>Messages</h2>
<pre>
<% for (String logMessage : logMessages) { %><%= logMessage %>
<% } %></pre>
<% } %>
<% if (redirectUrl != null) { %>
<h2>Cache URL</h2>
<p><a href="<%= redirectUrl %>"><%= redirectUrl %></a></p>
<% } %>
</body>
</html>
