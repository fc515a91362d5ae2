/*
 * Checks one object's dashboard alert rules against computation results that the caller sets
 * beforehand, and raises the alert when a rule is met. setCompResults and setHostsResults must be
 * called before execute, because execute reads only those transient fields and copies the object's
 * period from them into startTime and endTime. getBaseProperties later reports that period. Rules
 * are kept one per rule type and round-trip through a MonitoringRules child element. A run that
 * fails with events enabled writes a properties file, which createXpoAlertFromVerifierProp turns
 * back into a DashboardMonitorAlert.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthThreshold;
import zalmerio.eye.computation.conf.monitoring.rules.SimpleThresholdRule;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * A dashboard alert of one object: its rules are checked against the object's computation
 * results (and its hosts' results); when a rule is met the verifier fails, writes the alert
 * properties to DASHBOARD_VERIFIERS_PROP_DIR and fires its event (its tasks run).
 */
public class ComputationVerifier extends Verifier {

	protected static final Logger log = Logger.getLogger(ComputationVerifier.class);

	/**
	 * Directory of the alert property files written by execute; createXpoAlertFromVerifierProp
	 * reads such files back.
	 */
	public static final String DASHBOARD_VERIFIERS_PROP_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/dashboard/props/";

	public static final String XPLG_OBJECT_TYPE_ATT = "xplgObjectType";
	public static final String XPLG_OBJECT_ID_ATT = "xplgObjectId";
	public static final String ENABLED_ATT = "enabled";
	public static final String EXTERNAL_ATT = "external";
	public static final String SOURCE_ID_ATT = "sourceId";
	public static final String SOURCE_TYPE_ATT = "sourceType";
	public static final String LOGS_PROBLEMS_ATT = "logsProblems";
	public static final String HOSTS_PROBLEMS_ATT = "hostsProblems";
	public static final String RULES_TAG = "MonitoringRules";

	protected String xplgObjectType;
	protected String xplgObjectId;
	protected boolean enabled = true;
	protected boolean external = false;
	protected String sourceId;
	protected String sourceType;
	/**
	 * When false, the object's own results are not checked; hostsProblems does the same for the
	 * host results.
	 */
	protected boolean logsProblems = true;
	protected boolean hostsProblems = true;
	/**
	 * ComputationMonitorRule instances, at most one per rule type through addRule, written in this
	 * order.
	 */
	protected ArrayList rules = new ArrayList();
	/**
	 * Not written by getConfiguration and skipped by Java serialization, so it must be set again
	 * before each check.
	 */
	protected transient ComputationResults compResults;
	/**
	 * ComputationResults of each host of the object, checked one by one when hostsProblems is set.
	 */
	protected transient List hostsResults;
	/**
	 * Passed on to getBaseProperties together with startTime and endTime, which execute copies
	 * from compResults.
	 */
	protected String computationExecutionId;
	protected long startTime;
	protected long endTime;

