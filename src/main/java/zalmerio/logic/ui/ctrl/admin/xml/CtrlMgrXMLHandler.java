/*
 * Stores workspace and data-session definitions in two XML files under the repository config
 * directory, and keeps each data-session runtime as a directory tree under the repository data
 * directory. Reads parse the whole file each time and build fresh Workspace or DataSession
 * objects, so nothing is cached between calls. Each change to a definition reads the full array,
 * replaces, appends or removes one entry, and rewrites the whole file with a new Root element. A
 * runtime lives at data/<paradigmId>/<runtimeId>, holding sessionRuntime.xml and a transactions
 * folder with one subdirectory per transaction id. The paradigm id is recovered from the runtime
 * id's text before its last hyphen.
 */
package zalmerio.logic.ui.ctrl.admin.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFilterBuilder;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.ctrl.admin.CtrlMgrPersistencyHandler;

public class CtrlMgrXMLHandler extends CtrlMgrPersistencyHandler
{
	/**
	 * Parent folder for workspaces/workspaces.xml and workspaces/dataSessions.xml; made absolute
	 * once, when the handler is created.
	 */
	protected File repositoryConfigDir=new File(Configuration.ZALMERIO_ROOT_PATH+"conf/logic/repository").getAbsoluteFile();
	/**
	 * Root of the runtime tree; each child folder is named after a data-session paradigm id and
	 * holds one folder per runtime id.
	 */
	protected File repositoryDataDir=new File(Configuration.ZALMERIO_ROOT_PATH+"logicRepository/data").getAbsoluteFile();;

	/**
	 * Optional override for the workspaces file; a relative value is resolved against the Zalmerio
	 * root path by getWorkspacesFile.
	 */
	protected String path;
	/**
	 * Cached result of getWorkspacesFile; once set, later calls return it unchanged.
	 */
	protected File filePath;
	/**
	 * Cached result of getDataSessionsFile.
	 */
	protected File dsFilePath;

	public CtrlMgrXMLHandler()
	{
	}

	/**
	 * A null or empty path keeps the default workspaces.xml location under the config directory.
	 */
	public CtrlMgrXMLHandler(String path)
	{
		this();
		this.path=path;
	}

	@Override
	public void setConfiguration(Element elem)
	{
	}

	public File getBaseConfigFile()
	{
		return repositoryConfigDir;
	}

	/**
	 * Resolves the path on the first call and caches it; synchronized so concurrent first calls
	 * agree on one File. For example, path "conf/ws.xml" becomes the absolute file
	 * ZALMERIO_ROOT_PATH + "conf/ws.xml".
	 */
	protected synchronized File getWorkspacesFile()
	{
		if(filePath!=null) return filePath;

		filePath=path==null || path.length()==0?
			new File(repositoryConfigDir,"workspaces/workspaces.xml"):
			new File(path);

		// Only the override path can be relative here, because the default location is built from
		// the already absolute config directory.
		if(!filePath.isAbsolute())
		{
			filePath=new File(Configuration.ZALMERIO_ROOT_PATH+filePath.getPath()).getAbsoluteFile();
		}

		return filePath;
	}

	/**
	 * Resolved once and cached like the workspaces file; the location does not depend on the path
	 * field.
	 */
	protected synchronized File getDataSessionsFile()
	{
		if(dsFilePath!=null) return dsFilePath;

		dsFilePath=new File(repositoryConfigDir,"workspaces/dataSessions.xml");

		if(!dsFilePath.isAbsolute())
		{
			dsFilePath=new File(Configuration.ZALMERIO_ROOT_PATH+dsFilePath.getPath()).getAbsoluteFile();
		}

		return dsFilePath;
	}

	/**
	 * Gives an empty array when the file is missing, when parsing returns null, or when the
	 * document has no Workspaces element.
	 */
	@Override
	public Workspace[] getWorkspaces()
	{
		File workspacesFile=getWorkspacesFile();

		if(!workspacesFile.exists()) return new Workspace[0];

		Document doc=XMLUtil.parseXML(workspacesFile.getAbsolutePath());

		if(doc!=null)
		{
			Element docElem=doc.getDocumentElement();

			Element e=XMLUtil.getElementByTagName(docElem,"Workspaces");

			if(e!=null)
			{
				return getWorkspaces(e);
			}
		}

		return new Workspace[0];
	}

