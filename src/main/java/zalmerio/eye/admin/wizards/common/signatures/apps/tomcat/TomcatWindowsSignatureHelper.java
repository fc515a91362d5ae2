/*
 * Locates an installation on a Windows host either through the registry or by a check file under a
 * given path. Registry discovery reads the install path, filtered by the signature's regex, and,
 * when configured, a version value from the same key. It falls back to the wizard metadata
 * version, converts the path to its network form and checks that it exists. Only then does it
 * build and validate an application signature. Path-based lookup and the default-version rule for
 * support match the Unix helper in the same package.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.tools.WinRegistryReader;

public class TomcatWindowsSignatureHelper extends WindowsSignatureHelper {
    
    private TomcatWindowsSignature tomcatWindowsSignature;
    
    public TomcatWindowsSignatureHelper(TomcatWindowsSignature tomcatWindowsSignature) {
        super(tomcatWindowsSignature);
        this.tomcatWindowsSignature = tomcatWindowsSignature;
    }
    
    /**
     * Returns null unless the key and path data name are set, both a path and a version are
     * obtained, and the network path exists. Example: with no version data name configured the
     * metadata version is used, and if metadata is also absent nothing is built.
     */
    protected ApplicationSignature discoverByRegistry() {
        String path = null;
        String version = null;
        ApplicationSignature applicationSignature = null;
        
        if (tomcatWindowsSignature.getRegistryKey()!=null && tomcatWindowsSignature.getRegistryDataName()!=null) {
            path = getPathFromRegistry(getHost(),
                    tomcatWindowsSignature.getRegistryKey(),
                    tomcatWindowsSignature.getRegistryDataName(),
                    tomcatWindowsSignature.getRegistryRegexp());
            // An empty version data name is treated like none, so the registry is queried for a
            // version only when a name is given.
            if ((tomcatWindowsSignature.getRegistryVersionDataName()!=null) &&
                    (!tomcatWindowsSignature.getRegistryVersionDataName().equals(""))) {
                version = getVersionFromRegistry(getHost(),
                        tomcatWindowsSignature.getRegistryKey(),
                        tomcatWindowsSignature.getRegistryVersionDataName());
            }
            if (version == null && tomcatWindowsSignature.getWizardInfo().getMetaData()!=null) {
                version = tomcatWindowsSignature.getWizardInfo().getMetaData().getVersion();
            }
            
            if (path!=null && version!=null) {
                // Converted before the existence check so that the test runs against the path as
                // this machine reaches it.
                path = getNetworkPathFromPath(path);
                if (isFileExists(path)) {
                    // A backslash is passed as the path separator for the new signature, and its
                    // permissions are validated before it is returned.
                    applicationSignature = createApplicationSignature(path, version, "\\");
                    validateAppPermissions(applicationSignature);
                }
            }
        }
        return applicationSignature;
    }
    
    /**
     * A new reader is created on each call and queries the host returned by getHost(). If the
     * reader returns null, the caller falls back to the metadata version.
     */
    protected String getVersionFromRegistry(String host, String registryKey, String registryDataName) {
        String version = null;
        WinRegistryReader winRegistryReader = new WinRegistryReader();
        
        version = winRegistryReader.readRegistryValue(getHost(), registryKey, registryDataName);
        
        return version;
    }
    
    protected String getVersionFromPath(String path) {
        String version = null;
        if (useCheckFile()) {
            if (isFileExists(path, tomcatWindowsSignature.getCheckFile())) {
                if (tomcatWindowsSignature.getWizardInfo().getMetaData()!=null) {
                    version = tomcatWindowsSignature.getWizardInfo().getMetaData().getVersion();
                }
            } else {
                setErrorMeassge(tomcatWindowsSignature.getWizardInfo().getName()+" was not found under the specified path");
            }
        }
        
        return version;
    }
    
    /**
     * A supported result from the base check wins. Otherwise the version must equal the
     * signature's default version, when one is set.
     */
    protected boolean isVersionSupported(String version) {
        boolean isSupportedVersion = false;
        String defaultVersion = tomcatWindowsSignature.getDefaultVersion();
        
        isSupportedVersion = super.isVersionSupported(version);
        if (!isSupportedVersion && defaultVersion!=null) {
            isSupportedVersion = version.equals(defaultVersion);
        }
        
        return isSupportedVersion;
    }
}
