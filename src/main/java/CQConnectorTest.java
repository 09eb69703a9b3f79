/*
 * Runs a timed upload against a repository: main takes server, user, password and workspace from
 * system properties with defaults, opens a session through CQConnectorInterface, then uploads the
 * path named by cq.list into the folder named by cq.folder and prints the elapsed milliseconds.
 * PrintCertificates separately lists each alias and subject name in the Windows personal
 * certificate store.
 */
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class CQConnectorTest
{
	public static void PrintCertificates()
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("Windows-MY");
			// The Windows-MY store is read from the operating system, so no input stream or
			// password is passed.
			ks.load(null,null);
			Enumeration en = ks.aliases();
			while (en.hasMoreElements())
			{
				String aliasKey = (String) en.nextElement();
				X509Certificate c = (X509Certificate) ks.getCertificate(aliasKey);
				System.out.println("---> alias : " + aliasKey + " " + c.getSubjectDN());
			}
		}
		catch (Exception ioe)
		{
			// Failures only print their message, and the method returns normally.
			System.err.println(ioe.getMessage());
		}
		
	}

	public static void main(String[] args)
	{
		try
		{			
			// the server, user, password, workspace, server folder and list file come from settings (-Dcq.server=...)
			String[] credential = { "aem_h", System.getProperty("cq.server", "http://127.0.0.1:4502/"),
					System.getProperty("cq.user", "admin"), System.getProperty("cq.password", ""), System.getProperty("cq.workspace", "crx.default") };
			
			String rootFile = "/content/dam/user1/deps/deps/deps/main.xml";
			
			ArrayList<String> nodePathList = new ArrayList<String>();
			ArrayList<String> nodePathList1 = new ArrayList<String>();
			CQConnectorInterface crxImpl = new CQConnectorInterface();
			crxImpl.CreateCRXSession(credential[0],credential[1],credential[2],credential[3],credential[4],"","","",false,false,false,false,false,false);
			nodePathList.add("C:/Users/jdoe/AppData/Local/Temp/tmpDep");
			nodePathList1.add("/content/dam/iku/sample.xml");
			// Timing starts after the session is opened, so it measures the upload alone.
			long start =System.currentTimeMillis();
			String nodePath=System.getProperty("cq.folder", "/content/dam/user2");
			String xmlPath=System.getProperty("cq.list", "C:/Users/jdoe/AppData/Local/Temp/tmpDep");
			crxImpl.CRXUploadFile(credential[0],nodePath,xmlPath);
			long end =System.currentTimeMillis();
			System.out.println("Time Taken = "+(end-start)+"ms");
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

}
