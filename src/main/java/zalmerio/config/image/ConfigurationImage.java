/*
 * Turns a selected module plus sets of chosen ids into a configuration image archive and delivers
 * it. The execute overloads reset the one shared ConfigurationImagePackingUnit, feed it the
 * module, the id and override maps and a publisher's properties, and pack it into an
 * ArchiveService file. publish runs execute once per selected publisher, then imports the file
 * locally and/or posts it to each remote node that publisher lists. getConfiguration writes the
 * maps, flags and publishers as XML, and setConfiguration rebuilds every id and override map this
 * class holds, and its publishers, from such an element. clone and copy give a new instance its
 * own copies of these maps.
 */
package zalmerio.config.image;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.ImportFlow;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Builds a configuration image archive from the selected module and the id maps held in
 * confImageIdsMaps, and publishes it through one or more ConfigurationPublishers to the local
 * machine and to remote ZalmeRio nodes. The id maps are round-tripped through getConfiguration and
 * setConfiguration.
 */
public class ConfigurationImage extends ExportModuleFlow implements Cloneable {

	/**
	 * Tag and attribute names shared by getConfiguration and setConfiguration. Renaming one here
	 * changes both the writer and the reader, so elements saved under the old name are no longer
	 * found when loaded.
	 */
	public final static String CONFIGURATION_IMAGE_TAG = "ConfigurationImage";
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String DESC_ATT = "description";
	public final static String LOCAL_MACHINE_ATT = "localMachine";
	public final static String OVERRIDE_ATT = "override";

	/**
	 * Each Account element carries an overrideAccount attribute, which is "true" when its id is a
	 * key in overrideAccounts.
	 */
	public final static String ACCOUNTS_ELE = "Accounts";
	public final static String ACCOUNT_ELE = "Account";
	public final static String OVERRIDE_ACCOUNT_ELE = "overrideAccount";
	
	public final static String WIZARDS_ELE = "Wizards";
	public final static String WIZARD_ELE = "Wizard";
	public final static String TEMPLATES_ELE = "Templates";
	public final static String TEMPLATE_ELE = "Template";
	public final static String TASKS_ELE = "Tasks";
	public final static String TASK_ELE = "Task";
	/**
	 * Task elements carry this override attribute, and Scheduler elements carry
	 * OVERRIDE_SCHED_ELE, in the same way Account elements carry theirs.
	 */
	public final static String OVERRIDE_TASK_ELE = "overrideTask";
	
	/**
	 * Attribute on each XplgNode element. Those elements sit under a literal "XplgCloud" tag,
	 * which has no constant here.
	 */
	public final static String OVERRIDE_NODE_ELE = "overrideNode";
	public final static String REPORTS_ELE = "Reports";
	public final static String REPORT_ELE = "Report";
	public final static String SCHEDULERS_ELE = "Schedulers";
	public final static String SCHEDULER_ELE = "Scheduler";
	public final static String OVERRIDE_SCHED_ELE = "overrideSched";
	public final static String MULTI_VERIFIERS_ELE = "MultiVerifiers";
	public final static String MULTI_VERIFIER_ELE = "MultiVerifier";
	public final static String VERIFIERS_ELE = "Verifiers";
	public final static String VERIFIER_ELE = "Verifier";
	
	public final static String METADATAS_ELE = "Metadatas";
	public final static String METADATA_ELE = "Metadata";

	public final static String WORKSPACES_ELE = "Workspaces";
	public final static String WORKSPACE_ELE = "Workspace";

	public final static String PROJECTS_ELE = "Projects";
	public final static String PROJECT_ELE = "Project";

	public final static String TRANSACTIONS_ELE = "Transactions";
	public final static String TRANSACTION_ELE = "Transaction";
	
	/**
	 * Separated transactions are kept in separatedTransToExp, not in confImageIdsMaps, so they are
	 * serialized and copied separately from the other transaction ids.
	 */
	public final static String SEPARATED_TRANSACTIONS_ELE = "Separated_Transactions";
	public final static String SEPARATED_TRANSACTION_ELE = "Separated_Transaction";

	/**
	 * Only read, never written, by this class: setConfiguration uses them to rebuild a default
	 * publisher's Properties from Property elements, each id mapped to its value attribute.
	 */
	public final static String PROPERTIES_ELE = "Properties";
	public final static String PROP_ELE = "Property";
	public final static String PROP_VALUE_ATT = "value";
	public final static String LOG_ENTRY_IN_PROPERTIES = "log";
	public final static String MODULE_ENTRY_IN_PROPERTIES = "module";
	public final static String GLOBAL_LOG_ENTRY_KEY_PROPERTIES = "global_log_key";
	public final static String GLOBAL_LOG_ENTRY_VALUE_PROPERTIES = "global_log_value";

	/**
	 * Used as the flow type, as the key that asks PackUnitFactory for the packing unit, and as the
	 * value getType returns.
	 */
	public final static String CONFIGURATION_IMAGE = "ConfigurationImage";

	protected String id;
	protected String name;
	protected String description;
	/**
	 * Override maps hold each id as both key and value. Only the presence of a key matters, and
	 * getConfiguration tests it with containsKey.
	 */
	protected HashMap overrideAccounts = new HashMap();
	protected HashMap overrideTasks = new HashMap();
	protected HashMap overrideSched = new HashMap();
	/**
	 * Written as MultiVerifier elements. Its values, not its keys, are serialized.
	 */
	protected HashMap visitedVerMap = new HashMap();
	protected HashMap overrideXplgNodes = new HashMap();
	/**
	 * Values are written as Separated_Transaction ids and passed to the packing unit in
	 * updatePackingUnitMaps.
	 */
	protected HashMap separatedTransToExp = new HashMap();
	/**
	 * Written as the override attribute and passed to the packing unit. setConfiguration only ever
	 * sets it to true; an element without override="true" leaves the current value as it is.
	 */
	protected boolean overrideConfImage = false;
	/**
	 * Together with port, builds the confUrl text in the remote publish. The first use gives it a
	 * leading "/" if it lacks one, and the field keeps that change.
	 */
	protected String sourceContext;
	protected int port;
	/**
	 * Collects the progress messages that execute and publish add. getJobStatus exposes it to
	 * callers.
	 */
	protected JobStatus status = new JobStatus();
	/**
	 * Set only by stopPublishing. publish(publisher) checks it before each remote node, so a node
	 * upload that has already begun is not interrupted.
	 */
	protected boolean isCancel = false;
	protected boolean isFinished = false;
	/**
	 * Publishers keyed by id. The constructor seeds it with the "default" publisher, and
	 * setConfiguration clears it before loading.
	 */
	protected HashMap publishersMap = new HashMap();
	protected ConfigurationPublisher currentPublisher;
	/**
	 * Passed both to the packing unit in execute and to the local import, so both sides use the
	 * same mode value.
	 */
	protected int imagePackingMode;

