/*
 * Saves an uploaded archive under an upload directory next to the web application, then has the
 * named server install it from an HTTP URL that points back at that saved file. Subclasses supply
 * the operation title and the install call on the collector client. The artifact server URI taken
 * from the request decides the path: ftp is refused, http uploads and installs, and any other
 * scheme skips straight to the success message. Each failure is turned into a session message, and
 * the action always forwards to "success".
 */
package org.ow2.petals.tools.webadmin.ui.administration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.apache.struts.validator.DynaValidatorForm;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;
import org.ow2.petals.tools.webadmin.ui.infra.action.AdminAction;
import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;
import org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession;
import org.ow2.petals.tools.webadmin.util.ArtifactInstallationHelper;
import org.ow2.petals.tools.webadmin.util.DataCollectorHelper;
import org.ow2.petals.tools.webadmin.util.StringHelper;

/**
 * This class is the controller which handles the upload of an artifact archive
 */
public abstract class InstallArtifact extends AdminAction {

	/**
	 * Shared by all subclasses; it logs under this base class's name.
	 */
	final Logger log = Logger.getLogger(InstallArtifact.class);
	
	/* (non-Javadoc)
	 * @see org.ow2.petals.tools.webadmin.ui.infra.action.AdminAction#executeAdminAuthentified(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward executeAdminAuthentified(ActionMapping iActionMapping, ActionForm iActionForm,
			HttpServletRequest iServletRequest, HttpServletResponse iServletResponse) {

		// The form must be a DynaValidatorForm with artifactFile, server and subdomain properties,
		// otherwise this cast fails.
		DynaValidatorForm form = (DynaValidatorForm) iActionForm;

		// initialize the session
		AdminSession adminSession = AdminSession.getAdminSession(iServletRequest.getSession());
		adminSession.setSelectedMenu(AdminSession.PETALS_ADMINISTRATION);
		
		try {
			// If refreshAll isn't null then don't do anything : this is just to refresh the screen
			String refresh = iServletRequest.getParameter("refreshAll");
			if ( StringHelper.isNullOrEmpty(refresh) ) {
				URI artifactServerUri;
				try {
					// A malformed URI ends the request at once, with its message shown as an
					// error.
					artifactServerUri = ArtifactInstallationHelper.getURI(iServletRequest);
				} catch (URISyntaxException e) {
					this.fillInfoBean(adminSession, e.getMessage(), InfoBean.ERROR_MESSAGE);
					return iActionMapping.findForward("success");
				}
				
				// A URI without a scheme matches neither ftp nor http.
				if ("ftp".equalsIgnoreCase(artifactServerUri.getScheme())) {
					this.fillInfoBean(adminSession, "Error: FTP artifact installation not supported yet", InfoBean.ERROR_MESSAGE);
					return iActionMapping.findForward("success");
				}

				// For a scheme other than http, nothing is uploaded or installed, yet the success
				// message and domain reload below still run.
				if ("http".equalsIgnoreCase(artifactServerUri.getScheme())) {
					// retrieve file description
					FormFile artifactFile = (FormFile) form.get("artifactFile"); 

					// retrieve other parameters
					String serverName = (String) form.get("server");
					// Both values are copied into request attributes so the result page can show
					// the chosen server and subdomain.
					String subdomain = (String)form.get("subdomain");
					iServletRequest.setAttribute("server", serverName);
					iServletRequest.setAttribute("subdomain", subdomain);

					// retrieve file contents
					byte[] fileData = artifactFile.getFileData();
					
					// Derives the webapp root. For example, context path "/webadmin" gives reqPath
					// "webadmin"; if getRealPath returns "/w/webadmin/webadmin", rootPath becomes
					// "/w/webadmin/", so uploads land under "/w/webadmin/upload/".
					ServletContext context = iServletRequest.getSession().getServletContext();
					String reqPath = iServletRequest.getContextPath();
					reqPath = reqPath.substring(reqPath.lastIndexOf("/")+1);
					String realContextPath = context.getRealPath(iServletRequest.getContextPath());
					String rootPath = realContextPath.substring(0, realContextPath.lastIndexOf(reqPath));
					File uploadDir = new File(rootPath+"upload/");
					// mkdir creates only the last level, so rootPath must already exist; an upload
					// directory that already exists is reused.
					if (! (uploadDir.exists() || uploadDir.mkdir())) {
						this.fillInfoBean(adminSession, "Error: can't create upload directory", InfoBean.ERROR_MESSAGE);
						return iActionMapping.findForward("success");
					}
					// The current time in milliseconds names a per-upload subdirectory, so files
					// with the same name from different uploads do not overwrite each other.
					String tmpDir = String.valueOf(new Date().getTime());
					uploadDir = new File(rootPath+"upload/"+tmpDir);
					if (! (uploadDir.exists() || uploadDir.mkdir())) {
						this.fillInfoBean(adminSession, "Error: can't create upload directory", InfoBean.ERROR_MESSAGE);
						return iActionMapping.findForward("success");
					}
					// keep only the last path element of the uploaded file name
					String fileName = artifactFile.getFileName();
					// getName keeps only the last path element, so a client-supplied name such as
					// "a/b/x.zip" is written as "x.zip" inside uploadDir.
					if (fileName != null) {
						fileName = new File(fileName).getName();
					}
					// open file output stream
					String filePath = uploadDir.getAbsolutePath() + File.separator + fileName;
					// If the file cannot be opened, FileNotFoundException goes to the "SA archive
					// file not found" branch.
					FileOutputStream fos = new FileOutputStream(new File(filePath));
					// The finally block closes the stream even when the write fails.
					try {
						fos.write(fileData);
					} finally {
						fos.close();
					}

					// clean the form
					artifactFile.destroy();

					// if server is defined in the parameters, we can proceed the installation
					if (serverName != null) {
						// With no server in the form, the file stays on disk, no install is
						// attempted, and success is still reported.
						CollectorServer collector = CollectorManager.getCollector();
						
						int lastSeparator = artifactServerUri.toString().lastIndexOf("/") + 1;
						URL httpUrl = new URL(artifactServerUri.toString().substring(0, lastSeparator) + "upload/" + tmpDir + "/" + fileName);
						// Subclass hook; the remote server fetches the archive from the URL just
						// built.
						installArtifact(collector.getCollectorClient(serverName), httpUrl);
					}
				}
				// update the infobean if no operation has failed : no error has occured
				this.fillInfoBean(adminSession, "Component successfully installed", InfoBean.SUCCESS_MESSAGE);
				// Reloads the domain tree so the newly installed artifact appears.
				adminSession.setDomain(DataCollectorHelper.updateDomainInfo(false));
			}
		} catch (FileNotFoundException e) {
			// Checked before IOException because it is a subclass; the same holds for
			// UnknownHostException below.
			this.fillInfoBean(adminSession, "Error: SA archive file not found", InfoBean.ERROR_MESSAGE);
			log.error("Error : can't " + getArtifactTitle(), e);
		} catch (UnknownHostException e) {
			fillInfoBeanWithExceptionMessage(adminSession, getArtifactTitle(), e.getMessage());
			log.error("Error : can't " + getArtifactTitle(), e);
		} catch (IOException e) {
			// Also catches MalformedURLException from building the install URL, which is shown
			// with the same "not readable" text.
			this.fillInfoBean(adminSession, "Error : SA archive file not readable", InfoBean.ERROR_MESSAGE);
			log.error("Error : can't " + getArtifactTitle(), e);
		} catch (DataCollectorClientException e) {
			fillInfoBeanWithExceptionMessage(adminSession, getArtifactTitle(), e.getMessage());
			log.error("Error : can't " + getArtifactTitle(), e);
		} catch (DataCollectorServerException e) {
			fillInfoBeanWithExceptionMessage(adminSession, getArtifactTitle(), e.getMessage());
			log.error("Error : can't " + getArtifactTitle(), e);
		} catch (DataCollectorClientDoesNotExistException e) {
			fillInfoBean(adminSession, "Can't reach PEtALS client, your server list must be out of date", InfoBean.ERROR_MESSAGE);
			log.error("Error : can't " + getArtifactTitle(), e);
		} catch (DataCollectorServerNotInitializedException e) {
			// Clears the shared collector after stopping its listeners, so the next request
			// reconnects.
			CollectorManager.resetCollector();
			this.fillInfoBean(adminSession, "Connection to PEtALS lost, please refresh", InfoBean.ERROR_MESSAGE);
			log.error("Connection to PEtALS lost : can't " + getArtifactTitle(), e);
		}

		// Both success and error outcomes share this forward; the outcome is read from the
		// session's info bean.
		return iActionMapping.findForward("success");
	}
	
	// ------------------
	// Abstract section
	// ------------------

	protected abstract String getArtifactTitle();
	
	/**
	 * Must perform the install on the given client, using a URL that points at the file saved
	 * under the upload directory.
	 */
	protected abstract void installArtifact(CollectorClient client, URL url) throws DataCollectorClientException;
}
