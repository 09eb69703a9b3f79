/*
 * Keeps one configured Apache HttpClient per session key and uses it to talk to a content
 * repository server over HTTP. InitHttpClient or InitHttpClientOauth must run first. They build a
 * TLS context from the Windows certificate stores, a pooled connection manager and an optional
 * proxy config, store the result as an HttpRequestInfo in a shared static map, log in, and probe
 * the server root before reporting success. Every other request method looks the session up in
 * that map, sends a GET, POST, PUT or DELETE to the stored target host, and counts statuses 200
 * through 399 as success. Bodies are consumed so pooled connections return to the pool, most
 * failures become false, null or an empty result instead of an exception, and LogoutHttpClient
 * closes the client and drops the entry.
 */
import BrivaRio.CQCustomConnectData;
import BrivaRio.CQCustomConnectService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import java.util.Arrays;
import java.util.NoSuchElementException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.entity.StringEntity;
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
import java.util.concurrent.CompletableFuture;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import org.apache.http.HttpStatus;
import java.util.Date;
import java.util.TimeZone;
import org.apache.commons.io.FilenameUtils;

/**
 * All members are static, so sessions are told apart only by the cmsSession key that each method
 * takes and looks up in the shared map.
 */
public class MyHttpClient {
    /**
     * Path of the version endpoint; SetNodeVersionLabelVanillaAem posts to the same path, written
     * there as a literal.
     */
    private static final String VERSION_API = "/content/dam.version.html";
    /**
     * Batch threshold for UpdateProperties. Once a batch holds more than this many name-value
     * pairs, counting the leading _charset_ pair, it is posted and a new batch begins.
     */
    private static int MAX_PROPS = 100;
    private static final String LOCK_TOKEN_HEADER = "Lock-Token";

    /**
     * Per-session connection state. The client, target host, credentials, workspace and request
     * config are fixed at construction; the login token and the chosen client-certificate alias
     * are filled in later by GetToken and by the TLS key chooser.
     */
    public static class HttpRequestInfo {
        private final CloseableHttpClient client;
        private final HttpHost targetHost;
        private final UsernamePasswordCredentials credentials;
        private final String workspace;
        /**
         * Proxy settings for every request of the session, or null when no proxy was configured;
         * each request method applies it only when non-null.
         */
        private final RequestConfig requestConfig;
        /**
         * Null until GetToken succeeds; while it is null, getContext attaches the basic
         * credentials to each request context.
         */
        private String loginToken;
        /**
         * Alias of the client certificate picked for this session, cached so the selection dialog
         * does not appear again on later handshakes of the same session.
         */
        private String ClientCertificateAlias;

        public HttpRequestInfo(CloseableHttpClient client,
                               HttpHost targetHost,
                               UsernamePasswordCredentials credentials,
                               String workspace,
                               RequestConfig requestConfig) {
            this.client = client;
            this.targetHost = targetHost;
            this.credentials = credentials;
            this.workspace = workspace;
            this.requestConfig = requestConfig;
            this.loginToken = null;
            this.ClientCertificateAlias = null;
        }
        public CloseableHttpClient getClient() {
            return client;
        }
        /**
         * Builds a fresh context for every request. Putting a BasicScheme for the target host into
         * the auth cache makes HttpClient send Basic credentials with the first request instead of
         * waiting for a 401 challenge.
         */
        public HttpClientContext getContext() {
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate BASIC scheme object and add it to the local
            // auth cache
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);
            // Add AuthCache to the execution context
            HttpClientContext context = HttpClientContext.create();
            // Once a login token exists no credentials provider is set, so the cached Basic scheme
            // has nothing to send and the request relies on the token instead.
            if(this.loginToken == null) {
            	CredentialsProvider credsProvider = new BasicCredentialsProvider();
            	credsProvider.setCredentials(
                new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                credentials);
                context.setCredentialsProvider(credsProvider);
            }
            context.setAuthCache(authCache);
            return context;
        }
        public HttpHost getTargetHost() {
            return targetHost;
        }
        public String getWorkspace() {
            return workspace;
        }
        public UsernamePasswordCredentials getUserCredentials() {
			return credentials;
			
		}
        
        public RequestConfig getRequestConfig() {
            return requestConfig;
        }
        public String getLoginToken() {
        	return this.loginToken;
        }

        public void setLoginToken(String token) {
        	this.loginToken = token;
        }
        public String getClientCertificateAlias() {
        	return this.ClientCertificateAlias;
        }