	/**
	 * Comes from PackUnitFactory and is null if the factory returns none for this type. execute
	 * uses it without a null check, so it must be set before execute runs.
	 */
	protected ConfigurationImagePackingUnit confImagePackingUnit = null;
	/**
	 * The constructor replaces this fresh object with whatever the packing unit's
	 * getPackingUnitIdsMap returns. The *ToExp setters then write into that object.
	 */
	protected PackingUnitIdsMaps confImageIdsMaps = new PackingUnitIdsMaps();

	public ConfigurationImage() {
		// The superclass sets up its own state first; type, the publishers and the packing unit
		// are then set on top of it.
		super();
		type = CONFIGURATION_IMAGE;
		// Seeds a "default" publisher, so an image that has never loaded a configuration still has
		// one publisher to select.
		ConfigurationPublisher defaultPublisher = createDefaultPublisher();
		publishersMap.put(defaultPublisher.getId(), defaultPublisher);
		// The cast requires that the factory returns a ConfigurationImagePackingUnit for this
		// type; any other PackingUnit type throws ClassCastException here.
		confImagePackingUnit = (ConfigurationImagePackingUnit) PackUnitFactory.newInstance().getPackByType(CONFIGURATION_IMAGE);
		if (confImagePackingUnit != null){
			confImageIdsMaps = confImagePackingUnit.getPackingUnitIdsMap();
			imagePackingMode = 0;
		}
	}

	/**
	 * Publishes into the site temp directory instead of the ZalmeRio temp path. Returns null when no
	 * publisher has the given id.
	 */
	public File execute(String publisherId) throws Exception {
		File file = null;
		// Scans the sorted publishers and stops at the first matching id. Ids are map keys, so
		// there is at most one match.
		ConfigurationPublisher[] publishers = getAllConfigurationPublishers();
		for (int i = 0; i < publishers.length; i++) {
			if (publishers[i].getId().equals(publisherId)) {
				// true sends the archive to ArchiveService.getTempSiteRootDir() rather than
				// Configuration.ZALMERIO_TEMP_PATH.
				file = execute(publishers[i], true);
				break;
			}
		}
		return file;
	}

	/**
	 * Same as the two-argument form with the ZalmeRio temp path. publish uses this form.
	 */
	public File execute(ConfigurationPublisher publisher) throws Exception {
		return execute(publisher, false);
	}

	public File execute(ConfigurationPublisher publisher, boolean useSiteTempDir) throws Exception {

		// With no module nothing is packed and no status is added, and callers receive null
		// instead of a file.
		if (module == null)
			return null;
		// The packing unit is shared by every call, so reset clears what the previous image left
		// before it is filled again.
		confImagePackingUnit.reset();

		status.addStatus("Creating image file for " + publisher.getName());

		confImagePackingUnit.setModule(module);
		confImagePackingUnit.setImagePackingMode(imagePackingMode);

		// Hands the current id and override maps to the unit. This must come before
		// packAllToArchiveFile, which packs from them.
		updatePackingUnitMaps(confImagePackingUnit);

		// The publisher's properties are the one input that differs between publishers, so each
		// publisher can yield a different archive from the same maps.
		confImagePackingUnit.setProperties(publisher.getProperties());
		// Each run packs into a new XML document, marked as the root unit.
		Document doc = XMLUtil.buildXml();
		confImagePackingUnit.setDocument(doc);
		confImagePackingUnit.setIsRoot(true);
		confImagePackingUnit.setOverrideConfImage(overrideConfImage);

		// The archive name is the image name with special characters removed. If name is null, the
		// raw id is used, so an image with name null and id "img1" is archived as "img1".
		String fileName = name;
		if (fileName != null)
			fileName = WebUtil.removeSpecialCharecter(fileName);
		else
			fileName = id;
		ArchiveService service = null;
		if (!useSiteTempDir) {

			service = new ArchiveService(Configuration.ZALMERIO_TEMP_PATH, fileName);
		} else {
			service = new ArchiveService(ArchiveService.getTempSiteRootDir(), fileName);
		}

		// The archive is created, filled by the packing unit and closed, and only then is its File
		// read back and returned.
		service.createArchive();

		confImagePackingUnit.packAllToArchiveFile(service);
		service.closeArchive();
		File imageFile = service.getArchiveFile();
		status.addStatus("finsihed creating image file");
		return imageFile;
	}

	/**
	 * Publishers are processed in the sorted order that getAllConfigurationPublishers gives. An
	 * exception from one stops the rest, because nothing here catches it.
	 */
	public void publish() throws Exception {
		status.addStatus("Start publishing image");
		ConfigurationPublisher[] publishers = getAllConfigurationPublishers();
		for (int i = 0; i < publishers.length; i++) {
			// Unselected publishers are skipped. Each selected one gets its own execute call and
			// so its own archive file.
			if (publishers[i].isSelected()) {
				publish(publishers[i]);
			}
		}
	}

	public void publish(ConfigurationPublisher publisher) throws Exception {
		// The archive is built once and then reused for the local import and for every remote node
		// of this publisher.
		File imageFile = execute(publisher);
		status.addStatus("Start publishing for " + publisher.getName());
		// The local import runs first and logs its own failures, so a local failure does not block
		// the remote nodes.
		if (publisher.isLocalMachine())
			publishToLocalMachine(imageFile);
		Map xplgNodes = publisher.getXplgNodes();

		// Only the keys are used, as node ids for CloudMgr; the values are ignored.
		if (xplgNodes != null && !xplgNodes.isEmpty()) {
			Iterator it = xplgNodes.keySet().iterator();
			// The cancel flag is checked before each node. Nodes already posted stay posted, and
			// the remaining ones are skipped.
			while (it.hasNext() && !isCancel) {
				String xplgNodeId = (String) it.next();
				publish(xplgNodeId, imageFile);
			}
		} else {

			// With no nodes, the publisher's only target is the local machine handled above.
			return;
		}

	}

