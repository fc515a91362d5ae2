/*
 * Packs and unpacks a configuration image made of workspaces, data sessions (projects) and
 * transaction paradigms. Packing starts from the id maps given to setVerificationMaps or setData.
 * It loads each live workspace, session and transaction, appends a workspaces descriptor to
 * elemDescriptor and gathers the transaction pack entries. Unpacking reads the descriptor,
 * restores properties, then saves transactions, recording old-to-new ids in paradigmIdsMap.
 * Workspaces and sessions are saved afterwards and use that map to relink session paradigms, so
 * transactions must be saved first.
 */
package zalmerio.logic.config.image;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationImagePackingUnit;
import zalmerio.config.image.ConfigurationImagePackingUnit.PropertiesPackingUnit;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.pack.TransactionPakingUnit;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.LogicDirectedGraphHelper;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.admin.XMLDescriptorTransactionParadigmBuilder;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;
import zalmerio.logic.util.LogicMediaManager;

public class LogicConfigurationImagePackingUnit extends ConfigurationImagePackingUnit {

	/**
	 * Maps each exported transaction paradigm id to the id it holds after saving; filled by
	 * saveTransactions and read by saveWorkspacesAndSessions.
	 */
	protected HashMap paradigmIdsMap = new HashMap();

	/**
	 * Maps each exported data session id to the id it holds after being added to the live control
	 * manager.
	 */
	protected HashMap dataSessionsIdsMap = new HashMap();

	/**
	 * Maps each exported workspace id to the id it holds after saveWorkspace.
	 */
	protected HashMap workspacesIdsMap = new HashMap();

	private static final Logger log = Logger
			.getLogger(LogicConfigurationImagePackingUnit.class);

	/**
	 * set the map of the ids
	 * 
	 * @param logs
	 * @param mods
	 * @param accounts
	 * @param trans
	 * @param projects
	 * @param workspaces
	 */

	public void setVerificationMaps(HashMap logs, HashMap mods, HashMap accounts,
			HashMap trans, HashMap projects, HashMap workspaces) {
		// The superclass takes the log and module maps; a null map for any of the other four
		// leaves the mapping already in idsMaps as it was.
		super.setVerificationMaps(logs, mods);
		if (accounts != null)
			idsMaps.setAccountsIdsMapping(accounts);
		if (trans != null)
			idsMaps.setTransactionsIdsMapping(trans);
		if (projects != null)
			idsMaps.setProjectsIdsMapping(projects);
		if (workspaces != null)
			idsMaps.setWorkspacesIdsMapping(workspaces);
	}

	/**
	 * 
	 * @param obj
	 *            Object Data that is set, can be a Document, an Element or a
	 *            PackingUnitIdsMaps
	 */
	public void setData(Object obj) throws Exception {
		// Element is tested before Document, and an object of any other type is ignored without
		// error.
		if (obj == null)
			return;
		if (obj instanceof Element) {
			elemDescriptor = (Element) obj;
		} else if (obj instanceof Document) {
			docDescriptor = (Document) obj;
		} else if (obj instanceof PackingUnitIdsMaps) {
			idsMaps = (PackingUnitIdsMaps) obj;
		}
	}