	/**
	 * The DOM getElementsByTagName call finds every Workspace element below elem, nested ones
	 * included, in document order.
	 */
	public Workspace[] getWorkspaces(Element elem)
	{
		List list=new LinkedList();

		NodeList nl=elem.getElementsByTagName("Workspace");

		for(int i=0; i<nl.getLength(); i++)
		{
			Element e=(Element)nl.item(i);

			Workspace ws=getWorkspaceFromDescriptor(e);

			if(ws!=null)
			{
				list.add(ws);
			}
		}

		return (Workspace[])list.toArray(new Workspace[list.size()]);
	}

	/**
	 * The DOM getAttribute returns an empty string for a missing attribute, so id, name and
	 * description come back as "" rather than null.
	 */
	public Workspace getWorkspaceFromDescriptor(Element elem)
	{
		Workspace ws=new Workspace();

		ws.setId(elem.getAttribute("id"));
		ws.setName(elem.getAttribute("name"));
		ws.setDescription(elem.getAttribute("description"));

		// Permissions are attached only when a Permissions child lists at least one edit or view
		// member; otherwise the workspace keeps its default permissions.
		ModuleMemberPermissions perms=getPermissions(elem);

		if(perms!=null)
		{
			ws.setPermissions(perms);
		}

		return ws;
	}

	/**
	 * Builds a Workspace element for saving; description is written only when it is non-null, and
	 * permissions are written as a child element when getPermissionsElement returns one.
	 */
	protected Element getWorkspaceDescriptor(Document doc,Workspace ws,DataSession[] dataSessions)
	{
		Element elem=doc.createElement("Workspace");

		elem.setAttribute("id",ws.getId());
		elem.setAttribute("name",ws.getName());

		if(ws.getDescription()!=null)
		{
			elem.setAttribute("description",ws.getDescription());
		}

		if(ws.getPermissions()!=null)
		{
			Element e=getPermissionsElement(doc,ws.getId(),ws.getPermissions());

			if(e!=null)
			{
				elem.appendChild(e);
			}
		}

		return elem;
	}

	/**
	 * Returns the id under which the workspace was stored, or null when the argument is null or
	 * the save fails.
	 */
	@Override
	public String addWorkspace(Workspace wspace)
	{
		if(wspace==null) return null;

		// Builds a missing id from the name and the current time. With name "My Space-1" and time
		// 123, whitespace, hyphen and pipe runs become underscores, giving "My_Space_1_123". A
		// null name gives "ws_123", and a blank name gives just "123".
		if(wspace.getId()==null || wspace.getId().length()==0)
		{
			String result=String.valueOf(System.currentTimeMillis());

			String name=wspace.getName();

			if(name==null) name="ws";

			if(name!=null &&
			   name.trim().length()>0)
			{
				name=name.replaceAll("[\\s|\\-]+","_");

				result=name+"_"+result;
			}

			wspace.setId(result);
		}

		if(saveWorkspace(wspace))
		{
			return wspace.getId();
		}

		return null;
	}

	/**
	 * Writes the workspaces file first and the data-sessions file only if that succeeds; a null
	 * array for either part rereads that part from disk.
	 */
	public boolean saveWorkspaces(Workspace[] workspaces,DataSession[] dataSessions)
	{
		if(saveWorkspaces(workspaces) && saveDataSessions(dataSessions))
		{
			return true;
		}

		return false;
	}

	/**
	 * Builds a new document whose Root holds a single Workspaces element and overwrites the
	 * workspaces file with it. Any exception is logged and reported as false.
	 */
	protected boolean saveWorkspaces(Workspace[] workspaces)
	{
		try
		{
			// A null argument rewrites the current file contents, which normalises its layout.
			if(workspaces==null) workspaces=getWorkspaces();

			Document doc=XMLUtil.buildXml();

			if(doc!=null)
			{
				Element elem=doc.createElement("Root");

				Element wsElem=doc.createElement("Workspaces");

				for(int i=0;i<workspaces.length;i++)
				{
					Element el=getWorkspaceDescriptor(doc,workspaces[i],new DataSession[0]);

					if(el!=null) wsElem.appendChild(el);
				}

				elem.appendChild(wsElem);
				doc.appendChild(elem);

				XMLUtil.saveXml(doc,getWorkspacesFile());
			}

			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to save workspaces xml",e);
		}

		return false;
	}

