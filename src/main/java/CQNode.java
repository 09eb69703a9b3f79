/*
 * Describes one repository path from a JSON metadata fetch and exposes its lock, checkout,
 * version, DAM, UUID, dependant and child data. The path is normalized in the constructor, and the
 * first fetch runs lazily through ensureInit when most getters are first called. getNodeInfo
 * requests the path with ".1.json", and parseJson fills every cached field from that reply, from
 * an optional custom-package owner/status call and from the dependant API. forceInit clears the
 * lists and fetches again. The JCR Node is used only as a fallback in isDamAsset.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CQNode {
	private Node node;
	private boolean isCheckedOut;
	private boolean isCheckedOutByCurrentUser;
	/**
	 * Set once the first lazy fetch has been attempted, whether or not it succeeded.
	 */
	private boolean init;
	private boolean lockable;
	private boolean versionable;
	private List<String> fmDependents;
	private List<String> children;
	private String lockOwner;
	private String userId;
	private String nodeType;
	private final String cmsSession;
	private String nodePath;
	private String created;
	private String lastModified;
	private boolean exist;
	private List<String> fmPreference;
	private boolean isDam;
	private String baseVersion;
	private String versionHistory;
	private String uuid;
	private String comment;
	private String versionLabel;
	/**
	 * True when the dependant list came from CheckandGetFMDependants rather than from the node's
	 * own fmDependents property.
	 */
	private boolean usedApiForDependats;
	/**
	 * When false, parseJson and getFmDependents never query or read dependants, so fmDependents
	 * stays empty.
	 */
	private boolean updateDependants;
	private String nodeUUIDName;
	private boolean isUUID;

	/**
	 * This form always fetches dependants.
	 */
	public CQNode(String cmsSession, Node node, String nodePath, String userId) {
		this.cmsSession = cmsSession;
		this.node = node;
		this.updateDependants = true;
		this.nodePath = nodePath;
		this.userId = userId;
		this.isCheckedOutByCurrentUser = false;
		this.isCheckedOut = false;
		this.lockOwner = null;
		this.usedApiForDependats = false;
		this.fmDependents = new ArrayList<String>();
		this.init = false;
		this.setLockable(false);
		this.setNodeType(null);
		this.children = new ArrayList<String>();
		this.versionable = false;
		this.setCreated(null);
		this.exist = false;
		this.fmPreference = new ArrayList<String>();
		this.isDam = false;
		this.baseVersion = null;
		this.versionHistory = null;
		this.uuid = null;
		this.nodeUUIDName = null;
		this.versionLabel = null;
		this.comment = null; 
		this.isUUID = false;
		updatePathToAbsolutePath();
	}
	
	/**
	 * fetchDependants is unboxed, so it must not be null or construction throws
	 * NullPointerException.
	 */
	public CQNode(String cmsSession, Node node, String nodePath, String userId, Boolean fetchDependants)
	{
		this.cmsSession = cmsSession;
		this.node = node;
		this.updateDependants = fetchDependants;
		this.nodePath = nodePath;
		this.userId = userId;
		this.isCheckedOutByCurrentUser = false;
		this.isCheckedOut = false;
		this.lockOwner = null;
		this.usedApiForDependats = false;
		this.fmDependents = new ArrayList<String>();
		this.init = false;
		this.setLockable(false);
		this.setNodeType(null);
		this.children = new ArrayList<String>();
		this.versionable = false;
		this.setCreated(null);
		this.exist = false;
		this.fmPreference = new ArrayList<String>();
		this.isDam = false;
		this.baseVersion = null;
		this.versionHistory = null;
		this.uuid = null;
		this.nodeUUIDName = null;
		this.versionLabel = null;
		this.comment = null;
		this.isUUID = false;
		updatePathToAbsolutePath();
	}
    
	/**
	 * Replace all \ in pathes with / and if like c:\ transform to c:/
	 */
	private void updatePathToAbsolutePath()
	{
		try{
			CQConnectorUtil.WriteStringToLog("{Pre updatePathToAbsolutePath}", this.nodePath);
			// normalize resolves "." and ".." segments and may use the system separator, which is
			// why backslashes are replaced afterwards. If it returns null, the replace throws, the
			// catch logs it and nodePath stays null.
			this.nodePath = FilenameUtils.normalize(this.nodePath);
			// The regex matches one backslash, so "c:\a\b" becomes "c:/a/b".
			this.nodePath = this.nodePath.replaceAll("\\\\","/");
			CQConnectorUtil.WriteStringToLog("{Post updatePathToAbsolutePath}", this.nodePath);
		}
		catch(Exception e){
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	public String getSession() {
		return cmsSession;
	}

	public boolean exists() {
		ensureInit();
		return exist;
	}

	public boolean supportDam() {
		ensureInit();
		return isDam;
	}
	public String getNodeUUid() {
		return nodeUUIDName;		
	}
	public boolean isUUIDBuild() {
		return isUUID;
	}
	private void getNodeInfo() {
		try{
				// A null or empty reply means the node does not exist. No parsing is attempted in
				// that case.
				String result = MyHttpClient.GetMetaDataInfoAsString(this.cmsSession, this.nodePath + ".1.json");
				if ((result == null) || result.isEmpty())
				{
					exist = false;
				}
				else
				{
					exist = true;
					JSONParser jsonParser = new JSONParser();
					Object object = jsonParser.parse(result);
					JSONObject jsonObject = (JSONObject) object;
					parseJson(jsonObject, nodePath);
				}
		}
		catch (Exception e) {
			// Any parse, cast or runtime failure inside parseJson also marks the node missing,
			// although fields already set before the failure keep their values.
			CQConnectorUtil.WriteStackToLog(e, this.nodePath);
			exist = false;
		}
	}

	/**
	 * Clearing the lists first keeps the reparse from appending to entries from the previous
	 * fetch. Scalar fields are only reassigned where parseJson assigns them.
	 */
	public void forceInit() {
		children.clear();
		fmDependents.clear();
		fmPreference.clear();
		getNodeInfo();
	}

	private void ensureInit() {
		if(init == false)
		{
			getNodeInfo();
		}
		
		// Set even after a failed fetch, so a missing node is not re-queried until forceInit.
		init = true;		
	}

	public Node getNode() {
		return node;
	}

	public String getPath() {
		return nodePath;
	}

	public String getName() {
		
		// Returns the text after the last slash: "/content/dam/a.xml" gives "a.xml", and a
		// trailing slash gives "".
		if (nodePath.lastIndexOf("/") >= 0) {
			return nodePath.substring(nodePath.lastIndexOf("/") + 1);
		}
		else
		{
			return nodePath;
		}		 	
		
	}

	public boolean isCheckedOut() {
		ensureInit();
		return this.isCheckedOut;
	}

	public boolean isusedApiForDependats() {
		ensureInit();
		return this.usedApiForDependats;
	}
	
	public boolean isCheckedOutByCurrentUser() {
		ensureInit();
		return this.isCheckedOutByCurrentUser;
	}
	public String getLockOwner() {
		ensureInit();
		return lockOwner;
	}

	/**
	 * This does not call ensureInit. Each call re-queries the dependant API and replaces the list
	 * only when dependants are found. Otherwise the list returned is whatever parseJson collected,
	 * and it is the live internal list.
	 */
	public List<String> getFmDependents() {
		if(this.updateDependants == true){
			boolean dependantsFound;
			List<String> aemdeps;
			CustomPair cp = CQConnectorInterface.CheckandGetFMDependants(this.cmsSession, this.nodePath);
			dependantsFound = cp.key;
			aemdeps = cp.value;
			if(dependantsFound == true){
				this.usedApiForDependats = true;
				fmDependents.clear();
				for (int k = 0; k < aemdeps.size(); k++)
				{
					fmDependents.add(aemdeps.get(k));
				}
			}
		}
		return fmDependents;
	}
	private String getStringProperty(JSONObject jsonObject, String property)
	{
		String ans;
		try{
			// Returns null both for an absent key and for a present key whose value is JSON null,
			// since toString on null throws and the catch maps it to null.
			if(jsonObject.containsKey(property) == false){
				return null;
			}
			ans = jsonObject.get(property).toString();
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStringToLog(e.getMessage());
			ans = null;
		}
		return ans;
	}
	private void parseJson(JSONObject jsonObject, String parentNodePath) {
		// A top-level jcr:lockOwner wins. Otherwise the owner comes from jcr:content's
		// cq:drivelock, if that is present.
		if (jsonObject.containsKey("jcr:lockOwner")) {
			lockOwner = getStringProperty(jsonObject, "jcr:lockOwner");
		} else if (jsonObject.containsKey("jcr:content")) {
			if (((JSONObject) jsonObject.get("jcr:content")).containsKey("cq:drivelock")) {
				lockOwner = getStringProperty((JSONObject) jsonObject.get("jcr:content"), "cq:drivelock");
			}
		}
		// This local value, not this.nodeType, drives the DAM checkout rule further down.
		String nodeType = getStringProperty(jsonObject, "jcr:primaryType");

		String strCheckedOut = getStringProperty(jsonObject, "jcr:isCheckedOut");
		// Only a case-insensitive "true" counts as checked out; a missing value counts as not
		// checked out.
		isCheckedOut = (strCheckedOut == null) ? false : strCheckedOut.equalsIgnoreCase("true");

		this.nodeType = getStringProperty(jsonObject, CQConnectorInterface.JCR_PRIMARY_TYPE);
		this.setCreated(getStringProperty(jsonObject, CQConnectorInterface.JCR_CREATED));

		String type = getStringProperty(jsonObject, CQConnectorInterface.SLING_RESOURCE_TYPE);
		// isDam is true only when sling:resourceType is exactly "sling:redirect".
		isDam = (type == null || type.isEmpty()) ? false : type.equals("sling:redirect");
		
		versionHistory = getStringProperty(jsonObject, CQConnectorInterface.JCR_VERSION_HISTORY);
		baseVersion = getStringProperty(jsonObject, CQConnectorInterface.JCR_BASE_VERSION);
		uuid = getStringProperty(jsonObject, CQConnectorInterface.JCR_UUID);
		
		
		if (jsonObject.containsKey("fmPreference")) {
			Object deps = jsonObject.get("fmPreference");
			if (deps instanceof JSONArray) {
				JSONArray array = (JSONArray) deps;
				for (Object obj : array) {
					// Each array element is cast to String, so a non-string element throws and
					// getNodeInfo marks the node missing.
					fmPreference.add((String) obj);
				}
			} else if(!deps.equals("\n")) {
				fmPreference.add(deps.toString());
			}
		}

		if (jsonObject.containsKey("jcr:mixinTypes")) {
			CQConnectorUtil.WriteStringToLog("Found MIXIN", parentNodePath);
			// jcr:mixinTypes must be an array. Lockable and versionable are only ever set to true
			// here, never reset.
			JSONArray array = (JSONArray) jsonObject.get("jcr:mixinTypes");
			if (array.contains(CQConnectorInterface.MIX_LOCKABLE)) {
				CQConnectorUtil.WriteStringToLog("Node is lockable", parentNodePath);
				setLockable(true);
			} else {
				CQConnectorUtil.WriteStringToLog("Node is NOT lockable", parentNodePath);
			}
			if (array.contains(CQConnectorInterface.MIX_VERSIONABLE)) {
				CQConnectorUtil.WriteStringToLog("Node is versionable", parentNodePath);
				versionable = true;
			} else {
				CQConnectorUtil.WriteStringToLog("Node is NOT versionable", parentNodePath);
			}
		} else {
			CQConnectorUtil.WriteStringToLog("Did NOT find MIXIN", parentNodePath);
		}
		if (jsonObject.containsKey("jcr:content")) {
			JSONObject jcontent = (JSONObject) jsonObject.get("jcr:content");
			if(jcontent.containsKey("fmUuid")){
				this.isUUID = true;
			}
			this.nodeUUIDName =getStringProperty(jcontent, "fmUuid");
			CQConnectorUtil.WriteStringToLog("fmUuid => ",this.nodeUUIDName );
			if(this.nodeUUIDName != null)
			{
				// Builds "/" + fmUuid + "." + the lowercased path extension: fmUuid "abc" with
				// path "/x/Topic.DITA" gives "/abc.dita". A path without an extension gives
				// "/abc.".
				this.nodeUUIDName = "/" + this.nodeUUIDName + "." + FilenameUtils.getExtension(this.nodePath).toLowerCase();
			}
			if(this.updateDependants == true){
				boolean dependantsFound;
				List<String> aemdeps;
				// Dependants from the API are appended, not replaced. This relies on forceInit or
				// the constructor having emptied the list.
				CustomPair cp = CQConnectorInterface.CheckandGetFMDependants(this.cmsSession, parentNodePath);
				dependantsFound = cp.key;
				aemdeps = cp.value;
				if(dependantsFound == true){
					this.usedApiForDependats = true;
					for (int k = 0; k < aemdeps.size(); k++)
					{
						fmDependents.add(aemdeps.get(k));
					}
				}
				else
				{
					this.usedApiForDependats = false;
					// Fallback when the API finds nothing: read fmDependents stored under
					// jcr:content, either as an array or as a single value.
					if (jcontent.containsKey("fmDependents")) {
						Object deps = jcontent.get("fmDependents");
						if (deps instanceof JSONArray) {
							JSONArray array = (JSONArray) deps;
							for (Object obj : array) {
								fmDependents.add((String) obj);
							}
						} else {
							fmDependents.add(deps.toString());
						}
					}
				}
			}
			// The last-modified time is read only from jcr:content, so a node without it leaves
			// lastModified null.
			lastModified = getStringProperty(jcontent, CQConnectorInterface.JCR_LASTMODIFIED);
		}

		String localstrCheckedOut = CQConnectorUtil.EMPTYSTRING;
		String fileUser = CQConnectorUtil.EMPTYSTRING;
		
		if(CQConnectorInterface.CQIsCustomPackageInstalled(this.cmsSession) == true){
			String OwnerStatus = MyHttpClient.GetOwnerAndFileStatus(this.cmsSession, parentNodePath);
			String[] values = OwnerStatus.split(CQConnectorUtil.OWNERSTATUSSEPARATOR);
			// The owner/status reply must split into exactly two parts. Neither part may equal
			// NULLSTRING, and the owner may not be empty. Any other shape leaves the JSON-derived
			// lock state untouched.
			if( values != null && values.length == 2 && 
				values[0].equals(CQConnectorUtil.NULLSTRING) == false && values[1].equals(CQConnectorUtil.NULLSTRING) == false &&
				values[0].equals(CQConnectorUtil.EMPTYSTRING) == false && values[0] != null && values[1] != null)
			{
				fileUser = values[0];
				localstrCheckedOut = values[1];
				// A locked status overrides both the checkout flag and the lock owner taken from
				// the JSON.
				if(localstrCheckedOut.equals(CQConnectorUtil.FILELOCKEDSTRING))
				{
					isCheckedOut = true;
					lockOwner = fileUser;
				}
			}
		}

		// For DAM and folder types, checkout is decided only by whether a lock owner exists. For
		// other types, jcr:isCheckedOut or the custom status decides it, and the owner only sets
		// the current-user flag.
		if (isStringDamType(nodeType)) {
			if (lockOwner != null) {
				if (lockOwner.equals(this.userId)) {
					isCheckedOutByCurrentUser = true;
				}
				isCheckedOut = true;
			} else {
				isCheckedOut = false;
			}
		} else {
			if (isCheckedOut) {
				if (lockOwner != null) {
					if (lockOwner.equals(this.userId)) {
						isCheckedOutByCurrentUser = true;
					}
				}
			}
		}
		
		// Every key whose value is a JSON object, except jcr:content, is recorded as a child name.
		Set<Object> set = jsonObject.keySet();
		Iterator<Object> iterator = set.iterator();

		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if ((jsonObject.get(obj) instanceof JSONObject) && (obj.toString().equals("jcr:content") == false)) {
				children.add(obj.toString());
			}
		}

	}

	public String getUserID() {
		return userId;
	}

	private void setLockable(boolean lockable) {
		this.lockable = lockable;
	}

	public boolean isLockable() {
		ensureInit();
		return lockable;
	}
	/**
	 * These setters change cached state without contacting the repository, and a later forceInit
	 * may overwrite them.
	 */
	public void setCheckedOutByCurrentUser(boolean value) {
		 isCheckedOutByCurrentUser = value;
	}
	public void setCheckOut(boolean value) {
		isCheckedOut=value;
	}
	public void setNode(Node newNode) {
		node = newNode;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeType() {
		ensureInit();
		return nodeType;
	}

	public boolean isDamAsset() {
		ensureInit();
		// nodeType is null when no fetch succeeded or the reply lacked the property. The type is
		// then taken from the JCR Node, and the test passes if either the node or its parent is
		// one of the four DAM/folder types.
		if (nodeType == null) {
			if (node == null) {
				CQConnectorUtil.AlwaysWriteStringToLog("!!! Node is NULL !!!", this.nodePath);
				return false;
			}
			try {
				if ( isNodeDamType(node) == true) {
					return true;
				}
			} catch (RepositoryException e) {
				CQConnectorUtil.AlwaysWriteStringToLog("!!! COULD NOT DETERMINE NODE TYPE !!!", this.nodePath);
				return false;
			}
			try {
				Node parent = node.getParent();
				if (parent == null) {
					return false;
				}
				if ( isNodeDamType(parent) == false) {
					return false;
				}
				return true;
			} catch (RepositoryException e) {
				CQConnectorUtil.AlwaysWriteStringToLog("!!! COULD NOT DETERMINE NODE TYPE !!!", this.nodePath);
				return false;
			}
		} else {
			return isStringDamType(nodeType);
		}
	}

	private boolean isNodeDamType(Node node) throws RepositoryException {
		return ( node.isNodeType(CQConnectorInterface.DAM_ASSET) ||
				 node.isNodeType(CQConnectorInterface.SLING_ORDERED_FOLDER)||
				 node.isNodeType(CQConnectorInterface.SLING_FOLDER) ||
				 node.isNodeType(CQConnectorInterface.NT_FOLDER));
	}

	/**
	 * str must be non-null, since equalsIgnoreCase is called on it.
	 */
	private boolean isStringDamType(String str) {
		return(
				str.equalsIgnoreCase(CQConnectorInterface.DAM_ASSET)||
				str.equalsIgnoreCase(CQConnectorInterface.SLING_ORDERED_FOLDER)||
				str.equalsIgnoreCase(CQConnectorInterface.SLING_FOLDER) ||
				str.equalsIgnoreCase(CQConnectorInterface.NT_FOLDER));
	}

	public boolean hasNode(String folderName) {
		ensureInit();
		// Linear scan with an exact, case-sensitive match against the child names.
		Iterator<String> iterator = getChildren().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().equals(folderName)) {
				return true;
			}
		}
		return false;
	}

	public boolean isVersionable() {
		ensureInit();
		return versionable;
	}
	public List<String> getChildren() {
		ensureInit();
		return children;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getCreated() {
		ensureInit();
		return created;
	}
	
	public Date getLastModified()
	{
		ensureInit();
		// Day and month names are matched in the default locale, and the zone is read after a
		// literal "GMT".
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
			    "EEE MMM dd yyyy HH:mm:ss 'GMT'z", Locale.getDefault());
		try {	
			Date result = dateFormatter.parse(lastModified);
			if(result != null){
				return result;
			}
		}
		catch (Exception e) {}

		// A null or unparseable lastModified falls through to here and returns the current time
		// instead of failing.
		CQConnectorUtil.AlwaysWriteStringToLog("!!! DATE NOT IN STANDARD FORMAT " + this.lastModified + "!!!", this.nodePath);
		return new Date();
	}
	
	/**
	 * No ensureInit here, so the list is empty until some other getter or forceInit has fetched
	 * the node.
	 */
	public List<String> getFmPreference() {
		return fmPreference;
	}
	public String getVersionHistory() {
		ensureInit();
		return versionHistory;
	}
	public String getUUID() {
		ensureInit();
		return uuid;
	}
	
	public String getBaseVersion() {
		ensureInit();
		return baseVersion;
	}
	
	/**
	 * The comment and version label are held only locally; parseJson never sets them.
	 */
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getVersionLabel() {
		return versionLabel;
	}
	public void setVersionLabel(String versionLabel) {
		this.versionLabel = versionLabel;
		
	}
}
