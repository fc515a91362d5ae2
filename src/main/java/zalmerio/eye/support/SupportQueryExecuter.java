/*
 * Resolves query keys into a handler, flattens any nested handler groups into leaf handlers, and
 * merges their queries into one combined query, optionally seeded with preset data per query key.
 * executeQuery splits the node ids into contiguous slices across at most ten worker threads and
 * blocks until every worker reports finished. Each worker connects to its nodes one at a time and
 * sends the shared query. Per-node results are collected through synchronized methods into a map
 * of node id to combined result. The export methods turn that map into XML inside an archive, as
 * one document or as one entry per node with progress reported through JobStatus.
 */
package zalmerio.eye.support;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.MultiSupportQuery;
import zalmerio.support.MultiSupportResult;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.SupportQueryHandlerGroup;
import zalmerio.support.SupportResult;
import zalmerio.support.messaging.producers.GetSupportInfoProducerHandler;

/**
 * Execute support query on all specified list of xplgNode.
 * The xplgNodes will be divided between different threads,
 * each thread executes the query on its own set of xplgNodes.
 *
 */
public class SupportQueryExecuter
{
    String[] xplgNodeIds; // xplgNode ids to run this query on
    SupportQuery supportQuery; // the query which we are going to execute
    SupportQueryHandler handler; // the supportQueryHandler which responsible on adding information to the query before we execuete
    /**
     * Set by executeQuery to the smallest of the leaf handler count, MAX_EXECUTION_THREADS and the
     * node count.
     */
    int numOfExecutionThread;
    
    /**
     * Maps each ExecutionThread to an Integer status of CREATED, RUNNING or FINISHED; written
     * through updateThreadStatus and polled by isFinished.
     */
    HashMap threadsStatus = new HashMap();
    /**
     * Node id to MultiSupportResult holding every leaf result gathered for that node; filled only
     * through addResult.
     */
    HashMap results = new HashMap();
    
    /**
     * Progress messages for exportResultsSeperately, which resets it and then adds one line per
     * exported node.
     */
    protected JobStatus status = new JobStatus();
    protected HashMap queriesData  = new HashMap();
    
    public static final String SUPPORT_TAG = "Support";
    public static final int MAX_EXECUTION_THREADS = 10;

    /**
     * Thread lifecycle codes: CREATED is set before start, RUNNING when run begins, and FINISHED
     * in run's finally block.
     */
    public static final int UNKNOWN = 0;
    // Running statuses:
    public static final int RUNNING = 1;
    public static final int FINISHED = 2;
    
    public static final int CREATED = 3;
    
    
    /**
     * Leaves node ids, handler and query unset; none of the other constructors' setup happens
     * here.
     */
    public SupportQueryExecuter()
    {
    }
    
    public SupportQueryExecuter(String[] xplgNodeIds, String[] queriesKeys)
    {
        this.xplgNodeIds = xplgNodeIds;
        // handler must be resolved first, because getAllHandlers reads it to build the query.
        handler = SupportManager.getInstance().getSupportHandlerByKeys(queriesKeys);
        createQueryFromHandlers(getAllHandlers());
    }

    /**
     * Constructor which is equal to the first. But here you can build a queriesData Hashmap to send the queries with pre-defined information
     * @param xplgNodeIds - the xplgNodeids to send the query to
     * @param queriesKeys - the keys of the queries to be executed
     * @param queriesDatas - a hashmap with query key -> (String key -> value) hashmap
     */
    public SupportQueryExecuter(String[] xplgNodeIds, String[] queriesKeys, HashMap queriesDatas)
    {
        this.xplgNodeIds = xplgNodeIds;
        handler = SupportManager.getInstance().getSupportHandlerByKeys(queriesKeys);
        // Same as the two-argument constructor, but each built query is also given the preset
        // entries stored under its own query key.
        createQueryFromHandlers(getAllHandlers(), queriesDatas);
    }