	/**
	 * Looks up the node's connection details and posts the archive to its confImageApi.jsp
	 * endpoint.
	 */
	private void publish(String enterpriseId, File imageFile) {
		CloudMgr dmg = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = dmg.getNodeById(enterpriseId);

		String user = node.getUserName();
		String password = node.getPassword();
		String name = node.getName();
		String host = node.getHost();
		String port = node.getPort();
		String context = node.getContext();
		if (context == null)
			context = "";
		else
			context += "/";

		status.addStatus("Publishing image to ZalmeRio Node " + name);

		String url = "http://" + host + ":" + port + "/" + context + "api/confImageApi.jsp";

		String ip = "";
		// If this node's own address cannot be found, the error is logged and only this node is
		// skipped; the caller moves on to the next node.
		try {
			ip = CloudUtil.getCurrentNodeAddress();
		} catch (Exception e) {
			log.error("Failed to get address", e);
			return;
		}

		// Normalizes the field itself, so "ctx" becomes "/ctx" here and stays prefixed for later
		// calls.
		if (sourceContext != null && !sourceContext.startsWith("/"))
			sourceContext = "/" + sourceContext;
		String params = "confUrl=http://" + ip + ":" + getPort() + sourceContext + "/temp/" + imageFile.getName();

		// Credentials are appended only when the node has a non-empty user name.
		if (user != null && user.length() > 0) {
			params += "&user=" + user + "&password=" + password;
		}

		try {
			// Sends one multipart part named after the file, holding its contents. The response
			// status and body are not read.
			HttpClient client = new HttpClient();
			PostMethod mPost = new PostMethod(url);
			Part[] parts = { new FilePart(imageFile.getName(), imageFile) };
			mPost.setRequestEntity(new MultipartRequestEntity(parts, mPost.getParams()));

			client.executeMethod(mPost);
			mPost.releaseConnection();

		} catch (Exception e) {
			// Failures are printed and swallowed, so one unreachable node does not stop publish
			// from trying the next.
			e.printStackTrace();
		}
	}

	/**
	 * Imports the image into this installation under the module with id "rootModule".
	 */
	private void publishToLocalMachine(File imageFile) {
		try {
			ImportFlow iml = new ImportFlow();
			// The local import always overrides existing configuration, whatever overrideConfImage
			// holds.
			iml.setOverrideConfImage(true);
			iml.setFile(imageFile);
			Module parent = SiteManagment.getInstance().getModuleFromId("rootModule");
			new ConfigurationImagePackingUnit();
			iml.executeImportConfigurationImage(parent, false, imagePackingMode);

		} catch (Exception e) {
			// Logged rather than thrown, so publish(publisher) goes on to the remote nodes.
			log.error("Failed to publish to local machine", e);
		}
	}

	/**
	 * Only affects the remote-node loop in publish(publisher). Archive building and the local
	 * import run to completion.
	 */
	public void stopPublishing() {
		this.isCancel = true;
	}

