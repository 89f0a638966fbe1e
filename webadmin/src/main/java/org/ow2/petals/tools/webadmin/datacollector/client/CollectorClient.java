/*
 * Client for a ServiceMix JBI server's management MBeans, reached over an MBeanServerConnection.
 * AdminService covers component life cycles, DeployService covers service assemblies and
 * InstallService covers installation. All three go through the shared invoke and getAttribute,
 * which expand a short system service name such as DeploymentService into ServiceMix's full object
 * name and wrap failed remote calls in a DataCollectorClientException. Each getter returns a new
 * inner object with no state of its own, bound to this client's connection.
 */
package org.ow2.petals.tools.webadmin.datacollector.client;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * Calls the standard JBI management MBeans of a server over its JMX connection
 */
public class CollectorClient {

	/**
	 * Appending a service name completes the object name. For example DeploymentService gives
	 * org.apache.servicemix:ContainerName=ServiceMix,Type=SystemService,Name=DeploymentService.
	 */
	private static final String SYSTEM_SERVICE = "org.apache.servicemix:ContainerName=ServiceMix,Type=SystemService,Name=";

	private final MBeanServerConnection connection;

	public CollectorClient(MBeanServerConnection connection) {
		this.connection = connection;
	}

	public AdminService getAdminService() {
		return new AdminService();
	}

	public DeployService getDeployService() {
		return new DeployService();
	}

	public InstallService getInstallService() {
		return new InstallService();
	}

	/**
	 * Every parameter is declared as java.lang.String in the signature, so only operations whose
	 * arguments are all strings can be called. For example invoke("DeploymentService", "start",
	 * "sa") calls start(String), and a call with no params sends an empty signature.
	 */
	private Object invoke(Object name, String operation, String... params) throws DataCollectorClientException {
		try {
			String[] signature = new String[params.length];
			Arrays.fill(signature, String.class.getName());
			return this.connection.invoke(getObjectName(name), operation, params, signature);
		} catch (MBeanException e) {
			// An MBeanException wraps what the MBean operation itself threw, so the message
			// reported is the target's rather than the wrapper's.
			throw new DataCollectorClientException(e.getTargetException().getMessage(), e);
		} catch (Exception e) {
			throw new DataCollectorClientException(e.getMessage(), e);
		}
	}

	private Object getAttribute(Object name, String attribute) throws DataCollectorClientException {
		try {
			return this.connection.getAttribute(getObjectName(name), attribute);
		} catch (Exception e) {
			throw new DataCollectorClientException(e.getMessage(), e);
		}
	}

	/**
	 * @return the given name, or the name of the given system service
	 */
	private static ObjectName getObjectName(Object name) throws Exception {
		// An ObjectName, such as a life cycle or installer name returned by an earlier call, is
		// used as is. Any other value is appended to SYSTEM_SERVICE as a system service name.
		return name instanceof ObjectName ? (ObjectName) name : new ObjectName(SYSTEM_SERVICE + name);
	}

	public class AdminService {

		public void startComponent(String component) throws DataCollectorClientException {
			// Each life cycle operation makes two remote calls: first the component's life cycle
			// MBean name is looked up, then the operation runs on that MBean.
			invoke(getLifeCycle(component), "start");
		}

		public void stopComponent(String component) throws DataCollectorClientException {
			invoke(getLifeCycle(component), "stop");
		}

		public void shutdownComponent(String component) throws DataCollectorClientException {
			invoke(getLifeCycle(component), "shutDown");
		}

		private ObjectName getLifeCycle(String component) throws DataCollectorClientException {
			return (ObjectName) invoke("ManagementContext", "getComponentByName", component);
		}

		/**
		 * @return the binding and engine components with their states
		 */
		public Map<String, String> getComponents() throws DataCollectorClientException {
			// The TreeMap keeps the names sorted. A binding and an engine with the same name leave
			// only the engine's state, because engines are read second.
			Map<String, String> components = new TreeMap<String, String>();
			for (String type : new String[] {"BindingComponents", "EngineComponents"}) {
				for (ObjectName lifeCycle : (ObjectName[]) getAttribute("ManagementContext", type)) {
					// The key is the Name property of each life cycle's object name. The
					// CurrentState attribute costs one extra remote call per component.
					components.put(lifeCycle.getKeyProperty("Name"), (String) getAttribute(lifeCycle, "CurrentState"));
				}
			}
			return components;
		}
	}

	public class DeployService {

		public void startServiceAssembly(String sa) throws DataCollectorClientException {
			invoke("DeploymentService", "start", sa);
		}

		public void stopServiceAssembly(String sa) throws DataCollectorClientException {
			invoke("DeploymentService", "stop", sa);
		}

		public void shutdownServiceAssembly(String sa) throws DataCollectorClientException {
			invoke("DeploymentService", "shutDown", sa);
		}

		public void deployServiceAssembly(URL url) throws DataCollectorClientException {
			invoke("DeploymentService", "deploy", url.toString());
		}

		public Map<String, String> getServiceAssemblies() throws DataCollectorClientException {
			Map<String, String> serviceAssemblies = new TreeMap<String, String>();
			// One getState call per deployed assembly, so n assemblies cost n + 1 remote calls.
			for (String sa : (String[]) invoke("DeploymentService", "getDeployedServiceAssemblies")) {
				serviceAssemblies.put(sa, (String) invoke("DeploymentService", "getState", sa));
			}
			return serviceAssemblies;
		}
	}

	public class InstallService {

		/**
		 * Loads a new installer for the component archive and installs the component
		 */
		public void installComponent(URL url) throws DataCollectorClientException {
			// loadNewInstaller returns the installer MBean's ObjectName, and the outer invoke
			// calls install on it with no arguments.
			invoke(invoke("InstallationService", "loadNewInstaller", url.toString()), "install");
		}

		public void installSharedLibrary(URL url) throws DataCollectorClientException {
			invoke("InstallationService", "installSharedLibrary", url.toString());
		}

		public Map<String, String> getSharedLibraries() throws DataCollectorClientException {
			Map<String, String> sharedLibraries = new TreeMap<String, String>();
			try {
				// Matches any domain with Type=SharedLibrary and any other keys, and the values
				// stay empty because only names are collected. A match without a Name key would
				// put a null key into the TreeMap, and the resulting NullPointerException is
				// wrapped by the catch.
				for (ObjectName sharedLibrary : connection.queryNames(new ObjectName("*:Type=SharedLibrary,*"), null)) {
					sharedLibraries.put(sharedLibrary.getKeyProperty("Name"), "");
				}
			} catch (Exception e) {
				throw new DataCollectorClientException(e.getMessage(), e);
			}
			return sharedLibraries;
		}
	}
}