	/**
	 * Overwrites dataSessions.xml with a Root holding one DataSessions element. A null argument
	 * rereads the sessions through the global CtrlMgr before writing.
	 */
	protected boolean saveDataSessions(DataSession[] dataSessions)
	{
		try
		{
			if(dataSessions==null) dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

			Document doc=XMLUtil.buildXml();

			if(doc!=null)
			{
				Element elem=doc.createElement("Root");

				Element dataSessionsElem=doc.createElement("DataSessions");

				for(int i=0;i<dataSessions.length;i++)
				{
					Element el=getDataSessionDescriptor(doc,dataSessions[i]);

					if(el!=null) dataSessionsElem.appendChild(el);
				}

				elem.appendChild(dataSessionsElem);
				doc.appendChild(elem);

				XMLUtil.saveXml(doc,getDataSessionsFile());
			}

			return true;
		}
		catch(Exception e)
		{
			log.error("Failed to save data sessions xml",e);
		}

		return false;
	}

	/**
	 * Upserts by id: a workspace whose id is already stored replaces that entry in place, and a
	 * new one is appended at the end. Stored ids are never null, because they are read with
	 * getAttribute.
	 */
	@Override
	public boolean saveWorkspace(Workspace wspace)
	{
		Workspace[] workspaces=getWorkspaces();

		int index=-1;

		for(int i=0;i<workspaces.length;i++)
		{
			Workspace workspace=workspaces[i];

			if(workspace.getId().equals(wspace.getId()))
			{
				index=i;

				break;
			}
		}

		if(index==-1)
		{
			Workspace[] tmpWorkspaces=new Workspace[workspaces.length+1];

			System.arraycopy(workspaces,0,tmpWorkspaces,0,workspaces.length);

			tmpWorkspaces[tmpWorkspaces.length-1]=wspace;

			workspaces=tmpWorkspaces;
		}
		else
		{
			workspaces[index]=wspace;
		}

		return saveWorkspaces(workspaces);
	}

	/**
	 * Returns true without writing when no workspace has this id. On removal, the data-sessions
	 * file is also rewritten from a fresh read.
	 */
	@Override
	public boolean removeWorkspace(String workspaceId)
	{
		Workspace[] workspaces=getWorkspaces();

		int index=-1;

		for(int i=0;i<workspaces.length;i++)
		{
			Workspace workspace=workspaces[i];

			if(workspace.getId().equals(workspaceId))
			{
				index=i;

				break;
			}
		}

		if(index>=0)
		{
			if(workspaces.length==1)
			{
				workspaces=new Workspace[0];
			}
			else
			{
				// Closes the gap. With 4 entries and index 1, element 0 is copied first, then
				// elements 2 and 3 are copied into slots 1 and 2, so tmpWorkspaces.length-index
				// equals 2.
				Workspace[] tmpWorkspaces=new Workspace[workspaces.length-1];

				if(index>0)
					System.arraycopy(workspaces,0,tmpWorkspaces,0,index);

				if(index<workspaces.length-1)
					System.arraycopy(workspaces,index+1,tmpWorkspaces,index,tmpWorkspaces.length-index);

				workspaces=tmpWorkspaces;
			}

			return saveWorkspaces(workspaces,null);
		}

		return true;
	}

	/**
	 * Passes a null CtrlMgr, so the sessions read here do not register themselves with their
	 * parent workspaces.
	 */
	@Override
	public DataSession[] getDataSessionsByWorkspace(String workspaceId)
	{
		return getDataSessions(null,workspaceId);
	}

	public DataSession[] getDataSessions(CtrlMgr ctrlMgr)
	{
		return getDataSessions(ctrlMgr,(String)null);
	}

	/**
	 * Returns every stored session when workspaceId is null or empty; otherwise returns only those
	 * whose parentWorkspaceId attribute equals it. An empty result comes back when the file is
	 * missing or cannot be parsed.
	 */
	protected DataSession[] getDataSessions(CtrlMgr ctrlMgr,String workspaceId)
	{
		File dataSessionsFile=getDataSessionsFile();

		if(!dataSessionsFile.exists()) return new DataSession[0];

		List dsList=new ArrayList();

		Document doc=XMLUtil.parseXML(dataSessionsFile.getAbsolutePath());

		if(doc!=null)
		{
			Element docElem=doc.getDocumentElement();

			List list=XMLUtil.getElementsByTagName(docElem,"DataSession");

			for(int i=0;i<list.size();i++)
			{
				Element dsElem=(Element)list.get(i);

				//filter by parent workspace when one is given
				String parentId=XMLUtil.getAttribute(dsElem, "parentWorkspaceId",null);
				if(workspaceId == null || workspaceId.length() <= 0 || (parentId != null && parentId.length()>0 && workspaceId.equals(parentId)))
				{
					DataSession dataSession=getDataSessionFromDescriptor(ctrlMgr,dsElem);

					if(dataSession!=null)
					{
						dsList.add(dataSession);
					}
				}

			}
		}

		return (DataSession[])dsList.toArray(new DataSession[dsList.size()]);
	}

