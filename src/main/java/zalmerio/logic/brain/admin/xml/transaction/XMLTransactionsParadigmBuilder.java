/*
 * Loads transaction paradigms from XML into a BrainConfigurationRepository and writes each
 * paradigm back as one XML file named by its ID. Loading reads from a directory of files, a single
 * file or a supplied DOM element. It finds TransactionParadigms and SubTransactionParadigms
 * elements and, for each paradigm, creates the builder class named by its tranBuilderKey
 * attribute. When loading from disk, the actions, rules, routines, functions, edges and filters
 * nested in each paradigm are loaded around its creation. The resolved directory is cached on
 * first lookup, so setConfiguration must run before any load, save or delete for its path to
 * count.
 */
package zalmerio.logic.brain.admin.xml.transaction;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.edge.XMLEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFiltersBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionsBuilder;
import zalmerio.logic.brain.admin.xml.routine.XMLRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRulesBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

public class XMLTransactionsParadigmBuilder implements BrainTransactionConfigBuilder{
	
	protected final Logger log = Logger.getLogger(getClass());
	
	public static final String TRANSACTIONS_BUILDER_ELE = "TransactionsBuilder";
	public static final String TRANS_PATH_ATT		    = "transDir";
	public static final String TRANSACTIONS_ELE			= "TransactionParadigms";	
	public static final String SUB_TRANSACTIONS_ELE		= "SubTransactionParadigms";	
	
	/**
	 * Raw configured directory. filePath holds the resolved, cached form.
	 */
	protected String path;
	protected File filePath;

	public XMLTransactionsParadigmBuilder(){}
	
	public XMLTransactionsParadigmBuilder(String path){
		this();
		this.path = path;
	}
	/**
	 * A DOM attribute that is absent reads as an empty string, so a missing or blank transDir
	 * becomes the repository config default here. The other default in getTransactionsPath applies
	 * only when path stays null or empty.
	 */
	public void setConfiguration(Element elem) {
		path = elem.getAttribute(TRANS_PATH_ATT);                             
		if(path != null && path.trim().length() == 0){
			path = "conf/logic/repository/config/transactions/";
		}
	}
		
	/**
	 * Synchronized so the first caller fixes filePath once; later changes to path are ignored. A
	 * relative path is joined directly onto ZALMERIO_ROOT_PATH with no separator added, e.g. root
	 * "/opt/z/" plus "conf/x/" gives "/opt/z/conf/x/".
	 */
	protected synchronized File getTransactionsPath(){
		if(filePath != null){
			return filePath;
		}

		filePath = path != null && path.length() != 0 ? new File(path) : new File("conf/logic/repository/transactions/");
		//if non absolute path is specified then use zalmerio root path as a base
		if(!filePath.isAbsolute()){
			filePath = new File(Configuration.ZALMERIO_ROOT_PATH + filePath.getPath()).getAbsoluteFile();
		}
		return filePath;
	}
	
	public void loadConfiguration() {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		loadConfiguration(repository);		
	}
	
	public void loadConfiguration(BrainConfigurationRepository repository) {
		loadConfiguration(repository, null, null);		
	}
	
	public void loadConfiguration(BrainConfigurationRepository repository, Element config, AtomicConfigurationManager atomicManager) {
		loadTransactionsParadigms(repository, config, atomicManager);		
	}
	
	/**
	 * With no element, every paradigm is read from disk in full-load mode; otherwise only
	 * paradigms inside the element are built and registered. The returned set is not used.
	 */
	public void loadTransactionsParadigms(BrainConfigurationRepository repository, Element elem, AtomicConfigurationManager atomicManager){
		HashSet tranSet = (elem == null)?createTransactionsParadigm(repository, true, atomicManager):createTransactionsParadigm(repository, elem, false, atomicManager) ;				
	}
	
	public void saveConfiguration() {
		
	}

