<%@ page import="java.net.URLEncoder,java.util.Map,org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean,org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession,org.ow2.petals.tools.webadmin.util.DataCollectorHelper" %>
<%
	AdminSession adminSession = AdminSession.getAdminSession(session);
	String domainError = null;
	if (adminSession.getDomain() == null) {
		try {
			adminSession.setDomain(DataCollectorHelper.updateDomainInfo(false));
		} catch (Exception e) {
			domainError = "Can't read the domain : " + e.getMessage();
		}
	}
	InfoBean info = adminSession.getInfoBean();
%>
<html>
<head><title>JBI administration</title></head>
<body>
<% if (info != null) { %><p class="<%= info.getType() %>"><%= info.getMessage() %></p><% } %>
<% if (domainError != null) { %><p class="error"><%= domainError %></p><% } %>
<% if (adminSession.getDomain() != null) for (Map.Entry<String, Map<String, Map<String, String>>> server : adminSession.getDomain().entrySet()) { %>
<h2><%= server.getKey() %></h2>
<% for (Map.Entry<String, Map<String, String>> artifacts : server.getValue().entrySet()) { %>
<h3><%= artifacts.getKey() %></h3>
<ul>
<% for (Map.Entry<String, String> artifact : artifacts.getValue().entrySet()) { %>
<li><%= artifact.getKey() %> : <%= artifact.getValue() %>
<%
	String link = "components".equals(artifacts.getKey()) ? "changeComponentState.do?component=" : "service-assemblies".equals(artifacts.getKey()) ? "changeSAState.do?sa=" : null;
	if (link != null) for (String action : new String[] {"start", "stop", "shutdown"}) {
%> <a href="<%= link + URLEncoder.encode(artifact.getKey(), "UTF-8") + "&server=" + URLEncoder.encode(server.getKey(), "UTF-8") + "&action=" + action %>"><%= action %></a><% } %></li>
<% } %>
</ul>
<% } %>
<% for (String upload : new String[] {"installComponent", "installSA", "installSharedLibrary"}) { %>
<form action="<%= upload %>.do" method="post" enctype="multipart/form-data">
<input type="hidden" name="server" value="<%= server.getKey() %>"/><input type="file" name="artifactFile"/><input type="submit" value="<%= upload %>"/>
</form>
<% } %>
<% } %>
</body>
</html>
