/*
 * Describes a named scanner node: an optional Account and a list of ScanDirectory entries, all
 * loaded from one XML element. setConfiguration creates the account with Configurator from the
 * first Account element, then lets the account configure itself from that element. It then builds
 * one ScanDirectory for each ScanDirectory child of ScanDirectories. Directories can also be
 * appended with addScanDirectory.
 */
package zalmerio.eye.automation.tasks.scan;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ScannerNode {
	public final static String SCANNER_NODE_TAG = "ScannerNode";
	public final static String SCAN_DIRECTORIES_TAG = "ScanDirectories";
	
	public final static String NAME_ATT = "name";
	
	protected String name;
	protected Account account;
	
	/**
	 * A raw list whose elements are ScanDirectory instances; setConfiguration replaces it
	 * wholesale.
	 */
	protected List scanDirectories = new LinkedList();
	
	
	protected void setConfiguration(Element elem){
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (accountElem != null){
			// The created instance must be an Account or this cast throws; a null result leaves
			// any existing account in place.
			Account acc = (Account)Configurator.createInstance(accountElem);
			if (acc != null){
				acc.setConfiguration(accountElem);
				account = acc;
			}
			
			
		}
		
		Element scanDirectoriesElem = XMLUtil.getFirstElementByTagName(elem, SCAN_DIRECTORIES_TAG);
		if (scanDirectoriesElem != null){
			List list = XMLUtil.getChildsElementsByTagName(scanDirectoriesElem, ScanDirectory.SCAN_DIRECTORY_TAG);
			if (list != null){
				// A fresh list is built and swapped in, so directories added earlier through
				// addScanDirectory are dropped.
				List scanDirsList = new LinkedList();
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element)list.get(i);
					ScanDirectory dir = new ScanDirectory();
					dir.setConfiguration(e);
					scanDirsList.add(dir);
				}
				
				scanDirectories = scanDirsList;
			}
		}
	}
	
	public void addScanDirectory(ScanDirectory scanDir){
		scanDirectories.add(scanDir);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this node.
	 */
	public List getScanDirectories() {
		return scanDirectories;
	}

	public void setScanDirectories(List scanDirectories) {
		this.scanDirectories = scanDirectories;
	}
}