	/**
	 * Same conversion as the file-based reader, but over a given element and without filtering; a
	 * null element gives an empty array.
	 */
	public DataSession[] getDataSessions(CtrlMgr ctrlMgr,Element elem)
	{
		List list=new LinkedList();

		if(elem!=null)
		{
			NodeList nl=elem.getElementsByTagName("DataSession");
			for(int i=0; i<nl.getLength(); i++)
			{
				Element e=(Element)nl.item(i);

				DataSession ds=getDataSessionFromDescriptor(ctrlMgr,e);

				if(ds!=null)
				{
					list.add(ds);
				}
			}
		}

		return (DataSession[])list.toArray(new DataSession[list.size()]);
	}

	/**
	 * Turns one DataSession element into an object. Its id also becomes the paradigm id of a new
	 * LogicExecutionPolicy, and when ctrlMgr is non-null the id is added to the parent workspace
	 * that ctrlMgr knows. The filter, permission and transaction children are each optional.
	 */
	public DataSession getDataSessionFromDescriptor(CtrlMgr ctrlMgr, Element elem)
	{
    	//create the filter infrastructure from xml
    	LogicExecutionPolicy logicExePolicy = new LogicExecutionPolicy();

		DataSession ds=new DataSession();

		String id=elem.getAttribute("id");
		ds.setId(id);

		ds.setName(elem.getAttribute("name"));
		ds.setDescription(elem.getAttribute("description"));

		String cronExp = elem.getAttribute("cronExp");

		if(cronExp != null)
		{
			ds.setCronExp(cronExp);
		}

    	logicExePolicy.setDataSessionParadigmId(id);

		Element filterElem=XMLUtil.getElementByTagName(elem,"FilterManager");

		if(filterElem!=null)
		{		
			// need to get the xml data filter builder class from the registry
			String className = filterElem.getAttribute("filterBuilderKey");
			
			// if we cant find class key. then not build the new dressed up filter structure
			if (className != null && className.length() > 0)
			{					
				// The key is passed to ClassResourceManager.createObject, and the result must be
				// an XMLDataFilterBuilder, or the cast throws.
				XMLDataFilterBuilder builder = (XMLDataFilterBuilder)ClassResourceManager.createObject(className);
				
				FilterManager filterMan = builder.createFilterManager(filterElem);
				
				// The builder's active filter collection becomes the policy's combined start/end
				// rule.
				logicExePolicy.setCombineStartEndRule(filterMan.getFilterCollectionById(filterMan.getActiveFilterId()));			
			}
		}

		ds.setLogicExePolicy(logicExePolicy);
		// hoursToKeep falls back to 0 when the attribute is absent.
		ds.setHoursToKeep(XMLUtil.getAttribute(elem,"hoursToKeep",0));	

		ModuleMemberPermissions perms=getPermissions(elem);

		if(perms!=null)
		{
			ds.setPermissions(perms);
		}

		//parent ws
		String parentWsId=elem.getAttribute("parentWorkspaceId");

		if(parentWsId!=null)
		{
			ds.setParentWorkspaceId(parentWsId);

			// The workspace learns of this session only through ctrlMgr's own instance; nothing is
			// written back to disk here.
			Workspace parentWs=ctrlMgr==null?null:ctrlMgr.getWorkspaceById(parentWsId);

			if(parentWs!=null)
			{
				parentWs.addDataSessionId(id);
			}
		}

		//set transaction paradigms
		Element transElem=XMLUtil.getElementByTagName(elem,"DataSessionTransactions");

		// A session without a DataSessionTransactions element keeps an empty list of transaction
		// paradigms.
		if(transElem==null) return ds;

		NodeList nl=transElem.getElementsByTagName("DataSessionTransaction");

		for(int i=0; i<nl.getLength(); i++)
		{
			Element e=(Element)nl.item(i);

			String tranId=e.getAttribute("id");

			ds.addTransParadigmId(tranId);
		}

		return ds;
	}

