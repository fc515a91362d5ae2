/*
 * Groups computation verifiers under one monitored object, identified by an object type and id,
 * and runs them as a single monitor. The child list is saved to and loaded from a Verifiers XML
 * element, and non-external children inherit the group's object type and id on load. On each run,
 * the shared computation results, host results and execution id are passed to every child that
 * passes the filters, and the child results are combined into one group result. getBaseProperties
 * turns the same shared state into bracketed display properties. setCompResults must be called
 * before the three-argument execute or getBaseProperties, because both read the computation
 * results.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ZalmeRioObjectTypes;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierResult;

public class MultiComputationVerifier extends Verifier {
	
	/**
	 * Serialization only carries the non-transient state: the object type and id, the two times
	 * and the child list.
	 */
	private static final long serialVersionUID = 4972407687633813249L;

	public final static String VERIFIERS_TAG = "Verifiers";
	
	public final static String XPLG_OBJECT_TYPE_ATT = "xplgObjectType";
	
	public final static String XPLG_OBJECT_ID_ATT = "xplgObjectId";
	
	/**
	 * These bracketed keys name the values that getBaseProperties fills in.
	 */
	public static final String ZALMERIO_OBJECT_TYPE_PROPERTY = "[ZalmeRioObjectType]";
	public static final String ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY = "[ZalmeRioObjectTypeDisplay]";
	public static final String ZALMERIO_OBJECT_ID_PROPERTY = "[ZalmeRioObjectId]";
	public static final String ZALMERIO_OBJECT_NAME_PROPERTY = "[ZalmeRioObjectName]";
	public static final String START_TIME_PROPERTY = "[StartTime]";
	public static final String END_TIME_PROPERTY = "[EndTime]";
	public static final String EXECUTION_TIME_PROPERTY = "[ExecutionTime]";
	public static final String DATE_FORMAT_PROPERTY = "[DateFormat]";
	
	public static final String RISK_PROPERTY = "[Risk]";
	public static final String RISK_TEXT_PROPERTY = "[RiskText]";
	
	protected String xplgObjectType;
	
	protected String xplgObjectId;
	
	protected long startTime = 0;
	
	protected long endTime = 0;
	
	/**
	 * Holds ComputationVerifier children in run and save order; the casts in execute and the
	 * has/contains helpers assume this element type.
	 */
	protected List internalVerifiers = new ArrayList();
	
	/**
	 * The next four fields are per-run inputs that execute hands to every child, and none of them
	 * is serialized.
	 */
	protected transient ComputationResults compResults;
	
	protected transient List hostsResults;
	
	/**
	 * Ids in this set are skipped by execute; when the set is null, no child is excluded by id.
	 */
	protected transient HashSet internalVerifiersToExecute;
	
	protected transient String computationExecutionId;

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute(XPLG_OBJECT_TYPE_ATT, getXplgObjectType());
		elem.setAttribute(XPLG_OBJECT_ID_ATT, getXplgObjectId());
		
		getVerifiersConfiguration(doc, elem);
		
		return elem;
	}
	
	/**
	 * Writes a single Verifiers element, even when there are no children, with one child
	 * configuration per verifier in list order.
	 */
	public void getVerifiersConfiguration(Document doc, Element elem) {
		Verifier internalVerifier = null;
		Element internalVerifierElem = null;
		
		Element verifiersElem = doc.createElement(VERIFIERS_TAG);
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (Verifier)internalVerifiers.get(i);
			internalVerifierElem = internalVerifier.getConfiguration(doc);
			
			verifiersElem.appendChild(internalVerifierElem);
		}
		
		elem.appendChild(verifiersElem);
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setXplgObjectType(elem.getAttribute(XPLG_OBJECT_TYPE_ATT));
		setXplgObjectId(elem.getAttribute(XPLG_OBJECT_ID_ATT));
		
		updateVerifiersConfiguration(elem);
	}
	
	/**
	 * Children are appended to the current list, so loading a configuration into a verifier that
	 * already has children adds to them.
	 */
	protected void updateVerifiersConfiguration(Element elem) {
		Element verifiersElem = XMLUtil.getElementByTagName(elem, VERIFIERS_TAG);
		if (verifiersElem == null) {
			return;
		}
		List internalVerifiersList = XMLUtil.getChildsElements(verifiersElem);
		
		Element internalVerifierElem = null;
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiersList.size(); i++) {
			internalVerifierElem = (Element)internalVerifiersList.get(i);
			
			// The cast requires every configured child to be a ComputationVerifier, otherwise a
			// ClassCastException is thrown; elements for which createInstance returns null are
			// dropped.
			internalVerifier = (ComputationVerifier)Configurator.createInstance(internalVerifierElem);
			if (internalVerifier != null) {
				internalVerifier.setConfiguration(internalVerifierElem);
				
				// External children keep their own object type and id, while the others are tied
				// to this group's object.
				if (!internalVerifier.isExternal()) {
					internalVerifier.setXplgObjectType(getXplgObjectType());
					internalVerifier.setXplgObjectId(getXplgObjectId());
				}
				
				internalVerifiers.add(internalVerifier);
			}
		}
	}
	
	/**
	 * Builds the result tree without running anything; null children and children whose id the
	 * user cannot see are left out, and a null context shows every child.
	 */
	public VerifierResult createEmptyResult(UserContext userContext) throws Exception {
		VerifierResult result = new VerifierResult();
		result.setSource(this);
		
		for (int i=0; i<internalVerifiers.size(); i++) {
			Verifier ver = (Verifier)internalVerifiers.get(i);
			if (ver != null) {
				if (userContext == null || userContext.isVerifierVisible(ver.getId())) {
					VerifierResult childResult = ver.createEmptyResult(userContext);
					result.addChild(childResult);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Runs all children without firing events and without copying start and end times from
	 * compResults, so it needs no computation results to be set.
	 */
	public VerifierResult execute(UserContext userContext) throws Exception {
		VerifierResult result = null;
		
		try {
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Executing group monitor");
			result = execute(userContext, internalVerifiers, false);
		} finally {
			removeProcessInfo();
		}
		
		return result;
	}
	
	public VerifierResult execute(UserContext userContext, boolean fireEvents) throws Exception {
		return execute(userContext, fireEvents, true);
	}
	
	/**
	 * Start and end times are copied from compResults before the children run, so that
	 * getBaseProperties reports this run's window.
	 */
	public VerifierResult execute(UserContext userContext, boolean fireEvents, 
			boolean childrenFireEvents) throws Exception {
		VerifierResult result = null;
		
		try {
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Executing computation monitor");
			
			setStartTime(compResults.getStartTime());
			setEndTime(compResults.getEndTime());
			
			result = execute(userContext, internalVerifiers, childrenFireEvents);
			
			if (fireEvents) {
				fireEvent(new VerifierEvent(this, result));
			}
		} finally {
			removeProcessInfo();
		}
		
		return result;
	}
	
	protected VerifierResult execute(UserContext userContext, List verifiers, 
			boolean childrenFireEvents) throws Exception {
		VerifierResult result = new VerifierResult();
		result.setSource(this);
		
		boolean suc = true;
		boolean hasFailure = false;
		boolean haveVerifiersResult = false;
		
		for (int i=0; i<verifiers.size(); i++) {
			ComputationVerifier ver = (ComputationVerifier)verifiers.get(i);
			
			// A child runs only when its id is not in internalVerifiersToExecute (or that set is
			// null), when it is enabled, and when the context is null or the user can see it.
			if ((internalVerifiersToExecute == null ||
					!internalVerifiersToExecute.contains(ver.getId())) && 
					ver.isEnabled() && (userContext == null
							|| userContext.isVerifierVisible(ver)) && ver != null) {
				// The same results, host list and execution id objects are shared by every child
				// in this run.
				ver.setCompResults(getCompResults());
				ver.setHostsResults(getHostsResults());
				ver.setComputationExecutionId(getComputationExecutionId());
				
				VerifierResult childResult = ver.execute(userContext, 
						childrenFireEvents, childrenFireEvents);
				
				// Once any child is not successful, suc stays false for the rest of the loop.
				suc = suc && childResult.isSuccess();
				
				// For example, a first child that succeeds sets haveVerifiersResult even if a
				// later child has no status; a failing child also sets it.
				if (suc || childResult.isFailure()) {
					haveVerifiersResult = true;
				}
				
				if (childResult.isFailure()) {
					hasFailure = true;
				}
				
				result.addChild(childResult);
			}
		}
		
		// If no child ran, or the first child to run has no status and none fails, the group result
		// gets status code 2 with a message instead of a success flag.
		if (haveVerifiersResult) {
			result.setSuccess(suc);
		} else {
			result.setStatus(2, 
					"There are some child monitors with no status");
		}
		
		// The alert is stored at most once per run, for the group itself, whenever failure mode is
		// on and at least one child that ran failed.
		if (useFailureMode() && hasFailure) {
			DashboardAlertsManager.getInstance().saveAlert(this);
		}
		
		return result;
	}
	
	public void update(Verifier verifier) {
	}
	
	public void updateVerifiers(PackingUnitIdsMaps idsMap) {
		if (idsMap == null) {
			return;
		}
	}
	
	/**
	 * Properties rejects null values, so the object type and id must be set before this is called.
	 */
	public Properties getBaseProperties() {
		Properties prop = new Properties();
		
		String xplgObjectType = getXplgObjectType();
		prop.setProperty(ZALMERIO_OBJECT_TYPE_PROPERTY, xplgObjectType);
		String xplgObjectTypeDisplay = ZalmeRioObjectTypes.getTypeDisplayName(xplgObjectType);
		prop.setProperty(ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY, xplgObjectTypeDisplay);
		prop.setProperty(ZALMERIO_OBJECT_ID_PROPERTY, getXplgObjectId());
		String xplgObjectName = ZalmeRioObjectTypes.getName(getXplgObjectId(), getXplgObjectType());
		// An empty name lookup gives an empty name for the dashboard's global verifier and "N/A"
		// for any other object.
		if (xplgObjectName == null || xplgObjectName.length() == 0) {
			if (getXplgObjectId().equals("dashboardGlobalVerifier")) {
				xplgObjectName = "";
			} else {
				xplgObjectName = "N/A";
			}
		}
		prop.setProperty(ZALMERIO_OBJECT_NAME_PROPERTY, xplgObjectName);
		
		// The same format is used for the start, end and execution times, and it is published as
		// DATE_FORMAT_PROPERTY together with the execution time.
		String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty(
				"htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
		
		// A time of 0 means the time is unset and is shown as "N/A".
		if (getStartTime() != 0) {
			String startStr = sdf.format(new Date(getStartTime()));
			
			prop.setProperty(START_TIME_PROPERTY, startStr);
		} else {
			prop.setProperty(START_TIME_PROPERTY, "N/A");
		}
		
		if (getEndTime() != 0) {
			String endStr = sdf.format(new Date(getEndTime()));
			
			prop.setProperty(END_TIME_PROPERTY, endStr);
		} else {
			prop.setProperty(END_TIME_PROPERTY, "N/A");
		}
		
		// the computation execution id is parsed as an execution timestamp
		long executionTime = -1;
		try {
			if (getComputationExecutionId() != null &&
					getComputationExecutionId().length() > 0) {
				executionTime = Long.parseLong(getComputationExecutionId());
				
				String executionTimeStr = sdf.format(new Date(executionTime));
				
				prop.setProperty(EXECUTION_TIME_PROPERTY, executionTimeStr);
				prop.setProperty(DATE_FORMAT_PROPERTY, dateFormatStr);
			}
		} catch (Exception e) {
			
		}
		
		// The risk is the highest max weight of the computation and of all hosts; for example, 0.4
		// for the computation and hosts of 0.7 and 0.2 give 0.7, and with no hosts the starting
		// value of -1 leaves the computation's weight.
		double computationRisk = getCompResults().getMaxWeight();
		double hostRisk = -1;
		List hostsList = getHostsResults();
		if (hostsList != null) {
			for (int i=0; i<hostsList.size(); i++) {
				ComputationResults comp = (ComputationResults)hostsList.get(i);
				if (comp.getMaxWeight() > hostRisk) {
					hostRisk = comp.getMaxWeight();
				}
			}
		}
		double risk = Math.max(computationRisk, hostRisk);
		String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
		
		prop.setProperty(RISK_PROPERTY, String.valueOf(risk));
		prop.setProperty(RISK_TEXT_PROPERTY, formattedRisk);
		
		return prop;
	}
	
	public String getXplgObjectType() {
		return xplgObjectType;
	}
	
	public void setXplgObjectType(String xplgObjectType) {
		this.xplgObjectType = xplgObjectType;
	}
	
	public String getXplgObjectId() {
		return xplgObjectId;
	}
	
	public void setXplgObjectId(String xplgObjectId) {
		this.xplgObjectId = xplgObjectId;
	}
	
	public List getInternalVerifiers() {
		return internalVerifiers;
	}
	
	/**
	 * This is the only helper that accepts a null list; the others call size or isEmpty directly.
	 */
	public boolean hasInternalVerifiers() {
		if (internalVerifiers == null || internalVerifiers.size() <= 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * An empty group returns false here, while hasOnlyEnabledVerifiers returns true and
	 * hasAtLeastOneEnabledVerifier returns false for the same empty list.
	 */
	public boolean hasOnlyExternalVerifiers() {
		boolean onlyExternal = true;
		
		List internalVerifiers = getInternalVerifiers();
		if (internalVerifiers.isEmpty()) {
			return false;
		}
		
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			
			if (!internalVerifier.isExternal()) {
				onlyExternal = false;
				break;
			}
		}
		
		return onlyExternal;
	}
	
	public boolean hasOnlyEnabledVerifiers() {
		boolean onlyEnabled = true;
		
		List internalVerifiers = getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			
			if (!internalVerifier.isEnabled()) {
				onlyEnabled = false;
				break;
			}
		}
		
		return onlyEnabled;
	}
	
	public boolean hasAtLeastOneEnabledVerifier() {
		boolean onlyEnabled = false;
		
		List internalVerifiers = getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			
			if (internalVerifier.isEnabled()) {
				onlyEnabled = true;
				break;
			}
		}
		
		return onlyEnabled;
	}
	
	public boolean containsVerifier(String id) {
		boolean containsVerifier = false;
		
		List internalVerifiers = getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			
			if (internalVerifier.getId().equals(id)) {
				containsVerifier = true;
				break;
			}
		}
		
		return containsVerifier;
	}
	
	public void setInternalVerifiers(List internalVerifiers) {
		this.internalVerifiers = internalVerifiers;
	}
	
	public void addInternalVerifier(ComputationVerifier internalVerifier) {
		addInternalVerifier(internalVerifier, -1);
	}
	
	/**
	 * A child whose id is already present is ignored, and the first copy keeps its position; an
	 * index of -1 or at least the size appends, so with three children both 3 and 5 add to the
	 * end.
	 */
	public void addInternalVerifier(ComputationVerifier internalVerifier, int index) {
		boolean found = false;
		List internalVerifiers = getInternalVerifiers();
		
		ComputationVerifier tmp = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			tmp = (ComputationVerifier)internalVerifiers.get(i);
			
			if (tmp.getId().equals(internalVerifier.getId())) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			if (index >= 0 && index < internalVerifiers.size()) {
				internalVerifiers.add(index, internalVerifier);
			} else {
				internalVerifiers.add(internalVerifier);
			}
		}
	}
	
	/**
	 * Returns type and id joined by a dash, for example "host-h1"; if either part is missing the
	 * result is null.
	 */
	public String getKey() {
		if (getXplgObjectType() == null || getXplgObjectId() == null) {
			return null;
		}
		
		return new StringBuilder(getXplgObjectType()).append("-").append(getXplgObjectId()).toString();
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public ComputationResults getCompResults() {
		return compResults;
	}
	
	public void setCompResults(ComputationResults compResults) {
		this.compResults = compResults;
	}
	
	public HashSet getInternalVerifiersToExecute() {
		return internalVerifiersToExecute;
	}
	
	public void setInternalVerifiersToExecute(HashSet internalVerifiersToExecute) {
		this.internalVerifiersToExecute = internalVerifiersToExecute;
	}
	
	public String getComputationExecutionId() {
		return computationExecutionId;
	}
	
	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}
	
	/**
	 * The children are cloned one by one into a new list, so editing the copy's children does not
	 * touch this group's children; if super.clone throws, the result is null.
	 */
	public Object clone() {
		MultiComputationVerifier result = null;
		
		try {
			result = (MultiComputationVerifier)super.clone();
			
			if (internalVerifiers != null) {
				ArrayList list = new ArrayList();
				try {
					for (int i=0; i<internalVerifiers.size(); i++) {
						list.add(((ComputationVerifier)internalVerifiers.get(i)).clone());
					}
					
					result.setInternalVerifiers(list);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		
		return result;
	}

	public List getHostsResults() {
		return hostsResults;
	}

	public void setHostsResults(List hostsResults) {
		this.hostsResults = hostsResults;
	}

}
