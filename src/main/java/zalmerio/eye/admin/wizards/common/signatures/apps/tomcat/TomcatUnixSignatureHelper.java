/*
 * Confirms an installation on a Unix host by the presence of a check file under the given path.
 * The version is taken from the wizard metadata, not from anything on disk. The local and network
 * variants behave the same, since both rely on the inherited isFileExists. Version support is
 * widened so that the signature's default version counts as supported even when the base check
 * rejects it.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;

public class TomcatUnixSignatureHelper extends UnixSignatureHelper {
    
    private TomcatUnixSignature tomcatUnixSignature;
    
    
    public TomcatUnixSignatureHelper(TomcatUnixSignature tomcatUnixSignature) {
        super(tomcatUnixSignature);
        this.tomcatUnixSignature = tomcatUnixSignature;
    }
    
    protected String getLocalVersionFromPath(String path) {
        String version = null;
        // When the check-file option is off, no lookup happens and null is returned with no error
        // message.
        if (useCheckFile()) {
            if (isFileExists(path, tomcatUnixSignature.getCheckFile())) {
                if (tomcatUnixSignature.getWizardInfo().getMetaData()!=null) {
                    version = tomcatUnixSignature.getWizardInfo().getMetaData().getVersion();
                }
            } else {
                // Records an error and returns null. A found check file with no metadata also
                // gives null, but sets no error.
                setErrorMeassge(tomcatUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
            }
        }
        
        return version;
    }
    
    protected String getNetworkVersionFromPath(String path) {
        String version = null;
        if (useCheckFile()) {
            if (isFileExists(path, tomcatUnixSignature.getCheckFile())) {
                if (tomcatUnixSignature.getWizardInfo().getMetaData()!=null) {
                    version = tomcatUnixSignature.getWizardInfo().getMetaData().getVersion();
                }
            } else {
                setErrorMeassge(tomcatUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
            }
        }
        
        return version;
    }
    
    /**
     * Example: if the base check rejects "7.0" and the default version is "7.0", the result is
     * true. With no default version set, the base result stands.
     */
    protected boolean isVersionSupported(String version) {
        boolean isSupportedVersion = false;
        String defaultVersion = tomcatUnixSignature.getDefaultVersion();
        
        isSupportedVersion = super.isVersionSupported(version);
        if (!isSupportedVersion && defaultVersion!=null) {
            isSupportedVersion = version.equals(defaultVersion);
        }
        return isSupportedVersion;
    }
}
