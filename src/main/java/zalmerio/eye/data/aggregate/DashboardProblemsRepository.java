/*
 * Holds per-object overrides for dashboard problems, loaded from and saved to one XML file in a
 * given folder, and applies them to filter collections and knowledge results. Each element is kept
 * twice: in an ordered list used for saving and unique-id lookup, and in per-type lists used to
 * find an element by type and id. addRepositoryElement is the only method that adds elements to
 * both, and updates from the manager arrive through updateProblemsRepository as change-severity or
 * reset-severity actions. An element weight of -1 hides the matching object; any other weight
 * replaces its weight or risk level.
 */
package zalmerio.eye.data.aggregate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.util.XMLUtil;

public class DashboardProblemsRepository {
	
	private static Logger log = Logger.getLogger(DashboardProblemsRepository.class);
	
	
	public static final String DASHBOARD_PROBLEMS_REPOSIROTY_FILE_NAME = "dashboardProblemsRepository.xml";
	public static final String DASHBOARD_PROBLEMS_REPOSIROTY_TAG = "DashboardProblemsRepository";
	
	public static final String REPOSITORY_ACTION_CHANGE_SEVERITY = "changeSeverity";
	public static final String REPOSITORY_ACTION_RESET_SEVERITY = "resetSeverity";
	
	
	/**
	 * Name of the folder the repository was loaded from, or an id set by the caller; the manager
	 * uses it both as map key and as folder name.
	 */
	protected String key;
	
	/**
	 * All elements in insertion order; getConfiguration writes them in this order, and this list's
	 * monitor guards add and remove.
	 */
	protected List repositoryElements = new ArrayList();
	
	/**
	 * Element type mapped to a list of the same element objects that repositoryElements holds.
	 */
	protected HashMap repositoryElementsByType = new HashMap();
	
	public DashboardProblemsRepository() {
		super();
	}
	
	public void loadProblemsRepository(File parentFolder) throws Exception{
		// A missing folder loads nothing and leaves the key unset; a parse failure is logged and
		// rethrown.
		if (!parentFolder.exists()){
			return;
		}
		File repositoryFile = new File(parentFolder, DASHBOARD_PROBLEMS_REPOSIROTY_FILE_NAME);
		try {
			Document doc = XMLUtil.parseXML(repositoryFile
					.getAbsolutePath());
			Element e = null;
			if (doc == null) {
				e = null;
			} else {
				e = doc.getDocumentElement();
			}
			// The key is set only when a root element was parsed.
			if (e != null) {
				this.setConfiguration(e);
				this.setKey(parentFolder.getName());
			}
		} catch (Exception e) {
			log.error("Failed to load problems repository file " + repositoryFile, e);
			throw e;
		}
	}
	
	protected void setConfiguration(Element element){
		List repositoryElementsList = XMLUtil
			.getChildsElementsByTagName(
					element,
					"DashboardProblemsRepositoryElement");
		
		
		if (repositoryElementsList != null){
			Element e = null;
			DashboardProblemsRepositoryElement repositoryElement = null;
			for (int i = 0; i < repositoryElementsList.size(); i++){
				e = (Element)repositoryElementsList.get(i);
				repositoryElement = new DashboardProblemsRepositoryElement();
				repositoryElement.setConfiguration(e);
				// Elements are added with overwrite, so a later element equal to an earlier one in
				// the file replaces it and takes over its unique id and default weight.
				addRepositoryElement(repositoryElement);
			}
		}
	}
	