        public void setClientCertificateAlias(String clientCertificateAlias) {
        	this.ClientCertificateAlias = clientCertificateAlias;
        }
    }
    
    /**
     * Adds a Cookie header of the form login-token=<token> taken from the global OAuth details,
     * but only when single sign-on is on; otherwise the request is left untouched.
     */
    public static void AddOauthHeader(HttpRequestBase httprequest,Boolean hasotherParams) {
    	if(CQConnectorUtil.GetisSingleSignOn()) {
       String cookieToset= "login-token="+CQConnectorUtil.GetOauthDetails().token;
        httprequest.addHeader("Cookie", cookieToset);
    	}
    }
	
    /**
     * Returns the URL with its query passed through URIUtils.urlEncode and the whole URL rebuilt
     * with the multi-argument URI constructor, which quotes characters that are not legal in each
     * component, such as a space in the path. Any parse or encoding failure is logged and the
     * input string is returned unchanged, so callers always get a string back.
     */
    public static String encodeQuery(String querystr) {
		try {
			CQConnectorUtil.WriteStringToLog("Received URL:" + querystr);
			
			URL url = new URL(querystr);
		    String query = url.getQuery();
		    String encodesURI = query;
		    // if query is not null and not empty
		    if (query != null && !query.isEmpty()) {
		        encodesURI = URIUtils.urlEncode(query);
		    }
		    // A URL without an explicit port reports -1, which the URI constructor treats as no
		    // port, so the rebuilt text also carries none.
		    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), encodesURI, url.getRef());
		    url = uri.toURL();
		   
		    CQConnectorUtil.WriteStringToLog("Encoded URL:" + url.toString());
		    return url.toString();
		}catch(Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			return querystr;
			
		}
			
		
	}
    public static String  _METADATA_ = "metadata.json";
    /**
     * Session key to connection state. Entries are added by the two init methods and removed only
     * by LogoutHttpClient; every request method reads its entry, so a key that was never
     * initialized or was logged out makes the lookup return null.
     */
    private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();
    /**
     * Proxy settings shared by all sessions. They are read only while a client is initialized, so
     * SetProxyInfo must run before InitHttpClient or InitHttpClientOauth to take effect; an empty
     * type means no proxy.
     */
    private static String  m_proxyType = "";
    private static String  m_proxyServer = "";
    private static int m_proxyPort = 0;
    
    /**
     * Stores proxy settings for later initializations. The port goes through Integer.parseInt, so
     * a non-numeric or null port throws NumberFormatException to the caller after the type and
     * server have already been overwritten.
     */
    public static void SetProxyInfo(String proxyType, String server, String port) {
    	CQConnectorUtil.WriteStringToLog("SetProxyInfo");
    	m_proxyType = proxyType;
    	CQConnectorUtil.WriteStringToLog("proxyType" + proxyType);
    	m_proxyServer = server;
    	CQConnectorUtil.WriteStringToLog("server" + server);
    	m_proxyPort =  Integer.parseInt(port);
    	CQConnectorUtil.WriteStringToLog("m_proxyPort" + m_proxyPort);
    	
    }
    
    /**
     * Hands the session's client, target host and a fresh context to a pluggable login service.
     * ServiceLoader walks the implementations found on the class path, and the first whose name
     * equals CQConnectorUtil.CQCustomConnectServiceName decides the result; when none matches,
     * false is returned.
     */
    private static boolean CustomConnect(String cmsSession) throws IOException {
    	CQConnectorUtil.WriteStringToLog("CustomConnect :: Start");
    	ServiceLoader<CQCustomConnectService> serviceLoader = ServiceLoader.load(CQCustomConnectService.class);
		for (CQCustomConnectService service: serviceLoader) 
		{
			CQConnectorUtil.WriteStringToLog("Found a CQCustomConnectService called '" +  service.getServiceName());
			if(service.getServiceName().equals(CQConnectorUtil.CQCustomConnectServiceName))
			{
				CQCustomConnectData cqCustomConnectData = new CQCustomConnectData();
				// The session entry must already be in the map, which InitHttpClient ensures by
				// storing it before calling here; at that point no login token is stored, so the
				// context carries the basic credentials.
				cqCustomConnectData.setClient(m_SessionHttpClientMap.get(cmsSession).getClient());
				cqCustomConnectData.setHost(m_SessionHttpClientMap.get(cmsSession).getTargetHost());
				cqCustomConnectData.setContext(m_SessionHttpClientMap.get(cmsSession).getContext());
				return service.CustomConnect(cqCustomConnectData);
			}
		}
		CQConnectorUtil.WriteStringToLog("CustomConnect :: CQCustomConnectService not found");
		return false;
    }
    
    /**
     * Logs in with a form post to the login servlet and stores the login-token cookie on the
     * session. It returns true with the token stored on 200 plus a token, and false on 401 or 403.
     * It throws an IOException on 200 without a token or on any other status, so callers can tell
     * retryable failures from rejected credentials. Other exceptions are logged and become false.
     */
    private static boolean GetToken(String cmsSession) throws IOException {
    	boolean status = false;
    	CQConnectorUtil.WriteStringToLog("GetToken :: Start");
    	try {
    		UsernamePasswordCredentials credentials = m_SessionHttpClientMap.get(cmsSession).getUserCredentials();
    		String username = credentials.getUserName();
    		String password = credentials.getPassword();
    		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
    		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
    		
    		// The login request goes through the same client, and so through the same response
    		// interceptor, as every other request; the interceptor recognizes it by its
    		// /j_security_check suffix.
    		String uri = MyHttpClient.encodeQuery(targetHost.toURI() + "/libs/granite/core/content/login.html/j_security_check");
    		HttpPost httpPost = new HttpPost(uri);
    		CQConnectorUtil.WriteStringToLog("GetToken :: HttpPost uri " + uri);
    		// A proxy config set up at init applies to the login post as well.
    		RequestConfig config =  m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if( config != null) {
    			httpPost.setConfig(config);
    		}
    		
    		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
    		nvps.add(new BasicNameValuePair("j_validate", "true"));
    		nvps.add(new BasicNameValuePair("j_username", username));
    		nvps.add(new BasicNameValuePair("j_password", password));
    		// The form fields are URL-encoded as UTF-8, so non-ASCII user names and passwords are
    		// sent intact.
    		httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
    		
    		// No token is stored yet at first login, so this context also sends the basic
    		// credentials preemptively with the login post.
    		HttpResponse response = client.execute(targetHost, httpPost, m_SessionHttpClientMap.get(cmsSession).getContext());

    		int responseCode = response.getStatusLine().getStatusCode();
    		// The body is consumed before the headers are read so the pooled connection is
    		// released on every path, including the throws below; the headers stay available on
    		// the response object.
    		EntityUtils.consume(response.getEntity());
    		CQConnectorUtil.WriteStringToLog("GetToken :: response " + responseCode + " : " + response.getStatusLine().getReasonPhrase());
    		if (responseCode == 200) {
    			CQConnectorUtil.WriteStringToLog("GetToken :: Login successful");
    			String token = null;
    			// Each Set-Cookie header is scanned. For login-token=abc123; Path=/; HttpOnly the
    			// text between the 12-character key and the first semicolon, abc123, is taken. A
    			// cookie with no semicolon is skipped, and when several headers match the last one
    			// wins.
    			Header[] headers = response.getHeaders("Set-Cookie");
    			for (Header header : headers) {
    				String value = header.getValue();
    				final String key = "login-token=";

    				if(value.startsWith(key)) {
    					int endIdx = value.indexOf(';');
    					if(endIdx > 0) {
    						token = value.substring(key.length(), endIdx);
    					}
    				}
    			}

    			// An empty token is treated like a missing one and raised as a retryable
    			// IOException.
    			if (token != null && !token.isEmpty()) {
    				HttpRequestInfo clientInfo = m_SessionHttpClientMap.get(cmsSession);
    				clientInfo.setLoginToken(token);
    				CQConnectorUtil.WriteStringToLog("GetToken :: Token fetching successful");
    				status = true;
    			} else {
    				CQConnectorUtil.WriteStringToLog("GetToken :: Token fetching failed");
    				throw new IOException("Retry the Request");
    			}
    		} else if (responseCode == 401 || responseCode == 403) {
				CQConnectorUtil.WriteStringToLog("GetToken :: Login unauthorized or forbidden. Don't retry.");
				status = false;
			} else {
    			CQConnectorUtil.WriteStringToLog("GetToken :: Login failed. Retry.");
    			throw new IOException("Retry the Request");
    		}
    	} catch (IOException e) {
    		CQConnectorUtil.WriteStackToLog(e);
    		throw e;
    	} catch (Exception e) {
    		CQConnectorUtil.WriteStackToLog(e);
    		return false;
    	} finally {
    		CQConnectorUtil.WriteStringToLog("GetToken :: End");
    	}
    	return status;
    }
    
    /**
     * Response interceptor added only to clients created without single sign-on. On a 401 it logs
     * in again through GetToken so later requests of the session use a fresh token; it does not
     * resend the failed request, whose caller still sees the 401.
     */
    public static class CustomHttpResponseInterceptor implements HttpResponseInterceptor {
    	private final String cmsSession;
        
        public CustomHttpResponseInterceptor(final String cmsSession) {
            this.cmsSession = cmsSession;
        }
    	
    	public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
    		// HttpClientContext.adapt exposes, from the generic context, the request that produced
    		// this response.
    		HttpRequest request = HttpClientContext.adapt(context).getRequest();
    		// The login request is excluded by its path suffix because GetToken runs through this
    		// same client, and a 401 on it would otherwise call GetToken again from inside its own
    		// response handling. An IOException from GetToken propagates out of process and fails
    		// the execute call that received the 401.
    		if(response.getStatusLine().getStatusCode() == 401 && !request.getRequestLine().getUri().endsWith("/j_security_check")) {
    			CQConnectorUtil.WriteStringToLog("CustomHttpResponseInterceptor: Unauthorized. Authentication Failed. Get token again");
    			MyHttpClient.GetToken(this.cmsSession);
    		}
    	}
    }
	/**
	 * Creates and logs in a session and returns true only when the server root JSON can be read
	 * afterwards. The steps run in a fixed order: TLS material from the Windows stores, a
	 * connection pool sized by CQConnectorInterface.MYTHREADS, a client with or without the
	 * re-login interceptor, an optional proxy config, the map entry, login, and finally a probe of
	 * /.0.json. Failures after the client exists call LogoutHttpClient before false is returned.
	 */
	public static boolean InitHttpClient(String cmsSession, String server, String userName, String password, String workspace) {
        try {
        	URL url = new URL(server);
            // Sets a process-wide system property; it is not specific to this session.
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
            KeyStore keyStore = null;
            KeyStore trustStore = null;

            CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating key store");
            // Windows-MY is the current user's personal certificate store and Windows-ROOT the
            // trusted root store, read through the JDK's Windows provider; load(null, null) reads
            // them from the operating system rather than a file, so this path needs a Windows JVM.
            keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null); 
            
            CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating trust store");
            trustStore = KeyStore.getInstance("Windows-ROOT");
            trustStore.load(null, null); 
            
            CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating ssl context");
            // The key material comes with a custom alias chooser, which runs during a TLS
            // handshake when the server asks for a client certificate, not when the context is
            // built.
            final SSLContext sslContext = SSLContexts.custom()
            		.loadKeyMaterial(keyStore, null, new PrivateKeyStrategy() {
            	        // Resolves the client certificate for the session: a non-empty global
            	        // override wins and is cached on the session, otherwise a cached alias is
            	        // reused, otherwise the user picks one in a dialog. The session entry is
            	        // read from the map at handshake time, so it must be stored before the
            	        // first HTTPS request, which the init order ensures.
            	        public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
            	            	HttpRequestInfo clientInfo = m_SessionHttpClientMap.get(cmsSession);
            		            CQConnectorUtil.WriteStringToLog("CQClientCertificateAliasOverride => "+CQConnectorUtil.CQClientCertificateAliasOverride);
            		            if(CQConnectorUtil.CQClientCertificateAliasOverride != null && !CQConnectorUtil.CQClientCertificateAliasOverride.isEmpty())
            					{
            		            	clientInfo.setClientCertificateAlias(CQConnectorUtil.CQClientCertificateAliasOverride);
            		                return CQConnectorUtil.CQClientCertificateAliasOverride;
            		            }
            		    	    String clientCertificateAlias = clientInfo.getClientCertificateAlias();
            		            if(clientCertificateAlias == null || clientCertificateAlias.isEmpty()) {
            		            	ArrayList<String> certificateChoices = new ArrayList<String>();
            		    	    	// For selecting from the dialog
            		    	    	Map<Integer, String> indexAliasMap = new HashMap<Integer, String>();
            		    	    	int index = 0;
            		    	    	// Only aliases with at least one certificate in their chain
            		    	    	// are offered. Display strings combine the alias, the leaf
            		    	    	// certificate's serial number and its start date, and
            		    	    	// indexAliasMap maps each display position back to the bare
            		    	    	// alias.
            		    	    	for (Map.Entry<String, PrivateKeyDetails> entry : aliases.entrySet()) {
            		    	    	   String certInfo = entry.getKey();
            		    	    	   X509Certificate[] certChain = entry.getValue().getCertChain();
            		    	    	   if (certChain.length > 0)
            		    	    	   {
            		    	    		   SimpleDateFormat ft = new SimpleDateFormat("MMM dd, yyyy");
            		    	    		   // toString(16) prints the serial number in lowercase
            		    	    		   // hex, so a serial of 255 is shown as ff; the date
            		    	    		   // appears as, for example, Mar 05, 2021.
            		    	    		   certInfo += "  |  " + ((certChain[0].getSerialNumber().toString(16)) + "  |  " + ft.format(certChain[0].getNotBefore()));
            		    	    		   certificateChoices.add(certInfo);
            		    	    		   indexAliasMap.put(index, entry.getKey());
            		    	    		   index++;
            		    	    	   }
            		    	    	}
            		    	    	CQConnectorUtil.WriteStringToLog("Number of client certificates = "+certificateChoices.size());
            		    	    	// An always-on-top parent frame keeps the modal dialog in
            		    	    	// front of other windows; it is disposed as soon as the dialog
            		    	    	// returns.
            		    	    	JFrame frame = new JFrame();
            		    	    	frame.setAlwaysOnTop(true);

            		    	    	// The first choice is preselected. A cancelled dialog returns
            		    	    	// null, nothing is cached, and the method returns null, so a
            		    	    	// later handshake of the session shows the dialog again.
            		    	    	String selectedCertificate = (String)JOptionPane.showInputDialog(frame, 
            		    	    			null,
            		    	    			"Select Certificate",
            		    	    	                JOptionPane.PLAIN_MESSAGE, 
            		    	    	                null,
            		    	    	                certificateChoices.toArray(), 
            		    	    	                certificateChoices.toArray()[0]);
            		    	    	frame.dispose();
            		    	    	CQConnectorUtil.WriteStringToLog("Selected Certificate = " + selectedCertificate);
            		    	    	if(selectedCertificate != null) {
            		    	    		index = 0;
            		    	    		// The dialog returns one of the String objects it was
            		    	    		// given, which are the same instances held in
            		    	    		// certificateChoices, so the identity comparison finds the
            		    	    		// chosen position.
            		    	    		for (String o: certificateChoices) {
            		    	    			if(selectedCertificate == o) {
            		    	    				break;
            		    	    			}
            		    	    			++index;
            		    	    		}
	            		                // The position is mapped back to the bare alias, which is
	            		                // cached on the session so later handshakes skip the
	            		                // dialog.
	            		                clientCertificateAlias = indexAliasMap.get(index);
	            		                clientInfo.setClientCertificateAlias(clientCertificateAlias);
            		    	    	}
            		            } 
            		            CQConnectorUtil.WriteStringToLog("ClientCertificateAlias => "+clientCertificateAlias);
            		            // Null when the dialog was cancelled.
            		            return clientCertificateAlias;
            		        }
            	    }
            		).loadTrustMaterial(trustStore, null)
            		.build();
            CQConnectorUtil.WriteStringToLog("{InitHttpClient} SSL context created");

            SSLConnectionSocketFactory sslConnectionFactory =
                    new SSLConnectionSocketFactory(sslContext,
                            SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Both schemes are registered: https uses the certificate-aware socket factory with
            // the default host-name verifier, http uses plain sockets.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("https", sslConnectionFactory)
                    .register("http", new PlainConnectionSocketFactory())
                    .build();

            CQConnectorUtil.WriteStringToLog("{InitHttpClient} Registry created");

            // Create a connection manager with custom configuration.
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
            cm.setMaxTotal(CQConnectorInterface.MYTHREADS);
            cm.setDefaultMaxPerRoute(CQConnectorInterface.MYTHREADS);
            CQConnectorUtil.WriteStringToLog("{InitHttpClient} Connection Manager created");
            CloseableHttpClient client = null;
            
            // Single sign-on clients get no re-login interceptor; their requests carry the stored
            // OAuth token cookie through AddOauthHeader instead.
            if(CQConnectorUtil.GetisSingleSignOn()) {
	            client = HttpClients.custom().
	            		setConnectionManager(cm).
	            		setSSLSocketFactory(sslConnectionFactory).
	            		setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER).
	            		build();
            } else {
            	// The interceptor is bound to this session key, so a 401 triggers a new login only
            	// for this session.
            	HttpResponseInterceptor responseInterceptor = new MyHttpClient.CustomHttpResponseInterceptor(cmsSession);
            	client = HttpClients.custom().
	            		setConnectionManager(cm).
	            		setSSLSocketFactory(sslConnectionFactory).
	            		setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER).
	            		addInterceptorLast(responseInterceptor).
	            		build();
            }
            CQConnectorUtil.WriteStringToLog("{InitHttpClient} HTTP Client created");
            // When both flags are on, pool statistics for this client are logged every five
            // seconds, the first time immediately, through the always-on log call.
            if(CQConnectorUtil.GetEnablePerformanceChanges() && CQXmlParser.GetLogConnectionStats()) {
	            ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
	
	            executorService.scheduleAtFixedRate(() -> {
	                PoolStats stats = cm.getTotalStats();
		            CQConnectorUtil.AlwaysWriteStringToLog("Available: " + stats.getAvailable() + " || Leased: " + stats.getLeased()
	                        + " || Pending: " + stats.getPending() + " || Max: " + stats.getMax());
	            }, 0, 5, TimeUnit.SECONDS);
            }

            HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
            CQConnectorUtil.WriteStringToLog("url host  "+url.getHost());
            CQConnectorUtil.WriteStringToLog("url port " +url.getPort());
            CQConnectorUtil.WriteStringToLog("url.getProtocol() "+url.getProtocol());
            
            RequestConfig config = null;
            
		    // A proxy is set only for type http or https, compared ignoring case; any other
		    // non-empty type leaves config null, which every request method checks before calling
		    // setConfig.
		    if (!m_proxyType.isEmpty() )
		    {
		    	
		    	if (m_proxyType.equalsIgnoreCase("http")) {
		    		CQConnectorUtil.WriteStringToLog("proxy type is http" + m_proxyType);
		    		HttpHost proxy = new HttpHost(m_proxyServer, m_proxyPort, "http");
		    		config = RequestConfig.custom().setProxy(proxy).build();
		    		
		    	}
		       	
		    	else if (m_proxyType.equalsIgnoreCase("https")){
		    		CQConnectorUtil.WriteStringToLog("proxy type is https" + m_proxyType);
		    		HttpHost proxy = new HttpHost(m_proxyServer, m_proxyPort, "https");
		       		config = RequestConfig.custom().setProxy(proxy).build();
		    		
		    	}  	
		    		
		    }	
		   
		    // The entry must be in the map before logging in, because CustomConnect, GetToken, the
		    // interceptor and the certificate chooser all read the session from the map.
		    HttpRequestInfo clientInfo = new HttpRequestInfo(client,
                    targetHost,
                    new UsernamePasswordCredentials(userName, password),
                    workspace, config);
            m_SessionHttpClientMap.put(cmsSession, clientInfo);
            
            // Sessions using single sign-on skip the login step entirely.
            if(!CQConnectorUtil.GetisSingleSignOn()) {
            	CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetToken");
            	boolean loginFailed = false;
            	try {
	            	// With custom connect enabled the plug-in runs first and GetToken runs only if
	            	// it succeeded; a false result from either, or any exception including
	            	// GetToken's retry IOException, counts as a failed login.
	            	if(CQConnectorUtil.CQCustomConnect) {
	            		if(!CustomConnect(cmsSession)) {
	            			loginFailed = true;
	            		}
	            	}
            	    if(!loginFailed && !MyHttpClient.GetToken(cmsSession)) {
            	    	loginFailed = true;
            	    }
            	} catch (Exception e) {
            		CQConnectorUtil.WriteStackToLog(e);
            		loginFailed = true;
            	}
            	if(loginFailed) {
            		CQConnectorUtil.WriteStringToLog("InitHttpClient :: Login failed");
            		// Logging out closes the newly built client and removes the entry, so a failed
            		// login leaves nothing in the map for this key.
            		LogoutHttpClient(cmsSession);
            		return false;
            	}
            }


            // A readable /.0.json at the server root confirms the session works; its body is also
            // printed to standard output, and a null result logs out and reports failure.
            String metaData = GetMetaDataInfoAsString(cmsSession, "/.0.json");
            CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetMetaDataInfoAsString " + metaData);
            if (metaData != null) {
                System.out.println(metaData);
            } else {
                LogoutHttpClient(cmsSession);
                return  false;
            }
            
            return true;
            
        } catch (Exception e) {
        	 // Any exception, such as a malformed server URL, a missing Windows store or a TLS
        	 // setup error, logs out whatever entry exists for the key and falls through to false.
        	 CQConnectorUtil.WriteStackToLog(e);
        	 LogoutHttpClient(cmsSession);
        }

        return false;
    }

	/**
	 * Reports whether Gson parses the text to something other than a bare string. {"a":1} gives a
	 * map and 12 a Double, so both are true; "x" in quotes, or an unquoted word that lenient
	 * parsing reads as a string, is false. Empty or null input makes fromJson return null,
	 * getClass then throws NullPointerException, and the result is false.
	 */
	public static boolean isJson( String Json ){
	    Gson gson = new Gson();
	    try {
	        gson.fromJson( Json, Object.class );
	        // The text is parsed twice: once as a syntax check and again to obtain the parsed
	        // value's class.
	        Object jsonObjType = gson.fromJson( Json, Object.class ).getClass();
	        if( !jsonObjType.equals( String.class ) ) {
	            return true; // It is Json
	        } else {
	            return false;  // It is String
	        }
	    } catch ( JsonSyntaxException | NullPointerException ex ) {
	        return false; // It is String (or empty)
	    }
	}
	/**
	 * Strips the prefix once when it is present: removePrefix("/content/dam/a", "/content") gives
	 * "/dam/a". Null arguments or a non-matching prefix return s unchanged.
	 */
	public static String removePrefix(String s, String prefix)
	{
	    if (s != null && prefix != null && s.startsWith(prefix)) {
	      return s.substring(prefix.length());
	    }
	    return s;
	}

	/**
	 * Strips the suffix once when it is present: removeSuffix("a.xml.json", ".json") gives
	 * "a.xml". Null arguments or a non-matching suffix return s unchanged.
	 */
	public static String removeSuffix(String s, String suffix)
	{
	    if (s != null && suffix != null && s.endsWith(suffix)) {
	      return s.substring(0, s.length() - suffix.length());
	    }
	    return s;
	}

	
	/**
	 * Reads a login token from a semicolon-separated list of name=value pairs and stores the
	 * result as the global OAuth details. The first pair whose name matches is used. With no
	 * match, a CustomPair with a null token is still stored and returned. Empty input returns
	 * null, and null input throws inside the try and also returns null.
	 */
	public static CustomPair parseTokenForOauth(String password) {
		try {
			if (!password.isEmpty()) {
				CustomPair cp = new CustomPair();
				String[] jsonresultso = password.split(";");

				boolean isFound = false;
				String currentVal = "";
				for (int i = 0; i < jsonresultso.length; i++) {
					currentVal = jsonresultso[i];

					String[] jsonresults = currentVal.split("=");
					// Only parts that split into exactly two pieces with a non-empty value count:
					// x=1 qualifies, x= splits into one piece and a value containing another
					// equals sign splits into three, so both are skipped.
					if (jsonresults.length > 0 && jsonresults.length == 2 && !jsonresults[1].isEmpty()) {
						CQConnectorUtil.WriteStringToLog("key in oauth map  " + jsonresults[0]);
						CQConnectorUtil.WriteStringToLog("value for key in oauth map  <hidden>");
						// The expected name is the value mapped to login-token in
						// CQConnectorInterface.OauthVariables, compared ignoring case; if it maps
						// to login-token, then a=1;login-token=t1 yields t1.
						if (jsonresults[0].equalsIgnoreCase(CQConnectorInterface.OauthVariables.get("login-token"))) {
							cp.token = jsonresults[1];
							isFound = true;
							break;
						}
					}
				}
				// Stored globally even when no matching pair was found, replacing any earlier
				// OAuth details.
				CQConnectorUtil.SetOauthDetails(cp);

				return cp;
			} else
				return null;
		} catch (Exception e) {

			CQConnectorUtil.WriteStackToLog(e);
			return null;
		}
	}

	
	/**
	 * Derives the access token from password and stores it with the user name as the global OAuth
	 * details. The semicolon-separated parts are scanned for the first non-empty one containing
	 * jsonResult; if none does, the last part is examined anyway. For a;jsonResult=key=t9 the
	 * token is t9, while a plain t9 is used whole. A null password throws inside the try and
	 * returns null.
	 */
	public static CustomPair getAccessTokenFromCode(String cmsSession, String server, String userName, String password,
			String workspace) {
		try {
			String currentVal = "";
			String[] jsonresultso = password.split(";");

			boolean isFound = false;
			for (int i = 0; i < jsonresultso.length; i++) {
				currentVal = jsonresultso[i];
				// Empty parts are skipped, but when nothing matches the variable still holds the
				// last part, which is tested below like any other.
				if (!currentVal.isEmpty()) {
					isFound = false;
					if (currentVal.indexOf("jsonResult") != -1) {
						isFound = true;
						break;
					}
				}
			}

			// Expected form: jsonResult=<key>=<token>
			String[] jsonresults = currentVal.split("=");

			// A part is used only when it splits into exactly three pieces with jsonResult first;
			// a token containing an equals sign splits into more pieces, so the whole password
			// becomes the token instead.
			if (jsonresults.length > 0 && jsonresults.length == 3 && !jsonresults[2].isEmpty()
					&& jsonresults[0].equalsIgnoreCase("jsonResult")) {
				password = jsonresults[2];
			}

			CustomPair cp = new CustomPair();
			cp.token = password;
			cp.username = userName;
			CQConnectorUtil.SetOauthDetails(cp);
			return cp;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			return null;
		}
	}

	public static String createURLOauth(CustomPair cp) {
		String port = cp.port;
		StringBuilder result = new StringBuilder();
		result.append(cp.protocol);
		result.append("://").append(cp.host);
		if (((cp.protocol.equals("http") && !port.equals("80")) || (cp.protocol.equals("https") && !port.equals("443")))
				&& !port.isEmpty())
			result.append(':').append(port);

		return result.toString();
	}

	/**
	 * Creates a session authenticated by an OAuth token rather than a form login. The token is
	 * derived from password by getAccessTokenFromCode and becomes the password of the stored
	 * credentials; no login request is sent and no re-login interceptor is added. As in
	 * InitHttpClient, success means the server root JSON could be read, otherwise the session is
	 * logged out and false is returned.
	 */
	public static boolean InitHttpClientOauth(String cmsSession, String server, String userName, String password,
			String workspace) {

		try {
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
			CustomPair cp = MyHttpClient.getAccessTokenFromCode(cmsSession, server, userName, password, workspace);
			CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating key store");
			KeyStore keyStore = KeyStore.getInstance("Windows-MY");
			keyStore.load(null, null);

			CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating trust store");
			KeyStore trustStore = KeyStore.getInstance("Windows-ROOT");
			trustStore.load(null, null);

			CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating ssl context");
			SSLContext sslContext = SSLContexts.custom()
					.loadKeyMaterial(keyStore, null, new PrivateKeyStrategy() {
						@Override
						public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
							HttpRequestInfo clientInfo = m_SessionHttpClientMap.get(cmsSession);

							CQConnectorUtil.WriteStringToLog(
									"CQClientCertificateAliasOverride => " + CQConnectorUtil.CQClientCertificateAliasOverride);
							if (!(CQConnectorUtil.CQClientCertificateAliasOverride == null
									|| CQConnectorUtil.CQClientCertificateAliasOverride.isEmpty())) {
								clientInfo.setClientCertificateAlias(CQConnectorUtil.CQClientCertificateAliasOverride);
								return CQConnectorUtil.CQClientCertificateAliasOverride;
							}

							// If no client certificate has been chosen for this session yet,
							// let the user pick one from the available aliases.
							String clientCertificateAlias = clientInfo.getClientCertificateAlias();

							if (clientCertificateAlias == null || clientCertificateAlias.isEmpty()) {
								ArrayList<String> certificateChoices = new ArrayList<String>();
								Map<Integer, String> indexAliasMap = new HashMap<Integer, String>();

								int index = 0;
								for (Map.Entry<String, PrivateKeyDetails> entry : aliases.entrySet()) {
									// Here, we iterate thru the certificates and store the alias and combine
									// required details for display purposes
									String certInfo = entry.getKey();

									X509Certificate[] certChain = entry.getValue().getCertChain();
									if (certChain.length > 0) {
										SimpleDateFormat ft = new SimpleDateFormat("MMM dd, yyyy"); // formatting
																									// the
																									// date
										certInfo += "  |  " + certChain[0].getSerialNumber().toString(16) // getting
																											// the
																											// Serial
																											// number
																											// in
																											// hexa
												+ "  |  " + ft.format(certChain[0].getNotBefore()); // formatting the
																									// Not before
																									// date
										certificateChoices.add(certInfo);
										indexAliasMap.put(index, entry.getKey());
										index++;
									}
								}

								CQConnectorUtil.WriteStringToLog("Number of client certificates = " + certificateChoices.size());

								JFrame frame = new JFrame();
								frame.setAlwaysOnTop(true);

								String selectedCertificate = (String) JOptionPane.showInputDialog(frame, null,
										"Select Certificate", JOptionPane.PLAIN_MESSAGE, null,
										certificateChoices.toArray(), certificateChoices.toArray()[0]);
								frame.dispose();

								CQConnectorUtil.WriteStringToLog("Selected Certificate = " + selectedCertificate);

								if (selectedCertificate != null) {
									index = 0;
									// Here, we iterate thru the certificates and find the index matching
									// the display string
									for (String o : certificateChoices) {
										// Identity comparison works because the dialog returns one
										// of the same String instances stored in
										// certificateChoices.
										if (selectedCertificate == o) {
											break;
										}
										index++;
									}

									clientCertificateAlias = indexAliasMap.get(index);
									clientInfo.setClientCertificateAlias(clientCertificateAlias);
								}

							}
							// Unless we intercepted and alias value was null, this
							// will return the earlier selection or the one the user
							// selected
							CQConnectorUtil.WriteStringToLog("ClientCertificateAlias => " + clientCertificateAlias);
							return clientCertificateAlias;
						}
					}).loadTrustMaterial(trustStore, null).build();
			CQConnectorUtil.WriteStringToLog("{InitHttpClient} SSL context created");

			SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("https", sslConnectionFactory).register("http", new PlainConnectionSocketFactory())
					.build();

			CQConnectorUtil.WriteStringToLog("{InitHttpClient} Registry created");
			// Pool limits match InitHttpClient: CQConnectorInterface.MYTHREADS connections in
			// total and per route.
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
			cm.setMaxTotal(CQConnectorInterface.MYTHREADS);
			cm.setDefaultMaxPerRoute(CQConnectorInterface.MYTHREADS);
			// Only the connection manager is given to the builder, so TLS goes through the socket
			// factories registered in the pool and no response interceptor is added.
			CloseableHttpClient client = HttpClients.custom().setConnectionManager(cm).build();

			if (CQConnectorUtil.GetEnablePerformanceChanges() && CQXmlParser.GetLogConnectionStats()) {
				ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
				executorService.scheduleAtFixedRate(() -> {
					PoolStats stats = cm.getTotalStats();
					CQConnectorUtil.AlwaysWriteStringToLog("Available: " + stats.getAvailable() + " || Leased: "
							+ stats.getLeased() + " || Pending: " + stats.getPending() + " || Max: " + stats.getMax());
				}, 0, 5, TimeUnit.SECONDS);
			}
			// The derived token replaces the password, and a null user name becomes an empty
			// string before the credentials are built.
			password = cp.token;
			if (userName == null)
				userName = "";
			URL url = new URL(server);
			// As in InitHttpClient, a URL without a port gives -1 and requests go to the scheme's
			// default port.
			HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			CQConnectorUtil.WriteStringToLog("url host  " + url.getHost());
			CQConnectorUtil.WriteStringToLog("url port " + url.getPort());
			CQConnectorUtil.WriteStringToLog("url.getProtocol() " + url.getProtocol());

			RequestConfig config = null;
			// Proxy selection matches InitHttpClient: http or https ignoring case, otherwise no
			// proxy config.
			if (!m_proxyType.isEmpty()) {
				if (m_proxyType.equalsIgnoreCase("http")) {
					CQConnectorUtil.WriteStringToLog("proxy type is http" + m_proxyType);
					HttpHost proxy = new HttpHost(m_proxyServer, m_proxyPort, "http");
					config = RequestConfig.custom().setProxy(proxy).build();
				}
				else if (m_proxyType.equalsIgnoreCase("https")) {
					CQConnectorUtil.WriteStringToLog("proxy type is https" + m_proxyType);
					HttpHost proxy = new HttpHost(m_proxyServer, m_proxyPort, "https");
					config = RequestConfig.custom().setProxy(proxy).build();
				}
			}
			if (cp == null) {
				CQConnectorUtil.AlwaysWriteStringToLog("No token for auth");
				return false;
			}
			HttpRequestInfo clientInfo = new HttpRequestInfo(client, targetHost,
					new UsernamePasswordCredentials(userName, cp.token), workspace, config);

			m_SessionHttpClientMap.put(cmsSession, clientInfo);

			// The root probe is the only check that the token is accepted; a null result falls
			// through to LogoutHttpClient.
			String metaData = GetMetaDataInfoAsString(cmsSession, "/.0.json");
			CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetMetaDataInfoAsString " + metaData);

			if (metaData != null) {
				System.out.println(metaData);
				return true;
			}

			// Reached only when the probe returned null; the exception path logs out separately
			// below.
			LogoutHttpClient(cmsSession);

		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			LogoutHttpClient(cmsSession);
		}

		return false;
	}

	/**
	 * Closes the session's client, which shuts down its connection pool, then removes the entry.
	 * For an unknown key the lookup returns null and the resulting exception is only logged; if
	 * closing throws, the entry stays in the map.
	 */
	public static void LogoutHttpClient(String cmsSession) {
		try {
			MyHttpClient.HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
			httpRequestInfo.client.close();
			m_SessionHttpClientMap.remove(cmsSession);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}

	/**
	 * Returns the user name held in the session's credentials, the empty string for an OAuth
	 * session created with a null user name; an unknown session is logged and yields null.
	 */
	public static String GetUserID(String cmsSession) {
		try {
			CQConnectorUtil.WriteStringToLog("{GetUserID} cmsSession" + (cmsSession));
			CQConnectorUtil.WriteStringToLog(
					"{GetUserID} return value" + (m_SessionHttpClientMap.get(cmsSession).getUserCredentials().getUserName()));
			return m_SessionHttpClientMap.get(cmsSession).getUserCredentials().getUserName();
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			return null;
		}
	}

	/**
	 * Downloads nodeuri into fileName and returns true only for a status from 200 through 399 that
	 * carries a body. The body is streamed straight to disk by WriteToFile; every other path
	 * consumes the body and returns false.
	 */
	public static boolean GetNodeContent(String cmsSession, String nodeuri, String fileName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE: " + fileName, nodeuri);
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String uri = encodeQuery(targetHost.toURI() + nodeuri);
			// After encoding, each literal plus becomes %2b so the server does not read it as a
			// space: /content/dam/a+b.pdf becomes /content/dam/a%2bb.pdf. Most request methods
			// below apply the same replacement.
			HttpGet httpget = new HttpGet(uri.replaceAll("\\+", "%2b"));
			CQConnectorUtil.WriteStringToLog("GetNodeContent ::HttpGet uri " + uri);
			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				httpget.setConfig(config);
			}

			AddOauthHeader(httpget, false);
			HttpResponse response = client.execute(targetHost, httpget,
					m_SessionHttpClientMap.get(cmsSession).getContext());
			try {
				// Reading the reason phrase is wrapped on its own, so a failure while logging it
				// does not abort the download.
				CQConnectorUtil.WriteStringToLog("GetNodeContent :: response " + response.getStatusLine().getReasonPhrase());

			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e, nodeuri);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			// Any status from 200 through 399 counts as success; the other request methods use the
			// same range.
			if (responseStatus >= 200 && responseStatus < 400) {
				CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE response is GOOD = " + responseStatus, nodeuri);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// WriteToFile closes the content stream in its finally block, whether or not
					// the copy succeeds.
					WriteToFile(entity.getContent(), fileName);
					EntityUtils.consume(entity);
					CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE written to file PASS", nodeuri);
					// new Exception().getStackTrace()[0] is the current frame, so the timing entry
					// is labelled with this method's name.
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return true;
				} else {
					CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE written to file FAIL", nodeuri);
				}
			}
			CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE response is BAD = " + responseStatus, nodeuri);
			// Consumed on failure too, so the pooled connection is released.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
		}
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return false;
	}

	/**
	 * Like GetNodeContent, but the target is the TEMP environment directory joined to fileName
	 * with a backslash, and that path is returned, or null on a bad status, a missing body or an
	 * error. With TEMP set to C:\Temp and fileName a.json the result is C:\Temp\a.json.
	 */
	public static String GetMetaDataInfo(String cmsSession, String nodeuri, String fileName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("Trying to get metadata", nodeuri);
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String uri = encodeQuery(targetHost.toURI() + nodeuri);

			HttpGet httpget = new HttpGet(uri.replaceAll("\\+", "%2b"));
			CQConnectorUtil.WriteStringToLog("HttpGet GetMetaDataInfo :: uri " + uri);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				httpget.setConfig(config);
			}

			AddOauthHeader(httpget, false);

			HttpResponse response = client.execute(targetHost, httpget,
					m_SessionHttpClientMap.get(cmsSession).getContext());

			try {
				CQConnectorUtil.WriteStringToLog("GetMetadataInfo:: response " + response.getStatusLine().getReasonPhrase());

			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e, nodeuri);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			CQConnectorUtil.WriteStringToLog("Response status is: " + responseStatus, nodeuri);
			if (responseStatus >= 200 && responseStatus < 400) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String tempFile = System.getenv("TEMP") + "\\" + fileName;
					WriteToFile(entity.getContent(), tempFile);
					EntityUtils.consume(entity);
					CQConnectorUtil.WriteStringToLog("Response is OK", nodeuri);
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return tempFile;
				}
			}

			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}
	
	/**
	 * Looks the user up in the authorizables JSON filtered by username and returns the home value
	 * of the first authorizable that has principal, type and home keys; null when none matches or
	 * on any failure. The username is appended to the query raw and encoded afterwards by
	 * encodeQuery.
	 */
	public static String GetPreferenceNodePath(String cmsSession, String username)
	{
		String nodeuri = "/bin/security/authorizables.json?filter=" + username;
		String prefNode = null;

		try {
			CQConnectorUtil.WriteStringToLog("Trying to get user preference node", nodeuri);
			String result = GetMetaDataInfoAsString(cmsSession, nodeuri);
			
			JSONParser jsonParser = new JSONParser();
			// A null result from a failed GET makes parse throw, which is logged and gives null.
			Object object = jsonParser.parse(result);
			JSONObject jsonObject = (JSONObject) object;
			if (jsonObject.containsKey("authorizables")) {
				Object auths = jsonObject.get("authorizables");
				if (auths instanceof JSONArray) {
					JSONArray array = (JSONArray) auths;

					for (int k = 0; k < array.size(); k++) {
						if (array.get(k) instanceof JSONObject) {
							Object obj = array.get(k);

							if (((JSONObject) obj).containsKey("principal") && ((JSONObject) obj).containsKey("type")
									&& ((JSONObject) obj).containsKey("home")) {
								Object home = ((JSONObject) obj).get("home");
								
								prefNode = home.toString();
								return prefNode;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
		}
		CQConnectorUtil.WriteStringToLog("!!! GetPreferenceNodePath :: Response is BAD !!!", nodeuri);
		return null;
	}
	

	
	
	/**
	 * Returns the body of a GET on nodeuri as a UTF-8 string, or null for a status outside 200
	 * through 399, a missing body or an error. A NoSuchElementException is retried once with retry
	 * false, so at most two requests are made; other exceptions are not retried.
	 */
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
					// The whole body is read into memory as UTF-8 before the connection is
					// released.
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
				// The recursive call passes false, so a second NoSuchElementException ends in
				// null.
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
	
	/**
	 * Sends DELETE for the path produced by CQConnectorUtil.ConvertToMACApiAssetsUri(nodeuri) and
	 * returns true for a status from 200 through 399; the converted path replaces nodeuri, so
	 * later log lines show the converted form.
	 */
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
	    	
			// A success body is consumed before returning so the connection goes back to the pool.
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
	
	/**
	 * Default entry point, allowing one retry on NoSuchElementException.
	 */
	public static String GetMetaDataInfoAsString( String cmsSession, String nodeuri)
	{
		return (GetMetaDataInfoAsString(cmsSession, nodeuri, true));
	}
	
	/**
	 * Tests existence by reading one level of JSON: /content/dam/a is requested as
	 * /content/dam/a.1.json, and any non-null body counts as existing.
	 */
	public static boolean PathExists(String session, String path)
	{
		return( GetMetaDataInfoAsString(session, path + ".1.json") != null );
	}
	
	/**
	 * Returns the body of path + .0.json, or null on any failure.
	 */
	public static String GetNodeVersionLabels(String session, String path)
	{
		return(GetMetaDataInfoAsString(session, path + ".0.json"));
	}
	
	

	/**
	 * Posts versionLabels as the raw request body to uri and returns true for a status from 200
	 * through 399; every failure is logged and returns false.
	 */
	public static boolean SetNodeVersionLabels(String cmsSession, String uri, String versionLabels)
	{
		try
		{
	    	HttpClient httpclient = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	
	    	String requestUri = encodeQuery(targetHost.toURI() + uri);
	    	// Plus signs become %2b after encoding, as in the GET methods.
	    	HttpPost httppost = new HttpPost(requestUri.replaceAll("\\+", "%2b"));
	    	
	    	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost uri "+ uri);
	    	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost sEntity "+ versionLabels);
	    	
	    	// StringEntity with a charset labels the body text/plain with UTF-8.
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
	
	/**
	 * Posts one form field named by versionLabel with baseVersion as its value, so versionLabel v1
	 * and baseVersion 1.3 give the body v1=1.3. This overload, unlike the three-argument one, does
	 * not replace plus signs in the URL.
	 */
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
        	// The label is the field name and the base version its value, URL-encoded as UTF-8.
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
	
	/**
	 * Default entry point, allowing one retry on NoSuchElementException.
	 */
	public static boolean SetFMDependencyProperty(String session, String path, String []dependents)
	{
		return(SetFMDependencyProperty( session,  path,  dependents, true));
	}
	
	// Runs the post that sets the dependencies.
	public static boolean SetFMDependencyProperty(String session, String path, String []dependents, boolean retry)
	{
		// Posts the dependents of path as a UTF-8 form and returns true for a status from 200
		// through 399; a NoSuchElementException is retried once with retry false.
		try
		{
			HttpClient httpclient = m_SessionHttpClientMap.get(session).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + path  );
	    	HttpPost httppost =  new HttpPost(uri);
	    	
	    	AddOauthHeader(httppost, false);

	    	CQConnectorUtil.WriteStringToLog("{SetFMDependencyProperty} HttpPost uri "+ uri);
	    	
	    	// The body starts with _charset_=utf-8 followed by one
	    	// CQConnectorInterface.FM_DEPENDENTS pair per dependent, so two dependents give three
	    	// pairs in all.
	    	List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	    	// With no dependents, or a null array, a single FM_DEPENDENTS pair with a null value
	    	// is sent; URLEncodedUtils writes such a pair as the bare name without an equals sign.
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
			// The retry passes false, so a second NoSuchElementException falls through to the
			// failure log and false.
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

	/**
	 * Default entry point, allowing one retry on NoSuchElementException.
	 */
	public static boolean UpdateMixinProperties(String session, String path)
	{
		return( UpdateMixinProperties(session, path, true));
	}
	
	/**
	 * Posts repeated ./jcr:mixinTypes fields to path and returns true for a status from 200
	 * through 399. mix:lockable and mix:versionable are always sent; a NoSuchElementException is
	 * retried once.
	 */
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
			// mix:referenceable is added only when CQConnectorUtil.IsSessionUUID is true for the
			// session.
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
		// Default entry point, allowing one retry on NoSuchElementException.
		return( CreateFolder(session, parent, folder, isDAM, true));
	}
	
	/**
	 * Creates parent/folder with a form post of type properties and returns true for a status from
	 * 200 through 399. For parent /content/dam and folder docs the post goes to /content/dam/docs.
	 */
	public static boolean CreateFolder(String session, String parent, String folder, boolean isDAM, boolean retry)
	{
		try
		{
			HttpClient httpclient = m_SessionHttpClientMap.get(session).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();
	    			
			// Parent and folder are joined with a slash before encoding; the folder name travels
			// only in the URL, not in the form.
			String uri = encodeQuery(targetHost.toURI() + parent + "/" + folder  );
	    	HttpPost httppost = new  HttpPost(uri);
	    	
	    	AddOauthHeader(httppost, false);
	    	
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
			if( isDAM )
			{
				// A DAM folder gets CQConnectorInterface.SLING_ORDERED_FOLDER as its primary type
				// plus a jcr:content child of NT_UNSTRUCTURED; any other folder gets NT_FOLDER
				// only.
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
				// The retry passes false, so a second NoSuchElementException ends in false.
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
		// The package probe runs before any branch is chosen, and IsCustomPackageInstalled may
		// answer from CQConnectorInterface's cache without a request.
		boolean isInstalled = IsCustomPackageInstalled(cmsSession);
		// Branches are tested in order. Package plus checkin goes to PutNodeContentAEM with
		// comment and label. Otherwise a session for which CQConnectorUtil.IsSessionCloud is true
		// goes to PutNodeContentCloud whatever the type. Otherwise package plus upload tries the
		// package upload servlet. Everything else goes to PutNodeContentAsset.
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
			// The four-argument overload is selected by the boolean argument; it does not re-enter
			// this dispatcher.
			boolean status = PutNodeContent(
			cmsSession,
			uri,
			fileName,
			true);
			
			// The assets endpoint is tried only when the upload servlet failed and the file name
			// has no Unicode characters; that fallback always creates a new file with POST.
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
			// Without the package, type upload means a new file sent by POST as a multipart form,
			// and any other type replaces existing content with a PUT of the raw bytes.
			return (PutNodeContentAsset(
					cmsSession,
				uri,
				fileName,
				true,
				type.equals("upload")));
		}
	}	
	

    

    /**
     * Uploads filePath through the package upload servlet at FMDITA_API_ASSETS_UPLOAD_URI as a
     * multipart form and returns true for a status from 200 through 399. The folder is uri up to
     * its last slash, so /content/dam/docs/a.xml goes to folder /content/dam/docs; a uri with no
     * slash makes substring throw, which is logged and returns false.
     */
    public static boolean PutNodeContent ( String cmsSession, String uri, String filePath, boolean retry) {
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    // Only the leaf name of the local path is sent as the file name.
	    String filename = CQConnectorUtil.GetLeafFileOrFolderName(filePath);
	    String folderName = uri.substring(0, uri.lastIndexOf("/"));
	    // The target URL is the fixed servlet; the node's location travels only in the folder
	    // part.
	    String uriAssets = encodeQuery(targetHost.toURI() + CQConnectorUtil.FMDITA_API_ASSETS_UPLOAD_URI);
	    String uriUpload = uriAssets.replaceAll("\\+", "%2b");
	    HttpPost httppost = new HttpPost(uriUpload);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost uri " + uri);
	    File file = new File(filePath);
	    
	    // A missing local file fails before any request is sent and is not retried.
	    if( !file.exists()) {
		CQConnectorUtil.WriteStringToLog("!!! Put Content: File not exist !!!", file.getPath());
		return false;
	    }
	    
	    // Text parts are sent as UTF-8 so non-ASCII names keep their characters; the file goes as
	    // application/octet-stream named by its leaf.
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
			// The success body is printed to standard output before the entity is consumed.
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
		// The retry passes false, so a second NoSuchElementException ends in false.
		return PutNodeContent(cmsSession, uri, filePath, false);
	    }
	}
	catch(Exception e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	}
	CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
	return false;
    }
    
    /**
     * Sends filePath to the path produced by CQConnectorUtil.ConvertToMACApiAssetsUri(uri) and
     * returns true for a status from 200 through 399. A new file goes as POST with a multipart
     * form of fileName and file parts; an existing one goes as PUT. A NoSuchElementException is
     * retried once in the same mode.
     */
    public static boolean PutNodeContentAsset ( String cmsSession, String uri, String filePath, boolean retry, boolean newFileUpload) {
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    String filename = CQConnectorUtil.GetLeafFileOrFolderName(filePath);
	    String macApiAssetsUri = CQConnectorUtil.ConvertToMACApiAssetsUri(uri);
	    String uriAssets = encodeQuery(targetHost.toURI() + macApiAssetsUri);
	    String uriUpload = uriAssets.replaceAll("\\+", "%2b");
	    HttpEntityEnclosingRequestBase request;
		// newFileUpload selects both the HTTP method here and the body shape below.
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
		// A PUT sends the raw file bytes as application/octet-stream with no form wrapping.
		entity = new FileEntity(file, ContentType.create("application/octet-stream"));
	    }
	    request.setEntity(entity);
	    CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost entity " + filePath);
	    AddOauthHeader(request, false);
	    RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    if (config != null) {
		request.setConfig(config);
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
			request.expectContinue();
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
		// The retry keeps newFileUpload so the second attempt uses the same method and body shape.
		return PutNodeContentAsset(cmsSession, uri, filePath, false,newFileUpload);
	    }
	}
	catch(Exception e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	}

	CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
	return false;
    }
    
    /**
     * Uploads one file with the direct binary upload client library to the parent folder of uri,
     * and returns true only when the single file result reports no errors. The library is not
     * given this session's client or context, so authentication is passed to it as an explicit
     * Cookie header; any exception, including a missing result, returns false.
     */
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
		// A one-element upload list holding the leaf name and the full local path.
		UploadFile uploadFile = new UploadFile.Builder().setFileName(filename).setFilePath(filePath).build();
		
		uploadFiles.add(uploadFile);

		String encodedUri = encodeQuery(targetHost.toURI() + uri).replaceAll("\\+","%2b");
		String folderUri = CQConnectorUtil.GetParentUrl(encodedUri, true);
		String uriUpload = folderUri.replaceAll("\\+", "%2b");
		CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} Upload uri " + uriUpload);


		Map<String,String> headers = new HashMap<String, String>();
		// The cookie is chosen per call: under single sign-on the global OAuth token, otherwise
		// this session's token stored by GetToken.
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

		// A new upload service is created for every call.
		AemUploadServiceImpl aemUploadService = new AemUploadServiceImpl();
		CQConnectorUtil.WriteStringToLog("{PutNodeContentCloud} AemuploadService created");


		CompletableFuture<UploadResult> uploadResultCompletableFuture = aemUploadService.uploadFiles(uploadOptions);
		CQConnectorUtil.AlwaysWriteStringToLog("Sent upload request for filepath => " + filePath);
		// join blocks until the upload finishes; a failed future throws CompletionException, which
		// the catch turns into false. Only the first file result is read, matching the single file
		// queued above.
		FileUploadResult fileUploadResult = uploadResultCompletableFuture.join().getFileUploadResults().get(0);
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
    

    /**
     * Asks the reference listener to convert uuidPath to an absolute path, sending the parameters
     * in the query string of a POST with no body, and returns the value stored under uuidPath in
     * the JSON reply. A bad status or an error leaves the empty string. The session lookup happens
     * before the try, so an unknown session throws NullPointerException to the caller.
     */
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
	    // Parameters are URL-encoded as UTF-8 and appended after the encoded base, so encodeQuery
	    // is not applied to them.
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
 			    // A reply without the uuidPath key makes the result null rather than the empty
 			    // string; a non-string value throws and leaves the empty string.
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
    /**
     * Checks a local file in through the reference listener with operation postdita, createrev
     * true and movelabels true, plus the comment, label and target path as UTF-8 text parts and
     * the file bytes. Returns true for a status from 200 through 399; a NoSuchElementException is
     * retried once with retry false.
     */
    public static boolean PutNodeContentAEM (String cmsSession, String uri, String fileName, boolean retry, String comment, String label) {
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    
	    String requestUri = encodeQuery(targetHost.toURI() + "/bin/referencelistener");
	    HttpPost post = new HttpPost(requestUri.replaceAll("\\+", "%2b"));
	    AddOauthHeader(post, false);	   
	    CQConnectorUtil.WriteStringToLog("{PutNodeContentAEM} HttpPost uri " + uri);
	    File file = new File(fileName);
	    
	    if( !file.exists()) {
		CQConnectorUtil.WriteStringToLog("!!! [AEM]Put Content: File not exist !!!", file.getPath());
		return false;
	    }
	    
	    // A null comment is sent as an empty text part.
	    if (comment == null || comment.isEmpty()) {
		comment = "";
	    }
	    
	    CQConnectorUtil.WriteStringToLog("[AEM] uri: " + requestUri); 
	    FileBody bin = new FileBody(file);
	    
	    
	    // Each text part is UTF-8; the file part is named file and carries the local path as its
	    // file name.
	    HttpEntity entity = MultipartEntityBuilder
			.create()
			.addPart("comment", new StringBody(comment,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("label", new StringBody(label,
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("movelabels", new StringBody("true",
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("operation", new StringBody("postdita",
			ContentType.MULTIPART_FORM_DATA
			.withCharset("UTF-8")))
			.addPart("createrev", new StringBody("true",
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
		// The retry passes false and keeps the same comment and label.
		return PutNodeContentAEM(cmsSession, uri, fileName, false, comment, label);
	    }
	}
	catch(Exception e) {
	    CQConnectorUtil.WriteStackToLog(e, uri);
	}
	CQConnectorUtil.WriteStringToLog("!!![AEM] Put Content Failed: Response is BAD !!!", uri);
	return false;
    }
    /**
     * PUTs the contents of jsonFileName to nodeName and returns true for a status from 200 through
     * 399. Exceptions, including a missing file, print their message to standard output instead of
     * the log and leave the result false.
     */
    public static boolean PutMetadataInfo (String cmsSession, String nodeName, String jsonFileName) {
	boolean isSuccess = false;
	try {
	    HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    String uri = encodeQuery(targetHost.toURI() + nodeName);
	    HttpPut httpput = new HttpPut(uri.replaceAll("\\+", "%2b"));
	    AddOauthHeader(httpput, false);	   
	    File file = new File(jsonFileName);
	    // FileEntity without a content type; the file is streamed while the request is sent.
	    FileEntity fileEntity = new FileEntity(file);
	    CQConnectorUtil.WriteStringToLog("{PutMetadataInfo} HttpPost uri " + uri);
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
    /**
     * Copies instream into fileName, replacing any existing file and creating missing parent
     * directories first. The input stream is closed in every case, the output stream whenever it
     * was opened, and any failure is printed and rethrown.
     */
    public static void WriteToFile (InputStream instream, String fileName) throws IOException {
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
		// An existing file is deleted; opening the FileOutputStream below creates it again empty.
		outFile.delete();
	    }
	    OutputStream out = new FileOutputStream(outFile);
	    try {
		// copyLarge counts bytes in a long and streams in chunks, so files over 2 GB copy fully
		// without being held in memory.
		IOUtils.copyLarge(instream, out);
	    }
	    finally {
		out.flush();
		out.close();
	    }
	}
	catch (Exception e) {
	    System.out.println(e.getMessage());
	    throw e;
	}
	finally {
	    // The caller's stream is closed even when creating or writing the file fails.
	    instream.close();
	}
    }
    /**
     * Reads the stream line by line with the platform default charset and appends a newline after
     * each line, so a\r\nb becomes a\nb followed by a newline. A read failure prints the message
     * and returns null; the stream is closed only after a full read.
     */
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

	/**
	 * A request type sent as POST that carries a fixed header set, including a form-urlencoded
	 * UTF-8 Content-Type, and under single sign-on the login-token cookie, all added when the
	 * object is built.
	 */
	private static class LabelMethod extends HttpEntityEnclosingRequestBase {
	    public LabelMethod(URI uri) {
	        super();
	        setURI(uri);
			addHeader("Accept-Language", "en");
			addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			addHeader("Accept", "*/*");
			addHeader("Connection", "keep-alive");

			// The cookie is fixed at construction, so a token stored later is not seen by an
			// existing instance.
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
		// Asks the version-control servlet to apply label to nodeName with a UTF-8 form post and
		// returns true for a status from 200 through 399. The body is consumed before the status
		// test, so the connection is released on both outcomes.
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
		// Nothing to record when both label and comment are null or empty, so success is reported
		// without a request.
		if ((versionLabel == null || versionLabel.isEmpty()) && (checkinComment == null || checkinComment.isEmpty()))
		{
			return true;
		}

		CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL: ", nodeName);

		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String uri = encodeQuery(targetHost.toURI() + "/content/dam.version.html");
			CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelWebdav} HttpPost uri " + uri);
			// The target is always the version endpoint; the node goes in the path field, and
			// comment and label are added only when non-empty. For label r1 and no comment the
			// fields are _charset_, cmd=createVersion, path and label.
			LabelMethod labelMethod = new LabelMethod(URI.create(uri));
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

			// The single sign-on cookie comes from LabelMethod's constructor rather than
			// AddOauthHeader; the session context still supplies basic credentials when no login
			// token is stored.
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

	/**
	 * A request type sent as POST, used for checkout and checkin, whose constructor adds
	 * JSON-accepting headers, a form-urlencoded Content-Type and, under single sign-on, the
	 * login-token cookie.
	 */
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
		// Locks nodeName through the version-control servlet with operation lockfile; any status
		// from 200 through 399 counts as locked without the body being read.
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
			// The body is consumed before the status test so the connection is released whether or
			// not the lock succeeded.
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

	/**
	 * Checks nodeName out through its .checkout.json endpoint, for example
	 * /content/dam/a.xml.checkout.json. Success needs a status from 200 through 399 and a JSON
	 * body whose result field is the string ok; any other body or a parse error returns false.
	 */
	public static boolean LockNodeVanillaAem(String cmsSession, String nodeName)
	{
		CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN: ", nodeName);

		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + nodeName + ".checkout.json");

			CQConnectorUtil.WriteStringToLog("{LockNodeWebdav} HttpPost uri " + uri);
			LockMethod lockMethod = new LockMethod(URI.create(uri));
			String requestBody = "action=checkout";

			// Create the StringEntity
			StringEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
			// The Content-Type header from LockMethod is already on the request, so HttpClient
			// does not add the entity's JSON type and the body action=checkout goes out labelled
			// as a form.
			lockMethod.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
			{
				lockMethod.setConfig(config);
			}


			// As with LabelMethod, the single sign-on cookie comes from LockMethod's constructor
			// rather than AddOauthHeader.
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
						// getAsString needs result to be a JSON primitive; an object or array
						// there throws, which the outer catch turns into false.
						if (jsonObject.has("result") && jsonObject.get("result").getAsString().equals("ok")) {
							return true;
						}
					} finally {
						// The finally block consumes the body even when parsing throws, so the
						// connection is released on every path.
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
		// isGuidesAem false selects the checkout endpoint; true selects the version-control
		// servlet.
		return !isGuidesAem? LockNodeVanillaAem(cmsSession, nodeName): LockNodeHttp(cmsSession, nodeName);
	}

	// Unlock node
	public static boolean UnlockNodeHttp(String cmsSession, String remoteURI)
	{
		// Unlocks remoteURI through the version-control servlet with operation unlockfile; any
		// status from 200 through 399 counts as unlocked.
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

	/**
	 * Checks nodePath back in by posting action=checkin to its .checkout.json endpoint; success
	 * again needs a status from 200 through 399 and a JSON result of ok.
	 */
	public static boolean UnlockNodeVanillaAem(String cmsSession, String nodePath)
	{
		try
		{
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri = encodeQuery(targetHost.toURI() + nodePath + ".checkout.json");

			LockMethod lockMethod = new LockMethod(URI.create(uri));

			String requestBody = "action=checkin";

			// Create the StringEntity
			StringEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
			// As in LockNodeVanillaAem, LockMethod's form Content-Type header takes precedence
			// over the entity's JSON type.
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

		// Same routing as LockNode: the checkout endpoint unless isGuidesAem is true.
		return !isGuidesAem? UnlockNodeVanillaAem(cmsSession, nodeName): UnlockNodeHttp(cmsSession, nodeName);
	}

	/**
	 * Writes propsMap to nodePath as form posts split into batches. The first batch outside 200
	 * through 399 returns false at once; batches sent before it stay applied, and the keys after
	 * it are never sent.
	 */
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
				// A key with an empty list is sent as a bare name with no value, which the log
				// records as removing the property.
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
						// A key with several values repeats its name once per value, in list
						// order.
						nvps.add(new BasicNameValuePair(entry.getKey(), val));
						CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: value = " + val, entry.getKey());
					}
				}

				// Check if have reached the maximum number of properties per 'post'
				if (nvps.size() > MAX_PROPS)
				{
					// The size is checked only after a whole key has been added, so one key's
					// values are never split across posts. With 150 single-valued keys the list
					// reaches 101 pairs after the hundredth key, those 100 properties are posted,
					// and the last 50 go in the final post.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
					// The same HttpPost object is reused for every batch; only its entity changes.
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
					else
					{
						// Returns immediately; the remaining keys are not sent.
						return false;
					}
					// Each new batch starts again with the _charset_ pair.
					nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
				}
			}

			//Save any last updates
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			// The final post is sent even when the previous batch emptied the list, in which case
			// it carries only _charset_.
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

    /**
     * Builds the repository root path for the session's workspace: workspace crx.default gives
     * /crx/server/crx.default/jcr:root. An unknown session makes info null and throws
     * NullPointerException.
     */
    private static String getServerRootPath(String cmsSession) {
        HttpRequestInfo info = m_SessionHttpClientMap.get(cmsSession);
        return "/crx/server/" + info.getWorkspace() + "/jcr:root";
    }

    /**
     * Reads the JSON at nodePath and returns the values under the userId key: each element when it
     * is an array, or the single value's text otherwise. A missing key, a failed read or a parse
     * error gives an empty list.
     */
    public static List<String> GetGroupPreferenceNodeInfo(String cmsSession, String nodePath, String userId) {
        List<String> fmPreference = new ArrayList<String>();
        try {
            String result = GetMetaDataInfoAsString(cmsSession, nodePath);
            JSONParser jsonParser = new JSONParser();
            Object object = jsonParser.parse(result);
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.containsKey(userId)) {
                Object prefs = jsonObject.get(userId);
                if (prefs instanceof JSONArray) {
                    JSONArray array = (JSONArray) prefs;
                    for (Object obj : array) {
                        // A non-string array element throws ClassCastException, ending the loop
                        // and keeping the elements added before it.
                        String prefitem = (String) obj;
                        fmPreference.add(prefitem);
                    }
                } else {
                    //only one object
                    fmPreference.add(prefs.toString());
                }
            }
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return fmPreference;
    }

    /**
     * Fetches the review comments of nodePath from the publish listener with operation COMMENTS
     * and returns the raw UTF-8 body, or an empty string on a bad status or an error. The session
     * lookup is outside the try, so an unknown session throws to the caller.
     */
    public static String GetReviewComments(String cmsSession, String nodePath) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        String reviewcomments = "";
        try {

            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("operation", "COMMENTS"));
            // Both fields are URL-encoded as UTF-8 into the query string of the GET.
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP GetReviewComments response is GOOD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    reviewcomments = IOUtils.toString(entity.getContent(), "UTF-8");
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP GetReviewComments response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return reviewcomments;
    }

    /**
     * Asks the publish listener to start a review of nodePath with operation REVIEW; true for a
     * status from 200 through 399, false otherwise.
     */
    public static boolean StartReviewComments(String cmsSession, String nodePath) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean status = false;
        try {

            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("operation", "REVIEW"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP StartReviewComments response is GOOD = "
                        + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP StartReviewComments response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    /**
     * Adds comment to nodePath's review. All fields, including the colon-prefixed :operation,
     * travel URL-encoded in the query string of a POST with no body; true for a status from 200
     * through 399.
     */
    public static boolean AddReviewComment(String cmsSession, String nodePath, String comment) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("comment", comment));
            nvps.add(new BasicNameValuePair(":operation", "ADDCOMMENT"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpPost post = new HttpPost(uri);
            AddOauthHeader(post, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                post.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, post,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewComment response is GOOD = "
                        + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewComment response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    /**
     * Adds reply under commentId on nodePath's review, using the same query-string POST shape as
     * AddReviewComment.
     */
    public static boolean AddReviewReply(String cmsSession, String nodePath, String commentId, String reply) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("commentId", commentId));
            nvps.add(new BasicNameValuePair("reply", reply));
            nvps.add(new BasicNameValuePair(":operation", "ADDREPLY"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpPost post = new HttpPost(uri);
            AddOauthHeader(post, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                post.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, post,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewReply response is GOOD = "
                        + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP AddReviewReply response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    // query is plain text, or an attribute name and value separated by FM_SEP
    public static List<String> GetSearchResults(String cmsSession, String path, String query) {
        // Runs a SEARCH_EX search under path through the publish listener and returns the JSON
        // array of strings in the reply, or an empty list on a bad status or any error.
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        String result = "";
        List<String> results = new ArrayList<String>();
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("path", path));
            // A query containing the literal text FM_SEP is split into an attribute name and
            // value: authorFM_SEPjane gives attrname author and attrvalue jane. A query ending in
            // FM_SEP has no second piece, so reading it throws and the empty result is returned.
            if (query.contains("FM_SEP")) {
                String[] params = query.split("FM_SEP");
                nvps.add(new BasicNameValuePair("attrname", params[0]));
                nvps.add(new BasicNameValuePair("attrvalue", params[1]));
            } else {
                nvps.add(new BasicNameValuePair("text", query));
            }
            nvps.add(new BasicNameValuePair("operation", "SEARCH_EX"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);
            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }
            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP GetSearchResults response is GOOD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Gson gson = new Gson();
                    result = EntityUtils.toString(entity, "UTF-8");
                    java.lang.reflect.Type type = new TypeToken<List<String>>() {
                    }.getType();
                    // The TypeToken lets Gson build a List<String>; an empty body or a literal
                    // null parses to null and is replaced by an empty list.
                    results = gson.fromJson(result, type);
                    if (results == null) {
                        results = new ArrayList<String>();
                    }
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP GetSearchResults response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return results;
    }

    /**
     * Returns the review status of the given path as reported by the server, 0 if it could not be read.
     */
    public static int IsUnderReview(String cmsSession, String nodePath) {
        // The session lookup is outside the try, so an unknown session throws NullPointerException
        // to the caller.
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        int status = 0;
        List<Long> results = new ArrayList<Long>();
        try {

            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // topics is sent as a JSON array holding one path, so /content/dam/a.xml is sent as
            // ["/content/dam/a.xml"], and the first number of the JSON array in the reply is
            // returned as an int. An empty reply array throws and leaves the result at 0.
            nvps.add(new BasicNameValuePair("topics", "[\"" + nodePath + "\"]"));
            nvps.add(new BasicNameValuePair("operation", "REVIEWSTATUS"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP IsUnderReview response is GOOD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Gson gson = new Gson();
                    String result = EntityUtils.toString(entity, "UTF-8");

                    java.lang.reflect.Type type = new TypeToken<List<Long>>() {
                    }.getType();
                    results = gson.fromJson(result, type);
                    status = results.get(0).intValue();
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP IsUnderReview response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

    /**
     * Sets the status of commentId on nodePath's review through a query-string POST with
     * :operation COMMENTSTATUSCHANGE; true for a status from 200 through 399.
     */
    public static boolean CommentStatusChange(String cmsSession, String nodePath, String commentId, String status) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        Boolean ret = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("source", nodePath));
            nvps.add(new BasicNameValuePair("commentId", commentId));
            nvps.add(new BasicNameValuePair("status", status));
            nvps.add(new BasicNameValuePair(":operation", "COMMENTSTATUSCHANGE"));
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpPost post = new HttpPost(uri);
            AddOauthHeader(post, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                post.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, post,
                    httpRequestInfo.getContext());
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is GOOD = "
                        + responseStatus, uri);
                ret = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = "
                        + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return ret;
    }

    public static String GetServerURL(String cmsSession) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        return targetHost.toURI();
    }

    /**
     * Probes the publish listener with a GET and treats any status from 200 through 399 as the
     * package being installed. CQConnectorInterface.addToCache is consulted first, and a non-null
     * pair's key is returned without a request. Every probe that runs ends in updateWithResponse
     * with its result, success or not.
     */
    public static boolean IsCustomPackageInstalled(String cmsSession) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();

        String globalUri = "";

        boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/publishlistener");

            CustomPair returnVal = CQConnectorInterface.addToCache(cmsSession, uri);

            if(returnVal != null)
                return returnVal.key;
            globalUri = uri;

            HttpGet httpget = new HttpGet(uri);
            CQConnectorUtil.WriteStringToLog("IsCustomPackageInstalled :: uri " + uri);
            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            AddOauthHeader(httpget, false);
            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            try{
                CQConnectorUtil.WriteStringToLog("is custom package installed :: response " + response.getStatusLine().getReasonPhrase());
            }catch(Exception e)
            {
                CQConnectorUtil.WriteStackToLog(e);
            }
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                // Both outcomes go through the always-on log call.
                CQConnectorUtil.AlwaysWriteStringToLog("HTTP IsCustomPackageInstalled response is GOOD = " + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.AlwaysWriteStringToLog("HTTP IsCustomPackageInstalled response is BAD = " + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        CQConnectorInterface.updateWithResponse(cmsSession, globalUri, status, null);
        return status;
    }

    /**
     * Requests lockstatus for path from the version-control servlet; any status from 200 through
     * 399 counts as the servlet being present, whatever the body says.
     */
    public static boolean IsVersionAPIPackageInstalled(String cmsSession, String path) {
        HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
        HttpClient client = httpRequestInfo.getClient();
        HttpHost targetHost = httpRequestInfo.getTargetHost();
        boolean status = false;
        try {
            String uri = encodeQuery(targetHost.toURI() + "/bin/fmdita/versioncontrol");
            CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled :: uri " + uri);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            nvps.add(new BasicNameValuePair("operation", "lockstatus"));
            nvps.add(new BasicNameValuePair("filePath", path));
            CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled :: basic name value  operation lockstatus filePath " + path);
            // Parameters travel URL-encoded in the query string of the GET.
            uri += "?" + URLEncodedUtils.format(nvps, "utf-8");

            HttpGet httpget = new HttpGet(uri);
            AddOauthHeader(httpget, true);

            RequestConfig config = httpRequestInfo.getRequestConfig();
            if (config != null) {
                httpget.setConfig(config);
            }

            HttpResponse response = client.execute(targetHost, httpget,
                    httpRequestInfo.getContext());
            try{
                CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
            }catch(Exception e)
            {
                CQConnectorUtil.WriteStackToLog(e);
            }
            int responseStatus = response.getStatusLine().getStatusCode();
            if (responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_BAD_REQUEST) {
                CQConnectorUtil.WriteStringToLog("HTTP IsVersionAPIPackageInstalled response is GOOD = " + responseStatus, uri);
                status = true;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
            } else {
                CQConnectorUtil.WriteStringToLog("HTTP IsVersionAPIPackageInstalled response is BAD = " + responseStatus, uri);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

            }

        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        return status;
    }

	/**
	 * Collects every dependent asset path of path from the paged map-reports endpoint. Each POST
	 * sends a JSON body with asset and page, and every result's properties.path is appended. The
	 * loop runs while the reply says hasMore is true and asks next for the nextPage it returned. A
	 * bad status stops the loop, and the paths gathered so far, possibly none, are recorded
	 * through updateWithResponse and returned.
	 */
	public static List<String> GetAllDependantsByBulkMetadata(String cmsSession, String path)
	{
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		List <String> dependents = new ArrayList<String>();
		boolean status = false;
		// -1 is sent with the first request; later requests use the nextPage value from the
		// previous reply.
		int nextPage = -1;
		String uri = "";
		String globalUri = "";
		try {
			uri = encodeQuery(targetHost.toURI() + "/bin/guides/v1/map/reports/metadata");
			globalUri = uri;
			// Looked up under the asset path and the endpoint URL; a non-null pair returns its
			// list and skips the requests, the timing log and the update below.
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
	    		// For the sample reply below, the one result adds the path of image_file_7.png,
	    		// hasMore is true and nextPage is 0, so the next request asks for page 0.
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
			        				// Each result entry is cast to an object; a non-object entry
			        				// throws and ends collection, keeping what was gathered.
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
			                // hasMore must be a JSON boolean; a reply without nextPage keeps the
			                // previous page number.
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
		// Reached after a bad status, an exception or a final page, so partial and empty lists are
		// recorded too.
		CQConnectorInterface.updateWithResponse(path, globalUri, false, dependents);

		return dependents;
	}

	/**
	 * Gets the dependents of path in breadth-first order from the publish listener's visit
	 * operation with a path visitor, and returns the paths list followed by the missing list. For
	 * the sample reply that is the two found paths then the two missing ones, four entries. A
	 * cached list is returned without a request, and any other outcome, an empty list on failure,
	 * is recorded through updateWithResponse.
	 */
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
			// The cache is keyed by path and the full query URL, so other roots or traversal modes
			// are looked up separately.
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
			        // Missing paths are appended after the found ones, with nothing marking where
			        // one list ends and the other begins.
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

	/**
	 * Same request and parsing as GetAllDependantsByBFS but with traverse DIRECTNONKEYEDREFS; the
	 * different query URL keeps its cached result apart from the breadth-first one.
	 */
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

	/**
	 * Lists packages through the package manager service with cmd=ls and returns the version that
	 * CQXmlParser.GetVersionFromCQPackageList picks from the listing, or null on a bad status, a
	 * missing body or any error.
	 */
	public static String GetCustomPackageInstalledVersion(String cmsSession)
	{
		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

		try {
			// The cmd=ls query is part of the URL given to encodeQuery, so it goes through the
			// same query encoding.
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
	
	/**
	 * Reads path + .version.json and returns renditionsPath of the first entry in its versions
	 * array that has one, or null when none does or the read fails.
	 */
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
	
	/**
	 * Returns one pair per version entry that has a comment, with the comment as the name and the
	 * entry's id as the value, in array order. A failed read throws before the list exists and
	 * returns null; an entry with a comment but no id throws and returns the pairs gathered before
	 * it.
	 */
	public static List<NameValuePair> GetAnyVersionCommentsNodePath(String cmsSession, String nodePath)
	{
		String comment = null;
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
	        					comment = ((JSONObject)obj).get("comment").toString();
	        					String id = ((JSONObject)obj).get("id").toString();
	        					CQConnectorUtil.WriteStringToLog("comment:"+comment+"id "+ id);
	        					nameValuePair.add(new BasicNameValuePair(comment, id));
	        				}
	        		}
	        	}
	        }
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		

		return nameValuePair;
	}
	
	/**
	 * Finds the entry in path + .version.json whose version text equals version and returns its
	 * renditionsPath. The first match ends the search even without a renditionsPath, giving null;
	 * no match also gives null.
	 */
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

	/**
	 * Asks the version-control servlet for the lock status of path and returns owner +
	 * OWNERSTATUSSEPARATOR + status. The default, NULLSTRING on both sides, is returned for bad
	 * statuses, error replies, exceptions, and an empty owner with a status other than
	 * FILEUNLOCKEDSTRING. Every result that reaches the end is stored through updateWithResponse.
	 */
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
			// Only a non-empty cached list counts as a hit; its last element is returned without a
			// request.
			if(returnVal != null && (returnVal.value != null && ! returnVal.value.isEmpty())) {
				return returnVal.value.get(returnVal.value.size() -1 );
			}
			HttpPost httppost = new HttpPost(uri);

			AddOauthHeader(httppost, false);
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
			httppost.setEntity(entity);

			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null)
				httppost.setConfig(config);
			
			HttpResponse response = client.execute(targetHost, httppost,
					m_SessionHttpClientMap.get(cmsSession).getContext());

			String jstring = "";
			
			try
			{
				CQConnectorUtil.WriteStringToLog("get owner and file status :: response " + response.getStatusLine().getReasonPhrase());
			}
			catch(Exception ex)
			{
				CQConnectorUtil.WriteStackToLog(ex);
			}

			CQConnectorUtil
					.WriteStringToLog("GetOwnerAndFileStatus response="
							+ response.toString());
			int responseStatus = response.getStatusLine().getStatusCode();
			
			if (responseStatus >= 200 && responseStatus < 400) {
				CQConnectorUtil.WriteStringToLog(
						"HTTP getFileLockStatusAndOwner response is GOOD = "
								+ responseStatus, uri);
				CQConnectorUtil
						.WriteStringToLog(
								"HTTP getFileLockStatusAndOwner response is GOOD for path= ",
								path);
				HttpEntity responseEntity = response.getEntity();
				jstring = EntityUtils.toString(response.getEntity(), "UTF-8");
				CQConnectorUtil.WriteStringToLog("response", jstring);
				//check if response includes error status
				if(!jstring.contains("\"status\":\"error\"")){
					// cut out the JSON object holding the lock status
					int indexStart = jstring.lastIndexOf("{");
					// The parsed text runs from the last opening brace to the first closing brace,
					// which isolates the innermost object: for
					// {"files":[{"status":"locked","owner":"u1"}]} it is
					// {"status":"locked","owner":"u1"}.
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
					// A non-empty owner is reported as is; with an empty owner only an unlocked
					// file reports the current user. A missing owner field gives null here and
					// throws, leaving the default result.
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
					if (responseEntity != null) {
						EntityUtils.consume(responseEntity);
					}
				}
				else{
					if (responseEntity != null) {
						EntityUtils.consume(responseEntity);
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
			EntityUtils.consume(response.getEntity());

		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}
		// Stored as a one-element list, which is why a cache hit above takes the last element.
		CQConnectorInterface.updateWithResponse(path,globalUri,false,new ArrayList<String>(Arrays.asList(responseString)));
		return responseString;
	}

	/**
	 * Returns the file name the server uses for node's content, or null on failure. When the
	 * post-process status API exists, it posts the node path and, if the first reply entry is
	 * post-processed, returns its UUID plus the path's extension: UUID u1 for
	 * /content/dam/a/t.dita gives u1.dita, and an unprocessed node gives null. Without that API,
	 * an existing node's own UUID is returned with no extension.
	 */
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
						// The reply must be a JSON array whose first element is an object with a
						// boolean isPostProcessed; any other shape throws and yields null.
						jsonArrayOutput = (JSONArray) jsonParser.parse(jString);
						JSONObject infoObj = (JSONObject) jsonArrayOutput.get(0);

						boolean isPostProcessed = (Boolean)infoObj.get("isPostProcessed");

						if(isPostProcessed){

							String uuid = (String)infoObj.get("UUID");

							// FilenameUtils.getExtension returns the text after the last dot of
							// the file name, so t.dita gives dita, while a name with no dot gives
							// an empty extension and a result ending in a dot.
							retval = uuid + "." + FilenameUtils.getExtension(nodePath);
						}
					}
				}

				EntityUtils.consume(response.getEntity());
				return retval;
			}
			else{
				// Without the post-process API, only a node that exists and has a UUID gives a
				// result; otherwise null is returned after the failure log.
				if(node.exists() && node.getNodeUUid() != null){
					return node.getNodeUUid();
				}
			}
		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(ex);
		}

		CQConnectorUtil.WriteStringToLog("{GetUUIDFileName} : Response is BAD !!!");
		return null;
	}

	/**
	 * Posts filePathList as a JSON object under filePaths to the post-process status servlet and
	 * returns the reply parsed as a JSON array, or null on any error. Paths are sent as given,
	 * without the backslash conversion GetUUIDFileName applies.
	 */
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

			// The body is built without a charset; the explicit headers below mark it as JSON.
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

	/**
	 * Returns the raw label configuration body for nodePath from the labels config servlet, or an
	 * empty string on a bad status or an error.
	 */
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

	/**
	 * Returns the raw version history of nodePath from the reference listener, with the current
	 * version requested through addCurrent, or an empty string on a bad status or an error.
	 */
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

	/**
	 * Turns the versionHistoryData array from GetVersionInfo into one map per object entry, with
	 * the keys creationTime, version, comment and labels each present only when the entry has the
	 * matching field. Entries that are not objects are skipped; an unparsable body, such as the
	 * empty string GetVersionInfo returns on failure, yields an empty list.
	 */
	public static List<Map<String, String>> GetJsonParsedVersionInfoList(String cmsSession, String nodePath) {
		String value="";
		List<Map<String,String>> jsonParsedList=new ArrayList<Map<String,String>>();
		try{			
			String versionsJson=GetVersionInfo(cmsSession,nodePath);
			CQConnectorUtil.WriteStringToLog("VersionJson:" + versionsJson);
			JSONParser jsonParser = new JSONParser();
			Object object = jsonParser.parse(versionsJson);
			JSONObject jsonObject = (JSONObject) object;
			Object versionHistoryData = jsonObject.get("versionHistoryData");
			if(versionHistoryData instanceof JSONArray){
				JSONArray array = (JSONArray)versionHistoryData;
				
				for(int k=0;k <array.size(); k++){				
					
					if(array.get(k) instanceof JSONObject){
						Object obj = array.get(k);
						Map<String,String> currentMap=new HashMap<String, String>();
						if(((JSONObject) obj).containsKey("creationTime"))
						{							
							// creationTime is passed to Date as milliseconds since the epoch and
							// formatted in the default time zone as weekday, month, day, year and
							// time with zone; a value that is not a whole number throws and
							// returns the maps built so far.
							long unixSeconds = (Long) ((JSONObject) obj).get("creationTime");
							Date date = new Date(unixSeconds);
							SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd yyyy HH:mm:ss z");
							sdf.setTimeZone(TimeZone.getDefault());
							value=sdf.format(date);
							CQConnectorUtil.WriteStringToLog("formatted date :" + value);
							currentMap.put("creationTime",value);
						}
						if(((JSONObject) obj).containsKey("name")){
							value=((JSONObject) obj).get("name").toString();
							currentMap.put("version", value);
						}
						if(((JSONObject) obj).containsKey("comment")){
							value=((JSONObject) obj).get("comment").toString();
							currentMap.put("comment", value);
						}
						if(((JSONObject) obj).containsKey("labels")){
							// Labels are joined with commas and no spaces, so rel and qa become
							// rel,qa, and an empty array becomes an empty string.
							List<String> stringList=(List<String>) ((JSONObject) obj).get("labels");
							value="";
							for(int i=0;i<stringList.size();i++){
								if(i== (stringList.size()-1)){
									value+=stringList.get(i);
								}else{
									value+=stringList.get(i)+",";
								}
							}
							currentMap.put("labels", value);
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

	/**
	 * Reads package capabilities from the pkgStatus servlet. isCloud and
	 * PostProcessStatusApiExists start false; isCloud is copied when present, and when isUuid is
	 * present its value is stored and PostProcessStatusApiExists becomes true whatever that value
	 * is. Without isUuid in the reply the map has no isUuid key at all.
	 */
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
					// Parse errors are caught here, so keys not yet set keep their defaults and
					// the body is still consumed below.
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

	/**
	 * Supplies an input stream on demand and may throw IOException while opening it.
	 */
	public interface InputStreamProvider {
		InputStream getInputStream() throws IOException;
	}

}