	/**
	 * Gathers Permission entries into edit, view and execute sets by their permissionType. Unknown
	 * types are ignored, and duplicate names collapse within each set.
	 */
	protected ModuleMemberPermissions getPermissions(Element elem)
	{
		ModuleMemberPermissions permissions=new ModuleMemberPermissions();

		Set editMembers=new HashSet();
		Set viewMembers=new HashSet();
		Set executeMembers=new HashSet();

		Element permissionsElem=XMLUtil.getFirstElementByTagName(elem,"Permissions");

		// Returns null when there is no Permissions element; callers then leave the owner's
		// permissions untouched.
		if(permissionsElem==null) return null;

		NodeList nl=permissionsElem.getElementsByTagName("Permission");

		for(int i=0; i<nl.getLength(); i++)
		{
			Element el=(Element)nl.item(i);

			String type=el.getAttribute("permissionType");
			String name=el.getAttribute("entityName");

			if("edit".equals(type))
			{
				editMembers.add(name);
			}
			else if("view".equals(type))
			{
				viewMembers.add(name);
			}
			else if("execute".equals(type))
			{
				executeMembers.add(name);
			}
		}

		// Also returns null when only execute entries exist, so an element that lists nothing but
		// execute members is treated as having no permissions.
		if(editMembers.size()<=0 && viewMembers.size()<=0) return null;

		permissions.setEditMembers(editMembers);
		permissions.setViewMembers(viewMembers);
		permissions.setExecuteMembers(executeMembers);

		return permissions;
	}

	/**
	 * The return value of the save is ignored; the id is returned either way, including one
	 * generated by saveDataSession.
	 */
	@Override
	public String addDataSession(DataSession dses)
	{
		saveDataSession(dses);

		return dses.getId();
	}

	/**
	 * Only the target matters: the session's parent is overwritten, and currentWspaceId is never
	 * consulted.
	 */
	@Override
	public boolean moveDataSession(String sessionId,String currentWspaceId,String targetWspaceId)
	{
		return addSessionToWorkspace(sessionId,targetWspaceId);
	}

