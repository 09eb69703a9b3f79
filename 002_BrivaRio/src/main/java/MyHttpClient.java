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

public class MyHttpClient {
    private static final String VERSION_API = "/content/dam.version.html";
    private static int MAX_PROPS = 100;
    private static final String LOCK_TOKEN_HEADER = "Lock-Token";

    public static class HttpRequestInfo {
        private final CloseableHttpClient client;
        private final HttpHost targetHost;
        private final UsernamePasswordCredentials credentials;
        private final String workspace;
        private final RequestConfig requestConfig;
        private String loginToken;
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
        public HttpClientContext getContext() {
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate BASIC scheme object and add it to the local
            // auth cache
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);
            // Add AuthCache to the execution context
            HttpClientContext context = HttpClientContext.create();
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
    
    public static void AddOauthHeader(HttpRequestBase httprequest,Boolean hasotherParams) {
    	if(CQConnectorUtil.GetisSingleSignOn()) {
       String cookieToset= "login-token="+CQConnectorUtil.GetOauthDetails().token;
        httprequest.addHeader("Cookie", cookieToset);
    	}
    }
	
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
    private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();
    private static String  m_proxyType = "";
    private static String  m_proxyServer = "";
    private static int m_proxyPort = 0;
    
    public static void SetProxyInfo(String proxyType, String server, String port) {
    	CQConnectorUtil.WriteStringToLog("SetProxyInfo");
    	m_proxyType = proxyType;
    	CQConnectorUtil.WriteStringToLog("proxyType" + proxyType);
    	m_proxyServer = server;
    	CQConnectorUtil.WriteStringToLog("server" + server);
    	m_proxyPort =  Integer.parseInt(port);
    	CQConnectorUtil.WriteStringToLog("m_proxyPort" + m_proxyPort);
    	
    }
    
    private static boolean CustomConnect(String cmsSession) throws IOException {
    	CQConnectorUtil.WriteStringToLog("CustomConnect :: Start");
    	ServiceLoader<CQCustomConnectService> serviceLoader = ServiceLoader.load(CQCustomConnectService.class);
		for (CQCustomConnectService service: serviceLoader) 
		{
			CQConnectorUtil.WriteStringToLog("Found a CQCustomConnectService called '" +  service.getServiceName());
			if(service.getServiceName().equals(CQConnectorUtil.CQCustomConnectServiceName))
			{
				CQCustomConnectData cqCustomConnectData = new CQCustomConnectData();
				cqCustomConnectData.setClient(m_SessionHttpClientMap.get(cmsSession).getClient());
				cqCustomConnectData.setHost(m_SessionHttpClientMap.get(cmsSession).getTargetHost());
				cqCustomConnectData.setContext(m_SessionHttpClientMap.get(cmsSession).getContext());
				return service.CustomConnect(cqCustomConnectData);
			}
		}
		CQConnectorUtil.WriteStringToLog("CustomConnect :: CQCustomConnectService not found");
		return false;
    }
    
