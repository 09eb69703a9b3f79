/*
 * Reads XML inputs into file-dependency lists and into connector settings. parseXML and
 * parseFolderXML turn every "node" element of a dependency file into a CQFileNode that holds a
 * file name and its relative dependent paths; parseFolderXML also groups those records under
 * "target" folder attributes. GetVersionFromCQPackageList pulls one version string out of a
 * package-list XML string by XPath. The remaining methods each re-parse the file named by
 * CQConnectorUtil.CQPREFERENCEFILE on every call. They either write first-match values into static
 * fields of CQConnectorUtil or into CQConnectorInterface.OauthVariables, or return a flag. Every
 * method catches all exceptions and logs the stack, then falls back to a partial list, null or
 * false, or leaves unread settings as they were.
 */
import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The Class CQXmlParser.
 */
public class CQXmlParser {

	/**
	 * Parse xml.
	 *
	 * @param xmlFile the xml file
	 * @return the array list
	 */
	public static ArrayList<CQFileNode> parseXML(String xmlFile)
	{
		ArrayList<CQFileNode> retVal = new ArrayList<CQFileNode>();
		File fXmlFile = new File(xmlFile);
		// A missing file returns the empty list without logging, so the caller cannot tell it
		// apart from a file with no node elements.
		if (!fXmlFile.exists())
			return retVal;
		
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(fXmlFile);
			
			// getElementsByTagName walks the whole tree in document order, so nested node elements
			// are visited too, each as its own entry.
			NodeList nList = doc.getElementsByTagName("node");
			for (int i = 0; i < nList.getLength(); i++) {
				Node node = nList.item(i);
				// The name is the trimmed text of the node's first child, which is the text before
				// any dependent element. A node that is empty or starts with an element throws
				// here, and the catch ends the whole parse.
				String fileName = node.getFirstChild().getNodeValue().trim();
				CQConnectorUtil.WriteStringToLog("XML PARSE: New node", fileName);
				ArrayList<String> dependents = new ArrayList<String>();
				// Only element children count as dependents; the type check skips the text child
				// that held the file name.
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
				
						// %20 becomes a space, then every % and + is escaped so the decode below
						// returns the text unchanged. For example "a%20b+c%d" becomes "a b+c%d",
						// then "a b%2bc%25d", and decodes back to "a b+c%d".
						String childNodeValue = child.getFirstChild().getNodeValue().trim().replaceAll("%20", " ").replaceAll("%", "%25").replaceAll("\\+", "%2b");
						childNodeValue = URLDecoder.decode(childNodeValue, "UTF-8");
						File file = new File(childNodeValue);
						// Absolute paths are only logged and dropped; relative ones are kept with
						// backslashes turned into forward slashes.
						if (file.isAbsolute()) {
							CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent not added", childNodeValue); 
						} else {
							CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent added", childNodeValue); 
							dependents.add(childNodeValue.replace('\\', '/'));
						}
					}
				}
				retVal.add(new CQFileNode(fileName, dependents));
			}
		}  catch (Exception e) {
			// Entries added before the failure stay in the returned list.
			CQConnectorUtil.WriteStackToLog(e,xmlFile);
		}
		
		return retVal;
	}
	
	/**
	 * Parses a folder.xml file and returns a list of entries with target folder and its binary dependencies
	 *
	 * @param xmlFile the folder xml file
	 * @return List: list of entries with target folder and its binary dependencies
	 */
	public static List<Map.Entry<String, ArrayList<CQFileNode>>> parseFolderXML(String xmlFile)
	{
		List<Map.Entry<String, ArrayList<CQFileNode>>> pairList=new ArrayList<Map.Entry<String, ArrayList<CQFileNode>>>();
		File fXmlFile = new File(xmlFile);
		if (!fXmlFile.exists())
			return pairList;
		
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(fXmlFile);
			
			NodeList nList = doc.getElementsByTagName("node");
			
			ArrayList<CQFileNode> nodes = new ArrayList<CQFileNode>();	
			// target holds the folder of the group being built; empty means no target has been
			// seen yet.
			String target="";
			
			for (int i = 0; i < nList.getLength(); i++) {
				
				Node node = nList.item(i);
				
				// getAttribute returns an empty string when the attribute is absent, so a node
				// without target joins the current group.
				String newtarget= ((Element) node).getAttribute("target");
				
				// Example: node(target=A), node, node(target=B) gives [(A,[n1,n2]),(B,[n3])]. A is
				// closed when B appears, and B is flushed after the loop.
				if(!newtarget.isEmpty())
				{
					// A group is emitted only if it has a target and at least one node. Nodes seen
					// before the first target sit in a group with an empty target and are
					// discarded when nodes is replaced below.
					if(!target.isEmpty() && nodes.size() !=0)
					{
						// Results are kept in a list of entries rather than a map, so a target
						// that appears again later produces a second entry instead of merging.
						Map.Entry<String, ArrayList<CQFileNode>> pair=new AbstractMap.SimpleEntry<String, ArrayList<CQFileNode>>(target, nodes);
						pairList.add(pair);
					}
					target = newtarget;
					// A fresh list is needed because the previous one now belongs to the emitted
					// entry.
					nodes = new ArrayList<CQFileNode>();	
				}
				
				String fileName = node.getFirstChild().getNodeValue().trim();
				CQConnectorUtil.WriteStringToLog("XML PARSE: New node", fileName);
				ArrayList<String> dependents = new ArrayList<String>();
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						
						// Unlike parseXML, %20 is not turned into a space first. So "a%20b" is
						// escaped to "a%2520b" and decodes back to the literal "a%20b".
						String childNodeValue = child.getFirstChild().getNodeValue().trim().replaceAll("%", "%25").replaceAll("\\+", "%2b");
						childNodeValue = URLDecoder.decode(childNodeValue, "UTF-8");
											
						File file = new File(childNodeValue);
						if (file.isAbsolute()) {
							CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent not added", childNodeValue); 
						} else {
							CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent added", childNodeValue); 
							dependents.add(childNodeValue.replace('\\', '/'));
						}
					}
				}
				
				nodes.add(new CQFileNode(fileName, dependents));
			}
			
			// Flushes the last group, which the loop never closes.
			if(!target.isEmpty() && nodes.size() !=0)
			{
				Map.Entry<String, ArrayList<CQFileNode>> pair=new AbstractMap.SimpleEntry<String, ArrayList<CQFileNode>>(target, nodes);
				pairList.add(pair);
			}
			
		}  catch (Exception e) {
			// Groups flushed before the failure are returned; the group in progress is lost.
			CQConnectorUtil.WriteStackToLog(e,xmlFile);
		}
		
		return pairList;
	}
	
	/**
	 * Gets the version of the com.adobe.fmdita package from the passed package list XML.
	 * 
	 *  @param packmgr XML document 
	 * 
	 * @return the version component. 
	 */
	public static String GetVersionFromCQPackageList(String packmgr) {
		try{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setValidating(false);
			// Do not resolve external entities or DTDs from the received document
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();
			InputSource is =new InputSource(new StringReader(packmgr));

			Document doc = builder.parse(is);

			// Selects the version child of any package element that has a group child equal to the
			// fixed id; only the first match is used.
			XPathExpression xpath = XPathFactory.newInstance().newXPath().compile("//package[group='com.adobe.fmdita']/version");
			NodeList nodeList = (NodeList)xpath.evaluate(doc, XPathConstants.NODESET);

			Element el = (Element)nodeList.item(0);
			// getTextContent joins all descendant text. When nothing matches, item(0) is null, the
			// call throws, and the catch path returns null.
			return el.getTextContent();
		} catch(Exception e){
			CQConnectorUtil.WriteStackToLog(e);
		}
		return null;
	}
	
	/*
	 * Parses the cqpreference file for key value pairs.
	 * and initializes the connector settings.
	 */
	public static void GetCacheInitDetails() {
		// Each preference reader below re-reads and re-parses this file on every call; nothing is
		// cached between calls.
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc != null) {
			
				// Caching - Max URL version count
				NodeList nList = doc.getElementsByTagName("MaxCapacityOfUriCache");
				// Only the first matching element is read. An absent element leaves
				// MaxCacheCapacity as it was, while a present element with an empty value sets the
				// default of 50000.
				if (nList != null && nList.getLength() > 0) {
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					int val=50000;
					if(valuesVal!= null && !valuesVal.isEmpty())
						val= Integer.parseInt(valuesVal);
					CQConnectorUtil.MaxCacheCapacity = val;
				}
				
				// Caching - URL validity single level
				NodeList nList1 = doc.getElementsByTagName("SingleLevelTTL");
				if (nList1 != null && nList1.getLength() > 0) {
					Node nNode = nList1.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					int val=1000;
					if(valuesVal!= null && !valuesVal.isEmpty())
						val= Integer.parseInt(valuesVal);
					CQConnectorUtil.SingleLevelTTL = val;
				}
				
				// Caching - URL validity multi level
				NodeList nList2 = doc.getElementsByTagName("MultiLevelTTL");
				// Same rule with a default of 2000; since this setting is read last, a bad value
				// skips only this one.
				if (nList2 != null && nList2.getLength() > 0) {
					Node nNode = nList2.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					int val=2000;
					if(valuesVal!= null && !valuesVal.isEmpty())
						val= Integer.parseInt(valuesVal);
					CQConnectorUtil.MultiLevelTTL = val;
				}
			}
			
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	
	/*
	 * Parses the cqpreference file for key value pairs.
	 * and initializes the connector settings.
	 */
	public static void GetOauthTokenListFromCQPreferenceFile() {
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc != null) {
			
				// Every OauthField element is processed in document order, so a label repeated
				// later writes again for the same key.
				NodeList nList = doc.getElementsByTagName("OauthField");
				for (int i = 0; i < nList.getLength(); i++) {
					Node nNode = nList.item(i);
					Element eElement = (Element) nNode;
					
					CQConnectorUtil.CQPrefOauthKeys cqprefkey = null;
					
					String cqprefval = "";
					String labelVal = eElement.getAttribute("label");
					String valuesVal = eElement.getAttribute("values");
					
					// Labels are compared with each key's getCqprefkey() text, ignoring case. The
					// value comes from the "values" attribute and reads as empty when that
					// attribute is absent.
					if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.HOST.getCqprefkey())){
						cqprefkey = CQConnectorUtil.CQPrefOauthKeys.HOST;
						cqprefval = valuesVal;
					} else if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.PORT.getCqprefkey())){
						cqprefkey = CQConnectorUtil.CQPrefOauthKeys.PORT;
						cqprefval = valuesVal;
					} else if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.PROTOCOL.getCqprefkey())){
						cqprefkey = CQConnectorUtil.CQPrefOauthKeys.PROTOCOL;
						cqprefval = valuesVal;
					} else if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.AEMCONFIGID.getCqprefkey())){
						cqprefkey = CQConnectorUtil.CQPrefOauthKeys.AEMCONFIGID;
						cqprefval = valuesVal;
					}
					
					// The lock is the shared map itself, so this write is ordered with any other
					// code that synchronizes on the same object.
					synchronized (CQConnectorInterface.OauthVariables)
					{
						CQConnectorInterface.OauthVariables.put(cqprefkey,cqprefval);
					}
					
				}
			}
			
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	
	/**
	 * Reads four custom-connect settings in order. An absent element leaves its field unchanged,
	 * and an empty value attribute sets the default shown.
	 */
	public static void GetCustomConnectDetails() {
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc != null) {
			
				NodeList nList = doc.getElementsByTagName("CQCustomConnect");
				if(nList != null && nList.getLength() > 0)
				{
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					boolean val=false;
					if(valuesVal!= null && !valuesVal.isEmpty())
					 val= Boolean.parseBoolean(valuesVal);
					CQConnectorUtil.CQCustomConnect = val;
				}
				
				nList = doc.getElementsByTagName("CQCustomConnectPort");
				if(nList != null && nList.getLength() > 0)
				{
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					Integer val=0;
					if(valuesVal!= null && !valuesVal.isEmpty())
					 val= Integer.parseInt(valuesVal);
					CQConnectorUtil.CQCustomConnectPort = val;
				}
				
				nList = doc.getElementsByTagName("CQCustomConnectTimeout");
				if(nList != null && nList.getLength() > 0)
				{
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					Integer val=300;
					if(valuesVal!= null && !valuesVal.isEmpty())
					 val= Integer.parseInt(valuesVal);
					CQConnectorUtil.CQCustomConnectTimeout = val;
				}
				
				nList = doc.getElementsByTagName("CQCustomConnectServiceName");
				if(nList != null && nList.getLength() > 0)
				{
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String valuesVal = eElement.getAttribute("value");
					String val="CQCustomConnectService";
					if(valuesVal!= null && !valuesVal.isEmpty())
					 val= valuesVal;
					CQConnectorUtil.CQCustomConnectServiceName = val;
				}
			}
			
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}

	
	/*
	 * Parses the cqpreference file for key value pairs.
	 * and initializes the connector settings.
	 */
	public static void GetClientCertificateAliasOverride() {
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc != null) {
			
				NodeList nList = doc.getElementsByTagName("ClientCertificateAliasOverride");
				// The override is cleared before the lookup, so an absent element removes any
				// earlier override. A parse failure before this line keeps the old value.
				CQConnectorUtil.CQClientCertificateAliasOverride = "";
				if(nList != null && nList.getLength() > 0)
				{
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					String val = eElement.getAttribute("value");
					// An empty or missing value attribute stores an empty string.
					CQConnectorUtil.CQClientCertificateAliasOverride = val;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	
	public static void SetMaxThreadCountOverride() {
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc != null) {
			
				NodeList nList = doc.getElementsByTagName("MaxThreadCount");
				if(nList != null && nList.getLength() > 0)
				{
					Node nNode = nList.item(0);
					Element eElement = (Element) nNode;
					// There is no default here: an empty or missing value makes parseInt throw,
					// and the field keeps its previous value.
					CQConnectorUtil.CQMaxThreadCountOverride = Integer.parseInt(eElement.getAttribute("value"));
				}
			}

		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	
	/**
	 * Returns true only when the file parses, the element exists and its first occurrence has a
	 * value equal to "true" ignoring case. Every other case, including a missing file, returns
	 * false.
	 */
	public static boolean GetLogConnectionStats() {
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc == null)
				return false;

			NodeList nList = doc.getElementsByTagName("LogConnectionStats");
			if(nList != null && nList.getLength() > 0)
			{
				Node nNode = nList.item(0);
				Element eElement = (Element) nNode;
				return Boolean.parseBoolean(eElement.getAttribute("value"));
			}

		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return false;
	}
	
	/**
	 * Follows the same rules as GetLogConnectionStats, applied to the ShowTitleForFile element.
	 */
	public static boolean GetShowTitleForFile() {
		String inputFile = CQConnectorUtil.CQPREFERENCEFILE;
		try {

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(inputFile));
			doc.getDocumentElement().normalize();
			if (doc == null)
				return false;

			NodeList nList = doc.getElementsByTagName("ShowTitleForFile");
			if(nList != null && nList.getLength() > 0)
			{
				Node nNode = nList.item(0);
				Element eElement = (Element) nNode;
				return Boolean.parseBoolean(eElement.getAttribute("value"));
			}

		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return false;
	}
}
