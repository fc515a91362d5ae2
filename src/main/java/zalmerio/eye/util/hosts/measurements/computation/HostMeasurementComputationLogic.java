/*
 * Reads host measurements one at a time from a log reader, places each one in a time step, and
 * builds alerts grouped by alert id. Alert definitions are loaded from XML in setConfiguration.
 * They are then grouped into duration wrappers. For each measurement and wrapper, a multi
 * computation info collects computation infos. Once it has enough data it yields an alert, and the
 * matching definition fills in that alert's id, risk and text. Each step keeps one problem alert
 * (highest risk, then highest value) and one totals alert, and registers them when the step ends.
 * The definitions list is shared state: getDurationWrappersFromAlertDefinitions may add a default
 * totals definition to it, and clone gives each copy its own list.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReader;

public class HostMeasurementComputationLogic implements Cloneable, Serializable{

	private static final long serialVersionUID = 3570272176263467277L;

	public final static String MEASUREMENT_PROBLEMS_ID = "problems";
	public final static String MEASUREMENT_TOTALS_ID = "totals";
	public final static String MEASUREMENT_TOTALS_NAME = "totals";
	
	final public static String HOST_MEASUREMENT_COMPUTATION_LOGIC_TAG = "HostMeasurementComputationLogic";
	final public static String MEASUREMENT_TYPE_ATT = "measurementType";
	final public static String USE_MEASUREMENT_DEVICE_ID_ATT = "useMeasurementDeviceId";
	
	/**
	 * alertsTexts and alertsRisks use the same index order as this array, so index 0 is the high
	 * level and index 1 is the medium level.
	 */
	public static final String[] alertLevels = 
	{
		"high",
		"medium",
	};

	public static final String[] alertLevelsTexts = 
	{
		"High",
		"Medium",
	};
			
	/**
	 * Both maps are keyed by measurement type, and each value array follows the order of
	 * alertLevels; for example cpu gives "High CPU" with risk 8 at index 0 and "Medium CPU" with
	 * risk 5 at index 1.
	 */
	public static final HashMap alertsTexts = new HashMap();
	public static final HashMap alertsRisks = new HashMap();
	static
	{
		alertsTexts.put("cpu", new String[]{"High CPU", "Medium CPU"});
		alertsTexts.put("memory", new String[]{"High Memory", "Medium Memory"});
		alertsTexts.put("diskSpace", new String[]{"High Disk Space", "Medium Disk Space"});
		
		alertsRisks.put("cpu", new double[]{8, 5});
		alertsRisks.put("memory", new double[]{8, 5});
		alertsRisks.put("diskSpace", new double[]{8, 5});
	}
	
	
	/**
	 * The measurement type handled by an implementing computation logic class.
	 */
	protected String measurementType;

	/**
	 * The alert definitions of this computation logic.
	 */
	protected List alertDefsLists = new LinkedList();

	// ----------------------------------------------------------------------------

	protected boolean useMeasurementDeviceId = true;

	
	// ----------------------------------------------------------------------------

	protected static final Logger log = Logger.getLogger(HostMeasurementComputationLogic.class);

	// ----------------------------------------------------------------------------

	public HashMap computeAlerts(HostMeasurementsLogReader reader, HostMeasurementComputationQuery query)
	{
		// Returns a map from alert id to a LinkedList of HostMeasurementInfo, where each entry
		// covers one step from its start time to start time plus step; if the reader yields no
		// measurement the map is empty.
		long step = query.getSteps();
		long startTime = query.getStartTime();
		
		HostMeasurement measurement = null;
		
		long startTimeByStep = -1;
		long lastStartTimeByStep = -1;
		
		HashMap multiAlertInfosMap = new HashMap();
		HashMap alertsMap = new HashMap();
		
		HostMeasurementInfo lastProblem = null;
		HostMeasurementInfo currProblem = null;
		HostMeasurementInfo lastTotals = null;
		HostMeasurementInfo currTotals = null;
		
		// Wrappers are built once per call, and building them may add a default totals definition
		// to alertDefsLists.
		DurationWrapper[] durationWrappers = getDurationWrappersFromAlertDefinitions();

		// Alerts are collected per step (start time .. start time + step):
		// 	- problems = the alert with the highest risk weight in the step (only if risk weight > 0)
		//  - totals = the last totals alert of the step
		// 	- alert id, risk and text come from the matching alert definition
		// alerts for a measurement type are updated by time as we receive them
		while ((measurement = reader.next()) != null)
		{
			// Measurements whose step start is equal belong to the same step; a change in this
			// value closes the previous step.
			startTimeByStep = DateUtil.getStartTimeByStep(measurement.getTimestamp(), step);
			HostMeasurementComputationInfo computationInfo = createHostMeasurementComputationInfo(measurement, startTimeByStep);

			currProblem = null;
			
			// initialize alert infos if needed
			for (int i=0; i<durationWrappers.length; i++)
			{
				String alertInfoId = computationInfo.getId();
				long duration = durationWrappers[i].duration;
				HashSet alertDefs = durationWrappers[i].alertDefs;
				String type = durationWrappers[i].type;
				
				// One multi info per computation info id and wrapper type, created on first use;
				// for example an id "a" gives the keys "a_problems" and "a_totals".
				String key = alertInfoId + "_" + type;
				
				HostMeasurementsMultiComputationInfo multiAlertInfo = (HostMeasurementsMultiComputationInfo) multiAlertInfosMap.get(key);
				if (multiAlertInfo == null)
				{
					multiAlertInfo = new HostMeasurementsMultiComputationInfo(getMeasurementType(), alertInfoId, duration);
					multiAlertInfosMap.put(key, multiAlertInfo);
				}
				
				multiAlertInfo.addComputationInfo(computationInfo);
	
				// Until the multi info reports enough data for its duration, the measurement only
				// accumulates and produces no alert.
				if (multiAlertInfo.hasEnoughData())
				{
					HostMeasurementInfo tmpAlert = multiAlertInfo.createAlert();

					updateAlert(tmpAlert, alertDefs);

					if (type.equals(MEASUREMENT_PROBLEMS_ID))
					{
						// Across wrappers of one measurement, the highest risk weight wins and a
						// tie keeps the alert found first.
						if (currProblem == null)
						{
							currProblem = tmpAlert;
						}
						else
						{
							if (currProblem.getRiskWeight() < tmpAlert.getRiskWeight())
							{
								currProblem = tmpAlert;
							}
						}
					}
					else if (type.equals(MEASUREMENT_TOTALS_ID))
					{
						// for totals, keep the previous and the latest alert
						lastTotals = currTotals;

						// At a step change, the totals alert just computed already includes the
						// new measurement, so the one from the previous measurement, now in
						// lastTotals, is what gets registered for the finished step.
						currTotals = tmpAlert;
					}
				}
			}
			
			// there can be multiple measurements at same time; choose only one who has higher risk weight 
			if (lastStartTimeByStep == -1)
			{
				// The first measurement opens the first step, and nothing is registered yet.
				lastStartTimeByStep = startTimeByStep;
				lastProblem = currProblem;
			}
			// if same time, get max risk weight alert for problems
			else if (lastStartTimeByStep == startTimeByStep)
			{
				if (currProblem != null)
				// if alert is not null and (prev is null or prev is smaller than current)
				{	
					// On equal risk weights, a higher value replaces the kept problem.
					if (lastProblem == null || currProblem.getRiskWeight() > lastProblem.getRiskWeight() 
							|| (currProblem.getRiskWeight() == lastProblem.getRiskWeight()
								&& currProblem.getValue() > lastProblem.getValue()))
					{
						// For example, risks 5 and 8 in one step keep the 8; two risks of 5 with
						// values 40 and 60 keep the 60.
						lastProblem = currProblem;
					}
				}
			}
			
			// different time, register alerts, get computationInfo ready
			else
			// lastStartTime != startTimeByStep
			{
				// A finished step starting before the query start time registers nothing, though
				// its measurements still fed the multi infos.
				if (lastStartTimeByStep >= startTime)
				{	
					if (lastProblem != null)
					{
						// Only strictly positive risks become problem alerts, so a problem matched
						// to a definition with risk 0 is dropped.
						if (lastProblem.getRiskWeight() > 0.0)
						{
							lastProblem.setStartTime(lastStartTimeByStep); 
							lastProblem.setEndTime(lastStartTimeByStep + step);
							
							// Lists are created lazily per alert id, and entries are appended in
							// the order their steps finish.
							LinkedList alertsList = (LinkedList) alertsMap.get(lastProblem.getAlertId());
							if (alertsList == null)
							{
								alertsList = new LinkedList();
								alertsMap.put(lastProblem.getAlertId(), alertsList);
							}
							alertsList.add(lastProblem);
						}
					}
					
					// totals are registered regardless of their risk weight
					if (lastTotals != null)
					{
						lastTotals.setStartTime(lastStartTimeByStep);
						lastTotals.setEndTime(lastStartTimeByStep + step);
						
						LinkedList alertsList = (LinkedList) alertsMap.get(lastTotals.getAlertId());
						if (alertsList == null)
						{
							alertsList = new LinkedList();
							alertsMap.put(lastTotals.getAlertId(), alertsList);
						}
						alertsList.add(lastTotals);
					}
				}

				// This runs after the current measurement was added, so each totals info restarts
				// holding only the measurement that opened the new step.
				updateMultiAlertInfos(multiAlertInfosMap, computationInfo);
				
				// the new step starts with the current measurement's problem
				lastProblem = currProblem;
				lastTotals = null;
				lastStartTimeByStep = startTimeByStep;
			}
		}
		
		// register the remaining problem/totals alerts of the last step
		{
			// Registers the open last step at the step of the last measurement read; with no
			// measurements read, both alerts stay null and nothing is added.
			if (lastProblem != null && lastProblem.getRiskWeight() > 0.0)
			{
				// set its time to be last time; 
				lastProblem.setStartTime(startTimeByStep);
				lastProblem.setEndTime(startTimeByStep + step);
				
				LinkedList alertsList = (LinkedList) alertsMap.get(lastProblem.getAlertId());
				if (alertsList == null)
				{
					alertsList = new LinkedList();
					alertsMap.put(lastProblem.getAlertId(), alertsList);
				}
				alertsList.add(lastProblem);
			}
			
			// No later measurement follows, so the latest totals alert, not the previous one,
			// stands for the last step.
			if (currTotals != null) 
			{
				currTotals.setStartTime(startTimeByStep);
				currTotals.setEndTime(startTimeByStep + step);
				
				LinkedList alertsList = (LinkedList) alertsMap.get(currTotals.getAlertId());
				if (alertsList == null)
				{
					alertsList = new LinkedList();
					alertsMap.put(currTotals.getAlertId(), alertsList);
				}
				alertsList.add(currTotals);
			}
		}
		
		return alertsMap;
	}

	// ----------------------------------------------------------------------------

	protected void updateMultiAlertInfos(HashMap multiAlertInfosMap, HostMeasurementComputationInfo computationInfo)
	{
		Iterator it = multiAlertInfosMap.values().iterator();
		while (it.hasNext())
		{
			HostMeasurementsMultiComputationInfo multiAlertInfo = (HostMeasurementsMultiComputationInfo) it.next();
			
			// infos without duration (totals) restart with each new step
			if (multiAlertInfo.getDuration() == -1)
			{
				multiAlertInfo.reset();
				multiAlertInfo.addComputationInfo(computationInfo);
			}
		}
		
	}
	
	
	public void updateAlert(HostMeasurementInfo alert, HashSet alertDefs)
	{
		// If no included definition matches the value, the alert is left unchanged.
		HostMeasurementAlertDefinition alertDef = getAlertDefinitionByValue(alert.getValue(), alertDefs);
		if (alertDef != null)
		{
			alert.setAlertId(alertDef.getId());
			alert.setRiskWeight(alertDef.getRiskWeight());
			alert.setAlertText(alertDef.getAlertText());
		}
	}
	
	public HostMeasurementComputationInfo createHostMeasurementComputationInfo(HostMeasurement measurement, long startTimeByStep)
	{
		// Returns null when the measurement type has no computation info class.
		HostMeasurementComputationInfo info = HostMeasurementComputationInfo.getHostMeasurementComputationInfo(measurement.getType());
		if(info != null)
		info.updateFromHostMeasurement(measurement, startTimeByStep);
		return info;
	}

	// ----------------------------------------------------------------------------
	
	static public class DurationWrapper
	{
		/**
		 * Groups the ids of alert definitions that share a type and duration; alertDefs holds id
		 * strings, and getAlertDefinitionByValue compares these against each definition's getId.
		 */
		String type;
		long duration;
		HashSet alertDefs = new HashSet();
	
		public DurationWrapper(String type, long duration)
		{
			super();
			this.type = type;
			this.duration = duration;
		}

		protected void addHostMeasurementAlertDefinition(String alertDef){
			alertDefs.add(alertDef);
		}

		public String getType(){
			return type;
		}

		public void setType(String type){
			this.type = type;
		}

		public long getDuration(){
			return duration;
		}

		public void setDuration(long duration){
			this.duration = duration;
		}

		public HashSet getAlertDefs(){
			return alertDefs;
		}

		public void setAlertDefs(HashSet alertDefs){
			this.alertDefs = alertDefs;
		}
	}
	
	// ----------------------------------------------------------------------------
	
	public void setConfiguration(Element elem)
	{
		// Loaded definitions are appended to any that already exist. A missing measurement type
		// becomes null, and a missing device id flag becomes true.
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setUseMeasurementDeviceId(XMLUtil.getAttribute(elem, USE_MEASUREMENT_DEVICE_ID_ATT, true));
		
		List alertDefinitions = XMLUtil.getChildsElementsByTagName(elem, "HostMeasurementAlertDefinition");
		
		if(alertDefinitions != null)
		{
			HostMeasurementAlertDefinition alertDef = null;
			for(int i = 0; i < alertDefinitions.size(); i++)
			{
				alertDef = null;
				Element e = (Element)alertDefinitions.get(i);
				// With a classKey attribute, Configurator creates the definition instance from the
				// element; without it a plain HostMeasurementAlertDefinition is used, and in both
				// cases the element then configures it.
				if(e.hasAttribute("classKey"))
				{
					Object o = Configurator.createInstance(e);
					if(o != null)
						alertDef = (HostMeasurementAlertDefinition)o;
				}
				else
					alertDef = new HostMeasurementAlertDefinition();	
					
				if(alertDef != null)
				{
					alertDef.setConfiguration(e);
					addHostMeasurementAlertDefinition(alertDef);				
				}
			}
		}
	}
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(HOST_MEASUREMENT_COMPUTATION_LOGIC_TAG);
		
		// The attribute is left out when the type is null, so reading it back with
		// setConfiguration gives null again.
		if(getMeasurementType() != null)
			elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());
		
		elem.setAttribute(USE_MEASUREMENT_DEVICE_ID_ATT, String.valueOf(isUseMeasurementDeviceId()));
		
		if(alertDefsLists != null)
		{
			HostMeasurementAlertDefinition alertDef = null;
			for(int i = 0; i < alertDefsLists.size(); i++)
			{
				alertDef = (HostMeasurementAlertDefinition)alertDefsLists.get(i);
				Element e = alertDef.getConfiguration(doc);
				if(e != null)
					elem.appendChild(e);
			}
		}
		return elem;
	}
	
	
	public void addHostMeasurementAlertDefinition(HostMeasurementAlertDefinition alertDef)
	{
		// Null definitions are ignored.
		if(alertDef != null)
			alertDefsLists.add(alertDef);
	}
	
	
	public HostMeasurementAlertDefinition[] getAlertDefsList(){
		// Returns a new array each call; the definitions in it are the same objects held in the
		// list.
		return (HostMeasurementAlertDefinition[])alertDefsLists.toArray(new HostMeasurementAlertDefinition[alertDefsLists.size()]);		
	}
	
	 /* 
	 * returns the alert definition for the given value
	 * or null if there is no alert def for that value
	 * @param alertDefsToInclude set of alert Def ids that this method takes into account
	 */
	 
	public HostMeasurementAlertDefinition getAlertDefinitionByValue(double value, HashSet alertDefsToInclude)
	{
		// The list is sorted with alertDefComp and walked from the end, so the last matching
		// definition in that order wins; a null include set admits every definition, and a NaN
		// value skips the range test, so the last included definition is returned.
		HostMeasurementAlertDefinition[] alertDefs = getSortedAlertDefsList();
		
		for (int i=alertDefs.length-1; i>=0; i--)
	 // from the last sorted definition to the first
		{
			if ((alertDefsToInclude == null || alertDefsToInclude.contains(alertDefs[i].getId())) &&
				(Double.isNaN(value) || alertDefs[i].inRange(value)))
			{
				return alertDefs[i];
			}
		}
		return null;
	}

	 
	public HostMeasurementAlertDefinition[] getSortedAlertDefsList()
	{
		// Sorts a copy; the order of alertDefsLists itself is not changed.
		HostMeasurementAlertDefinition[] alertDefs = (HostMeasurementAlertDefinition[]) alertDefsLists.toArray(new HostMeasurementAlertDefinition[alertDefsLists.size()]);
		Arrays.sort(alertDefs, HostMeasurementAlertDefinition.alertDefComp);
		return alertDefs;
	}
	
	
	public HostMeasurementAlertDefinition getAlertDefinition(String id)
	{
		HostMeasurementAlertDefinition measurementAlertDefinition = null;
		// Linear search that returns the first definition with an equal id, or null if none
		// matches; id must not be null.
		for(int i=0; i<alertDefsLists.size(); i++)
 		{ 
			measurementAlertDefinition = (HostMeasurementAlertDefinition)alertDefsLists.get(i);
			if(id.equals(measurementAlertDefinition.getId()))
			{
				return measurementAlertDefinition;
			}
			measurementAlertDefinition = null;					
		}
		return measurementAlertDefinition;
	}
	
	
	public long getMaxDurationFromAlertDefinitions()
	{
		HostMeasurementAlertDefinition[] alertDefs = getAlertDefsList();
		
		// Stays -1 when there are no definitions; otherwise it becomes the largest duration.
		long duration = -1;
		
		for (int i=0; i<alertDefs.length; i++)
		{
			if (alertDefs[i].getDuration() > duration)
			{
				duration = (alertDefs[i].getDuration());
			}
		}	
		
		return duration;
	}

	
	public DurationWrapper[] getDurationWrappersFromAlertDefinitions()
	{
		String key;
		HashMap map = new HashMap();
		DurationWrapper wrapper;
		
		HostMeasurementAlertDefinition[] alertDefs = getAlertDefsList();
		
		for (int i=0; i<alertDefs.length; i++)
		{
			// The totals definition is kept out of the problem wrappers; for example, non-totals
			// definitions with durations 300, 300 and 600 give the keys "problems_300" with two
			// ids and "problems_600" with one.
			if (MEASUREMENT_TOTALS_ID.equals(alertDefs[i].getId()))
				continue;
			key = MEASUREMENT_PROBLEMS_ID + "_" + new Long(alertDefs[i].getDuration());
			
			wrapper = (DurationWrapper)map.get(key); 
			if (wrapper == null)
			{
				wrapper = new DurationWrapper(MEASUREMENT_PROBLEMS_ID, alertDefs[i].getDuration());
				map.put(key, wrapper);
			}
			wrapper.addHostMeasurementAlertDefinition(alertDefs[i].getId());
		}
		
		// add id for totals wrapper, if not exists
		 
		key = MEASUREMENT_TOTALS_ID;

		wrapper = (DurationWrapper)map.get(key); 
		if (wrapper == null)
		{
			// Duration -1 marks the totals wrapper, whose infos updateMultiAlertInfos resets at
			// every step change.
			wrapper = new DurationWrapper(MEASUREMENT_TOTALS_ID, -1);
			map.put(key, wrapper);
		}
		// If no totals definition is configured, one is created and added to the list, so after
		// the first call getConfiguration also writes it out.
		HostMeasurementAlertDefinition totalsDef = getAlertDefinition(MEASUREMENT_TOTALS_ID);
		if (totalsDef == null)
			totalsDef = createHostMeasurementAlertDefinitionForTotals();
		wrapper.addHostMeasurementAlertDefinition(totalsDef.getId()); 
		
		// return array of wrappers
		return (DurationWrapper[])map.values().toArray(new DurationWrapper[map.size()]);
	}
	
	protected HostMeasurementAlertDefinition createHostMeasurementAlertDefinitionForTotals()
	{
		HostMeasurementAlertDefinition alertDef = new HostMeasurementAlertDefinition();
		alertDef.setId(MEASUREMENT_TOTALS_ID);
		alertDef.setAlertText(MEASUREMENT_TOTALS_NAME); 
		alertDef.setMeasurementType(getMeasurementType());
		 
		// Risk 0 means a totals alert never passes the problem filter, while computeAlerts
		// registers totals whatever their risk.
		alertDef.setRiskWeight(0);
		 
		addHostMeasurementAlertDefinition(alertDef);
		
		return alertDef;
	}
	
	// ----------------------------------------------------------------------------

	public Object clone()
	{
		HostMeasurementComputationLogic logic = null;
		try
		{
			// super.clone copies fields shallowly, so the list is replaced with one holding cloned
			// definitions; if cloning fails the error is logged and null is returned.
			logic = (HostMeasurementComputationLogic) super.clone();
			List alertDefsList = new LinkedList();
			logic.alertDefsLists = alertDefsList;
			HostMeasurementAlertDefinition[] alertDefs = getAlertDefsList();
			for (int i=0; i<alertDefs.length; i++){
				logic.addHostMeasurementAlertDefinition((HostMeasurementAlertDefinition)alertDefs[i].clone());
			}
		}
		catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone HostMeasurementComputationLogic", e);
		}
		return logic;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public boolean isUseMeasurementDeviceId() {
		return useMeasurementDeviceId;
	}

	public void setUseMeasurementDeviceId(boolean useMeasurementDeviceId) {
		this.useMeasurementDeviceId = useMeasurementDeviceId;
	}

	public boolean equals(Object o)
	{
		// The superclass is Object, so two logics are equal only when they are the same instance.
		return super.equals(o);
	}
}