    public SupportQueryHandler[] getExecutableHandlers()
    {
        SupportQueryHandler[] handlers = getHandlers(handler);
        // Sorts by handler name with nulls first; the array comes fresh from getHandlers, so
        // sorting it leaves handler untouched.
        Arrays.sort(handlers, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 == o2) return 0;
                if (o1 == null) return -1;
                if (o2 == null) return 1;
                SupportQueryHandler h1 = (SupportQueryHandler)o1;
                SupportQueryHandler h2 = (SupportQueryHandler)o2;
                return h1.getName().compareTo(h2.getName());
            }
          });
        return handlers;
    }
    
    /**
     * Creates a query from handlers
     * @param handlers the handlers that will create support queries 
     */
    private void createQueryFromHandlers(SupportQueryHandler[] handlers)
    {
        createQueryFromHandlers(handlers, null);
    }
    
    /**
     * Creates a query from handlers
     * @param handlers the handlers that will create support queries 
     */
    private void createQueryFromHandlers(SupportQueryHandler[] handlers, HashMap queriesData)
    {
        // Handlers that return null add nothing, so the combined query may hold fewer queries than
        // there are handlers, or none.
        MultiSupportQuery query = new MultiSupportQuery();
        for (int i = 0; i < handlers.length; i++)
        {
            SupportQuery q = handlers[i].createSupportQuery(queriesData);
            if (q != null)
            {
                if (queriesData != null)
                {
                    // Preset data is looked up by the key of the query just built. For example, an
                    // entry "logs" -> {"days" -> 3} adds "days"=3 only to the query whose key is
                    // "logs".
                    HashMap data = (HashMap)queriesData.get(q.getQueryKey());
                    if (data != null)
                    {
                        Iterator it = data.entrySet().iterator(); 
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry)it.next();
                            String key = (String)entry.getKey();
                            Object obj = entry.getValue();
                            q.addQueryData(key, obj);
                        }
                    }
                }
                query.addQuery(q);
            }
        }
        // Replaces any earlier query; executeQuery's workers all send this one object.
        supportQuery = query;
    }    
    
    public SupportQueryHandler[] getAllHandlers()
    {
        return getHandlers(handler);
    }
    
    /**
     * Get all query handlers under specific query handler,
     * flattening nested handler groups.
     * @return array of handlers
     */
    private SupportQueryHandler[] getHandlers(SupportQueryHandler queryHandler)
    {
        // A null handler yields an empty array, and a plain handler yields itself as the only
        // element.
        List list = new LinkedList();
        if (queryHandler != null)
        {
            if (queryHandler instanceof SupportQueryHandlerGroup)
            {
                SupportQueryHandlerGroup group = (SupportQueryHandlerGroup)queryHandler;
                SupportQueryHandler[] handlers = group.getHandlers();
                SupportQueryHandler handler = null;
                for (int i = 0; i < handlers.length; i++)
                {
                    handler = handlers[i];
                    if (handlers[i] instanceof SupportQueryHandlerGroup)
                    {
                        SupportQueryHandlerGroup g = (SupportQueryHandlerGroup)handler;
                        // Empty or childless subgroups are dropped. For group A{x, B{y, z}, C{}}
                        // the result is [x, y, z], in the groups' own order.
                        if (g.getChildren() != null && g.getChildren().size() != 0)
                        {
                            SupportQueryHandler[] children = getHandlers(g);
                            if (children != null)
                            {
                                list.addAll(Arrays.asList(children));
                            }
                        }
                    }
                    else
                        list.add(handler);
                }
            }
            else list.add(queryHandler);
            
        }
        return (SupportQueryHandler[])list.toArray(new SupportQueryHandler[list.size()]);
    }
    
    /**
     * This method organize and start executing query
     */
    public void executeQuery()
    {
        // Thread count is capped by handlers, by the limit and by nodes. With 12 handlers and 7
        // nodes, min(12, 10) = 10 is cut to 7.
        SupportQueryHandler[] handlers = getHandlers(handler);
        // There is no point to run more than number of handlers, so lets take the minimum
        numOfExecutionThread = handlers.length < MAX_EXECUTION_THREADS ? handlers.length : MAX_EXECUTION_THREADS;
        if (numOfExecutionThread > xplgNodeIds.length)
            numOfExecutionThread = xplgNodeIds.length;
        // Zero threads means no handlers or no nodes; nothing runs and results stay empty.
        if (numOfExecutionThread == 0)
            return;
        
        // lets share the load between the different threads (different handlers)
        int xplgNodesPerThread = xplgNodeIds.length / numOfExecutionThread;
        // and if it's not rounded, we'll give the extra xplgNode(s) to some of the
        // threads (this variable include the remainder of division)
        int threadsWithOneMoreNode = xplgNodeIds.length % numOfExecutionThread;
        // With 11 nodes and 4 threads, each thread gets 2 nodes and 3 are left over. The first
        // three threads take 3 each and the last takes 2, so currentPos ends at 11.
        int currentPos = 0;
        int threadsWithExtraNodeSet = 0;
        
        for (int i = 0; i < numOfExecutionThread; i++)
        {
            ExecutionThread t = new ExecutionThread();
            
            // if we have a thread to give extra one more xplgNode, then we will give it
            int numOfNodesToSet = (threadsWithOneMoreNode - threadsWithExtraNodeSet) > 0 ? xplgNodesPerThread + 1 : xplgNodesPerThread;
            if (numOfNodesToSet > xplgNodesPerThread)
                threadsWithExtraNodeSet++;
            String[] ids = new String[numOfNodesToSet];
            System.arraycopy(xplgNodeIds, currentPos, ids,0, numOfNodesToSet);
            currentPos += numOfNodesToSet;
            
            t.nodesToExecuteQuery = ids;
            // Registering CREATED before start ensures a fast thread's RUNNING or FINISHED update
            // cannot be overwritten afterwards, which would leave isFinished false forever.
            updateThreadStatus(t, new Integer(CREATED));
            t.start();
            
        }
        
        // Polls every 100 ms and blocks the caller; an interrupt is printed and the wait
        // continues.
        while (!isFinished())
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        
    }
    
    /**
     * True when every registered status is FINISHED, including when no thread was registered.
     */
    private boolean isFinished()
    {
        Iterator it = threadsStatus.values().iterator();
        while (it.hasNext())
        {
            Integer status = (Integer)it.next();
            if (status.intValue() != FINISHED)
                return false;
        }
        return true;
        
    }
    
    /**
     * Synchronized method - will update thread status
     * @param thread thread to update
     * @param status status to set
     */
    private synchronized void updateThreadStatus(ExecutionThread thread, Integer status)
    {
        // Shares the instance lock with addResult, so status writes and result writes from workers
        // are serialized.
        threadsStatus.put(thread, status);
    }
    
    /**
     * Combined results are unpacked recursively, the lock being reentrant, so the per-node
     * container only ever receives leaf results.
     */
    private synchronized void addResult(String xplgNodeId, SupportResult result)
    {
        // if this is a MultiSupportResult we build recursive map 
        if (result instanceof MultiSupportResult) 
        {
            MultiSupportResult multi = (MultiSupportResult)result;
            SupportResult[] childResults = multi.getAllResults();
            for (int i = 0; i < childResults.length; i++)
            {
                addResult(xplgNodeId, childResults[i]);
            }
            return;
        }
        
        MultiSupportResult multiResult = (MultiSupportResult)results.get(xplgNodeId);
        if (multiResult == null)
        {
            multiResult = new MultiSupportResult();
            multiResult.setKey("multi");
            // A newly created container takes its failed flag from the leaf that creates it; later
            // leaves are only appended.
            if (result.isFailed())
                multiResult.setFailed(result.isFailed()); // if the result is failed, set the multiresult as failed too.
        }
        multiResult.addResult(result);
        results.put(xplgNodeId, multiResult);
    }
    
    /**
     * this thread will execute the query on defined set of xplgNode's
     *
     */
    class ExecutionThread extends Thread
    {
        /**
         * The contiguous slice of node ids assigned by executeQuery before start.
         */
        String[] nodesToExecuteQuery;
        
        public void run()
        {
            updateThreadStatus(this, new Integer(RUNNING));
            SiteManagment mgmt = SiteManagment.getInstance();
            CloudMgr cmgr = mgmt.getCloudMgr();
            // One producer per thread, reused for each of this thread's nodes, so its result is
            // read right after each send.
            GetSupportInfoProducerHandler supportInfoMessageHandler = new GetSupportInfoProducerHandler(supportQuery);
            ZalmeRioClientCommunication comm = null;
            try
            {
            // Nodes are handled one after another; an exception from lookup or sending ends this
            // thread's loop, and later nodes in its slice get no result.
            for (int i = 0; i < nodesToExecuteQuery.length; i++)
            {
                // get the xplgNode object
                XplgNode xplgNode = cmgr.getNodeById(nodesToExecuteQuery[i]);
                comm = xplgNode.createZalmeRioClientCommunication();
                try
                {
                    comm.connect();
                } 
                catch (Exception e)
                {
                    // A node that cannot be connected still gets a failed entry with health 0, so
                    // it appears in the results.
                    SupportResult result = new SupportResult();
                    result.setHealthState(0);
                    result.setMessage("Failed to connect");
                    result.setFailed(true);
                    addResult(nodesToExecuteQuery[i], result);
                    continue;
                }
                
                try
                {
                    ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
                    executer.sendMessage(supportInfoMessageHandler);
                }
                finally
                {
                    // The connection is closed even if sending throws.
                    comm.close();
                }
                
                // Holds the result of the most recent send, which is this node's.
                SupportResult supportResult = supportInfoMessageHandler.getSupportResult();
                addResult(nodesToExecuteQuery[i], supportResult);
            }
            }
            finally
            {
                // Runs even when the loop throws, so executeQuery's polling still ends.
                updateThreadStatus(this, new Integer(FINISHED));
            }
            
        }
    }

    public HashMap getResults()
    {
        // Returns the live map rather than a copy.
        return results;
    }
    
    public SupportQuery getSupportQuery()
    {
        return supportQuery;
    }
    
    /**
     * Builds one Support element holding an XplgNode element named after each node still known to
     * CloudMgr, stores it as Support.xml in a new archive and returns the archive file.
     */
    public static File exportResults(HashMap results) throws Exception
    {
        SiteManagment mgmt = SiteManagment.getInstance();
        CloudMgr cmgr = mgmt.getCloudMgr();
        Document doc = XMLUtil.buildXml();
        
        Element elem = doc.createElement(SUPPORT_TAG);
        Iterator it = results.entrySet().iterator();
        
        Element xplgNodeElem = null;
        Element resultElem = null;
        
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            String xplgNodeId = (String)entry.getKey();
            XplgNode node = cmgr.getNodeById(xplgNodeId);
            if (node == null)
                continue; // xplgNode does not exist anymore
            SupportResult result = (SupportResult)entry.getValue();
            xplgNodeElem = doc.createElement("XplgNode");
            xplgNodeElem.setAttribute("name", node.getName());
            // A result that renders to null leaves an empty XplgNode element carrying only its
            // name.
            resultElem = result.getAsXML(doc);
            if (resultElem != null)
                xplgNodeElem.appendChild(resultElem);
            elem.appendChild(xplgNodeElem);
        }
        // The root is attached only after all children are built, since a Document accepts a
        // single root element.
        doc.appendChild(elem);
        
        ArchiveService service = null;
        // The archive id is the current time in milliseconds.
        String id = String.valueOf(System.currentTimeMillis());
        boolean useSiteTempDir = true;
        if (!useSiteTempDir) {
        	 service = new ArchiveService(Configuration.ZALMERIO_TEMP_PATH, id);
        }
        else {
        	// useSiteTempDir is fixed to true, so this branch, the site temp root, is the one
        	// taken.
        	service = new ArchiveService(ArchiveService.getTempSiteRootDir(), id);
        }
        // Order matters: create the archive, add the entry, then close it before asking for the
        // file.
        service.createArchive();
        service.addXMLEntryToArchive("Support.xml", doc, "support data");
        service.closeArchive();
        return service.getArchiveFile();
    }

    public File exportResultsSeperately() throws Exception
    {
    	// Exports this executer's own collected results.
    	return exportResultsSeperately(results);
    }
    
    public File exportResultsSeperately(HashMap results) throws Exception
    {
    	// A null map returns null without touching the status or creating an archive.
    	if (results == null)
    		return null;

    	// reset the job status before reporting progress
    	status.reset();
    	SiteManagment mgmt = SiteManagment.getInstance();
        CloudMgr cmgr = mgmt.getCloudMgr();
        Iterator it = results.entrySet().iterator();
        
        ArchiveService service = null;
        String id = String.valueOf(System.currentTimeMillis());
        boolean useSiteTempDir = true;
        if (!useSiteTempDir) {
        	 service = new ArchiveService(Configuration.ZALMERIO_TEMP_PATH, id);
        }
        else {
        	service = new ArchiveService(ArchiveService.getTempSiteRootDir(), id);
        }
        service.createArchive();
    	while (it.hasNext())
        {
            // A fresh Document per node, so each archive entry holds exactly one XplgNode.
            Document doc = XMLUtil.buildXml();
            
            Element elem = doc.createElement(SUPPORT_TAG);
        	Element xplgNodeElem = null;
            Element resultElem = null;
            
        	Map.Entry entry = (Map.Entry)it.next();
            String xplgNodeId = (String)entry.getKey();
            XplgNode node = cmgr.getNodeById(xplgNodeId);
            if (node == null)
                continue; // xplgNode does not exist anymore
            // Nodes skipped because they no longer exist produce no status line.
            status.addStatus("Receiving support information from " + node.getName());
            SupportResult result = (SupportResult)entry.getValue();
            xplgNodeElem = doc.createElement("XplgNode");
            xplgNodeElem.setAttribute("name", node.getName());
            resultElem = result.getAsXML(doc);
            if (resultElem != null)
                xplgNodeElem.appendChild(resultElem);
            elem.appendChild(xplgNodeElem);
            doc.appendChild(elem);
            
            String xplgNodeName = node.getName();
            // Whitespace becomes underscores, so "Web Node 1" is stored as Support_Web_Node_1.xml.
            xplgNodeName = xplgNodeName.replaceAll("[\\s]", "_"); // no whitespace in the archive entry name
            service.addXMLEntryToArchive("Support_" + xplgNodeName  +".xml", doc, "support data");
        }

    	
    	// Closed even when no entry was added, so an empty map still produces an archive file.
    	service.closeArchive();
        return service.getArchiveFile();
		
	}
    
    public JobStatus getStatus() {
		return status;
	}
	
	/**
	 * Replaces the tracker that exportResultsSeperately resets and writes progress to.
	 */
	public void setStatus(JobStatus status) {
		this.status = status;
	}
}