	public Element getConfiguration(Document doc) {
		// The superclass builds the element and its own content; this method adds the image
		// attributes and one section per id map.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ID_ATT, id);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, description);
		elem.setAttribute(OVERRIDE_ATT, overrideConfImage ? "true" : "false");
		Element addressesElem = doc.createElement(ACCOUNTS_ELE);

		Element address = null;
		String addressId;
		// Values, not keys, are written. setConfiguration stores each id as both key and value, so
		// after a round trip the two are equal.
		Iterator addressIter = confImageIdsMaps.getAccountsIdsMapping().values().iterator();

		while (addressIter.hasNext()) {
			addressId = (String) addressIter.next();
			address = doc.createElement(ACCOUNT_ELE);
			address.setAttribute(ID_ATT, addressId);
			// For example, accounts {a1=a1} with overrideAccounts {a1=a1} give <Account id="a1"
			// overrideAccount="true"/>, while an account missing from overrideAccounts gets
			// "false".
			String overrideAcc = overrideAccounts.containsKey(addressId) ? "true" : "false";
			address.setAttribute(OVERRIDE_ACCOUNT_ELE, overrideAcc);
			addressesElem.appendChild(address);
		}

		// Accounts, Wizards, Templates, Tasks, Reports, Schedulers and Separated_Transactions are
		// always appended, even when empty. Their maps must therefore be non-null.
		elem.appendChild(addressesElem);

		Element wizardsElem = doc.createElement(WIZARDS_ELE);
		Element wizards = null;
		String wizardId;
		Iterator wizardIter = confImageIdsMaps.getWizardsIdsMapping().values().iterator();

		while (wizardIter.hasNext()) {
			wizardId = (String) wizardIter.next();
			wizards = doc.createElement(WIZARD_ELE);
			wizards.setAttribute(ID_ATT, wizardId);
			wizardsElem.appendChild(wizards);
		}

		elem.appendChild(wizardsElem);

		Element templatesElem = doc.createElement(TEMPLATES_ELE);
		Element templates = null;
		String templateId;
		Iterator templateIter = confImageIdsMaps.getTemplatesIdsMapping().values().iterator();

		while (templateIter.hasNext()) {
			templateId = (String) templateIter.next();
			templates = doc.createElement(TEMPLATE_ELE);
			templates.setAttribute(ID_ATT, templateId);
			templatesElem.appendChild(templates);
		}

		elem.appendChild(templatesElem);

		Element tasksElem = doc.createElement(TASKS_ELE);
		Element tasks = null;
		String taskId;
		Iterator taskIter = confImageIdsMaps.getTasksIdsMapping().values().iterator();

		while (taskIter.hasNext()) {
			taskId = (String) taskIter.next();
			tasks = doc.createElement(TASK_ELE);
			tasks.setAttribute(ID_ATT, taskId);
			String overrideTask = overrideTasks.containsKey(taskId) ? "true" : "false";
			tasks.setAttribute(OVERRIDE_TASK_ELE, overrideTask);
			tasksElem.appendChild(tasks);
		}

		elem.appendChild(tasksElem);

		Element reportsElem = doc.createElement(REPORTS_ELE);
		Element reports = null;
		String reportId;
		Iterator reportIter = confImageIdsMaps.getReportsIdsMapping().values().iterator();

		while (reportIter.hasNext()) {
			reportId = (String) reportIter.next();
			reports = doc.createElement(REPORT_ELE);
			reports.setAttribute(ID_ATT, reportId);
			reportsElem.appendChild(reports);
		}

		elem.appendChild(reportsElem);

		Element schedulersElem = doc.createElement(SCHEDULERS_ELE);
		Element schedulers = null;
		String schedulerId;

		Iterator schedulerIter = confImageIdsMaps.getSchedulersIdsMapping().values().iterator();

		while (schedulerIter.hasNext()) {

			schedulerId = (String) schedulerIter.next();
			schedulers = doc.createElement(SCHEDULER_ELE);
			schedulers.setAttribute(ID_ATT, schedulerId);
			String overrideScheduler = overrideSched.containsKey(schedulerId) ? "true" : "false";
			schedulers.setAttribute(OVERRIDE_SCHED_ELE, overrideScheduler);
			schedulersElem.appendChild(schedulers);
		}

		elem.appendChild(schedulersElem);

		Element multiVerElem = doc.createElement(MULTI_VERIFIERS_ELE);
		Element multiVer = null;
		String verId;
		// The MultiVerifiers and later guarded sections are left out entirely when their map is
		// null. setConfiguration then loads that map as empty.
		if (visitedVerMap != null) {
			Iterator multiVerIter = visitedVerMap.values().iterator();

			while (multiVerIter.hasNext()) {

				verId = (String) multiVerIter.next();
				multiVer = doc.createElement(MULTI_VERIFIER_ELE);
				multiVer.setAttribute(ID_ATT, verId);
				multiVerElem.appendChild(multiVer);
			}

			elem.appendChild(multiVerElem);
		}

		Element verElem = doc.createElement(VERIFIERS_ELE);
		Element ver = null;

		if (confImageIdsMaps.getVerifiersIdsMapping() != null) {
			Iterator verIter = confImageIdsMaps.getVerifiersIdsMapping().values().iterator();

			while (verIter.hasNext()) {

				verId = (String) verIter.next();
				ver = doc.createElement(VERIFIER_ELE);
				ver.setAttribute(ID_ATT, verId);
				verElem.appendChild(ver);
			}

			elem.appendChild(verElem);
		}

		Element wsElem = doc.createElement(WORKSPACES_ELE);
		Element ws = null;

		if (confImageIdsMaps.getWorkspacesIdsMapping() != null) {
			Iterator wsIter = confImageIdsMaps.getWorkspacesIdsMapping().values().iterator();
			String wsId;
			while (wsIter.hasNext()) {

				wsId = (String) wsIter.next();
				ws = doc.createElement(WORKSPACE_ELE);
				ws.setAttribute(ID_ATT, wsId);
				wsElem.appendChild(ws);
			}

			elem.appendChild(wsElem);
		}

		Element projElem = doc.createElement(PROJECTS_ELE);
		Element proj = null;

		if (confImageIdsMaps.getProjectsIdsMapping() != null) {
			Iterator projIter = confImageIdsMaps.getProjectsIdsMapping().values().iterator();
			String projId;
			while (projIter.hasNext()) {

				projId = (String) projIter.next();
				proj = doc.createElement(PROJECT_ELE);
				proj.setAttribute(ID_ATT, projId);
				projElem.appendChild(proj);
			}

			elem.appendChild(projElem);
		}

		Element transElem = doc.createElement(TRANSACTIONS_ELE);
		Element trans = null;

		if (confImageIdsMaps.getTransactionsIdsMapping() != null) {
			Iterator transIter = confImageIdsMaps.getTransactionsIdsMapping().values().iterator();
			String transId;
			while (transIter.hasNext()) {

				transId = (String) transIter.next();
				trans = doc.createElement(TRANSACTION_ELE);
				trans.setAttribute(ID_ATT, transId);
				transElem.appendChild(trans);
			}

			elem.appendChild(transElem);
		}

		// Each publisher writes its own element directly under this one. setConfiguration reads
		// direct children named ConfigurationPublisher back into publishers.
		Iterator publisherIter = publishersMap.values().iterator();

		while (publisherIter.hasNext()) {

			ConfigurationPublisher publisher = (ConfigurationPublisher) publisherIter.next();
			Element publisherElem = publisher.getConfiguration(doc);
			elem.appendChild(publisherElem);
		}

		Element separatedTransElem = doc.createElement(SEPARATED_TRANSACTIONS_ELE);
		Element separatedTrans = null;

		Iterator separatedIter = separatedTransToExp.values().iterator();

		while (separatedIter.hasNext()) {
			// Reuses the taskId variable to hold separated-transaction ids.
			taskId = (String) separatedIter.next();
			separatedTrans = doc.createElement(SEPARATED_TRANSACTION_ELE);
			separatedTrans.setAttribute(ID_ATT, taskId);
			separatedTransElem.appendChild(separatedTrans);
		}

		elem.appendChild(separatedTransElem);

		Element metaDataElem = doc.createElement(METADATAS_ELE);
		Element meta = null;

		if (confImageIdsMaps.getMetaDataIdsMapping() != null) {
			Iterator metaIter = confImageIdsMaps.getMetaDataIdsMapping().values().iterator();
			String metaId;
			while (metaIter.hasNext()) {

				metaId = (String) metaIter.next();
				meta = doc.createElement(METADATA_ELE);
				meta.setAttribute(ID_ATT, metaId);
				metaDataElem.appendChild(meta);
			}

			elem.appendChild(metaDataElem);
		}
		
		// The same XplgCloud element also feeds the default publisher's node list when
		// setConfiguration finds no publisher elements.
		Element xplgNodeElem = doc.createElement("XplgCloud");
		Element xplgNodeItem = null;

		if (confImageIdsMaps.getXplgNodesIdsMapping() != null) {
			Iterator xplgNodeIter = confImageIdsMaps.getXplgNodesIdsMapping().values().iterator();
			String nodeId;
			while (xplgNodeIter.hasNext()) {

				nodeId = (String) xplgNodeIter.next();
				xplgNodeItem = doc.createElement("XplgNode");
				xplgNodeItem.setAttribute(ID_ATT, nodeId);
				xplgNodeElem.appendChild(xplgNodeItem);
				// Node overrides are marked in the same way as accounts, tasks and schedulers,
				// through containsKey on overrideXplgNodes.
				String overrideNode = overrideXplgNodes.containsKey(nodeId) ? "true" : "false";
				xplgNodeItem.setAttribute(OVERRIDE_NODE_ELE, overrideNode);
				xplgNodeElem.appendChild(xplgNodeItem);
			}

			elem.appendChild(xplgNodeElem);
		}

		return elem;
	}

