/*
 * Turns submitted monitor form parameters into verifier objects and registers them with the
 * verifier manager. saveVerifier copies the request into a builder through updateBuilder, which
 * handles the shared fields, the log or multi specific fields and the schedule. It then takes the
 * verifier from the builder, registers it, and either removes or refreshes its temp directory
 * depending on isVerifierChanged. addVerifiers instead takes a map from log id to filter ids,
 * creates one log verifier per log and, when several are added, a multi verifier grouping them,
 * then leaves the result in the session. Both paths build a task listener through
 * createTasksListenerForVerifier and updateListener, and most validation problems are collected in
 * an ErrorModel returned to the caller.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.admin.LogVerifierBuilder;
import zalmerio.eye.verifiers.admin.MultiVerifierBuilder;
import zalmerio.eye.verifiers.admin.VerifierBuilder;

public class VerifiersHelper {
	
	protected static Logger log = Logger.getLogger(VerifiersHelper.class);
	
	/**
	 * Validation runs first, and any error recorded by updateBuilder returns before a verifier is
	 * taken from the builder or registered. A failure while registering is logged and becomes a
	 * single error in the returned model.
	 */
	public static ErrorModel saveVerifier(HttpServletRequest request, VerifierBuilder builder){
		UserContext userContext = UserEnvironment.getUserContext(request);
		ErrorModel errmodel = new ErrorModel();
		updateBuilder(request, builder, errmodel);

		if(errmodel.getErrorCount() > 0)
			return errmodel;

		// The builder's own update runs only after every request value has been copied into it by
		// the static updateBuilder.
		builder.updateBuilder();
		Verifier verifier = builder.getVerifier();

		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();

		try {
			if(ZalmerioSecurityManager.getInstance().isEnabled()){
				// Permissions are read only when security is enabled, and their parsing errors go
				// to a separate ErrorModel, so they never reach the model returned here.
				ModuleMemberPermissions permissions = ZalmerioSecurityHelper.getPermissionsFromRequest(request, verifier, new ErrorModel());
				verifier.setPermissions(permissions);
			}
			
			if(errmodel.getErrorCount() > 0)
				return errmodel;
			
			// The verifier is registered before the change check, which compares it with the
			// configuration file in the temp directory, not with the registered copy.
			verMgr.addVerifier(verifier, null, userContext);

			boolean verifierChanged = isVerifierChanged(verifier);

			// If the log or the list of child monitors differs from the saved temp configuration,
			// the whole temp directory is removed; otherwise the temp configuration is saved again
			// with the new settings.
			if(verifierChanged)
				SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(verifier.getId());
			else
				updateVerifierTempConfiguration(verifier, userContext);

			updateVerifierApplications(builder, userContext);

			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
					"add/edit log monitor", "MONITORS", "add/edit log monitor " + verifier.getName());
		} catch (Exception e) {
			log.error("Failed to add monitor " + verifier.getName(), e);
			errmodel.addError("Failed to add monitor " + verifier.getName());
		}

		return errmodel;
	}
	
	public static void updateVerifierApplications(VerifierBuilder builder, UserContext userContext){
		// With no application ids on the builder, an empty array is passed, so addMetaData is
		// still called for this verifier id.
		String[] appsIds = new String[0];
		
		if(builder.getApplicationsIds() != null)
			appsIds = builder.getApplicationsIds();
		
			MetaDataHelper.addMetaData(appsIds, "Verifier", builder.getVerifier().getId(), userContext);
	}
	
	/**
	 * Reads the copy saved at VERIFIERS_TEMP_DIR/<id>/conf/<id>.xml and compares it with the given
	 * verifier. A missing or unreadable file counts as unchanged. A log verifier counts as changed
	 * when its log id differs, a multi verifier when its child id array differs, and any other
	 * type returns false.
	 */
	public static boolean isVerifierChanged(Verifier verifier){
		if(verifier == null)
			return false;
		
		// configuration last saved in the verifier's temp directory
		String file = VerifierManager.VERIFIERS_TEMP_DIR + verifier.getId() + "/" + "conf" + 
									"/" + verifier.getId() + ".xml";
		
		Verifier verifierConf = VerifierManager.getInstance().getVerifierFromFile(new File(file));
		
		if(verifierConf == null)
			return false;
		
		if(verifierConf == null)
			return true;
		
		if(verifierConf instanceof LogVerifier){
			LogVerifier verifierConfLog = ((LogVerifier)verifierConf);
			LogVerifier verifierLog = ((LogVerifier)verifier);
			return !(verifierConfLog.getLogId()).equals(verifierLog.getLogId());
		}
		
		if(verifierConf instanceof MultiVerifier){
			MultiVerifier verifierConfMulti = ((MultiVerifier)verifierConf);
			MultiVerifier verifierMulti = ((MultiVerifier)verifier);
			
			String[] sourceMultiVerifierIds = verifierConfMulti.getVerifiersIds();
			String[] verifierMultiVerifierIds = verifierMulti.getVerifiersIds();
			
			// Arrays.equals is order sensitive, so children {a,b} saved and {b,a} submitted count
			// as changed; two null arrays compare equal.
			return !Arrays.equals(sourceMultiVerifierIds, verifierMultiVerifierIds);
		}
		
		return false;
	}
	
	/**
	 * Only log and multi verifiers get a temp configuration saved. A failure is only logged, so
	 * the save in saveVerifier still continues to the metadata and audit steps.
	 */
	public static void updateVerifierTempConfiguration(Verifier verifier, UserContext userContext){
		if(verifier == null)
			return;
		
		try {
			if(verifier instanceof LogVerifier){
				((LogVerifier)verifier).saveVerifierTempConfiguration(userContext);
			}else if(verifier instanceof MultiVerifier){
				((MultiVerifier)verifier).saveVerifierTempConfiguration(userContext);
			}
		} catch (Exception e) {
			log.error("Failed to update temp configuration of verifier " + verifier.getId());
		}
		
	}
	
	/**
	 * With no builder and no schedule, the listener comes only from the task lists in the request,
	 * no task map is copied, and no application metadata is written.
	 */
	public static ErrorModel addVerifiers(HttpServletRequest request, HashMap logsFilters){
		return addVerifiers( request,  logsFilters, null, null);
	}
	
	@SuppressWarnings("unchecked")
	public static ErrorModel addVerifiers(HttpServletRequest request, HashMap logsFilters,VerifierBuilder builder, XpoScheduledOperation schedOp){
	
	UserContext userContext = UserEnvironment.getUserContext(request);
	VerifierManager verManager = SiteManagment.getInstance().getVerifierManager();
	ErrorModel errmodel = new ErrorModel();
	
	// The request id is replaced by a generated id for every monitor created below.
	String id = request.getParameter("id");
	String name = request.getParameter("name");

	// Name errors are recorded here but are only returned at the error count check after the
	// listener is built.
	if(name == null || name.trim().equals("")){
		errmodel.addError("No Name was supplied.");
	}
	
	if(WebUtil.isContainSpecialCharecter(name)){
		errmodel.addError("The following charecters are prohibited in the name filed: " + WebUtil.getSpecialCharectersList());
	}
	
	if (logsFilters == null){
		errmodel.addError("No logs and filters were selected");
		return errmodel;
	}
		
	// rulesType is parsed without a catch, so a missing or non-numeric value throws
	// NumberFormatException to the caller.
	int ruleType = Integer.parseInt(request.getParameter("rulesType"));
	int recordsAmount = -1;
	
	try{
		recordsAmount = Integer.parseInt(request.getParameter("recordsAmount"));
		
		// Zero is accepted; only negative amounts are rejected.
		if(recordsAmount < 0){
			errmodel.addError("Records amount must be positive");
			return errmodel;
		}
		
	}catch(Exception e){
		errmodel.addError("Records amount must be a number");
		return errmodel;
	}
	
	String runFromLastLocationStr = request.getParameter("runFromLastLocation");
	// Only the exact string "true" turns this on.
	boolean runFromLastLocation = runFromLastLocationStr != null && runFromLastLocationStr.equals("true"); 
	
	String failTaskExecutionPolicyStr = request.getParameter("eventExecution");
	int failTaskExecutionPolicy = -1;
	
	// An absent parameter keeps -1, while a present but non-numeric value returns at once with an
	// error.
	if(failTaskExecutionPolicyStr != null){
		try{
			failTaskExecutionPolicy = Integer.parseInt(failTaskExecutionPolicyStr);
		}catch(Exception e){
			errmodel.addError("Wrong fail task execution policy");
			return errmodel;
		}
	}
	
	String posAlertPolicyStr = request.getParameter("posAlertPolicy");
	int posAlertPolicy = -1;
	
	if(posAlertPolicyStr != null){
		try{
			posAlertPolicy = Integer.parseInt(posAlertPolicyStr);
		}catch(Exception e){
			errmodel.addError("Wrong positive alert execution policy");
			return errmodel;
		}
	}
	
	String maxFailAlertsStr = request.getParameter("maxFailAlerts");
	
	int maxFailAlerts = -1;
	
	// Unlike the two policies above, a non-numeric value here falls back to -1 without recording
	// an error.
	if(maxFailAlertsStr != null){
		try {
			maxFailAlerts = Integer.parseInt(maxFailAlertsStr);
		}catch (Exception e) {
			maxFailAlerts = -1;
		}
	}
	
	VerifierTasksListener listener = null;
	
	// A null listener means the positive alert interval and time unit were not set together. An
	// exception, such as a non-numeric failure count, is reported as an error and no monitor is
	// added.
	try {
		// With a builder, the listener starts from builder.createTasksListener; without one, it is
		// assembled from the task id lists in the request.
		if(builder == null){
			listener = createTasksListenerForVerifier(request);
		}else{
			listener = createTasksListenerForVerifier(request, builder);
		}
		
		if(listener == null){
			errmodel.addError("Positive alert time setting is not complete");
			errmodel.addError("Please check your entries again");
			return errmodel;
		}
	} catch (Exception e) {
		errmodel.addError("Failed to create monitor task listener");
		log.error("Failed to crate monitor task listener", e);
	}
	
	// This also returns the name errors recorded earlier, so no monitor is created with a missing
	// name or a prohibited character.
	if(errmodel.getErrorCount() > 0)
		return errmodel;
	
	Iterator<String> it = logsFilters.keySet().iterator();
	
	String lbmId;
	String lbmName;
	String filterId = null;
	LinkedList<String> filtersList = null;
	LogBrowsingManager lbm = null;
	
	SiteManagment mgmt = SiteManagment.getInstance();
	
	HashMap<String, Verifier> addedVerifiers = new HashMap<String, Verifier>();
	LogVerifier verifier = null;
	
	Verifier builderVerifier = builder != null ? builder.getVerifier() : null; 
	
	// Each log verifier receives the builder verifier's task map, or null when no builder is
	// given.
	HashMap verifierTasks = builderVerifier != null ? builderVerifier.getTasks() : null;
	
	// count includes entries with empty filter lists that the loop skips; it decides both the
	// naming below and whether the schedule and permissions go on the log verifier or on the multi
	// verifier.
	int count = logsFilters.size();
	
	while(it.hasNext()){
		lbmId = it.next();
		filtersList = (LinkedList<String>)logsFilters.get(lbmId);
		
		if(filtersList == null || filtersList.size() == 0){
			continue;
		}
		
		lbmName = null;
		
		try {
			// A failure is only logged; lbmName then stays null and the monitor name falls back to
			// the plain name.
			lbm = mgmt.getLogBrowserManager(lbmId, true);
		} catch (Exception e) {
			log.error("Failed to get log browsing manager for " + lbmId, e);
		}
		
		if(lbm != null)
			lbmName = lbm.getName();
		
		// Several filter ids are joined into one comma-separated id, for example [f1,f2] gives
		// "f1,f2"; the log browsing manager is disposed only in the single filter branch.
		if(filtersList.size() > 1){
			filterId = createFiltersString(filtersList);
		}else{
			filterId = filtersList.get(0);
			
			if(lbm != null)
				lbm.dispose();
		}
		
		// With more than one map entry, each log monitor is named "<name>_<log name>" so the
		// children stay distinguishable; with one entry it takes the plain name.
		if(lbmName != null && count > 1)
			lbmName = name + "_" + lbmName;
		else
			lbmName = name;
		
		verifier = new LogVerifier();
		
		// Combining the name with the log id gives each log a different id under the same monitor
		// name.
		id = ZalmerioUtil.generateID(name + "_" + lbmId);
		
		// Skips the entry when generateID yields null or when the log id or filter id is null.
		if(verifier == null || id == null || lbmName == null || lbmId == null || filterId == null){
			continue;
		}
		
		updateVerifier(verifier, id, lbmName, lbmId, filterId, ruleType, 
				recordsAmount, runFromLastLocation, failTaskExecutionPolicy, posAlertPolicy, maxFailAlerts);
		
		// The same listener instance is attached to every log verifier created here and to the
		// multi verifier.
		verifier.clearAllListeners();
		
		if(listener != null)
			verifier.addListener(listener);
		
		verifier.setTasks(verifierTasks);
		
		// With a single map entry, the schedule and permissions go on the log verifier itself;
		// with several, only the multi verifier receives them.
		if(count == 1){
			verifier.setSchedOp(schedOp);

			if(ZalmerioSecurityManager.getInstance().isEnabled()){
				ModuleMemberPermissions permissions = ZalmerioSecurityHelper.getPermissionsFromRequest(request, verifier, new ErrorModel());
				if(permissions != null)
					verifier.setPermissions(permissions);
			}
			
		}
		
		try {
			// A log verifier that fails to register is logged and kept out of addedVerifiers, so
			// it does not become a child of the multi monitor.
			verManager.addVerifier(verifier, null, userContext);

			if(builder != null && builder.getApplicationsIds() != null)
				MetaDataHelper.addMetaData(builder.getApplicationsIds(), "Verifier", verifier.getId(), userContext);

			addedVerifiers.put(id, verifier);
		} catch (Exception e) {
			log.error("Failed to add monitor " + verifier.getName(), e);
		}
	}
	
	// several logs were added: group them under one multi monitor
	if(addedVerifiers.size() > 1){
		// Child ids follow HashMap key iteration order, not insertion order, and isVerifierChanged
		// later compares these arrays in order.
		String[] verifiersIds = addedVerifiers.keySet().toArray(new String[addedVerifiers.size()]);
		
		// The multi id comes from the name alone, which differs from the children's ids generated
		// from name plus log id.
		id = ZalmerioUtil.generateID(name);
		
		MultiVerifier multiVerifier = new MultiVerifier();

		multiVerifier.setId(id);
		multiVerifier.setName(name);
		multiVerifier.setRuleType(ruleType);
		multiVerifier.setVerifiersIds(verifiersIds);
		
		if(listener != null)
			multiVerifier.addListener(listener);
		
		multiVerifier.setSchedOp(schedOp);

		if(ZalmerioSecurityManager.getInstance().isEnabled()){
			ModuleMemberPermissions permissions = ZalmerioSecurityHelper.getPermissionsFromRequest(request, multiVerifier, new ErrorModel());
			if(permissions != null)
				multiVerifier.setPermissions(permissions);
		}
		
		try{
			verManager.addVerifier(multiVerifier, null, userContext);

			if(builder != null && builder.getApplicationsIds() != null)
				MetaDataHelper.addMetaData(builder.getApplicationsIds(), "Verifier", multiVerifier.getId(), userContext);
		} catch (Exception e) {
			log.error("Failed to add multi monitor " + verifier.getName(), e);
		}
		
		// The grouping multi verifier becomes the session's current monitor and any previous
		// result is dropped.
		request.getSession().removeAttribute("CURRENT_VERIFIER_RESULT");
		request.getSession().setAttribute("CURRENT_VERIFIER", multiVerifier);
	}else if(addedVerifiers.size() == 1){
		// With one monitor added, the last created log verifier becomes the current monitor.
		request.getSession().removeAttribute("CURRENT_VERIFIER_RESULT");
		request.getSession().setAttribute("CURRENT_VERIFIER", verifier);
	}
	
	// Failures after the validation checks are only logged, so once the loop is reached the
	// returned model holds no errors.
	return errmodel;
}

	/**
	 * Unlike addVerifiers, this never returns early: each problem is recorded together with its
	 * field name through addErrorParam, and the builder is still updated with whatever was parsed.
	 * The builder must not be null, since its setters are called without a check.
	 */
	public static void updateBuilder(HttpServletRequest request, VerifierBuilder builder, ErrorModel errmodel){
		
		String name = request.getParameter("name");
		
		if(name == null || name.length() == 0){
			errmodel.addError("No Name was supplied");
			errmodel.addErrorParam("name");
		}
		
		if(WebUtil.isContainSpecialCharecter(name)){
			errmodel.addError("The following charecters are prohibited in the name field: " + WebUtil.doHTMLEncoding(WebUtil.getSpecialCharectersList()));
			errmodel.addErrorParam("name");
		}
		
		String desc = request.getParameter("desc");
		
		// rulesType is parsed without a catch, so a missing or non-numeric value throws to the
		// caller.
		int ruleType =  Integer.parseInt(request.getParameter("rulesType"));
		
		String failCountForAggTasksStr = request.getParameter("failCountForAggTasks");
		String posAlertIntervalStr = request.getParameter("posAlertInterval");
		String timeUnitStr = request.getParameter("timeUnit");
		
		int failCountForAggTasks = -1;
		try{
			failCountForAggTasks = failCountForAggTasksStr != null && failCountForAggTasksStr.length() > 0 ?  Integer.parseInt(failCountForAggTasksStr) : -1;
		}catch (Exception e) {
			errmodel.addError("Failed to parse number of failures");
			errmodel.addErrorParam("failCountForAggTasks");
		}
		
		int posAlertInterval = -1;
		try{
			posAlertInterval = posAlertIntervalStr != null && posAlertIntervalStr.length() > 0 ?  Integer.parseInt(posAlertIntervalStr) : -1;
		}catch (Exception e) {
			errmodel.addError("Failed to parse number of executions for positive alert");
			errmodel.addErrorParam("posAlertInterval");
		}
		
		// An empty value or "0" means no time unit (-1); a non-numeric value throws
		// NumberFormatException uncaught.
		int timeUnit = timeUnitStr != null && timeUnitStr.length() > 0 && !timeUnitStr.equals("0") ?  Integer.parseInt(timeUnitStr) : -1;
		
		
		
		// The interval and unit must be both set or both unset: interval 5 with an empty unit is
		// an error, while both blank (-1 and -1) passes.
		if(posAlertInterval != -1 && timeUnit == -1 ||
				posAlertInterval == -1 && timeUnit != -1){
			errmodel.addError("Wrong positive alerts settings");
			errmodel.addErrorParam("posAlertInterval");
		}
	
		String maxFailAlertsStr = request.getParameter("maxFailAlerts");
		
		int maxFailAlerts = -1;
		
		if(maxFailAlertsStr != null){
			// An empty field leaves -1 without error; a non-numeric value records an error and
			// flags the maxFailAlerts field.
			if(maxFailAlertsStr.length() == 0){
				maxFailAlerts = -1;
			}else{
			try {
				maxFailAlerts = Integer.parseInt(maxFailAlertsStr);
			}catch (Exception e) {
				errmodel.addError("Wrong maximum fail alerts number");
				errmodel.addErrorParam("maxFailAlerts");
			}
			}
		}
		
		VerifierTasksListener listener = null;
		
		// Runs the same interval, unit and number checks through updateListener; a null listener
		// or a thrown exception becomes an error.
		try{
		if(builder == null){
			listener = createTasksListenerForVerifier(request);
		}else{
			listener = createTasksListenerForVerifier(request, builder);
		}
		if(listener == null){
			errmodel.addError("Failed to create monitor alerts");
		}
		}catch(Exception e){
			errmodel.addError("Failed to create monitor task listener");
			log.error("Failed to create monitor task listener", e);
		}
		
		
		
		builder.setName(name);
		builder.setDescription(desc);
		builder.setRuleType(ruleType);
		builder.setFailCountForAggregationTasks(failCountForAggTasks);
		builder.setPositiveAlertInterval(posAlertInterval);
		builder.setIntervalTimeUnit(timeUnit);
		builder.setMaxFailTasksExecutions(maxFailAlerts);
		
		// Type specific fields are read after the shared ones, into the same ErrorModel.
		if(builder instanceof MultiVerifierBuilder){
			updateMultiVerifierBuilder(request, (MultiVerifierBuilder)builder, errmodel);
		}else if(builder instanceof LogVerifierBuilder){
			updateLogVerifierBuilder(request, (LogVerifierBuilder)builder, errmodel);
		}
   
		XpoScheduledOperation opSched = null;
		
		try {
			// The schedule is read from parameters using the "MonitorSched" suffix; the helper may
			// add its own errors, and any exception becomes one generic scheduler error.
			opSched = SchedulerHelper.getVerifierScheduledOperation(request, "MonitorSched",errmodel);
            
			builder.setSchedOp(opSched);
		} 
		catch (Exception e) 
		{
			log.error("Invalid scheduler rule", e);
			errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
		}
	}
	
	/**
	 * Reads the single log and its filters for a log monitor. Filter values are joined with commas
	 * and empty values are skipped, so ["f1","","f2"] gives "f1,f2" and all-empty values give "",
	 * which is reported as missing.
	 */
	public static void updateLogVerifierBuilder(HttpServletRequest request, LogVerifierBuilder builder, ErrorModel errmodel){
		String logId = request.getParameter("logs");
		
		if(logId == null || logId.trim().equals("")){
			errmodel.addError("No logs were supplied. If no logs are available please check your permissions");
			errmodel.addErrorParam("logName");
		}
		
		String filterId = null;
		String[] filtersArr = request.getParameterValues("filters");
		
		if(filtersArr != null){
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < filtersArr.length; i++) {
				filterId = filtersArr[i];
				
				if(filterId.length() == 0) continue;
				
				if(sb.length() > 0)
					sb.append(",");
				
				sb.append(filterId);
			}
			
			filterId = sb.toString();
		}
		
		// With no "filters" parameter at all, filterId is still null here and the same error is
		// recorded.
		if(filterId == null || filterId.trim().equals("")){
			errmodel.addError("No Filters were supplied");
		}
		
		int recordsAmount = -1;
		
		try{
			recordsAmount = Integer.parseInt(request.getParameter("recordsAmount"));
			
			if(recordsAmount < 0){
				errmodel.addError("Records amount must be positive");
				errmodel.addErrorParam("recordsAmount");
			}
			
		}catch(Exception e){
			errmodel.addError("Records amount must be a number");
			errmodel.addErrorParam("recordsAmount");
		}
		
		String failTaskExecutionPolicyStr = request.getParameter("eventExecution");
		int failTaskExecutionPolicy = -1;
		
		if(failTaskExecutionPolicyStr != null){
			try{
				failTaskExecutionPolicy = Integer.parseInt(failTaskExecutionPolicyStr);
			}catch(Exception e){
				errmodel.addError("Wrong fail task execution policy");
				errmodel.addErrorParam("eventExecution");
			}
		}
		
		String posAlertPolicyStr = request.getParameter("posAlertPolicy");
		int posAlertPolicy = -1;
		
		if(posAlertPolicyStr != null){
			try{
				posAlertPolicy = Integer.parseInt(posAlertPolicyStr);
			}catch(Exception e){
				errmodel.addError("Wrong positive alert execution policy");
				errmodel.addErrorParam("posAlertPolicy");
			}
		}
		
		String fromLast = request.getParameter("runFromLastLocation");
		
		builder.setLogId(logId);
		builder.setLogFilterId(filterId);
		builder.setRecordsAmount(recordsAmount);
		// Here any value of runFromLastLocation, even "false", turns the option on, unlike
		// addVerifiers which requires "true".
		builder.setRunFromLastLocation(fromLast != null);
		builder.setFailTaskExecPolicy(failTaskExecutionPolicy);
		builder.setPositiveAlertPolicy(posAlertPolicy);
		
		// Application ids come from the metadata of the selected log; the builder's ids are set
		// only when this lookup returns some.
		String[] appIds = SiteManagment.getInstance().getMetaDataMgr().getMetaDataIdsByXplgObjectAndType("Log", logId);
		
		if(appIds != null && appIds.length > 0)
			builder.setApplicationsIds(appIds);
		
	}
	
	/**
	 * The selected child ids are stored on the builder even when none were chosen and an error was
	 * recorded; application ids are gathered from those children.
	 */
	public static void updateMultiVerifierBuilder(HttpServletRequest request, MultiVerifierBuilder builder, ErrorModel errmodel){
		
		String[] verifiersIds = request.getParameterValues("SelectedVerifiersList");
		
		if(verifiersIds == null || verifiersIds.length == 0){
			errmodel.addError("At least one monitor must be selected");
		}
	
		builder.setVerifiersIds(verifiersIds);
		String[] appIds = getVerifiersApplicationIds(verifiersIds);
	
		if(appIds != null && appIds.length > 0)
			builder.setApplicationsIds(appIds);
	}
	
	/**
	 * Collects application ids recursively: a log child contributes its log's metadata ids, a
	 * multi child recurses into its own children, and unknown ids are skipped. Duplicates are
	 * dropped in first-seen order, and an empty result returns null. Example: child A (log with
	 * [x,y]) and child B (multi over a log with [y,z]) give [x,y,z].
	 */
	protected static String[] getVerifiersApplicationIds(String[] verifiersIds){
		if(verifiersIds == null)
			return null;
		
		ArrayList<String> appIds = new ArrayList<String>();
		
		String[] tmp = null;
		Verifier verifier = null;
		
		for (int i = 0; i < verifiersIds.length; i++) {
			
			verifier = VerifierManager.getInstance().getVerfierFromId(verifiersIds[i]);
			
			if(verifier == null)
				continue;
			
			tmp = null;
			
			if(verifier instanceof LogVerifier)
				tmp = SiteManagment.getInstance().getMetaDataMgr().getMetaDataIdsByXplgObjectAndType("Log", ((LogVerifier) verifier).getLogId());
			else if (verifier instanceof MultiVerifier)
				tmp = getVerifiersApplicationIds(((MultiVerifier)verifier).getVerifiersIds());
			
			if(tmp != null && tmp.length > 0){
				for (int j = 0; j < tmp.length; j++) {
					if(!appIds.contains(tmp[j]))
						appIds.add(tmp[j]);
				}
	
			}
		}
		
		return (appIds.size() > 0) ? appIds.toArray(new String[appIds.size()]) : null;
		
	}
	
	/**
	 * Copies the shared settings onto a freshly created log verifier and resets both data
	 * references to empty strings.
	 */
	protected static void updateVerifier(LogVerifier verifier, String id, String name, String logId, String filterId, int ruleType, 
			int recordsAmount, boolean runFromLastLocation, int failTaskExecutionPolicy, int posAlertPolicy, int maxFailAlerts){
		verifier.setId(id);
		verifier.setName(name);
		verifier.setLogId(logId);
		verifier.setLogFilterId(filterId);
		verifier.setRuleType(ruleType);
		verifier.setRecordsAmount(recordsAmount);
		verifier.setRunFromLastLocation(runFromLastLocation);
		verifier.setDataRef("");
		verifier.setPrevDataRef("");
		verifier.setFailTaskExecPolicy(failTaskExecutionPolicy);
		verifier.setPositiveAlertPolicy(posAlertPolicy);
	}
	
	/**
	 * Wraps the given filter ids into one MultiFilter combined with OR and not negated, inside a
	 * new collection named "<name> monitor filter" added to the log's filter manager. Returns the
	 * new collection id, or null when the log browsing manager or the list is null.
	 */
	public static String createMultiFilter(HttpServletRequest request, String name, LogBrowsingManager lbm, LinkedList<String> filtersList){
		if(lbm == null || filtersList == null)
			return null; 
		
		FilterManager filterMgr = lbm.getFilterManager();
		FilterCollection fc = new FilterCollection();
		fc.setName(name + " monitor filter");
		
		MultiFilter multiFilter = new MultiFilter(filterMgr);
		
		for (int i = 0 ; i < filtersList.size(); i++){
			String singleFilterStr = filtersList.get(i);
			multiFilter.addFilteCollection(singleFilterStr);
		}
		
		multiFilter.setBooleanOpAsOR();
		multiFilter.setNegateFilter(false);
		
		fc.addFilter(multiFilter);
		filterMgr.addFilterCollection(fc);
		
		UserSecurity security = WebSecurityManager.getInstance().getUserSecurity(request);
		
		// With no user security object, or when the user may edit this log, the log browsing
		// manager is stored again under its parent module; otherwise the new collection is only
		// added to the filter manager.
		if(security == null || security.isModuleMemberEditable(lbm.getId())){
			try {
				Module parent = SiteManagment.getInstance().getParentModule(lbm.getId());
				SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
			} catch (Exception e) {
				log.error("Failed to add lob browsing manager " + lbm.getName(), e);
			}
		}
		
		return fc.getId();
	}
	
	/**
	 * Joins the filter ids with commas; an empty list gives an empty string and a null list gives
	 * null.
	 */
	protected static String createFiltersString(LinkedList<String> filtersList){
		if(filtersList == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0 ; i < filtersList.size(); i++){
			if(sb.length() > 0)
				sb.append(",");
			
			String singleFilterStr = filtersList.get(i);
			sb.append(singleFilterStr);
		}
		
		return sb.toString();
	}
	
	/**
	 * Starts from the builder's listener and applies the numeric settings from the request;
	 * returns null when the positive alert interval and time unit are not set together, and throws
	 * on unparsable numbers.
	 */
	public static VerifierTasksListener createTasksListenerForVerifier(HttpServletRequest request,VerifierBuilder builder) throws Exception{	
		VerifierTasksListener listener = builder.createTasksListener();
		
		boolean updateOk = updateListener(request, listener);
		
		if(updateOk){
			return listener;
		}else{
			return null;
		}
	}
	
	/**
	 * Builds a new listener from three multi-valued parameters listing the task ids to run on
	 * success, on failure and on clearing, in the order they were submitted.
	 */
	public static VerifierTasksListener createTasksListenerForVerifier(HttpServletRequest request) throws Exception{
		
		final String SUCESS_TASKS = "To_Select_Suc";
		final String FAIL_TASKS = "To_Select_Fail";
		final String CLEARING_TASKS = "To_Select_Clear";
		
		
		VerifierTasksListener listener = new VerifierTasksListener();
		
		String[] sucTaskIds = request.getParameterValues(SUCESS_TASKS);
		
		if(sucTaskIds != null){
			for (int i = 0; i < sucTaskIds.length; i++) {
				listener.addTaskOnSuccess(sucTaskIds[i]);
			}
		}
		
		String[] failTaskIds = request.getParameterValues(FAIL_TASKS);
		
		if(failTaskIds != null){
			for (int i = 0; i < failTaskIds.length; i++) {
				listener.addTaskOnFail(failTaskIds[i]);
			}
		}
		
		String[] clearingTaskIds = request.getParameterValues(CLEARING_TASKS);
		
		if(clearingTaskIds != null){
			for (int i = 0; i < clearingTaskIds.length; i++) {
				listener.addTaskOnClearing(clearingTaskIds[i]);
			}
		}
		
		boolean updateOk = updateListener(request, listener);
		
		if(updateOk){
			return listener;
		}else{
			return null;
		}
	}
	
	/**
	 * Missing or empty numbers become -1 and a time unit of "0" also becomes -1. A bad failure
	 * count or interval is rethrown with a readable message, and a non-numeric time unit throws
	 * NumberFormatException. The listener is updated before the consistency check, so it is
	 * changed even when false is returned; for example interval "10" with unit "0" stores 10 and
	 * -1, then returns false.
	 */
	public static boolean updateListener(HttpServletRequest request, VerifierTasksListener listener) throws Exception{
		String failCountForAggTasksStr = request.getParameter("failCountForAggTasks");
		String posAlertIntervalStr = request.getParameter("posAlertInterval");
		String timeUnitStr = request.getParameter("timeUnit");
		
		int failCountForAggTasks = -1;
		int posAlertInterval = -1;
		int timeUnit = -1;
		
		try{
			failCountForAggTasks = failCountForAggTasksStr != null && failCountForAggTasksStr.length() > 0 ?  Integer.parseInt(failCountForAggTasksStr) : -1;
		}catch (Exception e) {
			throw new Exception("Failed to parse number of failures");
		}
		
		try{
			posAlertInterval = posAlertIntervalStr != null && posAlertIntervalStr.length() > 0 ?  Integer.parseInt(posAlertIntervalStr) : -1;
		}catch (Exception e) {
			throw new Exception("Failed to parse number of executions for positive alert");
		}
		
		timeUnit = timeUnitStr != null && timeUnitStr.length() > 0 && !timeUnitStr.equals("0") ?  Integer.parseInt(timeUnitStr) : -1;
		
		listener.setFailCountForAggregationTasks(failCountForAggTasks);
		listener.setPositiveAlertInterval(posAlertInterval);
		listener.setIntervalTimeUnit(timeUnit);
		// Both failed-to-execute flags are reset to false on each update.
		listener.setFailedToExeFailureTasks(false);
		listener.setFailedToExeSuccessTasks(false);
		
		// positive alert interval and its time unit must be set together
		if(listener.getPositiveAlertInterval() != -1 && listener.getIntervalTimeUnit() == -1 ||
				listener.getPositiveAlertInterval() == -1 && listener.getIntervalTimeUnit() != -1){
			return false;
		}
		
		return true;
	}

	/**
	 * Returns a schedule only when the trigger type parameter is non-empty, otherwise null; errors
	 * from the scheduler helper go to a local model and are not returned.
	 */
	public static XpoScheduledOperation getScheduler(HttpServletRequest request){
		ErrorModel errmodel = new ErrorModel();
		String trigType = request.getParameter("trigTypeMonitorSched");
		
		XpoScheduledOperation opSched = null;
		
		if(trigType != null && trigType.length() != 0)
			opSched = SchedulerHelper.getReportScheduledOperation(request, "MonitorSched",errmodel);
	
		return opSched;
	}
	
	/**
	 * Returns 100 unless the verifier has exactly one listener and it is a task listener; for
	 * example a verifier with two listeners yields 100.
	 */
	public static int getMaxFailTaskExecutions(Verifier verifier){
	
		int  result = 100;
		
		if(verifier != null){
			List listeners = verifier.getListeners();
			
			if(listeners != null && listeners.size() == 1){
				VerifierListener verListener = (VerifierListener) listeners.get(0);
				
				if(verListener instanceof VerifierTasksListener){
					VerifierTasksListener listener = (VerifierTasksListener)verListener;
					result = listener.getMaxFailTasksExecutions();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * For each child that has a schedule, an active one is suspended when activate is false and a
	 * suspended one is reactivated when it is true. The child is then added again through the
	 * manager even when its state did not change, and a failure is logged before moving on to the
	 * next child; children without a schedule are left untouched.
	 */
	public static void setChildVerifersSchedulers(MultiVerifier multi, boolean activate){
		
		if(multi == null)
			return;
		
		String[] verifierIds = multi.getVerifiersIds();
		
		if(verifierIds == null)
			return;
		
		
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		
		for (int i = 0; i < verifierIds.length; i++) {
			Verifier ver = verMgr.getVerfierFromId(verifierIds[i]);
			XpoScheduledOperation schedOp = ver.getSchedOp();
			
			if(schedOp != null){
				if(!activate && schedOp.isActive()){
					schedOp.setSuspend();
				}else if (activate && schedOp.isSuspended()){
					schedOp.setActive();
				}
				
				try {
					verMgr.addVerifier(ver);
				}  catch (Exception e) {
					log.error("Failed to update verifier " + ver.getName() + " scheduler");
				}
			}
		}
	}
}
