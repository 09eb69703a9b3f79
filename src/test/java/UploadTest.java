import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Upload and check in the files of an XML list. */
public class UploadTest
{
	private AemServerStandIn server;

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void uploadsNewFilesAndChecksInTheUsersOwn() throws Exception
	{
		server = StandIn.start();
		assertTrue(StandIn.open("j7bob", server, "bob", "bob"));
		// The fifth switch turns check-in with dependents on for admin. Bob's session only takes a
		// lock that admin does not own.
		assertTrue(StandIn.open("j7", server, "admin", "admin", false, false, false, false, true));
		assertTrue(MyHttpClient.CreateFolder("j7", "/content/dam", "user2", true));
		for (String name : new String[] {"mine.xml", "bobs.xml"})
		{
			File file = StandIn.local("j7", "content/dam/user2/" + name, "<v1/>");
			assertTrue(MyHttpClient.PutNodeContent("j7", "/content/dam/user2/" + name, file.getPath(), "", "", "upload"));
		}
		assertTrue(MyHttpClient.LockNode("j7", "/content/dam/user2/mine.xml", true));
		assertTrue(MyHttpClient.LockNode("j7bob", "/content/dam/user2/bobs.xml", true));

		File a = StandIn.local("j7", "content/dam/user2/a.xml", "<a/>");
		File b = StandIn.local("j7", "content/dam/user2/sub/b.xml", "<b/>");
		File mine = StandIn.local("j7", "content/dam/user2/mine.xml", "<v2/>");
		// The working copies of mine.xml and bobs.xml now hold v2, while the server keeps v1.
		File bobs = StandIn.local("j7", "content/dam/user2/bobs.xml", "<v2/>");
		File list = new File(CQConnectorUtil.getWorkingApplicationDir("j7"), "list.xml");
		// mine.xml names sub/b.xml and a.xml as its dependents, relative to its folder.
		Files.write(list.toPath(), ("<files><node>" + a + "</node><node>" + b + "</node><node>" + mine
				+ "<dep>sub/b.xml</dep><dep>a.xml</dep></node><node>" + bobs + "</node></files>").getBytes(StandardCharsets.UTF_8));

		// The call reports failure, and bobs.xml, locked by bob, lands in the error list checked
		// at the end. The other files are still handled: a.xml and b.xml are new, mine.xml gets v2
		// and loses its lock, and bobs.xml keeps v1.
		assertFalse(new CQConnectorInterface().CRXUploadFile("j7", "/content/dam/user2", list.getPath()));

		assertEquals("<a/>", StandIn.download("j7", "/content/dam/user2/a.xml"));
		assertEquals("<b/>", StandIn.download("j7", "/content/dam/user2/sub/b.xml"));
		assertEquals("<v2/>", StandIn.download("j7", "/content/dam/user2/mine.xml"));
		assertEquals("<v1/>", StandIn.download("j7", "/content/dam/user2/bobs.xml"));
		CQNode node = new CQNode("j7", null, "/content/dam/user2/mine.xml", "admin", false);
		assertNull(node.getLockOwner());
		CQNode uploaded = new CQNode("j7", null, "/content/dam/user2/a.xml", "admin", false);
		assertTrue(uploaded.isLockable() && uploaded.isVersionable());
		// Dependents come back in list order and as absolute server paths.
		assertEquals(Arrays.asList("/content/dam/user2/sub/b.xml", "/content/dam/user2/a.xml"),
				new CQNode("j7", null, "/content/dam/user2/mine.xml", "admin").getFmDependents());
		List<Map<String, String>> versions = MyHttpClient.GetJsonParsedVersionInfoList("j7", "/content/dam/user2/mine.xml");
		assertEquals(1, versions.size());
		assertTrue(CQConnectorInterface.m_errorHandling.GetStringListAsString().contains(bobs.getPath()));
	}

	/**
	 * Writes list.xml in the session's working folder, one node per file and no dependents. Each
	 * call overwrites that session's previous list.
	 */
	private static File list(String session, File... files) throws Exception
	{
		StringBuilder nodes = new StringBuilder("<files>");
		for (File f : files)
			nodes.append("<node>").append(f.getPath()).append("</node>");
		File list = new File(CQConnectorUtil.getWorkingApplicationDir(session), "list.xml");
		Files.write(list.toPath(), nodes.append("</files>").toString().getBytes(StandardCharsets.UTF_8));
		return list;
	}

