/*
 * Handles a request to stop, start or shut down one service assembly on one server, through the
 * deploy service of the shared collector's client for that server. It follows the same steps as
 * the component-state action: it checks the parameters, does nothing but re-render when refreshAll
 * is set, reloads the session's domain tree after a successful call, and maps each collector
 * exception to a session message. A lost connection resets the shared collector so that later
 * requests reconnect.
 */
package org.ow2.petals.tools.webadmin.ui.administration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;
import org.ow2.petals.tools.webadmin.ui.infra.action.AdminAction;
import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;
import org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession;
import org.ow2.petals.tools.webadmin.util.DataCollectorHelper;
import org.ow2.petals.tools.webadmin.util.StringHelper;

/**
 * This class is the controller which handles the change of state of some service-assembly  
 */
public class ChangeSAState extends AdminAction {

	/**
	 * Operation name shown in the parameter-check and exception messages.
	 */
	private static final String actionTitle = "change service assembly's state";

	/**
	 * Error logger; each catch branch writes the exception here.
	 */
	final Logger log = Logger.getLogger(ChangeSAState.class);
	
	/* (non-Javadoc)
	 * @see org.ow2.petals.tools.webadmin.ui.infra.action.AdminAction#executeAdminAuthentified(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward executeAdminAuthentified(ActionMapping iActionMapping, ActionForm iActionForm,
			HttpServletRequest iServletRequest, HttpServletResponse iServletResponse) {

		// Chooses between the Laszlo and default forwards; it is not required, so null is allowed.
		String clientType = iServletRequest.getParameter("clientType");
		String server = iServletRequest.getParameter("server");
		String subdomain = iServletRequest.getParameter("subdomain");
		String sa = iServletRequest.getParameter("sa");
		String action = iServletRequest.getParameter("action");
		
		// initialize the session
		AdminSession adminSession = AdminSession.getAdminSession(iServletRequest.getSession());
		// Request attributes are set before validation so both the error page and the success page
		// can show the selected server and subdomain.
		adminSession.setSelectedMenu(AdminSession.PETALS_ADMINISTRATION);
		iServletRequest.setAttribute("server", server);
		iServletRequest.setAttribute("subdomain", subdomain);

		// The sa, server and action parameters are required; when one is missing, the plain
		// "success" forward is used even for a Laszlo client.
		if (!checkMandatoryParameters(iServletRequest, new String[] {"server", "sa", "action"}, actionTitle)) {
            return iActionMapping.findForward("success");
        }
		
		try {
			// If refreshAll is'nt null then don't do anything : this is just to refresh the screen with the tree
			String refresh = iServletRequest.getParameter("refreshAll");
			// A non-empty refreshAll means the request only redraws the tree, so no deploy call is
			// made and the message and domain are left unchanged.
			if ( StringHelper.isNullOrEmpty(refresh) ) {
				// The first call after startup or after a reset builds the collector here, which
				// is where DataCollectorServerException can come from.
				CollectorServer collector = CollectorManager.getCollector();
				// Compared without case. Any other action value makes no call but still reports
				// success below.
				if ("stop".equalsIgnoreCase(action)) {
					collector.getCollectorClient(server).getDeployService().stopServiceAssembly(sa);
				} else if ("start".equalsIgnoreCase(action)) {
					collector.getCollectorClient(server).getDeployService().startServiceAssembly(sa);
				} else if ("shutdown".equalsIgnoreCase(action)) {
					collector.getCollectorClient(server).getDeployService().shutdownServiceAssembly(sa);
				}
				// Runs only when the deploy-service call did not throw; the domain reload that
				// follows refreshes the assembly states the page shows.
				this.fillInfoBean(adminSession, "State of " + sa + " successfully changed", InfoBean.SUCCESS_MESSAGE);
				// update the infobean if no operation has failed : no error has occured
				adminSession.setDomain(DataCollectorHelper.updateDomainInfo(false));
			}
		} catch (DataCollectorClientException e) {
			fillInfoBeanWithExceptionMessage(adminSession, actionTitle, e.getMessage());
			log.error("Error : can't change service assembly's state", e);
		} catch (DataCollectorServerException e) {
			fillInfoBeanWithExceptionMessage(adminSession, actionTitle, e.getMessage());
			log.error("Error : can't change service assembly's state", e);
		} catch (DataCollectorClientDoesNotExistException e) {
			// The server name did not match any known collector client.
			fillInfoBean(adminSession, "Can't reach PEtALS client, your server list must be out of date", InfoBean.ERROR_MESSAGE);
			log.error("Error : can't change service assembly's state", e);
		} catch (DataCollectorServerNotInitializedException e) {
			// Drops the shared collector after stopping its queue and message listeners, so the
			// next getCollector builds a fresh one.
			CollectorManager.resetCollector();
			this.fillInfoBean(adminSession, "Connection to PEtALS lost, please refresh", InfoBean.ERROR_MESSAGE);
			log.error("Connection to PEtALS lost : can't change service assembly's state", e);
		}

		// Case-insensitive; a missing clientType yields the default forward.
		if (AdminSession.LASZLO_CLIENT.equalsIgnoreCase(clientType)) {
			return iActionMapping.findForward("laszlo_success");
		}
		return iActionMapping.findForward("success");
	}

}
