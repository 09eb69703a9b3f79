/*
 * Opens a session against a content repository server over HTTP, then uploads or checks in a list
 * of files for it, with one pooled task per file. CreateCRXSession must run first for a session
 * name. It parses the preference file, logs in, and fills the per-session maps in CQConnectorUtil
 * that CRXUploadFile, ExecuteCheckin and CheckandGetFMDependants read later; an unknown session
 * reads as false in each map. The static helpers are called from tasks on pool threads, so errors
 * go into the single shared m_errorHandling, and cache calls are serialized through synchronized
 * methods.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The class the host (FrameMaker) calls: opens a session on an AEM (CQ) server and uploads or checks in files.
 */
public class CQConnectorInterface
{
	/**
	 * Repository property and node type names; the tests read names such as dam:Asset and
	 * sling:OrderedFolder back from node JSON.
	 */
	public static final String JCR_PRIMARY_TYPE = "jcr:primaryType";
	public static final String JCR_CREATED = "jcr:created";
	public static final String SLING_RESOURCE_TYPE = "sling:resourceType";
	public static final String JCR_VERSION_HISTORY = "jcr:versionHistory";
	public static final String JCR_BASE_VERSION = "jcr:baseVersion";
	public static final String JCR_UUID = "jcr:uuid";
	public static final String JCR_LASTMODIFIED = "jcr:lastModified";
	public static final String MIX_LOCKABLE = "mix:lockable";
	public static final String MIX_VERSIONABLE = "mix:versionable";
	public static final String DAM_ASSET = "dam:Asset";
	public static final String SLING_ORDERED_FOLDER = "sling:OrderedFolder";
	public static final String SLING_FOLDER = "sling:Folder";
	public static final String NT_FOLDER = "nt:folder";
	public static final String NT_UNSTRUCTURED = "nt:unstructured";
	/**
	 * Starts with "./", so it names the fmDependents property of the node's jcr:content child
	 * relative to the node, not as an absolute path.
	 */
	public static final String FM_DEPENDENTS = "./jcr:content/fmDependents";

	public static boolean isMainServer = false;
	/**
	 * Decimal id of the running JVM process, taken once when the class loads.
	 */
	public static String m_fmprocid = String.valueOf(ProcessHandle.current().pid());
	/**
	 * Pool size for CRXUploadFile; the class-load value is replaced once CreateCRXSession has read
	 * the thread count override from preferences.
	 */
	public static int MYTHREADS = CQConnectorUtil.CQMaxThreadCountOverride;
	public static HashMap<CQConnectorUtil.CQPrefOauthKeys, String> OauthVariables = new HashMap<CQConnectorUtil.CQPrefOauthKeys, String>();
	/**
	 * One handler for all sessions and threads; the static block initializes it once at class
	 * load, before any method can add to it.
	 */
	public static final CQErrorHandling m_errorHandling = new CQErrorHandling();
	/**
	 * Replaced with a new, empty cache of the preference capacity on every CreateCRXSession, so
	 * entries from earlier sessions are dropped.
	 */
	private static InMemoryCache m_cache = new InMemoryCache(CQConnectorUtil.MaxCacheCapacity);

	static
	{
		m_errorHandling.Initialize();
	}

	public CQConnectorInterface()
	{
	}

