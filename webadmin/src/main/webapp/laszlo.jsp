<%@ page contentType="text/xml" import="org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean,org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession"
%><% InfoBean info = AdminSession.getAdminSession(session).getInfoBean(); %><info type="<%= info == null ? "" : info.getType() %>"><%= info == null ? "" : info.getMessage() %></info>
