import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts the AEM stand-in on a free loopback port and opens connector sessions on it. */
public class StandIn
{
	static AemServerStandIn start(String... options) throws Exception
	{
		// Six fixed arguments come first: port 0, so a free port is chosen, and the users admin
		// and bob; the options follow them.
		String[] args = new String[options.length + 6];
		System.arraycopy(new String[] {"--port", "0", "--user", "admin:admin", "--user", "bob:bob"}, 0, args, 0, 6);
		System.arraycopy(options, 0, args, 6, options.length);
		// Resets preferences before every server, so no earlier test's settings carry over.
		preferences("");
		return AemServerStandIn.start(args);
	}

	// writes CQPreference.xml where the connector reads it; the first of a setting counts. By default lock states
	// and dependents are not cached (no time to live), no consent page is asked for and the connector's 500 threads serve
	static void preferences(String settings) throws Exception
	{
		File file = new File(CQConnectorUtil.CQPREFERENCEFILE);
		// The defaults follow the given settings, so any setting passed here wins; an empty string
		// leaves only the defaults.
		Files.write(file.toPath(), ("<CQPreference>" + settings + "<SingleLevelTTL value=\"-1\"/><MultiLevelTTL value=\"-1\"/>"
				+ "<CQCustomConnect value=\"false\"/><MaxThreadCount value=\"500\"/></CQPreference>").getBytes(StandardCharsets.UTF_8));
	}

	// switches: debug log, performance changes, show title, resolve one level, check-in with dependents, single sign-on
	static boolean open(String session, AemServerStandIn server, String user, String password, boolean... switches)
	{
		// Missing switches stay false; passing more than six throws an IndexOutOfBoundsException.
		boolean[] s = new boolean[6];
		System.arraycopy(switches, 0, s, 0, switches.length);
		return new CQConnectorInterface().CreateCRXSession(session, server.url(), user, password, "crx.default", "", "", "",
				s[0], s[1], s[2], s[3], s[4], s[5]);
	}

	// a local file in the session's working folder, where the server path is mirrored
	static File local(String session, String serverPath, String content) throws Exception
	{
		File file = new File(CQConnectorUtil.getWorkingApplicationDir(session), serverPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	// a local file named as the server's file is
	static File temp(String serverPath, String content) throws Exception
	{
		// A new folder for each call keeps files with the same name apart; "/content/dam/j6/t.xml"
		// gives t.xml.
		File file = new File(Files.createTempDirectory("local").toFile(), serverPath.substring(serverPath.lastIndexOf('/') + 1));
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	// a file on the server, put there by the connector's own upload
	static void upload(String session, String path, String content) throws Exception
	{
		// A failed upload throws here, so a test stops at the point of failure.
		if (!MyHttpClient.PutNodeContent(session, path, temp(path, content).getPath(), "", "", "upload"))
			throw new AssertionError("upload failed: " + path);
	}

	static String download(String session, String path) throws Exception
	{
		File file = File.createTempFile("download", ".bin");
		if (!MyHttpClient.GetNodeContent(session, path, file.getPath()))
			return null;
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static long count(AemServerStandIn server, String prefix)
	{
		// The list is streamed under its own lock; the prefix match counts requests whatever token
		// follows.
		synchronized (server.requests)
		{
			return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
		}
	}
}
