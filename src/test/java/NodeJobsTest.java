/*
 * Exercises MyHttpClient and CQNode against one test server started before all tests and stopped
 * after them. Each test opens its own session name and works in its own folder, so tests share the
 * server without seeing each other's nodes. The checks cover reading a file's and a folder's
 * state, and downloading content and metadata. They also cover making folders, setting and
 * removing properties, locking by owner and by another user on both server modes, and version
 * history with comments and labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Read a node, download, folders and properties, locks, versions, on a Guides stand-in. */
public class NodeJobsTest
{
	private static AemServerStandIn server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = StandIn.start();
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/**
	 * Parses the text GetMetaDataInfoAsString returns; the top level must be a JSON object or the
	 * cast fails.
	 */
	private static JSONObject json(String session, String uri) throws Exception
	{
		return (JSONObject) new JSONParser().parse(MyHttpClient.GetMetaDataInfoAsString(session, uri));
	}

	@Test
	public void readsAFileAndAFolder() throws Exception
	{
		assertTrue(StandIn.open("j5", server, "admin", "admin"));
		// EnsureExist returns its input path, so "/t.xml" can be appended.
		String path = CQConnectorInterface.EnsureExist("j5", true, "/content/dam/j5") + "/t.xml";
		StandIn.upload("j5", path, "<t/>");
		assertTrue(MyHttpClient.UpdateMixinProperties("j5", path));
		assertTrue(MyHttpClient.SetFMDependencyProperty("j5", path, new String[] {"u.xml"}));
		assertTrue(MyHttpClient.LockNode("j5", path, true));
		// The wait makes lastModified at least a second old, which the age check below needs.
		Thread.sleep(1100);

		CQNode file = new CQNode("j5", null, path, "admin");
		assertTrue(file.exists());
		assertEquals("dam:Asset", file.getNodeType());
		assertTrue(file.isDamAsset());
		assertEquals("admin", file.getLockOwner());
		assertTrue(file.isCheckedOut() && file.isCheckedOutByCurrentUser());
		assertTrue(file.isLockable() && file.isVersionable());
		assertNotNull(file.getCreated());
		// The UUID must match the raw jcr:uuid in the node's JSON.
		assertEquals(json("j5", path + ".0.json").get("jcr:uuid"), file.getUUID());
		long age = new Date().getTime() - file.getLastModified().getTime();
		// The age must lie between 1 and 60 seconds; the sleep sets the lower bound.
		assertTrue(age >= 1000 && age < 60000);
		// The dependent was stored as "u.xml" and is reported resolved against the file's folder;
		// a new CQNode for the same path gives the same list.
		assertEquals(Arrays.asList("/content/dam/j5/u.xml"), file.getFmDependents());
		assertEquals(Arrays.asList("/content/dam/j5/u.xml"), new CQNode("j5", null, path, "admin").getFmDependents());

		CQNode folder = new CQNode("j5", null, "/content/dam/j5", "admin");
		// A folder made with isDAM true is a sling:OrderedFolder, and getChildren lists bare
		// names, not paths.
		assertEquals("sling:OrderedFolder", folder.getNodeType());
		assertEquals(Arrays.asList("t.xml"), folder.getChildren());
		// A path that was never uploaded reads as not existing.
		assertFalse(new CQNode("j5", null, "/content/dam/j5/none.xml", "admin").exists());
	}

