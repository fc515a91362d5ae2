/*
 * Reads and writes the atomic configuration as XML. Data sources are read before atomic paradigms,
 * so a paradigm without a data source can get one defined in the same element, and log ids can be
 * remapped while reading. Writes go through the inherited config: saving or deleting a paradigm
 * rewrites the whole descriptor file, data sources first and then paradigms, the order the reader
 * expects. New objects get ids from generateId, which are numeric when an atomic file is used.
 */
package zalmerio.logic.atomic.admin.xml;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;

/**
 * Reads the atomic configuration from XML: DataSource elements (a log of the site, or of another
 * node) and AtomicParadigm elements (the records of a data source, optionally through a filter),
 * found under the given element or in the atomic file (xmlFile attribute of the
 * AtomicConfiguration element, or the descriptor file given).
 */
public class XMLAtomicConfigurationBuilder extends AtomicConfigurationBuilder {

	protected org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(getClass());

	public static final String XML_FILE_ATT = "xmlFile";
	public static final String DATA_SOURCE_ELE = "DataSource";
	public static final String ATOMIC_PARADIGM_ELE = "AtomicParadigm";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESCRIPTION_ATT = "description";
	public static final String CLASS_ATT = "class";
	public static final String DATA_SOURCE_ID_ATT = "dataSourceId";
	public static final String FILTER_ID_ATT = "filterId";
	public static final String LBM_ID_ATT = "lbmId";
	public static final String NODE_ID_ATT = "nodeId";
	public static final String SYSTEM_STATE_ATT = "systemState";
	public static final String STATE_ATT = "state";

	/**
	 * A relative path is resolved against ZALMERIO_ROOT_PATH.
	 */
	protected String descriptorFile;

	public XMLAtomicConfigurationBuilder() {
	}

	public XMLAtomicConfigurationBuilder(String descriptorFile) {
		this.descriptorFile = descriptorFile;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String file = elem.getAttribute(XML_FILE_ATT);
		// A missing or blank xmlFile keeps the file given to the constructor.
		if (file != null && file.trim().length() > 0) {
			descriptorFile = file.trim();
		}
	}

	protected File getDescriptorFile() {
		if (descriptorFile == null) {
			return null;
		}
		File f = new File(descriptorFile);
		// The root path and a relative name are joined by plain string concatenation; for example,
		// "atomic.xml" becomes ZALMERIO_ROOT_PATH followed directly by "atomic.xml".
		return f.isAbsolute() ? f : new File(Configuration.ZALMERIO_ROOT_PATH + descriptorFile);
	}