    private static boolean GetToken(String cmsSession) throws IOException {
    	boolean status = false;
    	CQConnectorUtil.WriteStringToLog("GetToken :: Start");
    	try {
    		UsernamePasswordCredentials credentials = m_SessionHttpClientMap.get(cmsSession).getUserCredentials();
    		String username = credentials.getUserName();
    		String password = credentials.getPassword();
    		HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
    		HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
    		
    		String uri = MyHttpClient.encodeQuery(targetHost.toURI() + "/libs/granite/core/content/login.html/j_security_check");
    		HttpPost httpPost = new HttpPost(uri);
    		CQConnectorUtil.WriteStringToLog("GetToken :: HttpPost uri " + uri);
    		RequestConfig config =  m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if( config != null) {
    			httpPost.setConfig(config);
    		}
    		
    		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
    		nvps.add(new BasicNameValuePair("j_validate", "true"));
    		nvps.add(new BasicNameValuePair("j_username", username));
    		nvps.add(new BasicNameValuePair("j_password", password));
    		httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
    		
    		HttpResponse response = client.execute(targetHost, httpPost, m_SessionHttpClientMap.get(cmsSession).getContext());

    		int responseCode = response.getStatusLine().getStatusCode();
    		CQConnectorUtil.WriteStringToLog("GetToken :: response " + responseCode + " : " + response.getStatusLine().getReasonPhrase());
    		if (responseCode == 200) {
    			CQConnectorUtil.WriteStringToLog("GetToken :: Login successful");
    			String token = null;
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
    
    public static class CustomHttpResponseInterceptor implements HttpResponseInterceptor {
    	private final String cmsSession;
        
        public CustomHttpResponseInterceptor(final String cmsSession) {
            this.cmsSession = cmsSession;
        }
    	
    	public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
    		if(response.getStatusLine().getStatusCode() == 401) {
    			CQConnectorUtil.WriteStringToLog("CustomHttpResponseInterceptor: Unauthorized. Authentication Failed. Get token again");
    			MyHttpClient.GetToken(this.cmsSession);
    		}
    	}
    }
	public static boolean InitHttpClient(String cmsSession, String server, String userName, String password, String workspace) {
        try {
        	URL url = new URL(server);
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3");
            KeyStore keyStore = null;
            KeyStore trustStore = null;

            CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating key store");
            keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null); 
            
            CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating trust store");
            trustStore = KeyStore.getInstance("Windows-ROOT");
            trustStore.load(null, null); 
            
            CQConnectorUtil.WriteStringToLog("InitHttpClient :: Creating ssl context");
            final SSLContext sslContext = SSLContexts.custom()
            		.loadKeyMaterial(keyStore, null, new PrivateKeyStrategy() {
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
            		    	    	for (Map.Entry<String, PrivateKeyDetails> entry : aliases.entrySet()) {
            		    	    	   String certInfo = entry.getKey();
            		    	    	   X509Certificate[] certChain = entry.getValue().getCertChain();
            		    	    	   if (certChain.length > 0)
            		    	    	   {
            		    	    		   SimpleDateFormat ft = new SimpleDateFormat("MMM dd, yyyy");
            		    	    		   certInfo += "  |  " + ((certChain[0].getSerialNumber().toString(16)) + "  |  " + ft.format(certChain[0].getNotBefore()));
            		    	    		   certificateChoices.add(certInfo);
            		    	    		   indexAliasMap.put(index, entry.getKey());
            		    	    		   index++;
            		    	    	   }
            		    	    	}
            		    	    	CQConnectorUtil.WriteStringToLog("Number of client certificates = "+certificateChoices.size());
            		    	    	JFrame frame = new JFrame();
            		    	    	frame.setAlwaysOnTop(true);

            		    	    	String selectedCertificate = (String)JOptionPane.showInputDialog(frame, 
            		    	    			null,
            		    	    			"Select Certificate",
            		    	    	                JOptionPane.PLAIN_MESSAGE, 
            		    	    	                null,
            		    	    	                certificateChoices.toArray(), 
            		    	    	                certificateChoices.toArray()[0]);
            		    	    	CQConnectorUtil.WriteStringToLog("Selected Certificate = " + selectedCertificate);
            		    	    	if(selectedCertificate != null) {
            		    	    		index = 0;
            		    	    		for (String o: certificateChoices) {
            		    	    			if(selectedCertificate == o) {
            		    	    				break;
            		    	    			}
            		    	    			++index;
            		    	    		}
	            		                clientCertificateAlias = indexAliasMap.get(index);
	            		                clientInfo.setClientCertificateAlias(clientCertificateAlias);
            		    	    	}
            		            } 
            		            CQConnectorUtil.WriteStringToLog("ClientCertificateAlias => "+clientCertificateAlias);
            		            return clientCertificateAlias;
            		        }
            	    }
            		).loadTrustMaterial(trustStore, null)
            		.build();
            CQConnectorUtil.WriteStringToLog("{InitHttpClient} SSL context created");

            SSLConnectionSocketFactory sslConnectionFactory =
                    new SSLConnectionSocketFactory(sslContext,
                            SSLConnectionSocketFactory.getDefaultHostnameVerifier());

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
            
            if(CQConnectorUtil.GetisSingleSignOn()) {
	            client = HttpClients.custom().
	            		setConnectionManager(cm).
	            		setSSLSocketFactory(sslConnectionFactory).
	            		setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER).
	            		build();
            } else {
            	HttpResponseInterceptor responseInterceptor = new MyHttpClient.CustomHttpResponseInterceptor(cmsSession);
            	client = HttpClients.custom().
	            		setConnectionManager(cm).
	            		setSSLSocketFactory(sslConnectionFactory).
	            		setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER).
	            		addInterceptorLast(responseInterceptor).
	            		build();
            }
            CQConnectorUtil.WriteStringToLog("{InitHttpClient} HTTP Client created");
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
		   
		    HttpRequestInfo clientInfo = new HttpRequestInfo(client,
                    targetHost,
                    new UsernamePasswordCredentials(userName, password),
                    workspace, config);
            m_SessionHttpClientMap.put(cmsSession, clientInfo);
            
            if(!CQConnectorUtil.GetisSingleSignOn()) {
            	CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetToken");
            	boolean loginFailed = false;
            	try {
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
            		LogoutHttpClient(cmsSession);
            		return false;
            	}
            }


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
        	 CQConnectorUtil.WriteStackToLog(e);
        	 LogoutHttpClient(cmsSession);
        }

        return false;
    }

	public static boolean isJson( String Json ){
	    Gson gson = new Gson();
	    try {
	        gson.fromJson( Json, Object.class );
	        Object jsonObjType = gson.fromJson( Json, Object.class ).getClass();
	        if( !jsonObjType.equals( String.class ) ) {
	            return true; // It is Json
	        } else {
	            return false;  // It is String
	        }
	    } catch ( JsonSyntaxException ex ) {
	        return false; // It is String
	    }
	}
	public static String removePrefix(String s, String prefix)
	{
	    if (s != null && prefix != null && s.startsWith(prefix)) {
	      return s.substring(prefix.length());
	    }
	    return s;
	}

	public static String removeSuffix(String s, String suffix)
	{
	    if (s != null && suffix != null && s.endsWith(suffix)) {
	      return s.substring(0, s.length() - suffix.length());
	    }
	    return s;
	}

}
