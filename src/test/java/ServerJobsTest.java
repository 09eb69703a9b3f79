/*
 * Starts a fresh test server for each test, with flags that switch its behaviour (paging, plain
 * mode, package version, UUID or cloud mode), and stops it afterwards. Tests cover dependents
 * resolved through the cache, review comments, search, server and user information, UUID file
 * names and cloud uploads. CQConnectorUtil settings are static, so a test that changes one sets it
 * back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Dependents, review, search, server information, UUID mode, cloud upload. */
public class ServerJobsTest
{
	private AemServerStandIn server;

	@After
	public void stop()
	{
		server.stop();
	}

	private static void dependents(String session, String path, String... deps)
	{
		assertTrue(MyHttpClient.SetFMDependencyProperty(session, path, deps));
	}

	@Test
	public void resolvesDependentsThroughTheCache() throws Exception
	{
		// Page size 1 makes the server answer paged requests one entry at a time; both cache TTLs
		// are 1000, which the sleep below outlasts.
		server = StandIn.start("--page-size", "1");
		StandIn.preferences("<SingleLevelTTL value=\"1000\"/><MultiLevelTTL value=\"1000\"/>");
		assertTrue(StandIn.open("j11", server, "admin", "admin"));
		CQConnectorInterface.EnsureExist("j11", true, "/content/dam/j11/topics");
		String map = "/content/dam/j11/m.ditamap";
		for (String path : new String[] {map, "/content/dam/j11/topics/t1.dita", "/content/dam/j11/topics/t2.dita", "/content/dam/j11/img.png"})
			StandIn.upload("j11", path, "<x/>");
		// The graph: the map names t1 and t2, t1 names ../img.png and gone.png, and t2 names
		// ../img.png again.
		dependents("j11", map, "topics/t1.dita", "topics/t2.dita");
		dependents("j11", "/content/dam/j11/topics/t1.dita", "../img.png", "gone.png");
		dependents("j11", "/content/dam/j11/topics/t2.dita", "../img.png");

		List<String> all = Arrays.asList("/content/dam/j11/topics/t1.dita", "/content/dam/j11/topics/t2.dita", "/content/dam/j11/img.png");
		String visit = "GET /bin/publishlistener?operation=visit&traverse=bfs";
		// Breadth-first order, each path once: t1, t2, img.png, then gone.png, resolved under
		// topics although it was never uploaded.
		assertEquals(Arrays.asList(all.get(0), all.get(1), all.get(2), "/content/dam/j11/topics/gone.png"), MyHttpClient.GetAllDependantsByBFS("j11", map));
		// The node's dependents come from the cache, so the visit request count stays at one.
		assertEquals(4, new CQNode("j11", null, map, "admin").getFmDependents().size());
		assertEquals(1, StandIn.count(server, visit));
		// After the 1.1 second wait the entry has expired, and the next call visits the server
		// again.
		Thread.sleep(1100);
		assertEquals(4, MyHttpClient.GetAllDependantsByBFS("j11", map).size());
		assertEquals(2, StandIn.count(server, visit));

		// One level gives only the map's direct dependents; the bulk metadata call gives the three
		// uploaded files and leaves out gone.png.
		assertEquals(all.subList(0, 2), MyHttpClient.GetAllDependantsByBFSLevel1("j11", map));
		assertEquals(all, MyHttpClient.GetAllDependantsByBulkMetadata("j11", map));
		assertEquals(3, StandIn.count(server, "POST /bin/guides/v1/map/reports/metadata"));
		// The one-level flag is static, so it is switched off again for later tests.
		CQConnectorUtil.SetResolveOneLevelDepOnOrOf(true);
		assertEquals(all.subList(0, 2), CQConnectorInterface.CheckandGetFMDependants("j11", map).value);
		CQConnectorUtil.SetResolveOneLevelDepOnOrOf(false);
	}

