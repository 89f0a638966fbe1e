package org.ow2.petals.tools.webadmin.util;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

public final class ArtifactInstallationHelper {

	/**
	 * The URI of the request, from which the server downloads the uploaded artifacts
	 */
	public static URI getURI(HttpServletRequest request) throws URISyntaxException {
		return new URI(request.getRequestURL().toString());
	}
}
