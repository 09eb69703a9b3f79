import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MyHttpClient {

	private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();

	private static String m_proxyType = "";
	private static String m_proxyServer = "";
	private static int m_proxyPort = 0;
	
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
					if (jsonresults.length > 0 && jsonresults.length == 2 && !jsonresults[1].isEmpty()) {
						CQConnectorUtil.WriteStringToLog("key in oauth map  " + jsonresults[0]);
						CQConnectorUtil.WriteStringToLog("value for key in oauth map  <hidden>");
						if (jsonresults[0].equalsIgnoreCase(CQConnectorInterface.OauthVariables.get("login-token"))) {
							cp.token = jsonresults[1];
							isFound = true;
							break;
						}
					}
				}
				CQConnectorUtil.SetOauthDetails(cp);

				return cp;
			} else
				return null;
		} catch (Exception e) {

			CQConnectorUtil.WriteStackToLog(e);
			return null;
		}
	}

	
	public static CustomPair getAccessTokenFromCode(String cmsSession, String server, String userName, String password,
			String workspace) {
		try {
			String currentVal = "";
			String[] jsonresultso = password.split(";");

			boolean isFound = false;
			for (int i = 0; i < jsonresultso.length; i++) {
				currentVal = jsonresultso[i];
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

								CQConnectorUtil.WriteStringToLog("Selected Certificate = " + selectedCertificate);

								if (selectedCertificate != null) {
									index = 0;
									// Here, we iterate thru the certificates and find the index matching
									// the display string
									for (String o : certificateChoices) {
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
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
			cm.setMaxTotal(CQConnectorInterface.MYTHREADS);
			cm.setDefaultMaxPerRoute(CQConnectorInterface.MYTHREADS);
			CloseableHttpClient client = HttpClients.custom().setConnectionManager(cm).build();

			if (CQConnectorUtil.GetEnablePerformanceChanges() && CQXmlParser.GetLogConnectionStats()) {
				ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
				executorService.scheduleAtFixedRate(() -> {
					PoolStats stats = cm.getTotalStats();
					CQConnectorUtil.AlwaysWriteStringToLog("Available: " + stats.getAvailable() + " || Leased: "
							+ stats.getLeased() + " || Pending: " + stats.getPending() + " || Max: " + stats.getMax());
				}, 0, 5, TimeUnit.SECONDS);
			}
			password = cp.token;
			if (userName == null)
				userName = "";
			URL url = new URL(server);
			HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			CQConnectorUtil.WriteStringToLog("url host  " + url.getHost());
			CQConnectorUtil.WriteStringToLog("url port " + url.getPort());
			CQConnectorUtil.WriteStringToLog("url.getProtocol() " + url.getProtocol());

			RequestConfig config = null;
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

			String metaData = GetMetaDataInfoAsString(cmsSession, "/.0.json");
			CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetMetaDataInfoAsString " + metaData);

			if (metaData != null) {
				System.out.println(metaData);
				return true;
			}

			LogoutHttpClient(cmsSession);

		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			LogoutHttpClient(cmsSession);
		}

		return false;
	}

	public static void LogoutHttpClient(String cmsSession) {
		try {
			MyHttpClient.HttpRequestInfo httpRequestInfo = m_SessionHttpClientMap.get(cmsSession);
			httpRequestInfo.client.close();
			m_SessionHttpClientMap.remove(cmsSession);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}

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

	public static boolean GetNodeContent(String cmsSession, String nodeuri, String fileName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE: " + fileName, nodeuri);
			HttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String uri = encodeQuery(targetHost.toURI() + nodeuri);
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
				CQConnectorUtil.WriteStringToLog("GetNodeContent :: response " + response.getStatusLine().getReasonPhrase());

			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e, nodeuri);
			}
			int responseStatus = response.getStatusLine().getStatusCode();
			if (responseStatus >= 200 && responseStatus < 400) {
				CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE response is GOOD = " + responseStatus, nodeuri);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					WriteToFile(entity.getContent(), fileName);
					EntityUtils.consume(entity);
					CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE written to file PASS", nodeuri);
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return true;
				} else {
					CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE written to file FAIL", nodeuri);
				}
			}
			CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE response is BAD = " + responseStatus, nodeuri);
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodeuri);
		}
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return false;
	}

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
	
	public static String GetPreferenceNodePath(String cmsSession, String username)
	{
		String nodeuri = "/bin/security/authorizables.json?filter=" + username;
		String prefNode = null;

		try {
			CQConnectorUtil.WriteStringToLog("Trying to get user preference node", nodeuri);
			String result = GetMetaDataInfoAsString(cmsSession, nodeuri);
			
			JSONParser jsonParser = new JSONParser();
			Object object = jsonParser.parse(result);
			JSONObject jsonObject = (JSONObject) object;
			if (jsonObject.containsKey("authorizables")) {
				Object auths = jsonObject.get("authorizables");
				if (auths instanceof JSONArray) {
					JSONArray array = (JSONArray) auths;

					for (int k = 0; k < array.size(); k++) {
						if (array.get(k) instanceof JSONObject) {
							Object obj = (Object) array.get(k);

							if (((JSONObject) obj).containsKey("principal") && ((JSONObject) obj).containsKey("type")
									&& ((JSONObject) obj).containsKey("home")) {
								((JSONObject) obj).get("principal");
								((JSONObject) obj).get("type");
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
	

}
