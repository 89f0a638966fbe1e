/*
 * Base of the console's Struts actions: execute passes each request unchanged to the subclass's
 * executeAdminAuthentified. The helpers report results by storing an InfoBean in the
 * administrator's AdminSession. Only the latest message is kept, since each call replaces the
 * previous bean.
 */
package org.ow2.petals.tools.webadmin.ui.infra.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;
import org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession;
import org.ow2.petals.tools.webadmin.util.StringHelper;

/**
 * The controllers of the administration, which leave their message in the admin session
 */
public abstract class AdminAction extends Action {

	@Override
	public ActionForward execute(ActionMapping iActionMapping, ActionForm iActionForm,
			HttpServletRequest iServletRequest, HttpServletResponse iServletResponse) {
		return executeAdminAuthentified(iActionMapping, iActionForm, iServletRequest, iServletResponse);
	}

	public abstract ActionForward executeAdminAuthentified(ActionMapping iActionMapping, ActionForm iActionForm,
			HttpServletRequest iServletRequest, HttpServletResponse iServletResponse);

	protected void fillInfoBean(AdminSession adminSession, String message, String type) {
		adminSession.setInfoBean(new InfoBean(message, type));
	}

	protected void fillInfoBeanWithExceptionMessage(AdminSession adminSession, String title, String message) {
		// For example title "change state" and message "x" give "Error : can't change state : x"
		// with the error type.
		fillInfoBean(adminSession, "Error : can't " + title + " : " + message, InfoBean.ERROR_MESSAGE);
	}

	/**
	 * @return false, with an error message naming the first missing parameter
	 */
	protected boolean checkMandatoryParameters(HttpServletRequest request, String[] names, String title) {
		// Parameters are checked in the order given and the first absent or empty one stops the
		// loop; for names server, component and action with no component, the message ends "the
		// parameter component is missing". A value of spaces counts as present.
		for (String name : names) {
			if (StringHelper.isNullOrEmpty(request.getParameter(name))) {
				// request.getSession() creates an HTTP session if none exists, so the message is
				// kept even on a first request.
				fillInfoBeanWithExceptionMessage(AdminSession.getAdminSession(request.getSession()), title,
						"the parameter " + name + " is missing");
				return false;
			}
		}
		return true;
	}
}
