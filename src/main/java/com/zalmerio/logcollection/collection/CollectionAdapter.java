package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.data.CollectionInfo;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.LocationInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Base abstract class for collection adapters. Defines common adapter behavior, such as it mandatory configuration XML parameters, collection adapter info and collection adapter status. 
 * Any collection adapter should extend this class.
 *
 */
public abstract class CollectionAdapter  
{
	public static final String COLLECTION_ADAPTER_TAG = "CollectionAdapter";
	public static final String TYPE_ATT = "type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name"; 
	
	public static final int NA = 0; 
	public static final int LOADING_STATUS = 1; 
	public static final int INIT_STATUS = 2; 
	public static final int RUNNING_STATUS = 3; 
	public static final int IDLE_STATUS = 4;

	protected static final Logger log = Logger.getLogger(CollectionAdapter.class); 

	protected String id;
	protected String name;
	protected CollectionPolicy policy;
	protected StatusInfo statusInfo;
	protected CollectionQuery query;
	protected CollectionInfo collectionInfo;
	protected LocationInfo locationInfo;
	protected CollectionAdapterResult result;
	protected List listeners = new LinkedList();
	protected boolean cancel = false;  
	protected AdapterCollectionRequest request;
	protected CollectionAdapterStatus status;
	protected List tasks = new ArrayList();
	protected SourcePolicy sourcePolicy;
 
	/**
	 * Connecting to a log data source.
	 * 
	 * @throws Exception
	 */
	public abstract void connect() throws Exception;
	
	/**
	 * Init this adapter. Should be called before the collect methid
	 * 
	 * @return CollectionAdapterStatus object that contain init status
	 */
	public abstract CollectionAdapterStatus init();
	
	/**
	 * Data collection process. Collects data according to the collection adapter configuration.
	 */
	public abstract void collect();

	public abstract void close();
	
	/**
	 * Stop data collection.
	 */
	public abstract void stop();
	
	/**
	 * @return the collection info of this collection adapter
	 */
	public abstract AdapterCollectionInfo getAdapterCollectionInfo();
	
	/**
	 * @return the collection adapter type
	 */
	public abstract String getType();
	
	/**
	 * @return a new AdapterMetaData object
	 */
	public abstract AdapterMetaData createMetaData();
	
	/**
	 * @return a CollectionAdapterBuilder that creates collection adapters
	 */
	public abstract CollectionAdapterBuilder getBuilder();
	
	public abstract boolean commit(WriterInfo winfo);
	
	/**
	 * Sets adapter confiuration using the xml configuration element. This method should be overiden to load adapter specific parameters.
	 * overriding metho should call super.setConfiguration first. If failed to load a CollectionAdapter child tasks - 
	 * they will not be set . This task failuar should be logged but should not fail the load of the entire configuration 
	 * 
	 * @param elem
	 */
	public void setConfiguration(Element elem)
	{
		// The id and name become null when their attributes are missing. They are not kept from
		// the previous configuration.
		this.setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
			
		//locationInfo...
		Element locationInfoElem = XMLUtil.getFirstElementByTagName(elem, "LocationInfo");
		// If the element is missing, any existing locationInfo is kept rather than cleared. The
		// same holds for policy and sourcePolicy below.
		if(locationInfoElem != null)
		{
			// The concrete class comes from the element itself. A null result leaves locationInfo
			// null.
			locationInfo = (LocationInfo)Configurator.createInstance(locationInfoElem);
			if(locationInfo != null)
				locationInfo.setConfiguration(locationInfoElem);
		}
		
		//policy
		Element policyElem = XMLUtil.getFirstElementByTagName(elem, "CollectionPolicy");
		if(policyElem != null)
		{
			policy = new CollectionPolicy();
			policy.setConfiguration(policyElem);
		}
		
		//source policy
		Element sourcePolicyElem = XMLUtil.getFirstElementByTagName(elem, "SourcePolicy");
		if(sourcePolicyElem != null)
		{
			Object o = null;
			o = Configurator.createInstance(sourcePolicyElem);
			
			// A null instance, or one that is not a SourcePolicy, is silently ignored.
			if(o instanceof SourcePolicy)
			{
				SourcePolicy sp = (SourcePolicy)o;
				sp.setConfiguration(sourcePolicyElem);
				
				this.setSourcePolicy(sp);
			}
		}
		
		//tasks
		setTasksConfiguration(elem);
	}
	
