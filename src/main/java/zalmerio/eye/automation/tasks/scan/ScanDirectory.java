/*
 * Holds one directory to scan plus an optional nested ScanConfiguration, and moves both to and
 * from XML. setConfiguration reads the scanPath attribute and the ScanConfiguration element that
 * XMLUtil finds under the given element. getConfiguration rebuilds a ScanDirectory element of the
 * same shape, so the two methods round-trip each other.
 */
package zalmerio.eye.automation.tasks.scan;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ScanDirectory {
	public final static String SCAN_DIRECTORY_TAG = "ScanDirectory";
	public final static String ATT_SCAN_PATH = "scanPath";

	protected String scanPath = "";
	protected ScanConfiguration scanConf;
	
	public void setConfiguration(Element elem){
		// null is passed as the default, so an absent attribute can leave scanPath null rather
		// than the initial empty string.
		setScanPath(XMLUtil.getAttribute(elem, ATT_SCAN_PATH, null));
		Element scanConfElem = XMLUtil.getElementByTagName(elem, "ScanConfiguration");
		// With no ScanConfiguration element, scanConf keeps whatever value it already had.
		if (scanConfElem != null){
			ScanConfiguration conf = new ScanConfiguration();
			conf.setConfiguration(scanConfElem);
			scanConf = conf;
		}
		
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SCAN_DIRECTORY_TAG);
		
		// The attribute is left off when the path is null, and reading it back then yields the
		// null default again.
		if (getScanPath() != null)
			elem.setAttribute(ATT_SCAN_PATH, getScanPath());
	
		ScanConfiguration conf = getScanConf();
		if (conf  != null){
			Element scanConfElem = conf.getConfiguration(doc);
			if (scanConfElem != null){
				elem.appendChild(scanConfElem);
			}
		}
		
		return elem;
	}

	public String getScanPath() {
		return scanPath;
	}

	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}

	public ScanConfiguration getScanConf() {
		return scanConf;
	}

	public void setScanConf(ScanConfiguration scanConf) {
		this.scanConf = scanConf;
	}
	
}