	/**
	 * Every directory entry, including subdirectories and non-XML files, is handed to the per-file
	 * overload. A missing path yields an empty set.
	 */
	public HashSet createTransactionsParadigm(BrainConfigurationRepository repository, boolean addAllToRepository, AtomicConfigurationManager atomicManager){
		// first check if it is a dir
		File f = getTransactionsPath();
		if (f.exists()) {
			if(f.isDirectory()) {
				File[] files = f.listFiles();
				HashSet result = new HashSet();
				if (files!=null) {
					for (int i=0; i<files.length; i++) {
						result.addAll(createTransactionsParadigm(repository, files[i], addAllToRepository, atomicManager));
					}
					return result;
				}
				return result;
			} else {
				// we have a file
				return createTransactionsParadigm(repository, f, addAllToRepository, atomicManager);
			}
		}
		return new HashSet();
		
	}
	
	/**
	 * If parsing yields no document, the result is empty. Each TransactionParadigms element feeds
	 * both normal and sub-paradigm creation. A root element that is itself a TransactionParadigm
	 * is handled the same way.
	 */
	public HashSet createTransactionsParadigm(BrainConfigurationRepository repository, File f, boolean addAllToRepository, AtomicConfigurationManager atomicManager){
		HashSet result = new HashSet();
		Document doc = XMLUtil.parseXML(f.getAbsolutePath());
		if(doc != null){
			Element docElem = doc.getDocumentElement();
			if(docElem != null){
				List list = XMLUtil.getElementsByTagName(docElem, TRANSACTIONS_ELE);
				for(int j =0; j < list.size(); j++){
					Element e = (Element)list.get(j);
					result.addAll(createTransactionsParadigmFromElement(repository, e, addAllToRepository, atomicManager));
					result.addAll(createSubTransactionsParadigm(repository, e));
				}
				if (docElem.getTagName().equals("TransactionParadigm")) {
					result.addAll(createTransactionsParadigmFromElement(repository, docElem, addAllToRepository, atomicManager));
					result.addAll(createSubTransactionsParadigm(repository, docElem));
				}
				return result;
			}
		}
		return result;
	}	
	
	/**
	 * Returns null rather than an empty set for a null element. Sub-transactions are not read on
	 * this path. getElementsByTagName matches descendants at any depth.
	 */
	public HashSet createTransactionsParadigm(BrainConfigurationRepository repository, Element elem, boolean addAllToRepository, AtomicConfigurationManager atomicManager){
		HashSet result = new HashSet();
		if(elem != null){
			NodeList nl = elem.getElementsByTagName(TRANSACTIONS_ELE);
			for(int i =0; i < nl.getLength(); i++){
				Element e = (Element) nl.item(i);
				result.addAll(createTransactionsParadigmFromElement(repository, e, addAllToRepository, atomicManager));
			}
			return result;
		}
		return null;
	}
	
	public HashSet createSubTransactionsParadigm(BrainConfigurationRepository repository, Element elem){
		HashSet result = new HashSet();
		if(elem != null){
			NodeList nl = elem.getElementsByTagName(SUB_TRANSACTIONS_ELE);
			for(int i =0; i < nl.getLength(); i++){
				Element e = (Element) nl.item(i);
				result.addAll(createSubTransactionsParadigmFromElement(repository, e));
			}
			return result;
		}
		return null;
	}
	
	/**
	 * If the element has no TransactionParadigm children, the element itself is treated as one
	 * paradigm, which requires the list from XMLUtil to accept add. Entries without tranBuilderKey
	 * are skipped. In full-load mode the helper registers the paradigm; otherwise it is registered
	 * here, so each path registers a non-null paradigm once.
	 */
	public HashSet createTransactionsParadigmFromElement(BrainConfigurationRepository repository, Element elem, boolean addAllToRepository, AtomicConfigurationManager atomicManager){
		HashSet set = new HashSet();
		List l = XMLUtil.getChildsElementsByTagName(elem, "TransactionParadigm");
		if(l.isEmpty()){
			l.add(elem);
		}
		
		Element e 			= null;
		XMLTransactionParadigmBuilder builder = null;
		
		for(int i =0; i < l.size(); i++){
			e = (Element)l.get(i);
			String className = e.getAttribute("tranBuilderKey");
			if(className != null && className.length() > 0){
				builder = (XMLTransactionParadigmBuilder)ClassResourceManager.createObject(className);
				TransactionParadigm paradigm = 
					(addAllToRepository)?
						creteTransctionParadigmDataFromElement(builder, repository, e, atomicManager):
						builder.createTransactionParadigm(repository, e);
				if(paradigm != null){
					if(!addAllToRepository){
						repository.addTransactionParadigm(paradigm);
						repository.addVertex(paradigm);
					}
					set.add(paradigm);
				}
					
			}						
		}
		return set;	
	}
	