	/**
	 * Null object type, id, source id and source type are left out. The MonitoringRules child is
	 * always added, and it is empty when there are no rules.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (xplgObjectType != null)
			elem.setAttribute(XPLG_OBJECT_TYPE_ATT, xplgObjectType);
		if (xplgObjectId != null)
			elem.setAttribute(XPLG_OBJECT_ID_ATT, xplgObjectId);
		elem.setAttribute(ENABLED_ATT, String.valueOf(enabled));
		elem.setAttribute(EXTERNAL_ATT, String.valueOf(external));
		if (sourceId != null)
			elem.setAttribute(SOURCE_ID_ATT, sourceId);
		if (sourceType != null)
			elem.setAttribute(SOURCE_TYPE_ATT, sourceType);
		elem.setAttribute(LOGS_PROBLEMS_ATT, String.valueOf(logsProblems));
		elem.setAttribute(HOSTS_PROBLEMS_ATT, String.valueOf(hostsProblems));
		Element rulesElem = doc.createElement(RULES_TAG);
		for (int i = 0; i < rules.size(); i++)
			rulesElem.appendChild(((ComputationMonitorRule) rules.get(i)).getConfiguration(doc));
		elem.appendChild(rulesElem);
		return elem;
	}

	/**
	 * A missing object type or id keeps the current value. The flags and the source fields fall
	 * back to their defaults: enabled, logsProblems and hostsProblems true, external false,
	 * sources null.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		xplgObjectType = XMLUtil.getAttribute(elem, XPLG_OBJECT_TYPE_ATT, xplgObjectType);
		xplgObjectId = XMLUtil.getAttribute(elem, XPLG_OBJECT_ID_ATT, xplgObjectId);
		enabled = XMLUtil.getAttribute(elem, ENABLED_ATT, true);
		external = XMLUtil.getAttribute(elem, EXTERNAL_ATT, false);
		sourceId = XMLUtil.getAttribute(elem, SOURCE_ID_ATT, (String) null);
		sourceType = XMLUtil.getAttribute(elem, SOURCE_TYPE_ATT, (String) null);
		logsProblems = XMLUtil.getAttribute(elem, LOGS_PROBLEMS_ATT, true);
		hostsProblems = XMLUtil.getAttribute(elem, HOSTS_PROBLEMS_ATT, true);
		Element rulesElem = XMLUtil.getFirstElementByTagName(elem, RULES_TAG);
		// The rules are replaced only when a MonitoringRules element is present; without one, the
		// current rules stay.
		if (rulesElem != null) {
			rules.clear();
			List list = XMLUtil.getChildsElementsByTagName(rulesElem, ComputationMonitorRule.MONITORING_RULE_TAG);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				// Rule elements from which no instance can be created are skipped, without an
				// error.
				ComputationMonitorRule rule = (ComputationMonitorRule) createInstance(e);
				if (rule != null) {
					rule.setConfiguration(e);
					rules.add(rule);
				}
			}
		}
	}

	/**
	 * A rule whose type is already present replaces the old one in the same position, so the
	 * written order stays stable. A null rule is ignored.
	 */
	public void addRule(ComputationMonitorRule rule) {
		if (rule == null)
			return;
		// one rule per type
		for (int i = 0; i < rules.size(); i++) {
			if (((ComputationMonitorRule) rules.get(i)).getRuleType().equals(rule.getRuleType())) {
				rules.set(i, rule);
				return;
			}
		}
		rules.add(rule);
	}

	public List getRules() {
		return rules;
	}

	/**
	 * An EMPTY-status result with no rule results.
	 */
	public VerifierResult createEmptyResult(UserContext userContext) throws Exception {
		return new ComputationVerifierResult(VerifierResult.EMPTY, this);
	}

	/**
	 * Checks the rules without writing the alert properties or firing the event.
	 */
	public VerifierResult execute(UserContext userContext) throws Exception {
		return execute(userContext, false, false);
	}

	/**
	 * Checks the rules and, when one is met, writes the alert properties and fires the event.
	 */
	public VerifierResult execute(UserContext userContext, boolean runInSeparateThread) throws Exception {
		return execute(userContext, runInSeparateThread, true);
	}

	/**
	 * Checks every rule on the object's results (when logsProblems) and on each host result (when
	 * hostsProblems). Any met rule fails the verifier.
	 */
	public VerifierResult execute(UserContext userContext, boolean runInSeparateThread, boolean doFireEvents) throws Exception {
		// Starts as SUCCESS and turns to FAILURE only when some kept rule result is met.
		ComputationVerifierResult result = new ComputationVerifierResult(VerifierResult.SUCCESS, this);
		boolean met = false;
		// The period is taken before the rules run, so getBaseProperties reports it when the
		// verifier fails below.
		if (compResults != null) {
			startTime = compResults.getStartTime();
			endTime = compResults.getEndTime();
		}
		for (int i = 0; i < rules.size(); i++) {
			ComputationMonitorRule rule = (ComputationMonitorRule) rules.get(i);
			ComputationMonitorRuleResult ruleResult = null;
			if (logsProblems && compResults != null) {
				ruleResult = rule.getResult(compResults);
			}
			// Hosts are checked only when the object's own result is missing or not met. The first
			// host result stands in when the object gave none, and a met host result replaces
			// whatever was kept and ends the scan. Example: the object's weight is 3 under
			// threshold 7, host A has 2 and host B has 8. The object's result is kept past A and
			// replaced by B's met result.
			if (hostsProblems && hostsResults != null && (ruleResult == null || !ruleResult.isRuleMet())) {
				for (int j = 0; j < hostsResults.size(); j++) {
					ComputationMonitorRuleResult hostRuleResult = rule.getResult((ComputationResults) hostsResults.get(j));
					if (hostRuleResult != null && (ruleResult == null || hostRuleResult.isRuleMet())) {
						ruleResult = hostRuleResult;
						if (hostRuleResult.isRuleMet())
							break;
					}
				}
			}
			// A rule that produced no result adds nothing and cannot fail the verifier. This
			// happens when no results were set or both checks are disabled.
			if (ruleResult != null) {
				result.addRuleResult(rule.getRuleType(), ruleResult);
				met = met || ruleResult.isRuleMet();
			}
		}
		if (met) {
			result.setStatus(VerifierResult.FAILURE, "Dashboard alert rule met");
			if (doFireEvents) {
				// The alert file is written before the event is fired, and neither happens when
				// events were not asked for.
				writeProperties(getBaseProperties(), new File(DASHBOARD_VERIFIERS_PROP_DIR));
				fireEvent(new VerifierEvent(this, result));
			}
		}
		return result;
	}

