import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyHttpClient{
	
	private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();
	
	public static String GetMetaDataInfoAsString( String cmsSession, String nodeuri , boolean retry)
	{
		try
		{
			CQConnectorUtil.WriteStringToLog("{GetMetaDataInfoAsString}");
	    	HttpClient httpclient = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	String uri = encodeQuery(targetHost.toURI() + nodeuri);
	    	HttpGet method = new HttpGet(uri.replaceAll("\\+", "%2b"));
	    	CQConnectorUtil.WriteStringToLog("GetMetaDataInfoAsString HttpGet uri "+ uri);
	    	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    	if( config != null ) method.setConfig(config);
	    	
	    	AddOauthHeader(method, false);
	    		    	
	    	HttpResponse response = httpclient.execute(targetHost, method, m_SessionHttpClientMap.get(cmsSession).getContext() );
	    	try 
	    	{
	    		CQConnectorUtil.WriteStringToLog("GetMetaDataInfoAsString :: response "+response.getStatusLine().getReasonPhrase());
	    	} catch (Exception e) { CQConnectorUtil.WriteStackToLog(e, nodeuri); }
	    	
	    	CQConnectorUtil.WriteStringToLog("response="+response.toString());
	    	int responseStatus = response.getStatusLine().getStatusCode();
			CQConnectorUtil.WriteStringToLog("Response status is[info as string]: " + responseStatus, nodeuri);

			if (responseStatus >= 200 & responseStatus < 400) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String metaData = EntityUtils.toString(entity, "UTF-8");
					EntityUtils.consume(entity);
					CQConnectorUtil.WriteStringToLog("Response is Ok", nodeuri);
					return metaData;
				}
			}
			EntityUtils.consume(response.getEntity());
		}
		catch(NoSuchElementException e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
			if( retry)
			{
				CQConnectorUtil.WriteStringToLog("Retry getting metadata [info as string]: ", nodeuri);
				return(GetMetaDataInfoAsString(cmsSession, nodeuri, false));
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
		}
		
		CQConnectorUtil.WriteStringToLog("!!! GetMetaDataInfoAsString :: Response is BAD !!!", nodeuri);
		return null;
	}
	
	public static boolean Delete( String cmsSession, String nodeuri ) 
	{
		try
		{
		
	    	HttpClient httpclient = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	
			CQConnectorUtil.WriteStringToLog("{Delete} HttpDelete nodeuri "+ nodeuri);
			nodeuri = CQConnectorUtil.ConvertToMACApiAssetsUri(nodeuri);
	    	String uri = encodeQuery(targetHost.toURI() + nodeuri);
	    	HttpDelete httpdel = new HttpDelete(uri.replaceAll("\\+", "%2b"));
	    	CQConnectorUtil.WriteStringToLog("{Delete} HttpDelete uri "+ uri);
	    	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    	if( config != null ) httpdel.setConfig(config);
	    	
	    	AddOauthHeader(httpdel, false);

	    	HttpResponse response = httpclient.execute(targetHost, httpdel, m_SessionHttpClientMap.get(cmsSession).getContext() );
	    	try 
	    	{
	    		CQConnectorUtil.WriteStringToLog("Delete :: response "+response.getStatusLine().getReasonPhrase());
	    	} catch (Exception e) { CQConnectorUtil.WriteStackToLog(e, nodeuri); }
	    	
	    	int responseStatus = response.getStatusLine().getStatusCode(); 
			CQConnectorUtil.WriteStringToLog("HTTP DELETE Response status is: " + responseStatus, nodeuri);
	    	
			if (responseStatus >= 200 & responseStatus < 400) {
				EntityUtils.consume(response.getEntity());
				CQConnectorUtil.WriteStringToLog("HTTP DELETE Response is Ok", nodeuri);
				return (true);
			}
			
    		EntityUtils.consume(response.getEntity());
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
		}
		
		CQConnectorUtil.WriteStringToLog("HTTP DELETE: Response is BAD", nodeuri);
		return(false);
	}
	
	public static String GetMetaDataInfoAsString( String cmsSession, String nodeuri)
	{
		return (GetMetaDataInfoAsString(cmsSession, nodeuri, true));
	}
	
	public static boolean PathExists(String session, String path)
	{
		return( GetMetaDataInfoAsString(session, path + ".1.json") != null );
	}
	
	public static String GetNodeVersionLabels(String session, String path)
	{
		return(GetMetaDataInfoAsString(session, path + ".0.json"));
	}
	
	

	public static boolean SetNodeVersionLabels(String cmsSession, String uri, String versionLabels)
	{
		try
		{
	    	HttpClient httpclient = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	
	    	String uri1 = encodeQuery(targetHost.toURI() + uri);
	    	HttpPost httppost = new HttpPost(uri1.replaceAll("\\+", "%2b"));
	    	
	    	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost uri "+ uri);
	    	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost sEntity "+ versionLabels);
	    	
	    	StringEntity sEntity = new StringEntity(versionLabels, "UTF-8");
	    	
	    	httppost.setEntity(sEntity);

	    	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    	if( config != null ) httppost.setConfig(config);
	    	
	    	AddOauthHeader(httppost, false);
  
	    	HttpResponse response = httpclient.execute(targetHost, httppost, m_SessionHttpClientMap.get(cmsSession).getContext() );
	    	try
	    	{
	    		CQConnectorUtil.WriteStringToLog("SetVersionNodelabels :: response "+response.getStatusLine().getReasonPhrase());
	    	}
	    	catch(Exception e) 
	    	{ 
	    		CQConnectorUtil.WriteStackToLog(e); 
	    	}
	    	
	    	int responseStatus = response.getStatusLine().getStatusCode(); 
			CQConnectorUtil.WriteStringToLog("Put Content response = " + responseStatus, uri);

			if (responseStatus >= 200 && responseStatus < 400)
			{
		    	HttpEntity resEntity = response.getEntity();
		    	if (resEntity != null) 
		    	{
		    		EntityUtils.consume(resEntity);
		    	}
				CQConnectorUtil.WriteStringToLog("Put Content Success", uri);
				return( true);
			}
			EntityUtils.consume(response.getEntity());
		} 
		catch(NoSuchElementException e)
		{
			CQConnectorUtil.WriteStackToLog(e, uri);
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, uri);
		}
		
		CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
		return( false);
	}
	
	public static boolean SetNodeVersionLabels(String session, String path, String baseVersion,  String versionLabel)
	{
		try
		{
			HttpClient httpclient = m_SessionHttpClientMap.get(session).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + path  );
	    	HttpPost httppost =  new HttpPost(uri);
			
	    	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost uri "+ uri);
	    	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost BasicNameValuePair "+ versionLabel+ " "+ baseVersion);
			
	    	List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        	nvps.add(new BasicNameValuePair(versionLabel, baseVersion));
        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
        	httppost.setEntity(entity);
                    	
        	AddOauthHeader(httppost, false);

        	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	    	if( config != null ) httppost.setConfig(config);
        	
	    	HttpResponse response = httpclient.execute(targetHost, httppost, m_SessionHttpClientMap.get(session).getContext() );
	    	try
	    	{
	    		CQConnectorUtil.WriteStringToLog("SetVersionnodelabels :: response "+response.getStatusLine().getReasonPhrase());
	    	}
	    	catch(Exception e) 
	    	{ 
	    		CQConnectorUtil.WriteStackToLog(e); 
	    	}
	    	int responseStatus = response.getStatusLine().getStatusCode(); 
			CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response status is: " + responseStatus, path);
			
			if (responseStatus >= 200 && responseStatus < 400)
			{
				EntityUtils.consume(response.getEntity());
				CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response is OK", path);
				return( true);
			}
			
    		EntityUtils.consume(response.getEntity());
		} 
		catch(NoSuchElementException e)
		{
			CQConnectorUtil.WriteStackToLog(e, path);
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, path);
		}
		
		CQConnectorUtil.WriteStringToLog("!!! Set FMDependency Property: Response is BAD !!!", path);
		return( false);
	}
	
	public static boolean SetFMDependencyProperty(String session, String path, String []dependents)
	{
		return(SetFMDependencyProperty( session,  path,  dependents, true));
	}
	
	// Runs the post that sets the dependencies.
	public static boolean SetFMDependencyProperty(String session, String path, String []dependents, boolean retry)
	{
		try
		{
			HttpClient httpclient = m_SessionHttpClientMap.get(session).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + path  );
	    	HttpPost httppost =  new HttpPost(uri);
	    	
	    	AddOauthHeader(httppost, false);

	    	CQConnectorUtil.WriteStringToLog("{SetFMDependencyProperty} HttpPost uri "+ uri);
	    	
	    	List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	    	if(null!= dependents && dependents.length>0)
	    		for (int i =0;i<dependents.length; i++)
	    			nvps.add(new BasicNameValuePair(CQConnectorInterface.FM_DEPENDENTS, dependents[i]));
	    	else
	    		nvps.add(new BasicNameValuePair(CQConnectorInterface.FM_DEPENDENTS,null));
       	
	    	CQConnectorUtil.WriteStringToLog("{SetFMDependencyProperty} BasicNameValuePair "+  Arrays.toString(dependents));
	    	
	    	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,  "UTF-8");
	    	httppost.setEntity(entity);
	    	
	    	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	    	if( config != null ) httppost.setConfig(config);
	    	
	    	HttpResponse response = httpclient.execute(targetHost, httppost, m_SessionHttpClientMap.get(session).getContext() );
	    	try
	    	{
	    		CQConnectorUtil.WriteStringToLog("set fmdependencyproperty :: response "+response.getStatusLine().getReasonPhrase());
	    	}
	    	catch(Exception e) 
	    	{ 
	    		CQConnectorUtil.WriteStackToLog(e); 
	    	}
	    	
	    	int responseStatus = response.getStatusLine().getStatusCode(); 
			CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response status is: " + responseStatus, path);
			
			if (responseStatus >= 200 && responseStatus < 400)
			{
				EntityUtils.consume(response.getEntity());
				CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response is OK", path);
				return( true);
			}
			
    		EntityUtils.consume(response.getEntity());
		} 
		catch(NoSuchElementException e)
		{
			CQConnectorUtil.WriteStackToLog(e, path);
			if( retry)
			{
				CQConnectorUtil.WriteStringToLog("Retry Set FMDependency Property: ", path);
				return(SetFMDependencyProperty( session,  path,  dependents, false));
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, path);
		}
		
		CQConnectorUtil.WriteStringToLog("!!! Set FMDependency Property: Response is BAD !!!", path);
		return( false);
	}

	public static boolean UpdateMixinProperties(String session, String path)
	{
		return( UpdateMixinProperties(session, path, true));
	}
	
	public static boolean UpdateMixinProperties(String session, String path, boolean retry)
	{
		try
		{
			HttpClient httpclient = m_SessionHttpClientMap.get(session).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + path  );
	    	HttpPost httppost =  new HttpPost(uri);
	    	
	    	AddOauthHeader(httppost, false);
	    	
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        	nvps.add(new BasicNameValuePair("./jcr:mixinTypes","mix:lockable"));
			nvps.add(new BasicNameValuePair("./jcr:mixinTypes","mix:versionable"));
			if( CQConnectorUtil.IsSessionUUID(session) )
			{
				nvps.add(new BasicNameValuePair("./jcr:mixinTypes","mix:referenceable"));
			}
			
	    	httppost.setEntity(new UrlEncodedFormEntity(nvps));
	    	CQConnectorUtil.WriteStringToLog("{UpdateMixinProperties} HttpPost uri "+ uri);
	    	CQConnectorUtil.WriteStringToLog("{UpdateMixinProperties} HttpPost BasicNameValuePair ./jcr:mixinTypes mix:lockable./jcr:mixinTypes mix:versionable");
	    	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	    	if( config != null ) httppost.setConfig(config);

	    	HttpResponse response = httpclient.execute(targetHost, httppost, m_SessionHttpClientMap.get(session).getContext() );
	    	try
	    	{
	    		CQConnectorUtil.WriteStringToLog("updatemixinproperties :: response "+response.getStatusLine().getReasonPhrase());
	    	}
	    	catch(Exception e) 
	    	{ 
	    		CQConnectorUtil.WriteStackToLog(e); 
	    	}
	    	
	    	int responseStatus = response.getStatusLine().getStatusCode(); 
			CQConnectorUtil.WriteStringToLog("Update Mixin Properties: Response status is: " + responseStatus, path);
			
			if (responseStatus >= 200 && responseStatus < 400)
			{
				EntityUtils.consume(response.getEntity());
				CQConnectorUtil.WriteStringToLog("Update Mixin Properties: Response is OK", path);
				return( true);
			}
			
    		EntityUtils.consume(response.getEntity());
		} 
		catch(NoSuchElementException e)
		{
			CQConnectorUtil.WriteStackToLog(e, path);
			if( retry)
			{
				CQConnectorUtil.WriteStringToLog("Retry Update Mixin Properties: ", path);
				return( UpdateMixinProperties(session, path, false));
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, path);
		}
		
		CQConnectorUtil.WriteStringToLog("!!! Update Mixin Properties: Response is BAD !!!", path);
		return( false);
	}
	
	// Creates the folder on the CMS under the given parent
	public static boolean CreateFolder(String session, String parent, String folder, boolean isDAM)
	{
		return( CreateFolder(session, parent, folder, isDAM, true));
	}
	
	public static boolean CreateFolder(String session, String parent, String folder, boolean isDAM, boolean retry)
	{
		try
		{
			HttpClient httpclient = m_SessionHttpClientMap.get(session).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();
	    			
			String uri = encodeQuery(targetHost.toURI() + parent + "/" + folder  );
	    	HttpPost httppost = new  HttpPost(uri);
	    	
	    	AddOauthHeader(httppost, false);
	    	
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			if( isDAM )
			{
				nvps.add(new BasicNameValuePair("./jcr:primaryType", CQConnectorInterface.SLING_ORDERED_FOLDER));
				nvps.add(new BasicNameValuePair("./jcr:content/jcr:primaryType", CQConnectorInterface.NT_UNSTRUCTURED));				
			}
			else
			{
				nvps.add(new BasicNameValuePair("./jcr:primaryType", CQConnectorInterface.NT_FOLDER));
			}
					
			httppost.setEntity(new UrlEncodedFormEntity(nvps));
			CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost uri "+ uri);
			CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost BasicNameValuePair ./jcr:primaryType " + CQConnectorInterface.SLING_ORDERED_FOLDER);
			CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost BasicNameValuePair ./jcr:content/jcr:primaryType" + CQConnectorInterface.NT_UNSTRUCTURED);
			CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost if not dam BasicNameValuePair ./jcr:primaryType" + CQConnectorInterface.NT_FOLDER);
			
			RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
            if( config != null ) httppost.setConfig(config);
            
            HttpResponse response = httpclient.execute(targetHost, httppost, m_SessionHttpClientMap.get(session).getContext() );
            try
	    	{
	    		CQConnectorUtil.WriteStringToLog("createfolder :: response "+response.getStatusLine().getReasonPhrase());
	    	}
	    	catch(Exception e) 
	    	{ 
	    		CQConnectorUtil.WriteStackToLog(e); 
	    	}
            
            int responseStatus = response.getStatusLine().getStatusCode(); 
            CQConnectorUtil.WriteStringToLog("Create Folder: Response status is: " + responseStatus, parent + "/" + folder);
			
			if (responseStatus >= 200 && responseStatus < 400)
			{
				EntityUtils.consume(response.getEntity());
				CQConnectorUtil.WriteStringToLog("Create Folder: Response is OK", parent + "/" + folder);
				return( true);
			}
			
    		EntityUtils.consume(response.getEntity());
		} 
		catch(NoSuchElementException e)
		{
			CQConnectorUtil.WriteStackToLog(e,folder);
			if ( retry )
			{
				CQConnectorUtil.WriteStringToLog("Retry Create Folder: ", folder);
				return(CreateFolder( session, parent,  folder,  isDAM, false));
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, parent + "/" + folder);
		}
		
		CQConnectorUtil.WriteStringToLog("!!! Create Folder: Response is BAD !!!", parent + "/" + folder);
		return( false);
	}
	
	// The value 'upload' of the parameter 'type' selects the asset upload path
	public static boolean PutNodeContent(
			String cmsSession,
			String uri,
			String fileName,
			String comment,
			String label,
			String type)
	{	
		boolean isInstalled = IsCustomPackageInstalled(cmsSession);
		if( isInstalled && type.equals("checkin")  ) // checkin
		{
			CQConnectorUtil.WriteStringToLog("PutNodeContent is custom package and type equals checkin");
			return(PutNodeContentAEM(
					cmsSession,
					uri,
					fileName,
					true,
					comment,
					label));
		}
		else if( CQConnectorUtil.IsSessionCloud(cmsSession))
		{
			CQConnectorUtil.WriteStringToLog("AEM is cloud version. Upload via PutNodeContentCloud");
			return( PutNodeContentCloud(cmsSession,
				uri,
				fileName,
				true));

		}
		else if(isInstalled && type.equals("upload"))
		{
			CQConnectorUtil.WriteStringToLog("PutNodeContent is custom package and type equals upload");
			CQConnectorUtil.WriteStringToLog("!!! AEM Upload pt node content normal");
			boolean status = PutNodeContent(
			cmsSession,
			uri,
			fileName,
			true);
			
			if( !status && 
					!CQConnectorUtil.StringContainsUnicodeCharacter(fileName))
			{
				status = PutNodeContentAsset(
					cmsSession,
					uri,
					fileName,
					true,
					true);
			}
			
			
			return( status );
		}
		else
		{
			CQConnectorUtil.WriteStringToLog("PutNodeContent custom package not installed");
			return (PutNodeContentAsset(
					cmsSession,
				uri,
				fileName,
				true,
				type.equals("upload")));
		}
	}	
	
}
