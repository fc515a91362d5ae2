/*
 * Apache variant of the UNIX helper. It overrides the local and network version lookups so that
 * neither reads a version from the installation. Instead, each checks that the signature's check
 * file exists under the given path and then takes the version from the wizard's metadata. The two
 * methods have the same body.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;

public class ApacheUnixSignatureHelper extends UnixSignatureHelper {

    private ApacheUnixSignature apacheUnixSignature;

    public ApacheUnixSignatureHelper(ApacheUnixSignature apacheUnixSignature) {
        super(apacheUnixSignature);
        this.apacheUnixSignature = apacheUnixSignature;
    }

    /**
     * Returns null when no check file is used, when the metadata is absent, or when the file is
     * missing, and in the last case it also records an error message.
     */
    protected String getLocalVersionFromPath(String path) {
       String version = null;

       if (useCheckFile()) {
            if (isFileExists(path, apacheUnixSignature.getCheckFile())) {
                if (apacheUnixSignature.getWizardInfo().getMetaData() != null) {
                    version = apacheUnixSignature.getWizardInfo().getMetaData().getVersion();
                }
            } else {
                setErrorMeassge(apacheUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
            }
        }

       return version;
   }

    /**
     * Same steps as getLocalVersionFromPath, applied to a network path.
     */
    protected String getNetworkVersionFromPath(String path) {
       String version = null;

       if (useCheckFile()) {
            if (isFileExists(path, apacheUnixSignature.getCheckFile())) {
                if (apacheUnixSignature.getWizardInfo().getMetaData() != null) {
                    version = apacheUnixSignature.getWizardInfo().getMetaData().getVersion();
                }
            } else {
                setErrorMeassge(apacheUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
            }
        }

       return version;
   }

}
