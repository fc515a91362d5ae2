/*
 * Holds the settings of one host measurement and moves them to and from an XML element.
 * setConfiguration reads the scalar attributes, then builds a runner, computation logic and log
 * location info from child elements found by tag name. getConfiguration writes the same shape
 * back, leaving out null values. The runner is handed the default flag read just before it, so the
 * attributes must be parsed before the children. deepClone gives each copy its own runner, logic
 * and location objects, and isEnabled decides from the data type alone whether the measurement is
 * active.
 */
package zalmerio.eye.util.hosts.measurements;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

/**
 * Contains the configuration for a host measurement.
 * Such as:
 * the sampling interval, the measurement runner, the computation logic and the log location info. 
 * 
 */
public class HostMeasurementConfiguration implements Cloneable {

	/**
	 * Shared by all instances; used only to report a failed clone in deepClone.
	 */
	protected static final Logger log = Logger.getLogger(HostMeasurementConfiguration.class);

	/**
	 * Name of the element written by getConfiguration; setConfiguration does not check the tag of
	 * the element it is given, so any element passed in is read.
	 */
	public static final String HOSTS_MEASUREMENT_CONFIGURATION_TAG = "HostMeasurementConfiguration";
	public static final String IS_DEFAULT_ATT = "isDefault";
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String MEASUREMENT_DATA_TYPE_ATT = "measurementDataType";
	public static final String SAMPLING_INTERVAL_ATT = "samplingInterval";

	/**
	 * Values of the measurementDataType attribute; only the "none" value is compared against in
	 * this class, in isEnabled.
	 */
	public static final String MEASUREMENT_DATA_TYPE_NONE = "none";
	public static final String MEASUREMENT_DATA_TYPE_INTERNAL = "internal";
	public static final String MEASUREMENT_DATA_TYPE_EXTERNAL = "external";	

	//whether associated with default host measurement or specific host
	protected boolean isDefault = false;

	//the measurement supported by this host measurement configuration 
	protected String measurementType;

	//measurement data type - none, internal or external
	protected String measurementDataType;
	
	//sampling interval - how frequent measurements should occur
	protected String samplingInterval;

	//contains the configuration for running the measurements over all hosts of the host type 
	protected HostsMeasurementRunner measurementRunner;

	//contains the configuration for the computation logic, i.e. logic to determine when an alert occurs
	//based on the host measurement 
	protected HostMeasurementComputationLogic measurementComputationLogic;

	//contains information regarding which Log Measurement bean will perform the measurement for this host for log based measurements
	protected HostMeasurementLogLocationInfo measurementLocationInfo;



	/**
	 * Creates the element on doc but does not attach it anywhere; the caller decides where it
	 * goes.
	 */
	public Element getConfiguration(Document doc)
	{
		Element hostMeasurementConfigurationElem = doc.createElement(HOSTS_MEASUREMENT_CONFIGURATION_TAG);

		// isDefault is always written, as "true" or "false", while the three string attributes
		// below are written only when non-null, so an unset field is simply absent from the XML.
		hostMeasurementConfigurationElem.setAttribute(IS_DEFAULT_ATT, String.valueOf(isDefault));

		if (measurementType != null)
			hostMeasurementConfigurationElem.setAttribute(MEASUREMENT_TYPE_ATT, measurementType);

		if (measurementDataType != null)
			hostMeasurementConfigurationElem.setAttribute(MEASUREMENT_DATA_TYPE_ATT, measurementDataType);

		if (samplingInterval != null)
			hostMeasurementConfigurationElem.setAttribute(SAMPLING_INTERVAL_ATT, samplingInterval);
		
		//hostMeasurementRunner
		if ( (measurementRunner != null) && (measurementRunner.getSchedOp() != null) )
		{
			// The runner is written only when it has a scheduled operation (getSchedOp non-null);
			// a runner without one is dropped from the XML and will be missing after a reload.
			Element hostMeasurementRunnerElem = measurementRunner.getConfiguration(doc);
			if (hostMeasurementRunnerElem != null)
				hostMeasurementConfigurationElem.appendChild(hostMeasurementRunnerElem);
		}

		//hostMeasurementComputationLogic
		if (measurementComputationLogic != null)
		{
			// Children are appended in the order runner, computation logic, location info; reading
			// finds each by tag name, so it does not rely on this order.
			Element hostMeasurementComputationLogicElem = measurementComputationLogic.getConfiguration(doc);
			if (hostMeasurementComputationLogicElem != null)
				hostMeasurementConfigurationElem.appendChild(hostMeasurementComputationLogicElem);
		}


		//hostMeasurementLocationInfo
		if (measurementLocationInfo != null)
		{
			Element hostMeasurementLocationInfoElem = measurementLocationInfo.getConfiguration(doc);
			if (hostMeasurementLocationInfoElem != null)
				hostMeasurementConfigurationElem.appendChild(hostMeasurementLocationInfoElem);
		}

		return hostMeasurementConfigurationElem;


	}



