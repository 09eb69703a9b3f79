import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Log in and out, single sign-on, the connector log. */
public class SessionTest
{
	private AemServerStandIn server;

	@After
	public void stop() throws Exception
	{
		// Both settings are shared across tests, so they are set back here: empty proxy values,
		// and a preference file holding only StandIn's defaults.
		MyHttpClient.SetProxyInfo("", "", "0");
		StandIn.preferences("");
		server.stop();
	}

	@Test
	public void logsInWithPreferencesAndOut() throws Exception
	{
		server = StandIn.start();
		// These settings are written before the session opens and ahead of StandIn's appended
		// defaults. Since the first of a setting counts, MaxThreadCount 7 beats the default 500
		// and MultiLevelTTL 60000 beats -1, as the next two asserts read back.
		StandIn.preferences("<MaxThreadCount value=\"7\"/><MultiLevelTTL value=\"60000\"/>");
		assertTrue(StandIn.open("j1", server, "admin", "admin"));
		assertEquals(7, CQConnectorInterface.MYTHREADS);
		assertEquals(60000, (int) CQConnectorUtil.MultiLevelTTL);
		assertTrue(CQConnectorUtil.getWorkingApplicationDir("j1").isDirectory());
		assertEquals(1, StandIn.count(server, "GET /.0.json token:session-"));
		assertEquals("admin", MyHttpClient.GetUserID("j1"));
		MyHttpClient.LogoutHttpClient("j1");
		assertNull(MyHttpClient.GetUserID("j1"));
	}

	@Test(timeout = 60000)
	public void wrongPasswordGivesNoSession() throws Exception
	{
		server = StandIn.start();
		assertFalse(StandIn.open("j1bad", server, "admin", "wrong"));
		assertNull(MyHttpClient.GetUserID("j1bad"));
		assertEquals(0, StandIn.count(server, "GET /.0.json"));

		// a server that answers the login itself with 401
		HttpServer unauthorized = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Port 0 above gives a free port, and every request, the login included, gets 401 with no
		// body.
		unauthorized.createContext("/", ex -> { ex.sendResponseHeaders(401, -1); ex.close(); });
		unauthorized.start();
		try
		{
			assertFalse(new CQConnectorInterface().CreateCRXSession("j1401", "http://127.0.0.1:" + unauthorized.getAddress().getPort() + "/",
					"admin", "wrong", "crx.default", "", "", "", false, false, false, false, false, false));
		}
		finally
		{
			unauthorized.stop(0);
		}
	}

	@Test
	public void requestsGoThroughTheProxy() throws Exception
	{
		server = StandIn.start();
		// the AEM host can't be resolved: only the loopback proxy can answer for it
		MyHttpClient.SetProxyInfo("http", "127.0.0.1", String.valueOf(server.port()));
		assertTrue(new CQConnectorInterface().CreateCRXSession("j1proxy", "http://aem.invalid:4502/", "admin", "admin",
				"crx.default", "", "", "", false, false, false, false, false, false));
		assertEquals(1, StandIn.count(server, "GET http://aem.invalid:4502/.0.json token:"));
	}

	@Test
	public void singleSignOnSendsTheTokenCookie() throws Exception
	{
		server = StandIn.start("--sso-token", "tok-1:admin");
		// The sixth switch turns single sign-on on, and the password slot carries the token.
		assertTrue(StandIn.open("j2", server, "admin", "tok-1", false, false, false, false, false, true));
		assertEquals(1, StandIn.count(server, "GET /.0.json sso:tok-1"));
		assertFalse(StandIn.open("j2bad", server, "admin", "tok-unknown", false, false, false, false, false, true));
		assertNull(MyHttpClient.GetUserID("j2bad"));
	}

	@Test
	public void logHoldsSessionMessagesTaskCountsAndStackTraces() throws Exception
	{
		server = StandIn.start();
		assertTrue(StandIn.open("j17", server, "admin", "admin", true));
		File list = new File(CQConnectorUtil.getWorkingApplicationDir("j17"), "list.xml");
		File a = StandIn.local("j17", "content/dam/logged/a.xml", "<a/>");
		Files.write(list.toPath(), ("<files><node>" + a.getPath() + "</node></files>").getBytes(StandardCharsets.UTF_8));
		assertTrue(new CQConnectorInterface().CRXUploadFile("j17", "/content/dam/logged", list.getPath()));
		assertEquals(0, CQTask.getConcurrentTasks().get());

		CQConnectorUtil.SetDebugLogOnOrOff(false);
		// The session name here was never opened. The log checked below must still hold a
		// NullPointerException trace, although debug logging was just turned off.
		assertFalse(MyHttpClient.GetNodeContent("no-such-session", "/content/dam/logged/a.xml", a.getPath()));
		// The log's name carries the current date as yyyy-MM-dd, so a run that crosses midnight
		// reads a different file.
		String log = new String(Files.readAllBytes(new File(System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\CQ\\17\\cqconnectorj_"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("CreateCRXSession :: " + server.url()));
		assertTrue(log.contains("START CheckinOrUploadTask: NUMBER OF CONCURRENT TASKS: 1"));
		assertTrue(log.contains("End CheckinOrUploadTask"));
		assertTrue(log.contains("java.lang.NullPointerException"));
	}
}
