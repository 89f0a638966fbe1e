/*
 * Builds the domain view for the console from the single server the CollectorManager collects.
 * updateDomainInfo gets the collector and asks it for its client under its own name. It then
 * queries the admin, deploy and install services in turn and nests their results under the server
 * name.
 */
package org.ow2.petals.tools.webadmin.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;

public final class DataCollectorHelper {

	/**
	 * Reads the domain from the collector
	 * @param refresh unused : the domain is read again in any case
	 * @return for each server, its components, service assemblies and shared libraries with their states
	 */
	public static Map<String, Map<String, Map<String, String>>> updateDomainInfo(boolean refresh) throws DataCollectorServerException,
			DataCollectorClientDoesNotExistException, DataCollectorServerNotInitializedException, DataCollectorClientException {
		CollectorServer collector = CollectorManager.getCollector();
		// Passing the collector's own name means the name check always passes, so the only failure
		// left here is a lost connection.
		CollectorClient client = collector.getCollectorClient(collector.getServerName());
		// LinkedHashMap keeps the categories in insertion order: components, service assemblies,
		// shared libraries.
		Map<String, Map<String, String>> server = new LinkedHashMap<String, Map<String, String>>();
		server.put("components", client.getAdminService().getComponents());
		server.put("service-assemblies", client.getDeployService().getServiceAssemblies());
		server.put("shared-libraries", client.getInstallService().getSharedLibraries());
		// The outer map is a read-only singleton keyed by "host:port"; the inner map stays
		// mutable.
		return Collections.singletonMap(collector.getServerName(), server);
	}
}
