/*
 * Builds the XML for a client tree widget out of the module hierarchy of folders and logs, with
 * optional filters, remote nodes, applications (metadata) and hosts. getTreeXML,
 * getApplicationTreeXML, getHostsTreeXML and getHostTreeXML each create a document and pass
 * members to the recursive renderModuleMember. That method composes a widget id from the
 * configured prefixes, filters members through checkMember, marks checked, selected and disabled
 * state from the configured maps, and descends only into modules that are open. Configuration
 * fields, the counter and the currentHost/currentApplication fields are shared by every render
 * call, so one instance should build one tree at a time, and the counter is reset between runs
 * that need stable unique ids. Static helpers fill module and log id maps, add ancestor modules,
 * split composite ids and parse tree XML back into TreeNode structures.
 */
package zalmerio.eye.site.ui.tree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.messaging.producers.data.GetModulesMembersProducerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostModuleMemberChecker;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Creates a xml representation of the current Modules/Log/Filter structure
 * according to a given parent.
 */
public class ModuleMemberRenderer{
		
	/**
	 * Element names in the generated XML: the document root, each node, and the per-node user data
	 * children.
	 */
	public static final String XTREE_TAG="tree";
	public static final String XTREE_ITEM_TAG="item";
	public static final String USER_DATA_TAG="userdata";

	
	/**
	 * Attribute names written on tree elements; flag attributes are set to "1" (or "true" for
	 * open) and are never written with a false value.
	 */
	public static final String ID_ATT="id";
	public static final String TEXT_ATT="text";
	public static final String TOOLTIP_ATT="tooltip";
	public static final String IMAGE0_ATT="im0";
	public static final String IMAGE1_ATT="im1";
	public static final String IMAGE2_ATT="im2";
	public static final String STYLE_ATT="style";
	public static final String OPEN_ATT="open";
	public static final String CALL_ATT="call";
	public static final String CHILD_ATT="child";
	public static final String NAME_ATT="name";
	public static final String CHECKED_ATT="checked";
	public static final String SELECTED_ATT="select";
	public static final String RADIO_ATT="radio";
	public static final String NO_CHECKBOX_ATT="nocheckbox";
	public static final String DISABLED_ATT="disabled";
	public static final String IMAGE_WIDTH_ATT="imwidth";
	public static final String IMAGE_HEIGHT_ATT="imheight";
	public static final String ACOL_ATT="acol";
	public static final String SCOL_ATT="scol";
	
	/**
	 * Values accepted by addEmptyModulesAt; they place the extra empty modules before or after the
	 * regular members of the root module.
	 */
	public static final String START_POSITION="start";
	public static final String END_POSITION="end";
	
	
	/**
	 * Returned by getType; addRenderer stores a helper renderer under its getType value.
	 */
	public static final String MODULE_MEMBER_RENDERER_TYPE="ModuleMemberRenderer";
	
	/**
	 * Use for UINQUE ID
	 */
	protected static final String UNIQUE_ID_EXT_PREFIX="[";
	/**
	 * The suffix "[n]" is appended to ids when useUniqueIds is on, and the pattern matches a
	 * bracketed run of digits so getIdFromUniqueId can strip it, e.g. "app1[3]" becomes "app1".
	 */
	protected static final String UNIQUE_ID_EXT_SUFFIX="]";
	protected static final String UNIQUE_ID_EXT_PATTERN="\\"+UNIQUE_ID_EXT_PREFIX+"\\d+\\"+UNIQUE_ID_EXT_SUFFIX;
	

	
	/**
	 * The top module that will be treated as the root module.
	 */
	protected Module mod;	
	
	/**
	 * The user context to use.
	 */
	protected UserContext userContext;
	
	/** log type to ignore */
	protected HashSet logTypesToIgnore;
	
	/**
	 * Module ids that checkMember rejects whatever the other settings are.
	 */
	protected HashSet modulesToIgnore;
	
	/**
	 * Log ids that checkMember rejects whatever the other settings are.
	 */
	protected HashSet logsToIgnore;
	
	/**
	 * Relevant only if logTypesToIgnore!=null: if checkEditPermissions=true 
	 * check the user edit permissions of the module and logs and 
	 * return only those that the user has edit permissions for them
	 */
	protected boolean checkEditPermissions=false;
	
	/** Helper renderers by type */
	protected HashMap renderers=new HashMap();
	
	/** If true add to the id the type - Module or Log */
	protected boolean addTypeToId=true;
	
	/**
	 * If true root module must be already in the xml tree 
	 */
	protected boolean treeNodeExists;
	
	/**
	 * Root node tree id
	 */
	protected String treeRootId="0";
	
	protected boolean modsRadio;
	
	/**
	 * If true modules are rendered without checkbox
	 */
	protected boolean logsRadio;
	
	/**
	 * If true modules and logs are rendered without checkbox
	 */
	protected boolean filtersRadio;
	
	/**
	 * Show all filters for each log
	 */
	protected boolean showFilters=false;
	
	/**
	 * Add the computation units of each filter
	 * to the filter name attribute
	 */
	protected boolean showFiltersRisk=false;
	
	
	protected boolean disable;	
	
	
	/**
	 * Show filter root nodes under each log.
	 * Will be shown only if showFilters=true.
	 * If showRootFilter=false show all filters as
	 * children of the log
	 */
	protected boolean showRootFilter=true;
	
	/**
	 * When true, checkMember rejects every member of type Log, so only folders remain in the tree.
	 */
	protected boolean showModulesOnly=false;
	
	/**
	 * When true, getTreeXML appends an enterprise item after the local tree, and
	 * renderModuleMember prefixes every id with a node id, "localhost" when no remote node is set.
	 */
	protected boolean showEnterpriseNodes=false;
	
	/**
	 * When true, getTreeXML skips the local module tree, and renderEnterpriseNodes returns only
	 * the node matching xplgNodeId instead of the wrapping Enterprise item.
	 */
	protected boolean showEnterpriseNodeOnly=false;
	
	/**
	 * Id of the remote node being rendered; prefixed to widget ids as "nodeId$" and, together with
	 * xplgNode, tells getModule that modules must come from a remote node.
	 */
	protected String xplgNodeId=null;
	
	/**
	 * Remote node object; used for the id prefix when xplgNodeId is null, drawn alone by
	 * renderXplgNode, and used by getModule when the id lookup finds nothing.
	 */
	protected XplgNode xplgNode=null;
	
	/**
	 * When true and a parent is passed, ids become "parentId$memberId", so the same member listed
	 * under two parents gets two distinct ids.
	 */
	protected boolean addParentIdToNodeId=false;
	
	/* If not null add id to id of this extType */
	protected String extIdToAppend=null;
	
	/**
	 * Kind of ext id; checkMember filters by application membership only when this is "MetaData".
	 */
	protected String extType="MetaData";
	
	/* Create whole tree including terminal modules with no members */
	protected boolean createWholeTree=false;
	
	/* Skip folders of the "other" application that contain no unassociated logs */
	protected boolean removeEmptyFolders=false;
	
	/**
	 * If true show the root module in the tree
	 */
	protected boolean showRootModule=true;
	
	/**
	 * If true the logs map does not mark logs as checked.
	 */
	protected boolean logsMapOnlyOpen=false;
	
	/**
	 * If true add unique id extension (as suffix) to final id
	 */
	protected boolean useUniqueIds=false;
	
	/**
	 * Unique ID counter
	 */
	protected int counter=0;
	
	/**
	 * Start id counter of the root module.
	 * Relevant only if useUniqueIds=true.
	 * If -1 don't start counter.
	 * Default = -1
	 */
	protected int rootIdCounter=-1;
	
	/**
	 * Additional check whether a module member should be rendered
	 */
	protected ModuleMemberRendererMemberChecker moduleMemberChecker;
	
	
	/**
	 * Host key to HostInfo map; loaded on first use by renderHosts and read by getHostTreeXML,
	 * which needs it filled beforehand.
	 */
	protected HashMap hosts;
	
	/**
	 * Name of current host id.
	 * Can be null
	 */
	protected String currentHost=null;
	
	/**
	 * Name of current application.
	 * Can be null
	 */
	protected String currentApplication=null;
	
	/**
	 * Unique ID counter of application id
	 * in case the useUniqueIds flag is on.
	 */
	protected int applicationIdCounter=-1;
	
	/**
	 * Module ids that open: renderModuleMember loads and renders the children of any module whose
	 * id is a key here.
	 */
	protected HashMap modules;
	
	/**
	 * Plain ids or full widget ids of checked logs; while non-empty it also stops checked modules
	 * from being selected, and it decides whether a log's filters are rendered.
	 */
	protected HashMap logs;
	
	/**
	 * Plain or widget ids of checked filters; while non-empty, checked logs are checked but not
	 * selected.
	 */
	protected HashMap filters;
		
	/**
	 * Module ids or full widget ids that are rendered with disabled="1".
	 */
	protected HashMap disabledModules;
	
	protected HashMap disabledLogs;
	
	/**
	 * When set, a module whose id is not a key is dropped along with its whole subtree.
	 */
	protected HashMap modulesToDisplay;
	
	/**
	 * When set, a log whose id is not a key is dropped.
	 */
	protected HashMap logsToDisplay;
	
	/**
	 * Module ids or full widget ids that render as checked.
	 */
	protected HashMap selectedModules;
	
	protected HashMap selectedLogs;
	
	/**
	 * Host ids or "Host-<id>" widget ids that renderHost marks as selected.
	 */
	protected HashMap selectedHosts;
	
	/**
	 * When true, children are filtered by the application in extIdToAppend; when false, the child
	 * checks pass a null ext id and no application filtering is applied below the top level.
	 */
	protected boolean checkApplicationMembers=false;
	
	/**
	 * When false, module nodes that rendered no child and have no member passing checkMember are
	 * dropped, and the host "other" item is appended only when it has children.
	 */
	protected boolean renderEmptyContainerNodes=true;
	
	/**
	 * if true open the root module node in the
	 * default states.
	 * Default true
	 */
	protected boolean openRootModule=true;
	
	/**
	 * if true default open the root storage module node in the
	 * default states.
	 * Default false
	 */
	protected boolean openRootStorageModule=false;
	
	/**
	 * If true hide the root module (Folders and Logs)
	 * in case there is no storage module
	 * Default false
	 */
	protected boolean hideRootModuleIfNoStorageModule=false;
	
	/**
	 * Remote module id to Module cache; getModule replaces it with the full map fetched from the
	 * remote node on a miss, and addXplgNodeRootModuleElement adds a Storage item only when it
	 * holds "rootModule_STORAGE".
	 */
	protected HashMap remoteModules;
	
	/**
	 * Member type to list of ModuleMemberUserData; each entry becomes a userdata child of every
	 * node of that type.
	 */
	protected HashMap userDatas=null;
	
	/**
	 * Empty modules that are added under the root module.
	 * Default = null (do not add any empty module)
	 */
	protected List emptyModulesToAdd=null;
	
	/**
	 * Add the empty modules at the start or end of the list of modules.
	 * Default END_POSITION
	 */
	protected String addEmptyModulesAt=END_POSITION;
	
	/**
	 * When true, the names of members whose id ends in "_STORAGE" get " (Storage)"; getTreeXML
	 * turns it on when it lays out the root's members without the root node.
	 */
	protected boolean addStorageIndication=false;
	
	protected boolean checkEditPermissionsPlaceholderUnused;
	
	/**
	 * When false, "syslogsModule" is rejected by checkMember and skipped in the application and
	 * host member lists.
	 */
	protected boolean showSyslogsRootFolder=false;
	/**
	 * graphically show only relevant member that will be use in dashboard
	 */
	protected boolean onlyUseInDashboard=false;
	/**
	 * While non-empty, includeModule admits only ids found in this set; empty means every module
	 * is included.
	 */
	protected HashSet modulesToInclude=new HashSet();
	static Logger log=Logger.getLogger(ModuleMemberRenderer.class);
	/**
	 * Bare constructor; the root module, user context and maps are then set through the setters.
	 */
	public ModuleMemberRenderer(){
	}
	
	/**
	 * Same as the full constructor with tree root id "0".
	 */
	public ModuleMemberRenderer(Module mod,UserContext userContext,HashMap modules,HashMap logs,boolean addTypeToId,boolean disable,boolean treeNodeExists){
		this(mod,userContext,modules,logs,addTypeToId,disable,treeNodeExists,"0");
	}
		
	/**
	 * Stores the main inputs; every other option keeps its field default until a setter changes
	 * it.
	 */
	public ModuleMemberRenderer(Module mod,UserContext userContext,HashMap modules,HashMap logs,boolean addTypeToId,boolean disable,boolean treeNodeExists,String treeRootId){
		this.mod=mod;
		this.userContext = userContext;
		this.modules=modules;
		this.logs=logs;
		this.addTypeToId=addTypeToId;
		this.disable=disable;
		this.treeNodeExists=treeNodeExists;
		this.treeRootId=treeRootId;
	}
	
