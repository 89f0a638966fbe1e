/*
 * Per-administrator state kept in the HTTP session under this class's name: the selected menu, the
 * domain read from the collector and the last InfoBean message. getAdminSession is the way in; it
 * creates and stores an empty instance on first use.
 */
package org.ow2.petals.tools.webadmin.ui.infra.session;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;

/**
 * What the console keeps for an administrator between two requests
 */
public class AdminSession {

	public static final String PETALS_ADMINISTRATION = "petalsAdministration";

	public static final String LASZLO_CLIENT = "laszlo";

	private String selectedMenu;

	/**
	 * Server name, then category (components, service-assemblies, shared-libraries), then artifact
	 * name to state, as DataCollectorHelper builds it.
	 */
	private Map<String, Map<String, Map<String, String>>> domain;

	private InfoBean infoBean;

	public static AdminSession getAdminSession(HttpSession session) {
		// The attribute key is the fully qualified class name, so code reading the attribute
		// directly must use the same key.
		AdminSession adminSession = (AdminSession) session.getAttribute(AdminSession.class.getName());
		if (adminSession == null) {
			adminSession = new AdminSession();
			session.setAttribute(AdminSession.class.getName(), adminSession);
		}
		return adminSession;
	}

	public void setSelectedMenu(String selectedMenu) {
		this.selectedMenu = selectedMenu;
	}

	public Map<String, Map<String, Map<String, String>>> getDomain() {
		return this.domain;
	}

	public void setDomain(Map<String, Map<String, Map<String, String>>> domain) {
		this.domain = domain;
	}

	public InfoBean getInfoBean() {
		return this.infoBean;
	}

	public void setInfoBean(InfoBean infoBean) {
		this.infoBean = infoBean;
	}
}
