/*
 * Holds one separate old-id to new-id map for each kind of object. Every map starts empty, and
 * each setter replaces a null argument with a new empty map, so the getters never return null and
 * callers can look up or put entries without checks. The maps are raw HashMaps, so only the
 * callers decide the key and value types. Because the getters hand out the live maps, entries put
 * by one import step are seen by every later step that shares this object.
 */
package zalmerio.eye.pack;

import java.util.HashMap;

/**
 * While a pack is imported, the ids of the imported objects change; for each kind of object this
 * keeps the map from the id in the pack to the id it got in this site, so the objects that refer
 * to them are updated.
 */
public class PackingUnitIdsMaps {

	/**
	 * The fourteen maps are independent, so the same old id in two kinds of object maps separately
	 * in each.
	 */
	protected HashMap accountsIdsMapping = new HashMap();
	protected HashMap logIdsMapping = new HashMap();
	protected HashMap metaDataIdsMapping = new HashMap();
	protected HashMap modulesIdsMapping = new HashMap();
	protected HashMap projectsIdsMapping = new HashMap();
	protected HashMap reportsIdsMapping = new HashMap();
	protected HashMap schedulersIdsMapping = new HashMap();
	protected HashMap tasksIdsMapping = new HashMap();
	protected HashMap templatesIdsMapping = new HashMap();
	protected HashMap transactionsIdsMapping = new HashMap();
	protected HashMap verifiersIdsMapping = new HashMap();
	protected HashMap wizardsIdsMapping = new HashMap();
	protected HashMap workspacesIdsMapping = new HashMap();
	protected HashMap xplgNodesIdsMapping = new HashMap();

	/**
	 * Returns the live map itself, so callers put mappings straight into it.
	 */
	public HashMap getAccountsIdsMapping() {
		return accountsIdsMapping;
	}

	public void setAccountsIdsMapping(HashMap accountsIdsMapping) {
		// A null argument gives a fresh empty map. A non-null map is kept as given, not copied, so
		// later changes by the caller show here.
		this.accountsIdsMapping = accountsIdsMapping != null ? accountsIdsMapping : new HashMap();
	}

	public HashMap getLogIdsMapping() {
		return logIdsMapping;
	}

	public void setLogIdsMapping(HashMap logIdsMapping) {
		// Same null rule as every setter of this class.
		this.logIdsMapping = logIdsMapping != null ? logIdsMapping : new HashMap();
	}

	public HashMap getMetaDataIdsMapping() {
		return metaDataIdsMapping;
	}

	public void setMetaDataIdsMapping(HashMap metaDataIdsMapping) {
		this.metaDataIdsMapping = metaDataIdsMapping != null ? metaDataIdsMapping : new HashMap();
	}

	public HashMap getModulesIdsMapping() {
		return modulesIdsMapping;
	}

	public void setModulesIdsMapping(HashMap modulesIdsMapping) {
		this.modulesIdsMapping = modulesIdsMapping != null ? modulesIdsMapping : new HashMap();
	}

	public HashMap getProjectsIdsMapping() {
		return projectsIdsMapping;
	}

	public void setProjectsIdsMapping(HashMap projectsIdsMapping) {
		this.projectsIdsMapping = projectsIdsMapping != null ? projectsIdsMapping : new HashMap();
	}

	public HashMap getReportsIdsMapping() {
		return reportsIdsMapping;
	}

	public void setReportsIdsMapping(HashMap reportsIdsMapping) {
		this.reportsIdsMapping = reportsIdsMapping != null ? reportsIdsMapping : new HashMap();
	}

	public HashMap getSchedulersIdsMapping() {
		return schedulersIdsMapping;
	}

	public void setSchedulersIdsMapping(HashMap schedulersIdsMapping) {
		this.schedulersIdsMapping = schedulersIdsMapping != null ? schedulersIdsMapping : new HashMap();
	}

	public HashMap getTasksIdsMapping() {
		return tasksIdsMapping;
	}

	public void setTasksIdsMapping(HashMap tasksIdsMapping) {
		this.tasksIdsMapping = tasksIdsMapping != null ? tasksIdsMapping : new HashMap();
	}

	public HashMap getTemplatesIdsMapping() {
		return templatesIdsMapping;
	}

	public void setTemplatesIdsMapping(HashMap templatesIdsMapping) {
		this.templatesIdsMapping = templatesIdsMapping != null ? templatesIdsMapping : new HashMap();
	}

	public HashMap getTransactionsIdsMapping() {
		return transactionsIdsMapping;
	}

	public void setTransactionsIdsMapping(HashMap transactionsIdsMapping) {
		this.transactionsIdsMapping = transactionsIdsMapping != null ? transactionsIdsMapping : new HashMap();
	}

	public HashMap getVerifiersIdsMapping() {
		return verifiersIdsMapping;
	}

	public void setVerifiersIdsMapping(HashMap verifiersIdsMapping) {
		this.verifiersIdsMapping = verifiersIdsMapping != null ? verifiersIdsMapping : new HashMap();
	}

	public HashMap getWizardsIdsMapping() {
		return wizardsIdsMapping;
	}

	public void setWizardsIdsMapping(HashMap wizardsIdsMapping) {
		this.wizardsIdsMapping = wizardsIdsMapping != null ? wizardsIdsMapping : new HashMap();
	}

	public HashMap getWorkspacesIdsMapping() {
		return workspacesIdsMapping;
	}

	public void setWorkspacesIdsMapping(HashMap workspacesIdsMapping) {
		this.workspacesIdsMapping = workspacesIdsMapping != null ? workspacesIdsMapping : new HashMap();
	}

	public HashMap getXplgNodesIdsMapping() {
		return xplgNodesIdsMapping;
	}

	public void setXplgNodesIdsMapping(HashMap xplgNodesIdsMapping) {
		// Replacing a map drops every mapping already put into the old one for this kind.
		this.xplgNodesIdsMapping = xplgNodesIdsMapping != null ? xplgNodesIdsMapping : new HashMap();
	}
}
