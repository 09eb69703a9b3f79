/*
 * Provides static helpers shared across the connector: logging, per-session folders and settings,
 * and path, URL, hash and text utilities. Logging writes to a dated log file that threads append
 * to under a class-wide lock. A per-thread stack of start times pairs each end entry with its
 * start entry so the entry can report a duration. createCRXApplicationDir records a session's
 * connection name and user area, and the directory getters and cleanUp build paths from those
 * entries, so it must run for a session first. Global settings sit in public static fields with
 * plain setters and getters, and every log write recomputes the log file name from today's date.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CQConnectorUtil
 {
	private static String FM_MAJOR_VERSION="17";
	/**
	 * Default root for per-connection working folders, under the user's roaming application data;
	 * SetUserArea replaces it and createCRXApplicationDir falls back to it when given an empty
	 * user area.
	 */
	private static String userAreaDir = System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\CQ\\" + FM_MAJOR_VERSION;
	// each thread's start times, so that an end is measured from the same thread's start
	public static ThreadLocal<Stack<Date>> dateStack = ThreadLocal.withInitial(Stack::new);
   
	/**
	 * When false, only the Always* log methods and stack traces still write, because
	 * WriteStringToLogImpl lets an entry through only if this flag or its always argument is true.
	 */
	public static boolean m_enableLogging = true;

	public static boolean m_enableExplicitLockUnlockMenus = false;

	/**
	 * Session maps are keyed by the session id; createCRXApplicationDir fills the connection name
	 * and user area entries, and cleanUp removes only the UUID, cloud and post-process entries.
	 */
	static HashMap<String, String> m_sessionConnNameMap = new HashMap<String, String>();
	static HashMap<String, String> m_sessionUserAreaList = new HashMap<String, String>();
    static HashMap<String, Boolean> m_sessionCustomPackageInstalledMap = new HashMap<String, Boolean>();
    static HashMap<String, Boolean> m_sessionIsGuidesAemMap = new HashMap<String, Boolean>();
    static HashMap<String, Boolean> m_sessionUUIDModeMap = new HashMap<String, Boolean>();
    static HashMap<String, Boolean> m_sessionCloudModeMap = new HashMap<String, Boolean>();
    static HashMap<String, Boolean> m_sessionPostProcessStatusApiExistsMap = new HashMap<String, Boolean>();
    
    public static final String LOGIN_TOKEN = "login-token";
    
    private static String m_msgNodeIsLocked;
	private static String m_msgNodeNameHasInvalidChars;
    private static String m_CurrentDate;
    
    private static String fileNameNew =    System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\CQ\\"+ FM_MAJOR_VERSION+"\\cqconnectorj_" + m_CurrentDate ;
    private static String fileNameOld =  System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\CQ\\"+ FM_MAJOR_VERSION+"\\cqconnectorj";
    private static String CQLogFolder =  System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\CQ\\"+ FM_MAJOR_VERSION;
    /**
     * Starts as the undated name and is switched to the dated file name by SetCurrentDateandDate,
     * which runs before every log write.
     */
    private static String filenameToUse = fileNameOld;
    private static File logFile = new File(filenameToUse);
    public static String FILELOCKEDSTRING = "locked";
    public static String FILEUNLOCKEDSTRING = "unlocked";
    public static String NULLSTRING = "null";
    public static String OWNERSTATUSSEPARATOR = ":";
    public static String EMPTYSTRING = "";
    public static boolean DEBUGLOGGING = false;
    public static boolean EnablePerformanceChanges = false;
    public static boolean ShowTitleForFile = false;
    public static boolean ResolveOneLevelDepOn = false;
    public static boolean CheckinWithDep = false;
    public static String CQPREFERENCEFILE = System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\"+ FM_MAJOR_VERSION+"\\CQPreference.xml";
    public static List<String> TraverserExtension = new ArrayList<String>(Arrays.asList("ditamap","dita","xml","ditaval", "bookmap"));
    public static boolean isSingleSignOn = false;
    /**
     * A single shared instance; SetOauthDetails copies fields into it instead of replacing it, so
     * a reference returned earlier by GetOauthDetails sees later updates.
     */
    public static CustomPair OauthDetails = new CustomPair();
    public static Integer MaxCacheCapacity = 0;
    public static Integer SingleLevelTTL = 0;
    public static Integer MultiLevelTTL = 0;
    public static String CQClientCertificateAliasOverride = "";
    public static Boolean CQCustomConnect = false;
    public static String CQCustomConnectServiceName = "CQCustomConnectService";
    public static Integer CQCustomConnectPort = 0;
    public static Integer CQCustomConnectTimeout = 300;
    public static Integer CQMaxThreadCountOverride = 500;
    
    
    /**
     * A DAM path becomes an assets API path by swapping this prefix for MAC_API_ASSETS_URI in
     * ConvertToMACApiAssetsUri.
     */
    public final static String CONTENT_DAM_URI = "/content/dam/";
    public final static String MAC_API_ASSETS_URI = "/api/assets/";
    public final static String FMDITA_API_ASSETS_UPLOAD_URI = "/bin/fmdita/asset/upload";
    public final static String API_PARAM_NAME_ASSET_API = "fileName";
    public final static String API_PARAM_FILE_ASSET_API = "file";
    public final static String API_PARAM_FOLDER_ASSET_API = "folder";
    public final static String API_PARAM_FILEDATA_ASSET_API = "fileData";
    public final static String MAC_API_ASSET_UPLOAD_STREAM = "application/octet-stream";

    public final static String POST_PROCESS_STATUS_URI = "/bin/fmdita/postprocess-status";
    public final static String POST_PROCESS_STATUS_OUTPUT_KEY_ISPOSTPROCESSED = "isPostProcessed";
    public final static String POST_PROCESS_STATUS_OUTPUT_KEY_UUID = "UUID";
    public final static String POST_PROCESS_STATUS_OUTPUT_KEY_FILEPATH = "filePath";
    public final static String POST_PROCESS_STATUS_API_EXISTS_KEY = "PostProcessStatusApiExists";
    
	public final static String DXML_PACKAGE_STATUS_URI = "/bin/dxml/pkgStatus";	
	public static final String DXML_PACKAGE_STATUS_OUTPUT_KEY_ISCLOUD = "isCloud";
	public static final String DXML_PACKAGE_STATUS_OUTPUT_KEY_ISUUID = "isUuid";
	
    /**
     * Returns null when debug logging is off, so no stopwatch is created; EndTime accepts that
     * null and writes nothing.
     */
    public static CQStopWatch StartTime()
    {
    	if(DEBUGLOGGING)
    	{
            return new CQStopWatch();
    	}
    		return null;
    }
    
    /**
     * Always creates a stopwatch, for timings that EndTimeF logs regardless of the debug flag.
     */
    public static CQStopWatch StartTimeF()
   {
        return new CQStopWatch();
    }
    public static void EndTime(CQStopWatch cq,String funcname)
    {
    	if(DEBUGLOGGING)
    	{
    		 if (cq != null)
    	        {
    	            try
    	            {
    	                // The function name is joined to the text with no space, for example
    	                // "Loadelapsed time :: ..."; WriteStringToLog checks DEBUGLOGGING again
    	                // before writing.
    	                WriteStringToLog (funcname+"elapsed time :: " + cq.elapsedTime ());
    	            }
    	            catch (Exception e)
    	            {
    	            	WriteStackToLog(e);
    	            }
    	        }
    	}
       
    }
	  public static void EndTimeF(CQStopWatch cq,String funcname)
	    {
	        if (cq != null)
	        {
	            try
	            {
	                // Goes through the always path, so this timing is written even when debug
	                // logging and m_enableLogging are both off.
	                AlwaysWriteStringToLog(funcname+"elapsed time :: " + cq.elapsedTime ());
	            }
	            catch (Exception e)
	            {
	            	WriteStackToLog(e);
	            }
	        }
	    }

    public static void SetOauthDetails(CustomPair settingval)
   {
    	CQStopWatch cqstart =  StartTime(); 
    	OauthDetails.clientId = settingval.clientId;
    	OauthDetails.token =  settingval.token;	
    	OauthDetails.username =  settingval.username;
    	OauthDetails.aemconfigid =  settingval.aemconfigid;
    	OauthDetails.aemclientid =  settingval.aemclientid;
    	OauthDetails.aemclientdetails =  settingval.aemclientdetails;
    	OauthDetails.tokenurl =  settingval.tokenurl;
    	OauthDetails.host = settingval.host;
    	OauthDetails.port = settingval.port;
    	OauthDetails.protocol = settingval.protocol;
    	OauthDetails.ck = settingval.ck;
    	// The top frame of a fresh exception is this method, so the logged name is
    	// SetOauthDetails.
    	EndTime (cqstart, new Exception().getStackTrace()[0].getMethodName());
    }
    
    public static CustomPair GetOauthDetails()
    {
    	return OauthDetails;   	
    }
    public static void SetisSingleSignOn(boolean settingval)
    {
    	isSingleSignOn = settingval;
    	
    }
    
    public static boolean GetisSingleSignOn()
    {
    	return isSingleSignOn;
    }
    
   
    public static void SetDebugLogOnOrOff(boolean settingval)
    {
    	 DEBUGLOGGING = settingval;   	
    }
    
    public static void SetEnablePerformanceChanges(boolean settingval)
    {
    	 EnablePerformanceChanges = settingval;   	
    }
    public static void SetShowTitleForFile(boolean settingval)
    {
    	 ShowTitleForFile = settingval;   	
    }
    
    public static boolean GetDebugLogOnOrOff()
    {
    	return DEBUGLOGGING;   	
    }
    
    public static boolean GetEnablePerformanceChanges()
    {
    	return EnablePerformanceChanges;   	
    }
    
    public static boolean GetShowTitleForFile()
    {
    	return ShowTitleForFile;
    }
    
    public static void SetResolveOneLevelDepOnOrOf(boolean settingval)
    {
    	 ResolveOneLevelDepOn = settingval;   	
    }
    
    public static boolean GetResolveOneLevelDepOnOrOf()
    {
    	return ResolveOneLevelDepOn;
    }
    
    public static void SetCheckInWithDep(boolean settingval)
    {
    	CheckinWithDep = settingval;
    }
    
    public static boolean GetCheckInWithDep()
    {
    	return CheckinWithDep;
    }

    
    public static void SetCurrentDateandDate()
    {
    	
    	// Only the day part is used, so the log file name changes once per calendar day and all
    	// writes within a day go to one file.
    	String datestring = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());


    	m_CurrentDate = datestring;
    	if(fileNameOld.equals(fileNameNew))
    	{}
    	else if(CQConnectorInterface.isMainServer)
    	{
    		// Main server logs per process: cqconnectorj_date_procid.log
    		fileNameNew =    System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\CQ\\"+ FM_MAJOR_VERSION+"\\cqconnectorj_" + m_CurrentDate +"_"+ CQConnectorInterface.m_fmprocid +".log";
        	filenameToUse = fileNameNew;
    		logFile = new File(filenameToUse);
    	}
    	else
    	{
    		// Other processes share one file per day, cqconnectorj_<yyyy-MM-dd>.log, in the same
    		// folder.
    		fileNameNew =    System.getenv("APPDATA") +"\\Adobe\\FrameMaker\\CQ\\"+ FM_MAJOR_VERSION+"\\cqconnectorj_" + m_CurrentDate  +".log";
        	filenameToUse = fileNameNew;
    		logFile = new File(filenameToUse);
    	}
    }
	
	public static String GetNodeIsLockedMessage() {
		return m_msgNodeIsLocked;
	}
	public static void SetNodeIsLockedMessage(String message) {
		CQConnectorUtil.m_msgNodeIsLocked = message;
	}
	public static String GetNodeNameHasInvalidCharsMsg() {
		return m_msgNodeNameHasInvalidChars;
	}
	
	public static String  ArrayListToStringNode(ArrayList<CQFileNode> in) {
		try
		{
		 StringBuilder sb = new StringBuilder();
		 for (CQFileNode s : in)
		    {
		        // Each element is followed by a tab, so a non-empty result ends with a tab and an
		        // empty list gives ""; a null list throws inside the try, is logged, and yields
		        // "".
		        sb.append(s.getFile());
		        sb.append("\t");
		    }
		 return sb.toString();
		}
		catch (Exception e)
		{
			WriteStackToLog(e);
			return "";
		}
   }
	public static String  ArrayListToString(ArrayList<String> in) {
		try
		{
		 StringBuilder sb = new StringBuilder();
		 for (String s : in)
		    {
		        sb.append(s);
		        sb.append("\t");
		    }
		 return sb.toString();
		}
		catch (Exception e)
		{
			WriteStackToLog(e);
			return "";
		}
   }
	public static String ListToString(List<String> in) {
		try {
			StringBuilder sb = new StringBuilder();
			for (String s : in) {
				sb.append(s);
				sb.append("\t");
			}
			return sb.toString();
		} catch (Exception e) {
			WriteStackToLog(e);
			return "";
		}
	}
	public static void SetNodeNameHasInvalidCharsMsg(String message) {
		CQConnectorUtil.m_msgNodeNameHasInvalidChars = message;
	}

	public static String GetDefaultUserArea()
	{
		return userAreaDir;
	}

	public static void SetUserArea(String folder, boolean createFolder)
	{
		// A null or empty folder leaves the current user area unchanged.
		if(folder != null && !folder.isEmpty())
		{
			File file = new File(folder);
			if(file.exists())
			{
				userAreaDir = folder;
			}
			else if (createFolder)
			{
				// mkdir creates only the last path component, so a folder whose parent does not
				// exist is not created here.
				file.mkdir();
				userAreaDir = folder;
			}
		}
	}
	
	public static boolean IsSessionUUID(String cmsSession)
	{
		// The session must already have an entry, because unboxing a missing Boolean throws
		// NullPointerException; the same holds for the two methods below.
		return m_sessionUUIDModeMap.get(cmsSession);
	}
    
    public static boolean IsSessionCloud(String cmsSession)
    {
    	return m_sessionCloudModeMap.get(cmsSession);
    }
    
    public static boolean SessionPostProcessStatusApiExists(String cmsSession)
    {
    	return m_sessionPostProcessStatusApiExistsMap.get(cmsSession);
    }
    
    public static String GetLocalRelativeFileName(String cmsSession, CQNode cmsNode, String cmsNodePath)
    {
    	// In UUID mode the local name is the UUID-based file name with a leading backslash;
    	// otherwise the repository node path is used as is.
    	return IsSessionUUID(cmsSession) ? ("\\" + MyHttpClient.GetUUIDFileName(cmsSession, cmsNode)) : cmsNodePath;
    }
	
	public static File getWorkingApplicationDir(String cmsSession)
	{
		String workingAppDir = "";
		if(CQConnectorInterface.isMainServer)
		{
			// The main server adds the process id as a further folder so that concurrent processes
			// on the same connection do not share working files. If the session was never
			// registered, the map lookups give null and the text null appears in the path.
			workingAppDir = m_sessionUserAreaList.get(cmsSession) + "\\" + m_sessionConnNameMap.get(cmsSession) + "\\" + CQConnectorInterface.m_fmprocid;
		}
		else
		{
			workingAppDir = m_sessionUserAreaList.get(cmsSession) + "\\" + m_sessionConnNameMap.get(cmsSession);
		}
		return new File(workingAppDir);
	}
		
	public static File getViewOnlyApplicationDir(String cmsSession)
	{
		StartTime();
		String viewonlyAppDir = "";
		if(CQConnectorInterface.isMainServer)
		{
			// Uses the same layout as the working folder, with _viewOnly appended to the
			// connection name.
			viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + "\\" + m_sessionConnNameMap.get(cmsSession) + "_viewOnly\\" + CQConnectorInterface.m_fmprocid;
		}
		else
		{
			viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + "\\" + m_sessionConnNameMap.get(cmsSession) + "_viewOnly";
		}
		return new File(viewonlyAppDir);
	}
    
    public static void cleanUp(String cmsSession)
    {
    	String viewonlyAppDir = "";
		// Rebuilds the view-only path the same way getViewOnlyApplicationDir does; the two must
		// stay in step or the wrong folder is targeted.
		if(CQConnectorInterface.isMainServer)
		{
			viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + "\\" + m_sessionConnNameMap.get(cmsSession) + "_viewOnly\\" + CQConnectorInterface.m_fmprocid;
		}
		else
		{
			viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + "\\" + m_sessionConnNameMap.get(cmsSession) + "_viewOnly";
		}
    	File folder = new File(viewonlyAppDir);
    	
    	// The connection name and user area entries stay in their maps, so directory getters still
    	// resolve for this session after cleanUp.
    	m_sessionUUIDModeMap.remove(cmsSession);
    	m_sessionCloudModeMap.remove(cmsSession);
    	m_sessionPostProcessStatusApiExistsMap.remove(cmsSession);
    	
    	// File.delete removes a directory only when it is empty, so a view-only folder that still
    	// holds files stays on disk.
    	if (folder.exists())
    		folder.delete();
    	
    }
    
	public static void createCRXApplicationDir(String cmsSession, String userArea, String Name) throws RepositoryException 
    {
		String workingAppDir;
		// userArea must not be null; an empty string selects the current default user area.
		String crxUserArea = userArea.isEmpty() ? userAreaDir : userArea;
		if(CQConnectorInterface.isMainServer)
		{
			workingAppDir = crxUserArea + "\\" + Name + "\\" + CQConnectorInterface.m_fmprocid;
		}
		else
		{
			workingAppDir = crxUserArea + "\\" + Name;
		}
		File m_workingApplicationDir = new File(workingAppDir);
	    
		// The session maps are filled before the folder is created, so the directory getters work
		// even if folder creation fails.
		m_sessionConnNameMap.put(cmsSession, Name);
		m_sessionUserAreaList.put(cmsSession, crxUserArea);
		if (!m_workingApplicationDir.exists()) {
			// mkdirs also creates any missing parent folders of the user area.
			m_workingApplicationDir.mkdirs();
		}
    }
    
    // Deletes the file on the local drive
	public static void deleteLocalFile(String fileName) 
	{
		try {
			File localFile = new File(fileName);
			// forceDelete also removes a directory together with its contents; a failure is logged
			// with the file name and stack trace.
			if (localFile.exists())
				FileUtils.forceDelete(localFile);
		} catch (Exception e) {
			WriteStringToLog("  {deleteLocalFile} failed", fileName);
			WriteStackToLog(e);
		}
	}

	public static void makeLocalFileReadOnly(String fileName) {
		try {
			File localFile = new File(fileName);
			if (localFile.exists())
				localFile.setReadOnly();
		} catch (Exception e) {
			WriteStringToLog("  {makeLocalFileReadOnly} failed", fileName);
		}
	}
	
    public static void deleteTempFile(String fileName) 
    {
    	try
    	{
	    	File tempFile = new File(fileName);
			// deleteOnExit defers the removal until the JVM shuts down, so the file stays usable
			// for the rest of the run.
			if (tempFile.exists())
				tempFile.deleteOnExit();
    	}
    	catch(Exception e)
    	{
    		// do nothing
    	}
    }

    /**
     * Builds a path from basePath to targetPath using ".." steps, comparing segments
     * case-insensitively. It returns null when the separator is neither "/" nor "\\", when the
     * first segments differ, or when anything throws.
     */
    public static String getRelativePath(String targetPath, String basePath, String pathSeparator) {
			try {
				String normalizedTargetPath = FilenameUtils.normalizeNoEndSeparator(targetPath);
				String normalizedBasePath = FilenameUtils.normalizeNoEndSeparator(basePath);
		
				if(pathSeparator.equals("/")) {
					normalizedTargetPath = FilenameUtils.separatorsToUnix(normalizedTargetPath);
					normalizedBasePath = FilenameUtils.separatorsToUnix(normalizedBasePath);
				} else if(pathSeparator.equals("\\")) {
					normalizedTargetPath = FilenameUtils.separatorsToWindows(normalizedTargetPath);
					normalizedBasePath = FilenameUtils.separatorsToWindows(normalizedBasePath);
				} else {
					return null;
				}
		
				// Pattern.quote is needed because a lone backslash is not a valid regular
				// expression.
				String[] base = normalizedBasePath.split(Pattern.quote(pathSeparator));
				String[] target = normalizedTargetPath.split(Pattern.quote(pathSeparator));
			
				StringBuffer common = new StringBuffer();
			
				
				int commonIndex = 0;
				// Example with separator "\\", target C:\a\b\c.dita and base C:\a\d\x.ditamap:
				// segments C: and a match, so commonIndex is 2 and common is "C:\a\" (length 5).
				while (commonIndex < target.length && commonIndex < base.length && target[commonIndex].equalsIgnoreCase(base[commonIndex])) {
					// When the whole base matches, its last segment is appended without a
					// separator. For base C:\a and target C:\a\b.dita, common is "C:\a" and the
					// result is "\b.dita" with its leading separator.
					if (commonIndex == base.length - 1)
						common.append(target[commonIndex]);
					else
						common.append(target[commonIndex] + pathSeparator);
					
					commonIndex++;
				}
			
				if (commonIndex == 0) {
					return null;
				}
				
				// This may seem over complicated, but it means that just because the base path is a prefix of the target path, does not mean that we treat the last
				// directory name as a file. F.ex. /some/path/to/directory and /some/path/to/directory_in as base and target respectively isn't treated as a file. 
				// If the paths do not exist in the file system, the suffix is used to determine if the it's a file or a directory.
				boolean baseIsFile = true;
				
				File baseResource = new File(normalizedBasePath);
				if (baseResource.exists()) {
					baseIsFile = baseResource.isFile();
				} else {
					// This test uses the original basePath, because normalizing removed any
					// trailing separator.
					if (basePath.endsWith(pathSeparator)) {
						baseIsFile = false;
					}
				}
			
				StringBuffer relative = new StringBuffer();
			
				if (base.length != commonIndex) {
					// A file base does not count its own name as a level. In the example, base has
					// 4 segments, so the result gets 4 - 2 - 1 = 1 "..\" step.
					int numDirsUp = baseIsFile ? base.length - commonIndex - 1: base.length - commonIndex;

					for (int i = 0 ; i < numDirsUp; i++) {
						relative.append(".." + pathSeparator);
					}
				}
				
				// Continuing the example, the text after the 5 common characters is "b\c.dita",
				// which gives "..\b\c.dita".
				relative.append(normalizedTargetPath.substring(common.length()));				
				return relative.toString();
			} catch(Exception e) {
				return null;
			}
    }
   
   /**
    * Unchecked, so code can throw it without declaring it.
    */
   static class NoCommonPathFoundException extends RuntimeException {
	    NoCommonPathFoundException(String msg) {
	        super(msg);
	   }
   }
       
   /**
    * Maps the whole file read-only and decodes it with the platform default charset; any failure,
    * including a missing file, returns null.
    */
   static String ReadFile(String fileName) {
		try {
			FileInputStream stream = new FileInputStream(new File(fileName));
			// Create a file channel
			FileChannel fc = stream.getChannel();

			// Get a read-only buffer mapping
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			// Decode the file into a char buffer
			String retString = Charset.defaultCharset().decode(bb).toString();
			stream.close();
			return retString;
		} catch (Exception e) {
			return null;
		}
  }
	
	public static void ClearLogStack()
	{
		// Drops pending start times for the calling thread only, so a later end entry measures
		// from the current time and reports a duration of 0.
		dateStack.get().clear();
	}
	
	public static void WriteStringToLog(String message, String nodePath, boolean end)
	{
		if(DEBUGLOGGING)
		{
			WriteStringToLogImpl(message,nodePath,end,false);
		}
	}
	
	public static void AlwaysWriteStringToLog(String message, boolean end)
	{
		WriteStringToLogImpl(message,"",end,true);
	}
	
	public static void AlwaysWriteStringToLog(String message)
	{
		WriteStringToLogImpl(message,"",false,true);	
	}
	 
	 public static void AlwaysWriteStringToLog(String message, String nodePath)
	 {
		  WriteStringToLogImpl(message,nodePath,false,true);
	  }
	  
	public static void AlwaysWriteStringToLog(String message, String nodePath, boolean end)
	{
		WriteStringToLogImpl(message,nodePath,end,true);
	}
	
	public static void WriteStringToLogImpl(String message, String nodePath, boolean end,boolean always)
	{
		// The debug variants first check DEBUGLOGGING and then pass always as false, so they also
		// need m_enableLogging; the Always variants and stack traces skip both checks.
		if(!m_enableLogging && !always)
		{
			return;
		}
        try
        {
            SimpleDateFormat localLogTime = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date fulldate = new Date();
            String fulldate2 = formatter.format(fulldate);
            Date date = GetLocalTime();
            String nodeMsg = "";
            String start = "[AEM]";
            start = start + " [Thread = " + Thread.currentThread().getId() + " [procid = " + CQConnectorInterface.m_fmprocid + "]" ;
          
            if(!nodePath.isEmpty())
            {
            	nodeMsg = " [" + nodePath + "]";
            }
            // Every entry is preceded by a separator line, so each start or end appears as its own
            // block in the file.
            writeStringToFile(filenameToUse, "=======================================================================================================================================================================================================\n") ; 
            if (!end)
            {
            	writeStringToFile(filenameToUse, start + nodeMsg + message + " start = (" + fulldate2 + ") " + "\n") ;
                // The start time is pushed for this thread only; the matching end call on the same
                // thread pops it, so nested start/end pairs unwind innermost first.
                dateStack.get().push(date);
            }
            else
            {
                // With no pending start, the entry's own time is used and the duration is 0. A
                // start at 10:00:00.000 and its end at 10:00:01.250 give a duration of 1250 ms.
                Date date2 = dateStack.get().isEmpty() ? date : dateStack.get().pop();
                writeStringToFile(filenameToUse, start + nodeMsg + message + " end = (" + fulldate2 + "), duration = (" + (date.getTime() - date2.getTime())
                + " ms)) " + "\n") ; 
            }
        }
        catch(Exception e)
        {
            //do nothing
        }
        
	}
	
	/**
	 * Opens the file for writing and holds an operating-system lock on its channel while writing,
	 * which also excludes other processes. The channel starts at position 0, so the data
	 * overwrites the start of the file rather than appending.
	 */
	public static void WriteStringToFile(String fName, String data) {
		try {
			RandomAccessFile raf = new RandomAccessFile(fName, "rw");

			FileChannel fileChannel = raf.getChannel();
			FileLock lock = null;

			try {
				lock = fileChannel.lock();

				ByteBuffer buffer = ByteBuffer.wrap(data.getBytes());
				fileChannel.write(buffer);

				fileChannel.close();
			} catch (IOException e) {
			} finally {
				if (lock != null) {
					try {
						lock.release();
					} catch (IOException e) {
					}
				}
			}
		} catch (Exception fileException) {
		}
	}
	
			
	private static void writeStringToFile(String fileName, String data)
	{
		// Recomputes the dated log name before every write so that entries after midnight go to
		// the next day's file. The name passed in was read earlier, so the first write of a new
		// day may still go to the previous file.
		SetCurrentDateandDate();
		 logFile = new File(fileName);
		 
	   try
	   {
		   // The class lock serializes file creation and appends among threads in this process, so
		   // lines from different threads do not interleave.
		   synchronized(CQConnectorUtil.class) {
		   if(!logFile.exists()){
			  // Creates the log folder first, because createNewFile fails when its parent folder
			  // is missing.
			  new File(CQLogFolder).mkdirs(); 
		      logFile.createNewFile();
		   }

		      //true = append file
		      FileWriter fw = new FileWriter(logFile.getAbsoluteFile(), true);
		      BufferedWriter bw = new BufferedWriter(fw);
		      bw.write(data);
		      bw.close();
		      fw.close();
		   }
	   } catch(Exception e)
	   {
	      // do nothing
	   }
	}
	
	private static String getStackTrace(final Throwable t) {
		
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// Renders the full trace, including causes, into a string so it can go through the normal
		// log path.
		t.printStackTrace(pw);
		return sw.toString();
		}
	
	public static void WriteStackToLog(Throwable t)
	{	
		WriteStackToLog(t,"");
	}
	
	public static void WriteStackToLog(Throwable t, String nodePath)
	{
		String errMessage=getStackTrace(t);
		 
		// Stack traces are always written, whatever the debug and logging flags are.
		WriteStringToLogStack(errMessage,nodePath);
	}
	public static void WriteStackToLog(String message)
	{	
		WriteStringToLogStack(message,"");
	}
	
	public static void WriteStringToLog(String message, String nodePath)
	{
		if(DEBUGLOGGING)
		{
			WriteStringToLogImpl(message,nodePath,false,false);
		}
	}
	
	public static void WriteStringToLogStack(String message,String nodePath)
	{
		WriteStringToLogImpl(message,nodePath,false,true);		
	}
	
	public static void WriteStringToLog(String message)
	{
		if(DEBUGLOGGING)
		{
			WriteStringToLogImpl(message,"",false,false);
		}
	}
	
	
	
	public static void WriteStringToLog(String message, boolean end)
	{
		if(DEBUGLOGGING)
		{
			WriteStringToLogImpl(message,"",end,false);
		}
	}
	
	private static Date GetLocalTime()
	{
		return Calendar.getInstance().getTime();
	}

	public static boolean IsLockUnLockMenuDisabled()
	{
		return m_enableExplicitLockUnlockMenus;
	}
	
	public enum CQPrefOauthKeys
	{
		HOST("host"),
		PORT("port"),
		PROTOCOL("protocol"),
		/**
		 * Lookup by the string key matches exactly the text passed to the constructor, so
		 * AEMCONFIGID is found only under "aemcongifid".
		 */
		AEMCONFIGID("aemcongifid");
		
		private String cqprefkey;
		private CQPrefOauthKeys(String _cqprefkey)
		{
			this.cqprefkey = _cqprefkey;
		}
		
		public String getCqprefkey()
		{
			return this.cqprefkey;
		}

		/**
		 * Filled once by the static block below from every constant's key; get returns null for a
		 * key that matches none.
		 */
		private static final Map<String, CQPrefOauthKeys> lookup = new HashMap<>();

		static {
		    for (CQPrefOauthKeys env : CQPrefOauthKeys.values()) {
		        lookup.put(env.getCqprefkey(), env);
		    }
		}

		public static CQPrefOauthKeys get(String _cqprefkey)
		{
			return lookup.get(_cqprefkey);
		}

	}
	
	public static String GetLeafFileOrFolderName(String filepath)
	{
		// getFileName returns null for a root path such as C:\, which makes toString throw, so
		// callers must pass a path that has a last element.
		return Paths.get(filepath).getFileName().toString();
	}
	
	public static String GetParentUrl(String url, boolean removeTrailingSlash)
	{
	    String parentUri = null;
	    try
	    {
		      URI uri = new URI(url);
		      URI parent = uri.getPath().endsWith("/") ? uri.resolve("..") : uri.resolve(".");
		      parentUri = parent.toString();	    
		      if (removeTrailingSlash)
		      {
		  		  if (parentUri.endsWith("/"))
		  		  {
		  			  parentUri = parentUri.substring(0, parentUri.length() - 1);
		  		  }
		      }
	    }
	    catch (URISyntaxException e)
	    {
	    	CQConnectorUtil.WriteStackToLog(e);
	    }
	    // Stays null when the URL cannot be parsed; the parse error is logged.
	    return parentUri;
	}

	public static String ConvertToMACApiAssetsUri(String uri)
	{
		if (uri != null)
		{
			// replaceFirst replaces the first match anywhere, not only a leading one, so
			// /content/dam/x/y.dita becomes /api/assets/x/y.dita. The pattern contains no regular
			// expression metacharacters.
			return uri.replaceFirst(CONTENT_DAM_URI, MAC_API_ASSETS_URI);
		}
		
		return uri;
	}
	
	public static String GetSHA1OfFile(File file)
	{
		FileInputStream fis = null;
		String sha1 = "";
        try 
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            
            fis = new FileInputStream(file);
            // Reads the file in 8 KB chunks, so large files are hashed without loading them whole.
            byte[] dataBytes = new byte[8192];
            
            int nread = 0; 
            while ((nread = fis.read(dataBytes)) != -1) 
            {
              md.update(dataBytes, 0, nread);
            }
            
            byte[] digestBytes = md.digest();
            // Gives the 40-character lowercase hex form of the 20-byte digest; on any failure the
            // method returns "".
            sha1 = new HexBinaryAdapter().marshal(digestBytes).toLowerCase();
            fis.close();
        } 
        catch (Exception e) 
        {
            WriteStackToLog(e);
        }
        
        try
        {
        	// Also covers the failure path, where the close above was skipped; closing an already
        	// closed FileInputStream has no effect.
        	if(fis != null)
        		fis.close();
        }
        catch(IOException e)
        {
        	WriteStackToLog(e);
        }

        return sha1;
	}
	
	public static boolean StringContainsUnicodeCharacter(String input)
	{
		boolean hasUnicode = false;
		for (int i = 0; i < input.length(); i++) {
		    char ch = input.charAt(i);

		    // Anything outside printable ASCII counts
		    if (ch < ' ' || ch > '~') {
		        hasUnicode = true;
		        break;
		    }

		}
		
		return hasUnicode;
	}	
}
