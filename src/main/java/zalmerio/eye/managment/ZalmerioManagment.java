/*
 * Holds the license-derived limits and component set for the running ZalmeRio and starts its
 * background services. The constructor reads the license through updateProperties, so limits and
 * components exist before init runs. init then starts schedulers and managers, fills caches on
 * separate threads, and runs upgrade actions only under a valid license. Component checks come in
 * two levels: isComponentLicenseValid asks only the license set, while isComponentValid also
 * requires the component to be listed in the components configuration.
 */
package zalmerio.eye.managment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.services.XplgServiceManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmerioManagment implements HttpSessionBindingListener{
    protected Logger log = Logger.getLogger(getClass());

    public static final String SEARCH_ENGINE_COMPONENT = "SearchEngine";
    public static final String ANALYTICS_COMPONENT = "Analytics";

    //if there is no valid license
    private int DEFUALT_MAX_LOG_ALLOWED = 10;
    private int DEFUALT_MAX_TRANSACTIONS_ALLOWED = 10;
    
    private boolean isLicenseValid = false;
    /**
     * logsAllowed and dsAllowed are overwritten from the license in updateProperties whether or
     * not it validates; a log limit of -1 means no limit in isMoreLogsAllowed.
     */
    int logsAllowed = DEFUALT_MAX_LOG_ALLOWED;
    int dsAllowed = -1;
    int transactionsAllowed = DEFUALT_MAX_TRANSACTIONS_ALLOWED;
    /**
     * Holds the component ids allowed by the license; "All" in the set allows every id.
     */
    protected HashSet applicationComponents = new HashSet();

    public ZalmerioManagment()
    {
        // Called here so that isLicenseValid and the limits are set as soon as the object exists.
        updateProperties();
        XplgServiceManager.getInstance();
    }

    public void init(){
        ZalmeRioScheduleFactory.getSchdulingManager();
        ZalmeRioJobsManager.getInstance();
        ReportsManager.getInstance().initReportsScheduler();
        VerifierManager.getInstance().initVerifiersScheduler();
        XpoTaskManager.getInstance().initTasksScheduler();
        ResourceManager.getInstance();

        // The dashboard cache is filled on its own thread, and only when the Analytics component
        // is both licensed and configured.
        if(isDashboardValidAndComponentExists()){
            new Thread(){
                public void run(){
                    {DashboardDataManager.getInstance().updateCache();}
                }
            }.start();
        }
        
        // Host updates and the measurement scheduler run in the background so that init does not
        // wait for them.
        new Thread(){
            public void run(){
               HostsManager.getInstance().updateHosts();
               HostsManager.getInstance().initMeasurementRunnersScheduler();
            }
        }.start();

        SearchEngineManager.getInstance().initSearchers();
        
        // Upgrade actions run only with a valid license, after all the services above have been
        // started.
        if(isValidToBeActive())
        {
            UpgradeActions upgradeActions = new UpgradeActions();
            upgradeActions.doUpgradeActions(true);
        }
    }

    /**
     * The license counts as valid only if it validates and carries a version this build accepts.
     * Its feature must also match this ZalmeRio type or be "All".
     */
    public void updateProperties(){
        logsAllowed = ZalmerioLicenseManager.getInstance().getMaxLogs();
        dsAllowed = ZalmerioLicenseManager.getInstance().getMaxDataSources();
        isLicenseValid = ZalmerioLicenseManager.getInstance().validate();

        // A missing or empty version, or one that fails to parse, makes the license invalid.
        if(isLicenseValid){
            String licenseVer = ZalmerioLicenseManager.getInstance().getVersion();
            if (null != licenseVer && licenseVer.length() > 0)
            {
                try {
                    isLicenseValid = checkVersions(licenseVer, ZalmerioLicenseManager.getInstance().isUpdateVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                    // if we fail to parse the version, we force the license to be invalid
                    isLicenseValid = false;
                }
            }else
            {
                isLicenseValid = false;
            }
        }

        // The feature check sees the result of the version check. An empty feature is treated as
        // "Server", so a license without a feature only fits a ZalmeRio whose type is Server,
        // ignoring case.
        if(isLicenseValid()){
            String feature = ZalmerioLicenseManager.getInstance().getFeatureString();
            if(feature == null || feature.length() == 0){
                feature = "Server";
            }

            this.isLicenseValid = feature.equalsIgnoreCase(Configuration.getZalmerioType()) || feature.equalsIgnoreCase("All");
        }
        // A fresh set is built on each call, so components from an earlier license do not linger.
        applicationComponents = new HashSet();
        if(isLicenseValid()){
            String components = ZalmerioLicenseManager.getInstance().getComponentsString();
            if(components != null && components.length() >0) {
                // Tokens are kept as written, so "A, B" yields "A" and " B" with a leading space.
                StringTokenizer tokens = new StringTokenizer(components, ",");
                while(tokens.hasMoreTokens()){
                    applicationComponents.add(tokens.nextToken());
                }
            }
        } else{
            // Without a valid license only the "ZalmeRio" component is available.
            applicationComponents.add("ZalmeRio");
        }

        // This must follow the component set above. Transactions drop to 0 unless TransactionExpo
        // or All is licensed, which is never the case without a valid license.
        if(isTransactionExpoValid()){
            transactionsAllowed = ZalmerioLicenseManager.getInstance().getMaxTransactions();
        } else{
            transactionsAllowed = 0;
        }

    }

    public boolean isComponentLicenseValid(String componentId){
        if(!applicationComponents.contains(componentId) && !applicationComponents.contains("All"))
            return false;

        return true;
    }
    
    public boolean isComponentValid(String componentId){
        boolean result = isComponentLicenseValid(componentId);
        if(result) {
            result = SiteManagment.getInstance().getApplicationComponentsManager().isComponentExists(componentId);
        }
        return result;
    }

    /**
     * Compares the license version with this build's version. A license of 5.2 against build 5.3
     * gives compare < 0, so it passes only for an update license; 5.3 or 6.0 passes either way.
     */
    public static boolean checkVersions(String licenseVer, boolean isUpdateVersion)
    {
        boolean result = false;
        ZalmerioVersion currVer = ZalmerioVersion.createZalmerioVersion(Configuration.getZalmerioTypeVersion());
        ZalmerioVersion licVer = ZalmerioVersion.createZalmerioVersion(licenseVer);

        int compare = licVer.compareTo(currVer);

        if (compare < 0){
            result = isUpdateVersion;
        } else{
            result = true;
        }

        return result;
    }

    public boolean isLicenseValid() {
        return isLicenseValid;
    }

    public void valueBound(HttpSessionBindingEvent evt) {
    }

    public void valueUnbound(HttpSessionBindingEvent evt) {
    }

    public boolean isMoreLogsAllowed(int numberOfLogExist){
        int numLogs = getAllowedNumberOfLogs();
        // With a limit of 10, 9 existing logs allow more but 10 do not.
        if(numLogs != -1 && numberOfLogExist >= numLogs )
            return false;

        return true;
    }

    public int  getAllowedNumberOfLogs(){
        return logsAllowed;
    }

    public int  getAllowedNumberOfDS(){
        return dsAllowed;
    }

    public int getAllowedNumberOfTransactions(){
        return transactionsAllowed;
    }

    public boolean isValidToBeActive(){
        if(isLicenseValid())
            return true;

        return false;
    }

    public boolean isTransactionExpoValid(){
        return isComponentLicenseValid("TransactionExpo"); 
    }

    public boolean isDashboardsValid(){
        // Either the Analytics component being licensed and configured, or a Dashboards license,
        // is enough.
        if(isDashboardValidAndComponentExists() || isComponentLicenseValid("Dashboards"))
            return true;

        return false;
    }

    public boolean isTransactionExpoValidAndComponentExists(){
        return isComponentValid("TransactionExpo");
    }

    public boolean isDashboardValidAndComponentExists(){
        return isComponentValid(ANALYTICS_COMPONENT);
    }

    public boolean isKnowledgeValid(){
    	KnowledgeEngine engine = KnowledgeEngine.getInstance();
    	return engine.isValid();
    }
    
    /**
     * copy a file or dir from current location to a target
     */
    public void setZalmeRioRootPathToDirectory(String source, String target, String[] includes, boolean considerConfExists){
        setZalmeRioRootPathToDirectory(source, target, includes, considerConfExists, new JobStatus());
    }

    /**
     * copy a file or dir from current location to a target
     */
    public boolean setZalmeRioRootPathToDirectory(String source, String target, String[] includes, boolean considerConfExists, JobStatus jobStatus){
    	boolean result = false;
        if(log.isDebugEnabled()) log.debug("Setting an external directory to - " + target);

        try {
            // Environment variables in the target are expanded before it is used as a directory.
            String targetDir = ZalmerioUtil.replaceWithEnvVariables(target);
            File dir = new File(targetDir);
            // check for conf exists
            boolean confExists = false;
            if(Configuration.isConfExists(dir.getAbsolutePath())){
                confExists = true;
            }
            
            if (dir != null && dir.isDirectory()) {
                File currentSourceDir = null;
                //only copy conf if requseter wanted and conf doesnt exist
                if (!confExists || !considerConfExists) {
                    for(int i=0; i<includes.length; ++i) {
                        // The source and include names are joined by plain concatenation, so
                        // source must end with a separator.
                        currentSourceDir = new File(source + includes[i]);
                        try{
                            if(currentSourceDir != null && currentSourceDir.exists()){
                                File targetTmpDir = new File(dir, includes[i]);
                                // A single file is copied into its parent directory under the
                                // target, so include conf/a.xml lands in target/conf.
                                if(currentSourceDir.isFile()){
                                    targetTmpDir = targetTmpDir.getParentFile()==null?dir:targetTmpDir.getParentFile();
                                    if(!targetTmpDir.mkdirs())log.error("Failed to create directory "+targetTmpDir.getPath());
                                }

                                if(jobStatus != null){
                                    jobStatus.setCurrentStatus("Copying " + currentSourceDir.getName());
                                }

                                FileUtil.copyDir(currentSourceDir, targetTmpDir, jobStatus);
                                // The result becomes true once any include is copied; missing or
                                // failed includes are logged and the loop continues.
                                result = true;
                            } else{
                                log.error("source directory does not exist: " + currentSourceDir);
                            }
                        } catch(Exception e){
                            log.error("Unable to copy directory - " + includes[i], e);
                        }
                    }
                }

                // The target is saved as the root path in the init properties whenever it is a
                // directory, even if nothing was copied.
                Configuration.getInstance().saveZalmeRioInitProp(dir.getAbsolutePath());
            }
        } catch(Throwable e){
            log.error("Failed to save an external configuration directory current - " + source + ", target - " + target , e);
        }

        return result;
    }

    /**
     * Removes zalmerioInit.prop from the working directory. If it cannot be deleted, it is
     * overwritten with empty properties instead, so either way no settings remain.
     */
    public void disableExternalConf(){
        String userDir = System.getProperty("user.dir");
        File propDir = null;
        if(userDir != null && userDir.length() > 0){
            propDir = new File(userDir);
            if(propDir != null && propDir.exists()){
                File f = new File(propDir, "zalmerioInit.prop");
                try {
                    if(f.exists() && !f.delete()){
                        Properties prop = new Properties();
                        FileOutputStream output = new FileOutputStream(f);
                        prop.store(output, "");
                        output.close();
                    }
                } catch(Exception e){
                    log.error("Unable to remove home path from zalmerioInit.prop", e);
                }
            }
        }
    }
}
