/*
 * Loads a list of scanner nodes from an XML file: load parses the file, takes its first
 * DirectoryScanner element and builds one ScannerNode for each ScannerNode child.
 */
package zalmerio.eye.automation.tasks.scan;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

public class DirectoryScanner {
	
	public static final String DIRECTORY_SCANNER_TAG = "DirectoryScanner";

	protected static final Logger log = Logger.getLogger(DirectoryScanner.class);

	
	/**
	 * Stays null until a configuration is loaded or a list is set.
	 */
	List scannerNodes = null;
	
	
	protected void load(String file) {
		
		// With no file name the scanner is left unconfigured and only a debug message is written.
		if (file == null) {
			if (log.isDebugEnabled())
				log.debug("No scan configuration file defined");
			return;
		}

        Document doc = XMLUtil.parseXML(file);

        NodeList nl = doc.getElementsByTagName(DIRECTORY_SCANNER_TAG);
        setConfiguration((Element)nl.item(0));
        
	}
	

	
	protected void setConfiguration(Element elem) {

		List list = XMLUtil.getChildsElementsByTagName(elem, "ScannerNode");
		if (list != null) {
			// Nodes are collected in a new list and assigned at the end, so the previous list
			// remains if a node fails to configure.
			List scanNodesList = new LinkedList();

			for (int i=0;i < list.size();i++) {
				Element e = (Element)list.get(i);
				ScannerNode scannerNode = new ScannerNode();
				scannerNode.setConfiguration(e);
				
				scanNodesList.add(scannerNode);
			}
			
			scannerNodes = scanNodesList;
		}
	}
	
	
	public List getScannerNodes() {
		return scannerNodes;
	}
	
	public void setScannerNodes(List scannerNodes) {
		this.scannerNodes = scannerNodes;
	}
	
	
	
}
