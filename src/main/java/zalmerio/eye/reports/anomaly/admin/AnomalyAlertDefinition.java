package zalmerio.eye.reports.anomaly.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One deviation band, measured in standard deviations from the mean; a value whose distance falls
 * inside the band produces an alert. clone() gives a shallow copy.
 */
public class AnomalyAlertDefinition implements Cloneable
{
	//config params
	public static final String ANOMALY_ALERT_DEFINITION_TAG = "AnomalyAlertDefinition";
	public static final String KEY_ATT = "alertKey";
	public static final String GROUP_ATT = "group";
	public static final String FROM_DEV_FACTOR_ATT = "fromDevFactor";
	public static final String TO_DEV_FACTOR_ATT = "toDevFactor";
	public static final String ALERT_TEXT_ATT = "alertText";
	public static final String ID_ATT = "id";
	public static final String NEGATIVE_ATT = "negative";
	public static final String RISK_WEIGHT_ATT = "risk";	
		
	protected String key;
	protected String group;//group name
	protected double fromDevFactor = -1;
	protected double toDevFactor = -1;//-1 means unlimited
	protected String id;
	protected String alertText;//alert text		
	protected boolean negative;
	protected double riskWeight;
	
	protected final static Logger log = Logger.getLogger(AnomalyAlertDefinition.class);
	
    public void setConfiguration(Element elem)
    {
    	setKey(XMLUtil.getAttribute(elem,KEY_ATT,null));
    	setGroup(XMLUtil.getAttribute(elem,GROUP_ATT,null));
    	// Missing attributes fall back to null, -1.0, false and 0.0.
    	setFromDevFactor(XMLUtil.getAttribute(elem,FROM_DEV_FACTOR_ATT,-1.0));
    	setToDevFactor(XMLUtil.getAttribute(elem,TO_DEV_FACTOR_ATT,-1.0));
    	setId(XMLUtil.getAttribute(elem,ID_ATT,null));
    	setAlertText(XMLUtil.getAttribute(elem,ALERT_TEXT_ATT,null));
    	setNegative(XMLUtil.getAttribute(elem,NEGATIVE_ATT,false));
    	setRiskWeight(XMLUtil.getAttribute(elem,RISK_WEIGHT_ATT,0.0));    	
    }
	
    public Element getConfiguration(Document doc)
    {
    	Element elem = doc.createElement(ANOMALY_ALERT_DEFINITION_TAG);
    	elem.setAttribute("classKey",getClass().getName());
    	
    	if(key!=null)
    		elem.setAttribute(KEY_ATT,key);
    	
    	if(group!=null)
    		elem.setAttribute(GROUP_ATT,group);
    	
    	// Both factors are always written, even -1, so "unlimited" survives a save and reload.
    	elem.setAttribute(FROM_DEV_FACTOR_ATT ,String.valueOf(fromDevFactor));
    	elem.setAttribute(TO_DEV_FACTOR_ATT,String.valueOf(toDevFactor));
    	
    	if(id!=null)
    		elem.setAttribute(ID_ATT,id);
    	if(alertText!=null)
    		elem.setAttribute(ALERT_TEXT_ATT,alertText);
    	elem.setAttribute(NEGATIVE_ATT,String.valueOf(negative));
    	elem.setAttribute(RISK_WEIGHT_ATT,String.valueOf(riskWeight));
    	
    	return elem;       
    }
	
	/**
     * Returns alert if the value exceeds the deviation factor range
     * @param value
     * @param mean
     * @param stdDev
     * @return
     */
	public AnomalyAlert getAnomalyAlert(double value,double mean,double stdDev)
	{
		double diff = value - mean;
		double diffAbs = Math.abs(diff);
		
		//if diff<0 and negative then diff=abs(diff)
		double diffToCompare = (diff<0 && isNegative()) ? diffAbs : diff;
		
		// The lower bound is inclusive and the upper bound exclusive; toDevFactor -1 removes the
		// upper bound. With fromDevFactor -1, any diff of at least -stdDev passes.
		if(diffToCompare>=stdDev*fromDevFactor &&
		   (toDevFactor==-1 || diffToCompare<stdDev*toDevFactor))
		{
			//guard against std dev = 0
			double devFactor = stdDev!=0 ? (diffAbs/stdDev) : Double.MAX_VALUE;			
			
			return createAlert(devFactor);				
		}
		
		return null;
	}    
    