	/**
	 * Returns true only when login succeeds and the server's package status has been read into the
	 * session maps.
	 */
	public boolean CreateCRXSession(String cmsSession, String server, String userName, String password, String workspace,
			String userArea, String nodeIsLockedMessage, String nodeNameHasInvalidCharsMessage,
			boolean debugLog, boolean performanceChanges, boolean showTitle, boolean resolveOneLevel,
			boolean checkinWithDep, boolean singleSignOn)
	{
		try
		{
			CQConnectorUtil.SetDebugLogOnOrOff(debugLog);
			CQConnectorUtil.SetEnablePerformanceChanges(performanceChanges);
			CQConnectorUtil.SetResolveOneLevelDepOnOrOf(resolveOneLevel);
			CQConnectorUtil.SetCheckInWithDep(checkinWithDep);
			CQConnectorUtil.SetisSingleSignOn(singleSignOn);
			CQConnectorUtil.WriteStringToLog("CreateCRXSession :: " + server + " user " + userName);

			// Preferences are read before MYTHREADS and the cache are reset below, since both take
			// their values from what these calls store in CQConnectorUtil.
			CQXmlParser.GetCacheInitDetails();
			CQXmlParser.GetOauthTokenListFromCQPreferenceFile();
			CQXmlParser.GetCustomConnectDetails();
			CQXmlParser.GetClientCertificateAliasOverride();
			CQXmlParser.SetMaxThreadCountOverride();
			// Titles are shown when either the host asks for them or the preference file turns
			// them on.
			CQConnectorUtil.SetShowTitleForFile(showTitle || CQXmlParser.GetShowTitleForFile());
			MYTHREADS = CQConnectorUtil.CQMaxThreadCountOverride;
			m_cache = new InMemoryCache(CQConnectorUtil.MaxCacheCapacity);
			CQConnectorUtil.SetNodeIsLockedMessage(nodeIsLockedMessage);
			CQConnectorUtil.SetNodeNameHasInvalidCharsMsg(nodeNameHasInvalidCharsMessage);

			// A null user area becomes "" before the application directory is made.
			CQConnectorUtil.createCRXApplicationDir(cmsSession, userArea == null ? "" : userArea, cmsSession);

			// With single sign-on the OAuth client logs in; otherwise the user name and password
			// are used.
			boolean loggedIn = singleSignOn
					? MyHttpClient.InitHttpClientOauth(cmsSession, server, userName, password, workspace)
					: MyHttpClient.InitHttpClient(cmsSession, server, userName, password, workspace);
			if (!loggedIn)
			{
				// A failed login returns false at once, before any package status is asked for.
				CQConnectorUtil.AlwaysWriteStringToLog("CreateCRXSession :: login failed", server);
				return false;
			}

			// Missing or null keys in the status map are stored as false through
			// Boolean.TRUE.equals, so the cloud, UUID and post-process flags default to off.
			HashMap<String, Boolean> pkgStatus = MyHttpClient.GetDxmlPkgStatus(cmsSession);
			CQConnectorUtil.m_sessionCloudModeMap.put(cmsSession, Boolean.TRUE.equals(pkgStatus.get(CQConnectorUtil.DXML_PACKAGE_STATUS_OUTPUT_KEY_ISCLOUD)));
			CQConnectorUtil.m_sessionUUIDModeMap.put(cmsSession, Boolean.TRUE.equals(pkgStatus.get(CQConnectorUtil.DXML_PACKAGE_STATUS_OUTPUT_KEY_ISUUID)));
			CQConnectorUtil.m_sessionPostProcessStatusApiExistsMap.put(cmsSession, Boolean.TRUE.equals(pkgStatus.get(CQConnectorUtil.POST_PROCESS_STATUS_API_EXISTS_KEY)));
			// The custom package and version API checks are made once here per session and then
			// reused from the maps; the version API is checked at "/".
			CQConnectorUtil.m_sessionCustomPackageInstalledMap.put(cmsSession, MyHttpClient.IsCustomPackageInstalled(cmsSession));
			CQConnectorUtil.m_sessionIsGuidesAemMap.put(cmsSession, MyHttpClient.IsVersionAPIPackageInstalled(cmsSession, "/"));
			CQConnectorUtil.WriteStringToLog("CreateCRXSession :: session ready", cmsSession);
			return true;
		}
		catch (Exception e)
		{
			// Any exception during setup logs the stack against the server, logs the session out
			// and returns false.
			CQConnectorUtil.WriteStackToLog(e, server);
			MyHttpClient.LogoutHttpClient(cmsSession);
			return false;
		}
	}