	public void setConfiguration(Element elem) {
		// The superclass reads its own part of the element before this class reads its id, name,
		// description and maps.
		super.setConfiguration(elem);
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		description = elem.getAttribute(DESC_ATT);
		String overrideMod = elem.getAttribute(OVERRIDE_ATT);
		// Only an exact "true" turns the override on; any other value leaves the field unchanged.
		if (overrideMod != null && overrideMod.equals("true"))
			overrideConfImage = true;

		// Each section swaps in a new empty map before it reads. A section missing from the
		// element therefore ends up empty rather than keeping earlier contents.
		confImageIdsMaps.setAccountsIdsMapping(new HashMap());
		overrideAccounts = new HashMap();
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, ACCOUNTS_ELE);

		if (accountElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(accountElem, ACCOUNT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getAccountsIdsMapping().put(id, id);
					String overrideAcc = e.getAttribute(OVERRIDE_ACCOUNT_ELE);
					// Only an exact "true" marks the override, so an Account without the attribute
					// is loaded as not overridden.
					if (overrideAcc.equals("true"))
						overrideAccounts.put(id, id);
				}
			}
		}

		confImageIdsMaps.setTasksIdsMapping(new HashMap());
		overrideTasks = new HashMap();
		Element taskElem = XMLUtil.getFirstElementByTagName(elem, TASKS_ELE);

		if (taskElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(taskElem, TASK_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getTasksIdsMapping().put(id, id);
					String overrideTask = e.getAttribute(OVERRIDE_TASK_ELE);
					if (overrideTask.equals("true"))
						overrideTasks.put(id, id);
				}
			}
		}

		confImageIdsMaps.setReportsIdsMapping(new HashMap());
		Element reportElem = XMLUtil.getFirstElementByTagName(elem, REPORTS_ELE);

		if (reportElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(reportElem, REPORT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getReportsIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setTemplatesIdsMapping(new HashMap());
		Element templateElem = XMLUtil.getFirstElementByTagName(elem, TEMPLATES_ELE);

		if (templateElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(templateElem, TEMPLATE_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getTemplatesIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setSchedulersIdsMapping(new HashMap());
		overrideSched = new HashMap();
		Element schedulerElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_ELE);

		if (schedulerElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(schedulerElem, SCHEDULER_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getSchedulersIdsMapping().put(id, id);
					String overrideScheduler = e.getAttribute(OVERRIDE_SCHED_ELE);
					if (overrideScheduler.equals("true"))
						overrideSched.put(id, id);
				}
			}
		}

		confImageIdsMaps.setWizardsIdsMapping(new HashMap());
		Element wizardElem = XMLUtil.getFirstElementByTagName(elem, WIZARDS_ELE);

		if (wizardElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(wizardElem, WIZARD_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getWizardsIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setVerifiersIdsMapping(new HashMap());
		Element verElem = XMLUtil.getFirstElementByTagName(elem, VERIFIERS_ELE);

		if (verElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(verElem, VERIFIER_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getVerifiersIdsMapping().put(id, id);
				}
			}
		}

		// Multi-verifier ids go back into visitedVerMap, the map that getConfiguration writes them
		// from.
		visitedVerMap = new HashMap();
		Element multiVerElem = XMLUtil.getFirstElementByTagName(elem, MULTI_VERIFIERS_ELE);

		if (multiVerElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(multiVerElem, MULTI_VERIFIER_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					visitedVerMap.put(id, id);
				}
			}
		}

		confImageIdsMaps.setWorkspacesIdsMapping(new HashMap());
		Element wsElem = XMLUtil.getFirstElementByTagName(elem, WORKSPACES_ELE);

		if (wsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(wsElem, WORKSPACE_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getWorkspacesIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setProjectsIdsMapping(new HashMap());

		Element projElem = XMLUtil.getFirstElementByTagName(elem, PROJECTS_ELE);

		if (projElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(projElem, PROJECT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getProjectsIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setTransactionsIdsMapping(new HashMap());

		Element transElem = XMLUtil.getFirstElementByTagName(elem, TRANSACTIONS_ELE);

		if (transElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(transElem, TRANSACTION_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getTransactionsIdsMapping().put(id, id);
				}
			}
		}

		// Separated transactions are rebuilt into the class's own map rather than into
		// confImageIdsMaps.
		separatedTransToExp = new HashMap();
		Element separatedTransElem = XMLUtil.getFirstElementByTagName(elem, SEPARATED_TRANSACTIONS_ELE);

		if (separatedTransElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(separatedTransElem, SEPARATED_TRANSACTION_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					separatedTransToExp.put(id, id);
				}
			}
		}

		confImageIdsMaps.setMetaDataIdsMapping(new HashMap());
		Element metaElem = XMLUtil.getFirstElementByTagName(elem, METADATAS_ELE);

		if (metaElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(metaElem, METADATA_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getMetaDataIdsMapping().put(id, id);
				}
			}
		}
		
		// Node ids fill the id map here. The fallback below reads the same elements again to build
		// the default publisher's nodes.
		confImageIdsMaps.setXplgNodesIdsMapping(new HashMap());
		overrideXplgNodes = new HashMap();
		Element nodeElem = XMLUtil.getFirstElementByTagName(elem, "XplgCloud");

		if (nodeElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(nodeElem, "XplgNode");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getXplgNodesIdsMapping().put(id, id);
					String overrideNode = e.getAttribute(OVERRIDE_NODE_ELE);
					if (overrideNode.equals("true"))
						overrideXplgNodes.put(id, id);
				}
			}
		}


		// Only direct children are taken. Whether any exist decides whether the fallback below
		// builds a default publisher.
		List list = XMLUtil.getChildsElementsByTagName(elem, "ConfigurationPublisher");
		boolean havePublishers = list.size() > 0;
		// Also drops the "default" publisher the constructor added, so loaded publishers fully
		// replace the current set.
		publishersMap.clear();

		ConfigurationPublisher publisher = null;
		Element e;
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			publisher = new ConfigurationPublisher();
			publisher.setConfiguration(e);
			// Publishers with equal ids overwrite each other in the map, so the last one read
			// wins.
			addPublisher(publisher);
		}

		// Older images carry their nodes and properties directly; build a default publisher from them
		if (!havePublishers) {
			publisher = createDefaultPublisher();
			HashMap xplgNodes = new HashMap();
			Element xplgNodeElem = XMLUtil.getFirstElementByTagName(elem, "XplgCloud");

			if (xplgNodeElem != null) {
				// Each XplgNode id becomes a key and value in the default publisher's node map,
				// which is the map publish iterates.
				list = XMLUtil.getChildsElementsByTagName(xplgNodeElem, "XplgNode");
				for (int i = 0; i < list.size(); i++) {
					e = (Element) list.get(i);
					String id = e.getAttribute(ID_ATT);
					if (id != null) {
						xplgNodes.put(id, id);
					}
				}
			}

			Properties properties = new Properties();
			Element pElem = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_ELE);

			if (pElem != null) {
				list = XMLUtil.getChildsElementsByTagName(pElem, PROP_ELE);
				for (int i = 0; i < list.size(); i++) {
					e = (Element) list.get(i);
					String logId = e.getAttribute(ID_ATT);
					String path = e.getAttribute(PROP_VALUE_ATT);
					// For example, <Property id="log" value="/x"/> puts log=/x into the default
					// publisher's properties, and execute later passes those to the packing unit.
					if (logId != null)
						properties.put(logId, path);
				}
			}

			// Without a localMachine attribute, the default publisher keeps whatever local-machine
			// setting ConfigurationPublisher starts with.
			if (elem.hasAttribute(LOCAL_MACHINE_ATT))
				publisher.setLocalMachine(elem.getAttribute(LOCAL_MACHINE_ATT).equals("true"));
			publisher.setXplgNodes(xplgNodes);
			publisher.setProperties(properties);
			addPublisher(publisher);
		}

	}

	/**
	 * Stores the publisher under its id and replaces any publisher that already has the same id.
	 * Null is ignored.
	 */
	public void addPublisher(ConfigurationPublisher publisher) {
		if (publisher == null)
			return;

		String id = publisher.getId();

		if (id == null || id.equals("")) {
			// A null or empty id becomes the current time in milliseconds. Two publishers given
			// ids within the same millisecond get the same id, and the second replaces the first.
			id = String.valueOf(System.currentTimeMillis());
			publisher.setId(id);
		}
		publishersMap.put(publisher.getId(), publisher);
	}

	public void removePublisher(String id) {
		publishersMap.remove(id);
	}

	public ConfigurationPublisher getConfigurationPublisher(String id) {
		return (ConfigurationPublisher) publishersMap.get(id);
	}

	/**
	 * Returns an unsaved clone named "copy of " plus the original name. It is null if the id is
	 * unknown or cloning fails.
	 */
	public ConfigurationPublisher duplicateConfigurationPublisher(String id) {
		ConfigurationPublisher publisher = getConfigurationPublisher(id);

		if (publisher != null) {
			try {
				publisher = (ConfigurationPublisher) publisher.clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to duplicate publisher", e);
				return null;
			}
			// The blank id makes addPublisher assign a fresh time-based id, so adding the copy
			// does not replace the original.
			publisher.setId("");
			publisher.setName("copy of " + publisher.getName());
		}

		return publisher;
	}

	/**
	 * Returns a new array on each call, sorted by ConfigurationPublisher's natural ordering, which
	 * requires publishers to be Comparable.
	 */
	public ConfigurationPublisher[] getAllConfigurationPublishers() {
		Collection col = publishersMap.values();
		ConfigurationPublisher[] publishers = (ConfigurationPublisher[]) col.toArray(new ConfigurationPublisher[col
				.size()]);
		Arrays.sort(publishers);
		return publishers;
	}

	/**
	 * Returns the live map, so changes made through it act directly on this image's publishers.
	 */
	public Map getConfigurationPublishers() {
		return publishersMap;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live map. When confImageIdsMaps is null, the new map returned is not stored, so
	 * additions to it are lost; the other *ToExp getters behave the same way.
	 */
	public HashMap getAccountsToExp() {

		if (confImageIdsMaps != null)
			return confImageIdsMaps.getAccountsIdsMapping();
		else
			return new HashMap();
	}

	/**
	 * Replaces the map inside confImageIdsMaps, which may be the packing unit's own id-maps
	 * object.
	 */
	public void setAccountsToExp(HashMap accountsToExp) {
		confImageIdsMaps.setAccountsIdsMapping(accountsToExp);
	}

	public String getSourceContext() {
		return sourceContext;
	}

	public void setSourceContext(String sourceContext) {
		this.sourceContext = sourceContext;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public JobStatus getJobStatus() {
		return status;
	}

	public boolean isOverrideConfImage() {
		return overrideConfImage;
	}

	public void setOverrideConfImage(boolean overrideConfImage) {
		this.overrideConfImage = overrideConfImage;
	}

	/**
	 * super.clone copies field references, so every map must be swapped for a copy to keep the
	 * clone's selections apart from this image's.
	 */
	public Object clone() throws CloneNotSupportedException {
		ConfigurationImage image = (ConfigurationImage) super.clone();

		// If confImageIdsMaps is null, no map, module or publisher map is copied, and the clone
		// keeps this image's references.
		if (confImageIdsMaps != null) {
			image.confImageIdsMaps = new PackingUnitIdsMaps();
			image.confImageIdsMaps.setAccountsIdsMapping((HashMap) confImageIdsMaps.getAccountsIdsMapping().clone());
			image.overrideAccounts = (HashMap) overrideAccounts.clone();
			image.confImageIdsMaps.setWizardsIdsMapping((HashMap) confImageIdsMaps.getWizardsIdsMapping().clone());
			image.confImageIdsMaps.setTemplatesIdsMapping((HashMap) confImageIdsMaps.getTemplatesIdsMapping().clone());
			image.confImageIdsMaps.setReportsIdsMapping((HashMap) confImageIdsMaps.getReportsIdsMapping().clone());
			image.confImageIdsMaps.setTasksIdsMapping((HashMap) confImageIdsMaps.getTasksIdsMapping().clone());
			image.confImageIdsMaps.setSchedulersIdsMapping((HashMap) confImageIdsMaps.getSchedulersIdsMapping().clone());
			image.logsToExp = (HashMap) logsToExp.clone();
			image.modsToExp = (HashMap) modsToExp.clone();
			// Requires a non-null module; a null module throws NullPointerException here.
			image.module = (Module) module.clone();
			// A shallow copy of the map: the clone has its own map, but the same
			// ConfigurationPublisher objects as this image.
			image.publishersMap = (HashMap) publishersMap.clone();
			image.confImageIdsMaps.setVerifiersIdsMapping((HashMap) confImageIdsMaps.getVerifiersIdsMapping().clone());
			image.visitedVerMap = (HashMap) visitedVerMap.clone();
			image.confImageIdsMaps.setWorkspacesIdsMapping((HashMap) confImageIdsMaps.getWorkspacesIdsMapping().clone());
			image.confImageIdsMaps.setProjectsIdsMapping((HashMap) confImageIdsMaps.getProjectsIdsMapping().clone());
			image.confImageIdsMaps.setTransactionsIdsMapping((HashMap) confImageIdsMaps.getTransactionsIdsMapping()
					.clone());
			image.confImageIdsMaps.setMetaDataIdsMapping((HashMap) confImageIdsMaps.getMetaDataIdsMapping().clone());
			image.confImageIdsMaps.setXplgNodesIdsMapping((HashMap) confImageIdsMaps.getXplgNodesIdsMapping().clone());
			image.separatedTransToExp = (HashMap) separatedTransToExp.clone();
		}

		return image;
	}

	/**
	 * Like clone, but every publisher is cloned as well, so editing a publisher in the copy leaves
	 * this image unchanged.
	 */
	public ConfigurationImage copy() {
		ConfigurationImage image = null;
		try {
			image = (ConfigurationImage) super.clone();
			image.confImageIdsMaps = new PackingUnitIdsMaps();
			image.confImageIdsMaps.setAccountsIdsMapping((HashMap) confImageIdsMaps.getAccountsIdsMapping().clone());
			image.overrideAccounts = (HashMap) overrideAccounts.clone();
			image.confImageIdsMaps.setWizardsIdsMapping((HashMap) confImageIdsMaps.getWizardsIdsMapping().clone());
			image.confImageIdsMaps.setTemplatesIdsMapping((HashMap) confImageIdsMaps.getTemplatesIdsMapping().clone());
			image.confImageIdsMaps.setReportsIdsMapping((HashMap) confImageIdsMaps.getReportsIdsMapping().clone());
			image.confImageIdsMaps.setTasksIdsMapping((HashMap) confImageIdsMaps.getTasksIdsMapping().clone());
			image.confImageIdsMaps.setSchedulersIdsMapping((HashMap) confImageIdsMaps.getSchedulersIdsMapping()
					.clone());
			image.confImageIdsMaps.setVerifiersIdsMapping((HashMap) confImageIdsMaps.getVerifiersIdsMapping().clone());
			image.visitedVerMap = (HashMap) visitedVerMap.clone();
			image.confImageIdsMaps.setWorkspacesIdsMapping((HashMap) confImageIdsMaps.getWorkspacesIdsMapping().clone());
			image.confImageIdsMaps.setProjectsIdsMapping((HashMap) confImageIdsMaps.getProjectsIdsMapping().clone());
			image.confImageIdsMaps.setTransactionsIdsMapping((HashMap) confImageIdsMaps.getTransactionsIdsMapping()
					.clone());
			image.confImageIdsMaps.setMetaDataIdsMapping((HashMap) confImageIdsMaps.getMetaDataIdsMapping().clone());
			image.confImageIdsMaps.setXplgNodesIdsMapping((HashMap) confImageIdsMaps.getXplgNodesIdsMapping().clone());
			image.separatedTransToExp = (HashMap) separatedTransToExp.clone();

			image.logsToExp = (HashMap) logsToExp.clone();
			image.modsToExp = (HashMap) modsToExp.clone();
			image.module = (Module) module.clone();
			image.publishersMap = new HashMap();
			Iterator iter = publishersMap.values().iterator();
			while (iter.hasNext()) {
				ConfigurationPublisher publisher = (ConfigurationPublisher) iter.next();
				publisher = (ConfigurationPublisher) publisher.clone();
				// Each cloned publisher is keyed by its own id, the same id it had in this image.
				image.publishersMap.put(publisher.getId(), publisher);
			}

		} catch (Exception e) {
			// Any failure is logged. The image is then returned as far as it was built, or null if
			// super.clone itself failed.
			log.error("Failed to copy ConfigurationImage ", e);
		}
		return image;
	}

	public ConfigurationPublisher createDefaultPublisher() {
		ConfigurationPublisher defaultPublisher = new ConfigurationPublisher();
		// The fixed id means that adding this publisher replaces any existing publisher whose id
		// is "default".
		defaultPublisher.setId("default");
		defaultPublisher.setName("Default");
		return defaultPublisher;

	}

	/**
	 * Replaces the map outright. No default publisher is added, so an empty map leaves publish
	 * with nothing to do.
	 */
	public void setPublishersMap(HashMap publishersMap) {
		this.publishersMap = publishersMap;
	}

	public ConfigurationPublisher getCurrentPublisher() {
		return currentPublisher;
	}

	public void setCurrentPublisher(ConfigurationPublisher currentPublisher) {
		this.currentPublisher = currentPublisher;
	}

	/**
	 * Always returns the constant, whatever the inherited type field holds.
	 */
	public String getType() {
		return CONFIGURATION_IMAGE;
	}

	public PackingUnit getPackigUnit() {
		return confImagePackingUnit;
	}

	/**
	 * Passes live references, so the packing unit sees the maps as they are at that moment. Many
	 * arguments share a type, so two swapped arguments would still compile; their order must match
	 * setVerificationMaps.
	 */
	public void updatePackingUnitMaps(PackingUnit pu) {
		((ConfigurationImagePackingUnit) pu).setVerificationMaps(logsToExp, modsToExp,
				confImageIdsMaps.getAccountsIdsMapping(), overrideAccounts, confImageIdsMaps.getWizardsIdsMapping(),
				confImageIdsMaps.getReportsIdsMapping(), confImageIdsMaps.getTasksIdsMapping(), overrideTasks,
				confImageIdsMaps.getVerifiersIdsMapping(), confImageIdsMaps.getTemplatesIdsMapping(),
				confImageIdsMaps.getSchedulersIdsMapping(), overrideSched, separatedTransToExp,
				confImageIdsMaps.getTransactionsIdsMapping(), confImageIdsMaps.getProjectsIdsMapping(),
				confImageIdsMaps.getWorkspacesIdsMapping(), confImageIdsMaps.getMetaDataIdsMapping(),
				confImageIdsMaps.getXplgNodesIdsMapping(), overrideXplgNodes);
	}

	public ModuleMemberPermissions getPermissions() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Looks up merged metadata of type "ConfigImage" for this image's id and returns its
		// permissions. When no metadata exists, the result is null.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("ConfigImage", id, true,
				false);

		if (metaData != null)
			return metaData.getPermissions();
		else
			return null;
	}

	/**
	 * Returns the verifier ids held in confImageIdsMaps, the map written as Verifier elements.
	 */
	public HashMap getVerifiers() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getVerifiersIdsMapping();
		else
			return new HashMap();
	}

	public void setVerifiers(HashMap verifiers) {
		confImageIdsMaps.setVerifiersIdsMapping(verifiers);
	}

	/**
	 * visitedVerMap is held on this class, not in confImageIdsMaps.
	 */
	public HashMap getVisitedVerMap() {
		return visitedVerMap;
	}

	public void setVisitedVerMap(HashMap visitedVerMap) {
		this.visitedVerMap = visitedVerMap;
	}

	public HashMap getProjToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getProjectsIdsMapping();
		else
			return new HashMap();
	}

	public void setProjToExp(HashMap projToExp) {
		confImageIdsMaps.setProjectsIdsMapping(projToExp);
	}

	public HashMap getTransToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getTransactionsIdsMapping();
		else
			return new HashMap();
	}

	public void setTransToExp(HashMap transToExp) {
		confImageIdsMaps.setTransactionsIdsMapping(transToExp);
	}

	public HashMap getWsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getWorkspacesIdsMapping();
		else
			return new HashMap();
	}

	public void setWsToExp(HashMap wsToExp) {
		confImageIdsMaps.setWorkspacesIdsMapping(wsToExp);
	}

	public HashMap getWizardsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getWizardsIdsMapping();
		else
			return new HashMap();
	}

	public void setWizardsToExp(HashMap wizardsToExp) {
		confImageIdsMaps.setWizardsIdsMapping(wizardsToExp);
	}

	public HashMap getTemplatesToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getTemplatesIdsMapping();
		else
			return new HashMap();
	}

	public void setTemplatesToExp(HashMap templatesToExp) {
		confImageIdsMaps.setTemplatesIdsMapping(templatesToExp);
	}

	public HashMap getTasksToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getTasksIdsMapping();
		else
			return new HashMap();
	}

	public void setTasksToExp(HashMap tasksToExp) {
		confImageIdsMaps.setTasksIdsMapping(tasksToExp);
	}

	public HashMap getReportsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getReportsIdsMapping();
		else
			return new HashMap();
	}

	public void setReportsToExp(HashMap reportsToExp) {
		confImageIdsMaps.setReportsIdsMapping(reportsToExp);
	}

	public HashMap getSchedulersToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getSchedulersIdsMapping();
		else
			return new HashMap();
	}

	public void setSchedulersToExp(HashMap schedulersToExp) {
		confImageIdsMaps.setSchedulersIdsMapping(schedulersToExp);
	}

	public HashMap getMetaDataToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getMetaDataIdsMapping();
		else
			return new HashMap();
	}

	public void setMetaDataToExp(HashMap metaDataToExp) {
		confImageIdsMaps.setMetaDataIdsMapping(metaDataToExp);
	}

	public HashMap getXplgNodeToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getXplgNodesIdsMapping();
		else
			return new HashMap();
	}

	public void setXplgNodeToExp(HashMap xplgNodeToExp) {
		confImageIdsMaps.setXplgNodesIdsMapping(xplgNodeToExp);
	}

	/**
	 * separatedTransToExp is held on this class, not in confImageIdsMaps.
	 */
	public HashMap getSeparatedTransToExp() {
		return separatedTransToExp;
	}

	public void setSeparatedTransToExp(HashMap separatedTransToExp) {
		this.separatedTransToExp = separatedTransToExp;
	}

	public HashMap getOverrideAccounts() {
		return overrideAccounts;
	}

	public void setOverrideAccounts(HashMap overrideAccounts) {
		this.overrideAccounts = overrideAccounts;
	}

	public HashMap getOverrideSched() {
		return overrideSched;
	}

	public void setOverrideSched(HashMap overrideSched) {
		this.overrideSched = overrideSched;
	}

	public HashMap getOverrideTasks() {
		return overrideTasks;
	}

	public void setOverrideTasks(HashMap overrideTasks) {
		this.overrideTasks = overrideTasks;
	}

	public ConfigurationImagePackingUnit getConfImagePackingUnit() {
		return confImagePackingUnit;
	}

	
	/**
	 * Unlike the *ToExp getters, this creates and keeps a new PackingUnitIdsMaps when the field is
	 * null, so later edits through it are kept.
	 */
	public PackingUnitIdsMaps getIdsMaps() {
		if (confImageIdsMaps == null)
			confImageIdsMaps = new PackingUnitIdsMaps();
		return confImageIdsMaps;
	}

	public int getImagePackingMode() {
		return imagePackingMode;
	}

	/**
	 * The new mode takes effect on the next execute call and the next local import.
	 */
	public void setImagePackingMode(int imagePackingMode) {
		this.imagePackingMode = imagePackingMode;
	}

	public HashMap getOverrideXplgNodes() {
		return overrideXplgNodes;
	}

	/**
	 * Replaces the map that getConfiguration checks for node overrides and that
	 * updatePackingUnitMaps passes to the packing unit.
	 */
	public void setOverrideXplgNodes(HashMap overrideXplgNodes) {
		this.overrideXplgNodes = overrideXplgNodes;
	}

}
