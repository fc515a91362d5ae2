/*
 * Abstract base for the access details of a location: id, name, action, account, constraints and
 * size. These are read from and written to an XML element, and subclasses supply the type, key,
 * description, init, accept and close behaviour.
 */
package com.zalmerio.logcollection.locations;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * A location Info instance holds all information required for accessing a 
 * resource indicated by the location. It does not contain the resource identifier (location). 
 */
public abstract class LocationInfo implements Cloneable, Serializable {
	
	/**
	 * Tag name of the element built by getConfiguration.
	 */
	public static final String LOCATION_INFO_TAG = "LocationInfo";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String ACTION_ATT = "action";
	
	/**
	 * isRead, isWrite and isDelete compare against these values exactly and case-sensitively.
	 */
	public static final String READ_ACTION = "read";
	public static final String WRITE_ACTION = "write";
	public static final String DELETE_ACTION = "delete";
	public static final String EXEC_ACTION = "execute";
	
	protected static final Logger log = Logger.getLogger(LocationInfo.class);
	
	protected String id;
	
	/**
	 * A name of this location info. This can be any meaningful expression.
	 */
	protected String name;
	
	/**
	 * The action for which this location info used for (Read, Write, Execute, Delete etc). 
	 */
	protected String action;
	
	protected Account account;
	
	protected LocationInfoConstraints constraints;
	
	/**
	 * An optional size field.
	 */
	protected long size;
	
	public abstract String getType();
	public abstract void close();
	public abstract String getKey();
	
	/**
	 * Does nothing here; subclasses can override it to refresh size.
	 */
	public void updateSize(){
	}
	
	/**
	 * Missing attributes set id, name and action to null, replacing earlier values; account and
	 * constraints change only when their child element is present.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setAction(XMLUtil.getAttribute(elem, ACTION_ATT, null));
		
		Element accElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (accElem != null){
			loadAccount(accElem);
		}
		
		//create constraints from xml
		Element constraintsElem = XMLUtil.getFirstElementByTagName(elem, "LocationInfoConstraints");
		if (constraintsElem != null){
			constraints = new LocationInfoConstraints();
			constraints.setConfiguration(constraintsElem);
		}		
	}
	/**
	 * An id attribute is first looked up in the address book; if there is no id or no match, a new
	 * account is built and configured from the element. A null result still clears the account.
	 */
	protected void loadAccount(Element accountElem){
		Account acc = null;
		if (accountElem != null){
			if (accountElem.hasAttribute("id")){
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
			}
			if (acc == null){
				acc = (Account)Configurator.createInstance(accountElem);
        		if (acc != null) acc.setConfiguration(accountElem);
			}
		}
		setAccount(acc);
	}
	
	
	/**
	 * The classKey attribute records the concrete class, and null fields are left out of the
	 * element.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOCATION_INFO_TAG);
		elem.setAttribute("classKey", getClass().getName());
		if (id != null) elem.setAttribute(ID_ATT, id);
		if (name != null) elem.setAttribute(NAME_ATT, name);
		if (action != null) elem.setAttribute(ACTION_ATT, action);
		if (account != null){
			Element e = account.getConfiguration(doc);
			if (e != null) elem.appendChild(e);
		}
		if (constraints != null){
			Element e = constraints.getConfiguration(doc);
			if (e != null) elem.appendChild(e);
		}
		
		return elem;
	}
	
	public boolean isRead(){
		if (action != null && action.equals(READ_ACTION)){
			return true;
		}
		return false;
	}
	
	public boolean isWrite(){
		if (action != null && action.equals(WRITE_ACTION)){
			return true;
		}
		return false;
	}
	
	public boolean isDelete(){
		if (action != null && action.equals(DELETE_ACTION)){
			return true;
		}
		return false;
	}	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public LocationInfoConstraints getConstraints() {
		return constraints;
	}

	public void setConstraints(LocationInfoConstraints constraints) {
		this.constraints = constraints;
	}
	
	/**
	 * The copy is shallow, so the clone shares its account and constraints objects; on
	 * CloneNotSupportedException the error is logged and null is returned.
	 */
	@Override
	public Object clone(){
		LocationInfo info = null;
		try{
			info = (LocationInfo)super.clone();
		}catch (CloneNotSupportedException ex){
			log.error("Failed to clone location info " + (id != null ? id : ""), ex);
		}		
		return info;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public abstract String getLocationDescription();
	
	public abstract void init();

	public abstract boolean accept(Object location);

}