	// Uploads the files of the list that are new and checks in those that the user has checked out
	public boolean CRXUploadFile(String cmsSession, String nodePath, String xmlPath)
	{
		// Errors and the missing-file list are shared by all calls, so they are emptied before
		// this call's tasks start adding to them.
		m_errorHandling.ClearErrorMessage();
		m_errorHandling.ClearStringList();
		ArrayList<CQFileNode> files = CQXmlParser.parseXML(xmlPath);
		CQConnectorUtil.WriteStringToLog("CRXUploadFile :: files " + CQConnectorUtil.ArrayListToStringNode(files), nodePath);
		// Tasks add the node paths that fail; the call succeeds only when the set is still empty
		// after every task ends, so an empty file list returns true.
		ConcurrentHashSet<String> opFailedNodePathSet = new ConcurrentHashSet<String>();
		String userId = MyHttpClient.GetUserID(cmsSession);
		String curDirPath = CQConnectorUtil.getWorkingApplicationDir(cmsSession).getPath();
		// The target counts as DAM when it is /content/dam itself or starts with CONTENT_DAM_URI.
		boolean isDAM = nodePath.startsWith(CQConnectorUtil.CONTENT_DAM_URI) || nodePath.equals("/content/dam");
		boolean isGuidesAem = Boolean.TRUE.equals(CQConnectorUtil.m_sessionIsGuidesAemMap.get(cmsSession));
		// Each call gets a new pool of MYTHREADS threads, so calls share no workers.
		ExecutorService pool = Executors.newFixedThreadPool(MYTHREADS);
		try
		{
			for (CQFileNode file : files)
			{
				CheckinOrUploadTask task = new CheckinOrUploadTask(cmsSession, nodePath, file, "", "", userId, curDirPath, isDAM, isGuidesAem, opFailedNodePathSet);
				// Prerun runs on the calling thread, in list order, before the task is handed to
				// the pool.
				task.Prerun();
				pool.execute(task);
			}
			// shutdown lets queued tasks finish; awaitTermination then blocks for up to one day
			// while they do.
			pool.shutdown();
			pool.awaitTermination(1, TimeUnit.DAYS);
		}
		catch (InterruptedException e)
		{
			// An interrupted wait logs and returns false, whatever the tasks did.
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			return false;
		}
		return opFailedNodePathSet.isEmpty();
	}

	// Makes each missing level of the folder; returns the folder path, or null when a level can't be made
	public static String EnsureExist(String cmsSession, boolean isDAM, String folderPath)
	{
		// Example: "/content/dam/j5" splits into "", "content", "dam" and "j5". The empty part is
		// skipped, then "/content", "/content/dam" and "/content/dam/j5" are checked in turn, and
		// each missing one is made under the previous one.
		String parent = "";
		for (String name : folderPath.split("/"))
		{
			if (name.isEmpty())
				continue;
			String path = parent + "/" + name;
			// CreateFolder runs only when PathExists reports the level missing; a failed creation
			// stops the walk, and levels made before it stay.
			if (!MyHttpClient.PathExists(cmsSession, path) && !MyHttpClient.CreateFolder(cmsSession, parent, name, isDAM))
			{
				CQConnectorUtil.WriteStringToLog("EnsureExist :: cannot create", path);
				return null;
			}
			parent = path;
		}
		// On success the input string comes back as given, so callers append "/name" to it.
		return folderPath;
	}

	// Puts a new file under the parent node and makes it lockable and versionable
	public static boolean uploadSingleNode(String cmsSession, CQNode parentNode, String localFilePath, String nodeName,
			String comment, String userId, boolean checkout, String label)
	{
		String nodePath = parentNode.getPath() + "/" + nodeName;
		CQConnectorUtil.WriteStringToLog("uploadSingleNode :: " + localFilePath + " by " + userId, nodePath);
		// Mixins are set only after the content upload succeeds; if either step fails, an error
		// message is recorded and false returned.
		if (!MyHttpClient.PutNodeContent(cmsSession, nodePath, localFilePath, comment, label, "upload")
				|| !MyHttpClient.UpdateMixinProperties(cmsSession, nodePath))
		{
			SetErrorMessage("Upload failed: " + localFilePath);
			return false;
		}
		// Without checkout the upload counts as done; with checkout the result is the lock's,
		// using the session's isGuidesAem flag.
		return !checkout || MyHttpClient.LockNode(cmsSession, nodePath, Boolean.TRUE.equals(CQConnectorUtil.m_sessionIsGuidesAemMap.get(cmsSession)));
	}

