import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MyHttpClient {
	private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();

	public static List<String> GetAllDependantsByBulkMetadata(String cmsSession, String path)
	{
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		List <String> dependents = new ArrayList<String>();
		boolean status = false;
		int nextPage = -1;
		String uri = "";
		String globalUri = "";
		try {
			uri = encodeQuery(targetHost.toURI() + "/bin/guides/v1/map/reports/metadata");
			globalUri = uri;
			CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
			if (returnVal != null) {
				return returnVal.value;
			}

			// keep fetching till all data fetched
		    boolean hasMore = true;
			while (hasMore) {
				HttpPost  httpPost = new HttpPost(uri);
				AddOauthHeader(httpPost, true);
				RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null)
				{
					httpPost.setConfig(config);
				}
	    		JSONObject jsonBody = new JSONObject();
	    		jsonBody.put("asset", path);
	    		jsonBody.put("page", nextPage);
	            
	            StringEntity entity = new StringEntity(jsonBody.toJSONString(), ContentType.APPLICATION_JSON);
	            httpPost.setEntity(entity);
	            HttpResponse response = client.execute(targetHost, httpPost, m_SessionHttpClientMap.get(cmsSession).getContext());
				int responseStatus = response.getStatusLine().getStatusCode();
				if ((responseStatus < HttpStatus.SC_OK) || (responseStatus >= HttpStatus.SC_BAD_REQUEST))
				{
					CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBulkMetadata response is BAD = " + responseStatus, uri);
					hasMore = false;
					EntityUtils.consume(response.getEntity());
					break;
				}
				else
				{
					CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBulkMetadata response is GOOD = " + responseStatus, uri);
				}

				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String metaData = EntityUtils.toString(resEntity, "UTF-8");
					EntityUtils.consume(resEntity);

					// sample format
					/*
						{"results":[{"totalCount":69,"score":0,"excerpt":"","properties":{"path":"/content/dam/bulkpublish/TestLevel1/image_file_7.png","modified":1612934723000,"jcr:title":"image_file_7","jcr:primaryType":"dam:Asset","lastModified":1612934723000,"jcr:lastModified":1612934723000,"pendingActivation":"false","title":"image_file_7","jcr:createdDate":1612934723000,"jcr:created":1612934723000,"name":"image_file_7.png"},"hasMore":false,"total":69}],"success":true,"message":null,"hasMore":true,"total":1,"page":0,"nextPage":0}
					 */
					
					JSONParser jsonParser = new JSONParser();
			        Object responseObj = jsonParser.parse(metaData);
			        if (responseObj instanceof JSONObject)   // top level 
			        {
			        	JSONObject responseObject = (JSONObject) responseObj;
			        	if (responseObject.containsKey("results"))  // look for results section
			        	{
			        		Object resultsObj = responseObject.get("results");
			        		if (resultsObj instanceof JSONArray)
			        		{
			        			JSONArray resultsArray = (JSONArray) resultsObj;
			        			for (int k = 0; k < resultsArray.size(); k++)
			        			{
			        				JSONObject obj = (JSONObject) resultsArray.get(k);
			        				
					            	if (obj.containsKey("properties"))  // look for properties
					            	{
					            		JSONObject propertyObj = (JSONObject) obj.get("properties");
					            		if (propertyObj.containsKey("path"))  // look for path
					            		{
											dependents.add(propertyObj.get("path").toString());
					            		}
					            	}
			        			}
			        			
			        		}

			        	}
		            	
			        	if (responseObject.containsKey("hasMore"))
			            {
			                hasMore = (Boolean) responseObject.get("hasMore");
			                if (responseObject.containsKey("nextPage")) {
			                	nextPage = ((Number)responseObject.get("nextPage")).intValue();
			                }
			            }
			            else
			            {
			                hasMore = false;
			            }
			        }
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		CQConnectorUtil.WriteStringToLog("Total dependents fetched: " + dependents.size());

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		CQConnectorInterface.updateWithResponse(path, globalUri, false, dependents);

		return dependents;
	}

	public static List<String> GetAllDependantsByBFS(String cmsSession, String path)
	{
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		List <String> dependents = new ArrayList<String>();
		boolean status = false;
		String globalUri = "";
		try {
			String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("operation", "visit"));
			nvps.add(new BasicNameValuePair("traverse", "bfs"));
			nvps.add(new BasicNameValuePair("root", path));
			nvps.add(new BasicNameValuePair("visitor", "path"));

			uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
			globalUri = uri;

			HttpGet httpget = new HttpGet(uri);
			CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
			if (returnVal != null) {
				return returnVal.value;
			}
			
			AddOauthHeader(httpget, true);
			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
			{
				httpget.setConfig(config);
			}
			HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());

			try {
				CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e);
			}

			int responseStatus = response.getStatusLine().getStatusCode();
			if ((responseStatus < HttpStatus.SC_OK) || (responseStatus >= HttpStatus.SC_BAD_REQUEST))
			{
				CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = " + responseStatus, uri);
				EntityUtils.consume(response.getEntity());
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS response is GOOD = " + responseStatus, uri);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String metaData = EntityUtils.toString(entity, "UTF-8");
					CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS response =" + metaData);
					
					CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS Response = " + metaData);
					EntityUtils.consume(entity);

					// sample format
					//{"paths":["/content/dam/bulkpublish/TestLevel1/higher_mem_file.mp4","/content/dam/bulkpublish/TestLevel1/image_file_6.png"],"missing":["/content/dam/bulkpublish/MyTemp/EndsKey/TestLevel1/higher_mem_file.mp4","/content/dam/bulkpublish/MyTemp/EndsKey/TestLevel1/image_file_6.png"],"success":true}
					JSONParser jsonParser = new JSONParser();
			        Object object = jsonParser.parse(metaData);
			        JSONObject jsonObject = (JSONObject) object;
			        Object paths = jsonObject.get("paths");
			        if (paths instanceof JSONArray)
			        {
			        	JSONArray array = (JSONArray) paths;
			        	for (int k = 0; k < array.size(); k++)
			        	{
			        		if (array.get(k)  instanceof String)
			        		{
			        			dependents.add(array.get(k).toString());
			        		}
			        	}
			        }
			        paths = jsonObject.get("missing");
			        if (paths instanceof JSONArray)
			        {
			        	JSONArray array = (JSONArray) paths;
			        	for (int k = 0; k < array.size(); k++)
			        	{
			        		if (array.get(k)  instanceof String)
			        		{
			        			dependents.add(array.get(k).toString());
			        		}
			        	}
			        }

					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					CQConnectorInterface.updateWithResponse(path, uri, false, dependents);
			        return dependents;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		CQConnectorInterface.updateWithResponse(path, globalUri, false, dependents);

		return dependents;
	}

	public static List<String> GetAllDependantsByBFSLevel1(String cmsSession, String path)
	{
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		List <String> dependents = new ArrayList<String>();
		boolean status = false;
		String globalUri = "";
		try {
			String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("operation", "visit"));
			nvps.add(new BasicNameValuePair("traverse", "DIRECTNONKEYEDREFS"));
			nvps.add(new BasicNameValuePair("root", path));
			nvps.add(new BasicNameValuePair("visitor", "path"));

			uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
			globalUri = uri;
			
			CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
			if (returnVal != null) {
				return returnVal.value;
			}
			
			HttpGet httpget = new HttpGet(uri);
			AddOauthHeader(httpget, true);
			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
			{
				httpget.setConfig(config);
			}
			HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());

			try {
				CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e);
			}

			int responseStatus = response.getStatusLine().getStatusCode();
			if ((responseStatus < HttpStatus.SC_OK) || (responseStatus >= HttpStatus.SC_BAD_REQUEST))
			{
				CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = " + responseStatus, uri);
				EntityUtils.consume(response.getEntity());
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS response is GOOD = " + responseStatus, uri);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String metaData = EntityUtils.toString(entity, "UTF-8");
					CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS Response = " + metaData);
					EntityUtils.consume(entity);

					// sample format
					//{"paths":["/content/dam/bulkpublish/TestLevel1/higher_mem_file.mp4","/content/dam/bulkpublish/TestLevel1/image_file_6.png"],"missing":["/content/dam/bulkpublish/MyTemp/EndsKey/TestLevel1/higher_mem_file.mp4","/content/dam/bulkpublish/MyTemp/EndsKey/TestLevel1/image_file_6.png"],"success":true}
					JSONParser jsonParser = new JSONParser();
			        Object object = jsonParser.parse(metaData);
			        JSONObject jsonObject = (JSONObject) object;
			        Object paths = jsonObject.get("paths");
			        if (paths instanceof JSONArray)
			        {
			        	JSONArray array = (JSONArray) paths;
			        	for (int k = 0; k < array.size(); k++)
			        	{
			        		if (array.get(k)  instanceof String)
			        		{
			        			dependents.add(array.get(k).toString());
			        		}
			        	}
			        }
			        paths = jsonObject.get("missing");
			        if (paths instanceof JSONArray)
			        {
			        	JSONArray array = (JSONArray) paths;
			        	for (int k = 0; k < array.size(); k++)
			        	{
			        		if (array.get(k)  instanceof String)
			        		{
			        			dependents.add(array.get(k).toString());
			        		}
			        	}
			        }

					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					CQConnectorInterface.updateWithResponse(path, globalUri, false, dependents);
			        return dependents;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		CQConnectorInterface.updateWithResponse(path, globalUri, false, dependents);

		return dependents;
	}

	public static String GetCustomPackageInstalledVersion(String cmsSession)
	{
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		try {
			String uri = encodeQuery(targetHost.toURI() + "/crx/packmgr/service.jsp?cmd=ls");
			HttpGet httpget = new HttpGet(uri);
			CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled ::HttpGet uri " + uri);
			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
			{
				httpget.setConfig(config);
			}
			AddOauthHeader(httpget, true);
			HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());

			try {
				CQConnectorUtil.WriteStringToLog("get custom package installed version :: response " + response.getStatusLine().getReasonPhrase());
			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e);
			}

			int responseStatus = response.getStatusLine().getStatusCode();
			if ((responseStatus < HttpStatus.SC_OK) || (responseStatus >= HttpStatus.SC_BAD_REQUEST))
			{
				CQConnectorUtil.WriteStringToLog("HTTP GetCustomPackageInstalledVersion response is BAD = " + responseStatus, uri);
				EntityUtils.consume(response.getEntity());
				return null;
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP GetCustomPackageInstalledVersion response is GOOD = " + responseStatus, uri);
				HttpEntity entity = response.getEntity();
				if (entity != null) {

					String metaData = EntityUtils.toString(entity, "UTF-8");
					EntityUtils.consume(entity);
					return CQXmlParser.GetVersionFromCQPackageList(metaData);
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		return null;
	}
	
	public static String GetAnyVersionNodePath(String cmsSession, String nodePath)
	{
		String versionRenditionPath = null;
		try {
			String versionsJson = GetMetaDataInfoAsString(cmsSession, nodePath+".version.json");
			CQConnectorUtil.WriteStringToLog("VersionJson:"+versionsJson);
			JSONParser jsonParser = new JSONParser();
	        Object object = jsonParser.parse(versionsJson);
	        JSONObject jsonObject = (JSONObject) object;
	        Object versions = jsonObject.get("versions");
	        if (versions instanceof JSONArray)
	        {
	        	JSONArray array = (JSONArray) versions;
	        	for(int k = 0; k < array.size(); k++)
	        	{
	        		if(array.get(k) instanceof JSONObject)
	        		{
	        			Object obj = array.get(k);
	        				if(((JSONObject)obj).containsKey("renditionsPath"))
	        				{
	        					versionRenditionPath = ((JSONObject)obj).get("renditionsPath").toString();
	        					CQConnectorUtil.WriteStringToLog("versionRenditionPath:"+versionRenditionPath);
	        					return versionRenditionPath;
	        				}
	        		}
	        	}
	        }
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		

		return versionRenditionPath;
	}
	
	public static List<NameValuePair> GetAnyVersionCommentsNodePath(String cmsSession, String nodePath)
	{
		String versionRenditionPath = null;
		List <NameValuePair> nameValuePair =null;
		try {
			String versionsJson = GetMetaDataInfoAsString(cmsSession, nodePath+".version.json");
			CQConnectorUtil.WriteStringToLog("VersionJson:"+versionsJson);
			JSONParser jsonParser = new JSONParser();
	        Object object = jsonParser.parse(versionsJson);
	        JSONObject jsonObject = (JSONObject) object;
	        Object versions = jsonObject.get("versions");
	        nameValuePair = new ArrayList <NameValuePair>();
	        if (versions instanceof JSONArray)
	        {
	        	JSONArray array = (JSONArray) versions;
	        	for(int k = 0; k < array.size(); k++)
	        	{
	        		if(array.get(k) instanceof JSONObject)
	        		{
	        			Object obj = array.get(k);
	        				if(((JSONObject)obj).containsKey("comment"))
	        				{
	        					versionRenditionPath = ((JSONObject)obj).get("comment").toString();
	        					String id = ((JSONObject)obj).get("id").toString();
	        					CQConnectorUtil.WriteStringToLog("comment:"+versionRenditionPath+"id "+ id);
	        					nameValuePair.add(new BasicNameValuePair(versionRenditionPath, id));
	        				}
	        		}
	        	}
	        }
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		

		return nameValuePair;
	}
	
	public static String GetVersionNodePath(String cmsSession, String nodePath, String version)
	{
		String versionRenditionPath = null;
		try {
			String versionsJson = GetMetaDataInfoAsString(cmsSession, nodePath+".version.json");
			JSONParser jsonParser = new JSONParser();
	        Object object = jsonParser.parse(versionsJson);
	        JSONObject jsonObject = (JSONObject) object;
	        Object versions = jsonObject.get("versions");
	        if (versions instanceof JSONArray)
	        {
	        	JSONArray array = (JSONArray) versions;
	        	for(int k = 0; k < array.size(); k++)
	        	{
	        		if(array.get(k) instanceof JSONObject)
	        		{
	        			Object obj = array.get(k);
	        			if(((JSONObject)obj).containsKey("version"))
        				{
	        				String serverVersion = ((JSONObject)obj).get("version").toString();
	        				if (serverVersion.equals(version))
	        				{
	    	        			if(((JSONObject)obj).containsKey("renditionsPath"))
	    	        			{
	    	        				versionRenditionPath = ((JSONObject)obj).get("renditionsPath").toString();
	    	        			}
	    	        			return versionRenditionPath;
	        				}
        				}
	        		}
	        	}
	        }
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		

		return versionRenditionPath;
	}
}