	/**
	 * Needs idsMaps, docDescriptor and elemDescriptor set beforehand, since each is read here
	 * without a null check.
	 */
	public void scanEntityForPackInfo() throws Exception {
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		List list = new LinkedList();
		Iterator it;

		for (it = idsMaps.getWorkspacesIdsMapping().keySet().iterator(); it
				.hasNext();) {
			String wsId = (String) it.next();
			// The key "Workspaces" is skipped rather than looked up as a workspace id.
			if (wsId.equals("Workspaces"))
				continue;
			Workspace ws = ctrlMgr.getWorkspaceById(wsId);

			// A single missing workspace aborts the scan before anything is appended to
			// elemDescriptor.
			if (ws == null)
				throw new Exception("failed to load workspace " + wsId);
			list.add(ws);
		}
		Workspace[] workspaces = (Workspace[]) list
				.toArray(new Workspace[list.size()]);

		list = new LinkedList();

		for (it = idsMaps.getProjectsIdsMapping().keySet().iterator(); it
				.hasNext();) {
			String dsId = (String) it.next();

			DataSession ds = ctrlMgr.getDataSessionById(dsId);
			if (ds == null)
				throw new Exception("failed to load project " + dsId);
			list.add(ds);
		}

		DataSession[] dataSessions = (DataSession[]) list
				.toArray(new DataSession[list.size()]);
		// Built from both arrays together, so a missing project also stops the scan before this
		// descriptor exists.
		Element wsElem = ctrlMgr.getWorkspacesDescriptor(docDescriptor,
				workspaces, dataSessions);

		// (requires docDescriptor)
		elemDescriptor.appendChild(wsElem);

		list = new LinkedList();

		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();
		// One builder and one TransactionPakingUnit are reused for every transaction; each pass
		// reloads the builder, and packsList takes sub's pack list once, after the loop.
		TransactionPakingUnit sub = new TransactionPakingUnit();

		for (it = idsMaps.getTransactionsIdsMapping().keySet().iterator(); it
				.hasNext();) {
			String tranId = (String) it.next();

			builder.loadTransactionGraph(tranId);
			TransactionParadigm tranPar = builder.getTransactionParadigm();
			// A transaction id whose paradigm cannot be loaded ends the scan with an exception,
			// after the workspaces element has already been appended.
			if (tranPar == null)
				throw new Exception("failed to load transaction paradigm "
						+ tranId);
			sub.setBuilder(builder);
			sub.setTransaction(builder.getTransactionParadigm());
			sub.scanEntityForPackInfo();
		}
		packsList.addAll(sub.getPackList());
	}

	public void unpackFromData(String directory) throws Exception {

		// With no element supplied through setData, the descriptor is read from
		// directory/meta/Descriptor.xml and the first ConfigurationImage element is taken.
		if (elemDescriptor == null) {
			// Load the descriptor from the export folder -- does the
			// descriptor exist
			File dirConf = new File(directory + "/meta/");
			File descfile = new File(dirConf, "Descriptor.xml");
			if (descfile.exists() == false)
				throw new Exception(
						"The file is not a valid export folder archive.");
			Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName("ConfigurationImage");
			elemDescriptor = (Element) nl.item(0);
		}
		String override = elemDescriptor.getAttribute("override");
		// Override is on only for the exact value "true"; it makes saveTransactions and
		// saveWorkspacesAndSessions reuse the ids of live items with matching names.
		setOverrideConfImage(override != null && override.equals("true"));

		String version = elemDescriptor.getAttribute("version");
		// A missing or empty version attribute marks an old export, whose transactions sit inside
		// the main descriptor rather than in per-transaction files.
		boolean isOldVersion = version == null || version.length() <= 0;

		// Properties
		PropertiesPackingUnit propunit = new PropertiesPackingUnit(this);
		propunit.unpackFromData(directory);
		if (propunit.getProperties() != null)
			setProperties(propunit.getProperties());

		// Handle Transactions from a new export
		if (!isOldVersion) {
			// A new export gets one builder per TransactionsRoot element; if no such element is
			// found, neither transactions nor workspaces are saved.
			ArrayList elemList = getElemList(directory);
			if (elemList != null && elemList.size() > 0) {
				for (int i = 0; i < elemList.size(); i++) {
					XMLDescriptorTransactionParadigmBuilder xmlBuilder = new XMLDescriptorTransactionParadigmBuilder();
					xmlBuilder.loadConfiguration((Element) elemList.get(i),
							idsMaps.getLogIdsMapping());
					saveTransactions(xmlBuilder);
				}
				// Called only after every transaction is saved, so paradigmIdsMap is complete when
				// sessions are relinked.
				saveWorkspacesAndSessions();
				return;
			}
		} else {
			// Transactions from an old export
			XMLDescriptorTransactionParadigmBuilder xmlBuilder = new XMLDescriptorTransactionParadigmBuilder();
			xmlBuilder.loadConfiguration(elemDescriptor, idsMaps.getLogIdsMapping());
			saveTransactions(xmlBuilder);

			saveWorkspacesAndSessions();
		}
	}

