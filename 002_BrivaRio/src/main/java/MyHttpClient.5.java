import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyHttpClient
{
	private static int MAX_PROPS = 100;
	private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<>();

	private static class LabelMethod extends HttpEntityEnclosingRequestBase {
	    public LabelMethod(URI uri) {
	        super();
	        setURI(uri);
			addHeader("Accept-Language", "en");
			addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			addHeader("Accept", "*/*");
			addHeader("Connection", "keep-alive");

			if(CQConnectorUtil.GetisSingleSignOn()) {
				String cookieToset = "login-token="+ CQConnectorUtil.GetOauthDetails().token;
				addHeader("Cookie",cookieToset);
			}
	    }

	    @Override
	    public String getMethod() {
	        return "POST";
	    }
    }

	// Set Version Label
	public static boolean SetNodeVersionLabelHttp(String cmsSession, String nodeName, String label)
	{
		CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL: ", nodeName);

		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/versioncontrol");
			HttpPost post = new HttpPost(uri);
			AddOauthHeader(post,false);
			CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelHttp} HttpPost uri " + uri);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			nvps.add(new BasicNameValuePair("filePath", nodeName));
			nvps.add(new BasicNameValuePair("operation", "setVersionLabel"));
			nvps.add(new BasicNameValuePair("label", label));
			CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelHttp} HttpPost basic name value pair _charset_ utf-8  filePath operation setVersionLabel label" + nodeName + label );
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			post.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				post.setConfig(config);
			}

			HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());

			try{
				CQConnectorUtil.WriteStringToLog("setnodeversionlabelhttp :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch (Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is GOOD = " + responseStatus, uri);
				return true;
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is BAD = "+ responseStatus, uri);
				EntityUtils.consume(response.getEntity());
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e , nodeName);
		}

		return false;
	}

	// Set Version Label in Vanilla AEM, if versionLabel and checkinComment are both empty
	// return true indicating saving is successful
	public static boolean SetNodeVersionLabelVanillaAem(String cmsSession, String nodeName, String versionLabel, String checkinComment)
	{
		if ((versionLabel == null || versionLabel.isEmpty()) && (checkinComment == null || checkinComment.isEmpty()))
		{
			return true;
		}

		CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL: ", nodeName);

		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String uri1 = encodeQuery(targetHost.toURI() + "/content/dam.version.html");
			CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelWebdav} HttpPost uri " + uri1);
			LabelMethod labelMethod = new LabelMethod(URI.create(uri1));
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			nvps.add(new BasicNameValuePair("cmd", "createVersion"));
			nvps.add(new BasicNameValuePair("path", nodeName));
			if (checkinComment != null && !checkinComment.isEmpty())
			{
				nvps.add(new BasicNameValuePair("comment", checkinComment));
			}

			if (versionLabel != null && !versionLabel.isEmpty())
			{
				nvps.add(new BasicNameValuePair("label", versionLabel));
			}

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
			labelMethod.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				labelMethod.setConfig(config);
			}

			HttpResponse response = client.execute(targetHost, labelMethod, m_SessionHttpClientMap.get(cmsSession).getContext());

			try{
				CQConnectorUtil.WriteStringToLog("setnodeversionlabelwebdav :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch (Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is GOOD, code = " + responseStatus, nodeName);
				return true;
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is BAD, code = "+ responseStatus, nodeName);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodeName);
		}

		return false;
	}

	private static class LockMethod extends HttpEntityEnclosingRequestBase {
	    public LockMethod(URI uri) {
	        super();
	        setURI(uri);
	        addHeader("Accept", "application/json,text/javascript,*/*; q=0.01");
	        addHeader("Accept-Encoding", "gzip,deflate,br,zstd");
	        addHeader("Accept-Language", "en-US,en;q=0.9");
	        addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	        addHeader("Connection", "keep-alive");

			if(CQConnectorUtil.GetisSingleSignOn()) {
				String cookieToset = "login-token="+ CQConnectorUtil.GetOauthDetails().token;
				addHeader("Cookie",cookieToset);
			}
	    }

	    @Override
	    public String getMethod() {
	        return "POST";
	    }
	}

	// Lock the node using HTTP
	public static boolean LockNodeHttp(String cmsSession, String nodeName)
	{
		CQConnectorUtil.WriteStringToLog("HTTP LOCK NODE", nodeName);

		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/versioncontrol");
			HttpPost post = new HttpPost(uri);
			AddOauthHeader(post,false);
			CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost uri " + uri);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			nvps.add(new BasicNameValuePair("filePath", nodeName));
			nvps.add(new BasicNameValuePair("operation", "lockfile"));
			CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost basic name valie pair _charset_ utf-8 filePath operation lockfile" + nodeName);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			post.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				post.setConfig(config);
			}

			HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());

			try{
			CQConnectorUtil.WriteStringToLog("locknodehttp :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch(Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP LOCK NODE response is GOOD, code = " + responseStatus,nodeName);
				return true;
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP LOCK NODE response is BAD, code = " + responseStatus, nodeName);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodeName);
		}

		return false;
	}

	public static boolean LockNodeVanillaAem(String cmsSession, String nodeName)
	{
		CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN: ", nodeName);

		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri1 = encodeQuery(targetHost.toURI() + nodeName + ".checkout.json");

			CQConnectorUtil.WriteStringToLog("{LockNodeWebdav} HttpPost uri " + uri1);
			LockMethod lockMethod = new LockMethod(URI.create(uri1));
			String requestBody = "action=checkout";

			// Create the StringEntity
			StringEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
			lockMethod.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
			{
				lockMethod.setConfig(config);
			}


			HttpResponse response = client.execute(targetHost, lockMethod, m_SessionHttpClientMap.get(cmsSession).getContext());

			try
			{
				CQConnectorUtil.WriteStringToLog("locknodewebdav :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch(Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}

			int responseStatus = response.getStatusLine().getStatusCode();

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN response is GOOD, code = " + responseStatus,nodeName);

				// Check the result reported in the JSON response
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					try {
						JsonObject jsonObject =
								JsonParser.parseString(EntityUtils.toString(responseEntity)).getAsJsonObject();
						EntityUtils.consume(responseEntity);
						if (jsonObject.has("result") && jsonObject.get("result").getAsString().equals("ok")) {
							return true;
						}
					} finally {
						EntityUtils.consume(responseEntity);
					}
				}
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN response is BAD, code = " + responseStatus, nodeName);
			}
		}
		catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodeName);
		}

		return false;
	}

	// Lock the node
	public static boolean LockNode(String cmsSession, String nodeName, boolean isGuidesAem)
	{
		return !isGuidesAem? LockNodeVanillaAem(cmsSession, nodeName): LockNodeHttp(cmsSession, nodeName);
	}

	// Unlock node
	public static boolean UnlockNodeHttp(String cmsSession, String remoteURI)
	{
		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/versioncontrol");
			HttpPost post = new HttpPost(uri);
			AddOauthHeader(post,false);
			CQConnectorUtil.WriteStringToLog("HTTP UNLOCK NODE", uri);
			CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost uri " + uri);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			nvps.add(new BasicNameValuePair("filePath", remoteURI));
			nvps.add(new BasicNameValuePair("operation", "unlockfile"));
			CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost basic name valie pair _charset_ utf-8 filePath operation unlockfile" + remoteURI);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			post.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				post.setConfig(config);
			}

			HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());

			try
			{
				CQConnectorUtil.WriteStringToLog("unlock node http :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch (Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP UNLOCK NODE response is GOOD = " + responseStatus,uri);
				return true;
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP UNLOCK NODE response is BAD = "+ responseStatus, uri);
				EntityUtils.consume(response.getEntity());
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, remoteURI);
		}

		return false;
	}

	public static boolean UnlockNodeVanillaAem(String cmsSession, String nodePath)
	{
		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri1 = encodeQuery(targetHost.toURI() + nodePath + ".checkout.json");

			LockMethod lockMethod = new LockMethod(URI.create(uri1));

			String requestBody = "action=checkin";

			// Create the StringEntity
			StringEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
			lockMethod.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
			{
				lockMethod.setConfig(config);
			}


			HttpResponse response = client.execute(targetHost, lockMethod, m_SessionHttpClientMap.get(cmsSession).getContext());

			try
			{
				CQConnectorUtil.WriteStringToLog("unlock node http :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch (Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}

			int responseStatus = response.getStatusLine().getStatusCode();

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP UNLOCK TOKEN response is good, code = " + responseStatus);

				// Check the result reported in the JSON response
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					try {
						JsonObject jsonObject =
								JsonParser.parseString(EntityUtils.toString(responseEntity)).getAsJsonObject();
						EntityUtils.consume(responseEntity);
						if (jsonObject.has("result") && jsonObject.get("result").getAsString().equals("ok")) {
							return true;
						}
					} finally {
						EntityUtils.consume(responseEntity);
					}
				}
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("HTTP UNLOCK TOKEN response is bad, code = " + responseStatus);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}

		return false;
	}

	// Unlock Node
	public static boolean UnlockNode(String cmsSession, String nodeName, boolean isGuidesAem)
	{

		return !isGuidesAem? UnlockNodeVanillaAem(cmsSession, nodeName): UnlockNodeHttp(cmsSession, nodeName);
	}

	public static boolean UpdateProperties(String cmsSession, String nodePath, ConcurrentHashMap<String, ArrayList<String>> propsMap)
	{
		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			HttpPost post = new HttpPost(encodeQuery(targetHost.toURI() + nodePath));
			AddOauthHeader(post,false);
			CQConnectorUtil.WriteStringToLog("{UpdateProperties} HttpPost uri " + targetHost.toURI() + nodePath);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));

			// Loop through the properties and update
			for (Map.Entry<String, ArrayList<String>> entry : propsMap.entrySet())
			{
				if (entry.getValue().size() == 0)
				{
					// Add a remove property parameter (no value)
					nvps.add(new BasicNameValuePair(entry.getKey(), null));
					CQConnectorUtil.WriteStringToLog("HTTP UPDATE REMOVING PROPERTY", entry.getKey());
				}
				else
				{
					// Loop through the values
					for (String val : entry.getValue())
					{
						nvps.add(new BasicNameValuePair(entry.getKey(), val));
						CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: value = " + val, entry.getKey());
					}
				}

				// Check if have reached the maximum number of properties per 'post'
				if (nvps.size() > MAX_PROPS)
				{
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					post.setEntity(entity);

					RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
					if (config != null) {
						post.setConfig(config);
					}

					HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());

					try
					{
					CQConnectorUtil.WriteStringToLog("update properties :: response " + response.getStatusLine().getReasonPhrase());
					}
					catch (Exception e)
					{
						CQConnectorUtil.WriteStackToLog(e);
					}
					int responseStatus = response.getStatusLine().getStatusCode();
					EntityUtils.consume(response.getEntity());

					CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response status is: " + responseStatus);

					if (responseStatus >= 200 && responseStatus < 400)
					{
						CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is OK");
					}
					nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
				}
			}

			//Save any last updates
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			post.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				post.setConfig(config);
			}

			HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());

			int responseStatus = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());

			CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response status is: " + responseStatus);

			if (responseStatus >= 200 && responseStatus < 400)
			{
				CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is OK");
				return true;
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is BAD");
		return false;
	}

}
