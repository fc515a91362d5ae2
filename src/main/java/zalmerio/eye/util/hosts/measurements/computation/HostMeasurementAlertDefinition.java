package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Host measurement alert defintion class. Used to make decision about exceed measurement value parameters in
 * some measurements totals
 *
 */
public class HostMeasurementAlertDefinition implements Cloneable
{
	/** Host Measurement alert definition tag */
	public static final String HOST_MEASUREMENT_ALERT_DEFINITION_TAG = "HostMeasurementAlertDefinition";
	
	/** Measurement type attribute */
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";

	/** Id attribute */
	public static final String ID_ATT = "id";
	
	/** Alert text attribute */
	public static final String ALERT_TEXT_ATT = "alertText";

	/** Min measurement value attribute */
	public static final String MIN_VALUE_ATT = "minValue";

	/** Max measurement value attribute */
	public static final String MAX_VALUE_ATT = "maxValue";

	/** Duration attribute */
	public static final String DURATION_ATT = "duration";
	
	/** Risk weight attribute */
	public static final String RISK_WEIGHT_ATT = "riskWeight";
	
	/** Measurement type */
	protected String measurementType;
	
	/** Definition id */
	protected String id;

	/** Alert text */
	protected String alertText;
	
	/** Min bound of value interval */
	protected double minValue = Double.NaN;

	/** Max bound of value interval */
	protected double maxValue = Double.NaN;

	/** Duration */
	protected long duration = -1;
	
	/** Risk weight */
	protected double riskWeight = -1;

	/**
	 * Sets measurement configuration from config element
	 * @param elem config element
	 */
	public void setConfiguration(Element elem)
	{
		// Missing attributes fall back to null text, NaN bounds, and -1 duration and risk weight.
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setAlertText(XMLUtil.getAttribute(elem, ALERT_TEXT_ATT, null));
		setMinValue(XMLUtil.getAttribute(elem, MIN_VALUE_ATT, Double.NaN));
		setMaxValue(XMLUtil.getAttribute(elem, MAX_VALUE_ATT, Double.NaN));
		setDuration(XMLUtil.getAttribute(elem, DURATION_ATT, -1L));
		setRiskWeight(XMLUtil.getAttribute(elem, RISK_WEIGHT_ATT, -1.0));
	}
	
	/**
	 * Get measurement item configuration as element to store it in xml configuration document
	 * @param doc - xml document
	 * @return - configuration element of alert item
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(HOST_MEASUREMENT_ALERT_DEFINITION_TAG);
		// Null text attributes are left out, so reading them back yields the null defaults.
		if(getMeasurementType() != null)
			elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());
		if(getId() != null)
			elem.setAttribute(ID_ATT, getId());
		if(getAlertText() != null)
			elem.setAttribute(ALERT_TEXT_ATT, getAlertText());
		// Bounds, duration and risk weight are always written, so an unset bound appears as "NaN".
		elem.setAttribute(MIN_VALUE_ATT, String.valueOf(getMinValue()));
		elem.setAttribute(MAX_VALUE_ATT, String.valueOf(getMaxValue()));
		elem.setAttribute(DURATION_ATT, String.valueOf(getDuration()));
		elem.setAttribute(RISK_WEIGHT_ATT, String.valueOf(getRiskWeight()));
		return(elem);
	}
	
	/**
	 * Check if alert definition is in matching measurement value range
	 * @param value - measurement value
	 * @return 
	 * 	- true: if value in matching range
	 *  - other way false
	 */
	protected boolean inRange(double value)
	{
		// A NaN bound leaves that side open, and both bounds are inclusive. E.g. min 80 with no
		// max matches 80 but not 79.9. A NaN value matches only when both bounds are NaN.
		if(((Double.isNaN(getMinValue())) ||
				(getMinValue() <= value))&&
				((Double.isNaN(getMaxValue())) ||
				(getMaxValue() >= value)))
			return(true);
		else
			return(false);
	}
	
	/** 
	 * Class comparator to sort intervals by min value
	 */
	static class HostMeasurementAlertDefinitionComparator implements Comparator, Serializable {

		/**
		 * Compare method
		 */
		public int compare(Object o1, Object o2)
		{
			// Null entries sort before all definitions.
			if(o1 == null)
				return(-1);
			if(o2 == null)
				return(1);
				
			HostMeasurementAlertDefinition ma1 = (HostMeasurementAlertDefinition)o1;
			HostMeasurementAlertDefinition ma2 = (HostMeasurementAlertDefinition)o2;
				
			double min1 = ma1.getMinValue();
			double min2 = ma2.getMinValue();
			
			// A definition without a lower bound sorts before any that has one, so open-ended
			// ranges come first.
			if ((Double.isNaN(min1)) ||
				(min1 < min2))
				return (-1);
				
			if ((min1 > min2) ||
				(Double.isNaN(min2)))
				return (1);

			return (0);
		}

		private static final long serialVersionUID = -1856291752552283822L;
	}
	
	/**
	 * Cloneable is implemented, so super.clone succeeds. The copy shares no mutable state, because
	 * every field is a primitive or a String.
	 */
	public Object clone() 
	{
		HostMeasurementAlertDefinition alertDef = null;
		
		try
		{
			alertDef = (HostMeasurementAlertDefinition)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone HostMeasurementAlertDefinition" + getId(), e);
		}
			
		return(alertDef);
	}

	
	/**
	 * Get measurement type
	 * @return - measurement type
	 */
	public String getMeasurementType() {
		return measurementType;
	}

	/**
	 * Set measurement type
	 * @param measurementType - measurement type to set
	 */
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	/**
	 * Get alert definition id
	 * @return - id of alert definition
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set alert definition id
	 * @param id - id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Get alert text
	 * @return - text of alert, raised by alert definition
	 */
	public String getAlertText() {
		return alertText;
	}

	/**
	 * Set alert text
	 * @param alertText rised by this definition
	 */
	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}
	
	/**
	 * Get min value of value range, after that this definition begins operate
	 * @return Returns the minValue.
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * Set min value of value range, after that this definition begins operate
	 * @param minValue The minValue to set.
	 */
	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * Get max value of value range, after that this definition stops operate
	 * @return - Returns the maxValue.
	 */
	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * Set max value of value range, after that this definition stops operate
	 * @param maxValue - The maxValue to set.
	 */
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Get duration
	 * @return - Returns the duration.
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Set duration
	 * @param duration - The duration to set.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Get risk weight
	 * @return riskWeight - Returns the riskWeight.
	 */
	public double getRiskWeight() {
		return riskWeight;
	}

	/**
	 * Set risk weight
	 * @param riskWeight - The riskWeight to set.
	 */
	public void setRiskWeight(double riskWeight) {
		this.riskWeight = riskWeight;
	}

	/** Logger */
	protected static final Logger log = Logger.getLogger(HostMeasurementAlertDefinition.class);
	
	/** Alert definition comparator instance */
	public static final HostMeasurementAlertDefinitionComparator alertDefComp = new HostMeasurementAlertDefinitionComparator();
}