	/**
	 * Renders both the default tree and, when it has members, the storage tree.
	 */
	public String getTreeXML(){
		return getTreeXML(true,true);
	}
	/**
	 * showStorageTree - If true in case module==rootModule and treeNodeExists==false 
	 * also render the rootModule_STORAGE module when it has members;
	 * in case it has no members do not add it to tree
	 */
	public String getTreeXML(boolean showDefaultTree,boolean showStorageTree){
		// Without a local module and without any remote node there is nothing to draw, so the
		// caller gets null rather than an empty tree.
		if (mod==null && xplgNodeId==null && xplgNode==null){ // zalmerio node exists even in case module==null
			return null;
		}
		Document doc=null;
		Element elem=null;
		try{
			doc=XMLUtil.buildXml();
			if (mod!=null){
				// The local variable module may later be swapped for the storage module, while the
				// field mod keeps pointing at the configured root.
				Module module=(Module)mod.clone();
				Module storageModule=null;
				boolean storageMembersAvailable=false;
				// Only "rootModule" has a companion "rootModule_STORAGE"; storage counts as
				// available only when it has at least one member.
				if (module!=null && module.getId().equals("rootModule")){
					SiteManagment siteMgmt=SiteManagment.getInstance();
					storageModule=siteMgmt.getModuleFromId("rootModule_STORAGE");
					storageMembersAvailable=storageModule!=null && storageModule.getModuleMembers()!=null
								&& storageModule.getModuleMembers().size()>0;
				}
				// Full-tree mode builds a new tree root with treeRootId; the else branch renders
				// the configured module as a subtree of a node the client already holds.
				if (!treeNodeExists){
					elem=doc.createElement(XTREE_TAG);
					elem.setAttribute(ID_ATT,treeRootId);
					if (!showEnterpriseNodeOnly){
						// In this branch the root node itself is not drawn: its members, followed
						// by the storage members, are placed directly under the tree root, and the
						// storage indication marks the ones that come from storage.
						if (!showRootModule || (showStorageTree && !storageMembersAvailable && hideRootModuleIfNoStorageModule)){ // ignore root module
							setAddStorageIndication(true);
							List members=mod.getModuleMembers(userContext);
							List storageMembers=storageModule!=null? storageModule.getModuleMembers(userContext):null;
							if (members==null){
								members=storageMembers;
							}
							else if (storageMembers!=null){
								members.addAll(storageMembers);
							}
							if (members!=null){
								for(int i=0;i<members.size();i++){
									ModuleMember child=(ModuleMember)members.get(i);
									// Top-level members pass through the same checkMember filter
									// that renderModuleMember applies to nested children.
									if (checkMember(child,extIdToAppend,extType)){
										Element childElem=renderModuleMember(child,doc,false,null,extIdToAppend);
										if (childElem!=null){
											elem.appendChild(childElem);
										}
									}
								}
							}
						}
						else{
							// When only storage is wanted (showDefaultTree false), storage
							// replaces the root; when both are wanted, the root renders first and
							// storage is appended after it.
							if (showStorageTree && storageMembersAvailable &&  !showDefaultTree){
								module=storageModule;
							}
							Element e=renderModuleMember(module,doc,treeNodeExists,null); // render default tree and root module not under enterprise node (in case there is an enterprise node)
							if (e!=null){
								elem.appendChild(e);
							}
							if (showStorageTree && storageMembersAvailable && showDefaultTree){
								module=storageModule;
								Element eStorage=renderModuleMember(module,doc,treeNodeExists,null);
								if (eStorage!=null){
									elem.appendChild(eStorage);
								}
							}
						}	
					}
					// The enterprise item follows the local tree; a configured single node is
					// drawn alone, otherwise renderEnterpriseNodes lists every known remote node.
					if (showEnterpriseNodes){
						Element e=null;
						if (xplgNode!=null){
							e=renderXplgNode(doc);
						}
						else{
							e=renderEnterpriseNodes(doc,treeNodeExists);
						}
						if (e!=null){
							elem.appendChild(e);
						}
					}
				}
				else{
					// The parent is looked up so that, with addParentIdToNodeId, the id matches
					// the one the client already holds for this node.
					Module parent=SiteManagment.getInstance().getParentModule(mod.getId());
					elem=renderModuleMember(mod,doc,treeNodeExists,parent,extIdToAppend);
				}
				
			}
			else{
				// No local module means a remote node tree; its root-module item is built unless
				// this is a full-tree render that asks for enterprise nodes only.
				if (treeNodeExists || !showEnterpriseNodeOnly || !showEnterpriseNodes){
					elem=addXplgNodeRootModuleElement(doc);
				}
				else {
					elem=doc.createElement(XTREE_TAG);
					elem.setAttribute(ID_ATT,treeRootId);
					if (showEnterpriseNodes){
						Element e=null;
						if (xplgNode!=null){
							e=renderXplgNode(doc);
						}
						else{
							e=renderEnterpriseNodes(doc,treeNodeExists);
						}
						if (e!=null){
							elem.appendChild(e);
						}
					}
				}
			}
			// Any exception while building is logged and turns into a null result.
			return XMLUtil.getXml(elem,true);
		}catch(Exception e){
			log.error("Failed to get tree xml",e);
			return null;
		}
	}
	
	/**
	 * Renders with no application prefix beyond the field default.
	 */
	public Element renderModuleMember(ModuleMember member,Document doc,boolean treeNodeExists,ModuleMember parent){
		return renderModuleMember(member,doc,treeNodeExists,parent,null);
	}
	
