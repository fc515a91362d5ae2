/*
 * Holds one SnapshotLog per log id found under baseDir/data/logs. They are kept both in an ordered
 * list and in a map by log id, and both are changed only while synchronized on the map. init()
 * loads the log directories already on disk, filtered by the user's view permissions. The add
 * methods send records or strings to the right log, creating and configuring a log on first use.
 * removeFromSnapshot() maps references back to logs and flushes each touched log once.
 * getLogView() turns the logs into one browser, or into a temporary merged browser when there are
 * several.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.site.UserContext;

public class SnapshotData {

    protected Logger log=Logger.getLogger(this.getClass());

    protected File baseDir=null;

    protected Snapshot snap=null;

    /**
     * The list keeps insertion order, which getLogView and the remove fallback rely on. The map
     * gives lookup by log id, and both must always hold the same logs.
     */
    protected ArrayList snapshotLogs=new ArrayList();
    protected HashMap snapshotLogsMap=new HashMap();

    protected UserContext userContext=null;

    protected boolean overridePermissions=false;

    public SnapshotData(){}

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void init()throws Exception{
        if(baseDir==null || !baseDir.exists()) return;
        File logsDir=new File(baseDir,"data/logs").getAbsoluteFile();
        if(!logsDir.exists())return;
        File [] logFiles=logsDir.listFiles();
        if(logFiles!=null){
            for(int i=0;i<logFiles.length;++i){
                File currentFile=logFiles[i];
                String lbmId=null;
                ModuleMember currentMM=null;
                // The short-circuit order decides inclusion. A directory is skipped only when
                // there is a user context, its name gives an id, a module member exists for it,
                // override is not in effect, and the user cannot see that member. An exception
                // from the module lookup stops the whole loop and propagates.
                if(userContext==null || (lbmId=extractLogIdFromFileName(currentFile.getPath()))==null || (currentMM=SiteManagment.getInstance().getModuleMember(lbmId))==null || (overridePermissions && Snapshot.allowOverridePermissions) || userContext.isModuleMemberVisible(currentMM.getId())){
                    initSnapshotLog(currentFile);
                }
            }
        }
    }

    protected void initSnapshotLog(File dir)throws Exception{
        String logId=dir.getName();
        SnapshotLog snapLog=new SnapshotLog();
        snapLog.setBaseDir(getBaseDir());
        snapLog.setLogId(logId);
        // Each log is initialized before it is registered, so the map and list only ever contain
        // initialized logs. The directory name becomes the log id.
        snapLog.init();
        synchronized(snapshotLogsMap){
            snapshotLogsMap.put(snapLog.getLogId(),snapLog);
            snapshotLogs.add(snapLog);
        }
    }

    protected void addSnapshotLog(LogBrowsingManager lbm,Object data, boolean doflush)throws Exception{
        if(data==null)
            return;
        if(data instanceof Record) addSnapshotLog(lbm,(Record)data,doflush);
        else if (data instanceof List){
            List lst=(List)data;
            for(int i=0;i<lst.size();++i){
                Object oi=lst.get(i);
                // A list is flushed only after its last element. For example, three records with
                // doflush true are added with flush false, false and then true. An empty list adds
                // nothing and never flushes.
                boolean currentFlush=doflush && (i==lst.size()-1);
                addSnapshotLog(lbm,oi,currentFlush);
            }
        }else if(data instanceof String) addSnapshotLog(lbm,data.toString(),doflush);
        else throw new UnsupportedOperationException("addSnapshotLog - Unsupported type "+data.getClass());
    }

    public void addSnapshotLog(LogBrowsingManager lbm,Record data, boolean doFlush)throws Exception{
        if(data==null || data.getOriginalData()==null)
            return;
        // For a merged browser, the record's source id picks the sub-browser it came from, so the
        // data is stored under that real log.
        if(lbm instanceof MergedLogBrowserManager){
            MergedLogBrowserManager mbm=(MergedLogBrowserManager)lbm;
            String sourceId=data.getSourceID();
            if(sourceId!=null && sourceId.length()>0){
                LogBrowsingManager [] subManagers=mbm.getLogBrowsers();
                if(subManagers!=null){
                    for(int i=0;i<subManagers.length;++i){
                        LogBrowsingManager sm=subManagers[i];
                        if(sm.getId().equals(sourceId)){
                            lbm=sm;
                            break;
                        }
                    }
                }
            }
        }
        // This throws if the browser is still merged, meaning the record had no source id or none
        // of the sub-browsers matched it.
        if(lbm instanceof MergedLogBrowserManager){
            throw new IllegalArgumentException("Cann't add data for merge log "+lbm.getId());
        }
        // The lookup-or-create and the write happen under one lock, so two threads cannot each
        // create a log for the same browser id.
        synchronized(snapshotLogsMap){
            SnapshotLog snapLog=getSnapshotLog(lbm,true);
            if(snapLog!=null){
                snapLog.addData(data);
                if(doFlush)
                    snapLog.flush();
            }
        }
    }

    protected void addSnapshotLog(LogBrowsingManager lbm,String data, boolean doFlush)throws Exception{
        if(data==null || data.length()==0)
            return;

        synchronized(snapshotLogsMap){
            SnapshotLog snapLog=getSnapshotLog(lbm,true);
            if(snapLog!=null){
                snapLog.addData(data);
                if(doFlush)
                    snapLog.flush();
            }
        }
    }

    /**
     * Callers must hold the snapshotLogsMap lock. A new log is keyed by its log id, which
     * createSnapshotLog sets to the browser id, so later lookups by lbm.getId() find it.
     */
    protected SnapshotLog getSnapshotLog(LogBrowsingManager lbm, boolean create)throws Exception{
        SnapshotLog result=(SnapshotLog)snapshotLogsMap.get(lbm.getId());
        if(result==null && create){
            result=createSnapshotLog(lbm);
            if(result!=null){
                snapshotLogsMap.put(result.getLogId(),result);
                snapshotLogs.add(result);
            }
        }
        return result;
    }

    /**
     * refs must not be null. Removals are grouped by log so that each log is flushed at most once,
     * after all references have been removed.
     */
    public void removeFromSnapshot(DataReference [] refs,boolean doFlush)throws Exception{
        HashMap flushMap=new HashMap();
        for(int i=0;i<refs.length;++i){
            DataReference refi=refs[i];
            DataReference refiCurrent=refi;
            String idi=null;
            // For a multi-log reference, only its first inner reference and the id at index 0 are
            // used.
            if(refiCurrent instanceof MultiLogBrowingDataReference){

                MultiLogBrowingDataReference mliDataRef=(MultiLogBrowingDataReference)refiCurrent;
                if(mliDataRef.getDataReferenceCount()>0){
                    refiCurrent=mliDataRef.getDataReferenceAt(0);
                    idi=mliDataRef.getIDAt(0);
                }else if(mliDataRef.getDataReferenceCount()>0){
                    refiCurrent=mliDataRef.getDataReferenceAt(0);
                    idi=mliDataRef.getIDAt(0);
                }

            }
            // The id belongs to the browser made from a snapshot log, so it is turned back into
            // the log id. If nothing matches, the result is empty and the next block falls back to
            // the first log.
            if(idi!=null && idi.length()>0)
                idi=getSnapLbmId(idi);
            synchronized(snapshotLogsMap){
                SnapshotLog snapLog=null;
                if(idi!=null && idi.length()>0){
                    snapLog=(SnapshotLog)snapshotLogsMap.get(idi);
                }else{
                    if(snapshotLogs.size()>0){
                        snapLog=(SnapshotLog)snapshotLogs.get(0);
                    }
                }
                if(snapLog!=null){
                    snapLog.removeData(refiCurrent);
                    idi=snapLog.getLogId();
                    if(!flushMap.containsKey(idi))
                        flushMap.put(idi,snapLog);
                }
            }
        }
        if(doFlush){
            Iterator flushIter=flushMap.values().iterator();
            while(flushIter.hasNext()){
                SnapshotLog snapLog=(SnapshotLog)flushIter.next();
                snapLog.flush();
            }
        }
    }

    /**
     * The browser's configuration is saved before the log is returned, so the new log has it on
     * disk before any data arrives.
     */
    protected SnapshotLog createSnapshotLog(LogBrowsingManager lbm)throws Exception{
        SnapshotLog result=new SnapshotLog();
        result.setLogId(lbm.getId());
        result.setBaseDir(getBaseDir());
        result.saveConf(lbm);
        return result;

    }

    public void flush()throws Exception{
        synchronized(snapshotLogsMap){
            for(int i=0;i<snapshotLogs.size();++i){
                SnapshotLog snpLog=(SnapshotLog)snapshotLogs.get(i);
                snpLog.flush();
            }
        }
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

      /**
       * With no logs this returns null. With one log, that log's browser is returned, renamed
       * after the snapshot. With several, their browsers are merged, and any that fail to build
       * are logged and left out.
       */
      public LogBrowsingManager getLogView(){
        synchronized(snapshotLogsMap){
            if(snapshotLogs.size()==1){
                SnapshotLog snapLog=(SnapshotLog)snapshotLogs.get(0);
                try{
                    LogBrowsingManager result=snapLog.createSnapLbm();
                    if(snap!=null)
                        result.setName(snap.getName());
                    return result;
                }catch(Exception ex){
                    log.error("Failed ot create snap log "+(snap==null?"":snap.getId()));
                    return null;
                }

            }else if(snapshotLogs.size()>0){
                ArrayList tmpList=new ArrayList();
                for(int i=0;i<snapshotLogs.size();++i){
                    SnapshotLog snspLog=(SnapshotLog)snapshotLogs.get(i);
                    try{
                        LogBrowsingManager snapLbm= snspLog.createSnapLbm();
                        if(snapLbm!=null)
                             tmpList.add(snapLbm);
                     }catch(Exception ex){
                         log.error("Failed ot create snap log "+(snap==null?"":snap.getId()));
                    }
                }
                LogBrowsingManager [] subs=(LogBrowsingManager [])tmpList.toArray(new LogBrowsingManager[tmpList.size()]);
                MergedLogBrowserBuilder mlbb=new MergedLogBrowserBuilder();
                if(snap!=null){
                    // The merged id comes from the snapshot id when a snapshot is set. Otherwise
                    // the current time in milliseconds is used.
                    mlbb.setID("SnapshotMerge_"+snap.getId());
                    mlbb.setName(snap.getName());
                }else{
                    mlbb.setID("SnapshotMerge_"+System.currentTimeMillis());
                    mlbb.setName("Snapshot Merge");
                }
                mlbb.setExternalLbms(subs);
                try{
                    mlbb.updateBuilder();
                    MergedLogBrowserManager mlbm=mlbb.getMergeLogBrowser();
                    if(mlbm!=null){
                        BuildersColumnsInfo bcs=mlbb.initAutomaticMergeRecordMask();
                        if(bcs!=null && bcs.getMergeIndexing()!=null){
                            MergeIndexing mi =bcs.getMergeIndexing();
                            MergeAdminHelper.setMergeIndexing(mlbm,mi);
                            mlbm.setRecordMask(bcs.getRecordMask());
                            MergeCustomizationManager mcum=(MergeCustomizationManager)mlbm.getCustomizationManager();
                            // Maps every merge column to itself. For example, three descriptors
                            // give both arrays the values [0, 1, 2].
                            int [] phy=new int[mi.getDescriptorCount()];
                            int [] vi=new int[mi.getDescriptorCount()];
                            for(int t=0;t<vi.length;++t){
                                phy[t]=t;
                                vi[t]=t;
                            }
                            mcum.setCustomizationColumns(phy,vi);
                        }
                        // The merged view is marked temporary and excluded from dashboards,
                        // indexing and statistics. Its charset is taken from the first
                        // sub-browser.
                        mlbm.setUseInDashboard(false);
                        mlbm.setUseInDashboardTask(false);
                        mlbm.setUseIndexing(false);
                        mlbm.setComputeStatistics(false);
                        mlbm.setTemporary(true);
                        mlbm.setCharset(subs[0].getCharset());
                    }
                    return mlbm;
                }catch(Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    public Snapshot getSnap() {
        return snap;
    }

    public void setSnap(Snapshot snap) {
        this.snap = snap;
    }

    /**
     * Compares ids ignoring case against each log's browser, and returns that log's id. If nothing
     * matches it returns an empty string, not null.
     */
    protected String getSnapLbmId(String id){
        String result="";
        for(int i=0;i<snapshotLogs.size();++i){
            SnapshotLog snpLog=(SnapshotLog)snapshotLogs.get(i);
            if(snpLog!=null && snpLog.getSnapLbm()!=null && snpLog.getSnapLbm().getId().equalsIgnoreCase(id))
                return snpLog.getLogId();
        }
        return result;
    }

    public void dispose(){
        ArrayList myLbms=null;
        synchronized(snapshotLogsMap){
            // Copies the list under the lock, then disposes each log outside it, so slow disposal
            // does not block other users of the map.
            myLbms=(ArrayList)snapshotLogs.clone();
        }
        if(myLbms!=null){
            for(int i=0;i<myLbms.size();++i){
                SnapshotLog snapLog=(SnapshotLog) myLbms.get(i);
                if(snapLog!=null)
                    snapLog.dispose();
            }
        }
    }

    /**
     * Same rule as in Snapshot: the text after the last backslash or, failing that, the last
     * slash. A separator at index 0, or none at all, gives null, and init still loads such an
     * entry.
     */
    protected String extractLogIdFromFileName(String fileName){
        String result=null;
        if(fileName!=null && fileName.length()>0){
            int previousFolderIdx=fileName.lastIndexOf("\\");
            if(previousFolderIdx<0)
                previousFolderIdx=fileName.lastIndexOf("/");
            if(previousFolderIdx>0)
                result=fileName.substring(previousFolderIdx+1,fileName.length());
        }
        return result;
    }

    /**
     * Returns 0 for an empty list. Snapshot uses this to decide whether to rescan permissions.
     */
    public int getNumberOfLogs(){
        if(snapshotLogs!=null && !snapshotLogs.isEmpty())
            return snapshotLogs.size();
        return 0;
    }

    public boolean isOverridePermissions() {
        return overridePermissions;
    }

    public void setOverridePermissions(boolean overridePermissions) {
        this.overridePermissions = overridePermissions;
    }
}
