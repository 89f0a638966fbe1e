package org.ow2.petals.tools.webadmin.cron;

import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.hsqldb.DatabaseManager;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.util.DataCollectorConfigException;
import org.ow2.petals.tools.webadmin.util.WebConsoleConfigException;
import org.ow2.petals.tools.webadmin.util.WebconsoleConfigHelper;

/**
 * Servlet holding the shared collector, released when the servlet is destroyed
 */
public final class CollectorManager extends HttpServlet {
	private static final long serialVersionUID = 6616831543123182042L;

	private static CollectorServer collector = null;

	private static String host = null;

	private static String jndiPort = null;

	private static String user = null;

	private static String pwd = null;

	/**
	 * Only stores the connection settings for the next lazy creation in getCollector; an existing
	 * collector keeps its old settings until reset or destroyed. The settings are also saved under
	 * "petals-server", and a save failure is rethrown unchecked.
	 */
	public static void initCollector(String petalsHost, String petalsJndiPort, String petalsUser, String petalsPwd) throws DataCollectorConfigException {
		// to be used to get a new instance of collector 
		CollectorManager.host = petalsHost;
		CollectorManager.jndiPort = petalsJndiPort;
		CollectorManager.user = petalsUser;
		CollectorManager.pwd = petalsPwd;
		
		// save the config in the webconsole configuration
		try {
			WebconsoleConfigHelper.addProperty("petals-server", "host", petalsHost);
			WebconsoleConfigHelper.addProperty("petals-server", "port", petalsJndiPort);
			WebconsoleConfigHelper.addProperty("petals-server", "user", petalsUser);
			WebconsoleConfigHelper.addProperty("petals-server", "pwd", petalsPwd);
		} catch (WebConsoleConfigException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stores the saved "petals-server" settings for the collector
	 */
	@Override
	public void init() throws ServletException {
		try {
			Properties server = WebconsoleConfigHelper.getComponentProperties("petals-server");
			CollectorManager.initCollector(server.getProperty("host"), server.getProperty("port"), server.getProperty("user"), server.getProperty("pwd"));
		} catch (WebConsoleConfigException e) {
			throw new ServletException(e);
		} catch (DataCollectorConfigException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Allow to know if the client has been lazyly initialized
	 */
	public static boolean isCollectorInitialized() {
		return (CollectorManager.collector != null);
	}
	
	/**
	 * Stops the listeners and drops the reference, so the next getCollector builds a new
	 * collector from the stored settings.
	 */
	public static synchronized void resetCollector() {
		if (CollectorManager.collector != null) {
			CollectorManager.collector.stopQueuesListening();
			CollectorManager.collector.stopMessagesListening();
		}
		CollectorManager.collector = null;
	}

	/**
	 * Lazy initialization of the collector
	 * @throws DataCollectorServerException
	 */
	public static synchronized CollectorServer getCollector() throws DataCollectorServerException {
		// Built on first use only, from the initCollector settings and the "database" component
		// properties.
		if (CollectorManager.collector == null) {
			try {
				CollectorManager.collector = new CollectorServer(host, jndiPort, user, pwd, WebconsoleConfigHelper.getComponentProperties("database"));
			} catch (WebConsoleConfigException e) {
				throw new RuntimeException(e);
			}
		}
		return CollectorManager.collector;
	}

	@Override
	public void destroy() {
		// Nothing is stopped when no collector was ever created. Otherwise the listeners stop
		// first, then the database server and its timer, and the reference is dropped last.
		if (CollectorManager.collector != null) {
		    CollectorManager.collector.stopQueuesListening();
		    CollectorManager.collector.stopMessagesListening();
	    	CollectorServer.stopDatabaseServer();
	    	DatabaseManager.getTimer().shutDown();
	    	CollectorManager.destroyCollector();
		}
	}

	public static synchronized void destroyCollector() {
       	CollectorManager.collector = null;
	}
}
