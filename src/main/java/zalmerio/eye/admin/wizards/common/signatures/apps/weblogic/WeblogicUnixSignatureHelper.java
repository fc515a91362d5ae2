/*
 * Reads the installed version on a Unix host from one of several XML files listed in the
 * signature, each paired by position with a tag name and an attribute name. The path methods walk
 * the file list in order, stop at the first file that yields a supported version, and record a
 * not-found error if none does. Local lookups parse files from disk, while network lookups read
 * the bytes through the remote shell connection and parse them from memory. Extracted versions are
 * cut to their first two dot-separated components before the support check.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.weblogic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.util.XMLUtil;

public class WeblogicUnixSignatureHelper extends UnixSignatureHelper {
    
    private WeblogicUnixSignature weblogicUnixSignature;
    
    public WeblogicUnixSignatureHelper(WeblogicUnixSignature weblogicUnixSignature) {
        super(weblogicUnixSignature);
        this.weblogicUnixSignature = weblogicUnixSignature;
    }
    
    protected String getLocalVersionFromPath(String path) {
        String version = null;
        boolean foundVersion = false;
        
        if (isUseRegistryFile()) {
            // The file, tag and attribute lists are all split on semicolons and matched by index.
            // The tag and attribute lists therefore need at least as many entries as the file
            // list, or indexing fails.
            String[] xmlFileNames = weblogicUnixSignature.getXmlFileName().split(";");
            
            for (int i=0; i<xmlFileNames.length; i++) {
                // Absent files are skipped, and a present file that yields no supported version
                // also lets the loop move on to the next one.
                if (isFileExists(path, xmlFileNames[i])) {
                    version = getLocalVersionFromRegistryFile(path, i);
                    if (version!=null) {
                        foundVersion = true;
                        break;
                    }
                }
            }
            
            if (!foundVersion) {
                // Set after any per-element error from the parse step, so a run that found only
                // unsupported versions also ends here.
                setErrorMeassge(weblogicUnixSignature.getWizardInfo().getName()+" was not found under the specified path");
            }
        }
        
        return version;
    }
    
    protected String getNetworkVersionFromPath(String path) {
        String version = null;
        boolean foundVersion = false;
        
        if (isUseRegistryFile()) {
            String[] xmlFileNames = weblogicUnixSignature.getXmlFileName().split(";");
            for (int i=0; i<xmlFileNames.length; i++) {
                if (isFileExists(path, xmlFileNames[i])) {
                    // Existence is checked through the inherited isFileExists, then the content is
                    // fetched as bytes over the TelShManager connection held in media.
                    File file = new File(path+"/"+xmlFileNames[i]);
                    byte[] bytes = readFile(file, (TelShManager)media);
                    // A null read skips this file and keeps searching.
                    if ((bytes!=null)) {
                        version = getNetworkVersionFromRegistryFile(new ByteArrayInputStream(bytes), i);
                        if (version!=null) {
                            foundVersion = true;
                            break;
                        }
                    }
                    
                }
            }
            if (!foundVersion) {
                setErrorMeassge(weblogicUnixSignature.getWizardInfo().getName()+" was not found under the specified path");
            }
        }
        return version;
    }
    
    /**
     * The configuration lists are split again on each call; index picks the file, tag and
     * attribute that belong together.
     */
    protected String getLocalVersionFromRegistryFile(String path, int index) {
        String version = null;
        String filePath = null;
        String xmlFileNames[] = weblogicUnixSignature.getXmlFileName().split(";");
        String xmlElementTagNames[] = weblogicUnixSignature.getXmlElementTagName().split(";");
        String xmlElementAttributeName[] = weblogicUnixSignature.getXmlElementAttributeName().split(";");
        
        filePath = path+"/"+xmlFileNames[index];
        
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
                    // The literal "N/A" in the attribute list means the version is the element's
                    // text content rather than an attribute value.
                    if (!xmlElementAttributeName[index].equals("N/A")) {
                        // A missing attribute comes back from the DOM as an empty string, not
                        // null, so it still reaches the support check.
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
                        // The first element with a supported version wins. An unsupported one
                        // records an error and the loop tries the next element, so the result is
                        // null if none qualifies.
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
    
    /**
     * Uses the same element walk, truncation and support check as the local variant, applied to a
     * stream that was already read. The index must match the file the stream came from.
     */
    protected String getNetworkVersionFromRegistryFile(InputStream input, int index) {
        String version = null;
        Document document = XMLUtil.parseXML(input);
        NodeList nodes = null;
        Element element = null;
        String xmlElementTagNames[] = weblogicUnixSignature.getXmlElementTagName().split(";");
        String xmlElementAttributeName[] = weblogicUnixSignature.getXmlElementAttributeName().split(";");
        if (document!=null) {
            nodes = document.getElementsByTagName(xmlElementTagNames[index]);
            if (nodes!=null && nodes.getLength()>0) {
                for (int i=0; i<nodes.getLength(); i++) {
                    element = (Element)nodes.item(i);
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