	/**
	 * Atomic configuration, actions and rules are loaded before the paradigm is built. Routines,
	 * functions, edges and filters are loaded only after it is added to the repository as a
	 * paradigm and a vertex. If the builder returns null, none of the later loaders run.
	 */
	protected TransactionParadigm creteTransctionParadigmDataFromElement(XMLTransactionParadigmBuilder builder, BrainConfigurationRepository repository, Element e, AtomicConfigurationManager atomicManager){
		new XMLAtomicConfigurationBuilder().createAtomicConfiguration(atomicManager, e, null);
		new XMLActionsBuilder().loadConfiguration(repository, e);
		new XMLRulesBuilder().loadConfiguration(repository, e);
		
		TransactionParadigm paradigm = builder.createTransactionParadigm(repository, e);
		if(paradigm == null){
			return null;
		}
		repository.addTransactionParadigm(paradigm);
		repository.addVertex(paradigm);
		
		new XMLRoutinesParadigmBuilder().loadConfiguration(repository, e);
		new XMLFunctionsBuilder().loadConfiguration(repository, e);
		new XMLEdgesParadigmBuilder().loadConfiguration(repository, e);
		new XMLDataFiltersBuilder().loadConfiguration(repository, null, e);
		return paradigm;		
	}
	
	/**
	 * Unlike the main path, these paradigms are never added to the repository, and whatever
	 * createTransactionParadigm returns is put in the set as is. Entries whose builder cannot be
	 * created are skipped.
	 */
	public HashSet createSubTransactionsParadigmFromElement(BrainConfigurationRepository repository, Element elem){
		HashSet set = new HashSet();
		List l = XMLUtil.getChildsElementsByTagName(elem, "TransactionParadigm");
		if(l.isEmpty()){
			l.add(elem);
		}
		
		Element e 			= null;
		XMLTransactionParadigmBuilder builder = null;
		
		for(int i =0; i < l.size(); i++){
			e = (Element)l.get(i);
			String className = e.getAttribute("tranBuilderKey");
			if(className != null && className.length() > 0){
				builder = (XMLTransactionParadigmBuilder)ClassResourceManager.createObject(className);
				if(builder != null){
					set.add(builder.createTransactionParadigm(repository, e));
				} 					
			}						
		}
		return set;
	}
	

	/**
	 * Assigns each rule of the paradigm an ID made of the paradigm ID and the rule index.
	 */
	protected void updateTransactionRules(TransactionParadigm tran){
		if(tran.getRules() != null){
			TransactionRule[] rules = tran.getRules().getRules();
			if(rules != null){
				for (int i = 0; i < rules.length; i++) {
					AbstractRule transactionRule = (AbstractRule)rules[i];
					// For example, paradigm "order_1" with three rules gives "order_1_0",
					// "order_1_1" and "order_1_2".
					transactionRule.setId(tran.getId() + "_" + i);
				}				
			}
		}
	}
	