	@Test
	public void reportsFilesItCannotCheckIn() throws Exception
	{
		server = StandIn.start();
		assertTrue(StandIn.open("j7bob", server, "bob", "bob"));
		assertTrue(StandIn.open("j7x", server, "admin", "admin", false, false, false, false, true));
		CQConnectorInterface.EnsureExist("j7x", true, "/content/dam/x");
		StandIn.upload("j7x", "/content/dam/x/free.xml", "<v1/>");
		StandIn.upload("j7x", "/content/dam/x/bobs.xml", "<v1/>");
		assertTrue(MyHttpClient.LockNode("j7bob", "/content/dam/x/bobs.xml", true));
		File free = StandIn.local("j7x", "content/dam/x/free.xml", "<v2/>");
		File bobs = StandIn.local("j7x", "content/dam/x/bobs.xml", "<v2/>");
		// The file sits in a temporary folder outside the session's working folder, so the
		// connector cannot map it to a node, as the message checked below says.
		File outside = StandIn.temp("/outside.xml", "<o/>");

		// bobs.xml is not in this list. free.xml is not locked by admin, and with check-in with
		// dependents it is reported rather than uploaded, so the server keeps v1.
		assertFalse(new CQConnectorInterface().CRXUploadFile("j7x", "/content/dam/x", list("j7x", free, outside).getPath()));
		String missing = CQConnectorInterface.m_errorHandling.GetStringListAsString();
		assertTrue(missing.contains(free.getPath()));
		assertTrue(missing.contains("Checkin failed (Cannot resolve node): " + outside.getPath()));
		assertEquals("<v1/>", StandIn.download("j7x", "/content/dam/x/free.xml"));
		// An unknown session name makes the whole call fail.
		assertFalse(new CQConnectorInterface().CRXUploadFile("never", "/content/dam/x", list("j7x", free).getPath()));

		// without check-in with dependents, a file locked by someone else is passed over
		assertTrue(StandIn.open("j7y", server, "admin", "admin"));
		File bobsHere = StandIn.local("j7y", "content/dam/x/bobs.xml", "<v2/>");
		assertTrue(new CQConnectorInterface().CRXUploadFile("j7y", "/content/dam/x", list("j7y", bobsHere).getPath()));
		// The skipped file leaves the error list empty, and the call reports success.
		assertTrue(CQConnectorInterface.m_errorHandling.IsStringListEmpty());
		assertEquals("<v1/>", StandIn.download("j7y", "/content/dam/x/bobs.xml"));
	}

	@Test
	public void uploadsAndChecksInOnPlainAem() throws Exception
	{
		server = StandIn.start("--plain");
		assertTrue(StandIn.open("j7plain", server, "admin", "admin", false, false, false, false, true));
		assertTrue(MyHttpClient.CreateFolder("j7plain", "/content/dam", "p", true));
		StandIn.upload("j7plain", "/content/dam/p/mine.xml", "<v1/>");
		assertTrue(MyHttpClient.LockNode("j7plain", "/content/dam/p/mine.xml", false));
		File mine = StandIn.local("j7plain", "content/dam/p/mine.xml", "<v2/>");
		File added = StandIn.local("j7plain", "content/dam/p/new/added.xml", "<added/>");

		assertTrue(new CQConnectorInterface().CRXUploadFile("j7plain", "/content/dam/p", list("j7plain", mine, added).getPath()));
		assertEquals("<v2/>", StandIn.download("j7plain", "/content/dam/p/mine.xml"));
		assertEquals("<added/>", StandIn.download("j7plain", "/content/dam/p/new/added.xml"));
		assertFalse(new CQNode("j7plain", null, "/content/dam/p/mine.xml", "admin").isCheckedOut());
		assertEquals(1, StandIn.count(server, "PUT /api/assets/p/mine.xml"));
		assertEquals(1, StandIn.count(server, "POST /api/assets/p/new/added.xml"));
	}

	@Test
	public void readsTheTargetFoldersOfAFolderList() throws Exception
	{
		// No server is needed here, but stop dereferences it after every test.
		server = StandIn.start();
		File list = File.createTempFile("folder", ".xml");
		// Two nodes carry a target attribute and b.png has none; the first node also names an
		// absolute dependent.
		Files.write(list.toPath(), ("<folders><node target=\"/content/dam/x\">a.png<dep>c.png</dep><dep>/abs/d.png</dep></node>"
				+ "<node>b.png</node><node target=\"/content/dam/y\">e.png</node></folders>").getBytes(StandardCharsets.UTF_8));
		List<Map.Entry<String, ArrayList<CQFileNode>>> entries = CQXmlParser.parseFolderXML(list.getPath());
		// There is one entry per target. The first entry holds two files, and its first file's
		// dependents keep c.png alone, not /abs/d.png.
		assertEquals(2, entries.size());
		assertEquals("/content/dam/x", entries.get(0).getKey());
		assertEquals(2, entries.get(0).getValue().size());
		assertEquals(Arrays.asList("c.png"), entries.get(0).getValue().get(0).getDependents());
		assertEquals("e.png", entries.get(1).getValue().get(0).getFile());
	}
}
