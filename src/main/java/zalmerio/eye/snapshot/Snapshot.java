/*
 * Keeps a snapshot whose captured log data lives under a base directory, and hands all log work to
 * a SnapshotData that is built on first use. Adding, removing and flushing all go through
 * getSnapshotData(), which also rechecks the user's view permissions on every call. getLogView()
 * clears viewErrorMsg, lets that permission check refill it, and returns a browser only when the
 * message stays empty. save() writes the node's XML configuration to conf/snapshot.xml under the
 * base directory.
 */
package zalmerio.eye.snapshot;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class Snapshot extends ZalmerioNode{

    public static final String SNAPSHOT_TAG="Snapshot";

    protected static HashMap usedMap=new HashMap();

    protected File accessFile=null;

    protected long createdTime=-1;

    protected long lastModifiedTime=-1;


    protected UserContext userContext=null;

    protected String viewErrorMsg="";

    /**
     * Number of log entries in data/logs that the user context may view. It is reset and recounted
     * only when updateSnapshotDataPermissions actually scans the directory.
     */
    protected int permittedLogsNumber=0;

    protected boolean overridePermissions=false;

    /**
     * Read once when the class loads and defaults to false. Permission checks are skipped only
     * when this flag and the instance's overridePermissions are both true.
     */
    public static final boolean allowOverridePermissions = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("allowOverridePermissions", false);

    protected Logger log=Logger.getLogger(this.getClass());

    protected File baseDir=null;

    /**
     * Being transient, this field is not written when the node is serialized. getSnapshotData()
     * rebuilds it on demand.
     */
    protected transient SnapshotData snapshotData=null;

    private static final long serialVersionUID = 8001329964294117287L;

    public Snapshot(){
        super();
        setType(SNAPSHOT_TAG);
        setViewErrorMsg("");
    }

    /**
     * Synchronized, so concurrent callers share one instance, and creation happens only while the
     * field is null. The permission refresh runs on every call, not just the first.
     */
    public synchronized SnapshotData getSnapshotData(){
        if(snapshotData==null)
            snapshotData=createSnapshotData();
        updateSnapshotDataPermissions();
        return snapshotData;
    }

    protected SnapshotData createSnapshotData(){
        SnapshotData result=new SnapshotData();
        result.setBaseDir(baseDir);
        result.setSnap(this);
        result.setOverridePermissions(overridePermissions);
        if(this.userContext!=null)
            result.setUserContext(userContext);
        // A failed init is only logged. The partly loaded data is still returned and cached, and
        // later calls do not retry it.
        try{
            result.init();
        }catch(Exception ex){
            log.error("Failed to init snapshot data "+baseDir,ex);
        }
        return result;
    }

    public String getTagName() {
        return SNAPSHOT_TAG;
    }

    public void addToSnapshot(LogBrowsingManager lbm,Object data)throws Exception{
           addToSnapshot(lbm,data,true);
    }

    /**
     * If doFlush is false, the new data is not flushed, so the caller must call flushData() later.
     */
    public void addToSnapshot(LogBrowsingManager lbm,Object data, boolean doFlush)throws Exception{
        SnapshotData snapData=getSnapshotData();
        if(snapData!=null){
           snapData.addSnapshotLog(lbm,data,doFlush);
        }
    }

    public void removeFromSnapshot(DataReference [] refs)throws Exception{
        removeFromSnapshot(refs,true);
    }
    public void removeFromSnapshot(DataReference [] refs,boolean doFlush)throws Exception{
        SnapshotData snapData=getSnapshotData();
        if(snapData!=null){
            snapData.removeFromSnapshot(refs,doFlush);
        }
    }

    public void flushData()throws Exception{
        SnapshotData snapData=getSnapshotData();
        if(snapData!=null){
             snapData.flush();
        }
    }

    public File getBaseDir() {
        return baseDir;
    }
    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    public void save()throws Exception{
        // Saving needs an existing base directory, which is checked first. If the XML document or
        // the configuration element comes back null, nothing is written and no error is raised.
        if(baseDir==null || !baseDir.exists()) throw new Exception("Snapshot no base directory "+baseDir);
        org.w3c.dom.Document root=XMLUtil.buildXml();
        if(root!=null){
            Element e=getConfiguration(root);
            if(e!=null){
                root.appendChild(e);
                // The configuration goes to baseDir/conf/snapshot.xml, and the conf directory is
                // created if it is missing.
                File confDir=new File(getBaseDir(),"conf").getAbsoluteFile();
                if(!confDir.exists()){
                    if(!confDir.mkdirs()) throw new Exception("Snapshot cannot create conf directory "+confDir);
                }
                File out=new File(confDir,"snapshot.xml");
                XMLUtil.saveXml(root,out);
            }
        }
    }

    /**
     * The order matters: clear the message, then getSnapshotData() appends one line per log the
     * user cannot view. Any such line makes this return null.
     */
    public LogBrowsingManager getLogView(){
        clearViewErrorMsg();
        SnapshotData sd=getSnapshotData();
        String errorMsg=getViewErrorMsg();
        if(errorMsg.length()==0){
            return sd.getLogView();
        }
        return null;
    }

    public void dispose(){
        if(snapshotData!=null)
            snapshotData.dispose();
    }

    protected void updateAccessTime(){
    }

    /**
     * Releases the snapshot data when the object is garbage-collected, in case dispose() was never
     * called.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public String getViewErrorMsg() {
        return viewErrorMsg;
    }

    public void setViewErrorMsg(String viewErrorMsg) {
        this.viewErrorMsg = viewErrorMsg;
    }

    protected void updateSnapshotDataPermissions() {
        // Only data with zero loaded logs is rescanned. In practice that means init filtered out
        // every log, or there were none, so error messages appear only when nothing was visible.
        if (userContext == null || snapshotData == null || snapshotData.getNumberOfLogs() > 0) {
            //no security context, or if snapshot data already has logs, we're done
            return;
        }
        updateSnapshotDataPermissions(userContext, baseDir);
    }

    protected void updateSnapshotDataPermissions(UserContext fromUserContext, File fromBaseDir) {

        if(fromUserContext==null || fromBaseDir==null)return;
        File logsDir=new File(fromBaseDir,"data/logs").getAbsoluteFile();

        if(!logsDir.exists())return;
        // Reset before the scan so that repeated calls do not add to the earlier count.
        permittedLogsNumber=0;
        File [] logFiles=logsDir.listFiles();
        if(logFiles!=null){
            for(int i=0;i<logFiles.length;++i){

                File currentFile=logFiles[i];
                if(fromUserContext!=null){
                    // Entries whose id cannot be extracted, or whose module member cannot be
                    // looked up or is missing, are neither counted nor reported.
                    String lbmId=extractLogIdFromFileName(currentFile.getPath());
                    ModuleMember currentMM=null;
                    if(lbmId!=null){
                        try{
                            currentMM=SiteManagment.getInstance().getModuleMember(lbmId);
                        }catch(IOException ioex){
                            log.error("Couldn't get module member for "+lbmId+".",ioex);
                            continue;
                        }
                    }else{
                        continue;
                    }
                    if(currentMM==null){
                        continue;
                    }

                    // if marked as override ignore security
                    if(( overridePermissions && allowOverridePermissions) || fromUserContext.isModuleMemberVisible(currentMM.getId())){
                        permittedLogsNumber++;
                    }else{
                        // Appended, never replaced, so callers must clear the message before a new
                        // check, as getLogView does.
                        viewErrorMsg+="No View Permission For <b>"+currentMM.getName()+"</b><br>";
                    }

                }
            }
        }
    }

    /**
     * Returns the text after the last backslash or, failing that, the last slash. For example,
     * "/snap/data/logs/LB7" gives "LB7". A separator at index 0, as in "/LB7", or no separator at
     * all gives null.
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

    protected void clearViewErrorMsg(){
        setViewErrorMsg("");
    }

    public int getPermittedLogsNumber() {
        return permittedLogsNumber;
    }

    public boolean isOverridePermissions() {
        return overridePermissions;
    }

    public void setOverridePermissions(boolean overridePermissions) {
        this.overridePermissions = overridePermissions;
    }
}