	public void saveProblemsRepository(File parentFolder) throws Exception{
		File repositoryFile = new File(parentFolder, DASHBOARD_PROBLEMS_REPOSIROTY_FILE_NAME);
		
		// When the folder cannot be created the save is logged and abandoned without throwing,
		// unlike a write failure, which is rethrown.
		if (!(repositoryFile.getParentFile() == null) && !repositoryFile.getParentFile().exists()
    			&& !repositoryFile.getParentFile().mkdirs()) {
			log.error("Failed to save repository file " + repositoryFile);
			return;
		}
		try {
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
			doc.appendChild(e);
			XMLUtil.saveXml(doc, repositoryFile);
		} catch (Exception e) {
			log.error(
					"Failed to save repository file "
							+ repositoryFile, e);
			throw e;
		}
	}
	
	
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(DASHBOARD_PROBLEMS_REPOSIROTY_TAG);
		DashboardProblemsRepositoryElement repositoryElement = null;
		Element tmp = null;
		for (int i = 0; i < this.repositoryElements.size(); i++){
			repositoryElement = (DashboardProblemsRepositoryElement)
								this.repositoryElements.get(i);
			tmp = repositoryElement.getConfiguration(doc);
			// Elements that return no XML are left out of the file.
			if (tmp != null){
				e.appendChild(tmp);
			}
		}
		return e;
	}
	
	public void setKey(String key){
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}

	
	public boolean isEmpty(){
		return repositoryElements.isEmpty();
	}
	
	public List getRepositoryElements() {
		return repositoryElements;
	}
	
	/**
	 * Merged elements never overwrite existing ones, so whichever repository is merged first wins
	 * for equal elements.
	 */
	public void merge(DashboardProblemsRepository otherRepository){
		if (otherRepository == null){
			return;
		}
		List otherRepositoryElements = otherRepository.getRepositoryElements();
		DashboardProblemsRepositoryElement repositoryElement = null;
		for (int i = 0; i < otherRepositoryElements.size(); i++){
			repositoryElement = (DashboardProblemsRepositoryElement)otherRepositoryElements.get(i);
			addRepositoryElement(repositoryElement, false);
		}
		
	}

	public void addRepositoryElement(DashboardProblemsRepositoryElement repositoryElement){
		addRepositoryElement(repositoryElement, true);
	}
	
	public void addRepositoryElement(DashboardProblemsRepositoryElement repositoryElement, boolean overwrite){
		synchronized (repositoryElements) {
			List typeRepositoryElements = (List)this.repositoryElementsByType.get(repositoryElement.getType());
			if (typeRepositoryElements == null){
				typeRepositoryElements= new ArrayList();
				this.repositoryElementsByType.put(repositoryElement.getType(), typeRepositoryElements);
			}
			// Equality here is the element's own equals, not the unique id. On overwrite the new
			// object inherits the stored unique id and default weight and takes the old one's
			// place in both lists.
			if (repositoryElements.contains(repositoryElement)){
				if (overwrite){
					int index = repositoryElements.indexOf(repositoryElement);
					DashboardProblemsRepositoryElement previous = (DashboardProblemsRepositoryElement)repositoryElements.get(index);
					repositoryElement.setUniqueId(previous.getUniqueId());
					repositoryElement.setDefaultWeight(previous.getDefaultWeight());
					repositoryElements.set(index, repositoryElement);
					
					index = typeRepositoryElements.indexOf(repositoryElement);
					typeRepositoryElements.set(index, repositoryElement);
				}
			}else{
				// Both lists receive the same object, which keeps them in step when it is later
				// removed.
				repositoryElements.add(repositoryElement);
				typeRepositoryElements.add(repositoryElement);
			}
		}
		
	}

	public void removeRepositoryElement(DashboardProblemsRepositoryElement repositoryElement){
		synchronized (repositoryElements) {
			List typeRepositoryElements = (List)this.repositoryElementsByType.get(repositoryElement.getType());
			if (typeRepositoryElements != null){
				// The stored element is found by the given element's unique id, and that stored
				// object is removed from both lists; an unknown id or type changes nothing.
				DashboardProblemsRepositoryElement tmp = this.getRepositoryElement(repositoryElement.getUniqueId());
				if (tmp != null){
					repositoryElements.remove(tmp);
					typeRepositoryElements.remove(tmp);
				}
			}
		}
		
	}
	
	public DashboardProblemsRepositoryElement getRepositoryElement(String uniqueId){
		DashboardProblemsRepositoryElement repositoryElement = null;
		for (int i = 0; i < this.repositoryElements.size(); i++){
			repositoryElement = (DashboardProblemsRepositoryElement)this.repositoryElements.get(i);
			// Linear scan; resetting to null makes a miss return null instead of the last element
			// checked.
			if (uniqueId.equals(repositoryElement.getUniqueId())){
				break;
			}
			repositoryElement = null;
		}
		return repositoryElement;
	}

	
	
	public Object updateObjectByRepository(Object obj){
		if (obj instanceof FilterCollection){
			return updateFilterCollectionByRepository((FilterCollection)obj);
		}else if (obj instanceof KnowledgeResult){
			return updateKnowledgeResultByRepository((KnowledgeResult)obj);
		}	
		return obj;
	}
	
	protected FilterCollection updateFilterCollectionByRepository(FilterCollection fc){
		DashboardProblemsRepositoryElementQuery query = new DashboardProblemsRepositoryElementQuery();
		query.setId(fc.getId());
		query.setType("Filter");
		DashboardProblemsRepositoryElement repositoryElement = this.getRepositoryElement(query);
		if (repositoryElement == null){
			return fc;
		}else if (repositoryElement.getWeight() == -1){
			return null;
		}else{
			double weight = repositoryElement.getWeight();
			FilterComputationDefUnit[] defUnits = fc.getDefUnits();
			for (int i = 0; i < defUnits.length; i++){
				defUnits[i].setWeight(weight);
			}
			return fc;
		}
	}
	
	protected KnowledgeResult updateKnowledgeResultByRepository(KnowledgeResult result){
		DashboardProblemsRepositoryElementQuery query = new DashboardProblemsRepositoryElementQuery();
		query.setId(result.getKey());
		query.setType("knowledge");
		DashboardProblemsRepositoryElement repositoryElement = this.getRepositoryElement(query);
		if (repositoryElement == null){
			return result;
		}else if (repositoryElement.getWeight() == -1){
			return null;
		}else{
			double weight = repositoryElement.getWeight();
			// The weight is truncated to an int risk level, so 2.7 becomes 2.
			result.setRiskLevel((int)weight);
			return result;
		}
	}
	
	
	/**
	 * Searches only the list for the query's type and matches ids with equals, returning the first
	 * hit or null.
	 */
	protected DashboardProblemsRepositoryElement getRepositoryElement(DashboardProblemsRepositoryElementQuery query){
		DashboardProblemsRepositoryElement repositoryElement = null;
		List typeRepositoryElements = (List)this.repositoryElementsByType.get(query.getType());
		if (typeRepositoryElements != null){
			for (int i = 0; i < typeRepositoryElements.size(); i++){
				repositoryElement = (DashboardProblemsRepositoryElement)typeRepositoryElements.get(i);
				if (repositoryElement.getId().equals(query.getId())){
					return repositoryElement;
				}
				repositoryElement = null;
			}
		}
		return repositoryElement;
	}
	

	/**
	 * Type and id pair used only for the by-type lookup.
	 */
	class DashboardProblemsRepositoryElementQuery {
		String type;
		String id;
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
	}


	public void updateProblemsRepository(
			DashboardProblemsRepositoryUpdateRequest updateRequest) {
		DashboardProblemsRepositoryElement repositoryElement = updateRequest.getRepositoryElement();
		// Actions other than changeSeverity and resetSeverity are ignored.
		if (updateRequest.getAction().equals(REPOSITORY_ACTION_CHANGE_SEVERITY)){
			List typeRepositoryElements = (List)this.repositoryElementsByType.get(repositoryElement.getType());
			if (typeRepositoryElements== null){
				typeRepositoryElements= new ArrayList();
				this.repositoryElementsByType.put(repositoryElement.getType(), typeRepositoryElements);
			}
			// Overwrite keeps the unique id and default weight of an equal stored element while
			// taking the request's other values.
			this.addRepositoryElement(repositoryElement, true);
		}else if (updateRequest.getAction().equals(REPOSITORY_ACTION_RESET_SEVERITY)){
			// Reset removes the element by unique id, so later lookups for that type and id find
			// no override here.
			this.removeRepositoryElement(repositoryElement);
		}
	}
}