	/**
	 * The configuration read from the descriptor file, with the builder handlers of the
	 * configuration element.
	 */
	public AtomicConfigurationManager createAtomicConfiguration() {
		AtomicConfigurationManager manager = new AtomicConfigurationManager();
		File f = getDescriptorFile();
		// A missing or unparsable file gives an empty manager, but the builder handlers are still
		// attached.
		if (f != null && f.exists()) {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc != null) {
				createAtomicConfiguration(manager, doc.getDocumentElement(), null);
			}
		}
		manager.setBuilderHandlers(createBuilderHandlers());
		return manager;
	}

	public AtomicConfigurationManager createAtomicConfiguration(Element elem, HashMap logIdsMapping) {
		AtomicConfigurationManager manager = new AtomicConfigurationManager();
		createAtomicConfiguration(manager, elem, logIdsMapping);
		return manager;
	}

	/**
	 * Adds the data sources and atomic paradigms found under the element to the manager.
	 *
	 * @param logIdsMapping old log id to new log id, applied to the logs named; may be null
	 */
	public void createAtomicConfiguration(AtomicConfigurationManager manager, Element elem, HashMap logIdsMapping) {
		// A null manager or element does nothing.
		if (manager == null || elem == null) {
			return;
		}
		List list = XMLUtil.getElementsByTagName(elem, DATA_SOURCE_ELE);
		// The element itself is put first when it is a DataSource, so a single DataSource element
		// can be passed in on its own.
		if (DATA_SOURCE_ELE.equals(elem.getTagName())) {
			list.add(0, elem);
		}
		for (int i = 0; i < list.size(); i++) {
			XplgDataSource ds = createDataSource((Element) list.get(i), logIdsMapping);
			if (ds != null) {
				// Data sources are keyed by id, so a later element with the same id replaces an
				// earlier one.
				manager.getDataSourcesMap().put(ds.getId(), ds);
			}
		}
		list = XMLUtil.getElementsByTagName(elem, ATOMIC_PARADIGM_ELE);
		if (ATOMIC_PARADIGM_ELE.equals(elem.getTagName())) {
			list.add(0, elem);
		}
		for (int i = 0; i < list.size(); i++) {
			AtomicModelParadigm paradigm = createAtomic((Element) list.get(i), logIdsMapping);
			if (paradigm != null) {
				if (paradigm instanceof ZalmeRioAtomicParadigm) {
					ZalmeRioAtomicParadigm xap = (ZalmeRioAtomicParadigm) paradigm;
					// A data source already set on the paradigm is kept; otherwise it is looked up
					// in the manager by the paradigm's data source id.
					if (xap.getDateSource() == null) {
						xap.setDateSource(manager.getDataSourceById(xap.getDataSourceId()));
					}
				}
				manager.setPardigm(paradigm);
			}
		}
	}

	/**
	 * Example: with the mapping 5 to 12, "5" becomes "12" and "7" stays "7"; a null map or a null
	 * id returns the id unchanged.
	 */
	protected String mapId(String id, HashMap logIdsMapping) {
		if (logIdsMapping != null && id != null && logIdsMapping.get(id) != null) {
			return (String) logIdsMapping.get(id);
		}
		return id;
	}

	protected XplgDataSource createDataSource(Element e, HashMap logIdsMapping) {
		String id = e.getAttribute(ID_ATT);
		// Attributes absent from the element read as "", so a DataSource without an id is skipped.
		if (id.length() == 0) {
			return null;
		}
		XplgDataSource ds = new XplgDataSource();
		ds.setId(id);
		ds.setName(XMLUtil.getAttribute(e, NAME_ATT, id));
		ds.setDescription(XMLUtil.getAttribute(e, DESCRIPTION_ATT, ""));
		// The log id defaults to the data source id, and the mapping applies to it in both cases.
		ds.setLbmId(mapId(XMLUtil.getAttribute(e, LBM_ID_ATT, id), logIdsMapping));
		String filterId = e.getAttribute(FILTER_ID_ATT);
		if (filterId.length() > 0) {
			ds.setFilterId(filterId);
		}
		String nodeId = e.getAttribute(NODE_ID_ATT);
		if (nodeId.length() > 0) {
			ds.setNodeId(nodeId);
		}
		// A configured data source is read unless it was stopped.
		ds.setState((short) XMLUtil.getAttribute(e, STATE_ATT, XplgDataSource.RUN_STATE));
		return ds;
	}

	protected AtomicModelParadigm createAtomic(Element e, HashMap logIdsMapping) {
		String id = e.getAttribute(ID_ATT);
		if (id.length() == 0) {
			return null;
		}
		// The class attribute may name a subclass; any class that is not a ZalmeRioAtomicParadigm
		// is logged and skipped.
		String className = XMLUtil.getAttribute(e, CLASS_ATT, ZalmeRioAtomicParadigm.class.getName());
		Object obj = ClassResourceManager.createObject(className);
		if (!(obj instanceof ZalmeRioAtomicParadigm)) {
			log.error("Failed to create atomic paradigm " + className);
			return null;
		}
		ZalmeRioAtomicParadigm paradigm = (ZalmeRioAtomicParadigm) obj;
		paradigm.setId(id);
		paradigm.setName(XMLUtil.getAttribute(e, NAME_ATT, id));
		paradigm.setDescription(XMLUtil.getAttribute(e, DESCRIPTION_ATT, ""));
		// A missing dataSourceId reads as "" and is stored as that empty id.
		paradigm.setDataSourceId(mapId(e.getAttribute(DATA_SOURCE_ID_ATT), logIdsMapping));
		String filterId = e.getAttribute(FILTER_ID_ATT);
		if (filterId.length() > 0) {
			paradigm.setFilterCollectionId(filterId);
		}
		// The system state defaults to 0 when the attribute is absent.
		paradigm.setSystemState(XMLUtil.getAttribute(e, SYSTEM_STATE_ATT, 0));
		return paradigm;
	}

	/**
	 * A paradigm without an id gets a new one. The paradigms of a transaction are written with
	 * its file, and with their data sources to the atomic file when there is one.
	 */
	public void saveAtomic(AtomicModelParadigm atomic) {
		// Without a config, only the id is assigned and nothing is written.
		if (atomic.getId() == null || atomic.getId().length() == 0) {
			atomic.setId(generateId("atomic"));
		}
		if (config != null) {
			config.setPardigm(atomic);
			saveDescriptorFile();
		}
	}

	public void deleteAtomic(String atomicId) {
		if (config != null) {
			config.removePardigm(atomicId);
			saveDescriptorFile();
		}
	}

	protected void saveDescriptorFile() {
		// Without a descriptor file nothing is written; both callers run this only after checking
		// that config is set.
		File f = getDescriptorFile();
		if (f == null) {
			return;
		}
		// The whole file is rebuilt from config each time, so any content not held by the manager
		// is replaced.
		Document doc = XMLUtil.buildXml();
		Element root = doc.createElement("AtomicConfiguration");
		doc.appendChild(root);
		XplgDataSource[] ds = config.getDataSources();
		for (int i = 0; i < ds.length; i++) {
			root.appendChild((Element) getDataSourceDescriptor(doc, ds[i]));
		}
		AtomicModelParadigm[] paradigms = config.getParadigms();
		for (int i = 0; i < paradigms.length; i++) {
			root.appendChild((Element) getAtomicDescriptor(doc, paradigms[i]));
		}
		XMLUtil.saveXml(doc, f);
	}

	/**
	 * The manager drops the data source itself.
	 */
	public void deleteDataSource(String dataSourceId) {
	}

	/**
	 * A data source without an id gets a new one; the manager keeps it. The data sources of a
	 * transaction are written with its file.
	 */
	public void saveDataSource(XplgDataSource dataSource) {
		// The id is set on the object only; nothing is written here.
		if (dataSource.getId() == null || dataSource.getId().length() == 0) {
			dataSource.setId(generateId("dataSource"));
		}
	}

	public Object getAtomicDescriptor(Document doc, AtomicModelParadigm atomic) {
		Element e = doc.createElement(ATOMIC_PARADIGM_ELE);
		e.setAttribute(CLASS_ATT, atomic.getClass().getName());
		e.setAttribute(ID_ATT, atomic.getId());
		if (atomic.getName() != null) {
			e.setAttribute(NAME_ATT, atomic.getName());
		}
		if (atomic.getDescription() != null) {
			e.setAttribute(DESCRIPTION_ATT, atomic.getDescription());
		}
		if (atomic.getDataSourceId() != null) {
			e.setAttribute(DATA_SOURCE_ID_ATT, atomic.getDataSourceId());
		}
		// Only a ZalmeRioAtomicParadigm carries a filter id.
		if (atomic instanceof ZalmeRioAtomicParadigm && ((ZalmeRioAtomicParadigm) atomic).getFilterCollectionId() != null) {
			e.setAttribute(FILTER_ID_ATT, ((ZalmeRioAtomicParadigm) atomic).getFilterCollectionId());
		}
		// The system state is always written, so it reads back exactly.
		e.setAttribute(SYSTEM_STATE_ATT, String.valueOf(atomic.getSystemState()));
		return e;
	}

	public AtomicModelParadigm createAtomicFromDescriptor(Object descriptor) {
		// No log id mapping is applied when reading a single descriptor.
		return descriptor instanceof Element ? createAtomic((Element) descriptor, null) : null;
	}

	public Object getDataSourceDescriptor(Document doc, XplgDataSource ds) {
		Element e = doc.createElement(DATA_SOURCE_ELE);
		e.setAttribute(ID_ATT, ds.getId());
		if (ds.getName() != null) {
			e.setAttribute(NAME_ATT, ds.getName());
		}
		if (ds.getDescription() != null) {
			e.setAttribute(DESCRIPTION_ATT, ds.getDescription());
		}
		if (ds.getLbmId() != null) {
			e.setAttribute(LBM_ID_ATT, ds.getLbmId());
		}
		if (ds.getFilterId() != null) {
			e.setAttribute(FILTER_ID_ATT, ds.getFilterId());
		}
		if (ds.getNodeId() != null) {
			e.setAttribute(NODE_ID_ATT, ds.getNodeId());
		}
		// RUN_STATE and NO_INIT_STATE are left out. On reading, a missing state becomes RUN_STATE,
		// so NO_INIT_STATE comes back as RUN_STATE.
		if (ds.getState() != XplgDataSource.RUN_STATE && ds.getState() != XplgDataSource.NO_INIT_STATE) {
			e.setAttribute(STATE_ATT, String.valueOf(ds.getState()));
		}
		return e;
	}

	public XplgDataSource createDataSourceFromDescriptor(Object descriptor) {
		return descriptor instanceof Element ? createDataSource((Element) descriptor, null) : null;
	}

	public boolean reset() {
		// Only the config is dropped; the descriptor file path stays.
		config = null;
		return true;
	}

	/**
	 * Shared by all instances, and only ever raised.
	 */
	protected static long idCounter = 0;

	/**
	 * With an atomic file (as the database brain, which stores the ids as numbers, is configured),
	 * a number past every numeric id of its atomic paradigms and data sources.
	 */
	protected synchronized String generateId(String prefix) {
		if (descriptorFile == null) {
			// Example: with no file and the counter at 2, generateId("atomic") gives "atomic_",
			// then the current milliseconds, then "_3".
			return prefix + "_" + System.currentTimeMillis() + "_" + (++idCounter);
		}
		if (config != null) {
			// Example: paradigm ids "4" and "9" and data source id "ds_a" raise the counter to at
			// least 9, so the result is "10". A counter already past them continues from its own
			// value.
			AtomicModelParadigm[] paradigms = config.getParadigms();
			for (int i = 0; i < paradigms.length; i++) {
				idCounter = Math.max(idCounter, numericId(paradigms[i].getId()));
			}
			XplgDataSource[] ds = config.getDataSources();
			for (int i = 0; i < ds.length; i++) {
				idCounter = Math.max(idCounter, numericId(ds[i].getId()));
			}
		}
		return String.valueOf(++idCounter);
	}

	protected static long numericId(String id) {
		try {
			// Non-numeric ids and null both count as 0, because Long.parseLong throws
			// NumberFormatException for null.
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
