/*
 * Holds the outcome of one support query: a label, a result payload, an integer health indication,
 * a message, a failure flag and string query properties. It renders that outcome as plain text,
 * HTML or a DOM element. getAsXML builds a SupportResult element carrying the key, an optional
 * queryName and the healthState as attributes. It then appends the payload's own element from its
 * getAsXml method, followed by a QueryProperties child built by getPropertiesElement.
 */
package zalmerio.support;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SupportResult implements Serializable {
	private static final long serialVersionUID = 4029922285296938258L;

	public static final String SUPPORT_RESULT_TAG = "SupportResult";
	public static final String KEY_ATT = "key";
	public static final String QUERY_NAME_ATT = "queryName";
	public static final String DATA_TAG = "Data";
	public static final String HEALTH_STATE_ = "healthState";
	public static final String MESSAGE_ATT = "message";
	public static final String PROPERTIES_ELE = "QueryProperties";
	public static final String PROPERTY_ELE = "Property";
	public static final String PROPERTY_KEY_ATT = "key";
	public static final String PROPERTY_VALUE_ATT = "value";

	protected String key; //result label
	protected SupportResultData data;
	protected int healthState; //health indication
	protected String message;
	//result attributes
	protected Properties queryData = new Properties();
	protected File[] attachedFiles = null;
	protected boolean failed = false;
	protected String queryName;
	
	public SupportResult() {
		
	}
	
	/**
	 * @return the queryName
	 */
	public String getQueryName() {
		return queryName;
	}

	/**
	 * @param queryName the queryName to set
	 */
	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * @return the data
	 */
	public SupportResultData getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(SupportResultData data) {
		this.data = data;
	}
	/**
	 * @return the healthState
	 */
	public int getHealthState() {
		return healthState;
	}
	/**
	 * @param healthState the healthState to set
	 */
	public void setHealthState(int healthState) {
		this.healthState = healthState;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @return the failed
	 */
	public boolean isFailed() {
		return failed;
	}
	/**
	 * @param failed the failed to set
	 */
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	/**
	 * @return the queryData
	 */
	public Properties getQueryData() {
		return queryData;
	}
	/**
	 * @param queryData the queryData to set
	 */
	public void setQueryData(Properties queryData) {
		this.queryData = queryData;
	}
	
	/**
	 * Properties is a Hashtable, so a null key or value throws NullPointerException here. An empty
	 * value is stored but later skipped by getPropertiesElement.
	 */
	public void addQueryProperty(String propKey, String value) {
		this.queryData.put(propKey, value);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("key: " + key);
		sb.append(", data: " + (data != null ? data.toString() : "NA"));
		return sb.toString();
	}
	
	/**
	 * Each part is separated by <br>. Query data is printed through Properties.toString, so one
	 * entry a=1 shows as "query data: {a=1}".
	 */
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		sb.append("key: " + key + "<br>");
		sb.append("query data: " + (queryData != null ? queryData.toString() : ""));
		sb.append(data != null ? "<br>" + data.toHtml()
				: "<br>NA");
		sb.append("<br>result health indication: " + this.healthState);
		return sb.toString();
	}
	
	/**
	 * Any exception while building is caught and turned into a null result instead of a partial
	 * element, so callers must check for null.
	 */
	public Element getAsXML(Document doc) {
		try {
			Element elem = doc.createElement(SUPPORT_RESULT_TAG);
			elem.setAttribute(KEY_ATT, key);
			if (queryName != null) {
				elem.setAttribute(QUERY_NAME_ATT, queryName);
			}
			// A null payload makes this call throw, and the catch below then makes the whole
			// method return null. toString and toHtml print "NA" in that case instead.
			Element dataElem = data.getAsXml(doc);
			if (dataElem != null) {
				elem.appendChild(dataElem);
			}
			// Written as a decimal string; a health state of 2 becomes healthState="2".
			elem.setAttribute(HEALTH_STATE_, String.valueOf(healthState));
			
			Element e = this.getPropertiesElement(doc);
			if (e != null) {
				elem.appendChild(e);
			}
			return elem;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Adds one Property child per entry whose value is non-empty, in hash order rather than
	 * insertion order. An empty map still yields an empty QueryProperties element. For example,
	 * {a=1, b=""} yields a single Property with key="a" and value="1". A non-String key throws
	 * ClassCastException at the cast below, which getAsXML catches.
	 */
	protected Element getPropertiesElement(Document doc) {
		if (queryData == null) {
			return null;
		}
		Element e = doc.createElement(PROPERTIES_ELE);
		Iterator it = queryData.keySet().iterator();
		while(it.hasNext()) {
			String key = (String)it.next();
			// getProperty returns null when the stored value is not a String, so such entries are
			// skipped by the check below.
			String value = queryData.getProperty(key);
			if (value != null && value.length() > 0) {
				Element propElem = doc.createElement(PROPERTY_ELE);
				propElem.setAttribute(PROPERTY_KEY_ATT, key);
				propElem.setAttribute(PROPERTY_VALUE_ATT, value);
				e.appendChild(propElem);
			}
		}
		
		return e;
		
	}
	
	/**
	 * The body is empty, so calling this has no effect unless a subclass overrides it.
	 */
	public void printResult() {
		
	}

}