	@Test
	public void plainServerDependentsComeFromTheNode() throws Exception
	{
		server = StandIn.start("--plain");
		assertTrue(StandIn.open("j11plain", server, "admin", "admin"));
		StandIn.upload("j11plain", "/content/dam/m.ditamap", "<map/>");
		dependents("j11plain", "/content/dam/m.ditamap", "t1.dita");
		// On a plain server key is false, and the node still returns its stored names unresolved.
		assertFalse(CQConnectorInterface.CheckandGetFMDependants("j11plain", "/content/dam/m.ditamap").key);
		CQNode node = new CQNode("j11plain", null, "/content/dam/m.ditamap", "admin");
		assertTrue(node.exists());
		assertEquals(Arrays.asList("t1.dita"), node.getFmDependents());
	}

	@Test
	public void reviewsCommentsRepliesAndStatuses() throws Exception
	{
		server = StandIn.start();
		assertTrue(StandIn.open("j12", server, "admin", "admin"));
		String topic = "/content/dam/j12.dita";
		// Before review starts the topic reports 0 and comments are refused; after
		// StartReviewComments it reports 1.
		assertEquals(0, MyHttpClient.IsUnderReview("j12", topic));
		assertFalse(MyHttpClient.AddReviewComment("j12", topic, "too early"));
		assertTrue(MyHttpClient.StartReviewComments("j12", topic));
		assertEquals(1, MyHttpClient.IsUnderReview("j12", topic));
		assertTrue(MyHttpClient.AddReviewComment("j12", topic, "fix the title"));
		// The first comment is addressed as "c1"; an unknown id such as "c9" gives false.
		assertTrue(MyHttpClient.AddReviewReply("j12", topic, "c1", "done"));
		assertTrue(MyHttpClient.CommentStatusChange("j12", topic, "c1", "resolved"));
		assertFalse(MyHttpClient.CommentStatusChange("j12", topic, "c9", "resolved"));
		String comments = MyHttpClient.GetReviewComments("j12", topic);
		assertTrue(comments.contains("\"comment\":\"fix the title\""));
		assertTrue(comments.contains("\"reply\":\"done\""));
		assertTrue(comments.contains("\"status\":\"resolved\""));
	}

	@Test
	public void searchesByTextAndByAttribute() throws Exception
	{
		server = StandIn.start();
		assertTrue(StandIn.open("j13", server, "admin", "admin"));
		CQConnectorInterface.EnsureExist("j13", true, "/content/dam/j13");
		StandIn.upload("j13", "/content/dam/j13/a.dita", "<p>alpha</p>");
		StandIn.upload("j13", "/content/dam/j13/b.dita", "<p>beta</p>");
		StandIn.upload("j13", "/content/dam/other.dita", "<p>alpha</p>");
		java.util.concurrent.ConcurrentHashMap<String, java.util.ArrayList<String>> props = new java.util.concurrent.ConcurrentHashMap<>();
		props.put("./jcr:content/status", new java.util.ArrayList<String>(Arrays.asList("draft")));
		assertTrue(MyHttpClient.UpdateProperties("j13", "/content/dam/j13/b.dita", props));
		// Search stays under the given root, so other.dita, which holds the same text, is left
		// out.
		assertEquals(Arrays.asList("/content/dam/j13/a.dita"), MyHttpClient.GetSearchResults("j13", "/content/dam/j13", "alpha"));
		// An attribute query joins the property name, "FM_SEP" and the value; it matches the
		// status set under jcr:content.
		assertEquals(Arrays.asList("/content/dam/j13/b.dita"), MyHttpClient.GetSearchResults("j13", "/content/dam/j13", "statusFM_SEPdraft"));
		// No match gives an empty list.
		assertEquals(Collections.emptyList(), MyHttpClient.GetSearchResults("j13", "/content/dam/j13", "gamma"));
	}

