/*
 * Copies one HTTP request's form parameters into a ConfigurationImageBuilder, one section at a
 * time: name, description and override flag, then logs and modules, verifiers, accounts, tasks,
 * schedulers, wizards, reports, templates, metadata and nodes. Comma-separated parameters (logs,
 * mods, verifiers, multiVerifiers) are split, while repeated parameters are read with
 * getParameterValues. Every id is stored as both key and value of a HashMap, so duplicate ids
 * collapse to one entry. Each section ends by passing its maps to the matching builder setters.
 */
package zalmerio.config.image;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.VerifierRenderer;

/**
 * Initilize pure ZALMERIO ConfImageBuilder object with the request parameters 
 * to create/update a ConfImage.
 *
 *
 */
public class ConfImageXplgBuilder extends ConfImageBuilderInitilizer {

	@Override
	public void updateConfImageBuilder(HttpServletRequest request, ConfigurationImageBuilder builder,
			ErrorModel errmodel) {
		String Name = request.getParameter("Name");
		String Description = request.getParameter("Description");
		String override = request.getParameter("overrideConfImage");
		String useSessionImageStr = request.getParameter("useSessionImage");	
		// Only the exact, case-sensitive string "true" turns this on; a missing parameter or
		// "TRUE" leaves it false.
		boolean useSessionImage = (useSessionImageStr != null && useSessionImageStr.equals("true"));
		
		builder.setName(Name);
		builder.setDescription(Description);
		
		// The same exact-match rule applies to the override flag: anything but "true", including a
		// missing parameter, sets it to false.
		if(override != null && override.equals("true")){
			builder.setOverrideConfImage(true);
		}
		else
		{
			builder.setOverrideConfImage(false);
		}
		
		//retreive lgos
		HashMap logs = new HashMap();
		HashMap mods = new HashMap();
		// With useSessionImage, the log and module maps the builder already returns are the
		// starting maps, so the ids below are added to them; otherwise both sections start empty
		// and hold only this request's ids.
		if(useSessionImage)
		{
			logs = builder.getLogsToExp();
			mods = builder.getModsToExp();
		}
		
		String[] logsArr = null;
		String logsList = request.getParameter("logs");
		
		// An absent or empty parameter skips the split and leaves the map as it started.
		// String.split drops trailing empty strings but keeps inner ones, so "a,,b" yields "a", ""
		// and "b".
		if(logsList != null && logsList.length() > 0)
			logsArr = logsList.split(",");
		
		if(logsArr != null){
			for(int i=0; i < logsArr.length; i++){
				logs.put(logsArr[i],logsArr[i]);
			}
		}
		
		
		String[] modsArr = null;
		String modsList = request.getParameter("mods");
		
		
		if(modsList != null && modsList.length() > 0)
			modsArr = modsList.split(",");
		
		// The first pass stores only plain ids, so every plain id is already in mods before any
		// expansion call below receives the map.
		if(modsArr != null){
			for(int i=0; i < modsArr.length; i++){
				if(!modsArr[i].endsWith("*"))
					mods.put(modsArr[i],modsArr[i]);
			}
		}
		
		
		// In the second pass, an id ending in "*" loses that last character, and the bare id is
		// passed with the mods and logs maps to ModuleMemberRenderer.addAllModuleChildren. The
		// bare id is then stored, so "m7*" ends up as key "m7". Plain ids are put a second time,
		// which changes nothing because key and value are equal.
		if(modsArr != null){
			for(int i=0; i < modsArr.length; i++){
				String id = modsArr[i];
				if(modsArr[i].endsWith("*"))
				{
					id = id.substring(0, id.length() - 1);
					ModuleMemberRenderer.addAllModuleChildren(id, mods, logs);
				}
				mods.put(id,id);
			}
		}
		
		builder.setModsToExp(mods);
		builder.setLogsToExp(logs);
		
		//verifiers
		
		HashMap verifiers = new HashMap();
		// The verifier maps always start empty, whatever useSessionImage says.
		HashMap multiVerifiers = new HashMap();
		
		String[] verifiersArr = null;
		String verifiersList = request.getParameter("verifiers");
		
		if(verifiersList != null && verifiersList.length() > 0)
			verifiersArr = verifiersList.split(",");
		
		if(verifiersArr != null){
			for(int i=0; i < verifiersArr.length; i++){
				verifiers.put(verifiersArr[i],verifiersArr[i]);
			}
		}
		
		
		String[] multiVerifiersArr = null;
		String multiVerifiersList = request.getParameter("multiVerifiers");
		
		if(multiVerifiersList != null && multiVerifiersList.length() > 0)
			multiVerifiersArr = multiVerifiersList.split(",");
		
		if(multiVerifiersArr != null){
			for(int i=0; i < multiVerifiersArr.length; i++){
				if(!multiVerifiersArr[i].endsWith("*"))
					multiVerifiers.put(multiVerifiersArr[i],multiVerifiersArr[i]);
			}
		}
		
		
		// Multi-verifiers get the same two-pass handling as modules. A starred id is stripped to
		// its bare form and passed with both verifier maps to
		// VerifierRenderer.addAllMultiVerifierChildren before the bare id is stored.
		if(multiVerifiersArr != null){
			for(int i=0; i < multiVerifiersArr.length; i++){
				String id = multiVerifiersArr[i];
				if(multiVerifiersArr[i].endsWith("*"))
				{
					id = id.substring(0, id.length() - 1);
					VerifierRenderer.addAllMultiVerifierChildren(id, multiVerifiers, verifiers);
				}
				multiVerifiers.put(id,id);
			}
		}
		
		// The merge runs after expansion, so every multi-verifier id, with starred ones in bare
		// form, also lands in verifiers. The parent lookup and the builder's verifier map
		// therefore cover both kinds.
		verifiers.putAll(multiVerifiers);
		
		// add all the multiverifiers parents
		HashMap visitedVerifiers = VerifierRenderer.addAllVerParents(verifiers);	
		// The map returned by addAllVerParents for the merged ids becomes the visited map, while
		// the merged map itself becomes the verifiers map.
		builder.setVisitedVerMap(visitedVerifiers);		
		builder.setVerifiersMap(verifiers);
		
		//accounts
		HashMap checkedAccounts = new HashMap();
		HashMap overrideAccounts = new HashMap();
		 
		// From here on each section reads repeated parameters, one value per selected id.
		// getParameterValues returns null when a name is absent, which leaves the matching map
		// empty. The empty map is still passed to the builder, and these maps never start from the
		// builder's current contents.
		String[] accIdsList = request.getParameterValues("checkAccList");
		String[] accToOverrideIdsList = request.getParameterValues("checkOverrideAccList");
		
		if(accIdsList != null){
			for (int i = 0; i < accIdsList.length; i++) {
				checkedAccounts.put(accIdsList[i],accIdsList[i]); 
			}
		}
		if(accToOverrideIdsList != null){
			for (int i = 0; i < accToOverrideIdsList.length; i++) {
				overrideAccounts.put(accToOverrideIdsList[i],accToOverrideIdsList[i]); 
			}
		}
		
		builder.setAccountsToExp(checkedAccounts);
		builder.setAccountsToOverride(overrideAccounts);
		
		//tasks
		
		HashMap checkedTasks = new HashMap();
		HashMap overrideTasks = new HashMap();
		 
		String[] tasksIdsList = request.getParameterValues("checkTasksList");
		String[] tasksToOverrideIdsList = request.getParameterValues("checkOverrideTasksList");
		
		if(tasksIdsList != null){
			for (int i = 0; i < tasksIdsList.length; i++) {
				checkedTasks.put(tasksIdsList[i],tasksIdsList[i]); 
			}
		}
		if(tasksToOverrideIdsList != null){
			for (int i = 0; i < tasksToOverrideIdsList.length; i++) {
				overrideTasks.put(tasksToOverrideIdsList[i],tasksToOverrideIdsList[i]); 
			}
		}
		
		builder.setTasksToExp(checkedTasks);
		builder.setTasksToOverride(overrideTasks);
		
		//schedulers
		
		HashMap checkedSchedulers = new HashMap();
		HashMap overrideSched = new HashMap();
		 
		String[] schedIdsList = request.getParameterValues("checkSchedulersList");
		String[] schedToOverrideIdsList = request.getParameterValues("checkOverrideSchedulersList");
		
		if(schedIdsList != null){
			for (int i = 0; i < schedIdsList.length; i++) {
				checkedSchedulers.put(schedIdsList[i],schedIdsList[i]);
			}
		}
		
		if(schedToOverrideIdsList != null){
			for (int i = 0; i < schedToOverrideIdsList.length; i++) {
				overrideSched.put(schedToOverrideIdsList[i],schedToOverrideIdsList[i]); 
			}
		}
		
		builder.setSchedulersToExp(checkedSchedulers);
		builder.setSchedulersToOverride(overrideSched);
		
		//wizards
		HashMap checkedWizards = new HashMap();
		// User and system wizard ids share one map, so an id that appears in both lists is stored
		// once.
		String[] userWizIds = request.getParameterValues("checkUserWizards");
		String[] sysWizIds = request.getParameterValues("checkSysWizards");
		if(userWizIds != null)
		{
			for(int j=0;j<userWizIds.length;j++)
			{
				checkedWizards.put(userWizIds[j],userWizIds[j]);
			}										
		}
		if(sysWizIds != null)
		{
			for(int j=0;j<sysWizIds.length;j++)
			{
				checkedWizards.put(sysWizIds[j],sysWizIds[j]);			
			}										
		}	
		builder.setWizardsToExp(checkedWizards);
		
		//Report
		String[] repIdsList = request.getParameterValues("checkReportList");
		HashMap checkedReports = new HashMap();
		
		if(repIdsList != null)
		{
			for(int j=0;j<repIdsList.length;j++)
			{
				checkedReports.put(repIdsList[j],repIdsList[j]);
			}										
		}
		// Test ids go into the same map as report ids and reach the builder together through
		// setReportsToExp.
		String[] testsIdsList = request.getParameterValues("checkTestList");
		
		
		if(testsIdsList != null)
		{
			for(int j=0;j<testsIdsList.length;j++)
			{
				checkedReports.put(testsIdsList[j],testsIdsList[j]);
			}										
		}
		
		builder.setReportsToExp(checkedReports);
		
		//Templates
		
		HashMap checkedTemplates = new HashMap();
		// User and system template ids also share one map.
		String[] userTemplatesIds = request.getParameterValues("checkUserTemplateList");
		String[] sysTemplatesIds = request.getParameterValues("checkSysTemplateList");
		
		if(userTemplatesIds != null)
		{
			for(int j=0;j<userTemplatesIds.length;j++)
			{
				checkedTemplates.put(userTemplatesIds[j],userTemplatesIds[j]);
			}										
		}
		
		if(sysTemplatesIds != null)
		{
			for(int j=0;j<sysTemplatesIds.length;j++)
			{
				checkedTemplates.put(sysTemplatesIds[j],sysTemplatesIds[j]);
			}										
		}	
	
		builder.setTemplatesToExp(checkedTemplates);
		
		//Metadata
		
		String[] metaDataIdsList = request.getParameterValues("checkMetaDataList");
		HashMap checkedMetaData = new HashMap();
		if(metaDataIdsList != null){
			for (int j = 0; j < metaDataIdsList.length; j++) {
				checkedMetaData.put(metaDataIdsList[j],metaDataIdsList[j]); 
			}
		}
		
		builder.setMetaDataToExp(checkedMetaData);
		
		//nodes
		
		HashMap checkedXplgNodes = new HashMap();
		HashMap overrideXplgNodes = new HashMap();
		 
		// Nodes follow the account pattern: one map for nodes to include and a separate one for
		// nodes to override.
		String[] nodesIdsList = request.getParameterValues("checkNodesList");
		String[] nodesToOverrideIdsList = request.getParameterValues("checkOverrideNodesList");
		
		if(nodesIdsList != null){
			for (int i = 0; i < nodesIdsList.length; i++) {
				checkedXplgNodes.put(nodesIdsList[i],nodesIdsList[i]); 
			}
		}
		if(nodesToOverrideIdsList != null){
			for (int i = 0; i < nodesToOverrideIdsList.length; i++) {
				overrideXplgNodes.put(nodesToOverrideIdsList[i],nodesToOverrideIdsList[i]); 
			}
		}
		
		builder.setXplgNodesToExp(checkedXplgNodes);
		builder.setXplgNodesToOverride(overrideXplgNodes);
		
	}

	

}
