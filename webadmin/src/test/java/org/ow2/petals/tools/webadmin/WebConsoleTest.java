/*
 * Integration test that runs the built war in Jetty against a node started in the same JVM, drives
 * the console over HTTP and checks both the returned pages and the node's state. The tests run in
 * name order and build on each other: the component installed by test1 and started by test2 is
 * what test6 expects still Started. test7 cuts the RMI connection, and test8 stops Jetty, so it
 * must come last.
 */
package org.ow2.petals.tools.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.ow2.petals.bc.channelclient.ChannelClientTest;
import org.ow2.petals.bc.channelclient.jmx.rmi.RMIConnector;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;

import esbtools.node.Node;

/**
 * The console in Jetty, against the server stand-in in the same JVM: the jobs in their order, then the
 * error paths and the release of the collector.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebConsoleTest {

	/**
	 * Jetty listens on 8089 and the war is mounted at /webadmin, so every request is relative to
	 * this address.
	 */
	private static final String CONSOLE = "http://localhost:8089/webadmin/";

	/**
	 * Where test8 expects the collector's HSQLDB server to answer while the console runs.
	 */
	private static final String DATABASE = "jdbc:hsqldb:hsql://localhost:9001/collector";

	/**
	 * Same "host:port" form as CollectorServer's server name, so requests carrying it find the
	 * collector.
	 */
	private static final String SERVER = "localhost:" + Node.DEFAULT_PORT;

	private static Node node;

	private static Server jetty;

	@BeforeClass
	public static void startNodeAndConsole() throws Exception {
		// Points the node at a temporary password file holding the user and password later passed
		// to initCollector.
		System.setProperty(RMIConnector.PASSWORD_FILE, Files.write(Files.createTempFile("password", ""),
				"console secret".getBytes()).toString());
		node = new Node(Node.DEFAULT_PORT, Files.createTempDirectory("node").toFile());
		jetty = new Server(8089);
		// Adds annotation scanning before the jetty-web.xml step, so annotated classes in the war
		// are picked up.
		Configuration.ClassList.setServerDefault(jetty).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext console = new WebAppContext("target/webadmin.war", "/webadmin");
		jetty.setHandler(console);
		jetty.start();
		// Called through the web application's class loader because Jetty loads the war's classes
		// there first; calling CollectorManager directly would set up the test classpath's copy,
		// whose static state the console never sees.
		console.getClassLoader().loadClass(CollectorManager.class.getName()).getMethod("initCollector", String.class,
				String.class, String.class, String.class).invoke(null, "localhost",
				String.valueOf(Node.DEFAULT_PORT), "console", "secret");
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			// getInputStream throws IOException on an HTTP error status, so a failing page fails
			// the test.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String get(String request) throws IOException {
		return read((HttpURLConnection) new URL(CONSOLE + request).openConnection());
	}

	/**
	 * Posts the archive as the page's upload form does
	 */
	private static String upload(String action, byte[] archive) throws IOException {
		// Body of two parts separated by the boundary "part": the server field, then the archive
		// named after the action, ending with the closing boundary.
		HttpURLConnection connection = (HttpURLConnection) new URL(CONSOLE + action + ".do").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("--part\r\nContent-Disposition: form-data; name=\"server\"\r\n\r\n" + SERVER + "\r\n--part\r\n"
					+ "Content-Disposition: form-data; name=\"artifactFile\"; filename=\"" + action + ".zip\"\r\n\r\n").getBytes());
			out.write(archive);
			out.write("\r\n--part--\r\n".getBytes());
		}
		return read(connection);
	}

	private static String changeComponentState(String action) throws IOException {
		return get("changeComponentState.do?server=" + SERVER + "&component=channelclient&action=" + action);
	}

	private static String componentState() {
		// Reads the state straight from the node's container, independent of what the console page
		// shows.
		return node.container.getComponent("channelclient").getCurrentState();
	}

	@Test
	public void test1InstallComponent() throws Exception {
		String page = upload("installComponent", Files.readAllBytes(new File("../channelclient/target/channelclient-"
				+ "1.0-SNAPSHOT-installer.zip").toPath()));
		// A freshly installed component is expected in the Shutdown state, on the page and in the
		// node alike.
		assertTrue(page, page.contains("Component successfully installed"));
		assertTrue(page, page.contains("channelclient : Shutdown"));
		assertEquals("Shutdown", componentState());
	}

	@Test
	public void test2ChangeComponentState() throws Exception {
		String page = changeComponentState("start");
		assertTrue(page, page.contains("State of channelclient successfully changed"));
		assertTrue(page, page.contains("channelclient : Started"));
		// Stop then start checks both directions and leaves the component Started for the later
		// tests.
		changeComponentState("stop");
		assertEquals("Stopped", componentState());
		changeComponentState("start");
		assertEquals("Started", componentState());
	}

	@Test
	public void test3DeployServiceAssembly() throws Exception {
		String page = upload("installSA", Files.readAllBytes(ChannelClientTest.serviceAssembly("channelclient").toPath()));
		assertTrue(page, page.contains("sa : Shutdown"));
	}

	@Test
	public void test4ChangeServiceAssemblyState() throws Exception {
		String page = get("changeSAState.do?server=" + SERVER + "&sa=sa&action=start");
		assertTrue(page, page.contains("State of sa successfully changed"));
		assertEquals("Started", node.container.getRegistry().getServiceAssembly("sa").getCurrentState());
		get("changeSAState.do?server=" + SERVER + "&sa=sa&action=stop");
		assertEquals("Stopped", node.container.getRegistry().getServiceAssembly("sa").getCurrentState());
	}

	@Test
	public void test5InstallSharedLibrary() throws Exception {
		// A minimal archive: a jbi.xml descriptor declaring shared library "library" with one
		// class path element, and that element as an empty jar.
		String page = upload("installSharedLibrary", ChannelClientTest.zip("META-INF/jbi.xml", "<jbi version='1.0' "
				+ "xmlns='http://java.sun.com/xml/ns/jbi'><shared-library><identification><name>library</name><description/>"
				+ "</identification><shared-library-class-path><path-element>library.jar</path-element>"
				+ "</shared-library-class-path></shared-library></jbi>", "library.jar", new byte[0]));
		assertTrue(page, page.contains("library"));
		assertNotNull(node.container.getRegistry().getSharedLibrary("library"));
	}

	@Test
	public void test6MissingParameterOrUnknownServer() throws Exception {
		// The component parameter is left out, so checkMandatoryParameters stops the action with
		// its message.
		String page = get("changeComponentState.do?server=" + SERVER + "&action=stop");
		assertTrue(page, page.contains("the parameter component is missing"));
		// A server name that differs from the collector's reaches the unknown-server case of
		// getCollectorClient.
		page = get("changeSAState.do?server=elsewhere:7700&sa=sa&action=stop");
		assertTrue(page, page.contains("your server list must be out of date"));
		// Still Started from test2, so neither rejected request changed the component.
		assertEquals("Started", componentState());
	}

	@Test
	public void test7LostConnectionResetsTheCollector() throws Exception {
		// Stopping the node's RMI server breaks the console's JMX connection.
		node.connector.stopRMIServer();
		// the failing call notices the lost connection, the next request drops the collector
		changeComponentState("stop");
		String page = changeComponentState("stop");
		assertTrue(page, page.contains("Connection to PEtALS lost, please refresh"));
		node.connector.startRMIServer(node.container.getMBeanServer(), Node.DEFAULT_PORT);
		// Success after the restart shows that a new connection was made, since a CollectorServer
		// whose connection was lost never recovers.
		page = changeComponentState("stop");
		assertTrue(page, page.contains("State of channelclient successfully changed"));
		assertEquals("Stopped", componentState());
	}

	@Test
	public void test8StoppingTheConsoleStopsTheDatabase() throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		// Proves the database server answers before Jetty stops.
		DriverManager.getConnection(DATABASE, "sa", "").close();
		// Stopping Jetty must also stop the shared database server, so the next connection is
		// refused.
		jetty.stop();
		try {
			DriverManager.getConnection(DATABASE, "sa", "").close();
			fail("the database server still runs");
		} catch (SQLException e) {
			// stopped
		}
	}
}
