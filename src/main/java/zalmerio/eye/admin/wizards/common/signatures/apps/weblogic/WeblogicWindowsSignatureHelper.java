/*
 * Reads the installed version on a Windows host from XML files named in the signature. It tries
 * each file in list order and returns the first supported version found. Each file is paired by
 * index with a tag name and an attribute name from semicolon-separated lists. The chosen value is
 * shortened to its first two dot-separated components before the support check, and a not-found
 * error is recorded when no file yields a version.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.weblogic;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class WeblogicWindowsSignatureHelper extends WindowsSignatureHelper {
    
    private WeblogicWindowsSignature weblogicWindowsSignature;
    
    public WeblogicWindowsSignatureHelper(WeblogicWindowsSignature weblogicWindowsSignature) {
        super(weblogicWindowsSignature);
        this.weblogicWindowsSignature = weblogicWindowsSignature;
    }
    
    protected String getVersionFromPath(String path) {
        String version = null;
        boolean foundVersion = false;
        
        // With the registry-file option off, null is returned and no error is set.
        if (isUseRegistryFile()) {
            String[] xmlFileNames = weblogicWindowsSignature.getXmlFileName().split(";");
            for (int i=0; i<xmlFileNames.length; i++) {
                if (isFileExists(path, xmlFileNames[i])) {
                    version = getVersionFromRegistryFile(path, i);
                    if (version!=null) {
                        foundVersion = true;
                        break;
                    }
                }
            }
            // Also reached when files exist but hold only unsupported versions; this message then
            // follows the per-version error set during parsing.
            if (!foundVersion) {
                setErrorMeassge(weblogicWindowsSignature.getWizardInfo().getName()+" was not found under the specified path");
            }
        }
        return version;
    }
    
    protected String getVersionFromRegistryFile(String path, int index) {
        String version = null;
        String filePath = null;
        String xmlFileNames[] = weblogicWindowsSignature.getXmlFileName().split(";");
        String xmlElementTagNames[] = weblogicWindowsSignature.getXmlElementTagName().split(";");
        String xmlElementAttributeName[] = weblogicWindowsSignature.getXmlElementAttributeName().split(";");
        // File.separator is the separator of the machine running this code, so the file is read
        // from its local file system.
        filePath = path+File.separator+xmlFileNames[index];
        if (!(new File(filePath)).exists()) {
            return null;
        }
        Document document = XMLUtil.parseXML(filePath);
        NodeList nodes = null;
        Element element = null;
        if (document!=null) {
            nodes = document.getElementsByTagName(xmlElementTagNames[index]);
            if (nodes!=null && nodes.getLength()>0) {
                for (int i=0; i<nodes.getLength(); i++) {
                    element = (Element)nodes.item(i);
                    // "N/A" selects the element's text instead of an attribute value. A missing
                    // attribute yields an empty string, not null.
                    if (!xmlElementAttributeName[index].equals("N/A")) {
                        version = element.getAttribute(xmlElementAttributeName[index]);
                    } else {
                        version = XMLUtil.getElementData(element);
                    }
                    if (version!=null) {
                        int versionIndex = version.indexOf(".");
                        if (versionIndex>-1) {
                            String shortVersion = version.substring(0, versionIndex);
                            versionIndex = version.indexOf(".", versionIndex+1);
                            if (versionIndex>-1) {
                                shortVersion = version.substring(0, versionIndex);
                                version = shortVersion;
                            }
                        }
                        // Returns on the first supported value. An unsupported one sets an error
                        // and scanning continues with the next element.
                        if (isVersionSupported(version)) {
                            return version;
                        } else {
                            setErrorMeassge("Incorrect version of Weblogic detected - " + version);
                            version = null;
                        }
                    }
                }
            }
        }
        
        return version;
    }
}