	public void update(Verifier verifier) {
	}

	/**
	 * @return the values of the alert messages of this verifier's object
	 */
	public Properties getBaseProperties() {
		// The message values are built by a MultiComputationVerifier loaded with this verifier's
		// object, results and period. A null object type or id is passed as an empty string.
		MultiComputationVerifier multi = new MultiComputationVerifier();
		multi.setXplgObjectType(xplgObjectType == null ? "" : xplgObjectType);
		multi.setXplgObjectId(xplgObjectId == null ? "" : xplgObjectId);
		multi.setCompResults(compResults);
		multi.setHostsResults(hostsResults);
		multi.setComputationExecutionId(computationExecutionId);
		multi.setStartTime(startTime);
		multi.setEndTime(endTime);
		Properties prop = multi.getBaseProperties();
		prop.setProperty("[VerifierId]", String.valueOf(getId()));
		prop.setProperty("[VerifierName]", String.valueOf(getName()));
		String severity = getSeverity();
		// "N/A" when the verifier holds no threshold rule.
		prop.setProperty("[Severity]", severity == null ? "N/A" : severity);
		return prop;
	}

	/**
	 * @return the alert written in a properties file by a failed verifier, null when unreadable
	 */
	public static Object createXpoAlertFromVerifierProp(File propFile) {
		// Returns null for a null path, a missing file or a directory, and also when loading
		// fails. The stream is closed in every case, and errors on close are ignored.
		if (propFile == null || !propFile.isFile())
			return null;
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(propFile);
			prop.load(in);
		} catch (Exception e) {
			log.error("Failed to read dashboard alert " + propFile, e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return new DashboardMonitorAlert(prop);
	}

	/**
	 * @return the name of the risk level the threshold rule starts at
	 */
	public String getSeverity() {
		// Only the first threshold rule counts, and DefaultThresholdRule and KnowledgeRule match
		// too because they extend SimpleThresholdRule. Its threshold is looked up among the
		// configured health thresholds. When no level matches, the number itself is returned, so
		// threshold 7 with no matching level gives "7".
		for (int i = 0; i < rules.size(); i++) {
			if (rules.get(i) instanceof SimpleThresholdRule) {
				int threshold = ((SimpleThresholdRule) rules.get(i)).getThreshold();
				HealthThreshold ht = ComputationConfiguration.getInstance().getHealthThresholdByThreshold(threshold);
				return ht != null ? ht.getName() : String.valueOf(threshold);
			}
		}
		return null;
	}

	/**
	 * The first value the tasks map's iterator gives, or null when the verifier has no tasks.
	 */
	public XpoTask getFirstTask() {
		if (getTasks() == null || getTasks().isEmpty())
			return null;
		Iterator it = getTasks().values().iterator();
		return (XpoTask) it.next();
	}

	/**
	 * @return type-id-verifierId, e.g. "log-42-computationVerifier_1"
	 */
	public String getKey() {
		// A null object type or id appears as "null" in the key.
		return xplgObjectType + "-" + xplgObjectId + "-" + getId();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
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

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public void setLogsProblems(boolean logsProblems) {
		this.logsProblems = logsProblems;
	}

	public boolean isLogsProblems() {
		return logsProblems;
	}

	public void setHostsProblems(boolean hostsProblems) {
		this.hostsProblems = hostsProblems;
	}

	public boolean isHostsProblems() {
		return hostsProblems;
	}

	public ComputationResults getCompResults() {
		return compResults;
	}

	public void setCompResults(ComputationResults compResults) {
		this.compResults = compResults;
	}

	public List getHostsResults() {
		return hostsResults;
	}

	public void setHostsResults(List hostsResults) {
		this.hostsResults = hostsResults;
	}

	public String getComputationExecutionId() {
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}
}