	/**
	 * For loading the adapter's tasks
	 * 
	 * @param elem
	 */
	protected void setTasksConfiguration(Element elem)
	{
		// The list is reset first, so reloading replaces the tasks rather than appending to them.
		tasks = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		if( list == null )
			return;
		
		for( int i = 0 ; i < list.size() ; i++ )
		{
			Element e = (Element)list.get(i);
			
			try
			{
				String id = XMLUtil.getAttribute(e, "id", null);
				XpoTask task = null;  
				// A task whose id is already known to the manager is reused as the shared
				// instance. Only tasks without a known id are built from the XML.
				if(id != null && id.length() > 0)
					task = XpoTaskManager.getInstance().getXpoTaskById(id);
				
				if(task == null) //non persistent (new)
				{
					task = (XpoTask)Configurator.createInstance(e);
					if(task != null)
						task.setConfiguration(e);
				}
				
				if(task != null)
					tasks.add(task);
			}
			catch(Exception ex)
			{
				// A failing task is logged and skipped, so the remaining tasks and the rest of the
				// configuration still load.
				log.error("Failed to load task in collection adapter " + this.getName() + " ,id = " + this.getId(), ex);
			}
		}
	}

	/**
	 * Creates the xml representation of this adapter's configuration. Subclasses should override this method to include their specific properties.
	 * An overriding method shuld call super.getConfiguration first.
	 * 
	 * @param doc
	 * @return Element object
	 */
	public Element getConfiguration(Document doc)
	{
		// Children are written in the order location, policy, source policy, tasks.
		// setConfiguration looks each one up by tag name.
		Element elem = doc.createElement(COLLECTION_ADAPTER_TAG);
		
		if(this.getType() != null)
			elem.setAttribute(TYPE_ATT, this.getType());
		if(this.id != null)
			elem.setAttribute(ID_ATT, this.id);
		if(this.name != null)
			elem.setAttribute(NAME_ATT, this.name);
		// Always written, so the runtime subclass can be recreated when the XML is loaded again.
		elem.setAttribute("classKey", this.getClass().getName());
		
		//add locationInfo
		if(this.locationInfo != null)
		{
			Element e = this.locationInfo.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		
		//add policy
		if(this.policy != null)
		{
			Element e = this.policy.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		
		//add source policy
		if(this.sourcePolicy != null)
		{
			Element e = this.sourcePolicy.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		
		//add tasks
		updateTasksConfiguration(doc, elem);
		
		return elem;
	}
	
	/**
	 * Every entry in tasks must be an XpoTask, or the cast fails. A null list writes no task
	 * elements.
	 */
	public void updateTasksConfiguration(Document doc, Element elem)
	{
		if(tasks == null)
			return;
		
		for(int i = 0 ; i < tasks.size() ; i ++)
		{
			XpoTask task = (XpoTask)tasks.get(i);
			
			Element e = task.getConfiguration(doc);
			elem.appendChild(e);
		}
	}

	/**
	 * Updates this CollectionAdapter configuration from the Properties object.
	 * 
	 * @param prop
	 */
	public void updateFromProperties(Properties prop)
	{
		// A missing "name" property keeps the current name.
		this.setName(prop.getProperty("name", getName()));
		
		updateTasks(prop);
	}
	
	/**
	 * Tasks change only when mailTo is non-empty. Otherwise the existing tasks are left untouched.
	 */
	protected void updateTasks(Properties prop)
	{
		String mailTo = prop.getProperty("mailTo");
		String mailSubject = prop.getProperty("mailSubject");
		
		if(mailTo != null && mailTo.length() > 0)
		{
			MailTask task = new MailTask();
			task.setToId(mailTo);
			task.setFromId("systemAddress");
			if(mailSubject == null || mailSubject.length() == 0)
				mailSubject = "[COLLECTION_NAME]";
			task.setSubject(mailSubject);
			
			tasks.clear(); //a single predefined email task replaces any existing tasks
			tasks.add(task);
		}
	}
	
	
	/**
	 * Add an adapter listener.
	 * 
	 * @param listener
	 */
	public void addListener(CollectionAdapterListener listener)
	{
		listeners.add(listener);
	}
	
	
	/**
	 * @return the locationInfo of this adapter that defined the locations of that this adapter collects
	 */
	public LocationInfo getAdapterInformation()
	{
		return locationInfo;
	}
	
	
	/**
	 * The order matters. updateRequest must run before init() so that the subclass init always
	 * sees a non-null request that is linked back to this adapter.
	 */
	public CollectionAdapterStatus init(AdapterCollectionRequest request)
	{
		 this.setRequest(request);
		 updateRequest();
		 return init();
	}
	
	/**
	 * A null request is replaced by a new one that carries the default alert thresholds and no
	 * history.
	 */
	public void updateRequest()
	{
		if(request == null)
			request = new AdapterCollectionRequest();
		
		request.setCollectionAdapter(this);
		
		//overriding adapters can add code here - but must call super.updateRequest first	
	}
	
	/**
	 * Called when adapter CU is updated. Default implementation ignores the call. Override this method to implement specific behavior.
	 * @param cu
	 * @param cuAdminRequest
	 */
	public void update(CollectionUnit cu, CollectionUnitAdminRequest cuAdminRequest)
	{
		//nothing, implement in subclasses
	}
	
	/**
	 * Creates and initialized TaskData object based on the given parameters.
	 * 
	 * @param cuName
	 * @param msg
	 * @return TaskData object
	 */
	public static TaskData createTaskData(String cuName, String msg)
	{
		// The keys are placeholders that tasks substitute, such as "[CU_NAME]" and "[MESSAGE]".
		TaskData taskData = new TaskData();
		
		Properties prop = new Properties();
		prop.setProperty("[CU_NAME]", cuName);
		prop.setProperty("[MESSAGE]", msg);
		
		String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	   	// A new SimpleDateFormat is built on each call because SimpleDateFormat is not thread-safe
	   	// and must not be shared.
	   	SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
	    	
	    long genTime = System.currentTimeMillis();
	    prop.setProperty("[GENERATED_TIME]", genTime <= 0 ? "N/A" : dateFormat.format(new Date(genTime)));
		
		taskData.setTaskDataProperties(prop);
		
		return taskData;
	}

	/**
	 * @return the adapter id
	 */
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}

	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}

	public void setCollectionInfo(CollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}

	public CollectionQuery getQuery() {
		return query;
	}

	public void setQuery(CollectionQuery query) {
		this.query = query;
	}

	public CollectionPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(CollectionPolicy policy) {
		this.policy = policy;
	}
	
	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}
	
	public CollectionAdapterResult getResult() {
		return result;
	}

	public void setResult(CollectionAdapterResult result) {
		this.result = result;
	}

	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Only sets the flag. No method in this class resets it.
	 */
	public void cancel() {
		this.cancel = true;
	}

	public AdapterCollectionRequest getRequest() {
		return request;
	}

	public void setRequest(AdapterCollectionRequest request) {
		this.request = request;
	}

	public CollectionAdapterStatus getStatus() {
		return status;
	}

	public void setStatus(CollectionAdapterStatus status) {
		this.status = status;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this adapter's tasks.
	 */
	public List getTasks() {
		return tasks;
	}

	public void setTasks(List tasks) {
		this.tasks = tasks;
	}

	public SourcePolicy getSourcePolicy() {
		return sourcePolicy;
	}

	public void setSourcePolicy(SourcePolicy sourcePolicy) {
		this.sourcePolicy = sourcePolicy;
	}
	

}