	/**
	 * Each failure is logged and the loop goes on; a failed paradigm gets no entry in
	 * paradigmIdsMap, so sessions that reference it later get null from the map.
	 */
	private void saveTransactions(XMLDescriptorTransactionParadigmBuilder xmlBuilder) {
		BrainConfigurationRepository rep = xmlBuilder.getConfigRep();
		if (paradigmIdsMap == null)
			paradigmIdsMap = new HashMap();
		Collection transCol = rep.getTransactionsParadigms();
		for (Iterator it = transCol.iterator(); it.hasNext();) {
			String tranName = "";
			String tranId = "";
			try {
				TransactionParadigm tran = (TransactionParadigm) it.next();
				// Only paradigms of the default transaction type are imported; all other types are
				// skipped.
				if (tran.getTransactionType() != TransactionParadigm.DEFAULT_TRANSACTION_TYPE)
					continue;
				tranId = tran.getId();
				tranName = tran.getName();
				xmlBuilder.duplicateTransactionGraph(tranId);
				TransactionParadigm foundParadigm = BrainConfigurationRepository
						.getRepository().getTransactionParadigmByName(tranName);
				// With override on and a live paradigm of the same name, the imported graph is
				// first matched against the live graph.
				if (foundParadigm != null && overrideConfImage) {
					String foundParadigmId = foundParadigm.getId();
					boolean graphsMached = setGraphIds(xmlBuilder,
							foundParadigmId);

					// When the graphs match, the import takes the live paradigm's id, so saving it
					// writes over the live paradigm.
					if (graphsMached) {
						xmlBuilder.getTransactionParadigm().setName(tranName);
						xmlBuilder.getTransactionParadigm().setId(
								foundParadigmId);
					}

					else {
						// The graphs do not match
						xmlBuilder.duplicateTransactionGraph(tranId);
						xmlBuilder.getTransactionParadigm().setName(tranName);

						// Rename the existing transaction as the old one
						UITransactionParadigmBuilder builderForOldTran = new UITransactionParadigmBuilder();
						builderForOldTran.loadTransactionGraph(foundParadigmId);

						String dateFormat = Configuration.getInstance()
								.getPropertiesManager().getProperty(
										"htmlInputDateFormat",
										"MM/dd/yyyy HH:mm:ss");
						Date d = new Date();
						// The live paradigm is kept under a name such as "old Billing (…)", with
						// the time formatted by htmlInputDateFormat or by MM/dd/yyyy HH:mm:ss; the
						// import then takes the plain name.
						builderForOldTran.getTransactionParadigm().setName(
								"old " + tranName
										+ " ("
										+ new SimpleDateFormat(dateFormat)
												.format(d) + ")");
						UITransactionParadigmHelper.save(builderForOldTran);
					}
				} else {

					xmlBuilder.duplicateTransactionGraph(tranId);
					xmlBuilder.getTransactionParadigm().setName(tranName);
				}

				UITransactionParadigmHelper.save(xmlBuilder);
				String newTranId = xmlBuilder.getTransactionParadigm()
						.getId();
				// Keyed by the exported id, the form in which data sessions refer to their
				// paradigms.
				paradigmIdsMap.put(tranId, newTranId);

			} catch (Exception e) {
				log.error("failed to save transaction " + tranName, e);
			}
		}
	}

	/**
	 * Loads the live paradigm and its graph, lets the helper copy graph ids onto the builder's
	 * graph, and returns the helper's answer on whether the graphs matched.
	 */
	private boolean setGraphIds(XMLDescriptorTransactionParadigmBuilder xmlBuilder,
			String foundParadigmId) {
		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();
		builder.loadTransactionGraph(foundParadigmId);

		TransactionParadigm foundParadigm = builder.getTransactionParadigm();
		LogicDirectedGraph fromGraph = builder.getTransactionGraph();
		return LogicDirectedGraphHelper.updateGraphIdsFromGraph(xmlBuilder, fromGraph,
				foundParadigm);
	}

