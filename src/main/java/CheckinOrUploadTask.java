/*
 * A CQTask that either uploads one local file as a new server node or checks in an existing node.
 * RunInternal first resolves the node path, then checks whether the node exists. A missing node
 * has its parent ensured and is uploaded; an existing node is checked in with its dependents only
 * when the current user holds the checkout or the lock menu is disabled. Failures are recorded in
 * the caller's shared opFailedNodePathSet under serverPath.
 */
import java.net.URLDecoder;

/**
 * The Class CheckinOrUploadTask.
 */
public class CheckinOrUploadTask extends CQTask{

    private final String cmsSession;
	private final String checkinComment;
	private final String versionLabel;
	private final CQFileNode fileNode;
	private final String serverPath;
	private final String userId;
	private final String curDirPath;
	private final boolean isDAM;
	private final boolean isGuidesAem;
	/**
	 * Shared with the caller. Every failure recorded in this class adds serverPath, not the
	 * computed node path.
	 */
	private final ConcurrentHashSet<String> opFailedNodePathSet;
	
	/**
	 * Instantiates a new check in or upload task.
	 *
	 * @param cmsSession  representing AEM session id
	 * @param serverPath the server path
	 * @param file the file
	 * @param checkinComment the checkin comment
	 * @param versionLabel the version label
	 * @param userId the user id
	 * @param curDirPath the cur dir path
	 * @param isDAM whether the target is in DAM
	 * @param isGuidesAem whether the server is a Guides AEM instance
	 * @param opFailedNodePathSet the op failed node path set
	 */
	public CheckinOrUploadTask(String cmsSession, String serverPath, CQFileNode file, String checkinComment, String versionLabel, String userId, String curDirPath, boolean isDAM,boolean isGuidesAem, ConcurrentHashSet<String> opFailedNodePathSet) {
		super("CheckinOrUploadTask");
		this.cmsSession = cmsSession;
		this.serverPath = serverPath;
		this.fileNode = file;
		this.checkinComment = checkinComment;
		this.versionLabel = versionLabel;
		this.userId = userId;
		this.curDirPath = curDirPath;
		this.isDAM=isDAM;
		this.isGuidesAem = isGuidesAem;
		this.opFailedNodePathSet = opFailedNodePathSet;
	}

	@Override
	public void RunInternal() {
		String nodePath = null;
		String localFilePath = null;

		try {
			// % and + are escaped so that the checkin branch's URLDecoder.decode returns the
			// original path. The upload branch passes this escaped form on as it is.
			localFilePath=fileNode.getFile().replaceAll("%", "%25").replaceAll("\\+", "%2b");
			CQConnectorUtil.WriteStringToLog("localFilePath: "+ localFilePath);

			// With a session UUID, serverPath is used directly as the node path. Otherwise the
			// path is computed relative to curDirPath with backslash separators.
			if(CQConnectorUtil.IsSessionUUID(cmsSession))
			{
				nodePath = serverPath;	
			}
			else
			{
				nodePath = CQConnectorUtil.getRelativePath(localFilePath, curDirPath, "\\");
			}

			CQConnectorUtil.WriteStringToLog("CHECKIN getRelativePath: "+nodePath);

			// A path starting with ".." lies outside curDirPath; it is reported as a missing file
			// and the task ends.
			if (nodePath == null || nodePath.isEmpty() || nodePath.startsWith("..")){
				CQConnectorUtil.WriteStringToLog("CHECKIN nodePath empty: ");
				CQConnectorInterface.AddToMissingFile("Checkin failed (Cannot resolve node): " + localFilePath);
				return;
			}

			nodePath=nodePath.replace('\\', '/');

			CQNode cqNode = new CQNode(cmsSession, null, nodePath,userId);

			CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: "); 
			if (!cqNode.exists()) {	
				CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: this is upload"); 
				// The parent is everything before the last '/'. A path with no '/' such as
				// "topic.dita" makes substring(0, -1) throw, which the
				// StringIndexOutOfBoundsException handler reports as unresolvable.
				String parent = CQConnectorInterface.EnsureExist(cmsSession,isDAM,nodePath.substring(0, nodePath.lastIndexOf('/')));
				CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: this is parent" + parent);
				if (parent != null) {
					cqNode.setComment(checkinComment);
					cqNode.setVersionLabel(versionLabel);
					CQNode parentNode = new CQNode(cmsSession, null, parent,userId);
					// For example, "docs/a/b.dita" ensures the parent "docs/a" and uploads the
					// file as "b.dita".
					String nodeName = nodePath.substring(nodePath.lastIndexOf('/') + 1);
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} upload single file", localFilePath);
					CQConnectorInterface.uploadSingleNode(cmsSession, parentNode, localFilePath, nodeName, null, userId, false, null);
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} upload single file", localFilePath, true);									
				}
			} else {
				CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: this is checkin"); 
				if (cqNode.isCheckedOutByCurrentUser() || CQConnectorUtil.IsLockUnLockMenuDisabled()) {
					String[] dependents = fileNode.getDependents().toArray(new String[fileNode.getDependents().size()]);
					// Decoding undoes the escaping above, so "a%25b" becomes "a%b" again.
					localFilePath=URLDecoder.decode(localFilePath, "UTF-8");
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} Upload Content", nodePath);
					try {
						boolean status=CQConnectorInterface.ExecuteCheckin(cmsSession, cqNode, localFilePath, cqNode.getPath(), checkinComment, versionLabel, dependents,isGuidesAem);
						// A false status and a thrown exception are both recorded as failures; the
						// inner catch lets the end-of-upload log line still run.
						if (!status) {
							opFailedNodePathSet.add(serverPath);
						}
					} catch (Exception e){
						CQConnectorUtil.WriteStackToLog(e);
						opFailedNodePathSet.add(serverPath);
					}
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} Upload Content", nodePath, true);
				} else if(cqNode.isCheckedOut()) {
					CQConnectorUtil.WriteStringToLog(" user is not the owner add to missing file", localFilePath);
					// A node checked out by another user, or no longer checked out, is always
					// logged. It is reported and recorded as failed only when GetCheckInWithDep is
					// true.
					if(CQConnectorUtil.GetCheckInWithDep()){
						CQConnectorInterface.AddToMissingFile(localFilePath);
						opFailedNodePathSet.add(serverPath);
					}
				}else if(!cqNode.isCheckedOut()){
					CQConnectorUtil.WriteStringToLog("File is not checked out anymore", localFilePath);
					if(CQConnectorUtil.GetCheckInWithDep()){
						CQConnectorInterface.AddToMissingFile(localFilePath);
						opFailedNodePathSet.add(serverPath);
					}
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			CQConnectorUtil.WriteStackToLog(e);
			CQConnectorInterface.SetErrorMessage(localFilePath + " cannot be resolved.");
			opFailedNodePathSet.add(serverPath);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			CQConnectorInterface.SetErrorMessage(e.getMessage());
			opFailedNodePathSet.add(serverPath);
		}
	}
}
