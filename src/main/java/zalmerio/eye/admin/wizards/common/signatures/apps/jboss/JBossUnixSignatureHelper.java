/*
 * Finds the installed application version on a Unix host, either from the local file system or
 * through a remote shell connection. Both path methods first look for the readme file named by the
 * signature and match its text against the signature's version regex. They fall back to the
 * version in the wizard metadata when the readme option is off, or the file is missing, unreadable
 * or gives no match. The concrete signature is kept in its own field so the readme name and regex
 * can be reached alongside the base class's state.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.jboss;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.media.telsh.TelShManager;

public class JBossUnixSignatureHelper extends UnixSignatureHelper {
    
    protected static final Logger log =
            Logger.getLogger(JBossWindowsSignatureHelper.class);
    private JBossUnixSignature jBossUnixSignature;
    
        public JBossUnixSignatureHelper(JBossUnixSignature jBossUnixSignature) {
        super(jBossUnixSignature);
        this.jBossUnixSignature = jBossUnixSignature;
    }
    
    /**
     * Local variant: the file's existence is checked on this machine's disk first, so a missing
     * readme goes straight to the metadata fallback without logging. Read errors are logged and
     * also lead to the fallback.
     */
    protected String getLocalVersionFromPath(String path) {
        String version = null;
        // The path is joined with a forward slash because it names a location on the Unix host.
        String filePath = path+"/"+jBossUnixSignature.getReadmeFileName();
        if (isUseReadmeFile()) {
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    version = getLocalVersionFromReadmeFile(filePath);
                } catch (Exception e) {
                    log.error("Failed to read readme file from path "+filePath, e);
                }
            }
        }
        if (version == null) {
            version = getVersionFromMetadata(jBossUnixSignature.getWizardInfo());
        }
        return version;
    }
    
    /**
     * Network variant: the readme bytes are fetched through the inherited media connection, cast
     * to TelShManager, and parsed in memory. A null byte array skips parsing, and parse failures
     * are logged. Both cases end in the metadata fallback.
     */
    protected String getNetworkVersionFromPath(String path)  {
        String version = null;
        String filePath = path+"/"+jBossUnixSignature.getReadmeFileName();
        if (isUseReadmeFile()) {
            File file = new File(filePath);
            byte[] bytes = readFile(file, (TelShManager)media);
            if ((bytes != null)) {
                try {
                    version = getNetworkVersionFromReadmeFile(new ByteArrayInputStream(bytes));
                } catch (Exception e) {
                    log.error("Failed to read readme file from path "+filePath, e);
                }
            }
        }
        
        if (version == null) {
            version = getVersionFromMetadata(jBossUnixSignature.getWizardInfo());
        }
        return version;
    }
    
    protected String getLocalVersionFromReadmeFile(String filePath) throws Exception {
        BufferedReader reader = null;
        StringBuffer buffer = null;
        String version = null;
        String currentLine = null;
        
        try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
                buffer = new StringBuffer();
                // Lines are joined with no separator, so the regex sees the file as one line. For
                // example, the lines "Version" and "5.1" become "Version5.1".
                while ((currentLine = reader.readLine()) != null) {
                    buffer.append(currentLine);
                }
                version = getRegexpValue(buffer.toString(), jBossUnixSignature.getVersionRegexp(), false);
        } catch (Exception e) {
            // Rethrown so the calling path method can log it and fall back to metadata.
            throw e;
        } finally {
            // A failure while closing is ignored so that it cannot replace the result or the
            // rethrown exception.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        
        return version;
    }
    
    protected String getNetworkVersionFromReadmeFile(ByteArrayInputStream bytes) throws Exception{
        BufferedReader reader = null;
        StringBuffer buffer = null;
        String version = null;
        String currentLine = null;
        
        // No charset is given, so the bytes are decoded with the platform default charset of the
        // machine running this code.
        reader = new BufferedReader(new InputStreamReader(bytes));
        buffer = new StringBuffer();
        while ((currentLine = reader.readLine()) != null) {
            buffer.append(currentLine);
        }
        version = getRegexpValue(buffer.toString(), jBossUnixSignature.getVersionRegexp(), false);
        
        return version;
    }
    
    /**
     * Returns null when either the wizard info or its metadata is absent. Otherwise it returns the
     * metadata's version, which may itself be null.
     */
    protected String getVersionFromMetadata(WizardInfo wizardInfo) {
        String version = null;
        if (wizardInfo !=null && wizardInfo.getMetaData()!=null) {
            version = wizardInfo.getMetaData().getVersion();
        } else  {
            return null;
        }
        return version;
    }
}