	/**
	 * Workspaces are parsed from elemDescriptor by a separate local control manager and written
	 * into the live one from ConfigMgr.
	 */
	private void saveWorkspacesAndSessions() throws Exception {
		DBMedia db = null;
		// Any exception stops all remaining workspaces and goes on to the caller, while those already
		// saved stay saved; the media opened for this thread is closed in the finally block either way.
		try {
			CtrlMgrXMLHandler localCtrlMgrHandler = new CtrlMgrXMLHandler();
			CtrlMgr localCtrlMgr = new CtrlMgr(localCtrlMgrHandler, elemDescriptor);

			Workspace[] workspaces = localCtrlMgr.getWorkspaces();

			ConfigMgr configMgr = ConfigMgr.getInstance();
			DBAccount relevantAccount = configMgr.getCtrlMgr().getDbAccount();
			// The media is opened for the current thread and kept open while all workspaces and
			// sessions are saved.
			db = LogicMediaManager.getInstance().createNewMedia(relevantAccount,
					Thread.currentThread());

			for (int i = 0; i < workspaces.length; i++) {
				String wsId = workspaces[i].getId();
				String wsName = workspaces[i].getName();
				DataSession[] dataSessions = localCtrlMgr
						.getDataSessionsByWorkspace(wsId);

				Workspace foundWorkspace = configMgr.getCtrlMgr()
						.getWorkspaceByName(wsName);
				// A name match under override reuses the live id; otherwise the exported id is
				// cleared to null rather than kept.
				if (foundWorkspace != null && overrideConfImage)
					workspaces[i].setId(foundWorkspace.getId());
				else
					workspaces[i].setId(null);

				// The session id set is emptied before saving, and each session is attached to
				// this workspace by addDataSession below.
				workspaces[i].setSessIdList(new HashSet());
				configMgr.getCtrlMgr().saveWorkspace(workspaces[i]);
				// Read after saveWorkspace, so the map records the id the workspace holds once
				// saved.
				workspacesIdsMap.put(wsId, workspaces[i].getId());

				for (int j = 0; j < dataSessions.length; j++) {
					String dsId = dataSessions[j].getId();
					String dsName = dataSessions[j].getName();
					DataSession foundDataSession = configMgr.getCtrlMgr()
							.getDataSessionByName(dsName);
					// Sessions follow the same rule as workspaces, matched by name against the
					// live control manager.
					if (foundDataSession != null && overrideConfImage)
						dataSessions[j].setId(foundDataSession.getId());
					else
						dataSessions[j].setId(null);

					configMgr.getCtrlMgr().addDataSession(dataSessions[j],
							workspaces[i].getId());

					dataSessionsIdsMap.put(dsId, dataSessions[j].getId());
					String transParadigmIds[] = dataSessions[j]
							.getTransParadigmIds();

					// Remove all the transactions from the session paradigm
					configMgr.getCtrlMgr()
							.deleteAllTransactionFromSessionParadigm(
									dataSessions[j].getId());
					for (int k = 0; k < transParadigmIds.length; k++) {
						String paradigmId = (String) paradigmIdsMap
								.get(transParadigmIds[k]);
						configMgr.getCtrlMgr()
								.addTransactionToSessionParadigm(
										dataSessions[j].getId(), paradigmId);
					}
					dataSessions[j].setParentWorkspaceId(workspaces[i].getId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null)
				LogicMediaManager.getInstance().closeMedia(db);
		}

	}
	
	/**
	 * Each subdirectory name under directory/transactions is taken as a transaction id; being held
	 * in a HashSet, the ids come back in no set order.
	 */
	private ArrayList getElemList(String directory) {
		// List the transaction ids from the transactions folder
		HashSet transactionsId = new HashSet();
		File dir = new File(directory + "/transactions/");
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};

		if (dir.exists()) {
			File[] filesList = dir.listFiles(fileFilter);
			for (int indx = 0; indx < filesList.length; indx++)
				transactionsId.add(filesList[indx].getName());
		}
		// Get the ElementsList from the file transactions/{TransactionId}/{TransactionId}.xml
		ArrayList elemList = new ArrayList();
		if (transactionsId.size() > 0) {
			NodeList nodeL = null;
			for (Iterator it = transactionsId.iterator(); it.hasNext();) {
				String transId = (String) it.next();
				// A folder whose XML file is missing, unparseable or without a TransactionsRoot
				// element is skipped without error.
				if (transId.equals(""))
					continue;

				File transXmlInfo = new File(directory + "/transactions/" 
						+ transId + "/" + transId + ".xml");
				if (transXmlInfo.exists() == false)
					continue;

				Document doc = XMLUtil.parseXML(transXmlInfo.getAbsolutePath());
				if (doc == null)
					continue;

				nodeL = doc.getElementsByTagName("TransactionsRoot");

				Element elem = (Element) nodeL.item(0);
				if (elem == null)
					continue;

				elemList.add(elem);
			}
			// Both returns give the same list, which is empty rather than null when no folder
			// qualifies.
			return elemList;
		}
		return elemList;
	}

}