	// New content, a version with the comment and label, the dependents, and the user's lock released
	public static boolean ExecuteCheckin(String cmsSession, CQNode cqNode, String localFilePath, String nodePath,
			String comment, String label, String[] dependents, boolean isGuidesAem)
	{
		// Each later step runs only while status is still true, so a failed upload skips
		// labelling, dependents and unlocking.
		boolean status = MyHttpClient.PutNodeContent(cmsSession, nodePath, localFilePath, comment, label, "checkin");
		// Without the custom package, the label and comment are set through a separate vanilla
		// call after the content upload.
		if (status && !CQIsCustomPackageInstalled(cmsSession))
		{
			status = MyHttpClient.SetNodeVersionLabelVanillaAem(cmsSession, nodePath, label, comment);
		}
		status = status && MyHttpClient.SetFMDependencyProperty(cmsSession, nodePath, dependents);
		status = status && MyHttpClient.UnlockNode(cmsSession, nodePath, isGuidesAem);
		CQConnectorUtil.WriteStringToLog("ExecuteCheckin :: " + localFilePath + " status " + status, cqNode.getPath());
		// One error message is recorded per failed check-in, whichever step failed.
		if (!status)
		{
			SetErrorMessage("Checkin failed: " + localFilePath);
		}
		return status;
	}

	/**
	 * Adds to the shared handler's string list, which each CRXUploadFile call empties.
	 */
	public static void AddToMissingFile(String file)
	{
		m_errorHandling.AddToStringList(file);
	}

	/**
	 * Messages from parallel tasks collect in the one shared handler until the next CRXUploadFile
	 * clears them.
	 */
	public static void SetErrorMessage(String message)
	{
		m_errorHandling.AddErrorMessage(message);
	}

	// key: the server's dependents API answered; value: the dependents (one level or all)
	public static CustomPair CheckandGetFMDependants(String cmsSession, String nodePath)
	{
		// Without the custom package, key is false and value stays an empty list with no request
		// sent. Otherwise value holds the direct dependents when one-level resolution is on, or
		// else the full BFS result.
		CustomPair cp = new CustomPair();
		cp.key = CQIsCustomPackageInstalled(cmsSession);
		cp.value = new ArrayList<String>();
		if (cp.key)
		{
			cp.value = CQConnectorUtil.GetResolveOneLevelDepOnOrOf()
					? MyHttpClient.GetAllDependantsByBFSLevel1(cmsSession, nodePath)
					: MyHttpClient.GetAllDependantsByBFS(cmsSession, nodePath);
		}
		return cp;
	}

	/**
	 * Sessions not opened through CreateCRXSession read as false.
	 */
	public static boolean CQIsCustomPackageInstalled(String cmsSession)
	{
		return Boolean.TRUE.equals(CQConnectorUtil.m_sessionCustomPackageInstalledMap.get(cmsSession));
	}

	/**
	 * Synchronized on the class, so refer and UpdateQueueObjectWithResponse never run on the cache
	 * at once from pool threads.
	 */
	public static synchronized CustomPair addToCache(String nodePath, String uri)
	{
		return m_cache.refer(nodePath, uri);
	}

	/**
	 * Stores a server answer (key and dependents) against the node path and URI, under the same
	 * class lock as addToCache.
	 */
	public static synchronized void updateWithResponse(String nodePath, String uri, boolean key, List<String> values)
	{
		m_cache.UpdateQueueObjectWithResponse(nodePath, uri, key, values);
	}
}
