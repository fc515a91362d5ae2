/*
 * Apache variant of the Windows helper. It discovers an installation through the registry subkeys
 * under the signature's registry key, where each subkey name is taken as the version. For each
 * subkey whose name passes keyValid and isVersionSupported, it reads the install path from the
 * configured data value and checks that the path exists. It then builds an ApplicationSignature
 * and validates its permissions. getVersionFromPath instead confirms the check file and takes the
 * version from the wizard metadata.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.apache;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.tools.WinRegistryReader;

public class ApacheWindowsSignatureHelper extends WindowsSignatureHelper {

    private ApacheWindowsSignature apacheWindowsSignature;

    public ApacheWindowsSignatureHelper(ApacheWindowsSignature apacheWindowsSignature) {
        super(apacheWindowsSignature);
        this.apacheWindowsSignature = apacheWindowsSignature;
    }

    /**
     * Returns null when there are no subkeys or none qualify. When several qualify, each one
     * overwrites applicationSignature, so the last qualifying subkey in list order is returned.
     */
    protected ApplicationSignature discoverByRegistry() {
        WinRegistryReader.RegistryKey subKey = null;
        String path = null;
        String version = null;
        ApplicationSignature applicationSignature = null;

        WinRegistryReader winRegistryReader = new WinRegistryReader();
        ArrayList subKeys = winRegistryReader.getRegitrySubKeys(getHost(), apacheWindowsSignature.getRegistryKey());
        if (subKeys != null) {
            for (int i = 0;  i < subKeys.size(); i++) {
                subKey = (WinRegistryReader.RegistryKey)subKeys.get(i);
                if (keyValid(subKey.getName()) && isVersionSupported(subKey.getName())) {
                    path = getRegistryDataValue(subKey.getPath(), apacheWindowsSignature.getRegistryDataName());
                    if (path != null) {
                        // The path is converted before the existence check, and the converted form
                        // is what goes into the signature.
                        path = getNetworkPathFromPath(path);
                        if (isFileExists(path)) {
                            version = subKey.getName();
                            // The third argument is a single backslash, the Windows path
                            // separator.
                            applicationSignature = createApplicationSignature(path, version, "\\");
                            validateAppPermissions(applicationSignature);
                        }
                    }
                }
            }
            return applicationSignature;
        } else {
            return applicationSignature;
        }
    }

    /**
     * The whole name must match three word-character groups. For example, "2.2.15" matches as "2",
     * ".", "2", any one character (here "."), then "15". A name such as "Apache2" is rejected.
     */
    protected boolean keyValid(String key) {
        Pattern p = Pattern.compile("\\w+\\.\\w+.\\w+");
        Matcher m = p.matcher(key);
        return m.matches();
    }

    /**
     * A null key or data name returns null without touching the registry. Otherwise a new reader
     * queries the current host.
     */
    protected String getRegistryDataValue(String registryKey, String registryDataName) {
        if ((registryKey != null) && (registryDataName != null)) {
            WinRegistryReader winRegistryReader = new WinRegistryReader();
            return winRegistryReader.readRegistryValue(getHost(), registryKey, registryDataName);
        } else {
            return null;
        }
    }



    /**
     * Returns null when no check file is used, when the metadata is absent, or when the check file
     * is missing under path, and in the last case it also sets an error message.
     */
    protected String getVersionFromPath(String path) {
       String version = null;

       if (useCheckFile()) {
            if (isFileExists(path, apacheWindowsSignature.getCheckFile())) {
                if (apacheWindowsSignature.getWizardInfo().getMetaData() != null) {
                    version = apacheWindowsSignature.getWizardInfo().getMetaData().getVersion();
                }
            } else {
                setErrorMeassge(apacheWindowsSignature.getWizardInfo().getName() + " was not found under the specified path");
            }
        }

       return version;
   }
}
