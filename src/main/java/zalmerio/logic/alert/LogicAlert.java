/*
 * Base alert carrying entity and event identity plus a free-form alert data string. Its fields
 * serialize to "key=value" pairs joined by ";" and are read back by splitting on that separator.
 * Subclasses extend addData and initDataFromProperties to add fields. getDataAsProperties
 * assembles the substitution table for AlertFormatter, and setErrorInfoProp and setErrorPropTag
 * add error entries and short tag aliases to it.
 */
package zalmerio.logic.alert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainSessionDataRepository;

public abstract class LogicAlert {

	public static final String EVENT_TYPE_DATA = "eventType";
	
	public static final String ENTITY_TYPE_DATA = "entityType";
	
	public static final String ENTITY_PARADIGM_ID_DATA = "entityParadigmId";
	
	public static final String EVENT_DATA = "eventData";
	
	protected String id;

	protected String type;

	protected long timestamp;

	protected String entityParadigmId;
	
	protected String entityType;
	
	protected String eventType;
	
	protected String alertData;
	
	protected BrainSessionDataRepository brainDataSesRep;
	
	public LogicAlert(BrainSessionDataRepository _rep){
		brainDataSesRep = _rep;
	}
	
	public LogicAlert(){};
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * When no type was set, the runtime class name is used.
	 */
	public String getType(){
		return (type == null? this.getClass().getName() : type);
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getShowType(){
		return getType();
	}


	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * addData is overridable; a subclass that adds fields there must also read them in
	 * initDataFromProperties, or they are lost on the round trip.
	 */
	public String getDataAsString() {
		
		Properties prop = new Properties();
		
		addData(prop);
		
		return parsePropertiesToString(prop);
		
		
	}
	
	/**
	 * Pairs follow Properties iteration order, which is not fixed. Values must not contain the
	 * separator, because parseStringToProperties splits on it without unescaping.
	 */
	protected String parsePropertiesToString(Properties prop){
		
		StringBuffer result = new StringBuffer();
		
		for (Iterator iter =  prop.keySet().iterator(); iter.hasNext(); ) {

			String key = (String) iter.next();

			if(result.length() > 0){
				result.append(getDataSeparator());
			}
			
			result.append(key);
			result.append("=");
			result.append(prop.getProperty(key));

		}
		
		return result.toString();
		
	}
	
	/**
	 * A null key or value is skipped, so unset fields are missing from the string and read back as
	 * the "" default.
	 */
	protected void addData(Properties prop,String key,String value){
		if(key != null && value != null){
			prop.setProperty(key,value);
		}
	}
	
	public void initDataFromString(String data){
		Properties prop = parseStringToProperties(data);
		initDataFromProperties(prop);
	}
	
	/**
	 * StringTokenizer drops empty tokens, so ";;" adds nothing. "eventType=2;entityType=Edge"
	 * yields two properties.
	 */
	protected Properties parseStringToProperties(String data){

		Properties prop = new Properties();
		
		StringTokenizer tokens = new StringTokenizer(data,getDataSeparator());

		while(tokens.hasMoreTokens()){

			parseSingleStringProperty(prop,tokens.nextToken());

		}
		
		return prop;
		
	}

	
	/**
	 * Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". A token with no "=", or
	 * one that starts with "=", is dropped.
	 */
	private void parseSingleStringProperty(Properties prop, String str){

		
		int index = str.indexOf("=");
		if(index > 0){

			String key = str.substring(0,index);
			String value = str.substring(index + 1,str.length());
			prop.setProperty(key,value);

		}
	}

	
	protected String getDataProperty(Properties prop,String key,String defaultValue){
	
		String result = prop.getProperty(key);

		if(result == null){
			return defaultValue;
		}
		
		return result;
		
	}

	protected void addData(Properties prop) {
		
		addData(prop,EVENT_TYPE_DATA,getEventType());
		addData(prop,ENTITY_TYPE_DATA,getEntityType());
		addData(prop,ENTITY_PARADIGM_ID_DATA,getEntityParadigmId());
		addData(prop,EVENT_DATA,getAlertData());
	}
	
	protected void initDataFromProperties(Properties prop){
		
		// Missing keys become "" rather than null, so a null field comes back as "".
		setEventType(getDataProperty(prop,EVENT_TYPE_DATA,""));
		setEntityType(getDataProperty(prop,ENTITY_TYPE_DATA,""));
		setEntityParadigmId(getDataProperty(prop,ENTITY_PARADIGM_ID_DATA,""));
		setAlertData(getDataProperty(prop,EVENT_DATA,""));
		
	}
	
	protected String getDataSeparator(){
		return ";";
	}

	
	/**
	 * Starts from a copy of every loaded template. It adds the creation time formatted with
	 * AlertFormatter.dateFormat, the raw millisecond timestamp and the host name, falling back to
	 * "N/A". Subclasses can add more entries before formatMessage substitutes them.
	 */
	public Properties getDataAsProperties(){
		
		Properties prop = new Properties();
		prop.putAll(AlertsTemplatesMgr.getInstance().getProp());
		// A timestamp left at 0 formats as the epoch start in the local time zone.
		prop.setProperty(AlertFormatter.ALERT_CREATED,new SimpleDateFormat(AlertFormatter.dateFormat).format(new Date(getTimestamp())));
		prop.setProperty(AlertFormatter.ALERT_CREATED_TIMESTAMP, String.valueOf(getTimestamp()));
		String host = Configuration.getMachineName() == null ? "N/A" : Configuration.getMachineName();
		
		prop.setProperty(AlertFormatter.HOST,host);
		
		return prop;
		
	}

	public String getEntityParadigmId() {
		return entityParadigmId;
	}

	public void setEntityParadigmId(String entityParadigmId) {
		this.entityParadigmId = entityParadigmId;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	
	public String toString(){
		return getDataAsString();
	}

	public BrainSessionDataRepository getBrainDataSesRep() {
		return brainDataSesRep;
	}

	public void setBrainDataSesRep(BrainSessionDataRepository brainDataSesRep) {
		this.brainDataSesRep = brainDataSesRep;
	}

	public String getAlertData() {
		return alertData;
	}

	public void setAlertData(String alertData) {
		this.alertData = alertData;
	}

	
	/**
	 * Reverses AlertAdapter.buildAletErrorInfoMsg. "[code]#7@[msg]#x@" splits on "@" into
	 * "[code]#7" and "[msg]#x", and each of those splits on "#" into key "[code]" and value "7".
	 * Keys keep their brackets, so they act directly as template tags.
	 */
	protected void setErrorInfoProp(Properties prop){
		
		String errorMsgStr = getAlertData();
		
		if(errorMsgStr == null || errorMsgStr.length() == 0 ){
			return;
		}
		
		String[] propArr = errorMsgStr.split("@");
		for(int i=0;propArr != null && i<propArr.length;i++){

			String keyValueStr = propArr[i];
			
			if(keyValueStr != null){
			
				String[] keyValueArr = keyValueStr.split("#");
				
				// an entry with an empty value has no second part after the split
				prop.put(keyValueArr[0] == null ? "N/A" : keyValueArr[0],keyValueArr.length < 2 || keyValueArr[1] == null ? "N/A" : keyValueArr[1]);
				
			}
		}
	}
	
	/**
	 * For each file name registered under type, maps a short tag to the full one. With type "Data"
	 * and name "Disk_Data", "[Disk]" maps to "[Disk_Data]", so a message using the short tag is
	 * rewritten to the full tag whose template text another property holds.
	 */
	protected void setErrorPropTag(Properties prop,String type){
		
		if(prop == null){
			return;
		}
		
		HashSet errorTagsNames = (HashSet)AlertsTemplatesMgr.getInstance().getErrorTagsFilesNames().get(type);
		
		if(errorTagsNames != null && !errorTagsNames.isEmpty()){

			String tagFullName = "";
			String tagName = "";
			
			Iterator it = errorTagsNames.iterator();
			
			while(it.hasNext()){
				
				tagFullName = (String)it.next();
				
				if(tagFullName == null || tagFullName.length() <= 0){
					continue;
				}
				
				// replaceAll removes every occurrence of "_" + type, not only the suffix.
				tagName = tagFullName.replaceAll("_" + type,"");
				
				prop.setProperty("[" + tagName + "]","[" + tagFullName + "]");
				
			}
		}
	}
	
}
