/*
 * Packs and unpacks one metadata definition together with the list of objects tagged by it. When
 * packing, scanEntityForPackInfo builds a descriptor element and queues the metadata's
 * configuration file, packMetaRepositoryFile queues the shared metadata map, and
 * updateMapsByMetaData records every tagged object (and, for modules and logs, their related
 * modules and logs) as identity entries in a PackingUnitIdsMaps. When unpacking, unpackFromData
 * reads the configuration back and saves it, renaming it first if it clashes. It then re-attaches
 * the tagged objects, translating each object id through the same kind of map.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.XMLMetaDataRepositoryBuilder;

public class MetaDataPackingUnit extends PackingUnit {

	public static final String METADATA_TAG = "MetaData";
	public static final String ID_ATT= "id";
	public static final String NAME_ATT= "name";
	public static final String DESC_ATT= "description";
	public static final String META_DIR = "metaDatas/";
	/**
	 * Created by scanEntityForPackInfo from docDescriptor and kept here for callers to read back
	 * through getElemDescriptor.
	 */
	protected Element elemDescriptor= null;
	protected Document docDescriptor= null;
	protected MetaData meta = null;
	/**
	 * Id of the metadata to unpack; unpackFromData builds the configuration file path from it, so
	 * it must be set before that call.
	 */
	protected String  metaId = "";
	/**
	 * When true and the inherited overrideConfImage is false, unpackFromData gives the incoming
	 * metadata a new id and name instead of replacing the existing one.
	 */
	protected boolean metaExist = false;

	public MetaDataPackingUnit() {
		super();
	}

	public boolean isMetaExist() {
		return metaExist;
	}

	public void setMetaExist(boolean metaExist) {
		this.metaExist = metaExist;
	}

	@Override
	public void scanEntityForPackInfo() {
		// Both meta and docDescriptor must be set beforehand, or nothing is queued.
		if (meta == null || docDescriptor == null) return;

		File conf = null;
		try{
			String confPath = MetaDataManager.META_DATA_CONF_DIR+"system/"+meta.getId()+".xml";
			if (confPath == null) return;
			conf=new File(confPath);
		}catch(Exception e){
		}

		elemDescriptor= docDescriptor.createElement(METADATA_TAG);

		elemDescriptor.setAttribute(ID_ATT, meta.getId());
		elemDescriptor.setAttribute(NAME_ATT, meta.getName());
		elemDescriptor.setAttribute(DESC_ATT, meta.getDescription());

		
		confEntry = new PackInfo();
		confEntry.file = conf;
		// For id "m1" and file "m1.xml" the entry is "metaDatas/m1/conf/m1.xml", the same path
		// unpackFromData reads the configuration back from.
		confEntry.name= META_DIR+meta.getId()+"/conf/"+conf.getName();
		confEntry.path = META_DIR+meta.getId();
		packsList.add(confEntry);
	}

	public void packMetaRepositoryFile(){
		File metaRepository=null;
		try{
			// The map file is queued directly under metaDatas/; unpackFromData looks for it there
			// under the fixed name xplgMetaDataRepository.xml.
			String repositoryPath = XMLMetaDataRepositoryBuilder.META_DATA_MAP_FILE;
			if (repositoryPath == null) return;
			metaRepository=new File(repositoryPath);
		}catch(Exception e){
		}

		PackInfo repEntry = new PackInfo();
		repEntry.file = metaRepository;
		repEntry.name= META_DIR+metaRepository.getName();
		repEntry.path = META_DIR+metaRepository.getName();
		packsList.add(repEntry);
	}

	/**
	 * Marks each object tagged by this metadata for packing by putting it into the matching map of
	 * idsMap with its id as both key and value.
	 */
	public void updateMapsByMetaData(PackingUnitIdsMaps idsMap){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		if (meta == null ) return;
		String[] members = metaDataMgr.getXplgObjectsByMetaData(meta.getId());
		if (members == null ) return;

		// each member is "<type>-<id>"
		for (int i=0; i<members.length; i++){
			int indx = members[i].indexOf('-');
			if (indx == -1) continue;

			// The split is at the first '-', so "Log-a-b" gives type "Log" and id "a-b"; entries
			// with no '-' are skipped.
			String type = members[i].substring(0, indx);
			String id = members[i].substring(indx + 1, members[i].length());

			updateMaps(type, id, idsMap, true);
		}
	}

	/**
	 * Returns the new id recorded for this type and id, or the id unchanged when the type is
	 * unknown or the id has no mapping.
	 */
	public String updateMetaDataByMaps(PackingUnitIdsMaps idsMap, String type ,String id){
		if (type.equals("Verifier")) {
			if (idsMap.getVerifiersIdsMapping().containsKey(id))
				return (String) idsMap.getVerifiersIdsMapping().get(id);

		} else if (type.equals("Account")) {
			if (idsMap.getAccountsIdsMapping().containsKey(id))
				return (String) idsMap.getAccountsIdsMapping().get(id);

		} else if (type.equals("Report")) {
			if (idsMap.getReportsIdsMapping().containsKey(id))
				return (String) idsMap.getReportsIdsMapping().get(id);

		} else if (type.equals("Template")) {
			if (idsMap.getTemplatesIdsMapping().containsKey(id))
				return (String) idsMap.getTemplatesIdsMapping().get(id);

		} else if (type.equals("Task")) {
			if (idsMap.getTasksIdsMapping().containsKey(id))
				return (String) idsMap.getTasksIdsMapping().get(id);

		} else if (type.equals("Scheduler")) {
			if (idsMap.getSchedulersIdsMapping().containsKey(id))
				return (String) idsMap.getSchedulersIdsMapping().get(id);

		} else if (type.equals("Log")) {
			if (idsMap.getLogIdsMapping().containsKey(id))
				return (String) idsMap.getLogIdsMapping().get(id);

		} else if (type.equals("Module")) {
			if (idsMap.getModulesIdsMapping().containsKey(id))
				return (String) idsMap.getModulesIdsMapping().get(id);

		} else if (type.equals("Wizard")) {
			if (idsMap.getWizardsIdsMapping().containsKey(id))
				return (String) idsMap.getWizardsIdsMapping().get(id);

		} else if (type.equals("TransactionParadigm")) {
			if (idsMap.getTransactionsIdsMapping().containsKey(id))
				return (String) idsMap.getTransactionsIdsMapping().get(id);

		} else if (type.equals("DataSession")) {
			if (idsMap.getProjectsIdsMapping().containsKey(id))
				return (String) idsMap.getProjectsIdsMapping().get(id);

		} else if (type.equals("Workspace")) {
			if (idsMap.getWorkspacesIdsMapping().containsKey(id))
				return (String) idsMap.getWorkspacesIdsMapping().get(id);

		}
		return id;
	}

	/**
	 * Walks module relations: a module with attachAllModuleMembers true pulls in all its members,
	 * recursing into child modules. Every module then climbs to its parent with the flag false, so
	 * ancestors are added without their other members. Any exception, such as a missing module,
	 * ends the walk silently.
	 */
	protected void updateMaps(String type, String id, PackingUnitIdsMaps idsMap, boolean attachAllModuleMembers){

		try{
			if (type.equals("Verifier")) {
				idsMap.getVerifiersIdsMapping().put(id, id);

			} else if (type.equals("Account")) {
				idsMap.getAccountsIdsMapping().put(id, id);

			} else if (type.equals("Report")) {
				idsMap.getReportsIdsMapping().put(id, id);

			} else if (type.equals("Template")) {
				idsMap.getTemplatesIdsMapping().put(id, id);

			} else if (type.equals("Task")) {
				idsMap.getTasksIdsMapping().put(id, id);

			} else if (type.equals("Scheduler")) {
				idsMap.getSchedulersIdsMapping().put(id, id);

			} else if (type.equals("Log")) {
				updateLogMap(id, idsMap);

				// A log also brings in its parent module, but only that module's ancestors, not
				// its siblings.
				Module modParent = SiteManagment.getInstance().getParentModule(id);
				updateMaps("Module", modParent.getId(), idsMap, false);

			} else if (type.equals("Module")) {
				idsMap.getModulesIdsMapping().put(id, id);

				Module mod =SiteManagment.getInstance().getModuleFromId(id);
				if (attachAllModuleMembers){
					List<ModuleMember> members =mod.getModuleMembers();

					ModuleMember mem=null;
					for (int i=0; i< members.size(); i++){
						mem=members.get(i);
						String memberId=mem.getId();

						if(mem.getType().equals("Module")) {
							idsMap.getModulesIdsMapping().put(memberId, memberId);
							updateMaps("Module", memberId, idsMap, true);
						}else{
							updateLogMap(memberId, idsMap);
						}
					}
				}

				// "rootModule" is where the upward walk stops.
				if (!id.equals("rootModule")){
					Module modParent = SiteManagment.getInstance().getParentModule(id);
					idsMap.getModulesIdsMapping().put(modParent.getId(), modParent.getId());

					updateMaps("Module", modParent.getId(), idsMap, false);
				}

			} else if (type.equals("Wizard")) {
				idsMap.getWizardsIdsMapping().put(id, id);

			} else if (type.equals("TransactionParadigm")) {
				idsMap.getTransactionsIdsMapping().put(id, id);

			} else if (type.equals("DataSession")) {
				idsMap.getProjectsIdsMapping().put(id, id);

			} else if (type.equals("Workspace")) {
				idsMap.getWorkspacesIdsMapping().put(id, id);
			}

		} catch(Exception e){

		}
	}

	@Override
	public void unpackFromData(String directory) throws Exception {
		unpackFromData(directory, null);
	}

	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping) throws Exception {
		boolean dataRepositoryFileExist = false;

		// Without a map every lookup in updateMetaDataByMaps misses, so objects keep their packed
		// ids.
		if (idsMapping == null) idsMapping = new PackingUnitIdsMaps();

		File dirConf=new File(directory+"/"+META_DIR+metaId+"/conf/"+metaId+".xml");
		if (!dirConf.exists()) throw new Exception ("Invalid file. ZalmeRio did not find configuration entries " +
				"in the file.");


		File metaRepository=new File(directory+"/"+META_DIR+"xplgMetaDataRepository.xml");
		if (metaRepository.exists()) dataRepositoryFileExist = true;

		// A separate MetaDataManager holds the packed configuration and map, so the lookups below
		// read the packed associations while all writes go to the site's manager.
		XMLMetaDataRepositoryBuilder repBuilder = new  XMLMetaDataRepositoryBuilder();
		MetaDataManager metaMng = new MetaDataManager();
		repBuilder.setMetaDataMgr(metaMng);

		meta =repBuilder.getMetaDataFromFile(dirConf);
		if (meta == null) return;

		// Kept because the packed map still lists objects under the original id even after
		// createNextMetaId renames meta.
		String oldMetaId = meta.getId();

		if (metaExist && !overrideConfImage){
			createNextMetaId();
			// Records old id to new id so other code holding idsMapping can translate references
			// to this metadata.
			idsMapping.getMetaDataIdsMapping().put(oldMetaId, meta.getId());

			SiteManagment.getInstance().getMetaDataMgr().saveMetaData(meta);
		}else{
			SiteManagment.getInstance().getMetaDataMgr().saveMetaData(meta);
		}

		// Without the packed map only the metadata definition is restored, with no objects
		// attached.
		if (!dataRepositoryFileExist) {
			return;
		}

		repBuilder.loadMetaDataMap(metaRepository);

		String[] xplgObjects = metaMng.getXplgObjectsByMetaData(oldMetaId, false);
		if (xplgObjects == null || xplgObjects.length == 0) return;

		for (int i=0; i<xplgObjects.length; i++){
			int indx = xplgObjects[i].indexOf('-');
			if (indx == -1) continue;

			String type = xplgObjects[i].substring(0, indx);
			String id = xplgObjects[i].substring(indx + 1, xplgObjects[i].length());

			String updatedId = updateMetaDataByMaps(idsMapping, type, id);
			// Objects are attached under meta.getId(), which is the new id when the metadata was
			// renamed.
			SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData(type, updatedId, meta.getId(), true);
		}

		SiteManagment.getInstance().getMetaDataMgr().saveMetaDataRepository();
	}


	/**
	 * Steps the id and the name separately until each differs from every system metadata, then
	 * stores both on meta.
	 */
	private void createNextMetaId() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData[] systemMetaDatas = metaDataMgr.getAllSystemMetaDatas();
		HashSet<String> metaDataIds = new HashSet<String>();
		HashSet<String> metaDataNames = new HashSet<String>();
		for (int i = 0; i < systemMetaDatas.length; i++) {
			metaDataIds.add(systemMetaDatas[i].getId());
			metaDataNames.add(systemMetaDatas[i].getName());
		}
		String newId = createNextId(meta
				.getId());
		while (metaDataIds.contains(newId)) {
			newId = createNextId(newId);
		}
		
		String newName = createNextId(meta
				.getName());
		while (metaDataNames.contains(newName)) {
			newName = createNextId(newName);
		}
		
		meta.setId(newId);
		meta.setName(newName);
	}

	/**
	 * With the greedy pattern only the last digit is captured: "meta12" becomes "meta13". "tags"
	 * has no digit and becomes "tags_1". Since \w covers '_', "tags_1" then becomes "tags_2".
	 * Strings with characters outside \w, such as spaces, always get "_1" appended. Null or empty
	 * input is returned as is.
	 */
	private String createNextId(String id) {
		if (id == null || id.length() == 0)
			return id;
		Pattern p = Pattern.compile("\\w+(\\d+)");
		Matcher m = p.matcher(id);
		if (m.matches()) {
			String group = m.group(1);
			int start = m.start(1);
			int v = Integer.parseInt(group);
			return id.substring(0, start) + (v+1);
		} else {
			return id+"_1";
		}
	}


	/**
	 * A log id is recorded only when a browsing manager exists for it; a merged log also brings in
	 * each log it combines, skipping ids already present.
	 */
	private void  updateLogMap(String id, PackingUnitIdsMaps idsMap){
		try{
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id);
			if (lbm == null) return;

			idsMap.getLogIdsMapping().put(id,id);

			if(lbm instanceof MergedLogBrowserManager) {
				MergedLogBrowserManager mergedLbm = (MergedLogBrowserManager) lbm;
				String[] logIds = mergedLbm.getLogBrowsersIds();
				if (logIds != null){
					for (int i =0; i< logIds.length; i++){
						if (!idsMap.getLogIdsMapping().containsKey(logIds[i])){
							idsMap.getLogIdsMapping().put(logIds[i],logIds[i]);
						}
					}
				}
			}
		}catch(Exception e){

		}
	}

	public Document getDocDescriptor() {
		return docDescriptor;
	}

	public void setDocDescriptor(Document docDescriptor) {
		this.docDescriptor = docDescriptor;
	}

	public Element getElemDescriptor() {
		return elemDescriptor;
	}

	public void setElemDescriptor(Element elemDescriptor) {
		this.elemDescriptor = elemDescriptor;
	}

	public MetaData getMeta() {
		return meta;
	}

	public void setMeta(MetaData meta) {
		this.meta = meta;
	}

	public String getMetaId() {
		return metaId;
	}

	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}

}