	@Test
	public void downloadsContentAndMetadata() throws Exception
	{
		assertTrue(StandIn.open("j6", server, "admin", "admin"));
		assertTrue(MyHttpClient.CreateFolder("j6", "/content/dam", "j6", true));
		StandIn.upload("j6", "/content/dam/j6/t.xml", "<t>bytes</t>");
		File local = new File(Files.createTempDirectory("j6").toFile(), "copy.xml");
		assertTrue(MyHttpClient.GetNodeContent("j6", "/content/dam/j6/t.xml", local.getPath()));
		assertEquals("<t>bytes</t>", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		// A missing node gives false, and so does a local path beneath a regular file, which
		// cannot be written.
		assertFalse(MyHttpClient.GetNodeContent("j6", "/content/dam/j6/none.xml", local.getPath()));
		assertFalse(MyHttpClient.GetNodeContent("j6", "/content/dam/j6/t.xml", new File(local, "under-a-file.xml").getPath()));

		// GetMetaDataInfo writes the JSON into a file and returns its path, or null for a missing
		// node; the folder's ".1.json" includes one level of children, so it names t.xml.
		String metaFile = MyHttpClient.GetMetaDataInfo("j6", "/content/dam/j6/t.xml.1.json", "t.json");
		assertTrue(new String(Files.readAllBytes(new File(metaFile).toPath()), StandardCharsets.UTF_8).contains("dam:Asset"));
		assertNull(MyHttpClient.GetMetaDataInfo("j6", "/content/dam/j6/none.xml.1.json", "none.json"));
		assertTrue(MyHttpClient.GetMetaDataInfoAsString("j6", "/content/dam/j6.1.json").contains("\"t.xml\""));
		assertTrue(MyHttpClient.PathExists("j6", "/content/dam/j6/t.xml"));
		assertFalse(MyHttpClient.PathExists("j6", "/content/dam/j6/none.xml"));
		// The version label text of an existing file contains jcr:uuid; a missing file gives null.
		assertTrue(MyHttpClient.GetNodeVersionLabels("j6", "/content/dam/j6/t.xml").contains("jcr:uuid"));
		assertNull(MyHttpClient.GetNodeVersionLabels("j6", "/content/dam/j6/none.xml"));
	}

	@Test
	public void changesFoldersAndProperties() throws Exception
	{
		assertTrue(StandIn.open("j8", server, "admin", "admin"));
		assertTrue(MyHttpClient.CreateFolder("j8", "/content/dam", "j8", true));
		// A DAM folder gets an nt:unstructured jcr:content child, while a folder made with isDAM
		// false is itself nt:folder.
		assertEquals("nt:unstructured", ((JSONObject) json("j8", "/content/dam/j8.1.json").get("jcr:content")).get("jcr:primaryType"));
		assertTrue(MyHttpClient.CreateFolder("j8", "/content", "docs", false));
		assertEquals("nt:folder", json("j8", "/content/docs.0.json").get("jcr:primaryType"));

		String path = "/content/dam/j8/t.xml";
		StandIn.upload("j8", path, "<t/>");
		ConcurrentHashMap<String, ArrayList<String>> props = new ConcurrentHashMap<String, ArrayList<String>>();
		// 120 properties are sent in one call, and all 120 must arrive.
		for (int i = 0; i < 120; i++)
			props.put("p" + i, new ArrayList<String>(Arrays.asList("v" + i)));
		assertTrue(MyHttpClient.UpdateProperties("j8", path, props));
		assertEquals(120, json("j8", path + ".0.json").keySet().stream().filter(k -> k.toString().matches("p\\d+")).count());
		props.clear();
		// An empty value list removes the property.
		props.put("p7", new ArrayList<String>());
		assertTrue(MyHttpClient.UpdateProperties("j8", path, props));
		assertFalse(json("j8", path + ".0.json").containsKey("p7"));

		assertTrue(MyHttpClient.UpdateMixinProperties("j8", path));
		// Mixins come back in this order; dependents are stored on jcr:content, and an empty array
		// removes them.
		assertEquals(Arrays.asList("mix:lockable", "mix:versionable"), json("j8", path + ".0.json").get("jcr:mixinTypes"));
		assertTrue(MyHttpClient.SetFMDependencyProperty("j8", path, new String[] {"a.xml", "b.xml"}));
		assertEquals(Arrays.asList("a.xml", "b.xml"), json("j8", path + "/jcr:content.0.json").get("fmDependents"));
		assertTrue(MyHttpClient.SetFMDependencyProperty("j8", path, new String[0]));
		assertFalse(json("j8", path + "/jcr:content.0.json").containsKey("fmDependents"));
		// Two forms: a single "name=value" string sets labels to Release, and the value-then-name
		// pair sets Draft to "1.0".
		assertTrue(MyHttpClient.SetNodeVersionLabels("j8", path, "labels=Release"));
		assertTrue(MyHttpClient.SetNodeVersionLabels("j8", path, "1.0", "Draft"));
		assertEquals("Release", json("j8", path + ".0.json").get("labels"));
		assertEquals("1.0", json("j8", path + ".0.json").get("Draft"));
		File metadata = StandIn.temp("/meta.json", "{\"class\":\"asset\",\"properties\":{\"dc:title\":\"Title\"}}");
		// The /api/assets path maps to the node under /content/dam, and the JSON's properties land
		// on that node.
		assertTrue(MyHttpClient.PutMetadataInfo("j8", "/api/assets/j8/t.xml", metadata.getPath()));
		assertEquals("Title", json("j8", path + ".0.json").get("dc:title"));

		assertTrue(MyHttpClient.Delete("j8", path));
		assertFalse(MyHttpClient.PathExists("j8", path));
		// A second delete of the same path gives false.
		assertFalse(MyHttpClient.Delete("j8", path));
	}

	@Test
	public void locksOnGuidesAndPlainServers() throws Exception
	{
		assertTrue(StandIn.open("j9", server, "admin", "admin"));
		// Two sessions with different users share the server, so ownership can be tested.
		assertTrue(StandIn.open("j9bob", server, "bob", "bob"));
		String path = CQConnectorInterface.EnsureExist("j9", true, "/content/dam/j9") + "/t.xml";
		StandIn.upload("j9", path, "<t/>");
		// Status text is "owner:state"; the uploader shows as owner while the node is unlocked.
		assertEquals("admin:unlocked", MyHttpClient.GetOwnerAndFileStatus("j9", path));
		assertTrue(MyHttpClient.LockNode("j9", path, true));
		assertEquals("admin:locked", MyHttpClient.GetOwnerAndFileStatus("j9bob", path));
		// Another user can neither take nor release the lock.
		assertFalse(MyHttpClient.LockNode("j9bob", path, true));
		assertFalse(MyHttpClient.UnlockNode("j9bob", path, true));
		CQNode seenByBob = new CQNode("j9bob", null, path, "bob", false);
		// The other user sees the node checked out, but not by themselves.
		assertTrue(seenByBob.isCheckedOut());
		assertFalse(seenByBob.isCheckedOutByCurrentUser());
		assertTrue(MyHttpClient.UnlockNode("j9", path, true));
		// After unlocking, no lock owner is reported.
		assertNull(new CQNode("j9", null, path, "admin", false).getLockOwner());

		// A second server started with --plain; LockNode and UnlockNode take false for it, and the
		// lock still records its owner.
		AemServerStandIn plain = StandIn.start("--plain");
		try
		{
			assertTrue(StandIn.open("j9plain", plain, "admin", "admin"));
			assertTrue(StandIn.open("j9plainbob", plain, "bob", "bob"));
			StandIn.upload("j9plain", "/content/dam/t.xml", "<t/>");
			assertTrue(MyHttpClient.LockNode("j9plain", "/content/dam/t.xml", false));
			assertEquals("admin", new CQNode("j9plain", null, "/content/dam/t.xml", "admin").getLockOwner());
			assertFalse(MyHttpClient.LockNode("j9plainbob", "/content/dam/t.xml", false));
			assertTrue(MyHttpClient.UnlockNode("j9plain", "/content/dam/t.xml", false));
			assertFalse(new CQNode("j9plain", null, "/content/dam/t.xml", "admin").isCheckedOut());
		}
		finally
		{
			plain.stop();
		}
	}

	@Test
	public void keepsVersionsWithCommentsAndLabels() throws Exception
	{
		assertTrue(StandIn.open("j10", server, "admin", "admin"));
		String path = CQConnectorInterface.EnsureExist("j10", true, "/content/dam/j10") + "/t.xml";
		StandIn.upload("j10", path, "<v0/>");
		CQNode node = new CQNode("j10", null, path, "admin", false);
		// Each check-in uploads new content and makes a version carrying the given comment and
		// label.
		assertTrue(CQConnectorInterface.ExecuteCheckin("j10", node, StandIn.temp(path, "<v1/>").getPath(), path, "first", "L1", new String[0], true));
		assertTrue(CQConnectorInterface.ExecuteCheckin("j10", node, StandIn.temp(path, "<v2/>").getPath(), path, "second", "L2", new String[0], true));

		List<Map<String, String>> versions = MyHttpClient.GetJsonParsedVersionInfoList("j10", path);
		// Two check-ins give two versions in order; the first keeps its comment and the second its
		// label.
		assertEquals(2, versions.size());
		assertEquals("first", versions.get(0).get("comment"));
		assertEquals("L2", versions.get(1).get("labels"));
		assertNotNull(versions.get(1).get("creationTime"));
		// A label added to the latest version joins its labels with a comma, giving "L2,L3".
		assertTrue(MyHttpClient.SetNodeVersionLabelHttp("j10", path, "L3"));
		assertEquals("L2,L3", MyHttpClient.GetJsonParsedVersionInfoList("j10", path).get(1).get("labels"));
		long requests = StandIn.count(server, "POST /content/dam.version.html");
		// With an empty label and comment, no version POST is sent, as the counts before and after
		// show.
		assertTrue(MyHttpClient.SetNodeVersionLabelVanillaAem("j10", path, "", ""));
		assertEquals(requests, StandIn.count(server, "POST /content/dam.version.html"));
		// With a label and comment, a third version is made carrying "third".
		assertTrue(MyHttpClient.SetNodeVersionLabelVanillaAem("j10", path, "L4", "third"));
		assertEquals("third", MyHttpClient.GetJsonParsedVersionInfoList("j10", path).get(2).get("comment"));
		// The folder's labels come back as one JSON array holding every label given to versions
		// under it.
		assertEquals("[\"L1\",\"L2\",\"L3\",\"L4\"]", MyHttpClient.GetVersionLabels("j10", "/content/dam/j10"));

		// GetAnyVersionNodePath points at the first version's content; version "1.1" holds the
		// second check-in.
		assertEquals("<v1/>", StandIn.download("j10", MyHttpClient.GetAnyVersionNodePath("j10", path)));
		assertEquals("<v2/>", StandIn.download("j10", MyHttpClient.GetVersionNodePath("j10", path, "1.1")));
		List<NameValuePair> comments = MyHttpClient.GetAnyVersionCommentsNodePath("j10", path);
		// Comments come back as NameValuePair names, oldest first.
		assertEquals(Arrays.asList("first", "second", "third"), Arrays.asList(comments.get(0).getName(), comments.get(1).getName(), comments.get(2).getName()));
	}
}
