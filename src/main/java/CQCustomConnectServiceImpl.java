/*
 * Runs a two-step HTTP sign-on against the host held in the connect data: a GET to that host, then
 * a POST of the form field choice=1 to the URI the client context ended on, then manual following
 * of 302 answers until some other code arrives. Between the two steps, consent is asked for by
 * starting FxWebView in a separate JVM on that URI and waiting on a loopback server socket for the
 * one UTF string it writes back. The same client, target host and context are reused for every
 * request, so whatever state the context holds carries from one call to the next. IOExceptions are
 * rethrown so the caller can retry, while 401 or 403, refused consent and other exceptions all end
 * in false.
 */
import BrivaRio.CQCustomConnectData;
import BrivaRio.CQCustomConnectService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CQCustomConnectServiceImpl implements CQCustomConnectService {
    public String getServiceName(){
        return "CQCustomConnectService";
    }

    /**
     * Returns true only when the policy POST answers 200, or when its 302 chain ends on 200; any
     * other code in either place leaves status false, and a first GET answering neither 200, 401
     * nor 403 throws instead.
     */
    public boolean CustomConnect(CQCustomConnectData cqCustomConnectData) throws IOException{
        boolean status=false;
        CQConnectorUtil.WriteStringToLog("CustomConnect :: Start");
        try {
            HttpClient client=cqCustomConnectData.getClient();
            HttpHost targetHost=cqCustomConnectData.getHost();					
            HttpClientContext context=cqCustomConnectData.getContext();	
            
            String uri = MyHttpClient.encodeQuery(targetHost.toURI());
            HttpGet httpGet = new HttpGet(uri);
            CQConnectorUtil.WriteStringToLog("CustomConnect :: HttpGet uri "+uri);
            RequestConfig config = cqCustomConnectData.getConfig();
            if (config!=null) {
                httpGet.setConfig(config);
            }            
            
            // After execute, the context attributes read below describe the request last sent,
            // which after any redirects the client followed itself is the final hop rather than
            // the host root.
            HttpResponse response = client.execute(targetHost, httpGet, context);
            int responseCode = response.getStatusLine().getStatusCode();
            // Consuming the entity releases the connection so the next execute on this shared
            // client can use it; only the status line is needed here.
            EntityUtils.consume(response.getEntity());
            CQConnectorUtil.WriteStringToLog("CustomConnect :: response "+responseCode+" : "+response.getStatusLine().getReasonPhrase());
            
            // Stays empty only on paths that have already returned or thrown, so the consent step
            // always gets the URI set in the 200 branch.
            String policyUri = "";
            
            // Process response
            if(responseCode==200) {
                HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
                HttpHost currentHost = (HttpHost) context.getAttribute("http.target_host");
                policyUri = (
                    currentReq.getURI().isAbsolute()) ? 
                    currentReq.getURI().toString() : 
                    (currentHost.toURI() + currentReq.getURI());
                CQConnectorUtil.WriteStringToLog("CustomConnect :: uri policy => "+policyUri);       
            }
            else if(responseCode==401||responseCode==403) {
                // No need to retry for this keycode
                CQConnectorUtil.WriteStringToLog("CustomConnect :: Unauthorized or forbidden. Don't retry.");
                status=false;
                return status;      
            }
            else {
                // Needs Retry for this responseCode
                CQConnectorUtil.WriteStringToLog("CustomConnect :: Failed. Retry.");
                // Reaches the IOException catch below, which rethrows it so the caller sees a
                // retryable failure.
                throw new IOException("Retry the Request");
            }
            
            // Blocks until the consent window replies or fails; status is still false here, so
            // refusal returns false without posting.
            if (!GetConsentOnPolicyPage(policyUri)) {
	                CQConnectorUtil.WriteStringToLog("CustomConnect :: Consent not given on Policy Page");
	                return status;
	            }
            
            HttpPost httpPost = new HttpPost(policyUri);
            CQConnectorUtil.WriteStringToLog("CustomConnect :: HttpPost policyUri "+policyUri);
            RequestConfig configPolicy = cqCustomConnectData.getConfig();
            if (configPolicy!=null) {
                httpPost.setConfig(configPolicy);
            }              
            
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Sent as the URL-encoded body choice=1 in UTF-8.
            nvps.add(new BasicNameValuePair("choice", "1"));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            
            HttpResponse responsePolicy = client.execute(targetHost, httpPost, context);
            int responseCodePolicy = responsePolicy.getStatusLine().getStatusCode();
            EntityUtils.consume(responsePolicy.getEntity());
            CQConnectorUtil.WriteStringToLog("CustomConnect :: response "+responseCodePolicy+" : "+responsePolicy.getStatusLine().getReasonPhrase());            
            
            // Process Policy Redirect
            if(responseCodePolicy==200) {
                CQConnectorUtil.WriteStringToLog("CustomConnect :: Client authentication successful");
                status=true;
            }
            else if(responseCodePolicy==302) {
                CQConnectorUtil.WriteStringToLog("CustomConnect :: my policy redirection");
                // Falls back to the host root; only Location values starting with "http" replace
                // it, the last such header wins, and relative values are ignored.
                String location=targetHost.toURI();
                Header[] headers = responsePolicy.getHeaders("Location");
                for(Header header:headers) {
                    String value = header.getValue();
                    if(value.startsWith("http")) location=value;
                }

                CQConnectorUtil.WriteStringToLog("CustomConnect :: Location => "+location);
                
                // Seeded with 302 so the loop body runs at least once for the redirect already
                // received.
                int responseCodeR = 302;
                
                // Loop until responseCode isn't 302
                CQConnectorUtil.WriteStringToLog("CustomConnect :: Looping redirection start");
                while(responseCodeR==302) {
                    // Never true on the first pass because location was seeded above; later it
                    // means a 302 came without an absolute Location, which is treated as
                    // retryable.
                    if(location==null||location.isEmpty()) {
                        CQConnectorUtil.WriteStringToLog("CustomConnect :: Location is empty or null");
                        throw new IOException("Retry the Request");
                    }
                    CQConnectorUtil.WriteStringToLog("CustomConnect :: Redirecting to location => "+location);
                    
                    String uriR = MyHttpClient.encodeQuery(location);
                    HttpGet httpGetR = new HttpGet(uriR);
                    CQConnectorUtil.WriteStringToLog("CustomConnect :: HttpGet uriR "+uriR);
                    RequestConfig configR = cqCustomConnectData.getConfig();
                    if (configR!=null) {
                        httpGetR.setConfig(configR);
                    }                
                    
                    HttpResponse responseR = client.execute(targetHost, httpGetR, context);
                    responseCodeR = responseR.getStatusLine().getStatusCode();
                    EntityUtils.consume(responseR.getEntity());

                    CQConnectorUtil.WriteStringToLog("CustomConnect :: response "+responseCodeR+" : "+responseR.getStatusLine().getReasonPhrase());
                    // Process response

                    location=null;
                    
                    if(responseCodeR==302) {
                        Header[] headersR = responseR.getHeaders("Location");
                        for(Header header:headersR) {
                            String value = header.getValue();
                            if(value.startsWith("http")) location=value;
                        }                        
                    }
                    
                    CQConnectorUtil.WriteStringToLog("CustomConnect :: Location => "+location);
                }
                CQConnectorUtil.WriteStringToLog("CustomConnect :: Looping redirection end");
                // A chain ending on any code other than 200 leaves status false.
                if(responseCodeR==200) {
                    status=true;
                    CQConnectorUtil.WriteStringToLog("CustomConnect :: Client authentication successful");
                }
            }
        } catch(IOException e) {
            CQConnectorUtil.WriteStackToLog(e);
            throw e;
        } catch(Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
            return false;
        } finally {
            CQConnectorUtil.WriteStringToLog("CustomConnect :: End");
        }	
        return status;
    }

    /**
     * Starts the given class's main in a new JVM using the java binary under this JVM's java.home
     * and the same class path, as java [jvmArgs] -cp <classpath> <class> [args]; inheritIO shares
     * this process's console with the child, and the method returns at once without waiting, so
     * the caller owns the Process and must end it.
     */
    private Process exec(Class clazz, List<String> jvmArgs, List<String> args) throws IOException, 
     InterruptedException{

        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome +
            File.separator + "bin" +
            File.separator + "java";
        String classpath = System.getProperty("java.class.path");
        String className = clazz.getName();

        List<String> command = new ArrayList<>();
        command.add(javaBin);
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(classpath);
        command.add(className);
        command.addAll(args);

        ProcessBuilder builder = new ProcessBuilder(command);
	
        return builder.inheritIO().start();
    }
	
    /**
     * Returns true only when the child replies exactly "ConsentGiven: Yes"; a timeout, an
     * exception or any other reply gives false.
     */
    private boolean GetConsentOnPolicyPage(String url) {
        CQConnectorUtil.WriteStringToLog("GetConsentOnPolicyPage :: Opening Policy Page " + url);
		boolean retval = false;
		Process process = null;
        // Bound to the loopback address only, with a backlog of 50; if the configured port is
        // taken the constructor throws, the catch below logs it and no child is started.
        try (ServerSocket ss =new ServerSocket(CQConnectorUtil.CQCustomConnectPort, 50, InetAddress.getLoopbackAddress())) {
        	
        	// The bound port is what the child is told to connect to; it differs from the
        	// configured value only when that is 0 and the system picks a free port.
        	int ssport = ss.getLocalPort();
        	
    		// Passed to the child in seconds; the child's own timer closes its socket and exits
    		// once it elapses.
    		int timeoutInSeconds = CQConnectorUtil.CQCustomConnectTimeout;
    		// Bounds only the wait for the child to connect, which it does in its main before
    		// showing any window, so this covers JVM start-up and not the user's reading time.
    		int socketConnectionTimeoutInMilliSeconds = 10 * 1000; // 10 sec
    		
            CQConnectorUtil.WriteStringToLog("GetConsentOnPolicyPage :: url => " + url);  
            CQConnectorUtil.WriteStringToLog("GetConsentOnPolicyPage :: Port => " + ssport);
            CQConnectorUtil.WriteStringToLog("GetConsentOnPolicyPage :: Timeout => " + timeoutInSeconds);
        	
    		List<String> jvmArgs = new ArrayList<>();
    		// JavaFX from Maven jars runs from the module path: an Application class can't be launched from the class path alone
    		jvmArgs.add("--module-path");
    		// The same class path doubles as the module path so the JavaFX jars on it resolve as
    		// modules.
    		jvmArgs.add(System.getProperty("java.class.path"));
    		jvmArgs.add("--add-modules=javafx.web");
            List<String> args = new ArrayList<>();
            args.add(url);
            args.add(String.valueOf(ssport));
            args.add(String.valueOf(timeoutInSeconds));
		    
    	    // Resolved by name in the default package; if it is absent the ClassNotFoundException
    	    // lands in the outer catch and false is returned.
    	    process = exec(Class.forName("FxWebView"), jvmArgs, args);  
    	    
    	    ss.setSoTimeout(socketConnectionTimeoutInMilliSeconds);

            Socket s = null;
            
            try {            
            	s= ss.accept();
            	DataInputStream dis=new DataInputStream(s.getInputStream());
            	// Reads a two-byte length then modified UTF-8, matching writeUTF in the child's
            	// stop; if the child's timer closes the socket first, this throws EOFException,
            	// which the outer catch logs, leaving false.
            	String fxOut=dis.readUTF();
            	
            	if (fxOut.equals("ConsentGiven: Yes")) {
                    retval = true;
                    CQConnectorUtil.WriteStringToLog("GetConsentOnPolicyPage :: consent given");
                } else {
                	retval = false;
                    CQConnectorUtil.WriteStringToLog("GetConsentOnPolicyPage :: consent not given");
                }
            	
            }catch(SocketTimeoutException e) {            	
            	CQConnectorUtil.WriteStackToLog(e);
            } finally {
            	ss.close();
            	if (s != null) {
            		s.close();
            	}
            }
            
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        
        // Runs whether or not a reply arrived, so a child still open after a timeout or error is
        // ended here.
        try {
        	if (process != null) {
        		process.destroy();
        	}
        } catch (Exception e) {
      	  	CQConnectorUtil.WriteStackToLog(e);
        }

        return retval;

    }

    /**
     * Standalone entry point that only opens the consent flow for a fixed sample URL and discards
     * the result.
     */
    public static void main(String[] args) {
		System.out.println("main");
	
		CQCustomConnectServiceImpl service = new CQCustomConnectServiceImpl();
		service.GetConsentOnPolicyPage("https://www.portal.example");
   }
}
