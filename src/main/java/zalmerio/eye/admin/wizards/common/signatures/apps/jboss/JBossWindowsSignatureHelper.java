/*
 * Finds the installed application version on a Windows host from a readme file, by matching the
 * signature's version regex against its contents. When that gives nothing, it delegates to the
 * base helper's path-based lookup. Any version found this way is then passed through the support
 * check and dropped if it is unsupported.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;

public class JBossWindowsSignatureHelper extends WindowsSignatureHelper {
    
    protected static final Logger log =
            Logger.getLogger(JBossWindowsSignatureHelper.class);
    private JBossWindowsSignature jBossWindowsSignature;
    
    
    public JBossWindowsSignatureHelper(JBossWindowsSignature jBossWindowsSignature) {
        super(jBossWindowsSignature);
        this.jBossWindowsSignature = jBossWindowsSignature;
    }
    
    /**
     * When the readme option is off, this returns null at once and never tries the base lookup.
     */
    protected String getVersionFromPath(String path) {
        String version = null;
        if (isUseReadmeFile()) {
            version = getVersionFromReadmeFile(path);
            if (version == null) {
                version = super.getVersionFromPath(path);
            }
            
            // Applied to both the readme result and the fallback result; a null version also goes
            // through this check.
            if (!isVersionSupported(version)) {
                version = null;
            }
        }
        return version;
    }
    
    protected String getVersionFromReadmeFile(String path)  {
        BufferedReader reader = null;
        StringBuffer buffer = null;
        String version = null;
        // File.separator is the separator of the machine running this code, and the file is read
        // from its local file system.
        String filePath = path+File.separator+jBossWindowsSignature.getReadmeFileName();
        String currentLine = null;
        if (!(new File(filePath)).exists()) {
            return null;
        }
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
            buffer = new StringBuffer();
            // Lines are joined without separators, so the regex matches against the whole file as
            // a single line.
            while ((currentLine = reader.readLine()) != null) {
                buffer.append(currentLine);
            }
        version = getRegexpValue(buffer.toString(), jBossWindowsSignature.getVersionRegexp(), false);
        } catch (Exception e) {
            // Read failures are handled here: they are logged and turned into null, which lets the
            // caller fall back.
            log.error("Failed to read readme file from path "+filePath, e);
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        
        return version;
    }
}
