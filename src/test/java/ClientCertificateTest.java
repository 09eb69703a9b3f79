/*
 * Checks which client certificate the connector presents when an HTTPS server asks for one: either
 * the alias named by the ClientCertificateAliasOverride preference, or the entry picked in the
 * "Select Certificate" dialog. Two key pairs are made once in a temporary PKCS12 store. startHttps
 * then points the windows.my and windows.root system properties at that store and at the server's
 * key store. After each test those properties and the preferences are cleared so they don't carry
 * into later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Client certificate for an HTTPS server that asks for one, from the Windows-MY store stand-in. */
public class ClientCertificateTest
{
	/**
	 * Made once for all tests; holds both key pairs under aliases of the form "<name>-cert".
	 */
	private static File clientStore;
	private AemServerStandIn server;

	@BeforeClass
	public static void makeClientCertificates() throws Exception
	{
		clientStore = new File(Files.createTempDirectory("windows-my").toFile(), "my.p12");
		for (String name : new String[] {"alice", "bob"})
		{
			// keytool comes from the running JDK's java.home; each pair is RSA 2048, valid two
			// days, with subject CN=<name>.
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", name + "-cert", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + name,
					"-storetype", "PKCS12", "-keystore", clientStore.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
			// Output, with stderr merged in, is drained before waitFor so keytool cannot block on
			// a full pipe.
			keytool.getInputStream().readAllBytes();
			assertEquals(0, keytool.waitFor());
		}
	}

	private void startHttps() throws Exception
	{
		server = StandIn.start("--https");
		System.setProperty("windows.my.keystore", clientStore.getPath());
		System.setProperty("windows.my.password", "changeit");
		// The root store belongs to the server just started, so these properties can only be set
		// after the start.
		System.setProperty("windows.root.keystore", server.serverKeyStore.getPath());
		System.setProperty("windows.root.password", "changeit");
	}

	@After
	public void stop() throws Exception
	{
		StandIn.preferences("");
		for (String setting : new String[] {"windows.my.keystore", "windows.my.password", "windows.root.keystore", "windows.root.password"})
			System.clearProperty(setting);
		server.stop();
	}

	@Test
	public void presentsTheCertificateTheSettingNames() throws Exception
	{
		startHttps();
		// With the override naming bob-cert, the server must record CN=bob as the presented
		// subject.
		StandIn.preferences("<ClientCertificateAliasOverride value=\"bob-cert\"/>");
		assertTrue(StandIn.open("j4override", server, "admin", "admin"));
		assertEquals("CN=bob", server.lastClientCertificate);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured so the listing can be checked, and it is restored in finally even
		// if printing throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			CQConnectorTest.PrintCertificates();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("---> alias : alice-cert CN=alice"));
		assertTrue(printed.toString().contains("---> alias : bob-cert CN=bob"));
	}

	@Test
	public void asksOnceInTheDialogAndKeepsTheChoice() throws Exception
	{
		startHttps();
		// The login runs on another thread because it blocks while the dialog waits for a choice.
		CompletableFuture<Boolean> login = CompletableFuture.supplyAsync(() -> StandIn.open("j4dialog", server, "admin", "admin"));
		JDialog dialog = null;
		// Polls every 100 ms, up to 300 times (about 30 seconds), for a showing dialog titled
		// "Select Certificate".
		for (int i = 0; i < 300 && dialog == null; i++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Select Certificate".equals(((JDialog) w).getTitle()))
					dialog = (JDialog) w;
		}
		JDialog shown = dialog;
		String[] listed = new String[2];
		// Components are read and clicked on the Swing event thread; entries have the form "alias
		// |  ...".
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> choices = (JComboBox<?>) find(shown, c -> c instanceof JComboBox);
			listed[0] = (String) choices.getItemAt(0);
			listed[1] = (String) choices.getItemAt(1);
			for (int i = 0; i < choices.getItemCount(); i++)
				if (((String) choices.getItemAt(i)).startsWith("alice-cert  |  "))
					choices.setSelectedIndex(i);
			((JButton) find(shown, c -> c instanceof JButton && "OK".equals(((JButton) c).getText()))).doClick();
		});
		assertTrue(login.get(60, TimeUnit.SECONDS));
		assertTrue(String.join(" ", listed).contains("bob-cert  |  "));
		assertEquals("CN=alice", server.lastClientCertificate);
		// Only one token-bearing GET /.0.json is counted among more than three requests, and no
		// dialog may still be showing afterwards.
		assertTrue(StandIn.count(server, "GET /.0.json token:") == 1 && server.requests.size() > 3);
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				throw new AssertionError("asked again");
	}

	/**
	 * Searches depth-first in component order; returns the first match, or null.
	 */
	private static Component find(Container container, java.util.function.Predicate<Component> wanted)
	{
		for (Component c : container.getComponents())
		{
			Component found = wanted.test(c) ? c : c instanceof Container ? find((Container) c, wanted) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