	/**
	 * isDefault falls back to false and the three strings to null when their attributes are
	 * missing.
	 */
	public void setConfiguration(Element elem)
	{
		setDefault(XMLUtil.getAttribute(elem,IS_DEFAULT_ATT, false));
		setMeasurementType(XMLUtil.getAttribute(elem,MEASUREMENT_TYPE_ATT, null));
		setMeasurementDataType(XMLUtil.getAttribute(elem,MEASUREMENT_DATA_TYPE_ATT, null));
		setSamplingInterval(XMLUtil.getAttribute(elem,SAMPLING_INTERVAL_ATT, null));


		//hostMeasurementRunner
		Element hostMeasurementRunnerElem = XMLUtil.getElementByTagName(elem, "HostsMeasurementRunner");
		// When a child element is missing, the object already held in the field is kept rather
		// than cleared; the same holds for the logic and location info below.
		if (hostMeasurementRunnerElem != null)
		{
			measurementRunner = new HostsMeasurementRunner();
			// Must come after setDefault above, so the runner gets the flag read from this element
			// instead of the one held before the call.
			measurementRunner.setDefault(isDefault());
			measurementRunner.setConfiguration(hostMeasurementRunnerElem);
		}
		
		//hostMeasurementComputationLogic
		Element hostMeasurementComputationLogicElem = XMLUtil.getElementByTagName(elem, "HostMeasurementComputationLogic");
		if (hostMeasurementComputationLogicElem != null)
		{
			measurementComputationLogic = new HostMeasurementComputationLogic();
			measurementComputationLogic.setConfiguration(hostMeasurementComputationLogicElem);
		}


		//hostMeasurementLocationInfo
		Element hostMeasurementLogLocationInfoElem =  XMLUtil.getElementByTagName(elem, HostMeasurementLogLocationInfo.HOST_MEASUREMENT_LOCATION_INFO_TAG);
		// Found by the tag constant of HostMeasurementLogLocationInfo, the same one it writes in
		// its own getConfiguration.
		if (hostMeasurementLogLocationInfoElem != null)
		{
			measurementLocationInfo = new HostMeasurementLogLocationInfo();
			measurementLocationInfo.setConfiguration(hostMeasurementLogLocationInfoElem);
		}
	}




	public boolean isDefault() {
		return isDefault;
	}



	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}



	public String getMeasurementType() {
		return measurementType;
	}



	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getMeasurementDataType() {
		return measurementDataType;
	}



	public void setMeasurementDataType(String measurementDataType) {
		this.measurementDataType = measurementDataType;
	}


	public String getSamplingInterval() {
		return samplingInterval;
	}



	public void setSamplingInterval(String samplingInterval) {
		this.samplingInterval = samplingInterval;
	}



	public HostsMeasurementRunner getMeasurementRunner() {
		return measurementRunner;
	}



	public void setMeasurementRunner(HostsMeasurementRunner measurementRunner) {
		this.measurementRunner = measurementRunner;
	}



	public HostMeasurementComputationLogic getMeasurementComputationLogic() {
		return measurementComputationLogic;
	}



	public void setMeasurementComputationLogic(
			HostMeasurementComputationLogic measurementComputationLogic) {
		this.measurementComputationLogic = measurementComputationLogic;
	}



	public HostMeasurementLogLocationInfo getMeasurementLocationInfo() {
		return measurementLocationInfo;
	}



	public void setMeasurementLocationInfo(
			HostMeasurementLogLocationInfo measurementLocationInfo) {
		this.measurementLocationInfo = measurementLocationInfo;
	}


	/**
	 * Clone this object, together with clones of its measurement runner,
	 * computation logic and location info.
	 * 
	 * @return Object
	 */
	public Object deepClone()
	{
		HostMeasurementConfiguration configuration = null;
		try
		{
			// Object.clone gives a shallow copy: the strings and the isDefault flag are copied,
			// while the runner, logic and location fields still point at this instance's objects
			// until they are replaced below.
			configuration=(HostMeasurementConfiguration)this.clone();
			if  (this.getMeasurementRunner() != null)
			{
				HostsMeasurementRunner measurementRunner = (HostsMeasurementRunner)this.getMeasurementRunner().clone();
				// If a component's clone returns null, the copy keeps sharing the original's
				// component.
				if (measurementRunner != null)
					configuration.setMeasurementRunner(measurementRunner);
			}
			if  (this.getMeasurementComputationLogic() != null)
			{
				HostMeasurementComputationLogic measurementComputationLogic 
					= (HostMeasurementComputationLogic)this.getMeasurementComputationLogic().clone();
				
				if (measurementComputationLogic != null)
					configuration.setMeasurementComputationLogic(measurementComputationLogic);
				
			}
			if  (this.getMeasurementLocationInfo() != null)
			{
				HostMeasurementLogLocationInfo measurementLocationInfo 
					= (HostMeasurementLogLocationInfo)this.getMeasurementLocationInfo().clone();
				
				if (measurementLocationInfo != null)
					configuration.setMeasurementLocationInfo(measurementLocationInfo);
				
			}
		}
		catch(CloneNotSupportedException e)
		{
			// If the exception comes from cloning this object, configuration is still null and
			// null is returned, so callers must handle a null result.
			log.error("Failed to clone HostMeasurementConfiguration",e);
		}
		return configuration;
	}
	
	
	public boolean isEnabled() {
		// Any non-null data type other than "none" enables the measurement: "internal" and
		// "external" give true, as would an unrecognised string such as "foo", while null or
		// "none" give false.
		String type = getMeasurementDataType();
		if ((type != null) && (!type.equals(MEASUREMENT_DATA_TYPE_NONE)) )
			return true;
		else
			return false;
	}	



}
