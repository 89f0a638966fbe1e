package org.ow2.petals.tools.webadmin.ui.administration;

import java.net.URL;

import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * This class is the controller which handles the upload of a shared-library archive
 */
public class InstallSharedLibrary extends InstallArtifact {

	/* (non-Javadoc)
	 * @see org.ow2.petals.tools.webadmin.ui.administration.InstallArtifact#getArtifactTitle()
	 */
	@Override
	protected String getArtifactTitle() {
		// Used after "can't " in logged errors and as the title in shown exception messages.
		return "install shared-library";
	}

	@Override
	protected void installArtifact(CollectorClient client, URL url) throws DataCollectorClientException {
		// Installs the shared library from the URL, which points at the archive uploaded into this
		// webapp.
		client.getInstallService().installSharedLibrary(url);
	}
}
