/*
 * A single run of a data session, tied to its DataSession by dataSesParadigmId, with start, end
 * and creation times, a counter and a system state. It round-trips through a DataSessionRuntime
 * XML element: setConfiguration reads each attribute with an empty-string or zero default, and
 * getConfiguration writes the same attributes back. getKey combines id and counter into the run's
 * identifier.
 */
package zalmerio.logic.ui.ctrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class DataSessionRuntime {
	
	
	/* ****** Start : xml properties constants ************/
	public static final String DS_RUNTIME_ELE = "DataSessionRuntime";
	
	public static final String DS_RUNTIME_ID_ATT = "id";
	public static final String DS_RUNTIME_PARADIGM_ID_ATT = "paradigmId";
	public static final String DS_RUNTIME_START_TIME_ATT = "startTime";
	public static final String DS_RUNTIME_END_TIME_ATT = "endTime";
	public static final String DS_RUNTIME_CREATED_TIME_ATT = "createdTime";
	public static final String DS_RUNTIME_NAME_ATT = "name";
	public static final String DS_RUNTIME_COUNTER_ATT = "counter";
	public static final String DS_RUNTIME_SYSTEM_STATE_ATT = "systemState";
	
	
	/* ****** End : xml properties constants ************/
	
	
	
	protected String id;
	/**
	 * Id of the owning DataSession; createSessionRuntime fills it from the session's id.
	 */
	protected String dataSesParadigmId;
	protected long startTime;
	protected long endTime;
	protected long createdTime;
	protected String name;
	/**
	 * A zero or negative counter keeps the key equal to the bare id.
	 */
	protected long counter;
	protected int systemState = 0;
	
	
	
	
	
	
	public String getDataSesParadigmId() {
		return dataSesParadigmId;
	}

	public void setDataSesParadigmId(String dataSesParadigmId) {
		this.dataSesParadigmId = dataSesParadigmId;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}



	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}
	
	/*
	 * This method returns the unique identifier of
	 * this data session runtime. The key has the
	 * following format: id_counter
	 * in the case counter is greater that 0.
	 * Otherwise the key has the following
	 * format: id
	 */	
	public String getKey() {
		// The local shadows the field but holds the same value. For id 42 and counter 3 the key is
		// 42_3; with counter 0 it is just 42.
		long counter = getCounter();
		return getId() + (counter> 0? "_"+ counter  : "");
	}	
	
	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}	
	
	public boolean isDeleted(){
		if (systemState == 1)
			return true;
		return false;
	}
	
	/**
	 * Copies times, name, counter and state but keeps this runtime's own id and owning paradigm
	 * id.
	 */
	public void set(DataSessionRuntime dsr){
		setCounter(dsr.getCounter()); 
		setCreatedTime(dsr.getCreatedTime());
		setEndTime(dsr.getEndTime());
		setName(dsr.getName());
		setStartTime(dsr.getStartTime());
		setSystemState(dsr.getSystemState());		
	}
	
	
	public void setConfiguration(Element elem) {
		// Missing attributes fall back to an empty string, 0 or 0L, so a bare element yields a
		// runtime with empty id and name, zero times, and an empty key.
		setId(XMLUtil.getAttribute(elem, DS_RUNTIME_ID_ATT,""));			
		setName(XMLUtil.getAttribute(elem, DS_RUNTIME_NAME_ATT,""));	
		setStartTime(XMLUtil.getAttribute(elem, DS_RUNTIME_START_TIME_ATT,0l));	
		setEndTime(XMLUtil.getAttribute(elem, DS_RUNTIME_END_TIME_ATT,0l));						
		setCreatedTime(XMLUtil.getAttribute(elem, DS_RUNTIME_CREATED_TIME_ATT,0l));
		setCounter(XMLUtil.getAttribute(elem, DS_RUNTIME_COUNTER_ATT,0l));
		setSystemState(XMLUtil.getAttribute(elem, DS_RUNTIME_SYSTEM_STATE_ATT, 0)); 
		setDataSesParadigmId(XMLUtil.getAttribute(elem, DS_RUNTIME_PARADIGM_ID_ATT, ""));
	}
	
	public Element getConfiguration(Document doc) {
		
		// The element is created by doc but not attached; the caller must append it where it
		// belongs.
		Element elem = doc.createElement(DS_RUNTIME_ELE);	
		
		
		// Null strings are written as empty attributes, so reading them back with setConfiguration
		// gives empty strings, not null.
		elem.setAttribute(DS_RUNTIME_ID_ATT, id == null ? "": id);
		elem.setAttribute(DS_RUNTIME_NAME_ATT, name == null ? "": name);
		elem.setAttribute(DS_RUNTIME_PARADIGM_ID_ATT, dataSesParadigmId == null ? "": dataSesParadigmId);
		// Numbers are written with String.valueOf, so a start time of 1500 becomes the attribute
		// text 1500.
		elem.setAttribute(DS_RUNTIME_START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(DS_RUNTIME_END_TIME_ATT, String.valueOf(getEndTime()));
		elem.setAttribute(DS_RUNTIME_CREATED_TIME_ATT, String.valueOf(getCreatedTime()));
		elem.setAttribute(DS_RUNTIME_COUNTER_ATT, String.valueOf(getCounter()));
		elem.setAttribute(DS_RUNTIME_SYSTEM_STATE_ATT, String.valueOf(getSystemState()));
		
		return elem;
		
	} // getConfiguration
	





}// End class DataSessionRuntime