	/**
	 * Creates the directory if needed and stops after logging if that fails. Any exception while
	 * building or writing is logged, not thrown.
	 */
	public void save(UITransactionParadigmBuilder tranBuilder, TransactionParadigm tran){
		File transDir = getTransactionsPath();
		if (transDir != null) {
			if (!transDir.exists()) {
				if (!transDir.mkdirs()) {
					log.error("Failed to create transaction directory " + transDir);
					return;
				}
			}
		}
		if (transDir != null) {
			try{
				// A missing ID is derived from the name plus current milliseconds. Runs of
				// whitespace, '|' or '-' become '_', so "New Order-Flow" gives "New_Order_Flow_"
				// followed by the millis. A null name becomes "tran", and a blank name leaves the
				// millis alone.
				if(tran.getId() == null || tran.getId().length() == 0){
					String result = String.valueOf( System.currentTimeMillis());
					String name = tran.getName();
					if(name == null){
						name = "tran";
					}
					if(name != null && name.trim().length() > 0){
						name = name.replaceAll("[\\s|\\-]+", "_");
						result = name + "_" + result;
					}
					tran.setId(result);
				}
				// Must follow ID assignment, since rule IDs are built from the final paradigm ID.
				updateTransactionRules(tran);				
				File f = new File(transDir, tran.getId() + ".xml");
				Document doc = XMLUtil.buildXml();
				// Without a supplied builder, the graph is reloaded by paradigm ID so the saved
				// descriptor reflects the repository state.
				if (tranBuilder==null) {
					tranBuilder = new UITransactionParadigmBuilder();
					tranBuilder.loadTransactionGraph(tran.getId());
				}
				Element elem = UITransactionParadigmHelper.getXMLDescriptor(doc, tranBuilder);
				// If no descriptor is produced, no file is written and any existing file is kept.
				if(elem != null){
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, f);
				}
				
			} catch (Exception e) {
				log.error("Failed to save transaction " + tran.getName(), e);
			}
		}				
	}
	
	/**
	 * Removes only "<id>.xml" in the transactions directory. Nothing happens if it is absent.
	 */
	public void deleteTransactionParadigm(TransactionParadigm tran){
		File transDir= getTransactionsPath();
		if (transDir != null) {
			File f = new File(transDir, tran.getId() + ".xml");
			if (f.exists()) {
				f.delete();
			}				
		}		
	}
	
	/**
	 * Uses the same ID rule as save but writes nothing to disk. It only gives the paradigm its
	 * fixed status type and adapter lists.
	 */
	public void createTransactionParadigm(TransactionParadigm tran){
		if(tran.getId() == null || tran.getId().length() == 0){
			String result = String.valueOf( System.currentTimeMillis());
			String name = tran.getName();
			if(name == null){
				name = "tran";
			}
			if(name != null && name.trim().length() > 0){
				name = name.replaceAll("[\\s|\\-]+", "_");
				result = name + "_" + result;
			}
			tran.setId(result);
		}
		addStatusTypes(tran);
		addStatusAdapters(tran);
	}

	/**
	 * Replaces any existing status types with the single "Topology" entry.
	 */
	protected void addStatusTypes(TransactionParadigm paradigm){
		Set types = new HashSet();
    	types.add("Topology");
    	paradigm.setStatusTypes(types);
	}
	
	/**
	 * Replaces any existing adapter types with the three fixed ones.
	 */
	protected void addStatusAdapters(TransactionParadigm paradigm){
		String[] adapters = new String[]{"TOPOLOGY", "TIME", "DATA"};
		paradigm.setStatusAdaptersTypes(adapters);
	}
	
	/**
	 * Permissions are persisted by rewriting the whole file through save, with the graph reloaded
	 * by ID.
	 */
	public void updateTransactionPermissions(TransactionParadigm tran){
		save(null, tran);		
	}
	
	/**
	 * Filters are persisted by rewriting the whole file through save.
	 */
	public void updateTransactionFilters(TransactionParadigm tran){
		save(null, tran);		
	}
	
	/**
	 * Delegates to a fresh per-paradigm builder; no state from this object is used.
	 */
	public Object getTransactionParadigmDescriptor(Document doc, TransactionParadigm tran){
		XMLTransactionParadigmBuilder builder = new XMLTransactionParadigmBuilder();
		return builder.getTransactionParadigmDescriptor(doc, tran);
	}

	/**
	 * Returns the file's last-modified time in milliseconds, or -1 when no "<id>.xml" exists.
	 */
	public long getTransactionUpdateTime(String id) {
		File transDir = getTransactionsPath();
		if (transDir != null) {
			File f = new File(transDir, id+ ".xml");
			if (f.exists())
				return f.lastModified();			
		}
		return -1;		
	}

	/**
	 * Like the other update methods, this rewrites the whole paradigm file.
	 */
	public void updateTransactionInfo(TransactionParadigm tran) {
		save(null, tran);		
	}
}
