/*
 * Holds one syslog source's id, name, type and host, and the set of collection unit ids it feeds,
 * and converts it to and from a Syslog XML element. setConfiguration reads the attributes of an
 * element and rebuilds the unit set from a comma separated list. getConfiguration writes the same
 * attributes into a new element of the given document and leaves out any that are null. The
 * configuration object is reached only through getConf and setConf and takes no part in the XML
 * round trip.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class Syslog
{
	public static final String SYSLOG_TAG = "Syslog";
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String HOST_ATT = "host";
	public static final String COLLECTION_UNITS_ATT = "collectionUnits";
	
	/**
	 * These are the values expected in the type attribute; nothing in this class checks type
	 * against them.
	 */
	public static final String SYSLOGD_TYPE = "syslogd";
	public static final String WINDOWS_SYSLOG_TYPE = "windowsSyslog";	
		
	protected String id;
	protected String name;
	protected String type;
	protected String host;
	/**
	 * Unit ids are kept as strings in a set, so adding the same id twice keeps one copy.
	 */
	protected HashSet collectionUnits = new HashSet();
	
	protected SyslogConfiguration configuration;
	
	public void addCollectionUnit (String cuId) {
		if (collectionUnits==null)
			collectionUnits = new HashSet();
		collectionUnits.add(cuId);
	}
	
	public void removeCollectionUnit (String cuId) {
		if (collectionUnits!=null)
			collectionUnits.remove(cuId);
	}

	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		
		// collection unit ids are stored as a comma separated list
		String cuIds = XMLUtil.getAttribute(elem, COLLECTION_UNITS_ATT, null);
		// The set is replaced rather than cleared, so units added before this call are dropped and
		// only the listed ids remain.
		collectionUnits = new HashSet();
		if (cuIds != null && cuIds.length() > 0) {
			// split does not trim and drops trailing empty parts, so "a, b," gives the ids "a" and
			// " b".
			String[] cuIdsArr = cuIds.split(",");
			for (int i=0; i < cuIdsArr.length; i++)
				addCollectionUnit(cuIdsArr[i]);
		}
		
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYSLOG_TAG);
		
		if (id!=null)
			elem.setAttribute(ID_ATT,id);
		if (name!=null)
			elem.setAttribute(NAME_ATT,name);
		if (type!=null)
			elem.setAttribute(TYPE_ATT,type);
		if (host!=null)
			elem.setAttribute(HOST_ATT,host);
		String cuIds = null;
		if (collectionUnits != null && collectionUnits.size() > 0) {
			StringBuffer sb = new StringBuffer();
			// Iteration follows HashSet order, not insertion order, so the units cu1 and cu2 may
			// be written as "cu2,cu1"; readers must not rely on the order.
			for (Iterator it = collectionUnits.iterator(); it.hasNext();) {
				String cuId = (String)it.next();
				if (sb.length() > 0)
					sb.append(",");
				sb.append(cuId);
			}
			cuIds = sb.toString(); 
		}
		if (cuIds!=null) {
			elem.setAttribute(COLLECTION_UNITS_ATT,cuIds);
		}
		
		return elem;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Each call copies the set into a new array, so changes to the array do not touch the set.
	 */
	public String[] getCollectionUnits() {
		Iterator it = collectionUnits.iterator();
		List list = new LinkedList();
		while (it.hasNext()) 
			list.add((String)it.next());
		return (String[])list.toArray(new String[list.size()]);
	}

	public void setCollectionUnits(HashSet collectionUnits) {
		this.collectionUnits = collectionUnits;
	}

	public SyslogConfiguration getConf() {
		return configuration;
	}

	public void setConf(SyslogConfiguration configuration) {
		this.configuration = configuration;
	}
}
