package zalmerio.eye.meta;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationImageManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.logic.LogicMetaDataManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * Manages the meta data objects in this site
 */
public class MetaDataManager
{
	// meta data conf dir
	public final static String META_DATA_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/";

	// meta data manager configuration file
	public final static String META_DATA_MANAGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/metaDataManager.xml";

	public final static String META_DATA_MANAGER_TAG = "MetaDataManager";

	public final static String ROOT_META_DATA = "rootMetaData";

	public final static String MODULE_TYPE = "Module";
	public final static String LOG_TYPE = "Log";
	public final static String VERIFIER_TYPE = "Verifier";
	public final static String REPORT_TYPE = "Report";
	public final static String WORKSPACE_TYPE = "Workspace";
	public final static String PROJECT_TYPE = "Project";
    public final static String TRANSACTION_TYPE = "Transaction";


	// if to check if properties changed for every get operation
	public final static boolean CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"metadataManager.checkForChanged", false);

	// show ID field in UI
	public final static boolean SHOW_ID_FIELD = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"ui.metadata.showIdField", false);;

	static Logger log = Logger.getLogger(MetaDataManager.class);

	// comparator for sorting meta datas
	public final static Comparator metaDataComp = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			// A null argument sorts first. Names are compared in lower case, so 'alpha' sorts
			// before 'Beta'. Both names must be non-null.
			if (o1 == null) return -1;
			if (o2 == null) return 1;

			MetaData md1 = (MetaData) o1;
			MetaData md2 = (MetaData) o2;
			return md1.getName().toLowerCase().compareTo(md2.getName().toLowerCase());
		}

	};

	// meta data manager instances by object type
	protected static final HashMap mdManagerClasses = new HashMap();
	
	/**
	 * Key of the logic manager in the static mdManagerClasses map, which every instance shares.
	 */
	public final static String LOGIC_TYPE = "logic";

	// current repository builder
	protected MetaDataRepositoryBuilder repBuilder;

	// holds a set of object codes (type-id) for each meta data
	// keys by meta data id
	protected HashMap metaDataToXplgObjects;

	// holds a set of meta data ids for each object
	// keys by object code (type-id)
	protected HashMap xplgObjectToMetaData;
	
	// Holds a set of children objects of each meta-data by id
	protected HashMap metaDataObjectsChildrens;

	// system related meta datas by meta data id
	protected HashMap systemMetaDatas;

	// user meta datas by meta data id
	protected HashMap userMetaDatas;

	// holds the type of each meta data id
	// the value is boolean origin TRUE/FALSE = defined in the system/defined by the user
	protected HashMap metaDataToType;

	// holds the default permissions for meta data
	protected ModuleMemberPermissions defPermissions;

	// global lock for synchronization
	protected static final Object globalLock = new Object();

	public MetaDataManager()
	{
		// init runs first so the builder exists, and all maps are allocated before the repository
		// is loaded. If the configuration names no builder, repBuilder stays null and nothing is
		// loaded.
		init();

		xplgObjectToMetaData = new HashMap();

		metaDataToXplgObjects = new HashMap();

		systemMetaDatas = new HashMap();

		userMetaDatas = new HashMap();

		metaDataToType = new HashMap();
		
		metaDataObjectsChildrens = new HashMap();

		// load meta data repository
        if (repBuilder != null) repBuilder.loadMetaDataRepository();
	}

	/**
	 * Loads the manager configuration from the meta data manager file
	 */
	private void init()
	{
		File file = new File(META_DATA_MANAGER_FILE);

		try
		{
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());

			NodeList nl = doc.getElementsByTagName(META_DATA_MANAGER_TAG);

			Element elem = (Element) nl.item(0);

			if (elem != null)
			{
				setConfiguration(elem);
			}
		}catch (Exception e)
		{
			// A missing or unparsable file is only logged, and construction continues.
			log.error("failed to load meta data mapping from file " + file.getName());
		}
	}

	public MetaData[] getAllSystemMetaDatas()
	{
		return getAllSystemMetaDatas(null);
	}
	/**
	 * 
	 * @return - all system meta datas
	 */
	public MetaData[] getAllSystemMetaDatas(UserContext userContext)
	{
		// check first for updated
		if (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
		{
			// The repository is re-read only in a cluster, and only if the flag read once at class
			// load is set.
			repBuilder.checkForChanged();
		}
		
		Iterator it = systemMetaDatas.keySet().iterator();

		String id = null;

		MetaData metaData = null;

		List list = new LinkedList();

		while (it.hasNext())
		{
			id = (String) it.next();

			metaData = (MetaData) systemMetaDatas.get(id);

			// filter the transient meta data
			if (metaData != null && !metaData.isTransientMetaData() && (userContext == null || userContext.isMetaDataVisible(id)))
			{
				// A null user context disables the visibility filter. Transient meta datas are
				// never listed.
				list.add(metaData);
			}
		}

		Collections.sort(list, metaDataComp);

		return (MetaData[]) list.toArray(new MetaData[list.size()]);
	}

	/**
	 * Return all system meta datas that are not parents of the given meta data
	 * 
	 * @param mdId
	 * @return
	 */
	public MetaData[] getAllNonParentsSystemMetaDatas(String mdId, UserContext userContext)
	{
		MetaData[] mds = getAllSystemMetaDatas(userContext);

		if (mds == null) return mds;

		// The meta data itself and all of its ancestors, collected recursively as ids, are
		// excluded.
		HashSet parentsIds = getMetaDataParents(mdId, true, true, userContext);

		List list = new LinkedList();
		for (int i = 0; i < mds.length; i++)
		{
			if ((parentsIds == null || !parentsIds.contains(mds[i].getId())) && !mds[i].getId().equals(mdId))
			{
				list.add(mds[i]);
			}
		}

		return (MetaData[]) list.toArray(new MetaData[list.size()]);
	}

	/**
	 * Sets the configuration
	 * 
	 * @param elem
	 */
	public void setConfiguration(Element elem)
	{
		if (elem == null) return;

		Element e = XMLUtil.getFirstElementByTagName(elem, "MetaDataRepositoryBuilder");

		if (e != null)
		{
			Object obj = Configurator.createInstance(e);

			repBuilder = (MetaDataRepositoryBuilder) obj;
		}

		if (repBuilder != null)
		{
			repBuilder.setMetaDataMgr(this);
		}

		e = XMLUtil.getFirstElementByTagName(elem, "ModuleMemberPermissions");

		if (e != null)
		{
			defPermissions = new ModuleMemberPermissions();
			defPermissions.setConfiguration(e);
		}

	}

	/**
	 * Return an array of xplgObjects of a given metaData (mdId)
	 */
	public String[] getXplgObjectsByMetaData(String metaDataId, boolean checkForChanged)
	{
		// check first for updated
		if (checkForChanged && Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
		{
			repBuilder.checkForChanged();
		}

		HashSet set = (HashSet) metaDataToXplgObjects.get(metaDataId);

		// Null, not an empty array, when the meta data has no mapped objects.
		if (set == null) return null;

		return (String[]) set.toArray(new String[set.size()]);
	}

	/**
	 * Return all xplgObjects of the given meta data id
	 * 
	 * @param metaDataId
	 * @return
	 */
	public String[] getXplgObjectsByMetaData(String metaDataId)
	{
		return getXplgObjectsByMetaData(metaDataId, true);
	}

	/**
	 * Returns the xplgObject ids by a meta data and object type
	 * 
	 * @param metaDataId
	 * @param xplgObjectType
	 * @return
	 */
	public String[] getXplgObjectIdsByMetaDataAndType(String metaDataId, String xplgObjectType)
	{
		// check first for updated
		if (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
		{
			repBuilder.checkForChanged();
		}

		List list = new LinkedList();

		HashSet set = (HashSet) metaDataToXplgObjects.get(metaDataId);

		// Null when the meta data has no objects. An empty array when none has the requested type.
		if (set == null) return null;

		Iterator it = set.iterator();

		while (it.hasNext())
		{
			String xplgObj = (String) it.next();

			// The split is at the first '-', so the type may not contain '-' but the id may:
			// 'Log-a-b' yields id 'a-b'.
			int index = xplgObj.indexOf("-");

			if (index != -1 && index != xplgObj.length())
			{
				String type = xplgObj.substring(0, index);

				String id = xplgObj.substring(index + 1);

				if (type.equals(xplgObjectType))
				{
					list.add(id);
				}
			}
		}

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Return the merged meta data based on the meta datas for object type
	 * 
	 * @param type
	 * @param id
	 * @param system
	 * @param searchInAncestors
	 * @return
	 */
	public MetaData getMergedMetaDataByXplgObjectAndType(String type, String id, boolean system, boolean searchInAncestors)
	{
		HashSet set = getMetaDatasByXplgObjectAndType(type, id, system, searchInAncestors);

		if (set != null && !set.isEmpty())
		{
			MetaData result = mergeMetaDatas(set);

			return result;
		}

		return null;
	}

	/**
	 * Merges each meta data from start to end and returns it
	 * 
	 * @param mds
	 * @return
	 */
	public MetaData mergeMetaDatas(HashSet mds)
	{
		if (mds == null || mds.isEmpty()) return null;

		MetaData result = null;

		MetaData metaData = null;

		Iterator it = mds.iterator();

		while (it.hasNext())
		{
			metaData = (MetaData) it.next();

			// Later meta datas override earlier ones on equal property keys. HashSet order is
			// unspecified, so which value wins a conflicting key is not fixed.
			result = MetaDataManager.mergeMetaData(result, metaData);
		}

		return result;
	}

	/**
	 * Returns all meta datas of a given object type by origin
	 * 
	 * @param type
	 * @param id
	 * @param system
	 * @return
	 */
	public HashSet getMetaDatasByXplgObjectAndType(String type, String id, boolean system)
	{
		return getMetaDatasByXplgObjectAndType(type, id, system, true);
	}

	/**
	 * Returns all meta datas of a given object type by origin
	 * 
	 * @param type
	 * @param id
	 * @param system
	 * @return
	 */
	public HashSet getMetaDatasByXplgObjectAndType(String type, String id, boolean system, boolean searchInAncestors)
	{
		return getMetaDatasByXplgObjectAndType(type, id, system, searchInAncestors, false);
	}

	/**
	 * Returns all meta datas of a given object type by origin
	 * 
	 * @param type
	 * @param id
	 * @param system
	 * @return
	 */
	public HashSet getMetaDatasByXplgObjectAndType(String type, String id, boolean system, boolean searchInAncestors,
			boolean searchInDescendants)
	{
		HashSet mds = getMetaDatasByXplgObject(type, id, searchInAncestors, searchInDescendants);

		if (mds == null) return null;

		HashSet result = new HashSet();

		MetaData metaData = null;

		Iterator it = mds.iterator();

		while (it.hasNext())
		{
			metaData = (MetaData) it.next();

			// take the system meta data
			Boolean sys = (Boolean) metaDataToType.get(metaData.getId());

			// A single meta data without an origin entry makes the whole call return null rather
			// than skipping that one.
			if (sys == null) return null;

			// filter the meta datas by search type
			if (sys.booleanValue() == system)
			{
				// filter transient meta data
				if (!metaData.isTransientMetaData())
				{
					result.add(metaData);
				}
			}
		}

		return result;
	}

	/**
	 * For a given type (@see Verifier,Module,Lef,etc) and id it will find the metadata and return the list of ids of the
	 * metatdata
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	public String[] getMetaDataIdsByXplgObjectAndType(String type, String id)
	{
		String[] appIds = null;

		if (type == null || type.length() <= 0 || id == null || id.length() <= 0)
		{
			return appIds;
		}

		// Ancestors are included. A null or empty type or id returns null.
		HashSet apps = getMetaDatasByXplgObject(type, id, true);

		if (apps == null)
		{
			return appIds;
		}

		List list = new LinkedList();

		Iterator it = apps.iterator();

		MetaData md = null;

		while (it.hasNext())
		{
			md = (MetaData) it.next();
			if (md != null && md.getId() != null)
			{
				list.add(md.getId());
			}
		}

		appIds = (String[]) list.toArray(new String[list.size()]);

		return appIds;
	}

	/**
	 * Returns all meta datas of a given object type
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors)
	{
		return getMetaDatasByXplgObject(type, id, searchInAncestors, false);
	}

	/**
	 * Returns all meta datas of a given object type
	 * 
	 * @param type
	 * @param id
	 * @param searchInAncestors
	 *            - if to search the meta data in the father nodes
	 * @param searchInDescendants
	 *            - if to search the meta data in the descendants (childrens) nodes
	 * @return
	 */
	public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors, boolean searchInDescendants)
	{

		if (type == null || id == null) return null;

		boolean txExpoViewer = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValid();
		
		try
		{

			if (searchInAncestors || searchInDescendants)
			{
				if (type.equals(LOG_TYPE) || type.equals(MODULE_TYPE))
				{
					return SiteManagment.getInstance().getModuleMemberMetaData(id, searchInAncestors);
				}

				// Any type containing 'verifier' in any case matches here, not only VERIFIER_TYPE.
				if (type.toLowerCase().indexOf(VERIFIER_TYPE.toLowerCase()) != -1)
				{
					return SiteManagment.getInstance().getVerifierManager().getVerifierMetaData(id, searchInAncestors);
				}

				// These types are delegated only when the transaction view is valid. Otherwise
				// they fall through to the direct lookup below.
				if ((type.equals(WORKSPACE_TYPE) || type.equals("DataSession") || type
						.equals("TransactionParadigm")) &&txExpoViewer)
				{
				    // get the logic meta data manager
				    LogicMetaDataManager logicMetaDataMgr =  (LogicMetaDataManager)mdManagerClasses.get(LOGIC_TYPE);
				    // The logic manager is created by reflection on first use and cached in the
				    // static map shared by all instances. If creation yields null, null is stored
				    // and creation is tried again on the next call.
				    if (logicMetaDataMgr == null)
				    {
				    	mdManagerClasses.put(LOGIC_TYPE, ClassResourceManager.createObject("zalmerio.logic.util.LogicMetaDataManagerImpl"));
				    	logicMetaDataMgr =  (LogicMetaDataManager)mdManagerClasses.get(LOGIC_TYPE);
				    }
				     
					if (logicMetaDataMgr != null) return logicMetaDataMgr.getMetaDatasByXplgObject(type, id, searchInAncestors, searchInDescendants);

					return null;
				}

				if (type.equals("MetaData"))
				{
					// When only descendants are requested, searchInAncestors is false and just the
					// direct parents are returned.
					return getMetaDataParents(id, searchInAncestors);
				}

				return getMetaDatasByXplgObject(type, id);

			} else
			{
				// Without either search flag, every type, modules and logs included, gets only its
				// own direct mapping.
				return getMetaDatasByXplgObject(type, id);
			}

		}catch (Exception e)
		{
			// A failure is logged and reported as null, the same as no mapping.
			log.error("Failed to get meta data for " + type + " " + id, e);
		}

		return null;
	}

	/**
	 * Returns all the parents of the given meta data id
	 * 
	 * @param id
	 * @return - an hashset of meta datas
	 */
	public HashSet getMetaDataParents(String id, boolean searchInAncestors)
	{
		return getMetaDataParents(id, searchInAncestors, false, null);
	}

	/**
	 * Returns the code of all the parents of the given meta data id
	 * 
	 * @param id
	 * @return - an hashset of meta datas ids
	 */
	public HashSet getMetaDataParents(String id, boolean searchInAncestors, boolean onlyIds, UserContext userContext)
	{
		HashSet mds = null;

		HashSet mdIds = null;

		mds = new HashSet();

		mdIds = new HashSet();

		// run recursive and get all the meata data ancestors
		getMetaDataParents(id, mds, mdIds, searchInAncestors, userContext);

		if (onlyIds) return mdIds;

		return mds;
	}

	protected void getMetaDataParents(String id, HashSet set, HashSet ids, boolean recurse, UserContext userContext)
	{
		if (set == null) return;

		// The ids set doubles as the visited set: an id already in it is neither added nor
		// followed, which ends the recursion when meta datas are parents of each other. Parents
		// are the meta datas holding 'MetaData-<id>' as an object. A parent hidden by the user
		// context is skipped, together with every ancestor reachable only through it.
		if (ids == null) ids = new HashSet();

		/*
		 * 1. get MetaDatas for Metadata (add current mdId) 2. for each metadata found in (1) - 2.1 if not exist in mdIds add
		 */

		HashSet parents = getMetaDatasByXplgObject("MetaData", id);

		// check if no parents
		if (parents == null || parents.isEmpty()) return;

		Iterator it = parents.iterator();

		MetaData md = null;

		while (it.hasNext())
		{
			md = (MetaData) it.next();

			// filter the parents based on the user context
			if (!ids.contains(md.getId()) && (userContext == null || userContext.isMetaDataVisible(md.getId())))
			{
				set.add(md);

				ids.add(md.getId());

				// go to the parents of the parent
				if (recurse)
				{
					getMetaDataParents(md.getId(), set, ids, recurse, userContext);
				}
			}
		}
	}

	/**
	 * Returns the children of the given meta data id
	 * 
	 * @param id
	 * @return - an hashset of meta datas
	 */
	public HashSet getMetaDataChildren(String id)
	{
		HashSet mds = new HashSet();

		// A null id yields an empty set, not null.
		if (id == null) return mds;

		HashSet mdIds = new HashSet();

		// collect the direct meta data children
		getMetaDataChildren(id, mds, mdIds);

		return mds;
	}

	/**
	 * Returns the children of the given list of meta data ids
	 * 
	 * @param
	 * @return - an hashset of meta datas
	 */
	public HashSet getMetaDataChildren(HashSet ids)
	{
		return getMetaDataChildren(ids, false);
	}
	
	/**
	 * Returns the children of the given list of meta data ids
	 * 
	 * @param
	 * @return - an hashset of meta datas
	 */
	public HashSet getMetaDataChildren(HashSet ids, boolean idsOnly)
	{
		if (ids == null) return null;

		HashSet mds = new HashSet();

		// copy the ids set
		HashSet mdIds = new HashSet(ids);

		// The result holds the resolved input meta datas plus their direct children. mdIds starts
		// with all input ids, so a child that is also an input is not fetched again. With idsOnly,
		// input ids are returned even when they resolve to no meta data.
		Iterator it = ids.iterator();

		while (it.hasNext() )
		{
			String id = (String) it.next();

			MetaData md = getMetaData(id);

			if (md != null)
			{
	
				mds.add(md);
			
				//add the children and skip ids that were already collected
				getMetaDataChildren(id, mds, mdIds);
			}
		}

		if (idsOnly) return mdIds;
		
		return mds;
	}

	protected void getMetaDataChildren(String id, HashSet mds, HashSet mdIds)
	{

		if (id == null) return;

		// Only direct children are collected, and they are resolved among system meta datas only.
		String[] ids = getXplgObjectIdsByMetaDataAndType(id, "MetaData");

		if (ids == null) return;

		MetaData md = null;

		for (int i = 0; i < ids.length; i++)
		{
			// skip children that were already collected
			if (mdIds == null || !mdIds.contains(ids[i]))
			{
				md = getMetaData(ids[i]);

				if (md != null)
				{
					mds.add(md);
					mdIds.add(md.getId());
				}
			}
		}
	}

	/**
	 * Gets a list of metadatas ids and returns the parents of all the metadatas combined
	 * 
	 * @param mds
	 * @param recurse
	 * @param removeSelf
	 * @return HashSet of parents
	 */
	public HashSet getMetaDatasParents(HashSet mds, boolean recurse, boolean removeSelf, UserContext userContext)
	{
		if (mds == null) return null;

		// The result starts with the input meta datas, and their ids are pre-marked as visited, so
		// the walk never adds an input twice. removeSelf then drops the inputs by object equality.
		HashSet result = (HashSet) mds.clone();

		HashSet mdIds = new HashSet();

		MetaData md = null;

		Iterator it = result.iterator();
		while (it.hasNext())
		{
			md = (MetaData) it.next();
			mdIds.add(md.getId());
		}

		it = mds.iterator();

		while (it.hasNext())
		{
			md = (MetaData) it.next();

			getMetaDataParents(md.getId(), result, mdIds, recurse, userContext);
		}

		if (removeSelf)
		{
			it = mds.iterator();

			while (it.hasNext())
			{
				result.remove(it.next());
			}
		}

		return result;
	}

	/**
	 * Returns meta data ids from meta data objects
	 * 
	 * @param mdSet
	 * @return
	 */
	public static HashSet getMetaDataIdsFromMetaDatas(HashSet mdSet)
	{
		if (mdSet == null) return null;

		HashSet set = new HashSet();

		MetaData md = null;

		Iterator it = mdSet.iterator();

		while (it.hasNext())
		{
			md = (MetaData) it.next();

			if (md != null && md.getId() != null)
			{
				set.add(md.getId());
			}
		}

		return set;
	}

	public HashSet getMetaDatasByXplgObject(String type, String id)
	{
		if (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
		{
			repBuilder.checkForChanged();
		}

		// Object codes are type + '-' + id, e.g. 'Log' and '17' give 'Log-17'.
		String s = type + "-" + id;

		HashSet idsSet = (HashSet) xplgObjectToMetaData.get(s);

		HashSet result = null;

		MetaData md = null;

		if (idsSet == null) return result;

		result = new HashSet();

		String mdId = null;

		Boolean sys = null;

		Iterator it = idsSet.iterator();

		while (it.hasNext())
		{
			mdId = (String) it.next();

			// take the system meta data
			sys = (Boolean) metaDataToType.get(mdId);

			if (sys == null) continue;

			// Each id is looked up in the system or user map according to its recorded origin. Ids
			// without an origin, and transient meta datas, are left out. Returns null when the
			// object has no mapping, but may return an empty set.
			md = getMetaData(mdId, sys.booleanValue());

			if (md != null && !md.isTransientMetaData())
			{
				result.add(md);
			}
		}

		return result;
	}

	/**
	 * Returns the meta data by id
	 * 
	 * @param id
	 * @return - the meta data by id
	 */
	public MetaData getMetaData(String id)
	{
		// Only system meta datas are searched.
		return getMetaData(id, true);
	}

	/**
	 * Checks if a system meta data with the given name exists
	 * 
	 * @param name
	 * @return - true if found
	 */
	public boolean isExist(String name)
	{
		boolean result = false;

		Iterator it = systemMetaDatas.keySet().iterator();

		String id = null;

		MetaData metaData = null;

		while (it.hasNext())
		{
			id = (String) it.next();

			metaData = (MetaData) systemMetaDatas.get(id);

			// Names match exactly and case-sensitively, unlike the sorting comparator. Only
			// non-transient system meta datas count.
			if (metaData != null && !metaData.isTransientMetaData() && (metaData.getName().equals(name)) )
			{
				result = true;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Returns the meta data by name
	 * 
	 * @param name
	 * @return - the meta data by name
	 */
	public MetaData getMetaDataByName(String name)
	{
		Iterator it = systemMetaDatas.keySet().iterator();

		String id = null;

		MetaData metaData = null;

		while (it.hasNext())
		{
			id = (String) it.next();

			metaData = (MetaData) systemMetaDatas.get(id);

			// Same matching rule as isExist. If names repeat, the first hit in hash order is
			// returned.
			if (metaData != null && !metaData.isTransientMetaData() && (metaData.getName().equals(name)) )
			{
				return metaData;
			}
		}

		return null;
	}

	/**
	 * @param system
	 *            - if system meta data
	 * @return - the meta data by id
	 */
	public MetaData getMetaData(String id, boolean system)
	{
		MetaData md = null;

		if (system)
		{
			md = (MetaData) systemMetaDatas.get(id);
		} else
		{
			md = (MetaData) userMetaDatas.get(id);
		}

		return md;
	}

	/**
	 * Gathers a query containing properties and operator (AND/OR) and compare it to all meta datas properties
	 * 
	 * @param query
	 * @param onlyIds
	 * @return a HashSet of meta data ids or meta data objects depends on the onlyIds value
	 */
	public HashSet getMetaDatasByQuery(MetaDataSearchQuery query, boolean onlyIds)
	{
		if (query == null) return null;

		Properties prop = query.getProperties();

		if (prop == null) return null;

		HashSet set = new HashSet();

		MetaData metaData = null;

		String metaDataId = null;

		Boolean sys = null;

		Iterator it = metaDataToType.keySet().iterator();

		while (it.hasNext())
		{
			metaDataId = (String) it.next();

			// take the system meta data
			sys = (Boolean) metaDataToType.get(metaDataId);

			if (sys == null) continue;

			metaData = getMetaData(metaDataId, sys.booleanValue());

			// check if meta data contains all or at least one of the
			// properties
			if (compareMetaDataPropsToQuery(metaData, query))
			{
				if (onlyIds)
				{
					set.add(metaData.getId());
				} else
				{
					set.add(metaData);
				}
			}
		}

		return set;
	}

	/**
	 * Compares the properties of the query to the meta data properties based on the operator
	 * 
	 * @param md
	 * @param query
	 * @return true if all/one of the properties matches or false otherwise
	 */
	private boolean compareMetaDataPropsToQuery(MetaData md, MetaDataSearchQuery query)
	{
		if (md == null || query == null || query.getProperties() == null) return false;

		Properties qProp = query.getProperties();

		int op = query.getOperator();

		// operator 1 means at least one property must match
		boolean atLeastOne = (op == 1);

		Properties mdProp = md.getProperties();

		Iterator it = query.getProperties().keySet().iterator();

		String key = null;

		String vQuery = null;

		String vMetaData = null;

		// The result is the outcome of the last key compared, so an empty query gives false for
		// both operators. Example: query {a=1, b=2} against {a=1, b=3} gives true with operator 1
		// and false with any other. A key missing from the meta data never matches, and query
		// values must be non-null.
		boolean matchFound = false;

		while (it.hasNext())
		{
			key = (String) it.next();

			vQuery = qProp.getProperty(key);

			vMetaData = mdProp.getProperty(key);

			// stop on the first match (at least one) or the first mismatch (all)
			matchFound = vQuery.equals(vMetaData);

			if (matchFound && atLeastOne) break;

			if (!matchFound && !atLeastOne) break;
		}

		return matchFound;
	}

	/**
	 * Loads the meta data of the given object from the repository
	 */

	public MetaData loadMetaData(Object object)
	{
		return repBuilder.loadMetaData(object);
	}

	/**
	 * Saves the current meta data
	 */
	public void saveMetaData(MetaData md)
	{
		saveMetaData(md, null);
	}

	/**
	 * Saves the current meta data for the user context (add to)
	 * 
	 * @param md
	 */
	public void saveMetaData(MetaData md, UserContext userContext)
	{
		if (md == null) return;

		// The meta data is recorded as a 'MetaData' object under every meta data in the user
		// context's include set, which makes those its parents. Each of them must exist as a
		// system meta data, and each is saved separately. A null context or include set adds no
		// parents.
		addXplgObjMetaData("MetaData", md.getId(), userContext, true,true);

		if (md.isSystemMetaData())
		{
			systemMetaDatas.put(md.getId(), md);
		} else
		{
			userMetaDatas.put(md.getId(), md);
		}

		metaDataToType.put(md.getId(), new Boolean(md.isSystemMetaData()));

		repBuilder.saveMetaData(md);
	}

	public void saveMetaDataRepository()
	{
		repBuilder.saveMetaDataRepository();
	}

	public void removeMetaData(String metaDataId, boolean systemMetaData, boolean removeAllMembers)
	{
		// The lock is static, so removals are serialized across all manager instances. Members are
		// deleted before this meta data's mapping is dropped. deleteMetadataMembers reads that
		// mapping, and each member deletion counts the meta datas that still claim the member.
		// Moving the removal above it would delete nothing.
		synchronized (globalLock)
		{
			//Deleting all children(members) of the deleted node
			if(removeAllMembers)
				deleteMetadataMembers(metaDataId);

			// check first for updated
			if (Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
			{
				repBuilder.checkForChanged();
			}

			metaDataToXplgObjects.remove(metaDataId);

			if (systemMetaData)
			{
				systemMetaDatas.remove(metaDataId);
			} else
			{
				userMetaDatas.remove(metaDataId);
			}

			metaDataToType.remove(metaDataId);

			removeMetaDataForXplgObject(metaDataId);

			repBuilder.deleteMetaData(metaDataId, systemMetaData);

			repBuilder.saveMetaDataRepository();

			// delete the alert
			DashboardAlertsManager.getInstance().removeVerifier("MetaData" + "-" + metaDataId);
		}
	}
	
	
	
	/**
	 * Delete all the children of the node specified
	 * 
	 * @param metaDataId
	 */
	private void deleteMetadataMembers(String metaDataId)
	{
		HashSet members = (HashSet) metaDataToXplgObjects.get(metaDataId);

		if (members != null)
		{
			Iterator membersIterator = members.iterator();

			ArrayList membersList = new ArrayList();

			String typeAndId = null;
			String type = null;
			String id = null;
			int seperatorIndex = -1;

			while (membersIterator.hasNext())
			{
				// The loop below runs over a snapshot of the member codes, not over the live set.
				membersList.add(membersIterator.next());
			}

			for (int i = 0; i < membersList.size(); i++)
			{
				//Member code has the following syntax= [type-id]
				typeAndId = (String) membersList.get(i);
				
				// Every code must contain a '-', otherwise substring(0, -1) throws. The split is
				// at the first '-', so 'Log-a-b' gives type 'Log' and id 'a-b'.
				seperatorIndex = typeAndId.indexOf("-");
				
				type = typeAndId.substring(0, seperatorIndex);

				id = typeAndId.substring(seperatorIndex + 1);
				
			
				if (type.equals(MODULE_TYPE) || type.equals(LOG_TYPE))
				{
					deleteModuleMember(type, id);
				}
				else
				{	
					deleteNonModuleMember(type,id);
				}
			}
		}

	}

	private void deleteModuleMember(String type, String id)
	{
		HashSet metaDatas = getMetaDatasByXplgObjectAndType(type, id, true, true);
		// The member is deleted only when exactly one system meta data, ancestors included, claims
		// it, so members shared with other meta datas survive. Any failure below is ignored.
		if (metaDatas == null || metaDatas.size() != 1) return;

		try
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();

			if (type.equals(MODULE_TYPE))
			{
				Module module = mgmt.getModuleFromId(id);

				if (module != null)
				{
					Module parent = mgmt.getParentModule(id);

					// A module or log without a parent module is left in place.
					if (parent != null)
					{
						admin.removeModule(module, parent);
					}
				}
			} else if (type.equals(LOG_TYPE))
			{
				LogBrowsingManager lbm = mgmt.getLogBrowserManager(id);

				if (lbm != null)
				{
					Module parent = mgmt.getParentModule(id);
					if (parent != null)
					{
						admin.removeLogBrowser(lbm, parent);
					}
				}
			}
		}catch (Exception e)
		{}
	}

	public void deleteNonModuleMember(String type, String id)
	{
		HashSet metaDatas = getMetaDatasByXplgObjectAndType(type, id, true, true);
		// Same rule as for module members: only a member claimed by exactly one system meta data
		// is deleted.
		if (metaDatas == null || metaDatas.size() != 1) return;

		try
		{
			SiteManagment mgmt = SiteManagment.getInstance();

			// Transaction paradigms, data sessions, workspaces and any unlisted type are kept. An
			// exception ends the call quietly.
			if (type.equals(VERIFIER_TYPE))
			{
				mgmt.getVerifierManager().removeVerifier(id);
			} else if (type.equals("Account"))
			{
				AddressBook.getInstance().removeAccount(id);
			} else if (type.equals(REPORT_TYPE))
			{
				ReportsManager.getInstance().removeReport(id);
			} else if (type.equals("Template"))
			{
				mgmt.getTemplateManager().removeUserTemplate(id);
			} else if (type.equals("Task"))
			{
				XpoTaskManager.getInstance().removeTask(id);
			} else if (type.equals("Scheduler"))
			{
				ZalmeRioScheduleFactory.getSchdulingManager().removeScheduleOp(id);
			} else if (type.equals("ConfigImage"))
			{
				ConfigurationImageManager.getInstance().removeConfigurationImage(id);
			} else if (type.equals("XplgNode"))
			{
				mgmt.getCloudMgr().removeXplgNode(id);
			} else if (type.equals("TransactionParadigm")
					|| type.equals("DataSession"))
			{
				// transaction paradigms and data sessions are not deleted
			} else if (type.equals(WORKSPACE_TYPE))
			{
				// workspaces are not deleted
			}

		}catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Deletes only the mapping for the meta data id
	 * 
	 * @param metaDataId
	 * @param systemMetaData
	 */
	public void clearMetaDataMapping(String metaDataId, boolean systemMetaData)
	{
		// Only mappings are cleared. The meta data object and its origin stay, and nothing is
		// saved.
		metaDataToXplgObjects.remove(metaDataId);
		
		// remove from children objects mapping (no save to file)
		removeMetaDataChildrenMap(metaDataId);

		// remove mapping from objects to meta data
		removeMetaDataForXplgObject(metaDataId);
	}

	private void removeMetaDataForXplgObject(String metaDataId)
	{
		// scan all meta datas and remove from the list
		Iterator it = xplgObjectToMetaData.keySet().iterator();

		HashSet set = null;

		String key = null;

		// Empty entries are only collected during the scan and removed after it. Removing keys
		// while iterating the key set would throw ConcurrentModificationException.
		ArrayList keysToRemove = new ArrayList();

		while (it.hasNext())
		{
			key = (String) it.next();

			set = (HashSet) xplgObjectToMetaData.get(key);

			if (set != null) set.remove(metaDataId);

			if (set != null && set.isEmpty())
			{
				keysToRemove.add(key);
			}
		}

		for (int i = 0; i < keysToRemove.size(); i++)
		{
			xplgObjectToMetaData.remove(keysToRemove.get(i));
		}
	}

	/**
	 * Adds the meta data id for object and save
	 * 
	 * @param type
	 * @param id
	 * @param metaDataId
	 * @param systemMetaData
	 */
	public void addXplgObjMetaData(String type, String id, String metaDataId, boolean systemMetaData)
	{
		addXplgObjMetaData(type, id, metaDataId, systemMetaData, true);
	}

	/**
	 * Adds the object to all meta datas in the user context
	 * 
	 * @param type
	 * @param id
	 * @param userContext
	 */
	public void addXplgObjMetaData(String type, String id, UserContext userContext, boolean systemMetaData, boolean save)
	{
		// Does nothing without an include set. With save on, the repository is written once per
		// included meta data.
		if (userContext == null || userContext.getIncludeSet() == null) return;

		String metaDataId = null;

		Iterator it = userContext.getIncludeSet().iterator();

		while (it.hasNext())
		{
			metaDataId = (String) it.next();

			addXplgObjMetaData(type, id, metaDataId, systemMetaData, save);
		}
	}

	/**
	 * Adds the meta data id for object and optionally save the mapping
	 * 
	 * @param type
	 * @param id
	 * @param metaDataId
	 * @param systemMetaData
	 */
	public void addXplgObjMetaData(String type, String id, String metaDataId, boolean systemMetaData, boolean save)
	{
		// The removal step below runs with saving and the change check off, so one call refreshes
		// at most once and writes the repository at most once.
		if (save && Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
		{
			repBuilder.checkForChanged();
		}

		// A null type, id or meta data id is ignored. So is a meta data id the builder does not
		// know for the given origin.
		if (type == null || id == null || metaDataId == null) return;

		// check if not a valid meta data id , ignore the object
		if (!repBuilder.metaDataExists(metaDataId, systemMetaData)) return;

		// remove first
		removeXplgObjectMetaData(type, id, metaDataId, systemMetaData, save, false);

		// add the object to the meta data mappings
		String s = type + "-" + id;

		// add to obj -> meta data
		HashSet set = (HashSet) xplgObjectToMetaData.get(s);

		// Both directions must stay in step: the object code goes into the object's set of meta
		// data ids and into the meta data's set of object codes.
		if (set == null)
		{
			set = new HashSet();

			xplgObjectToMetaData.put(s, set);
		}

		set.add(metaDataId);

		// add to meta data -> obj
		HashSet objSet = (HashSet) metaDataToXplgObjects.get(metaDataId);

		if (objSet == null)
		{
			objSet = new HashSet();

			metaDataToXplgObjects.put(metaDataId, objSet);
		}

		// add the object code to the set
		objSet.add(s);

		// save to repository
		if (save)
		{
			repBuilder.saveMetaDataRepository();
		}
	}

	/**
	 * Remove all meta data mapping for the given type
	 */
	public void removeXplgObjectMetaDataByType(String type, String id, boolean systemMetaData)
	{}

	public void removeXplgObjectMetaData(String type, String id, UserContext userContext, boolean systemMetaData)
	{
		Iterator it = null;

		String metaDataId = null;

		if (userContext == null || userContext.getIncludeSet() == null || userContext.getIncludeSet().isEmpty())
		{
			// An absent or empty include set means every meta data with a recorded origin. Each
			// removal saves the repository separately.
			it = metaDataToType.keySet().iterator();
		} else
		{
			it = userContext.getIncludeSet().iterator();
		}

		while (it.hasNext())
		{
			metaDataId = (String) it.next();

			removeXplgObjectMetaData(type, id, metaDataId, systemMetaData);
		}
	}
	
	
	public void removeXplgObjectMetaData(String type, String id, String metaDataId, boolean systemMetaData)
	{
		removeXplgObjectMetaData(type, id, metaDataId, systemMetaData, true, true);
	}

	public void removeXplgObjectMetaData(String type, String id, String metaDataId, boolean systemMetaData, boolean save, boolean checkForChange)
	{
		if (checkForChange && Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED)
		{
			repBuilder.checkForChanged();
		}

		if (type == null || id == null || metaDataId == null) return;

		String s = type + "-" + id;

		HashSet set = (HashSet) xplgObjectToMetaData.get(s);

		// get the object id list from meta data id list
		if (set != null)
		{
			String mdId = null;

			Boolean sys = null;

			Iterator it = set.iterator();

			while (it.hasNext())
			{
				mdId = (String) it.next();

				// take the system meta data
				sys = (Boolean) metaDataToType.get(mdId);

				if (sys == null) continue;

				// The object-to-meta-data side is removed only when the origin matches. The
				// reverse side below is removed whatever the origin.
				if (mdId.equals(metaDataId) && sys.booleanValue() == systemMetaData)
				{
					set.remove(mdId);

					// The break must stay: continuing the iterator after removing from its set
					// would throw ConcurrentModificationException.
					break;
				}
			}
		}

		if (set != null && set.isEmpty())
		{
			set = null;

			xplgObjectToMetaData.remove(s);
		}

		// set mapping from meta data -> object code
		set = (HashSet) metaDataToXplgObjects.get(metaDataId);

		if (set != null)
		{
			set.remove(type + "-" + id);
		}

		if (save)
		{
			repBuilder.saveMetaDataRepository();
		}
	}

	/**
	 * Merge meta data objects into a single meta data object
	 * 
	 * @param meta1
	 * @param meta2
	 * @return
	 */
	public static MetaData mergeMetaData(MetaData meta1, MetaData meta2)
	{
		MetaData result = null;

		try
		{
			if (meta1 == null && meta2 == null)
			{
				return null;
			} else if (meta1 == null)
			{
				result = (MetaData) meta2.clone();
			} else if (meta2 == null)
			{
				result = (MetaData) meta1.clone();
			} else
			{
				// The result starts as a clone of meta1, and meta2's properties override it key by
				// key. Example: {a=1, b=2} merged with {b=5, c=3} gives {a=1, b=5, c=3}.
				result = (MetaData) meta1.clone();

				// merge properties
				Properties props = result.getProperties();

				Properties prop2 = meta2.getProperties();

				Map.Entry entry = null;

				String key = null;

				String value = null;

				Iterator it = prop2.entrySet().iterator();
				while (it.hasNext())
				{
					entry = (Map.Entry) it.next();

					key = (String) entry.getKey();

					value = (String) entry.getValue();

					// put it will overwrite properties with same key
					props.put(key, value);
				}

				// update the properties
				result.setProperties(props);

				// merge permissions
				ModuleMemberPermissions perms1 = result.getPermissions();

				ModuleMemberPermissions perms2 = meta2.getPermissions();

				ModuleMemberPermissions perms = ModuleMemberPermissions.mergePermissions(perms1, perms2);

				result.setPermissions(perms);
			}
		}catch (Exception e)
		{
			// On failure the error is logged and result is returned as it stands: null, or a clone
			// not fully merged.
			log.error("failed to merge meta datas", e);
		}

		return result;
	}

	/**
	 * Return the default permissions for meta data
	 * 
	 * @return
	 */
	public ModuleMemberPermissions getDefaultPermissions()
	{
		// The configured permissions are returned as a shared instance. The fallback is a new
		// object on every call.
		if (defPermissions != null) return defPermissions;

		// by default allow edit only to the administrators
		ModuleMemberPermissions permissions = new ModuleMemberPermissions();

		String[] editNames = new String[]{"All", "administrators"};

		permissions.setEditMembers(Arrays.asList(editNames));

		return permissions;
	}

	/**
	 * Return the modules and logs that are not associated to any meta data
	 * 
	 * @param modules
	 *            - modules filled that are not associated to any meta data
	 * @param logs
	 *            - logs filled that are not associated to any meta data
	 */
	public void getNonAssociatedModuleMembers(UserContext userContext, HashMap modules, HashMap logs, boolean recurse)
	{
		SiteManagment mgmt = SiteManagment.getInstance();

		Module[] rootModules = mgmt.getRoots();

		Module mod = null;
		for (int i = 0; i < rootModules.length; i++)
		{
			try
			{
				// The walk runs on a clone of each root. The root is also passed as the root
				// argument, so its members are visited even when recurse is off.
				mod = (Module) rootModules[i].clone();

			}catch (CloneNotSupportedException e)
			{
				log.error("Failed to clone root module", e);

			}
			try
			{
				updateModuleMember(userContext, mod, modules, logs, recurse, mod);
			}catch (Exception e)
			{
				log.error("Failed to update module " + mod, e);
			}
		}
	}

	/**
	 * Collects the module member and its children that are not associated to any meta data
	 * 
	 * @param member
	 * @param modules
	 * @param logs
	 * @return true if the member was added
	 */
	public boolean updateModuleMember(UserContext userContext, ModuleMember member, HashMap modules, HashMap logs, boolean recurse, Module root)
			throws Exception
	{
		SiteManagment mgmt = SiteManagment.getInstance();

		if (member == null) return false;

		HashSet rootIds = mgmt.getRootsIds();

		if (member.getType().equals(MODULE_TYPE))
		{
			HashSet set = getMetaDatasByXplgObject(MODULE_TYPE, member.getId());

			// A module mapped directly to any meta data is excluded together with its whole
			// subtree, which is not visited.
			if (set != null && !set.isEmpty()) return false;

			if (recurse || member.getId().equals(root.getId()))
			{
				Module mod = mgmt.getModuleFromId(member.getId());

				List members = new LinkedList(mod.getModuleMembers(userContext));

				ModuleMember mm = null;

				boolean added = false;

				// Members are visited last to first, on a copy of the member list.
				for (int i = members.size() - 1; i >= 0; i--)
				{
					mm = (ModuleMember) members.get(i);

					if (updateModuleMember(userContext, mm, modules, logs, recurse, root))
					{
						added = true;
					}
				}

				// if one of thr children was added add the current
				if (added )
				{
					// A module is added only when some member below it was added, and root modules
					// are never added. Example: root R holds module M, which holds unmapped log L.
					// L goes into logs, M into modules, and R into neither.
					if (rootIds != null && !rootIds.contains(member.getId()))
					{
						modules.put(member.getId(), member.getId());
						return true;
					}
				}
			} else
			{
				// Without recurse, a module below the root is added as a whole without looking
				// inside it.
				modules.put(member.getId(), member.getId());
				return true;
			}

			return false;
		} else
		{
			// Any type other than MODULE_TYPE is treated as a log.
			HashSet set = getMetaDatasByXplgObject(LOG_TYPE, member.getId());

			if (set != null && !set.isEmpty()) return false;

			logs.put(member.getId(), member.getId());

			return true;
		}

	}

	/**
	 * Last update the configuration has been loaded
	 * 
	 * @return
	 */
	public long lastUpdate()
	{
		// -1 means no builder is configured.
		if (repBuilder != null) return repBuilder.lastUpdate();

		// not update yet
		return -1;
	}

	public boolean containsObject(String mdId, String type, String id)
	{
		// False when the meta data has no mapped objects or none of the given type.
		String[] ids = getXplgObjectIdsByMetaDataAndType(mdId, type);

		if (ids == null) return false;

		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i].equals(id)) return true;
		}

		return false;
	}

	/**
	 * Checks the repository for changes
	 * 
	 * @return
	 */
	public boolean checkForUpdate()
	{
		// Always true, whether or not anything changed.
		repBuilder.checkForChanged();
		return true;
	}

	public HashMap getMetaDataObjectsChildrens()
	{
		// The live map is returned, so changes made by callers affect this manager.
		return metaDataObjectsChildrens;
	}

	public void setMetaDataObjectsChildrens(String mdId, String key, String value)
	{
		HashMap childsPerMdMap = (HashMap) metaDataObjectsChildrens.get(mdId);
		
		if (childsPerMdMap == null)
		{
			// The per-meta-data map is created on first use. An existing key is overwritten.
			childsPerMdMap = new HashMap();
			metaDataObjectsChildrens.put(mdId, childsPerMdMap);
		}
			
		childsPerMdMap.put(key, value);
	}
	
	public HashMap getMetaDataChildrenMap(String mdId)
	{
		return (HashMap) metaDataObjectsChildrens.get(mdId);
	}
	
	public void removeMetaDataChildrenMap(String mdId)
	{
		if (mdId == null)
		{
			return;
		}
		
		metaDataObjectsChildrens.remove(mdId);
	}

}
