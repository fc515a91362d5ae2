/*
 * Discovers where a Windows application is installed, on this machine or on a remote host, and
 * collects each location as an application signature. discover() tries up to three sources in
 * order: a registry value, a web-container property and the ';'-separated default paths. Remote
 * hosts are reached through UNC paths such as \\host\C$\..., with a WinAuthenticationMedia
 * connection opened by prepareMedia and closed by releaseMedia. The externalPrepareMedia flag lets
 * one connection, opened while resolving a default path, stay open across the version and
 * permission checks that follow, until discoverByDefaultPath clears the flag and releases it.
 * Every source appends to the inherited applicationSignatures list, and isPathUnique keeps later
 * sources from adding a path twice.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.ZalmerioUtil;

public class WindowsSignatureHelper extends WizardSignatureHelper{
    protected static final Logger log = Logger.getLogger(WindowsSignatureHelper.class);
    
    /**
     * Typed reference to the same signature passed to the superclass, kept so Windows-only
     * settings such as registry keys and default paths can be read without casting.
     */
    protected WindowsSignature windowsSignature;
    /**
     * Connection currently held for a remote host; prepareMedia sets it and releaseMedia closes
     * and clears it, so the two calls must be paired.
     */
    protected WinAuthenticationMedia winMedia;

    public WindowsSignatureHelper(){
    }
    
    public WindowsSignatureHelper(WindowsSignature windowsSignature){
        super(windowsSignature);
        this.windowsSignature = windowsSignature;
    }

    /**
     * The registry and web-container sources are skipped when discoverByDefaultPathOnly is set,
     * and the web-container property is tried only for a local WAR deployment. The registry result
     * is added without a uniqueness check, because nothing is in the list before it.
     */
    public ApplicationDiscoveryResult discover() {
        ApplicationDiscoveryResult result = new ApplicationDiscoveryResult();
        ApplicationSignature applicationSignature = null;
        //-- Registry
        if (!discoverByDefaultPathOnly){
            applicationSignature = discoverByRegistry();
            if (applicationSignature != null){
                result.setDiscovered(true);
                applicationSignatures.add(applicationSignature);
            }
        }
        //-- Web container property
        if (!discoverByDefaultPathOnly && isLocalhost() && Configuration.isWar() && isUseWebContainerProperty()){
            applicationSignature = discoverByWebContainerProperty();
            if (applicationSignature != null && isPathUnique(applicationSignature.getPath())){//-- check if the returned path is not already in a list
                result.setDiscovered(true);
                applicationSignatures.add(applicationSignature);
            }
        }
        //-- Default path
        if (windowsSignature.getDefaultPath() != null){
            // discoverByDefaultPath returns the shared applicationSignatures list itself, so a
            // registry or web-container hit already makes its size greater than zero here.
            ArrayList defaultPathSignatures = discoverByDefaultPath();
            if (defaultPathSignatures.size() > 0){
                result.setDiscovered(true);                
            }
            // The error message is copied even when something was discovered, so a missing default
            // path is still reported next to the signatures that were found.
            if (getErrorMeassge() != null){//-- if the application was not discovered we would like to know the reason
                result.setMessage(this.getErrorMeassge());
            }
        }
        if (result != null && result.isDiscovered()){
            result.setApplicationSignatures(applicationSignatures);
        }
        return result;
    }    
    
    /**
     * Returns "" when there is no account, so callers that build UNC paths or read the registry
     * use an empty host in that case.
     */
    public String getHost() {
        if (account == null){
            return "";
        }
        return host;
    }
    
    //---------------------------------- REGISTRY -------------------------------------------//

    protected ApplicationSignature discoverByRegistry(){
        ApplicationSignature applicationSignature = null;
        String path = null;
        String version = null;
        if (windowsSignature.getRegistryKey() != null && windowsSignature.getRegistryDataName() != null){
            path = getPathFromRegistry(getHost(), windowsSignature.getRegistryKey(), 
                                       windowsSignature.getRegistryDataName(), windowsSignature.getRegistryRegexp());
            if (path != null){
                path = getNetworkPathFromPath(path);
                // The path is converted to \\host\X$\... form first when the target is remote, so
                // the existence check and the version lookup go through the network share.
                if (isFileExists(path)){
                    version = getVersionFromPath(path);
                    applicationSignature = createApplicationSignature(path, version, "\\");
                    validateAppPermissions(applicationSignature);
                }
            }
        }
        return applicationSignature;
    }    

    protected String getPathFromRegistry(String host, String registryKey, 
                                         String registryDataName, String registryRegexp){
        // On a remote host, the registry is read only after a connection to \\host succeeds; if it
        // fails, path stays null and null is returned.
        String path = null;
        boolean connected = true;
        WinRegistryReader winRegistryReader = new WinRegistryReader();
        if (!isLocalhost()){
            connected = prepareMedia("\\\\" + host);
        }
        if (connected){
            path = winRegistryReader.readRegistryValue(host, registryKey, registryDataName);
            if (!isLocalhost()){
                releaseMedia();
            }
        }
        // A regexp narrows the raw registry value through getRegexpValue; a null or empty regexp
        // returns the value unchanged.
        if (path != null && registryRegexp != null && !registryRegexp.equals("")){
            return getRegexpValue(path, registryRegexp, false);
        }        
        return path;
    }
    
    //---------------------------------- DEFAULT PATH -------------------------------------------//    
    
    /**
     * Discovers applications under each ';'-separated default path.
     * A '*' in a path matches every folder in the parent directory whose name
     * starts with the text before the '*'.
     */
    protected ArrayList discoverByDefaultPath() {
        ArrayList paths = null;
        ApplicationSignature applicationSignature = null;
        StringTokenizer tokenizer = new StringTokenizer(windowsSignature.getDefaultPath(), ";");
        String currentToken = null;
        String path = null;
        String version = null;
        // For each token, the candidate paths are found, a version is read and permissions are
        // checked for every path before the connection is released at the end of the loop.
        while(tokenizer.hasMoreTokens()){
            currentToken = tokenizer.nextToken();
            //-- paths can be local path like xxx:\..\file_name or network path like yyy\xxx$\..\file_name
            if (isLocalhost()){
                paths = getLocalPathFromDefaultPath(currentToken);
            } else {                
                paths = getNetworkPathFromDefaultPath(currentToken);
            }
            if (paths != null && paths.size() > 0){
                for (int i = 0; i < paths.size(); i++){
                    path = (String)paths.get(i);
                    version = getVersionFromPath(path);
                    // A path with no version, either read or taken from the wizard metadata as a
                    // default, is not turned into a signature.
                    if (version != null){
                        applicationSignature = createApplicationSignature(path, version, "\\");
                        if (isPathUnique(applicationSignature.getPath())){ //-- check if the returned path is not already in a list
                            validateAppPermissions(applicationSignature);
                            applicationSignatures.add(applicationSignature);
                        }
                    }
                }               
            }
            // The flag must be cleared before releaseMedia, or the release would return early and
            // leave the connection opened for this token open.
            setExternalPrepareMedia(false);            
            if (!isLocalhost()){
                 releaseMedia();
            }
        }
        return applicationSignatures;
    }    
    
    protected ArrayList getLocalPathFromDefaultPath(String defaultPath){
        ArrayList paths = new ArrayList();
        File f = null;
        String defaultPathRegexp = null;
        String path = null;
        // A path containing '*' is expanded to all matching sibling folders; a plain path that is
        // missing sets the error message that discover reports, while a wildcard that matches
        // nothing sets none.
        if (defaultPath.indexOf("*") > -1){
            paths = getLocalPathFromWildcardDefaultPath(defaultPath);
        } else {
            f = new File(defaultPath);
            if (f.exists()){
                paths.add(f.getPath());
            } else {
                setErrorMeassge("The specified path " + defaultPath + " does not exist");
            }
        }
        if (windowsSignature.isUseRegexpOnDefaultPath()){//-- apply regexp
            for (int i = 0; i < paths.size(); i++){
                path = (String)paths.get(i);
                defaultPathRegexp = windowsSignature.getDefaultPathRegexp();  
                // The [HOST] marker has no meaning for a local path, so it is removed, and
                // backslashes are doubled so they match literally in the pattern.
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "[HOST]", "");
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "\\", "\\\\");                      
                path = this.getRegexpValue(path, defaultPathRegexp, false);
                if (path != null){
                    // When the regexp does not match, getRegexpValue returns null and the
                    // unmodified path is kept.
                    paths.set(i, path);
                }
            }
            return paths;
        } else {
            return paths;
        }
    }
    
    protected ArrayList getNetworkPathFromDefaultPath(String defaultPath){
        ArrayList paths = new ArrayList();
        File f = null;
        // Converts a local-style path to UNC first, e.g. C:\Program Files\App on host srv becomes
        // \\srv\C$\Program Files\App.
        String networkDefaultPath = this.getNetworkDefaultPath(defaultPath);
        String defaultPathRegexp = null;
        String path = null;
        if (defaultPath.indexOf("*") > -1){//-- path with a wildcard
            paths = getNetworkPathFromWildcardDefaultPath(networkDefaultPath);
        } else {
            f = new File(networkDefaultPath);
            // The connection opened here is marked external, so the version and permission checks
            // in discoverByDefaultPath reuse it instead of opening and closing their own.
            prepareMedia(networkDefaultPath);
            setExternalPrepareMedia(true);
            if (f.exists()){
                paths.add(f.getPath());
            } else {
                setErrorMeassge("The specified path " + defaultPath + " does not exist");
            }
        }
        if (windowsSignature.isUseRegexpOnDefaultPath()){//-- apply regexp
            for (int i = 0; i < paths.size(); i++){
                path = (String)paths.get(i);
                defaultPathRegexp = windowsSignature.getDefaultPathRegexp();  
                // [HOST] becomes the \\host\ prefix, backslashes are doubled, and ':' is turned
                // into an escaped '$', so a pattern written for C:\... matches the \\host\C$\...
                // form these paths now have.
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "[HOST]", "\\\\" + host + "\\");
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "\\", "\\\\");
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, ":", "\\$");
                path = this.getRegexpValue(path, defaultPathRegexp, false);
                if (path != null){
                    paths.set(i, path);
                }
            }
            return paths;
        } else {
            return paths;
        }
    }   
    
    protected ArrayList getLocalPathFromWildcardDefaultPath(String wildcardDefaultPath){
        ArrayList paths = new ArrayList();
        File[] files = null;
        File tmp = null;
        // The text before the last separator is the directory to list, and the text between that
        // separator and '*' is a name prefix. For example, C:\Program Files\IBM\SDP\v6* lists
        // C:\Program Files\IBM\SDP and keeps entries named v6.0 or v61.
        int slashIndex = wildcardDefaultPath.lastIndexOf(File.separator);
        int astericIndex = wildcardDefaultPath.indexOf("*");
        if (slashIndex > -1 && astericIndex > -1){
            String path = wildcardDefaultPath.substring(0, slashIndex);//-- c:\\program files\\ibm\\sdp
            String folderName = wildcardDefaultPath.substring(slashIndex + 1, astericIndex);//-- v6
            File directory = new File(path);
            // A missing directory or an empty listing yields an empty list rather than null, so
            // callers can test its size directly.
            if (directory != null && directory.exists()){
                files = directory.listFiles();
                if (files != null && files.length > 0){
                    for (int i = 0; i < files.length; i++){
                        tmp = files[i];
                        if (tmp.getName().startsWith(folderName)){
                            paths.add(path + File.separator + tmp.getName());
                        }
                    }
                    return paths;
                } else {
                    return paths;
                }
            } else {
                return paths;
            }
        } else {
            // Reached when the path has no separator, so there is no parent directory to list.
            log.info("Cannot get local path from wildcard default path " + wildcardDefaultPath);
            return paths;
        }
    }   
    
    protected ArrayList getNetworkPathFromWildcardDefaultPath(String wildcardDefaultPath){
        ArrayList paths = new ArrayList();
        File[] files = null;
        File tmp = null;
        int slashIndex = wildcardDefaultPath.lastIndexOf(File.separator);
        int astericIndex = wildcardDefaultPath.indexOf("*");
        if (slashIndex > -1 && astericIndex > -1){
            String path = wildcardDefaultPath.substring(0, slashIndex);//-- c:\\program files\\ibm\\sdp
            String folderName = wildcardDefaultPath.substring(slashIndex + 1, astericIndex);//-- v6
            File directory = new File(path);
            // The share is connected before exists() and listFiles() run, because the remote
            // directory cannot be read without it, and the connection is marked external so it
            // remains open for the later checks.
            prepareMedia(path);
            setExternalPrepareMedia(true);
            if (directory != null && directory.exists()){
                files = directory.listFiles();
                if (files != null && files.length > 0){
                    for (int i = 0; i < files.length; i++){
                        tmp = files[i];
                        if (tmp.getName().startsWith(folderName)){
                            paths.add(path + File.separator + tmp.getName());
                        }
                    }
                    return paths;
                } else {
                    return paths;
                }
            } else {
                return paths;
            }
        } else {
            // Same rule as the local variant: without a separator, no parent directory can be
            // derived and an empty list is returned.
            log.info("Cannot get network path from wildcard default path " + wildcardDefaultPath);
            return paths;
        }
    } 
    
    protected String getVersionFromPath(String path){
        String version = null;
        if (isLocalhost()){
            version = getLocalVersionFromPath(path);
        } else {
            // A failure while reading a remote version is logged and swallowed, so the metadata
            // fallback below still applies.
            try {
                version = getNetworkVersionFromPath(path);
            } catch(Exception e){
                log.error("Cannot get version from path " + path + " for account " + account.getAccountName(), e);        
            }
        }
        // When no version was read, the version from the wizard metadata is used as a default;
        // without metadata the result stays null and the caller skips the path.
        if (version == null && wizardSignature.getWizardInfo().getMetaData() != null){//-- get default version
            version = wizardSignature.getWizardInfo().getMetaData().getVersion();
        }
        return version;
    }   
    
    protected String getLocalVersionFromPath(String path){
        String version = null;
        //TODO: implement
        return version;
    }   
    
    protected String getNetworkVersionFromPath(String path){
        String version = null;
        //TODO: implement
        return version;
    }       

    //---------------------------------- UTILITY METHODS -------------------------------------------//    
    
    protected String getNetworkDefaultPath(String defaultPath){
        String networkDefaultPath = defaultPath;        
        // Paths already in UNC form are returned as they are; others get the \\host\ prefix, and
        // the drive colon becomes the administrative share marker, e.g. D: becomes D$.
        if (!networkDefaultPath.startsWith("\\\\")){       
            networkDefaultPath = "\\\\" + getHost() + "\\" + ZalmerioUtil.replaceAll(networkDefaultPath, ":", "$");
        }
        return networkDefaultPath;
    }
    
    protected String getNetworkPathFromPath(String path){
        String networkPath = path;
        // Only remote targets are rewritten; a local path is returned unchanged. For example,
        // D:\Apps on host srv becomes \\srv\D$\Apps.
        if (!isLocalhost()){
            networkPath = "\\\\" + getHost() + "\\" + networkPath;
            networkPath = ZalmerioUtil.replaceAll(networkPath, ":", "$");
        }
        return networkPath;
    }
    
    protected boolean prepareMedia(String path){
        // While a caller holds an external connection, this returns true without reconnecting, so
        // nested checks share that connection.
        if (isExternalPrepareMedia()){
            return true;
        }
        boolean prepared = false;
        // A new media object is obtained from the account only for remote targets; otherwise any
        // media already held is reused, and with none held the result is false.
        if (!isLocalhost() && account != null){
            winMedia = (WinAuthenticationMedia)MediaManager.newInstace().getMediaByAccount(account);
        }
        if (winMedia != null){
            winMedia.setPath(path);
            winMedia.setAccount((WinAuthenticationAccount)account);
            prepared = winMedia.connect();
        }
        return prepared;
    }

    protected boolean releaseMedia(){
        // Mirrors prepareMedia: an externally held connection is left open until its owner clears
        // the flag.
        if (isExternalPrepareMedia()){
            return true;
        }
        boolean closed = false;
        if (winMedia != null){
            closed = winMedia.close(true);
            winMedia.setPath(null);
            // Dropping the reference makes the next prepareMedia fetch a fresh media object
            // instead of reusing a closed one.
            winMedia = null;
        }
        return closed;
    }     
    
    protected boolean isNetworkFileExists(String filePath){
        boolean fileExists = false;
        boolean connected = false;
        File file = new File(filePath);
        // The connection targets the parent directory; if it cannot be opened, false is returned
        // even when the file exists.
        connected = prepareMedia(file.getParent());
        if (connected){
            fileExists = file.exists();
            releaseMedia();
        }
        return fileExists;
    }    
    
    protected AppCanBeExecutedWrapper validateAppPermissions(String path){
        AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
        String[] canBeExecutedChecks = null;
        String canBeExecutedCheck = null;
        if (path != null && !path.equals("")){
            // A trailing backslash is stripped, so the check helpers add exactly one separator
            // when they append their relative names.
            if (path.endsWith("\\")){
                path = path.substring(0, path.length() - 1);
            }
            if (!isLocalhost()){
                boolean connected = prepareMedia(path);
                // A failed connection yields "Access denied" at once, and the configured checks
                // are skipped.
                if (!connected){
                    appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(false, "Access denied");
                }
            }
            if (appCanBeExecutedWrapper == null && isUseCanBeExecutedCheck()){
                // Each ';'-separated check names a relative file or directory with a "file:" or
                // "dir:" prefix, e.g. file:bin\app.exe;dir:lib. Checks run in order and stop at
                // the first success; otherwise the result of the last check run is returned.
                canBeExecutedChecks = windowsSignature.getCanBeExecutedCheck().split(";");
                if (canBeExecutedChecks != null && canBeExecutedChecks.length > 0){
                    for (int i = 0; i < canBeExecutedChecks.length; i++){
                        canBeExecutedCheck = canBeExecutedChecks[i];
                        if (canBeExecutedCheck.startsWith("file:")){//-- different file or folder
                            canBeExecutedCheck = canBeExecutedCheck.substring("file:".length());
                            appCanBeExecutedWrapper = validateFilePermissions(path, canBeExecutedCheck);
                        } else if (canBeExecutedCheck.startsWith("dir:")){
                            canBeExecutedCheck = canBeExecutedCheck.substring("dir:".length());
                            appCanBeExecutedWrapper = validateDirPermissions(path, canBeExecutedCheck);
                        } else{
                            log.error("Invalid type of check " + canBeExecutedCheck, new Throwable());
                        }
                        if (appCanBeExecutedWrapper != null && appCanBeExecutedWrapper.canBeExecuted){//-- one of the checks succeeded
                            break;
                        }
                    }                    
                }
            }
            if (!isLocalhost()){
                releaseMedia();
            }  
        }
        // Returns null when the path is empty, or when the connection succeeded but checks are
        // disabled or none produced a result.
        return appCanBeExecutedWrapper;
    }
    
    protected AppCanBeExecutedWrapper validateFilePermissions(String path, String file){
        AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
        boolean canBeExecuted = true;
        String message = null;        
        // Joins the base path and the relative name with a single backslash, e.g. C:\App plus
        // bin\app.exe gives C:\App\bin\app.exe.
        if (!path.endsWith("\\")){
            path += "\\";
        }
        path += file;
        File f = new File(path);
        // Only existence and readability are tested, in that order, so a missing entry reports
        // "not found" rather than a permission problem; whether the entry is a file or a directory
        // is not checked.
        if (!f.exists()){
            canBeExecuted = false;
            message = windowsSignature.getWizardInfo().getName() + " was not found under the specified path";
        }
        else if (!f.canRead()){
            canBeExecuted = false;
            message = "No read permissions";
        }
        appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);
        return appCanBeExecutedWrapper;
    }    
    
    protected AppCanBeExecutedWrapper validateDirPermissions(String path, String dir){
        AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
        boolean canBeExecuted = true;
        String message = null;        
        // Uses the same joining and checks as validateFilePermissions: the entry must exist and be
        // readable. A missing entry reports the wizard name as not found.
        if (!path.endsWith("\\")){
            path += "\\";
        }
        path += dir;
        File f = new File(path);
        if (!f.exists()){
            canBeExecuted = false;
            message = windowsSignature.getWizardInfo().getName() + " was not found under the specified path";
        }
        else if (!f.canRead()){
            canBeExecuted = false;
            message = "No read permissions";
        }
        appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);
        return appCanBeExecutedWrapper;
    }        
}
