import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MyHttpClient {

	private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();

	public static String GetOwnerAndFileStatus(String cmsSession, String path) {

		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
		String responseString = CQConnectorUtil.NULLSTRING
				+ CQConnectorUtil.OWNERSTATUSSEPARATOR + CQConnectorUtil.NULLSTRING;
		
		String globalUri= "";
		try {
			String uri = encodeQuery(targetHost.toURI()
					+ "/bin/fmdita/versioncontrol");
			globalUri= uri;
			CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
			if(returnVal != null && (returnVal.value != null && ! returnVal.value.isEmpty())) {
				return returnVal.value.get(returnVal.value.size() -1 );
			}
			HttpPost httppost1 = new HttpPost(uri);

			AddOauthHeader(httppost1, false);
			CQConnectorUtil
					.WriteStringToLog("GetOwnerAndFileStatus : HttpPost uri "
							+ uri);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			nvps.add(new BasicNameValuePair("operation", "lockstatus"));
			nvps.add(new BasicNameValuePair("files", path));

			CQConnectorUtil
					.WriteStringToLog("GetOwnerAndFileStatus : HttpPost BasicNameValuePair _charset_ utf-8 operation lockstatus files "
							+ path);

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
					"UTF-8");
			httppost1.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
				httppost1.setConfig(config);
			
			HttpResponse response1 = client.execute(targetHost, httppost1,
					m_SessionHttpClientMap.get(cmsSession).getContext());

			String jstring = "";
			
			try
			{
				CQConnectorUtil.WriteStringToLog("get owner and file status :: response " + response1.getStatusLine().getReasonPhrase());
			}
			catch(Exception ex)
			{
				CQConnectorUtil.WriteStackToLog(ex);
			}

			CQConnectorUtil
					.WriteStringToLog("GetOwnerAndFileStatus response="
							+ response1.toString());
			int responseStatus = response1.getStatusLine().getStatusCode();
			
			if (responseStatus >= 200 && responseStatus < 400) {
				CQConnectorUtil.WriteStringToLog(
						"HTTP getFileLockStatusAndOwner response is GOOD = "
								+ responseStatus, uri);
				CQConnectorUtil
						.WriteStringToLog(
								"HTTP getFileLockStatusAndOwner response is GOOD for path= ",
								path);
				HttpEntity entity1 = response1.getEntity();
				jstring = EntityUtils.toString(response1.getEntity(), "UTF-8");
				CQConnectorUtil.WriteStringToLog("response", jstring);
				//check if response includes error status
				if(!jstring.contains("\"status\":\"error\"")){
					// cut out the JSON object holding the lock status
					int indexStart = jstring.lastIndexOf("{");
					int indexEnd = jstring.indexOf("}");
					jstring = jstring.substring(indexStart, indexEnd + 1);
					JSONParser parser = new JSONParser();
					JSONObject obj = (JSONObject) parser.parse(jstring);
					String filestatus = CQConnectorUtil.EMPTYSTRING;
					String currentUser = CQConnectorUtil.NULLSTRING;
					String isOwner = "no";
					String owner = CQConnectorUtil.NULLSTRING;
					filestatus = (String) obj.get("status");
					currentUser = (String) obj.get("currentuser");
					isOwner = (String) obj.get("isOwner");
					owner = (String) obj.get("owner");				
					if (!owner.equals(CQConnectorUtil.EMPTYSTRING)) {
						responseString = owner
								+ CQConnectorUtil.OWNERSTATUSSEPARATOR
								+ filestatus;
	
					} else if (filestatus
							.equals(CQConnectorUtil.FILEUNLOCKEDSTRING)
							&& owner.equals(CQConnectorUtil.EMPTYSTRING)) {
						responseString = currentUser
								+ CQConnectorUtil.OWNERSTATUSSEPARATOR
								+ filestatus;
					}
					CQConnectorUtil.WriteStringToLog(
							"fileInfo current user is  ", currentUser);
					CQConnectorUtil.WriteStringToLog(
							"HTTP getFileLockStatusAndOwner response is = "
									+ jstring, uri);
					if (entity1 != null) {
						EntityUtils.consume(entity1);
					}
				}
				else{
					if (entity1 != null) {
						EntityUtils.consume(entity1);
					}
					CQConnectorUtil.WriteStringToLog("response", jstring);
					CQConnectorUtil.WriteStringToLog("response has status error");					
				}
			} else {

				CQConnectorUtil
						.WriteStringToLog(
								"HTTP getFileLockStatusAndOwner response is BAD = "
										+ responseStatus, uri);
				CQConnectorUtil
						.WriteStringToLog(
								"HTTP getFileLockStatusAndOwner response is BAD for path= ",
								path);
			}
			EntityUtils.consume(response1.getEntity());

		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}
		CQConnectorInterface.updateWithResponse(path,globalUri,false,new ArrayList<String>(Arrays.asList(responseString)));
		return responseString;
	}

	public static String GetUUIDFileName(String cmsSession, CQNode node) {

		try {
			String retval = null;

			boolean postProcessStatusApiExists = CQConnectorUtil.SessionPostProcessStatusApiExists(cmsSession);
			if(postProcessStatusApiExists){
				HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
				HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
				String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/postprocess-status");

				HttpPost httppost = new HttpPost(uri);

				AddOauthHeader(httppost, false);
				CQConnectorUtil
						.WriteStringToLog("{GetUUIDFileName} HttpPost uri "
								+ uri);

				String nodePath = node.getPath();

				JSONArray jsonarray = new JSONArray();
				List<String> filePathList = new ArrayList<String>();
				filePathList.add(nodePath.replace('\\', '/'));

				jsonarray.addAll(filePathList);
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("filePaths", jsonarray);

				String inputData = jsonobject.toJSONString();

				StringEntity se = new StringEntity(inputData);
				httppost.setEntity(se);

				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
		
				RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null)
					httppost.setConfig(config);

				HttpResponse response = client.execute(targetHost, httppost, m_SessionHttpClientMap.get(cmsSession).getContext());

				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("{GetUUIDFileName}: Response status is: " + responseStatus);

				JSONArray jsonArrayOutput = null;
				if (responseStatus >= 200 && responseStatus < 400) {
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						JSONParser jsonParser = new JSONParser();
						String jString = IOUtils.toString(
								entity.getContent(), "UTF-8");
						CQConnectorUtil.WriteStringToLog("{GetUUIDFileName} : jstring with utf-8 => " + jString);
						jsonArrayOutput = (JSONArray) jsonParser.parse(jString);
						JSONObject infoObj = (JSONObject) jsonArrayOutput.get(0);

						boolean isPostProcessed = (Boolean)infoObj.get("isPostProcessed");

						if(isPostProcessed){

							String uuid = (String)infoObj.get("UUID");

							String uuidWithExtension= uuid + "." + FilenameUtils.getExtension(nodePath);

							retval = uuidWithExtension;
						}
					}
				}

				EntityUtils.consume(response.getEntity());
				return retval;
			}
			else{
				if(node.exists() && node.getNodeUUid() != null){
					String uuidWithExtension= node.getNodeUUid();
					retval = uuidWithExtension;
					return retval;
				}
			}
		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}

		CQConnectorUtil.WriteStringToLog("{GetUUIDFileName} : Response is BAD !!!");
		return null;
	}

	public static JSONArray GetUUIDPostProcessInfo(String cmsSession, List<String> filePathList) {

		try {

			JSONArray jsonarray = new JSONArray();

			jsonarray.addAll(filePathList);
			JSONObject jsonobject = new JSONObject();
			jsonobject.put("filePaths", jsonarray);

			String inputData = jsonobject.toJSONString();

			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost =m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/postprocess-status");

			HttpPost httppost = new HttpPost(uri);

			AddOauthHeader(httppost, false);
			CQConnectorUtil
					.WriteStringToLog("{GetUUIDPostProcessInfo} HttpPost uri "
							+ uri);

			StringEntity se = new StringEntity(inputData);
			httppost.setEntity(se);

			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
		
			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
				httppost.setConfig(config);

			HttpResponse response = client.execute(targetHost, httppost, m_SessionHttpClientMap.get(cmsSession).getContext());

			int responseStatus = response.getStatusLine().getStatusCode();
			CQConnectorUtil.WriteStringToLog("{GetUUIDPostProcessInfo}: Response status is: " + responseStatus);

			JSONArray retVal = null;
			if (responseStatus >= 200 && responseStatus < 400) {
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					JSONParser jsonParser = new JSONParser();
					String jString = IOUtils.toString(entity.getContent(),
							"UTF-8");

					retVal = (JSONArray) jsonParser.parse(jString);
				}
			}
			
			CQConnectorUtil.WriteStringToLog("{GetUUIDPostProcessInfo}: Response json is: " + retVal);

			EntityUtils.consume(response.getEntity());
			return retVal;
		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}

		CQConnectorUtil
				.WriteStringToLog("{GetUUIDPostProcessInfo} : Response is BAD !!!");
		return null;
	}

	public static String GetVersionLabels(String cmsSession, String nodePath) {

		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
		String versionLabels = "";

		try {
			String uri = encodeQuery(targetHost.toURI()
					+ "/bin/fmdita/config/labels");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("contentpath", nodePath));

			uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");

			HttpGet get = new HttpGet(uri);

			AddOauthHeader(get, true);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
				get.setConfig(config);

			HttpResponse response = client.execute(targetHost, get, m_SessionHttpClientMap.get(cmsSession).getContext());

			int responseStatus = response.getStatusLine().getStatusCode();
			if (responseStatus >= 200 && responseStatus < 400) {
				CQConnectorUtil.WriteStringToLog(
						"HTTP GetVersionLabels response is GOOD = "
								+ responseStatus, uri);

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					versionLabels = IOUtils.toString(entity.getContent(),
							"UTF-8");

					EntityUtils.consume(entity);
				}
			} else {
				CQConnectorUtil.WriteStringToLog(
						"HTTP GetVersionLabels response is BAD = "
								+ responseStatus, uri);

				EntityUtils.consume(response.getEntity());
			}

		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}
		return versionLabels;
	}

	public static String GetVersionInfo(String cmsSession, String nodePath) {

		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		String versionInfo = "";

		try {
			String uri = encodeQuery(targetHost.toURI()
					+ "/bin/referencelistener");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("operation", "getVersionHistory"));
			nvps.add(new BasicNameValuePair("addCurrent", "true"));
			nvps.add(new BasicNameValuePair("path", nodePath));
			nvps.add(new BasicNameValuePair("_charset_", "UTF-8"));

			uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");

			HttpGet get = new HttpGet(uri);

			AddOauthHeader(get, true);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
				get.setConfig(config);

			HttpResponse response = client.execute(targetHost, get, m_SessionHttpClientMap.get(cmsSession).getContext());

			int responseStatus = response.getStatusLine().getStatusCode();
			if (responseStatus >= 200 && responseStatus < 400) {
				CQConnectorUtil.WriteStringToLog(
						"HTTP GetVersionInfo response is GOOD = "
								+ responseStatus, uri);

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					versionInfo = IOUtils.toString(entity.getContent(), "UTF-8");

					EntityUtils.consume(entity);
				}
			} else {
				CQConnectorUtil.WriteStringToLog(
						"HTTP GetVersionInfo response is BAD = "
								+ responseStatus, uri);

				EntityUtils.consume(response.getEntity());
			}

		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}
		return versionInfo;
	}

	public static List<Map<String, String>> GetJsonParsedVersionInfoList(String cmsSession, String nodePath) {
		String versionRenditionPath="";
		List<Map<String,String>> jsonParsedList=new ArrayList<Map<String,String>>();
		try{			
			String versionsJson=GetVersionInfo(cmsSession,nodePath);
			CQConnectorUtil.WriteStringToLog("VersionJson:" + versionsJson);
			JSONParser jsonParser = new JSONParser();
			Object object = jsonParser.parse(versionsJson);
			JSONObject jsonObject = (JSONObject) object;
			Object object2 = jsonObject.get("versionHistoryData");
			if(object2 instanceof JSONArray){
				JSONArray array = (JSONArray)object2;
				
				for(int k=0;k <array.size(); k++){				
					
					if(array.get(k) instanceof JSONObject){
						Object obj = array.get(k);
						Map<String,String> currentMap=new HashMap<String, String>();
						if(((JSONObject) obj).containsKey("creationTime"))
						{							
							long unixSeconds = (Long) ((JSONObject) obj).get("creationTime");
							Date date = new Date(unixSeconds);
							SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd yyyy HH:mm:ss z");
							sdf.setTimeZone(TimeZone.getDefault());
							versionRenditionPath=sdf.format(date);
							CQConnectorUtil.WriteStringToLog("formatted date :" + versionRenditionPath);
							currentMap.put("creationTime",versionRenditionPath);
						}
						if(((JSONObject) obj).containsKey("name")){
							versionRenditionPath=((JSONObject) obj).get("name").toString();
							currentMap.put("version", versionRenditionPath);
						}
						if(((JSONObject) obj).containsKey("comment")){
							versionRenditionPath=((JSONObject) obj).get("comment").toString();
							currentMap.put("comment", versionRenditionPath);
						}
						if(((JSONObject) obj).containsKey("labels")){
							List<String> stringList=(List<String>) ((JSONObject) obj).get("labels");
							versionRenditionPath="";
							for(int i=0;i<stringList.size();i++){
								if(i== (stringList.size()-1)){
									versionRenditionPath+=stringList.get(i);
								}else{
									versionRenditionPath+=stringList.get(i)+",";
								}
							}
							currentMap.put("labels", versionRenditionPath);
						}
						
						jsonParsedList.add(currentMap);
					}
				}				
			}
			
		}catch(Exception ex){
			CQConnectorUtil.WriteStackToLog(ex);
		}
		return jsonParsedList;
	}

	public static HashMap<String,Boolean> GetDxmlPkgStatus(String cmsSession)
	{
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		HashMap<String,Boolean> retmap = new HashMap<String,Boolean>();
		retmap.put("isCloud", false);
		retmap.put("PostProcessStatusApiExists", false);

		try {

			String uri = encodeQuery(targetHost.toURI()
					+ "/bin/dxml/pkgStatus");
			CQConnectorUtil
					.WriteStringToLog("{GetDxmlPkgStatus} uri " + uri);

			HttpGet get = new HttpGet(uri);

			AddOauthHeader(get, true);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
				get.setConfig(config);

			HttpResponse response = client.execute(targetHost, get,
					m_SessionHttpClientMap.get(cmsSession).getContext());

			try
			{
				CQConnectorUtil.WriteStringToLog("{GetDxmlPkgStatus} response " + response.getStatusLine().getReasonPhrase());
			}
			catch(Exception ex)
			{
				CQConnectorUtil.WriteStackToLog(ex);
			}

			int responseStatus = response.getStatusLine().getStatusCode();
			if (responseStatus >= 200 && responseStatus < 400) {
				

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					try
					{
						JSONParser jsonParser = new JSONParser();
						String jString = IOUtils.toString(entity.getContent(), "UTF-8");

						CQConnectorUtil.WriteStringToLog("{GetDxmlPkgStatus} response json string = " + jString);
						JSONObject resobj = (JSONObject) jsonParser.parse(jString);
						if (resobj.containsKey("isCloud"))
							retmap.put("isCloud",((Boolean)resobj.get("isCloud")).booleanValue());
                        if (resobj.containsKey("isUuid"))
                        {
                        	retmap.put("isUuid", ((Boolean)resobj.get("isUuid")).booleanValue());
                        	retmap.put("PostProcessStatusApiExists", true);
                        }
					}
					catch(Exception ex)
					{
						CQConnectorUtil.WriteStackToLog(ex);
					}
				}
			}

			// close the input stream
			EntityUtils.consume(response.getEntity());
		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}

		return retmap;
	}

	public interface InputStreamProvider {
		InputStream getInputStream() throws IOException;
	}

}