	@Test
	public void tellsWhatTheServerIsSetUpWith() throws Exception
	{
		server = StandIn.start("--guides-version", "4.3.0");
		assertTrue(StandIn.open("j14", server, "admin", "admin"));
		assertTrue(MyHttpClient.IsCustomPackageInstalled("j14"));
		assertTrue(MyHttpClient.IsVersionAPIPackageInstalled("j14", "/content/dam"));
		assertEquals("4.3.0", MyHttpClient.GetCustomPackageInstalledVersion("j14"));
		assertEquals(Boolean.FALSE, MyHttpClient.GetDxmlPkgStatus("j14").get("isCloud"));
		// The server URL comes back without the trailing slash that server.url() has.
		assertEquals(server.url(), MyHttpClient.GetServerURL("j14") + "/");
		assertEquals("admin", MyHttpClient.GetUserID("j14"));
		assertEquals("/home/users/a/admin", MyHttpClient.GetPreferenceNodePath("j14", "admin"));
		java.util.concurrent.ConcurrentHashMap<String, java.util.ArrayList<String>> prefs = new java.util.concurrent.ConcurrentHashMap<>();
		prefs.put("admin", new java.util.ArrayList<String>(Arrays.asList("/content/dam/a.ditaval", "/content/dam/b.ditaval")));
		assertTrue(MyHttpClient.UpdateProperties("j14", "/home/groups/fm/preferences", prefs));
		// The list stored under the user's key on the group node is read back as given.
		assertEquals(prefs.get("admin"), MyHttpClient.GetGroupPreferenceNodeInfo("j14", "/home/groups/fm/preferences.0.json", "admin"));

		AemServerStandIn plain = StandIn.start("--plain");
		try
		{
			assertTrue(StandIn.open("j14plain", plain, "admin", "admin"));
			// A plain server reports no custom package, no version API and a null version.
			assertFalse(MyHttpClient.IsCustomPackageInstalled("j14plain"));
			assertFalse(MyHttpClient.IsVersionAPIPackageInstalled("j14plain", "/content/dam"));
			assertEquals(null, MyHttpClient.GetCustomPackageInstalledVersion("j14plain"));
		}
		finally
		{
			plain.stop();
		}
	}

	@Test
	public void usesTheUuidFileNamesTheServerGave() throws Exception
	{
		server = StandIn.start("--uuid");
		assertTrue(StandIn.open("j15", server, "admin", "admin"));
		// UUID mode is known right after login, from the package status read there.
		assertTrue(CQConnectorUtil.IsSessionUUID("j15"));
		StandIn.upload("j15", "/content/dam/t.dita", "<t/>");
		JSONArray info = MyHttpClient.GetUUIDPostProcessInfo("j15", Arrays.asList("/content/dam/t.dita"));
		String uuid = (String) ((JSONObject) info.get(0)).get("UUID");
		assertTrue(uuid.startsWith("GUID-"));
		CQNode node = new CQNode("j15", null, "/content/dam/t.dita", "admin");
		// The file name is the UUID plus the original extension; the local relative name adds a
		// leading backslash, and the name maps back to the node path.
		assertEquals(uuid + ".dita", MyHttpClient.GetUUIDFileName("j15", node));
		assertEquals("\\" + uuid + ".dita", CQConnectorUtil.GetLocalRelativeFileName("j15", node, "/content/dam/t.dita"));
		assertEquals("/content/dam/t.dita", MyHttpClient.ConvertUUIDToAbsolutePath("j15", uuid + ".dita"));
	}

	@Test
	public void uploadsThroughTheCloudClient() throws Exception
	{
		server = StandIn.start("--cloud");
		assertTrue(StandIn.open("j16", server, "admin", "admin"));
		assertTrue(CQConnectorUtil.IsSessionCloud("j16"));
		CQConnectorInterface.EnsureExist("j16", true, "/content/dam/j16");
		// Uploading adds exactly one session-token POST to the target folder, and the content
		// downloads unchanged.
		long posts = StandIn.count(server, "POST /content/dam/j16 token:session-");
		StandIn.upload("j16", "/content/dam/j16/c.dita", "<cloud/>");
		assertEquals(posts + 1, StandIn.count(server, "POST /content/dam/j16 token:session-"));
		assertEquals("<cloud/>", StandIn.download("j16", "/content/dam/j16/c.dita"));
	}
}