    /**
     * Creates and returns alert
     * @param devFactor
     * @return
     */
    public AnomalyAlert createAlert(double devFactor)
    {
    	// The alert carries the combined key without the group prefix.
    	AnomalyAlert alert = new AnomalyAlert(this.getKey(),getCombinedKey(false),
				devFactor,getAlertText(),getRiskWeight());    	
    	return alert;
    }
    
    /**
     * Returns combined key. If addGroup is true then adding group in front
     * so group:fromFactor:toFactor:[n,p]
     * @param addGroup
     * @return
     */
    public String getCombinedKey(boolean addGroup)
    {
    	// A non-empty id replaces the generated key, even when addGroup is true.
    	if(getId()!=null && getId().length()>0)
    		return getId();
    	
        StringBuffer sb = new StringBuffer();
        if(addGroup)
        {
        	if(group!=null)
        		sb.append(group);
        	else
        		sb.append("-");
        	
        	sb.append(":");
        }
        
        // For example, group "g", from 2.0, to -1.0 and positive give "g:2.0:-1.0:p", or
        // "2.0:-1.0:p" without the group.
        sb.append(getFromDevFactor());
    	sb.append(":");
    	sb.append(getToDevFactor());
    	sb.append(":");
    	sb.append(negative? "n" : "p" );
    	
        return sb.toString();
    }
    
    public Object clone()
    {
    	AnomalyAlertDefinition alertDef = null;
    	
    	try
		{
    		// The class implements Cloneable, so Object.clone succeeds here and copies fields
    		// shallowly.
    		alertDef = (AnomalyAlertDefinition)super.clone();
		}
		catch(CloneNotSupportedException e)
		{		
			log.error("Failed to clone anomaly alert definition "+getCombinedKey(true),e);
		}
    	
    	return alertDef;    	
    }


	/**
	 * @return Returns the key.
	 */
	public String getKey()
	{
		return key;
	}
	/**
	 * @param key The key to set.
	 */
	public void setKey(String key)
	{
		this.key = key;
	}
	
	
	/**
	 * @return Returns the fromDevFactor.
	 */
	public double getFromDevFactor()
	{
		return fromDevFactor;
	}
	/**
	 * @param fromDevFactor The fromDevFactor to set.
	 */
	public void setFromDevFactor(double fromDevFactor)
	{
		this.fromDevFactor = fromDevFactor;
	}
	
	/**
	 * @return Returns the toDevFactor.
	 */
	public double getToDevFactor()
	{
		return toDevFactor;
	}
	/**
	 * @param toDevFactor The toDevFactor to set.
	 */
	public void setToDevFactor(double toDevFactor)
	{
		this.toDevFactor = toDevFactor;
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
	 * @return Returns the alertText.
	 */
	public String getAlertText()
	{
		return alertText;
	}
	/**
	 * @param alertText The alertText to set.
	 */
	public void setAlertText(String alertText)
	{
		this.alertText = alertText;
	}
	/**
	 * @return Returns the negative.
	 */
	public boolean isNegative()
	{
		return negative;
	}
	/**
	 * @param negative The negative to set.
	 */
	public void setNegative(boolean negative)
	{
		this.negative = negative;
	}
	/**
	 * @return Returns the riskWeight.
	 */
	public double getRiskWeight()
	{
		return riskWeight;
	}
	/**
	 * @param riskWeight The riskWeight to set.
	 */
	public void setRiskWeight(double riskWeight)
	{
		this.riskWeight = riskWeight;
	}
	/**
	 * 
	 * @return Returns the group.
	 */
	public String getGroup()
	{
		return group;
	}
	/**
	 * @param group The group to set.
	 */
	public void setGroup(String group)
	{
		this.group = group;
	}  
}