	/**
	 * Returns false when no stored session has sessionId; otherwise it sets the parent and
	 * rewrites the whole file.
	 */
	@Override
	public boolean addSessionToWorkspace(String sessionId,String workspaceId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		int index=-1;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionId))
			{
				index=i;

				break;
			}
		}

		if(index==-1)
		{
			return false;
		}

		dataSessions[index].setParentWorkspaceId(workspaceId);
		
		return saveDataSessions(dataSessions);
	}

	/**
	 * Matches on sessionId alone and drops that session's entry from the file; workspaceId takes
	 * no part. It returns true when the id is not found.
	 */
	@Override
	public boolean removeSessionToWorkspace(String sessionId,String workspaceId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		int index=-1;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionId))
			{
				index=i;

				break;
			}
		}

		if(index>=0)
		{
			if(dataSessions.length>1)
			{
				DataSession[] tmpDataSessions=new DataSession[dataSessions.length-1];

				if(index>0)
					System.arraycopy(dataSessions,0,tmpDataSessions,0,index);

				if(index<dataSessions.length-1)
					System.arraycopy(dataSessions,index+1,tmpDataSessions,index,tmpDataSessions.length-index);

				dataSessions=tmpDataSessions;
			}
			else
			{
				dataSessions=new DataSession[0];
			}

			return saveDataSessions(dataSessions);
		}

		return true;
	}

	/**
	 * Applies the same id scheme as addWorkspace when the id is missing, then upserts by id into
	 * the full session list and rewrites dataSessions.xml.
	 */
	@Override
	public boolean saveDataSession(DataSession dses)
	{
		if(dses.getId()==null || dses.getId().length()==0)
		{
			String result=String.valueOf(System.currentTimeMillis());

			String name=dses.getName();

			if(name==null) name="ws";

			if(name!=null &&
			   name.trim().length()>0)
			{
				name=name.replaceAll("[\\s|\\-]+","_");

				result=name+"_"+result;
			}

			dses.setId(result);
		}

		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		int index=-1;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(dses.getId()))
			{
				index=i;

				break;
			}
		}

		if(index==-1)
		{
			DataSession[] tmpDataSessions=new DataSession[dataSessions.length+1];

			System.arraycopy(dataSessions,0,tmpDataSessions,0,dataSessions.length);

			tmpDataSessions[tmpDataSessions.length-1]=dses;

			dataSessions=tmpDataSessions;
		}
		else
		{
			dataSessions[index]=dses;
		}

		return saveDataSessions(dataSessions);
	}

	/**
	 * Returns true without writing when the id is not stored; otherwise the entry is removed with
	 * the same gap-closing copy used for workspaces.
	 */
	@Override
	public boolean removeDataSession(String sessionId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		int index=-1;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionId))
			{
				index=i;

				break;
			}
		}

		if(index>=0)
		{
			if(dataSessions.length==1)
			{
				dataSessions=new DataSession[0];
			}
			else
			{
				DataSession[] tmpDataSessions=new DataSession[dataSessions.length-1];

				if(index>0)
					System.arraycopy(dataSessions,0,tmpDataSessions,0,index);

				if(index<dataSessions.length-1)
					System.arraycopy(dataSessions,index+1,tmpDataSessions,index,tmpDataSessions.length-index);

				dataSessions=tmpDataSessions;
			}

			return saveDataSessions(dataSessions);
		}

		return true;
	}

	/**
	 * Gives the runtime the id "<paradigmId>-<millis>", for example "sales-123", so that
	 * getDataSessionRunimteDir can find its folder later. It returns null and saves nothing when
	 * the paradigm id is empty.
	 */
	@Override
	public synchronized String addRuntimeDataSession(DataSessionRuntime dsr)
	{
		if(dsr.getDataSesParadigmId()==null || dsr.getDataSesParadigmId().length()==0) return null;

		//create id
		String id=dsr.getDataSesParadigmId()+"-"+System.currentTimeMillis();

		dsr.setId(id);

		saveRuntimeDataSession(dsr);

		return dsr.getId();
	}

	/**
	 * On first save, creates data/<paradigmId>/<id>/transactions with one folder per transaction
	 * paradigm of the parent session, then writes the runtime's configuration to
	 * sessionRuntime.xml.
	 */
	@Override
	public boolean saveRuntimeDataSession(DataSessionRuntime dsr)
	{
		if(dsr.getDataSesParadigmId()==null || dsr.getDataSesParadigmId().length()==0)
		{
			String id=dsr.getDataSesParadigmId()+"-"+System.currentTimeMillis();

			dsr.setId(id);
		}

		String id=dsr.getId();

		File dir=new File(repositoryDataDir,dsr.getDataSesParadigmId()+"/"+id);

		if(!dir.exists())
		{
			// Stops with false if the runtime folder cannot be created, before anything is
			// written.
			if(!dir.mkdirs()) return false;

			File transactionsDir=new File(dir, "transactions");
			// Transaction folders are seeded only when the transactions folder is newly created
			// here, which happens once, in the same step that creates the runtime folder.
			if(transactionsDir.mkdirs())
			{
				String paradigmId = dsr.getDataSesParadigmId();
                if(paradigmId != null && paradigmId.length()>0)
                {
                    //need to get the paradigm
                    DataSession ds = ConfigMgr.getInstance().getCtrlMgr().getDataSessionById(paradigmId);
                    if(ds != null)
                    {
                        String[] transIds = ds.getTransParadigmIds();
                        if(transIds != null)
                        {
                            for(int i = 0; i < transIds.length; i++)
                            {
                                File tranFile = new File(transactionsDir, transIds[i]);
                                tranFile.mkdirs();
                            }
                        }
                    }
                }
			}
		}

		File f=new File(dir,"sessionRuntime.xml");

		try
		{
			Document doc=XMLUtil.buildXml();

			Element elem=dsr.getConfiguration(doc);

			// A null configuration element gives false, and no file is written.
			if(elem!=null)
			{
				doc.appendChild(elem);

				XMLUtil.saveXml(doc,f);

				return true;
			}
		}
		catch(Exception e)
		{
			log.error("Failed to save data session runtime "+f,e);
		}

		return false;
	}

	/**
	 * Splits the runtime id at its last hyphen: "sales-eu-123" maps to data/sales-eu/sales-eu-123.
	 * An id with no hyphen, or one that starts with its only hyphen, gives null.
	 */
	protected File getDataSessionRunimteDir(String dsrId)
	{
		int index=dsrId.lastIndexOf("-");

		if(index>0)
		{
			String paradigmId=dsrId.substring(0,index);

			return new File(repositoryDataDir,paradigmId+"/"+dsrId);
		}
		else return null;
	}

	/**
	 * Gives data/<paradigm>/<runtimeId>/transactions/<tranId>, or null when the runtime id cannot
	 * be split.
	 */
	protected File getTranDataSessionRunimteDir(String dsrId,String tranId)
	{
		File f=getDataSessionRunimteDir(dsrId);

		if(f!=null)
		{
			f=new File(new File(f, "transactions"), tranId);
		}

		return f;
	}

	/**
	 * Deletes the runtime folder recursively; false means the folder was not found or deletion
	 * threw.
	 */
	@Override
	public boolean removeRuntimeDataSession(String dsrId)
	{
		File f=getDataSessionRunimteDir(dsrId);

		if(f!=null && f.exists())
		{
			try
			{
				FileUtil.deleteFile(f, true);

				return true;
			}
			catch(Exception e)
			{
				log.error("Filed to delete data session runtime "+f,e);
			}
		}

		return false;
	}

	/**
	 * Returns the names of the subdirectories of the runtime's transactions folder; plain files
	 * are skipped. The result is an empty array when the runtime folder is missing or cannot be
	 * listed.
	 */
	@Override
	public String[] getTransactionIdsForSessionRuntime(String sessionRuntimeId)
	{
		File f=getDataSessionRunimteDir(sessionRuntimeId);

		ArrayList list=new ArrayList();

		if(f != null && f.exists())
		{
			f = new File(f, "transactions");
			try
			{
				File[] transFiles=f.listFiles();

				if(transFiles != null)
				{
					for(int i=0; i<transFiles.length; i++)
					{
						File file=transFiles[i];

						if(file.isDirectory())
						{
							list.add(file.getName());
						}
					}
				}
			}
			catch(Exception e)
			{
				log.error("Filed to get transactions ids data session runtime "+f,e);
			}
		}

		return(String[])list.toArray(new String[list.size()]);
	}

	/**
	 * True only when the transaction folder was newly created; an existing folder or an id that
	 * cannot be resolved gives false.
	 */
	@Override
	public boolean addTransactionToSessionRuntime(String sessionRunId,String transRunId)
	{
		File f=getTranDataSessionRunimteDir(sessionRunId,transRunId);

		if(f!=null && !f.exists())
		{
			return f.mkdirs();
		}

		return false;
	}

	@Override
	public boolean deleteTransactionFromSessionRuntime(String sessionRunId,String transRunId)
	{
		File f=getTranDataSessionRunimteDir(sessionRunId,transRunId);

		if(f!=null && f.exists())
		{
			try
			{
				FileUtil.deleteFile(f, true);

				return true;
			}
			catch(Exception e)
			{
				log.error("Filed to delete transaction data session runtime "+f,e);
			}
		}

		return false;
	}

	/**
	 * Removes the whole transactions folder rather than its contents, so later transaction folders
	 * come back through mkdirs.
	 */
	@Override
	public boolean deleteAllTransactionFromSessionRuntime(String sessionRunId)
	{
		File f=getDataSessionRunimteDir(sessionRunId);

		if(f!=null) f=new File(f, "transactions");

		if(f!=null && f.exists())
		{
			try
			{
				FileUtil.deleteFile(f, true);

				return true;
			}
			catch(Exception e)
			{
				log.error("Filed to delete all transaction from data session runtime "+f,e);
			}
		}

		return false;
	}

	@Override
	public boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId, long timeToKeep)
	{
		return false;
	}

	/**
	 * Returns the stored transaction paradigm ids of the matching session, or an empty array when
	 * no session has that id.
	 */
	@Override
	public String[] getTransactionParadigmForSessionPradigm(String sessionParadigmId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		int index=-1;

		DataSession dsResult=null;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionParadigmId))
			{
				dsResult=ds;

				break;
			}
		}

		if(dsResult!=null)
		{
			return dsResult.getTransParadigmIds();
		}

		return new String[0];
	}

	@Override
	public String[] getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId)
	{
		return new String[0];
	}

	@Override
	public String[] getTransactionParadigmForSessionRuntime(String sessionRuntimeId)
	{
		return getTransactionIdsForSessionRuntime(sessionRuntimeId);
	}

	/**
	 * Returns true without writing when the transaction id is already listed, and false when the
	 * session is not found.
	 */
	@Override
	public boolean addTransactionToSessionParadigm(String sessionPdgmId,String transPdgmId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		int index=-1;

		DataSession dsResult=null;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionPdgmId))
			{
				dsResult=ds;

				break;
			}
		}

		if(dsResult!=null)
		{
			String[] trans=dsResult.getTransParadigmIds();

			for(int i=0;i<trans.length;i++)
			{
				String tran=trans[i];

				if(tran.equals(transPdgmId))
				{
					return true;
				}
			}

			dsResult.addTransParadigmId(transPdgmId);

			return saveDataSessions(dataSessions);
		}

		return false;
	}

	/**
	 * Removes the id from the in-memory session and rewrites the file; false only when the session
	 * is not found.
	 */
	@Override
	public boolean deleteTransactionFromSessionParadigm(String sessionPdgmId,String transPdgmId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		DataSession dsResult=null;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionPdgmId))
			{
				dsResult=ds;

				break;
			}
		}

		if(dsResult!=null)
		{
			dsResult.removeTransParadigmId(transPdgmId);

			return saveDataSessions(dataSessions);
		}

		return false;
	}

	/**
	 * Clears every transaction paradigm of the session and rewrites the file; false when the
	 * session is not found.
	 */
	@Override
	public boolean deleteAllTransactionsFromSessionParadigm(String sessionPdgmId)
	{
		DataSession[] dataSessions=getDataSessions(ConfigMgr.getInstance().getCtrlMgr());

		DataSession dsResult=null;

		for(int i=0;i<dataSessions.length;i++)
		{
			DataSession ds=dataSessions[i];

			if(ds.getId().equals(sessionPdgmId))
			{
				dsResult=ds;

				break;
			}
		}

		if(dsResult!=null)
		{
			dsResult.clearTransParadigmIds();

			return saveDataSessions(dataSessions);
		}

		return false;
	}

	/**
	 * Builds each runtime from its sessionRuntime.xml on every call; the returned list is empty
	 * when the paradigm folder is missing or cannot be listed.
	 */
	@Override
	public ArrayList getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId)
	{
		ArrayList list=new ArrayList();

	 	// Each subdirectory holding a sessionRuntime.xml is one runtime; entries without it are
	 	// skipped and unreadable ones are logged and skipped.
		// No session gives the runtimes of every session.
		if(sessionDsPdgmId==null)
		{
			String[] ids=repositoryDataDir.list();
			// Each top-level entry of the data directory is treated as a paradigm id and read with
			// one recursive call per entry.
			for(int i=0;ids!=null && i<ids.length;i++) list.addAll(getDataSessionRuntimeForSessionPgm(ids[i]));
			return list;
		}
	 	File f=new File(repositoryDataDir,sessionDsPdgmId);

	  	if(f.exists())
	    {
		  	File[] files=f.listFiles();

		  	if(files!=null)
		  	{
				for(int i=0;i<files.length;i++)
			   	{
			    	File dir=files[i];

			       	File file=new File(dir,"sessionRuntime.xml");

			      	if(file.exists())
			     	{
			    		try
			            {
				     		Document doc=XMLUtil.parseXML(file.getAbsolutePath());

				        	if(doc!=null)
				        	{
					       		Element elem=doc.getDocumentElement();

					        	DataSessionRuntime runtime=new DataSessionRuntime();

			                	runtime.setConfiguration(elem);

				        		list.add(runtime);
				        	}
			            }
			        	catch(Exception e)
			            {
			        		log.error("Failed to load data session runtime "+file,e);
			            }
			       	}
				}

		   		return list;
		  	}
		}

	  	return list;
	}

	@Override
	public boolean persistencyMediumOk()
	{
		return true;
	}

	@Override
	public void saveTransactionSessionFilter(String transParadigmId,String sessionId,FilterManager filterMan)
	{
	}

	/**
	 * True when the runtime's folder exists, whether or not it holds sessionRuntime.xml.
	 */
	@Override
	public boolean sessionRuntimeExists(String sessionRuntimeId)
	{
		File f=getDataSessionRunimteDir(sessionRuntimeId);

		if(f!=null && f.exists())
		{

			return true;
		}

		return false;
	}

	@Override
	public FilterManager getTransactionSessionFilter(String transParadigmId,String sessionId)
	{
		return null;
	}

	/**
	 * Takes effect only if getWorkspacesFile has not yet cached filePath; after that, the cached
	 * file keeps being used.
	 */
	public void setFilePath(String path)
	{
		this.path=path;
	}

	@Override
	public void reset() {}

	@Override
	public ArrayList getUpdatedDataSessionRuntimeForSessionPgm(String sessionDsPdgmId)
	{
		//nothing is cached here, so just read again
		return getDataSessionRuntimeForSessionPgm(sessionDsPdgmId);
	}

	@Override
	public DataSession[] getUpdatedDataSessionsByWorkspace(String workspaceId)
	{
		//nothing is cached here, so just read again
		return getDataSessionsByWorkspace(workspaceId);
	}

	@Override
	public Workspace[] getUpdatedWorkspaces()
	{
		//nothing is cached here, so just read again
		return getWorkspaces();
	}
}