	/**
	 * Passes a fresh empty application-member map with ignoreAppMembers true, so the duplicate
	 * check never skips anything and nothing is recorded.
	 */
	public Element renderModuleMember(ModuleMember member,Document doc,boolean treeNodeExists,ModuleMember parent,String extIdToAppend){
		return renderModuleMember(member,doc,treeNodeExists,parent,extIdToAppend,new HashMap(),new HashMap(),true);
	}
	/**
	 * Returns the element for member, with its rendered children when it is open, or null when the
	 * member is filtered out. appMembers holds "Type-id" keys such as "Log-abc": with
	 * ignoreAppMembers false every member reached is recorded, and with true a recorded member is
	 * skipped. renderApplications uses this so members already shown under an application do not
	 * appear again under "other".
	 */
	public Element renderModuleMember(ModuleMember member,Document doc,boolean treeNodeExists,ModuleMember parent,String extIdToAppend,HashMap availableModuleMembers,HashMap appMembers,boolean ignoreAppMembers){
		if (member==null){
			return null;
		}
		if (ignoreAppMembers && appMembers!=null && appMembers.containsKey(member.getType()+"-"+member.getId())){
			return null;
		}
			
		if (!ignoreAppMembers && appMembers!=null){
			appMembers.put(member.getType()+"-"+member.getId(),member.getType()+"-"+member.getId());
		}
		if (availableModuleMembers==null){
			availableModuleMembers=new HashMap();
		}
		SiteManagment mgmt=SiteManagment.getInstance();
		String name = member.getName();
		// The two top modules get fixed display names instead of their stored names.
		if (member.getId().equals("rootModule")){
			name="Folders and Logs";
		}
		else if (member.getId().equals("rootModule_STORAGE")){
			name="Storage";
		}
		String type = member.getType();
		String logType=member.getLogType();
		
		// With log types to ignore, a log without a stored type gets it from a log browsing
		// manager, which is disposed in finally; if that lookup throws, the log is dropped.
		if (logTypesToIgnore!=null && type!=null && type.equals("Log")){
			try{
				if (logType==null){
					LogBrowsingManager lbm=mgmt.getLogBrowserManager(member.getId(),true);
					try{
						logType=lbm.getType();
					}
					finally{
						if (lbm!=null){
							lbm.dispose();
						}
					}
				}
			}
			catch(Exception e){
				return null;
			}
			if (logTypesToIgnore.contains(logType)){
				return null;
			}
		}
				
		// Folders get folder icons, logs of type "MergeLog" the merge icon, and other logs the
		// document icon.
		String closeImg=type!=null && type.equals("Module")?MenuUtil.imageFolderClose:
			(logType!=null && logType.equals("MergeLog")?MenuUtil.imageMergeDoc:MenuUtil.imageDoc);
		String openImg=type!=null && type.equals("Module")?MenuUtil.imageFolderOpen:
			(logType!=null && logType.equals("MergeLog")?MenuUtil.imageMergeDoc:MenuUtil.imageDoc);
		
		
		// Id parts are added from the inside out. Example: log "L1" under parent "M1" with
		// addParentIdToNodeId, ext id "app", unique ids with counter 4, enterprise node "n1",
		// addTypeToId: "M1$L1", "app@M1$L1", "app@M1$L1[4]", "n1$app@M1$L1[4]",
		// "Log-n1$app@M1$L1[4]". With currentHost "h" and currentApplication "a" it finally
		// becomes "Host-h^Application-a@Log-n1$app@M1$L1[4]".
		String widgetId=member.getId();
		if (parent!=null && addParentIdToNodeId){
			widgetId=parent.getId()+"$"+widgetId;
		}
		// A null argument falls back to the field, so callers that pass null still get the
		// configured application prefix.
		if (extIdToAppend==null){
			extIdToAppend=getExtIdToAppend();
		}
		if (extIdToAppend!=null){
			widgetId=extIdToAppend+"@"+widgetId;
		}
		// The configured root gets rootIdCounter, or no suffix when that is -1, so its id stays
		// predictable; every other member takes the next counter value, so ids depend on how many
		// nodes were rendered before.
		if (isUseUniqueIds()){
			if (mod!=null && member.getId().equals(mod.getId())){
				if (rootIdCounter!=-1){
					widgetId+=UNIQUE_ID_EXT_PREFIX+rootIdCounter+UNIQUE_ID_EXT_SUFFIX;
				}
			}
			else{
				widgetId+=UNIQUE_ID_EXT_PREFIX+counter+UNIQUE_ID_EXT_SUFFIX;
				counter++;
			}
		}
		// Without a remote node the prefix is "localhost".
		if (showEnterpriseNodes){
			if (xplgNodeId!=null){
				widgetId=xplgNodeId+"$"+widgetId;
			}
			else if (xplgNode!=null && xplgNode.getId()!=null){
				widgetId=xplgNode.getId()+"$"+widgetId;
			}
			else{
				widgetId="localhost"+"$"+widgetId;
			}
		}
		if (addTypeToId && type!=null && type.length()>0){
			widgetId=type+"-"+widgetId;
		}
		// Only set while a host tree is rendered; the application part carries
		// applicationIdCounter as a suffix unless it is -1.
		if (currentHost!=null){
			if (currentApplication!=null){
				String tmp=currentApplication;
				if (applicationIdCounter!=-1){
					tmp+=UNIQUE_ID_EXT_PREFIX+applicationIdCounter+UNIQUE_ID_EXT_SUFFIX;
				}
				widgetId="Application"+"-"+tmp+"@"+widgetId;
			}
			widgetId="Host"+"-"+currentHost+"^"+widgetId;
		}
		// double quotes and backslashes would break the tree xml
		name = name == null ? "" : name.replaceAll("\"", "'");
		// Example: the name say "x" becomes say 'x', and a\b becomes a\\b, since each single
		// backslash is replaced by two.
		name = name.replaceAll("\\\\", "\\\\\\\\");
		// Storage members are marked only when the flag is set, which getTreeXML does when the
		// root node is left out.
		if (member.getId().endsWith("_STORAGE") && isAddStorageIndication()){
			name+=" (Storage)";
		}
		// Subclass hook; the base getExtraText returns null, which adds nothing to the text.
		String extraText=getExtraText(member);
		Element elem=null;
		// A new item gets text, id and the three images; for a node the client already has, a tree
		// element with open="true" is returned so children can be attached to it.
		if (!treeNodeExists){
			elem=doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT,name+(extraText!=null?extraText:""));	
			elem.setAttribute(ID_ATT,widgetId);	
			elem.setAttribute(IMAGE0_ATT,closeImg);	
			elem.setAttribute(IMAGE1_ATT,openImg);	
			elem.setAttribute(IMAGE2_ATT,closeImg);	
			
			if (userDatas!=null){
				addUserDataElement(elem,doc,member);
			}
			
			if (type.equals("Module")){
				// This check runs after the id was built, so a module hidden here has already used
				// a counter value.
				if (modulesToDisplay!=null && !modulesToDisplay.containsKey(member.getId())){
					return null;
				}
				// When logs or filters are radio-selected, modules get no checkbox.
				if (logsRadio || filtersRadio){
					elem.setAttribute(NO_CHECKBOX_ATT,"1");
				}
				if (selectedModules!=null && (selectedModules.containsKey(member.getId()) 
						|| selectedModules.containsKey(widgetId))){
					elem.setAttribute(CHECKED_ATT,"1");
					if (logs==null || logs.isEmpty()){ // select only if abs no need to select a log under a module (to avoid select two items)
						elem.setAttribute(SELECTED_ATT,"1");
					}
				}
				// Disabled modules match by plain id or full widget id.
				if (disabledModules!=null && (disabledModules.containsKey(member.getId()) 
						|| disabledModules.containsKey(widgetId))){
					elem.setAttribute(DISABLED_ATT,"1");
				}
			}
			else{
				if (logsToDisplay!=null && !logsToDisplay.containsKey(member.getId())){
					return null;
				}
				if (filtersRadio){
					elem.setAttribute(NO_CHECKBOX_ATT,"1");
				}
				// With logsMapOnlyOpen the logs map no longer checks logs, but it still controls
				// whether their filters are rendered.
				if (logs!=null && !logsMapOnlyOpen && (logs.containsKey(member.getId())
						|| logs.containsKey(widgetId))){
					elem.setAttribute(CHECKED_ATT,"1");
					if (filters==null || filters.isEmpty()){ // select only if abs no need to select a filter under a log (to avoid select two items)
						elem.setAttribute(SELECTED_ATT,"1");
					}
				}
				if (disabledLogs!=null && !(disabledLogs.containsKey(member.getId())
						|| disabledLogs.containsKey(widgetId))){
					
				}
			}
		}
		else{
			elem=doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT,widgetId);	
			elem.setAttribute(OPEN_ATT,"true");	
		}
		// From here on mod is the member's own module, shadowing the configured root field.
		Module mod=null;
		List members=null;
		if (type!=null && type.equals("Module")){
			try{
				// If the module cannot be fetched the failure is logged, mod stays null and the
				// node renders as a leaf.
				mod=getModule(member);
			}catch(Exception e){
				log.error("Failed to get module from member "+member.getName(),e);
			}
		}
		boolean hasChildren=false;
		
		// add empty modules
		boolean addEmptyModules=false;
		// Empty modules are added only under "rootModule"; hasChildren is set beforehand so the
		// root keeps child="1" and is not dropped.
		if (emptyModulesToAdd!=null && emptyModulesToAdd.size()>0 && mod!=null && mod.getId().equals("rootModule")){
			addEmptyModules=true;
			hasChildren=true;
		}
		// Children are filtered by application only when checkApplicationMembers is on; otherwise
		// a null ext id turns that filter off.
		String extIdToCheck=isCheckApplicationMembers()?extIdToAppend:null;
		// Children are loaded only for open modules: the root when openRootModule is set, the
		// storage root when openRootStorageModule is set, any node the client already has, every
		// module under createWholeTree, or a module in the modules map; other modules stay closed
		// for the client to load later.
		if (mod!=null && ((mod.getId().equals("rootModule") && isOpenRootModule())
						|| (mod.getId().equals("rootModule_STORAGE") && isOpenRootStorageModule())
                                                || treeNodeExists
						|| createWholeTree 
						|| (modules!=null && modules.containsKey(mod.getId())))){
			elem.setAttribute(OPEN_ATT,"true");
			// availableModuleMembers is handed down the recursion with each getModuleMembers call.
			members=mod.getModuleMembers(userContext,availableModuleMembers);
			if (addEmptyModules && addEmptyModulesAt.equals(START_POSITION)){
				addEmptyModules(elem,doc,false,mod,extIdToAppend,availableModuleMembers,appMembers,ignoreAppMembers);
			}
			if (members!=null){
				for(int i=0;i<members.size();i++){
					ModuleMember child=(ModuleMember)members.get(i);
					if (checkMember(child,extIdToCheck,extType)){
						// The recursion passes mod as the parent and the same ext id, maps and
						// flag, so one application-member map covers the whole subtree.
						Element childElem=renderModuleMember(child,doc,false,mod,extIdToAppend,availableModuleMembers,appMembers,ignoreAppMembers);
						if (childElem!=null){
							elem.appendChild(childElem);
							hasChildren=true;
						}
					}
				}
			}
			if (addEmptyModules && addEmptyModulesAt.equals(END_POSITION)){
				addEmptyModules(elem,doc,false,mod,extIdToAppend,availableModuleMembers,appMembers,ignoreAppMembers);
			}
		}
		// A closed module still gets child="1" when at least one member would pass checkMember, so
		// the client shows an expander and can load it on demand.
		if (hasChildren || (mod!=null && hasModuleMembers(mod,extIdToCheck))){
			hasChildren=true;
			elem.setAttribute(CHILD_ATT,"1");
		}
		
		
		// A checked log with filters gets its filter items and opens; an unchecked one only gets
		// the expander. An exception here leaves the log without filters.
		if (showFilters && type!=null && type.equals("Log")){
			try{
				List fl=member.getFilters();
				if (fl!=null && fl.size()>0){
					if (logs!=null && (logs.containsKey(member.getId())
								|| logs.containsKey(widgetId))){ // only if log is checked
						addLogFilters(member,doc,elem);
						elem.setAttribute(OPEN_ATT,"true");
					}
					else{
						elem.setAttribute(CHILD_ATT,"1");
					}
				}
			}catch(Exception e){}
		}
		// A helper renderer registered for the member type can add to the element after the base
		// rendering.
		ModuleMemberRenderer renderer= (ModuleMemberRenderer)renderers.get(type) ;
		if (renderer!=null){
			renderer.renderModuleMember(elem,member,doc,treeNodeExists,parent,extIdToAppend);
		}
		// Only module nodes are dropped for being empty; logs are never removed here.
		if (mod!=null && !hasChildren && !isRenderEmptyContainerNodes()){
			return null;
		}
		
		return elem;
	}
	/**
	 * Admits every id while modulesToInclude is empty. When the id contains a dash, the looked-up
	 * part starts at the dash, e.g. "Module-m1" is looked up as "-m1".
	 */
	protected boolean includeModule(String moduleId){
		boolean includeModule=true;
		if (!modulesToInclude.isEmpty()){
			int index=moduleId.indexOf("-");
			if (index!=-1){
				moduleId=moduleId.substring(index);
			}		
			includeModule=modulesToInclude.contains(moduleId);
		}		
		return includeModule;
	}
	/**
	 * Adds one userdata child per entry registered for the member's type, in registration order.
	 */
	protected void addUserDataElement(Element elem,Document doc,ModuleMember member){
		if (userDatas==null || member==null || member.getType()==null){
			return; 
		}
		List list=(List)userDatas.get(member.getType());
		if (list==null || list.isEmpty()){
			return;
		}
		for(int i=0;i<list.size();i++){
			ModuleMemberUserData userData=(ModuleMemberUserData)list.get(i);
			Element e=createUserDataElement(doc,userData,member);
			if (e!=null){
				elem.appendChild(e);
			}
		}

	
	}

	/**
	 * The userdata value is computed from the member through getValueByModuleMember.
	 */
	public Element createUserDataElement(Document doc,ModuleMemberUserData userData,ModuleMember member){
		Element elem=doc.createElement(USER_DATA_TAG);
		elem.setAttribute(NAME_ATT,userData.getName());
		String value=userData.getValue();
		value=userData.getValueByModuleMember(member);
		XMLUtil.setElementValue(elem,value);
		return elem;
	}
	
	/**
	 * Each entry must be a Module; it renders with the same arguments as the regular children, so
	 * checkMember, counters and application tracking apply to it too.
	 */
	public void addEmptyModules(Element elem,Document doc,boolean treeNodeExists,ModuleMember parent,String appIdToAppend,HashMap availableModuleMembers,HashMap appMembers,boolean ignoreAppMembers){
		if (emptyModulesToAdd==null || emptyModulesToAdd.isEmpty()){
			return;
		}
		for(int i=0;i<emptyModulesToAdd.size();i++){
			Module mm=(Module)emptyModulesToAdd.get(i);
			Element e=renderModuleMember(mm,doc,treeNodeExists,parent,appIdToAppend,availableModuleMembers,appMembers,ignoreAppMembers);
			if (e!=null){
				elem.appendChild(e);
			}
		}	
	}
	
	/**
	 * Should be overrided in addition logic
	 * @param elem
	 * @param member
	 * @param doc
	 * @param treeNodeExists
	 * @param parent
	 * @param extIdToAppend
	 */
	public void renderModuleMember(Element elem,ModuleMember member,Document doc,boolean treeNodeExists,ModuleMember parent,String extIdToAppend){
	}
	
	/**
	 * Subclass hook; the returned text is appended to the node text as is.
	 */
	protected String getExtraText(ModuleMember memeber){
		return null;
	}
	
	/**
	 * True when at least one direct member passes checkMember; used to mark closed modules as
	 * expandable without rendering their children.
	 */
	protected boolean hasModuleMembers(Module mod,String extId){
		if (mod==null){
			return false;
		}
		List list=mod.getModuleMembers(userContext);
		if (list==null || list.size()==0){
			return false;
		}
		for(int i=0;i<list.size();i++){
			ModuleMember member=(ModuleMember)list.get(i);
			if (checkMember(member,extId,extType)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the "MetaData" kind, so a non-null extId filters by application.
	 */
	protected boolean checkMember(ModuleMember member,String extId){
		return checkMember(member,extId,"MetaData");
	}
	/**
	 * Check if this module member should be rendered in the tree
	 * @param member
	 * @param extId
	 * @param extType
	 * @return
	 */
	protected boolean checkMember(ModuleMember member,String extId,String extType){
		// No restriction to a set of allowed ids.
		return checkMember(member,extId,extType,null);
	}
	
	/**
	 * Returns whether member should appear. When members is non-null, only ids in it pass.
	 */
	protected boolean checkMember(ModuleMember member,String extId,String extType,HashSet members){
		boolean result=true;
		if (member!=null){
			String id=member.getId();
			if (members!=null && !members.contains(id)){ 
				return false;
			}
			String type= member.getType();
			LogBrowsingManager lbm=null;
			// With log types to ignore, a module passes only when one of its members passes
			// recursively, with a null ext id; this returns directly, before the later checks. A
			// module lookup failure rejects the module.
			if (logTypesToIgnore!=null && !logTypesToIgnore.isEmpty()){
				if (type.equals("Module")){ // a module is valid if one of its members is valid
					try{
						Module mod=SiteManagment.getInstance().getModuleFromId(member.getId());
						List list=mod.getModuleMembers();
						ModuleMember mm;
						for(int i=0;list!=null && i<list.size();i++){
							mm=(ModuleMember)list.get(i);
							if (checkMember(mm,null,null,members)){
								return true;
							}
						}
						return false; // no valid member found in this module 
					}
					catch(Exception e){
						return false;
					}
				}
				String logType=member.getLogType();
				if (logType==null){
					try{
						lbm=SiteManagment.getInstance().getLogBrowserManager(id,true);
						logType=lbm.getType();
					}
					catch(Exception e){
						return false;
					}
					finally{
						if (lbm!=null){
							lbm.dispose();
						}
					}
				}
				// Edit permissions are checked only inside the log-type branch, so they apply only
				// while log types are being ignored.
				if (isCheckEditPermissions()){
					if (getUserContext()!=null && !getUserContext().isModuleMemberEditable(id)){
						return false;
					}
				}
				if (logTypesToIgnore.contains(logType)){
					result=false;
				}
			}
			// The id filters below run whether or not log types are ignored.
			if (isShowModulesOnly() && type.equals("Log")){
				return false; 
			}
			if (modulesToIgnore!=null && type.equals("Module") && modulesToIgnore.contains(id)){
				return false;
			}
			if (logsToIgnore!=null && type.equals("Log") && logsToIgnore.contains(id)){
				return false;
			}
			// The ext id loses its unique suffix, e.g. "app[2]" becomes "app". "other" accepts
			// only members linked to no application; any other id requires the member to be linked
			// to it.
			if (extId!=null && extType!=null && extType.equals("MetaData") && result){
				if (isUseUniqueIds()){
					extId=getIdFromUniqueId(extId);
				}
				MetaDataManager mdMgr=SiteManagment.getInstance().getMetaDataMgr();
				HashSet set=mdMgr.getMetaDatasByXplgObject(type,id,true);
				set=MetaDataManager.getMetaDataIdsFromMetaDatas(set);
				if (extId.equals("other")){
					result=set==null || set.isEmpty();
				}
				else{
					result=set!=null && set.contains(extId);
				}
			}
		}
		// The custom checker runs only for members still passing, and it receives the ext id after
		// any suffix was stripped.
		if (moduleMemberChecker!=null && result){
			result=moduleMemberChecker.checkModuleMember(member,extId);
		}
		if (!showSyslogsRootFolder && member.getId().equals("syslogsModule")){
			result=false;
		}
		// In dashboard mode only members flagged for the dashboard pass.
		if (result && onlyUseInDashboard && !member.isUseInDashboard()){
			result=false;
		}
		return result;
	}
	/**
	 * True when id names a module and one of the children returned by getAllChildren passes
	 * checkMember for "other", meaning it is linked to no application; a missing member, a
	 * non-module or any exception gives false.
	 */
	public boolean containsLogsInOther(String id){
		SiteManagment mgmt=SiteManagment.getInstance();
		Module mod;
		ModuleMember member=null;
		try{
			member=mgmt.getModuleMember(id);
			if (member==null || !member.getType().equals("Module")){
				return false;
			}
			mod=mgmt.getModuleFromId(id);
			HashSet set=mod.getAllChildren(userContext,true,false);
			Iterator it=set.iterator();
			String logId;
			ModuleMember lm;
			while(it.hasNext()){
				logId=(String)it.next();
				lm=mgmt.getModuleMember(logId);
				if (checkMember(lm,"other","MetaData")){
					return true;
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}
	/**
	 * Loads the log's filter collections through a log browsing manager, disposed in finally. With
	 * showRootFilter they go under a "filters" item whose id is the log id plus "f"; otherwise
	 * directly under the log node. Filter ids are "<managerId>#<filterId>", prefixed with
	 * "Filter-" when addTypeToId is set. Any exception silently leaves the filters out.
	 */
	protected void addLogFilters(ModuleMember log,Document doc,Element parent){
		LogBrowsingManager lbm=null;
		SiteManagment mgmt=SiteManagment.getInstance();
		String type="Filter";
		String closeImg=MenuUtil.imageFilterClose;
		String openImg=MenuUtil.imageFilterOpen;
		try{
			lbm=mgmt.getLogBrowserManager(log.getId(),false,true,true);
			if (lbm!=null){
				List filtersList=lbm.getFilterManager().getFilterCollections();
				Element elem=null;
				if (filtersList!=null && filtersList.size()>0){
					Element filterRoot=null;
					if (showRootFilter){
						filterRoot=doc.createElement(XTREE_ITEM_TAG);
						filterRoot.setAttribute(TEXT_ATT,"filters");	
						filterRoot.setAttribute(ID_ATT,log.getId()+"f");	
						filterRoot.setAttribute(IMAGE0_ATT,closeImg);	
						filterRoot.setAttribute(IMAGE1_ATT,openImg);	
						filterRoot.setAttribute(IMAGE2_ATT,closeImg);
						filterRoot.setAttribute(OPEN_ATT,"true");
					}
					else{
						filterRoot=parent;
					}
					for(int j=0;j<filtersList.size();j++){
						
						String desc="";
						FilterCollection fc=(FilterCollection)filtersList.get(j);
						if (fc!=null){
							String widgetId=lbm.getId()+"#"+fc.getId();
							if (addTypeToId && type!=null && type.length()>0){
								widgetId=type+"-"+widgetId;
							}
							String name=fc.getName();
							name = name == null ? "" : name.replaceAll("\"", "'");
							name = name.replaceAll("\\\\", "\\\\\\\\");
							// Each computation unit with a health config adds "type - weight" to
							// the label, e.g. units A with weight 2 and B with weight 5 give " (A
							// - 2, B - 5)".
							if (showFiltersRisk){
								FilterComputationDefUnit[] compArr=fc.getDefUnits();
								if (compArr!=null){
									for(int k=0;k<compArr.length;k++){
										FilterComputationDefUnit defUnit=compArr[k];
										if (defUnit!=null){
											HealthConfig healthConfig=ComputationConfiguration.getInstance().getHealthConfig(defUnit.getType());
											if (healthConfig!=null){
												desc+=defUnit.getType();
												desc+=" - ";
												desc+=defUnit.getWeight();
												if (k<compArr.length-1){
													desc+=", ";
												}
											}
										}
									}
									if (desc!=null && desc.length()>0){
										desc=" ("+desc+")";
									}
								}
							}
							elem=doc.createElement(XTREE_ITEM_TAG);
							elem.setAttribute(TEXT_ATT,name+(desc!=null && desc.length()>0? desc:""));	
							elem.setAttribute(ID_ATT,widgetId);	
							elem.setAttribute(IMAGE0_ATT,closeImg);	
							elem.setAttribute(IMAGE1_ATT,openImg);	
							elem.setAttribute(IMAGE2_ATT,closeImg);	
							// Filters match by plain filter id or widget id and are both checked
							// and selected.
							if (filters!=null && (filters.containsKey(fc.getId())
									|| filters.containsKey(widgetId))){
								elem.setAttribute(CHECKED_ATT,"1");
								elem.setAttribute(SELECTED_ATT,"1");
							}
							filterRoot.appendChild(elem);
						}
					}
					parent.appendChild(filterRoot);
				}
			}
		} catch(Exception e){}
		finally{
			if (lbm!=null){
				lbm.dispose();
			}
		}
	}
	
	/**
	 * Render the ZALMERIO enterprise nodes.
	 * @param doc
	 * @param treeNodeExists
	 * @return
	 */
	public Element renderEnterpriseNodes(Document doc,boolean treeNodeExists){
		// The Enterprise item is built first, but null is returned when there are no remote nodes,
		// so no empty item is appended. Node ids are "XplgNode-<id>" when addTypeToId is set, and
		// neither level gets a checkbox.
		String name="Enterprise";
		String widgetId="Enterprise";
		String closeImg=MenuUtil.imageCloudRootClose;
		String openImg=MenuUtil.imageCloudRootOpen;
		Element elem=doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT,name);	
		elem.setAttribute(ID_ATT,widgetId);	
		elem.setAttribute(IMAGE0_ATT,closeImg);	
		elem.setAttribute(IMAGE1_ATT,openImg);	
		elem.setAttribute(IMAGE2_ATT,closeImg);	
		elem.setAttribute(CHILD_ATT,"1");
		elem.setAttribute(NO_CHECKBOX_ATT,"1");
	
		CloudMgr cmgr=SiteManagment.getInstance().getCloudMgr();
		XplgNode[] remoteList=cmgr.getAllXplgNodes();
		if (remoteList==null || remoteList.length==0){
			return null;
		}
		Element e=null;
		String type="XplgNode";
		closeImg=MenuUtil.imageCloudClose;
		openImg=MenuUtil.imageCloudOpen;
		XplgNode node;
		for(int i=0;remoteList!=null && i<remoteList.length;i++){
			node=remoteList[i];
			// In only mode with no xplgNodeId nothing is skipped, so the first node is returned.
			if (showEnterpriseNodeOnly){
				if (xplgNodeId!=null && !xplgNodeId.equals(node.getId())){
					continue;
				}
			}
			name=node.getName();
			widgetId=node.getId();
			if (addTypeToId && type!=null && type.length()>0){
				widgetId=type+"-"+widgetId;
			}
			
			name = name == null ? "" : name.replaceAll("\"", "'");
			name = name.replaceAll("\\\\", "\\\\\\\\");
			
			e=doc.createElement(XTREE_ITEM_TAG);
			e.setAttribute(TEXT_ATT,name);	
			e.setAttribute(ID_ATT,widgetId);	
			e.setAttribute(IMAGE0_ATT,closeImg);	
			e.setAttribute(IMAGE1_ATT,openImg);	
			e.setAttribute(IMAGE2_ATT,closeImg);	
			e.setAttribute(CHILD_ATT,"1");
			e.setAttribute(NO_CHECKBOX_ATT,"1");		
			if (showEnterpriseNodeOnly){
				return e; // we are looking for specific node
			}
			elem.appendChild(e);	
			
		}
		
		return elem;
		
	}
	
	/**
	 * Draws just the configured remote node as a closed, expandable item without a checkbox; null
	 * when no node is set.
	 */
	public Element renderXplgNode(Document doc){
		if (xplgNode==null){
			return null;
		}
		String type="XplgNode";
		String closeImg=MenuUtil.imageCloudClose;
		String openImg=MenuUtil.imageCloudOpen;
		String name=xplgNode.getName();
		String widgetId=xplgNode.getId();
		if (addTypeToId && type!=null && type.length()>0){
			widgetId=type+"-"+widgetId;
		}
		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");
		Element elem=doc.createElement(XTREE_ITEM_TAG);
		elem=doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT,name);	
		elem.setAttribute(ID_ATT,widgetId);	
		elem.setAttribute(IMAGE0_ATT,closeImg);	
		elem.setAttribute(IMAGE1_ATT,openImg);	
		elem.setAttribute(IMAGE2_ATT,closeImg);	
		elem.setAttribute(CHILD_ATT,"1");
		elem.setAttribute(NO_CHECKBOX_ATT,"1");		
		return elem;
	}
	/**
	 * Needs xplgNodeId or xplgNode: the id string wins for the element id and the node object wins
	 * for the connection. If the node cannot be reached, a tree element carrying only the node
	 * name and a failure note is returned. Otherwise it opens with a "Folders and Logs" item and,
	 * when the cache has it, a Storage item, both marked expandable for later loading.
	 */
	public Element addXplgNodeRootModuleElement(Document doc){
		if (!(xplgNodeId==null || xplgNodeId.length()==0) || xplgNode!=null){
			String nodeId=(xplgNodeId!=null && xplgNodeId.length()>0)?xplgNodeId:xplgNode.getId();
			CloudMgr cmgr=SiteManagment.getInstance().getCloudMgr();
			XplgNode node=xplgNode!=null? xplgNode:cmgr.getNodeById(nodeId);
			
			URL url=CloudUtil.createUrl(node);
			boolean conSOK=CloudUtil.checkConnection(url);
			Element xplgNodeElement=doc.createElement(XTREE_TAG);
			xplgNodeElement.setAttribute(ID_ATT,"XplgNode"+"-"+nodeId);
			if (!conSOK){
				xplgNodeElement.setAttribute(TEXT_ATT,node.getName()+" (Failed to connect!)");
				return xplgNodeElement;
			}
			xplgNodeElement.setAttribute(OPEN_ATT,"true");
			
			String name="Folders and Logs";
			String type="Module";
			String closeImg=MenuUtil.imageFolderClose;
			String openImg=MenuUtil.imageFolderOpen;
			String widgetId="rootModule";
			// Same prefix rule as renderModuleMember, so these ids match the ones later children
			// expect.
			if (showEnterpriseNodes){
				if (xplgNodeId!=null){
					widgetId=xplgNodeId+"$"+widgetId;
				}
				else if (xplgNode!=null && xplgNode.getId()!=null){
					widgetId=xplgNode.getId()+"$"+widgetId;
				}
				else{
					widgetId="localhost"+"$"+widgetId;
				}
			}
			if (addTypeToId && type!=null && type.length()>0){
				widgetId=type+"-"+widgetId;
			}
			Element elem=null;
			elem=doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT,name);	
			elem.setAttribute(ID_ATT,widgetId);	
			elem.setAttribute(IMAGE0_ATT,closeImg);	
			elem.setAttribute(IMAGE1_ATT,openImg);	
			elem.setAttribute(IMAGE2_ATT,closeImg);	
			elem.setAttribute(CHILD_ATT,"1");
			if (logsRadio){
				elem.setAttribute(NO_CHECKBOX_ATT,"1");	
			}
			xplgNodeElement.appendChild(elem);
			if (remoteModules!=null && remoteModules.containsKey("rootModule_STORAGE")){
				name="Storage";
				type="Module";
				widgetId="rootModule_STORAGE";
				if (showEnterpriseNodes){
					if (xplgNodeId!=null){
						widgetId=xplgNodeId+"$"+widgetId;
					}
					else if (xplgNode!=null && xplgNode.getId()!=null){
						widgetId=xplgNode.getId()+"$"+widgetId;
					}
					else{
						widgetId="localhost"+"$"+widgetId;
					}
				}
				if (addTypeToId && type!=null && type.length()>0){
					widgetId=type+"-"+widgetId;
				}
				Element storageElem=null;
				storageElem=doc.createElement(XTREE_ITEM_TAG);
				storageElem.setAttribute(TEXT_ATT,name);	
				storageElem.setAttribute(ID_ATT,widgetId);	
				storageElem.setAttribute(IMAGE0_ATT,closeImg);	
				storageElem.setAttribute(IMAGE1_ATT,openImg);	
				storageElem.setAttribute(IMAGE2_ATT,closeImg);	
				storageElem.setAttribute(CHILD_ATT,"1");
				if (logsRadio){
					storageElem.setAttribute(NO_CHECKBOX_ATT,"1");	
				}
				xplgNodeElement.appendChild(storageElem);
			}
			return xplgNodeElement;
		}
		return null;
	}
	
	/**
	 * Module members are used as they are; with no remote node set the module is looked up
	 * locally; otherwise the remote cache is tried, and on a miss the full module map is fetched
	 * from the node with one message over a connection that is opened and closed around it. The
	 * fetched map replaces the cache. Exceptions reach the caller, which logs them.
	 */
	protected Module getModule(ModuleMember member)throws Exception{
		if (member==null || member.getType()==null || !member.getType().equals("Module")){
			return null;
		}
		Module mod=null;
		if (member instanceof Module){
			mod=(Module)member;
		}
		else if (xplgNodeId==null && this.xplgNode==null){ // local module
			mod=SiteManagment.getInstance().getModuleFromId(member.getId());
		}
		else{
			if (remoteModules!=null && !remoteModules.isEmpty()){
				mod=(Module)remoteModules.get(member.getId());
			}
			if (mod==null){ // not exists in remote modules
				// When the lookup by xplgNodeId yields null, the xplgNode field is used instead.
				XplgNode xplgNode=SiteManagment.getInstance().getCloudMgr().getNodeById(xplgNodeId);
				if (xplgNode==null) {
					xplgNode = this.xplgNode;
				}
				if (xplgNode!=null){
					GetModulesMembersProducerHandler handler=new GetModulesMembersProducerHandler();
					ZalmeRioClientCommunication comm=xplgNode.createZalmeRioClientCommunication();
					comm.connect();
					ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
					executer.sendMessage(handler);
					comm.close();
					HashMap map=handler.getModules();
					if (map!=null){
						this.remoteModules=map;
						mod=(Module)map.get(member.getId());
					}
				}
			}
		}
		return mod;
	}
	
	/**
	 * Same as the next overload with no log types ignored.
	 */
	public static void addAllModuleChildren(String modid,HashMap modules,HashMap logs){
		addAllModuleChildren(modid,modules,logs,null);
	}
	/**
	 * Same as the next overload without type prefixes on the keys.
	 */
	public static void addAllModuleChildren(String modid,HashMap modules,HashMap logs,HashSet logTypesToIgnore){
		addAllModuleChildren(modid,modules,logs,logTypesToIgnore,false);
	}
	/**
	 * Same as the full overload with isStorage false.
	 */
	public static void addAllModuleChildren(String modid,HashMap modules,HashMap logs,HashSet logTypesToIgnore,boolean addType){
		addAllModuleChildren(modid, modules, logs, logTypesToIgnore, addType, false);
	}
	/**
	 * addType - in case of true add module type->Module or Log.
	 * 		- in this case modules map will be mapped like "Module_<id>"->"Module-<id>"
	 * 		- in this case logs map will be mapped like "Log_<id>"->"Log_<id>" 
	 */
	public static void addAllModuleChildren(String modid,HashMap modules,HashMap logs,HashSet logTypesToIgnore,boolean addType,boolean isStorage){
		// Adds every descendant module and log of modid, but not modid itself, recursing into each
		// sub-module. An unknown modid adds nothing; any exception stops the walk and keeps the
		// entries added so far.
		try{
			Module mod=SiteManagment.getInstance().getModuleFromId(modid);
			if (mod==null){
				return;
			}
			List members=mod.getModuleMembers();
			ModuleMember member;
			String id;
			for(int i=0;i<members.size();i++){
				member=(ModuleMember)members.get(i);
				
				id=member.getId();
				if (member.getType().equals("Module")){
					if (addType){
						modules.put("Module_"+id,"Module-"+id);
					}
					else{
						modules.put(id,id);	
					}
					addAllModuleChildren(id,modules,logs,logTypesToIgnore,addType);
				}
				else{
					// fetch the log type and skip logs of ignored types
					if (logTypesToIgnore!=null){
						// A log whose type lookup throws is skipped; the manager is disposed on
						// both paths.
						LogBrowsingManager lbm=null;
						String logType=null;
						try{
							logType=member.getLogType();
							if (logType==null){
								lbm=SiteManagment.getInstance().getLogBrowserManager(member.getId(),true);
								if (lbm==null){
									return;
								}
								logType=lbm.getType();
							}
						}
						catch (Exception e){
							if (lbm!=null){
								lbm.dispose();
							}
							continue;
						}
						if (lbm!=null){
							lbm.dispose();
						}
						if (logTypesToIgnore.contains(logType)){
							continue;
						}
					}
					if (addType){
						logs.put("Log_"+id, "Log_"+id);
					}
					else{
						logs.put(id, id);
					}
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Adds every ancestor of every module and log id to modules, so that the modules map, which
	 * opens nodes, opens the path down to each entry. Example: log L inside M2 inside M1 adds M2
	 * and M1. Climbing stops at a null parent; an exception stops only that id's climb.
	 */
	public static void addModuleMemberParents(HashMap modules,HashMap logs){
		if (modules==null){
			return;
		}
		Iterator it=modules.keySet().iterator();
		String id;
		Module mod;
		// Module ancestors are gathered in a separate map because putting into modules while
		// iterating its key set would throw a ConcurrentModificationException; log ancestors can
		// go straight in since the logs key set is iterated.
		HashMap parentModules=new HashMap();
		while(it.hasNext()){
			id=(String)it.next();
			try{
				while(true){
					mod=SiteManagment.getInstance().getParentModule(id);
					if (mod==null){
						break;
					}
					parentModules.put(mod.getId(), mod.getId());
					id=mod.getId();
				}
			}
			catch(Exception e){
			}
		}
		it=parentModules.keySet().iterator();
		while(it.hasNext()){
			id=(String)it.next();
			modules.put(id, id);
		}
		if (logs!=null){
			it=logs.keySet().iterator();
			while(it.hasNext()){
				id=(String)it.next();
				try{
					while(true){
						mod=SiteManagment.getInstance().getParentModule(id);
						if (mod==null){
							break;
						}
						modules.put(mod.getId(), mod.getId());
						id=mod.getId();
					}
				}
				catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * Parses tree XML into a TreeNode tree plus an id-to-node map. The root node gets the text
	 * "root" and a type taken from its id before the first dash, e.g. "Module-m1" gives "Module"
	 * while "0" gives none. A root without an id gives null, as does any parse error; only item
	 * children are followed. The string is turned into bytes with the platform default charset.
	 */
	public static TreeRendererResult getResultFromXMLString(String xmlString){
    	ByteArrayInputStream is=null;
    	TreeRendererResult result=null;
		try{
	    	is=new ByteArrayInputStream(xmlString.getBytes());
	    	Document doc=XMLUtil.parseXML(is);
	    	Element elem=doc.getDocumentElement();
	    	String type=null;
	    	TreeNode root=null;
	    	if (elem!=null){
	    		String text="root";
	    		String id=XMLUtil.getAttribute(elem,ID_ATT,null);
	    		if (id!=null){
					int ind=id.indexOf("-");
					if (ind!=-1 && ind<id.length()-1){
						type=id.substring(0,ind);
					}
					result=new TreeRendererResult();
		    		root=new TreeNode(id,text,type);
		    		HashMap nodes=new HashMap();
		    		result.setTreeNode(root);
		    		result.setNodes(nodes);
					nodes.put(id,root);
		    		Element e;
		    		List list=XMLUtil.getChildsElementsByTagName(elem,XTREE_ITEM_TAG);
		    		TreeRendererResult r;
					for(int i=0;list!=null && i<list.size();i++){
						e=(Element)list.get(i);
						r=getResultFromElement(e);
						if (r!=null){
							root.addChild(r.getTreeNode());
							nodes.putAll(r.getNodes());
						}
					}
	    		}
	    	}
	    	
		}catch(Exception e){
			log.error("Failed to read xml string",e);
			return null;
		}
		finally{
			if (is!=null){
				try{is.close();}catch(IOException e){}
			}
		}
		return result;
		
	}
	
	/**
	 * Items without text or id return null, and their whole subtree is left out of the parent.
	 * When ids repeat, the node added last replaces the earlier one in the map.
	 */
	public static TreeRendererResult getResultFromElement(Element itemElem){
		if (itemElem==null){
			return null;
		}
		String text=XMLUtil.getAttribute(itemElem,TEXT_ATT,null);
		String id=XMLUtil.getAttribute(itemElem,ID_ATT,null);
		String type=null;
		if (text!=null && id!=null){
			int ind=id.indexOf("-");
			if (ind!=-1 && ind<id.length()-1){
				type=id.substring(0,ind);
				if (type==null){
					System.out.println("id: "+id);
				}
			}
			TreeRendererResult result=new TreeRendererResult();
    		TreeNode node=new TreeNode(id,text,type);	
    		HashMap nodes=new HashMap();
    		nodes.put(id,node);
    		result.setNodes(nodes);
    		result.setTreeNode(node);
			Element e;
    		List list=XMLUtil.getChildsElementsByTagName(itemElem,XTREE_ITEM_TAG);
    		TreeRendererResult r;
			for(int i=0;list!=null && i<list.size();i++){
				e=(Element)list.get(i);
				r=getResultFromElement(e);
				if (r!=null){
					node.addChild(r.getTreeNode());
					nodes.putAll(r.getNodes());
				}
			}
    		return result;
		}
		
		return null;
	}
	/**
	 * @return Returns the extIdToAppend.
	 */
	public String getExtIdToAppend() {
		// Also changed as a side effect by renderApplication and renderHostChildren.
		return extIdToAppend;
	}
	/**
	 * @param extIdToAppend The extIdToAppend to set.
	 */
	public void setExtIdToAppend(String extIdToAppend) {
		this.extIdToAppend = extIdToAppend;
	}
	/**
	 * @return Returns the extType.
	 */
	public String getExtType() {
		return extType;
	}
	/**
	 * @param extType The extType to set.
	 */
	public void setExtType(String extType) {
		this.extType = extType;
	}
	/**
	 * @return Returns the createWholeTree.
	 */
	public boolean isCreateWholeTree() {
		return createWholeTree;
	}
	/**
	 * @param createWholeTree The createWholeTree to set.
	 */
	public void setCreateWholeTree(boolean createWholeTree) {
		this.createWholeTree = createWholeTree;
	}
	
	/**
	 * Builds a tree with root id "0" whose items are the top-level applications and, optionally,
	 * an "other" item.
	 */
	public String getApplicationTreeXML(boolean createWholeTree,boolean showOther) {
		Document doc = null;
		Element elem = null;
		try {
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, "0");
			renderApplications(doc,elem,createWholeTree,showOther);
			return XMLUtil.getXml(elem, true);
		} catch (Exception e) {
			log.error("Failed to create application tree xml", e);
			return null;
		}
	}
	
	/**
	 * Sets createWholeTree as a lasting side effect, so modules open fully in this and later
	 * renders. Only applications without a parent are rendered at the top; applicationMembers is
	 * shared across all of them, so the "other" item can leave out members already shown.
	 */
	protected void renderApplications(Document doc,Element parent,boolean createWholeTree,boolean showOther) {
		HashMap applicationMembers=new HashMap();
		setCreateWholeTree(createWholeTree);
		MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
		MetaData[] metaDatas=metaDataMgr.getAllSystemMetaDatas(userContext);
		MetaData child=null;
		String closeImg=MenuUtil.imageFolderClose;
		String openImg=MenuUtil.imageFolderOpen;
		Element elem=null;
		for(int i=0;i< metaDatas.length;i++){
			 child=metaDatas[i];
			 HashSet parents=metaDataMgr.getMetaDataParents(child.getId(),true,false,userContext);
			 if (parents!=null && !parents.isEmpty()){ // render only nodes that are not under any parent
				 continue;
			 }
			 elem=renderApplication(child,metaDataMgr,doc,applicationMembers);
			 if (elem!=null){
				 parent.appendChild(elem);	
			 }
		}
		if (showOther){
			boolean append=false;
			elem=doc.createElement(XTREE_ITEM_TAG);
			elem.setAttribute(TEXT_ATT,"other");	
			elem.setAttribute(ID_ATT,"Application-other");	
			elem.setAttribute(IMAGE0_ATT,closeImg);	
			elem.setAttribute(IMAGE1_ATT,openImg);	
			elem.setAttribute(IMAGE2_ATT,closeImg);	
			elem.setAttribute(CHILD_ATT,"1");
			HashMap logsMap=new HashMap();
			HashMap modulesMap=new HashMap();
			// Fills the two maps with modules and logs that are not associated with any
			// application.
			metaDataMgr.getNonAssociatedModuleMembers(null,modulesMap,logsMap,false);
			String[] modules=(String[])modulesMap.keySet().toArray(new String[modulesMap.size()]);
			String[] logs=(String[])logsMap.keySet().toArray(new String[logsMap.size()]);
			Module mod=null;
			HashSet usedModules=new HashSet();
			ModuleMember log=null;
			Element e=null;
			HashMap availableMembers=new HashMap();
			for(int j=0;modules!=null && j<modules.length;j++){
				try{
					// skip folders without unassociated logs when empty folders are removed
					if ((isRemoveEmptyFolders() && !containsLogsInOther(modules[j]))
							|| (!showSyslogsRootFolder && modules[j].equals("syslogsModule"))){
						// Skipped folders and the syslogs folder never reach renderModuleMember.
						continue;
					}
					mod=SiteManagment.getInstance().getModuleFromId(modules[j]);
				}catch(Exception ee){}
				if (mod!=null){
					// "other" as ext id makes checkMember accept only unassociated members, and
					// ignoreAppMembers true skips anything already rendered under an application.
					e=renderModuleMember(mod,doc,false,null,"other",availableMembers,applicationMembers,true);
					if (e!=null){
						elem.appendChild(e);
						append=true;
						usedModules.add(mod.getId());
					}
				}
			}
			for(int j=0;logs!=null && j<logs.length;j++){
				try{
					log=SiteManagment.getInstance().getModuleMember(logs[j]);
				}catch(Exception ee){}
				if (log!=null){
					e=renderModuleMember(log,doc,false,null,"other",availableMembers,applicationMembers,true);
					if (e!=null){
						elem.appendChild(e);
						append=true;
					}
				}
			}	
			// The "other" item is added only when at least one module or log rendered under it.
			if (append){
				elem.setAttribute(CHILD_ATT,"1");
				parent.appendChild(elem);	
			}
		}
	}
	/**
	 * Renders one application, its child applications (recursively, first) and then its modules
	 * and logs, returning null when nothing was added so empty applications disappear. With unique
	 * ids each application takes a counter value, and the resulting id is also stored in
	 * extIdToAppend and currentApplication for renderModuleMember to read.
	 */
	protected Element renderApplication(MetaData md,MetaDataManager metaDataMgr,Document doc,HashMap applicationMembers){
		String closeImg=MenuUtil.imageFolderClose;
		String openImg=MenuUtil.imageFolderOpen;
		boolean append=false;
		String name=md.getName();
		String type="Application";
		String mdId=md.getId();
		if (mdId!=null && isUseUniqueIds()){
			mdId+=UNIQUE_ID_EXT_PREFIX+counter+UNIQUE_ID_EXT_SUFFIX;
			counter++;
		}
		setExtIdToAppend(mdId);
		String widgetId=mdId;
		if (addTypeToId && type!=null && type.length()>0){
			widgetId=type+"-"+widgetId;
		}
		currentApplication=mdId;
		if (currentHost!=null){
			widgetId="Host"+"-"+currentHost+"^"+widgetId;
		}
		// double quotes and backslashes would break the tree xml
		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");
		Element elem=doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		
		// Child applications are the objects of type "MetaData" linked to this one.
		String[] metaDatas=metaDataMgr.getXplgObjectIdsByMetaDataAndType(md.getId(),"MetaData");
		for(int i=0;metaDatas!=null && i< metaDatas.length;i++){
			String childId=metaDatas[i];
			MetaData child=metaDataMgr.getMetaData(childId);
			if (child==null){
				continue;
			}
			
			Element e=renderApplication(child,metaDataMgr,doc,applicationMembers);
			if (e!=null){
				elem.appendChild(e);
				append=true;
			}
		}
		String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(md.getId(),"Module");
		modules=ModuleMembersUtil.updateModules(modules,true);
		String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(md.getId(),"Log");
		logs=ModuleMembersUtil.updateLogs(modules,logs,true);
		Module mod=null;
		for(int j=0;modules!=null && j<modules.length;j++){
			try{
				if (!showSyslogsRootFolder && modules[j].equals("syslogsModule")){
					continue;
				}
				mod=SiteManagment.getInstance().getModuleFromId(modules[j]);
			}catch(Exception ee){}
			if (mod!=null){
				// In dashboard mode a module must pass checkMember with no ext id before it is
				// rendered.
				if (!isOnlyUseInDashboard() || checkMember(mod,null)){
					// Rendered with ignoreAppMembers false, so every member reached here is
					// recorded for the later "other" check.
					Element e=renderModuleMember(mod,doc,false,null,mdId,new HashMap(),applicationMembers,false);
					if (e!=null){
						elem.appendChild(e);
						append=true;
					}
				}
			}
		}
		ModuleMember log=null;
		for(int j=0;logs!=null && j<logs.length;j++){
			try{
				log=SiteManagment.getInstance().getModuleMember(logs[j]);
			}catch(Exception ee){}
			if (log!=null){
				if (!isOnlyUseInDashboard() || log.isUseInDashboard()){
					Element e=renderModuleMember(log,doc,false,null,mdId,new HashMap(),applicationMembers,false);
					if (e!=null){
						elem.appendChild(e);
						append=true;
					}
				}
			}
		}
		currentApplication=null;
		if (append){
			elem.setAttribute(CHILD_ATT,"1");
			return elem;
		}

		return null;
	}
	
	/**
	 * Host list without children under each host.
	 */
	public String getHostsTreeXML() {
		return getHostsTreeXML(false);
	}
	
	/**
	 * Builds a tree with root id "0" whose items are the hosts in case-insensitive order.
	 */
	public String getHostsTreeXML(boolean includeChildren) {
		Document doc = null;
		Element elem = null;
		try {
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, "0");
			renderHosts(doc, elem,includeChildren);
			return XMLUtil.getXml(elem, true);
		} catch (Exception e) {
			log.error("Failed to create hosts tree xml", e);
			return null;
		}
	}
	
	/**
	 * This method will create tree for all hosts.
	 * The hosts list fetched from HostsManager
	 * @param doc
	 * @param parent
	 * @param includeChildren
	 */
	protected void renderHosts(Document doc,Element parent,boolean includeChildren) {
		// On first use the hosts come from HostsManager and a HostModuleMemberChecker for them is
		// installed; a host map set beforehand skips both steps. Any exception is printed and
		// leaves whatever hosts were already appended.
		try {
			if (hosts==null) {
				hosts = HostsManager.getInstance().getHosts(true); // TODO handle user context and only render relevant hosts
				HostModuleMemberChecker checker=new HostModuleMemberChecker(hosts);
				setModuleMemberChecker(checker);
				if (hosts == null) {
					return;
				}
			}
			List hostsList = new ArrayList();
			hostsList.addAll(hosts.keySet());
			
			if (hostsList.size()>1) {
				// Sorting ignores case, e.g. "beta", "Alpha" become "Alpha", "beta".
				Collections.sort(hostsList, new Comparator() {
					public int compare(Object first, Object second) {
						String host0=(String)first;
						String host1=(String)second;
						return host0.toLowerCase().compareTo(host1.toLowerCase());
					}
				});
			}
			String host=null;
			HostInfo hostInfo=null;
			Element e=null;
			for (int i = 0; i < hostsList.size(); i++) {
				host=(String)hostsList.get(i);
				hostInfo=(HostInfo)hosts.get(host);
				e = renderHost(hostInfo, doc,includeChildren);
				if (e!=null){
					parent.appendChild(e);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders one host's subtree for a client that already has the host node. It needs hosts
	 * filled and a HostModuleMemberChecker installed, which renderHosts does. While it runs,
	 * currentHost prefixes every id with "Host-<host>^"; the host's applications render first,
	 * then an "other" item limited to the host's own modules and logs. currentHost and the
	 * checker's host are cleared before returning.
	 */
	public String getHostTreeXML(String host) {
		Document doc = null;
		Element elem = null;
		String widgetId="Host"+"-"+host;
		try {
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, widgetId);
			elem.setAttribute(OPEN_ATT,"true");
			
			HostInfo hostInfo=null;
			MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
			HashMap metadatas=null;
			currentHost=host;
			hostInfo=(HostInfo)hosts.get(host);
			HashMap applicationMembers=new HashMap();
			if (hostInfo!=null) {	
				((HostModuleMemberChecker)moduleMemberChecker).setCurrentHost(host);
				metadatas=hostInfo.getMetadatas();
				if (metadatas.size()>0) {
					MetaData md=null;
					Element e1=null;
					for (Iterator iter=metadatas.values().iterator();iter.hasNext();) {
						md=(MetaData)iter.next();
						e1 = renderApplication(md,metaDataMgr,doc,applicationMembers); 
						if (e1!=null){
							 elem.appendChild(e1);	
						}
					}
				}
				
				
				String closeImg=MenuUtil.imageFolderClose;
				String openImg=MenuUtil.imageFolderOpen;
				Element e2=null;
				// The "other" application takes a counter value, e.g. counter 7 gives "other[7]"
				// and the item id "Host-h^Application-other[7]".
				currentApplication=("other"+UNIQUE_ID_EXT_PREFIX+counter+UNIQUE_ID_EXT_SUFFIX);
				counter++;
				e2=doc.createElement(XTREE_ITEM_TAG);
				e2.setAttribute(TEXT_ATT,"other");	
				e2.setAttribute(ID_ATT,"Host"+"-"+currentHost+"^"+"Application"+"-"+currentApplication);	
				e2.setAttribute(IMAGE0_ATT,closeImg);	
				e2.setAttribute(IMAGE1_ATT,openImg);	
				e2.setAttribute(IMAGE2_ATT,closeImg);	
				e2.setAttribute(CHILD_ATT,"1");
				
				HashMap logsMap=new HashMap();
				HashMap modulesMap=new HashMap();
				metaDataMgr.getNonAssociatedModuleMembers(null,modulesMap,logsMap,false);
				String[] modules=(String[])modulesMap.keySet().toArray(new String[modulesMap.size()]);
				String[] logs=(String[])logsMap.keySet().toArray(new String[logsMap.size()]);
				
				List cleanLogsList=new ArrayList();
				List cleanModulesList=new ArrayList();
				List logsList=hostInfo.getLogIds();
				if (logsList!=null) {
					cleanLogsList.addAll(logsList);
				}
				List modulesList=hostInfo.getModuleIds();
				if (modulesList!=null) {
					cleanModulesList.addAll(modulesList);
				}
				Module mod=null;
				HashSet usedModules=new HashSet();
				ModuleMember log=null;
				Element e=null;
				boolean hasChildren=false;
				for(int j=0;modules!=null && j<modules.length;j++){
					try{
						// Unassociated modules count only when they are listed for this host.
						if (!cleanModulesList.contains(modules[j])) {
							continue;
						}
						mod=SiteManagment.getInstance().getModuleFromId(modules[j]);
					}catch(Exception ee){}
					if (mod!=null){
						// With unique ids on, checkMember strips the suffix so "other[7]" is
						// matched as "other", which admits only members linked to no application.
						e=renderModuleMember(mod,doc,false,null,currentApplication);
						if (e!=null){
							e2.appendChild(e);
							usedModules.add(mod.getId());
							hasChildren=true;
						}
					}
				}
				for(int j=0;logs!=null && j<logs.length;j++){
					if (!cleanLogsList.contains(logs[j])) {
						continue;
					}
					try{
						log=SiteManagment.getInstance().getModuleMember(logs[j]);
					}catch(Exception ee){}
					if (log!=null){
						e=renderModuleMember(log,doc,false,null,currentApplication);
						if (e!=null){
							e2.appendChild(e);
							hasChildren=true;
						}
					}
				}
				currentApplication=null;
				// The host's "other" item is kept when it has children or when empty containers
				// are rendered.
				if (hasChildren || isRenderEmptyContainerNodes()) {
					e2.setAttribute(CHILD_ATT,"1");
					elem.appendChild(e2);
				}
			}
			currentHost=null;
			((HostModuleMemberChecker)moduleMemberChecker).setCurrentHost(null);
			return XMLUtil.getXml(elem, true);
		} catch (Exception e) {
			log.error("Failed to create host tree xml of host "+host, e);
			return null;
		}
	}
	
	/**
	 * A host has children when it lists log ids. A host with no logs is shown only when it is used
	 * in the dashboard. Selected hosts are marked selected, and checked only when they are leaves;
	 * if includeChildren renders nothing, the host becomes a leaf with child="0" and is checked
	 * when selected, or is dropped when it is not in the dashboard.
	 */
	protected Element renderHost(HostInfo hostInfo,Document doc,boolean includeChildren) {
		if (hostInfo==null) {
			return null;
		}
		String host=hostInfo.getHost();
		String closeImg=MenuUtil.imageFolderClose;
		String openImg=MenuUtil.imageFolderOpen;
		String name=hostInfo.getName();
		String hostId=host;
		String widgetId="Host"+"-"+hostId;
		
		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");
		
		Element elem=doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT,name);	
		elem.setAttribute(ID_ATT,widgetId);	
		elem.setAttribute(IMAGE0_ATT,closeImg);	
		elem.setAttribute(IMAGE1_ATT,openImg);	
		elem.setAttribute(IMAGE2_ATT,closeImg);	
		boolean hasChildren=hostInfo.getLogIds()!=null && !hostInfo.getLogIds().isEmpty();
		
		boolean isUseInDashboard=HostsManager.getInstance().isUseInDashboard(hostInfo);
		if (hasChildren) {
			elem.setAttribute(CHILD_ATT,"1");	
		}
		else if (!isUseInDashboard) { // has no logs and is not in dashboard - no need to show
			return null;
		}
		if (selectedHosts!=null && (selectedHosts.containsKey(hostId)
				|| selectedHosts.containsKey(widgetId))){
			elem.setAttribute(SELECTED_ATT,"1");
			if (!hasChildren) {
				elem.setAttribute(CHECKED_ATT,"1");
			}
		}
		if (hasChildren && includeChildren) {
			boolean result=renderHostChildren(hostInfo,doc,elem);
			if (!result){
				if (!isUseInDashboard) { // no children rendered and not in dashboard - no need to show
					return null;
				}
				elem.setAttribute(CHILD_ATT,"0");	
				if (selectedHosts!=null && (selectedHosts.containsKey(hostId)
						|| selectedHosts.containsKey(widgetId))){
					elem.setAttribute(CHECKED_ATT,"1");
				}
			}
		}
		return elem;
	}
	
	/**
	 * Renders the host's modules and then its logs directly under parent, returning whether any
	 * element was added. The host id becomes the ext id for every node. In dashboard mode the
	 * host's own module and log ids form the only set of ids checkMember accepts. A null
	 * appMembers turns off application tracking.
	 */
	protected boolean renderHostChildren(HostInfo hostInfo,Document doc,Element parent) {
		String serverId=hostInfo.getId();
		setExtIdToAppend(serverId);
		boolean find=false;
		List moduleIdsList=hostInfo.getModuleIds();
		String[] modules=(String[])null;
		HashSet members=isOnlyUseInDashboard()? new HashSet():null;
		if (moduleIdsList!=null) {
			modules=(String[])moduleIdsList.toArray(new String[moduleIdsList.size()]);
			if (members!=null) {
				for(int i=0; i<modules.length;i++) {
					members.add(modules[i]);
				}
			}
		}
		modules=ModuleMembersUtil.updateModules(modules,true);
		
		List logIdsList=hostInfo.getLogIds();
		String[] logs=(String[])null;
		if (logIdsList!=null) {
			logs=(String[])logIdsList.toArray(new String[logIdsList.size()]);
			if (members!=null) {
				for(int i=0; i<logs.length;i++) {
					members.add(logs[i]);
				}
			}
		}
		logs = ModuleMembersUtil.updateLogs(modules,logs,true);
		Module mod=null;
		for(int j=0;modules!=null && j<modules.length;j++){
			try{
				if (!showSyslogsRootFolder && modules[j].equals("syslogsModule")){
					continue;
				}
				mod=SiteManagment.getInstance().getModuleFromId(modules[j]);
			}catch(Exception ee){}
			if (mod!=null){
				// The "Host" kind turns off the metadata filter in checkMember, leaving the id
				// set, dashboard flag and custom checker, which receives the host as its ext id.
				if (isOnlyUseInDashboard() && !checkMember(mod,hostInfo.getHost(),"Host",members)){
					continue;
				}
				Element e=renderModuleMember(mod,doc,false,null,serverId,new HashMap(),null,false);
				if (e!=null){
					parent.appendChild(e);
					find=true;
				}
			}
		}
		ModuleMember log=null;
		for(int j=0;logs!=null && j<logs.length;j++){
			try{
				log=SiteManagment.getInstance().getModuleMember(logs[j]);
			}catch(Exception ee){}
			if (log!=null){
				if (!isOnlyUseInDashboard() ||  log.isUseInDashboard()){
					Element e=renderModuleMember(log,doc,false,null,serverId,new HashMap(),null,false);
					if (e!=null){
						parent.appendChild(e);
						find=true;
					}
				}
			}
		}
		return find;
	}
	
	/**
	 * Parses "Type-id" strings, e.g. "Log-abc" goes to logs as "abc" and "Module-m1" to modules as
	 * "m1"; the split is at the first dash, so ids may contain dashes. Strings with no dash or
	 * ending in one are skipped, as are other types. Ancestors are added for the modules only, and
	 * both maps replace the renderer's.
	 */
	public static void updateRendrerMembers(ModuleMemberRenderer renderer,Set members){
		if (renderer==null || members==null){
			return;
		}
		Iterator it=members.iterator();
		String s;
		int index;
		String id;
		String type;
		HashMap modules=new HashMap();
		HashMap logs=new HashMap();
		while(it.hasNext()){
			s=(String)it.next();
			index=s.indexOf("-");
			if (index==-1 || index ==s.length()-1){ // no type
				continue;
			}
			type=s.substring(0,index);
			id=s.substring(index+1);
			if (type.equals("Log")){
				logs.put(id,id);
			}
			else if (type.equals("Module")){
				modules.put(id,id);
			}
		}
		addModuleMemberParents(modules,null);
		renderer.setModules(modules);
		renderer.setLogs(logs);
	}
	
	/**
	 * Removes every "[digits]" group, e.g. "Module-m1[3]" gives "Module-m1".
	 */
	public static String getIdFromUniqueId(String id){
		if (id==null){
			return id;
		}
		id=id.replaceAll(UNIQUE_ID_EXT_PATTERN,"");
		return id;
	}
	/**
	 * Returns the part after the first "^", e.g. "Host-h^Log-x" gives "Log-x"; without "^" indexOf
	 * is -1 and the whole string is returned.
	 */
	public static String getIdFromHostId(String id){
		if (id==null){
			return id;
		}
		int index=id.indexOf("^");
		id=id.substring(index+1);
		return id;
	}
	/**
	 * Returns the part before the first "^", e.g. "Host-h^Log-x" gives "Host-h"; without "^" the
	 * result is null.
	 */
	public static String getHostFromHostId(String id){
		if (id==null){
			return id;
		}
		int index=id.indexOf("^");
		if (index==-1){
			return null;
		}
		id=id.substring(0,index);
		return id;
	}
	/**
	 * Only "im0" and "im2" (closed) and "im1" (open) are recognized; any other imgType gives an
	 * empty string. Logs always get the plain document icon here.
	 */
	public static String getImageForType(String zalmerioType,String imgType,String baseDir){
		if (baseDir==null){
			baseDir="";
		}
		boolean mergeLog=false;
		String img="";
		if (imgType.equals("im0")|| imgType.equals("im2")){
			img=zalmerioType.equals("Module")?MenuUtil.imageFolderClose:
				(mergeLog?MenuUtil.imageMergeDoc:MenuUtil.imageDoc);
		}
		else if (imgType.equals("im1")){
			img=zalmerioType.equals("Module")?MenuUtil.imageFolderOpen:
				(mergeLog?MenuUtil.imageMergeDoc:MenuUtil.imageDoc);
		}
		return img;
	}
	/**
	 * Reset counter if in use UINQUE (useUniqueIds=true)
	 */
	public void resetCounter(){
		// Makes the next non-root member id end in "[0]" again.
		counter=0;
	}
	
	/**
	 * Restores most options to their defaults, except that useUniqueIds becomes true while a new
	 * instance starts with false. Fields such as hosts, remoteModules, userDatas,
	 * emptyModulesToAdd, modulesToIgnore, logsToIgnore, onlyUseInDashboard and the open and hide
	 * flags keep their values.
	 */
	public void reset(){
		mod=null;
		userContext=null;
		modules=null;
		logs=null;
		filters=null;
		addTypeToId=true;
		disable=false;
		treeNodeExists=false;
		disabledModules=null;
		disabledLogs=null;
		modulesToDisplay=null;
		logsToDisplay=null;
		selectedModules=null;
		selectedLogs=null;
		selectedHosts=null;
		logTypesToIgnore=null;
		modsRadio=false;
		logsRadio=false;
		filtersRadio=false;
		showRootFilter=true;
		showFilters=false;
		showFiltersRisk=false;
		showEnterpriseNodes=false;
		showEnterpriseNodeOnly=false;
		xplgNodeId=null;
		xplgNode=null;
		addParentIdToNodeId=false;
		treeRootId="0";
		extIdToAppend=null;
		extType="MetaData";
		createWholeTree=false;
		removeEmptyFolders=false;
		showRootModule=true;
		logsMapOnlyOpen=false;
		moduleMemberChecker=null;
		useUniqueIds=true;
		counter=0;
		rootIdCounter=-1;
		currentHost=null;
		currentApplication=null;
		applicationIdCounter=-1;
		renderers=new HashMap();
	}
	/**
	 * Returns a new set with each id passed through removeAppFromId; ids that become equal
	 * collapse into one entry, and null gives null.
	 */
	public static HashSet removeAppIds(HashSet set){
		if (set==null){
			return null;
		}
		HashSet result=new HashSet();
		Iterator it=set.iterator();
		String id=null;
		while(it.hasNext()){
			id=(String)it.next();
			id=ZalmerioUtil.removeAppFromId(id);
			result.add(id);
		}
		return result;
	}
	public String addModuleMember(String parentId,ModuleMember member){
		return null;
	}
	/**
	 * renderModuleMember looks helpers up by member type, so a helper is called only when its
	 * getType returns a member type string; registering a second helper with the same type
	 * replaces the first.
	 */
	public void addRenderer(ModuleMemberRenderer renderer){
		if (renderer!=null){
			renderers.put(renderer.getType(),renderer);
		}
	}
	public void removeRenderer(String type){
		renderers.remove(type);
	}
	
	/**
	 * @return the removeEmptyFolders
	 */
	public boolean isRemoveEmptyFolders() {
		return removeEmptyFolders;
	}
	/**
	 * @param removeEmptyFolders the removeEmptyFolders to set
	 */
	public void setRemoveEmptyFolders(boolean removeEmptyFolders) {
		this.removeEmptyFolders = removeEmptyFolders;
	}
	/**
	 * @return the showRootModule
	 */
	public boolean isShowRootModule() {
		return showRootModule;
	}
	/**
	 * @param showRootModule the showRootModule to set
	 */
	public void setShowRootModule(boolean showRootModule) {
		this.showRootModule = showRootModule;
	}
	/**
	 * @return the filters
	 */
	public HashMap getFilters() {
		return filters;
	}
	/**
	 * @param filters the filters to set
	 */
	public void setFilters(HashMap filters) {
		this.filters = filters;
	}
	/**
	 * @return the logsMapOnlyOpen
	 */
	public boolean isLogsMapOnlyOpen() {
		return logsMapOnlyOpen;
	}
	/**
	 * @param logsMapOnlyOpen the logsMapOnlyOpen to set
	 */
	public void setLogsMapOnlyOpen(boolean logsMapOnlyOpen) {
		this.logsMapOnlyOpen = logsMapOnlyOpen;
	}
	/**
	 * @return the showFiltersRisk
	 */
	public boolean isShowFiltersRisk() {
		return showFiltersRisk;
	}
	/**
	 * @param showFiltersRisk the showFiltersRisk to set
	 */
	public void setShowFiltersRisk(boolean showFiltersRisk) {
		this.showFiltersRisk = showFiltersRisk;
	}
	/**
	 * @return the filtersRadio
	 */
	public boolean isFiltersRadio() {
		return filtersRadio;
	}
	/**
	 * @param filtersRadio the filtersRadio to set
	 */
	public void setFiltersRadio(boolean filtersRadio) {
		this.filtersRadio = filtersRadio;
	}
	/**
	 * @return the xplgNode
	 */
	public XplgNode getXplgNode() {
		return xplgNode;
	}
	/**
	 * @param xplgNode the xplgNode to set
	 */
	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}
	/**
	 * @return the addTypeToId
	 */
	public boolean isAddTypeToId() {
		return addTypeToId;
	}
	/**
	 * @param addTypeToId the addTypeToId to set
	 */
	public void setAddTypeToId(boolean addTypeToId) {
		this.addTypeToId = addTypeToId;
	}
	/**
	 * @return the disable
	 */
	public boolean isDisable() {
		return disable;
	}
	/**
	 * @param disable the disable to set
	 */
	public void setDisable(boolean disable) {
		this.disable = disable;
	}
	/**
	 * @return the disabledLogs
	 */
	public HashMap getDisabledLogs() {
		return disabledLogs;
	}
	/**
	 * @param disabledLogs the disabledLogs to set
	 */
	public void setDisabledLogs(HashMap disabledLogs) {
		this.disabledLogs = disabledLogs;
	}
	/**
	 * @return the disabledModules
	 */
	public HashMap getDisabledModules() {
		return disabledModules;
	}
	/**
	 * @param disabledModules the disabledModules to set
	 */
	public void setDisabledModules(HashMap disabledModules) {
		this.disabledModules = disabledModules;
	}
	/**
	 * @return the logs
	 */
	public HashMap getLogs() {
		return logs;
	}
	/**
	 * @param logs the logs to set
	 */
	public void setLogs(HashMap logs) {
		this.logs = logs;
	}
	/**
	 * @return the logsRadio
	 */
	public boolean isLogsRadio() {
		return logsRadio;
	}
	/**
	 * @param logsRadio the logsRadio to set
	 */
	public void setLogsRadio(boolean logsRadio) {
		this.logsRadio = logsRadio;
	}
	/**
	 * @return the logsToDisplay
	 */
	public HashMap getLogsToDisplay() {
		return logsToDisplay;
	}
	/**
	 * @param logsToDisplay the logsToDisplay to set
	 */
	public void setLogsToDisplay(HashMap logsToDisplay) {
		this.logsToDisplay = logsToDisplay;
	}
	/**
	 * @return the selectedLogs
	 */
	public HashMap getSelectedLogs() {
		return selectedLogs;
	}
	/**
	 * @param selectedLogs the selectedLogs to set
	 */
	public void setSelectedLogs(HashMap selectedLogs) {
		this.selectedLogs = selectedLogs;
	}
	/**
	 * @return the selectedModules
	 */
	public HashMap getSelectedModules() {
		return selectedModules;
	}
	/**
	 * @param selectedModules the selectedModules to set
	 */
	public void setSelectedModules(HashMap selectedModules) {
		this.selectedModules = selectedModules;
	}
	/**
	 * @return the selectedHosts
	 */
	public HashMap getSelectedHosts() {
		return selectedHosts;
	}
	/**
	 * @param selectedHosts the selectedHosts to set
	 */
	public void setSelectedHosts(HashMap selectedHosts) {
		this.selectedHosts = selectedHosts;
	}
	/**
	 * @return the logTypesToIgnore
	 */
	public HashSet getLogTypesToIgnore() {
		return logTypesToIgnore;
	}
	/**
	 * @param logTypesToIgnore the logTypesToIgnore to set
	 */
	public void setLogTypesToIgnore(HashSet logTypesToIgnore) {
		this.logTypesToIgnore = logTypesToIgnore;
	}
	/**
	 * Create logTypesToIgnore from this set.
	 * @param types
	 */
	public void setLogTypesToIgnore(String[] types){
		// An empty or null array sets the field to null, which turns log type filtering off in
		// checkMember, renderModuleMember and nowhere else.
		if (types==null || types.length==0){
			logTypesToIgnore=null;
			return;
		}
		logTypesToIgnore=new HashSet();
		for(int i=0;i<types.length;i++){
			logTypesToIgnore.add(types[i]);
		}
	}
	/**
	 * @return the mod
	 */
	public Module getMod() {
		return mod;
	}
	/**
	 * @param mod the mod to set
	 */
	public void setMod(Module mod) {
		this.mod = mod;
	}
	/**
	 * @return the modsRadio
	 */
	public boolean isModsRadio() {
		return modsRadio;
	}
	/**
	 * @param modsRadio the modsRadio to set
	 */
	public void setModsRadio(boolean modsRadio) {
		this.modsRadio = modsRadio;
	}
	/**
	 * @return the modules
	 */
	public HashMap getModules() {
		return modules;
	}
	/**
	 * @param modules the modules to set
	 */
	public void setModules(HashMap modules) {
		this.modules = modules;
	}
	/**
	 * @return the modulesToDisplay
	 */
	public HashMap getModulesToDisplay() {
		return modulesToDisplay;
	}
	/**
	 * @param modulesToDisplay the modulesToDisplay to set
	 */
	public void setModulesToDisplay(HashMap modulesToDisplay) {
		this.modulesToDisplay = modulesToDisplay;
	}
	/**
	 * @return the treeNodeExists
	 */
	public boolean isTreeNodeExists() {
		return treeNodeExists;
	}
	/**
	 * @param treeNodeExists the treeNodeExists to set
	 */
	public void setTreeNodeExists(boolean treeNodeExists) {
		this.treeNodeExists = treeNodeExists;
	}
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	/**
	 * @return the showRootFilter
	 */
	public boolean isShowRootFilter() {
		return showRootFilter;
	}
	/**
	 * @param showRootFilter the showRootFilter to set
	 */
	public void setShowRootFilter(boolean showRootFilter) {
		this.showRootFilter = showRootFilter;
	}
	/**
	 * @return the showFilters
	 */
	public boolean isShowFilters() {
		return showFilters;
	}
	/**
	 * @param showFilters the showFilters to set
	 */
	public void setShowFilters(boolean showFilters) {
		this.showFilters = showFilters;
	}
	/**
	 * @return the showEnterpriseNodes
	 */
	public boolean isShowEnterpriseNodes() {
		return showEnterpriseNodes;
	}
	/**
	 * @param showEnterpriseNodes the showEnterpriseNodes to set
	 */
	public void setShowEnterpriseNodes(boolean showEnterpriseNodes) {
		this.showEnterpriseNodes = showEnterpriseNodes;
	}
	/**
	 * @return the showEnterpriseNodeOnly
	 */
	public boolean isShowEnterpriseNodeOnly() {
		return showEnterpriseNodeOnly;
	}
	/**
	 * @param showEnterpriseNodeOnly the showEnterpriseNodeOnly to set
	 */
	public void setShowEnterpriseNodeOnly(boolean showEnterpriseNodeOnly) {
		this.showEnterpriseNodeOnly = showEnterpriseNodeOnly;
	}
	/**
	 * @return the xplgNodeId
	 */
	public String getXplgNodeId() {
		return xplgNodeId;
	}
	/**
	 * @param xplgNodeId the xplgNodeId to set
	 */
	public void setXplgNodeId(String xplgNodeId) {
		this.xplgNodeId = xplgNodeId;
	}
	/**
	 * @return the addParentIDToNodeId
	 */
	public boolean isAddParentIDToNodeId() {
		return addParentIdToNodeId;
	}
	/**
	 * @param addParentIdToNodeId the addParentIdToNodeId to set
	 */
	public void setAddParentIdToNodeId(boolean addParentIdToNodeId) {
		this.addParentIdToNodeId = addParentIdToNodeId;
	}
	/**
	 * @return the moduleMemberChecker
	 */
	public ModuleMemberRendererMemberChecker getModuleMemberChecker() {
		return moduleMemberChecker;
	}
	/**
	 * @param moduleMemberChecker the moduleMemberChecker to set
	 */
	public void setModuleMemberChecker(
			ModuleMemberRendererMemberChecker moduleMemberChecker) {
		this.moduleMemberChecker = moduleMemberChecker;
	}
	/**
	 * @return the useUniqueIds
	 */
	public boolean isUseUniqueIds() {
		return useUniqueIds;
	}
	/**
	 * @param useUniqueIds the useUniqueIds to set
	 */
	public void setUseUniqueIds(boolean useUniqueIds) {
		// When on, every rendered id gets a "[n]" suffix from counter, which keeps rising until
		// resetCounter or reset.
		this.useUniqueIds = useUniqueIds;
	}
	/**
	 * @return the rootIdCounter
	 */
	public int getRootIdCounter() {
		return rootIdCounter;
	}
	/**
	 * @param rootIdCounter the rootIdCounter to set
	 */
	public void setRootIdCounter(int rootIdCounter) {
		// Read only while useUniqueIds is on; -1 leaves the root id without a suffix.
		this.rootIdCounter = rootIdCounter;
	}
	/**
	 * @return the hosts
	 */
	public HashMap getHosts() {
		return hosts;
	}
	/**
	 * @param hosts the hosts to set
	 */
	public void setHosts(HashMap hosts) {
		// Setting hosts here means renderHosts does not install a HostModuleMemberChecker, yet
		// getHostTreeXML casts moduleMemberChecker to that type, so one has to be set as well.
		this.hosts = hosts;
	}
	/**
	 * @return the currentHost
	 */
	public String getCurrentHost() {
		return currentHost;
	}
	/**
	 * @param currentHost the currentHost to set
	 */
	public void setCurrentHost(String currentHost) {
		this.currentHost = currentHost;
	}
	/**
	 * @return the currentApplication
	 */
	public String getCurrentApplication() {
		return currentApplication;
	}
	/**
	 * @param currentApplication the currentApplication to set
	 */
	public void setCurrentApplication(String currentApplication) {
		this.currentApplication = currentApplication;
	}
	/**
	 * @return the applicationIdCounter
	 */
	public int getApplicationIdCounter() {
		return applicationIdCounter;
	}
	/**
	 * @param applicationIdCounter the applicationIdCounter to set
	 */
	public void setApplicationIdCounter(int applicationIdCounter) {
		this.applicationIdCounter = applicationIdCounter;
	}
	
	/**
	 * Key under which addRenderer stores this renderer.
	 */
	public String getType(){
		return MODULE_MEMBER_RENDERER_TYPE;
	}
	/**
	 * @return the checkApplicationMembers
	 */
	public boolean isCheckApplicationMembers() {
		return checkApplicationMembers;
	}
	/**
	 * @param checkApplicationMembers the checkApplicationMembers to set
	 */
	public void setCheckApplicationMembers(boolean checkApplicationMembers) {
		this.checkApplicationMembers = checkApplicationMembers;
	}
	/**
	 * @return the renderEmptyContainerNodes
	 */
	public boolean isRenderEmptyContainerNodes() {
		return renderEmptyContainerNodes;
	}
	/**
	 * @param renderEmptyContainerNodes the renderEmptyContainerNodes to set
	 */
	public void setRenderEmptyContainerNodes(boolean renderEmptyContainerNodes) {
		this.renderEmptyContainerNodes = renderEmptyContainerNodes;
	}
	/**
	 * @return the showModulesOnly
	 */
	public boolean isShowModulesOnly() {
		return showModulesOnly;
	}
	/**
	 * @param showModulesOnly the showModulesOnly to set
	 */
	public void setShowModulesOnly(boolean showModulesOnly) {
		this.showModulesOnly = showModulesOnly;
	}
	/**
	 * @return the openRootModule
	 */
	public boolean isOpenRootModule() {
		return openRootModule;
	}
	/**
	 * @param openRootModule the openRootModule to set
	 */
	public void setOpenRootModule(boolean openRootModule) {
		this.openRootModule = openRootModule;
	}
	/**
	 * @return the openRootStorageModule
	 */
	public boolean isOpenRootStorageModule() {
		return openRootStorageModule;
	}
	/**
	 * @param openRootStorageModule the openRootStorageModule to set
	 */
	public void setOpenRootStorageModule(boolean openRootStorageModule) {
		this.openRootStorageModule = openRootStorageModule;
	}
	/**
	 * @return the modulesToIgnore
	 */
	public HashSet getModulesToIgnore() {
		return modulesToIgnore;
	}
	/**
	 * @param modulesToIgnore the modulesToIgnore to set
	 */
	public void setModulesToIgnore(HashSet modulesToIgnore) {
		this.modulesToIgnore = modulesToIgnore;
	}
	/**
	 * @return the logsToIgnore
	 */
	public HashSet getLogsToIgnore() {
		return logsToIgnore;
	}
	/**
	 * @param logsToIgnore the logsToIgnore to set
	 */
	public void setLogsToIgnore(HashSet logsToIgnore) {
		this.logsToIgnore = logsToIgnore;
	}
	/**
	 * @return the remoteModules
	 */
	public HashMap getRemoteModules() {
		return remoteModules;
	}
	/**
	 * @param remoteModules the remoteModules to set
	 */
	public void setRemoteModules(HashMap remoteModules) {
		this.remoteModules = remoteModules;
	}
	/**
	 * @return the userDatas
	 */
	public HashMap getUserDatas() {
		return userDatas;
	}
	/**
	 * @param userDatas the userDatas to set
	 */
	public void setUserDatas(HashMap userDatas) {
		this.userDatas = userDatas;
	}
	
	/**
	 * Entries are appended in order under their type, so adding the same name twice emits two
	 * userdata children.
	 */
	public void addUserData(String type,String name,String value){
		if (userDatas==null){
			userDatas=new HashMap();
		}
		List list=(List)userDatas.get(type);
		if (list==null){
			list=new ArrayList();
			userDatas.put(type,list);
		}
		list.add(new ModuleMemberUserData(name,value));
	}
	/**
	 * @return the emptyModulesToAdd
	 */
	public List getEmptyModulesToAdd() {
		return emptyModulesToAdd;
	}
	/**
	 * @param emptyModulesToAdd the emptyModulesToAdd to set
	 */
	public void setEmptyModulesToAdd(List emptyModulesToAdd) {
		this.emptyModulesToAdd = emptyModulesToAdd;
	}
	/**
	 * @return the addStorageIndication
	 */
	public boolean isAddStorageIndication() {
		return addStorageIndication;
	}
	/**
	 * @param addStorageIndication the addStorageIndication to set
	 */
	public void setAddStorageIndication(boolean addStorageIndication) {
		this.addStorageIndication = addStorageIndication;
	}
	/**
	 * @return the hideRootModuleIfNoStorageModule
	 */
	public boolean isHideRootModuleIfNoStorageModule() {
		return hideRootModuleIfNoStorageModule;
	}
	/**
	 * @param hideRootModuleIfNoStorageModule the hideRootModuleIfNoStorageModule to set
	 */
	public void setHideRootModuleIfNoStorageModule(
			boolean hideRootModuleIfNoStorageModule) {
		this.hideRootModuleIfNoStorageModule = hideRootModuleIfNoStorageModule;
	}
	/**
	 * @return the checkEditPermissions
	 */
	public boolean isCheckEditPermissions() {
		return checkEditPermissions;
	}
	/**
	 * @param checkEditPermissions the checkEditPermissions to set
	 */
	public void setCheckEditPermissions(boolean checkEditPermissions) {
		this.checkEditPermissions = checkEditPermissions;
	}
	public boolean isOnlyUseInDashboard() {
		return onlyUseInDashboard;
	}
	public void setOnlyUseInDashboard(boolean onlyUseInDashboard) {
		this.onlyUseInDashboard = onlyUseInDashboard;
	}
	
}
