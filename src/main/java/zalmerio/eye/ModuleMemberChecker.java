/*
 * Process-wide singleton that tracks the newest modification time seen in the modules
 * configuration directory. The mode property is read once, when the class loads. In "files" mode,
 * update takes the newest last-modified time of the XML files accepted by LogModuleFileFilter. In
 * any other mode it uses the directory's own time. The stored value only ever grows.
 */
package zalmerio.eye;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;

public class ModuleMemberChecker{
    private static ModuleMemberChecker current = null;
    protected long lastMemberModified = -1;
    protected static final String DIRECTORY_MODE = "directory";
    protected static final String FILES_MODE = "files";
    /**
     * Any value other than "files", including a missing property, selects directory mode.
     */
    protected static final String MODE = Configuration.getInstance().getPropertiesManager().getProperty("moduleMemberChecker.mode", ModuleMemberChecker.DIRECTORY_MODE);
    
    
    
    public static ModuleMemberChecker getInstance() {
        if (current == null) {
            synchronized (ModuleMemberChecker.class) {
                if (current == null) {
                    current = new ModuleMemberChecker();
                }
            }
        }
        return current;
    }
    
    private ModuleMemberChecker(){
        
    }
    
    /**
     * Synchronized so that the read-compare-store of lastMemberModified is not interleaved between
     * threads; if listing the directory gives null, files mode leaves the value unchanged.
     */
    public synchronized void update(){
        File dir = new ZalmeRioFileWrapper(new File(ModuleMemberManager.MODULES_CONF_DIR));
        long modified = -1;
        if(MODE.equals(FILES_MODE) ){
            File[] files = dir.listFiles(new ModuleMemberManager.LogModuleFileFilter());
            for(int  i = 0 ; files != null && i < files.length ; i++ ){
                modified = files[i].lastModified();
                if (modified > lastMemberModified) {
                    lastMemberModified = modified;
                 }
            }
        }else{
            modified = dir.lastModified();
            if (modified > lastMemberModified) {
                lastMemberModified = modified;
             }
        }       
    }
    
    /**
     * Returns true every time, after refreshing the timestamp.
     */
    public boolean checkForUpdate() {
        update();
        return true;
    }
    
    public long getLastMemberModified(){
        return lastMemberModified;
    }
    
   

}
