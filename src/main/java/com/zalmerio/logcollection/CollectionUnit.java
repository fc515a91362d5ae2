/*
 * Models one log-collection unit: its identity (id, name, description, parent and child unit ids,
 * external key) plus an optional collection handler, storage handler and scheduled operation, all
 * read from and written back to a CollectionUnit XML element. setConfiguration fills the unit; for
 * each nested handler element it reuses a handler already known to LogCollectionManager by id, and
 * otherwise builds a new one from the element. init prepares the storage handler before the
 * collection handler. start runs the collection handler while a system-process entry describes it,
 * and stop, stopAll and dispose pass through to the collection handler. update forwards admin
 * requests to the syslog manager and then to the collection handler.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.CollectionInfo;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.storage.StorageHandler;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class CollectionUnit implements ZalmeRioSystemProcess {

	/**
	 * Tag and attribute names shared by setConfiguration and getConfiguration, so an element
	 * written by one reads back into the same fields through the other.
	 */
	public static final String COLLECTION_UNIT_TAG = "CollectionUnit";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String PARENT_ID_ATT = "parentId";
	public static final String CHILDREN_IDS_ATT = "childrenIds";
	public static final String EXT_KEY_ATT = "extKey";
	
	protected static final Logger log = Logger.getLogger(CollectionUnit.class);
	
	protected String id;
	protected String name;
	protected String desc;
	protected CollectionHandler collectionHandler;
	protected StorageHandler storageHandler;
	protected CollectionInfo collectionInfo; 
	protected String parentId;
	/**
	 * Raw list of child unit ids; it stays null until addChildId first runs or setChildrenIds
	 * supplies a list.
	 */
	protected List  childrenIds;
	protected String extKey;
	/**
	 * Built only when the configuration holds a ScheduleOp element, and always marked external
	 * there.
	 */
	protected XpoScheduledOperation schedOp; 	
	
	/**
	 * Entry registered with the system manager by addProcessInfo; removeProcessInfo unregisters it
	 * but does not reset the field to null.
	 */
	protected ZalmeRioSystemProcessInfo processInfo = null;
	
	
	/**
	 * Each step is skipped when that handler is null.
	 */
	public void init() {
		if (storageHandler != null) {
			storageHandler.init();
		}
		if (collectionHandler != null) {
			collectionHandler.init();
		}
	}

	/**
	 * With no collection handler the call does nothing but write a debug log line.
	 */
	public void start() {		
		if (collectionHandler != null) {
			// a handler that is already registered with the collector is running - do not start it twice
			if (LogCollectionManager.getInstance().getCollector().isRegistered(collectionHandler.getId())) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
						"log collection", "LOG_COLLECTION", getName()+" ("+getId()+") is already being collected - returning - ["+toString()+"]");
				return;
			}
			// addProcessInfo and start both sit inside the try, so the process entry is removed in
			// finally whether they return or throw; any Throwable is logged and not rethrown, so
			// callers never see a start failure.
			try {
				addProcessInfo(SystemUserConext.getSystemUserContext(),null,"Running log collection");			
				collectionHandler.start();			
			} 
			catch(Throwable t) {
				log.error("Failed to start collection handler "+collectionHandler.getName()+"["+collectionHandler.getId()+"]", t);
			}
			finally {
				removeProcessInfo();
			}
		} 
		else {
			if (log.isDebugEnabled()) {
				log.debug("Cannot start collector "+getId()+" - no collection handler available");
			}
		}
		
	}

	public void stop() {
		if (collectionHandler != null) {
			collectionHandler.stop();
		}
	}
	
	public void stopAll() {
		if (collectionHandler != null) {
			collectionHandler.stopAll();
		}
	}
	

	/**
	 * After this the unit has no collection handler, so a later start only logs and init skips the
	 * collection step; the storage handler is left in place.
	 */
	public void dispose() {
		if (collectionHandler != null) {
			collectionHandler.dispose();
			collectionHandler = null;
		}		
	}

	/**
	 * Missing attributes become null through the default argument. Child ids are appended, not
	 * replaced, and split on commas only with no trimming, so "a, b" adds "a" and " b" after any
	 * ids already held.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, null));
		setParentId(XMLUtil.getAttribute(elem, PARENT_ID_ATT, null));
		String children = XMLUtil.getAttribute(elem, CHILDREN_IDS_ATT, null);
		if (children != null && children.length() > 0) {
			String[] ids = children.split(",");
			for (int i = 0; i < ids.length; i++) {
				addChildId(ids[i]);
			}
		}
		setExtKey(XMLUtil.getAttribute(elem, EXT_KEY_ATT, null));
		
		// When the element's id matches a handler the handlers manager knows, that shared instance
		// is used and the rest of the element is not applied; otherwise a fresh handler is
		// configured from the element. Without a CollectionHandler element the current handler is
		// kept.
		Element chElem = XMLUtil.getFirstElementByTagName(elem, "CollectionHandler");
		if (chElem != null) {
			CollectionHandler ch = null;
			String chId = XMLUtil.getAttribute(chElem, "id", null);
			if (chId != null) {
				ch = LogCollectionManager.getInstance().getCollectionHandlersMgr().getCollectionHandler(chId);
			}
			if (ch == null) {
				ch = new CollectionHandler();
				ch.setConfiguration(chElem);
			}
			collectionHandler = ch;
		} 
		
			
		// Same lookup-then-build rule for storage, using the storage manager's lookup by id.
		Element shElem = XMLUtil.getFirstElementByTagName(elem, "StorageHandler");
		if (shElem != null) {
			StorageHandler sh = null;				
			String  shId = XMLUtil.getAttribute(shElem, "id", null);
			if (shId != null) {
				sh = LogCollectionManager.getInstance().getStorageMgr().getStorageHandlerById(shId);
			}				
			if (sh == null) {
				sh = new StorageHandler();
				sh.setConfiguration(shElem);
			}
			storageHandler = sh;
		} 

		Element jobElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");		
		if (jobElem != null) {			
			schedOp = new XpoScheduledOperation();
			schedOp.setConfiguration(jobElem);			
			schedOp.setExternal(true);
		}
	}
	

	/**
	 * Attributes are written only for non-null fields, and child elements in the order collection
	 * handler, storage handler, schedule; a part whose getConfiguration returns null adds no
	 * child.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_UNIT_TAG);
		if (id != null) {
			elem.setAttribute(ID_ATT,id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT,name);
		}
		if (desc != null) {
			elem.setAttribute(DESC_ATT,desc);
		}
		if (parentId != null) { 
			elem.setAttribute(PARENT_ID_ATT,parentId);
		}
		// Joins ids with commas, e.g. the list [a, b] becomes "a,b", the form setConfiguration
		// splits; the cast expects every entry to be a String.
		if (childrenIds != null && childrenIds.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < childrenIds.size(); i++) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append((String)childrenIds.get(i));
			}
			elem.setAttribute(CHILDREN_IDS_ATT,sb.toString());
		}
		if (extKey != null) {
			elem.setAttribute(EXT_KEY_ATT,extKey);
		}
		
		if (collectionHandler != null) {
			Element e = collectionHandler.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		if (storageHandler != null) {
			Element e = storageHandler.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}			
		}
		if (schedOp != null) {
			Element e = schedOp.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}			
			
		}
		
		return elem;
	}

	/**
	 * Duplicates are kept, so adding the same id twice stores it twice.
	 */
	public void addChildId(String id) {
		if (childrenIds == null) {
			childrenIds = new LinkedList();
		}
		childrenIds.add(id);
	}

	/**
	 * List.remove(Object) drops only the first matching entry; removing from a unit with no
	 * children does nothing.
	 */
	public void removeChildId(String id) {
		if (childrenIds != null) {
			childrenIds.remove(id);
		}
	}

	
	/**
	 * The syslog manager receives every request, even when this unit has no collection handler.
	 */
	public void update(CollectionUnitAdminRequest request) {
		
		SyslogsManager.getInstance().update(this, request);
				
		if (collectionHandler != null) {
			collectionHandler.update(this, request);
		}
	}
	
	protected void moveData() {
		
	}

	/**
	 * The desc parameter is the process description and shadows the unit's desc field. A new
	 * process id comes from the system manager, and the entry is registered only when
	 * createProcessInfo returns non-null.
	 */
	public void addProcessInfo(UserContext context, JobStatus status,String desc) {	
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("LOG_COLLECTION",id,getName(),desc,this,context,status, null);
		if (processInfo != null) {			
			processInfo.setObjectType("Log");
			// The host comes from the hosts cache for the id the admin helper returns; a null or
			// empty id, or a cache miss, leaves the host unset.
			String lbmId = ZalmerioCollectionAdminHelper.getLbmId(this);
			String host = null;
			if (lbmId != null && lbmId.length() > 0) {
				host = HostsManager.getInstance().getCachedHostForLog(lbmId);
			}
			if (host != null) {
				processInfo.setHost(host);
			}
			// Object id and name are taken from the unit's file packet writer target; a failing
			// module-member lookup is logged and leaves the object name unset.
			FilePacketWriter fpr = LogCollectionHelper.getFilePacketWriterFromCollectionUnit(this);
			if (fpr != null) {
				String targetId = fpr.getTargetId();
				processInfo.setObjectId(targetId);
				ModuleMember mm = null;
				try {
					mm = SiteManagment.getInstance().getModuleMember(targetId);
				}
				catch(Exception e) {
					log.error("Failed to get log member "+targetId,e);					
				}
				if (mm != null) {
					processInfo.setObjectName(mm.getName());
				}
			}
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}		
	}
	
	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}				
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public CollectionHandler getCollectionHandler() {
		return collectionHandler;
	}

	public void setCollectionHandler(CollectionHandler collectionHandler) {
		this.collectionHandler = collectionHandler;
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	public void setStorageHandler(StorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}

	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}

	public void setCollectionInfo(CollectionInfo collectionInfo) {
		this.collectionInfo = collectionInfo;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Returns the held list itself, or null if no child id has ever been added.
	 */
	public List getChildrenIds() {
		return childrenIds;
	}

	/**
	 * Replaces the list outright; addChildId then appends to whatever list is given here.
	 */
	public void setChildrenIds(List childrenIds) {
		this.childrenIds = childrenIds;
	}

	public String getExtKey() {
		return extKey;
	}

	public void setExtKey(String extKey) {
		this.extKey = extKey;
	}


	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}
	
	
}
