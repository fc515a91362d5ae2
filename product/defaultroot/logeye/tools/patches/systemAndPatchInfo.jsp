<%@ page import="zalmerio.config.Configuration,zalmerio.eye.patch.PatchDescriptor,zalmerio.eye.patch.PatchManager" %><%
	// The system version and the patches installed on this node, one table row a patch, one cell a
	// line: the form EnterpriseStatusHelper reads from each node of the enterprise.
	PatchDescriptor[] patches = new PatchManager().getPatchDescriptors();
%><html>
<body>
<h3>System version <%= Configuration.getVersion() %></h3>
<table>
<tr>
<td><b>Version</b></td>
<td><b>Build</b></td>
<td><b>Description</b></td>
<td><b>Date</b></td>
</tr>
<% for (int i = 0; i < patches.length; i++) { %>
<tr>
<td><b><%= patches[i].getVersion() %></b></td>
<td><b><%= patches[i].getBuild() %></b></td>
<td><b><%= patches[i].getDescription() %></b></td>
<td><b><%= new java.util.Date(patches[i].getDate()) %></b></td>
</tr>
<% } %>
</table>
</body>
</html>
