package zalmerio.eye.reports.anomaly.admin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Defines how anomalies are computed
 */
public abstract class AnomalyComputationLogic implements Serializable
{
	public static final String ANOMALY_LOGIC_TAG = "AnomaliesComputationLogic";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String MIN_STATISTICS_DATA_ATT = "minStatisticsData";

	protected static final Logger log = Logger.getLogger(AnomalyComputationLogic.class);
	
	public static final String DEFAULT_ALERT_KEY = "default";
	
	protected String id;
	protected String name;	
	protected String description;
	/**
	 * -1 is kept when the attribute is missing and is written back as -1.
	 */
	protected long minStatisticsData = -1;//minimum statistical data
	
	/**
	 * Keys are never null, because definitions without a group are dropped. Within a group,
	 * insertion order is kept; groups come out in HashMap order.
	 */
	protected HashMap alertDefsListsMap = new HashMap();//map group name to anomaly alert definitions
	
	/**
	 * Returns anomaly result for a given anomaly statistical result and base statistical result
	 * @param tur
	 * @param base
	 * @return
	 */
	public abstract AnomalyTimeUnitResult createResult(StatisticsTimeUnitResult tur, 
											    StatisticsTimeUnitResult base);
	
	/**
	 * Returns true if any anomaly threshold has been exceeded for a given statistical time 
	 * unit result 
	 * @param tur
	 * @param base
	 * @return
	 */
	public abstract boolean thresholdExceeded(StatisticsTimeUnitResult tur,
											  StatisticsTimeUnitResult base);

	
	/**
	 * Returns the highest anomaly alert for each of the statistic in the time unit result;
	 * @param base
	 * @param group group of the alert definitions to use
	 * @return null if not found
	 */
	public abstract AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base,String group);
	
	public abstract AnomalyResults computeAnomaly(AnomalyQuery query);

	public abstract String getKey();
	
	protected abstract void updateElementWithClassKey(Element elem);
	
    public void setConfiguration(Element elem)
    {
    	setId(XMLUtil.getAttribute(elem,ID_ATT,null));
    	setName(XMLUtil.getAttribute(elem,NAME_ATT,null));
    	setDescription(XMLUtil.getAttribute(elem,DESCRIPTION_ATT,null));
    	setMinStatisticsData(XMLUtil.getAttribute(elem,MIN_STATISTICS_DATA_ATT,-1L));
    	
    	// Each child element is instantiated through Configurator and then configured from that
    	// same element. A null instance is skipped; a non-AnomalyAlertDefinition instance throws
    	// ClassCastException.
    	List alertDefinitions = XMLUtil.getChildsElementsByTagName(elem,
    			AnomalyAlertDefinition.ANOMALY_ALERT_DEFINITION_TAG);
    	if(alertDefinitions!=null)
    	{
    		Element e;
    		Object o;
    		AnomalyAlertDefinition alertDef;
    		for(int i=0;i<alertDefinitions.size();i++)
    		{
    			e = (Element)alertDefinitions.get(i);
    			o = Configurator.createInstance(e);
    			
    			if(o!=null)
    			{
    				alertDef = (AnomalyAlertDefinition)o;
    				alertDef.setConfiguration(e);
    				// The map is not cleared first, so calling setConfiguration twice appends
    				// definitions rather than replacing them.
    				addAnomalyAlertDefinition(alertDef);
    			}
    		}    		
    	}    	
    }
	
	/**
     * Return xml representation as a document from the current config.
     * @param doc
     * @return
     */
    public Element getConfiguration(Document doc)
    {
    	Element elem = doc.createElement(ANOMALY_LOGIC_TAG);
    	updateElementWithClassKey(elem);
    	
    	if(id!=null)
    		elem.setAttribute(ID_ATT,id);
    	if(name!=null)
    		elem.setAttribute(NAME_ATT,name);
    	if(description!=null)
    		elem.setAttribute(DESCRIPTION_ATT,description);
    	// Always written, even when it is -1.
    	elem.setAttribute(MIN_STATISTICS_DATA_ATT,String.valueOf(getMinStatisticsData()));
    	
    	if(alertDefsListsMap!=null)    		
    	{
    		Iterator it = alertDefsListsMap.values().iterator();
    		Element e;
    		List list;
    		AnomalyAlertDefinition alertDef;
    		
    		while(it.hasNext())
    		{
    			list = (List)it.next();
    			for(int i=0;i<list.size();i++)
    			{
    				alertDef = (AnomalyAlertDefinition)list.get(i);
    				e = alertDef.getConfiguration(doc);
        			if(e!=null)
        				elem.appendChild(e);    				
    			}
    		}
    	}
    	
    	return elem;       
    }
	
    public void addAnomalyAlertDefinition(AnomalyAlertDefinition anomalyAlertDef)
    {
    	// Null or groupless definitions are dropped silently, so they also never appear in
    	// getConfiguration.
    	if(anomalyAlertDef==null || anomalyAlertDef.getGroup()==null)
    		return;
    	
    	String key = anomalyAlertDef.getGroup();
    	List list = (List)alertDefsListsMap.get(key);
    	if(list==null)
    	{
    		list = new LinkedList();
    		alertDefsListsMap.put(key,list);
    	}
    	// Duplicates are not checked; adding the same definition twice lists it twice.
    	list.add(anomalyAlertDef);
    }
    
    
    /**
     * Returns the default anomaly alert list
     * @return
     */
    public AnomalyAlertDefinition[] getDefaultAnomalyAlertDefinitionsList()
    {
    	return getAnomalyAlertDefinitionsList(DEFAULT_ALERT_KEY);
    }
    
    /**
     * Get all alert definitions for a given key, return null if not found
     * @param group
     * @return
     */
    public AnomalyAlertDefinition[] getAnomalyAlertDefinitionsList(String group)
    {
    	List list = (List)alertDefsListsMap.get(group);
    	// A missing or empty group returns null rather than an empty array, so callers must check
    	// for null.
    	if(list==null || list.isEmpty())
    		return null;
    	
    	return (AnomalyAlertDefinition[])list.toArray(new 
    			AnomalyAlertDefinition[list.size()]);
    }
    
    
    /**
	 * Returns the highest anomaly alert for each of the statistic in the time unit result 
	 * using default list of alert definition;
	 * @param base
	 * @return null if not found
	 */
	public AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base)
	{
		return getAnomalyAlert(tur,base,DEFAULT_ALERT_KEY);
	}
	
	/**
	 * This class only implements Serializable. Unless the concrete subclass implements Cloneable,
	 * Object.clone throws, the error is logged and null is returned. A successful copy shares
	 * alertDefsListsMap with the original.
	 */
	public Object clone()
	{
		AnomalyComputationLogic logic = null;		
		
		try
		{
			logic = (AnomalyComputationLogic)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			log.error("Failed to clone anomaly computation logic",e);
		}
		
		return logic;
	}


	/**
	 * @return Returns the id.
	 */
	public String getId()
	{
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}  
	
	/**
	 * @return Returns the minStatisticsData.
	 */
	public long getMinStatisticsData()
	{
		return minStatisticsData;
	}
	/**
	 * @param minStatisticsData The minStatisticsData to set.
	 */
	public void setMinStatisticsData(long minStatisticsData)
	{
		this.minStatisticsData = minStatisticsData;
	}
}
