/*
 * Shows a web page in a JavaFX window and reports over a loopback TCP socket whether the user
 * clicked the page element with id "btn". main reads the URL, the parent's port and a timeout in
 * seconds from its arguments, connects to the parent before launching the UI, and starts a timer
 * thread that closes the socket and exits the JVM when the timeout passes. State lives in static
 * fields because Application.launch creates its own instance, so main and the instance methods
 * share data only through them. When the application stops, one UTF string, "ConsentGiven: Yes" or
 * "ConsentGiven: No", is written back and the socket is closed.
 */
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class FxWebView extends Application {
	
	private static String m_url;
	private static Socket m_socket;
	private static int m_ssport;
	private static int m_timeout;
	/**
	 * Set only by the click handler and read only in stop, so it stays false unless the button was
	 * clicked.
	 */
	private static boolean m_marineNetPolicyConsent = false;
	
	public static String getUrl() {
		return m_url;
	}

	public static void setUrl(String  	url) {
		m_url = url;
	}

	 public static int getSSPort() {
		return m_ssport;
	}

  
	public static void setSSPort(int  	ssport) {
		m_ssport = ssport;
	}
	
	 public static int getTimeout() {
   		return m_timeout;
  	}

	public static void setTimeout(int  	timeout) {
		m_timeout = timeout;
	}
	
	public static Socket getSocket() {
	   return m_socket;
	}
 
	public static void setSocket(Socket socket) {
		m_socket = socket;
	 }
	
	public static boolean getMarineNetPolicyConsent() {
	   return m_marineNetPolicyConsent;
	}

  public void start(final Stage stage) {


    final WebView webView = new WebView();
    webView.setContextMenuEnabled(false);

    final WebEngine webEngine = webView.getEngine();

    webEngine.load (getUrl());

    webEngine.titleProperty().addListener (new ChangeListener<String>() {
      @Override public void changed(ObservableValue<? extends String> ov, String oldvalue, String newvalue) {      	 
        stage.setTitle(newvalue);
      }
    });
    
    // Runs on every load that succeeds, including later navigations, attaching the click listener
    // to each newly loaded document's "btn" element.
    webEngine.getLoadWorker().stateProperty().addListener(
    	    new ChangeListener() {
    	        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
    	        	if (newValue == Worker.State.SUCCEEDED) {
	      		      System.out.println("Document finished loading");
	      		      
	      			  // on click of the agree button, record consent and close the window
	      		      EventListener btnListener = new EventListener() {
	      		     	   @Override
	      		     	   public void handleEvent(Event evt) {
	      	                System.out.println("Agree Button clicked");
	      	                // Set before closing so that stop, which closing the only window
	      	                // triggers, already sees true.
	      	                m_marineNetPolicyConsent = true;
	      	                stage.close();
	      	                
	      	            }
	      		      };
	      		      
	      		      // attach the listener to the element with id "btn"
	      		     Document doc = webEngine.getDocument();
      			     Element btn = doc.getElementById("btn");
      			 	 ((EventTarget)btn).addEventListener("click", btnListener, false);
    	        	}
    	    }
    });

    VBox root = new VBox();
    root.getChildren().add(webView);

    Scene scene = new Scene(root);
    stage.setScene(scene);
    stage.show();

  }

  public static void main(String[] args) {

	try {	
		setUrl( args[0]);
		setSSPort(Integer.parseInt(args[1]));
		setTimeout(Integer.parseInt(args[2]));

		Socket cs=new Socket(InetAddress.getLoopbackAddress(),getSSPort());
				
		setSocket(cs); // set FxWebView socket
		
		// Seconds to milliseconds, e.g. a timeout of 120 gives 120000.
		Integer timeoutInMilliSeconds = getTimeout() * 1000;
		
		synchronized(cs)
	    {
	       // Closing the socket before System.exit makes the parent's readUTF hit end of stream;
	       // System.exit skips stop, so no reply is written on this path.
	       new Thread( ()-> {
	           try {
	               Thread.sleep(timeoutInMilliSeconds);
	               cs.close();
	               System.exit(0);
	           }
	           catch(Exception e){
	               e.printStackTrace();
	           }   
	       }).start();     
	    }	

		// Blocks until the JavaFX application exits, and start and stop run on an instance JavaFX
		// creates.
		Application.launch(null);
		
	}catch (Exception e) {
		e.printStackTrace();
	}
  }
  
  /**
   * The reply text must match the parent's exact comparison with "ConsentGiven: Yes"; anything
   * else counts as refusal there.
   */
  public void stop() {
	  System.out.println("Closing FxWebView");
	  try { 
	        String consentGiven = "ConsentGiven: ";
			if (getMarineNetPolicyConsent()) {
				consentGiven = consentGiven + "Yes";
			} else {
				consentGiven = consentGiven + "No";
			}
			Socket s = getSocket();
			DataOutputStream dout=new DataOutputStream(s.getOutputStream());
	   		dout.writeUTF(consentGiven); 
	   		dout.flush();
	   		// Closing the output stream also closes the socket, which tells the parent the reply
	   		// is complete.
	   		dout.close();
	        s.close();
	    } 
	  catch(Exception e) {
		  System.out.println (e.getStackTrace());
	  }  
  }
 
}
