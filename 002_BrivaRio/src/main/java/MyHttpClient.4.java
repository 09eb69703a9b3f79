import com.adobe.aem.upload.client.AemUploadServiceImpl;
import com.adobe.aem.upload.client.DirectBinaryUploadOptions;
import com.adobe.aem.upload.client.FileUploadResult;
import com.adobe.aem.upload.client.UploadFile;
import com.adobe.aem.upload.client.UploadResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MyHttpClient {
    
    private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();

    public static boolean PutNodeContent ( String cmsSession, String uri, String filePath, boolean retry) {
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    String filename = CQConnectorUtil.GetLeafFileOrFolderName(filePath);
	    String macApiAssetsUri = "/bin/fmdita/asset/upload";
	    String folderName = uri.substring(0, uri.lastIndexOf("/"));
	    String uriAssets = encodeQuery(targetHost.toURI() + macApiAssetsUri);
	    String uriUpload = uriAssets.replaceAll("\\+", "%2b");
	    HttpPost httppost = new HttpPost(uriUpload);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost uri " + uri);
	    File file = new File(filePath);
	    
	    if( !file.exists()) {
		CQConnectorUtil.WriteStringToLog("!!! Put Content: File not exist !!!", file.getPath());
		return false;
	    }
	    
	    HttpEntity entity = MultipartEntityBuilder
			.create()
			.addPart("fileName", new StringBody(filename,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("folder", new StringBody(folderName,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addBinaryBody("file",
			file, ContentType
			.create("application/octet-stream"), filename)
			.build();
	    httppost.setEntity(entity);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost entity " + filePath);
	    AddOauthHeader(httppost, false);
	    RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    if (config != null) {
		httppost.setConfig(config);
	    }
	    HttpResponse response = client.execute(targetHost, httppost, 
			    m_SessionHttpClientMap.get(cmsSession).getContext());
	    try {
		CQConnectorUtil.WriteStringToLog("putnodecontent :: response " + response.getStatusLine().getReasonPhrase());
	    }
	    catch(Exception e) {
		CQConnectorUtil.WriteStackToLog(e); 
	    }
	    int responseStatus = response.getStatusLine().getStatusCode();
	    CQConnectorUtil.WriteStringToLog("Put Content response = " + responseStatus, uri);
		if (responseStatus >= 200 && responseStatus < 400) {
		    HttpEntity resEntity = response.getEntity();
		    if (resEntity != null) {
			System.out.println(ConvertStreamToString(resEntity.getContent()));
			EntityUtils.consume(resEntity);
		    }
		    else
		    {
			System.out.println(response);
			httppost.expectContinue();
		    }
		    CQConnectorUtil.WriteStringToLog("Put Content Success", uri);
		    return true;
		}
		else
		{
		    EntityUtils.consume(response.getEntity());
		}
	  
	    
	}
	catch (NoSuchElementException e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	    if(retry)
	    {
		CQConnectorUtil.WriteStringToLog("Retry Put Content: ", uri);
		return PutNodeContent(cmsSession, uri, filePath, false);
	    }
	}
	catch(Exception e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	}
	CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
	return false;
    }
    
    public static boolean PutNodeContentAsset ( String cmsSession, String uri, String filePath, boolean retry, boolean newFileUpload) {
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    String filename = CQConnectorUtil.GetLeafFileOrFolderName(filePath);
	    String macApiAssetsUri = CQConnectorUtil.ConvertToMACApiAssetsUri(uri);
	    String uriAssets = encodeQuery(targetHost.toURI() + macApiAssetsUri);
	    String uriUpload = uriAssets.replaceAll("\\+", "%2b");
	    HttpRequest request;
		if(newFileUpload)
		{
		    request = new HttpPost(uriUpload);
		}
		else
		{
		    request = new HttpPut(uriUpload);
		}
		CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost uri " + uri);
	    File file = new File(filePath);
	
	    if( !file.exists()) {
		CQConnectorUtil.WriteStringToLog("!!! Put Content: File not exist !!!", file.getPath());
		return false;
	    }
	    HttpEntity entity;
	    if(newFileUpload) {
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.addTextBody("fileName", filename);
		entityBuilder.addBinaryBody("file", file, ContentType.create("application/octet-stream"), filename);
		entity = entityBuilder.build();
	    }
	    else
	    {
		entity = new FileEntity(file, ContentType.create("application/octet-stream"));
	    }
	    ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost entity " + filePath);
	    AddOauthHeader(request, false);
	    RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    if (config != null) {
		((HttpEntityEnclosingRequestBase) request).setConfig(config);
	    }
	    HttpResponse response = client.execute(targetHost, request, 
			    m_SessionHttpClientMap.get(cmsSession).getContext());
	    try {
		CQConnectorUtil.WriteStringToLog("putnodecontent :: response " + response.getStatusLine().getReasonPhrase());
	    }
	    catch(Exception e) {
		CQConnectorUtil.WriteStackToLog(e); 
	    }

	    int responseStatus = response.getStatusLine().getStatusCode();
	    CQConnectorUtil.WriteStringToLog("Put Content response = " +  responseStatus, uri);
		if (responseStatus >= 200 && responseStatus < 400) {
		    HttpEntity resEntity = response.getEntity();
		    if (resEntity != null) {
			System.out.println(ConvertStreamToString(resEntity.getContent()));
			EntityUtils.consume(resEntity);
		    }
		    else
		    {
			System.out.println(response);
			((HttpEntityEnclosingRequestBase) request).expectContinue();
		    }
		    CQConnectorUtil.WriteStringToLog("Put Content Success", uri);
		    return true;
		}
		else
		{
		    EntityUtils.consume(response.getEntity());
		}
	  
	    
	}
	catch (NoSuchElementException e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	    if(retry)
	    {
		CQConnectorUtil.WriteStringToLog("Retry Put Content: ", uri);
		return PutNodeContentAsset(cmsSession, uri, filePath, false,newFileUpload);
	    }
	}
	catch(Exception e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	}

	CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
	return false;
    }
    
    public static boolean PutNodeContentCloud(String cmsSession, String uri, String filePath, boolean retry) {
	try {
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    HttpRequestInfo clientInfo = m_SessionHttpClientMap.get(cmsSession);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} uri " + uri);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} filePath " + filePath);
	    File file = new File(filePath);
	    if (!file.exists()) {
		CQConnectorUtil.WriteStringToLog("!!! {PutNodeContentCloud}: File not exist !!!", file.getPath());
		return false;
	    }

		String filename = CQConnectorUtil.GetLeafFileOrFolderName(filePath);
		List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
		UploadFile uploadFile = new UploadFile.Builder().setFileName(filename).setFilePath(filePath).build();
		
		uploadFiles.add(uploadFile);

		String encodedUri = encodeQuery(targetHost.toURI() + uri).replaceAll("\\+","%2b");
		String folderUri = CQConnectorUtil.GetParentUrl(encodedUri, true);
		String uriUpload = folderUri.replaceAll("\\+", "%2b");
		CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} Upload uri " + uriUpload);


		Map<String,String> headers = new HashMap<String, String>();
		if (CQConnectorUtil.GetisSingleSignOn()) {
            String cookieToset = "login-token=" + CQConnectorUtil.GetOauthDetails().token;
			headers.put("Cookie", cookieToset);
	    } else {
            String cookieToset = "login-token=" + clientInfo.getLoginToken();
	    headers.put("Cookie", cookieToset);
        }
		DirectBinaryUploadOptions uploadOptions = new DirectBinaryUploadOptions.Builder()
			.setUploadFiles(uploadFiles)
			.setUrl(uriUpload)
			.setHeaders(headers)
			.build();
		CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} UploadOptions created");

		AemUploadServiceImpl aemUploadService = new AemUploadServiceImpl();
		CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} AemuploadService created");


		CompletableFuture<UploadResult> uploadResultCompletableFuture = aemUploadService.uploadFiles(uploadOptions);
		CQConnectorUtil.AlwaysWriteStringToLog("Sent upload request for filepath => " + filePath);
		FileUploadResult fileUploadResult = (FileUploadResult) uploadResultCompletableFuture.join().getFileUploadResults().get(0);
		CQConnectorUtil.AlwaysWriteStringToLog(fileUploadResult.toString());
		CQConnectorUtil.WriteStringToLog("Upload task finished");
		if (fileUploadResult.getErrors().isEmpty()) {
			return true;
		}
	    
	} catch (Exception e) {
	    CQConnectorUtil.WriteStackToLog(e);
	    CQConnectorUtil.WriteStringToLog("!!! PutNodeContentCloud Failed !!!", uri);
	    return false;
	}
	return false;
    }
    

    public static String ConvertUUIDToAbsolutePath(String cmsSession, String uuidPath) {
	
	HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	String absPath = "";
	try {
		String uri = encodeQuery(targetHost.toURI() + "/bin/referencelistener");

	    
	    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    nvps.add(new BasicNameValuePair("operation", "convert-uuid-path"));
	    nvps.add(new BasicNameValuePair("paths", uuidPath));
	    nvps.add(new BasicNameValuePair("type", "PATH"));
	    uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
	    HttpPost httppost = new HttpPost(uri);
	    AddOauthHeader(httppost, true);
	
	    RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    if (config != null) {
		    httppost.setConfig(config);
	    }
	    HttpResponse response = client.execute(targetHost, httppost, m_SessionHttpClientMap.get(cmsSession).getContext());
	    int responseStatus = response.getStatusLine().getStatusCode();
	    if (responseStatus >= 200 && responseStatus < 400) {			
		CQConnectorUtil.WriteStringToLog("HTTP ConvertUUIDToAbsolutePath response is GOOD = " + responseStatus, uri);
		HttpEntity entity = response.getEntity();
 			if (entity != null) {
 			    JSONParser jsonParser = new JSONParser();
 			    String jString = IOUtils.toString(entity.getContent(), "UTF-8");
 			    JSONObject jsonObject = (JSONObject) jsonParser.parse(jString);
 			    absPath = (String) jsonObject.get(uuidPath);
 			    EntityUtils.consume(entity);
 			}
	    }
	    else
	    {
		CQConnectorUtil.WriteStringToLog("HTTP ConvertUUIDToAbsolutePath response is BAD = " + responseStatus, uri);
		EntityUtils.consume(response.getEntity());
	    }
	}	
	catch (Exception e) {
	    CQConnectorUtil.WriteStackToLog(e);
	}
	return absPath;
    }
    public static boolean PutNodeContentAEM (String cmsSession, String uri, String fileName, boolean retry, String comment, String label) {
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    
	    String boundary = "===" + System.currentTimeMillis() + "===";
	    String uri1 = encodeQuery(targetHost.toURI() + "/bin/referencelistener");
	    HttpPost post = new HttpPost(uri1.replaceAll("\\+", "%2b"));
	    AddOauthHeader(post, false);	   
	    CQConnectorUtil.WriteStringToLog("{PutNodeContentAEM} HttpPost uri " + uri);
	    File file = new File(fileName);
	    
	    if( !file.exists()) {
		CQConnectorUtil.WriteStringToLog("!!! [AEM]Put Content: File not exist !!!", file.getPath());
		return false;
	    }
	    
	    if (comment == null || comment.isEmpty()) {
		comment = "";
	    }
	    
	    CQConnectorUtil.WriteStringToLog("[AEM] uri: " + uri1); 
	    FileBody bin = new FileBody(file);
	    
	    
	    HttpEntity entity = MultipartEntityBuilder
			.create()
			.addPart("comment", new StringBody(comment,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("label", new StringBody(label,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("movelabels", new StringBody(new String("true"),
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("operation", new StringBody(new String("postdita"),
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("createrev", new StringBody(new String("true"),
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("path", new StringBody(uri,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addBinaryBody("file",
			file, ContentType
			.create("application/octet-stream"), fileName)
			.build();
	    post.setEntity(entity);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContentAEM} HttpPost enitty comment operation createrev path file " + comment + "postdita true " + uri + bin.getFilename());
	    RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    if (config != null) {
		post.setConfig(config);
	    }
	    HttpResponse response = client.execute(targetHost, post, 
			    m_SessionHttpClientMap.get(cmsSession).getContext());
	    
	    try {
		CQConnectorUtil.WriteStringToLog("putnodecontentaem :: response " + response.getStatusLine().getReasonPhrase());
	    }
	    catch(Exception e) {
		CQConnectorUtil.WriteStackToLog(e); 
	    }

	    CQConnectorUtil.WriteStringToLog("[AEM] Response status is: " + response);
	    int responseStatus = response.getStatusLine().getStatusCode();
	    CQConnectorUtil.WriteStringToLog("[AEM]Put Content response = " +  responseStatus, uri);
		if (responseStatus >= 200 && responseStatus < 400) {
		    HttpEntity resEntity = response.getEntity();
		    if (resEntity != null) {
			System.out.println(ConvertStreamToString(resEntity.getContent()));
			EntityUtils.consume(resEntity);
		    }
		    else
		    {
			System.out.println(response);
			post.expectContinue();
		    }
		    CQConnectorUtil.WriteStringToLog("[AEM]Put Content Success", uri);
		    return true;
		}
		else
		{
		    EntityUtils.consume(response.getEntity());
		}
	  
	    
	}
	catch (NoSuchElementException e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	    if(retry)
	    {
		CQConnectorUtil.WriteStringToLog("[AEM]Retry Put Content: ", uri);
		return PutNodeContentAEM(cmsSession, uri, fileName, false, comment, label);
	    }
	}
	catch(Exception e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	}
	CQConnectorUtil.WriteStringToLog("!!![AEM] Put Content Failed: Response is BAD !!!", uri);
	return false;
    }
    public static boolean PutMetadataInfo (String cmsSession, String nodeName, String jsonFileName) {
	boolean isSuccess = false;
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    String uri1 = encodeQuery(targetHost.toURI() + nodeName);
	    HttpPut httpput = new HttpPut(uri1.replaceAll("\\+", "%2b"));
	    AddOauthHeader(httpput, false);	   
	    File file = new File(jsonFileName);
	    FileEntity fileEntity = new FileEntity(file);
	    CQConnectorUtil.WriteStringToLog("{PutMetadataInfo} HttpPost uri " + uri1);
	    httpput.setEntity(fileEntity); 
	    CQConnectorUtil.WriteStringToLog("{PutMetadataInfo} HttpPost enity " + file.getPath());
	    RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    if (config != null) {
		httpput.setConfig(config);
	    }
	    HttpResponse response = client.execute(targetHost, httpput, 
			    m_SessionHttpClientMap.get(cmsSession).getContext());
	    try {
		CQConnectorUtil.WriteStringToLog("putmetadatainfo :: response " + response.getStatusLine().getReasonPhrase());
	    }
	    catch(Exception e) {
		CQConnectorUtil.WriteStackToLog(e); 
	    }
	    int responseStatus = response.getStatusLine().getStatusCode();
	    if (responseStatus >= 200 && responseStatus < 400) {
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null) {
		    EntityUtils.consume(resEntity);
		    isSuccess = true;
		}
		else
		{
		    httpput.expectContinue();
		    isSuccess = true;
		}
	    }
	    else
	    {
		EntityUtils.consume(response.getEntity());
		isSuccess = false;
	    }
	}
	catch (Exception e) {
	    System.out.println(e.getMessage());
	}
	return isSuccess;
    }
    public static void WriteToFile (InputStream instream, String fileName) {
	try {
	    File outFile = new File(fileName);
	    if (!outFile.exists()) {
		// a bare file name has no parent directory to create
		if (outFile.getParentFile() != null) {
		    outFile.getParentFile().mkdirs();
		}
		outFile.createNewFile();
	    }
	    else {
		outFile.delete();
	    }
	    OutputStream out = new FileOutputStream(outFile);
	    IOUtils.copyLarge(instream, out);
	    instream.close();
	    out.flush();
	    out.close();
	}
	catch (Exception e) {
	    System.out.println(e.getMessage());
	}
    }
    private static String ConvertStreamToString(InputStream is) throws Exception {
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {				
		sb.append(line + "\n");
	    }
	    is.close();
	    return sb.toString();
	}
	catch (Exception e) {
	    System.out.println(e.getMessage());
	}
	return null;
    }
}
