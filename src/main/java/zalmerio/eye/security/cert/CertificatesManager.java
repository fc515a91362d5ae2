/*
 * Keeps a table of XPLG509Certificate objects keyed by id, stored as XML in certificates.xml, with
 * each certificate's PKCS12 keystore saved as keystore.pfx in a directory named after its id. The
 * constructor reads the XML, then opens each keystore to attach the private key and X509
 * certificate to its entry. Adding or removing a certificate changes the table, then the keystore
 * files, then rewrites the whole XML file from the table. Errors while loading, saving or handling
 * files are logged or printed, never thrown.
 */
package zalmerio.eye.security.cert;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Manager of certificates
 */
public class CertificatesManager implements XmlCofingFile {
    static Logger log = Logger.getLogger(CertificatesManager.class);
    /**
     * Maps id strings to XPLG509Certificate; the overloads that take no table all read or write
     * this one.
     */
    Hashtable idToXPCert = null;
    public final String XPO_CERT_MANAGER_TAG = "CertificatesManager";

    public final String XPO_CERT_FILE = Configuration.ZALMERIO_ROOT_PATH
            + "conf/cert/certificates.xml";
    
    public final String XPO_CERT_DIR = Configuration.ZALMERIO_ROOT_PATH
    + "conf/cert/";   
    
    private CertificatesManager() {
        idToXPCert = new Hashtable();
        loadCertificatesManager();
    }

    /**
     * Each call builds a new manager that re-reads the XML file and reopens every keystore, so
     * instances never share a table.
     */
    public static CertificatesManager getInstance() {
        return new CertificatesManager();
    }

    public void addCertificate(XPLG509Certificate cert,File pkcs12File) {
        if (cert == null) {
            return;
        }

        String id = cert.getId();
        // A null or empty id becomes a millisecond timestamp string, so two adds in the same
        // millisecond get the same id and the second replaces the first.
        if (id == null || id.equals("")) {
            id = String.valueOf(System.currentTimeMillis());
            cert.setId(id);
        }

        // The entry goes into the table before saving because saveCertificates writes the whole
        // table; an existing id is overwritten.
        idToXPCert.put(id, cert);
        createCertificateFiles(cert,pkcs12File);
        saveCertificates();
    }

    public boolean exsit(String id) {
        if (id == null) {
            return false;
        }

        if (idToXPCert.containsKey(id)) {
            return true;
        }

        return false;
    }

    public XPLG509Certificate getXPLG509CertificateById(String id) {
        if (id == null) {
            return null;
        }

        XPLG509Certificate cert = (XPLG509Certificate) this.idToXPCert.get(id);

        return cert;
    }

    public List getAllXPLG509Certificates() {
        // Returns a fixed-size snapshot in Hashtable iteration order, not insertion order; later
        // table changes do not show in it.
        return Arrays.asList(idToXPCert.values().toArray());
    }

    public void removeXPLG509Certificate(String id) {
        if (id == null) {
            return;
        }

        Object obj = idToXPCert.get(id);

        if (obj == null) {
            return;
        }

        // Removed from the table before saving so the rewritten XML no longer lists it.
        idToXPCert.remove(id);
        removeCertificateFiles(id);
        saveCertificates();
    }

    public void saveCertificates() {
        saveCertificates(new File(XPO_CERT_FILE), idToXPCert);
    }

    /**
     * Serializes any given table to any file; failures are only logged.
     */
    public void saveCertificates(File source, Hashtable table) {
        try {
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc, table);
            doc.appendChild(elem);

            XMLUtil.saveXml(doc, source);
        }
        catch (Exception e) {
            log.error(
                    "Failed to save XPLG509Certificate to " + source, e);
        }
    }

    public void loadCertificatesManager() {
        loadCertificatesManager(new File(XPO_CERT_FILE), idToXPCert);
    }

    public void loadCertificatesManager(File source, Hashtable table) {
        try {
            Document doc = XMLUtil.parseXML(source.getAbsolutePath());
            // Only the first CertificatesManager element is used; if there is none, item(0) is
            // null and setConfiguration returns without loading anything.
            NodeList nl = doc.getElementsByTagName(
                    XPO_CERT_MANAGER_TAG);
            setConfiguration((Element) nl.item(0), table);
        }
        catch (Exception e) {
            log.error(
                    "Failed to load certifictaess from " + source, e);
        }
    }

    public void setConfiguration(Element elem) {
        setConfiguration(elem, idToXPCert);
    }

    /**
     * Entries are added to the existing table; if two elements share an id, the later one wins.
     */
    public void setConfiguration(Element elem, Hashtable table) {
        if (elem == null) {
            return;
        }

        NodeList nodes = elem.getElementsByTagName("XPLG509Certificate");
        Element el = null;
        XPLG509Certificate cert = null;
        
        SiteManagment.getInstance();
        for (int i = 0; i < nodes.getLength(); i++) {
            el = (Element) nodes.item(i);
            
            cert = new XPLG509Certificate();
            cert.setConfiguration(el);
            
            // A keystore that fails to load is only logged, so the entry is still stored, just
            // without the key and certificate.
            cert = loadCertificateAndKeyFromFiles(cert);
            
            table.put(cert.getId(), cert);
        }
    }

    public Element getConfiguration(Document doc) {
        return getConfiguration(doc, idToXPCert);
    }

    public Element getConfiguration(Document doc, Hashtable table) {
        Element elem = doc.createElement(XPO_CERT_MANAGER_TAG);
        XPLG509Certificate cert = null;
        Element te = null;

        // Child elements are written in key enumeration order, not insertion order.
        Enumeration enumeration = table.keys();
        Object obj = null;

        while (enumeration.hasMoreElements()) {
            obj = enumeration.nextElement();
            cert = (XPLG509Certificate) table.get(obj);
            te = cert.getConfiguration(doc);
            elem.appendChild(te);
        }

        return elem;
    }
    
    
    // PKCS12 
    
    public void createCertificateFiles(XPLG509Certificate cert, File pkcs12File){
    	try{
	    	// Creates the directory and its parents under XPO_CERT_DIR, then copies the uploaded
	    	// keystore over keystore.pfx.
	    	File fp = new File(XPO_CERT_DIR, cert.getId());
	    	File cf = null;
	    	fp.mkdirs();
	    	
	    	cf = new File(fp, "keystore.pfx");
            cf.createNewFile();
            
            FileUtil.copy(pkcs12File,cf, true);            
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    public XPLG509Certificate loadCertificateAndKeyFromFiles(XPLG509Certificate cert){
    	cert.getCertificate();
    	    	
    	try{
	    	File fp = new File(XPO_CERT_DIR, cert.getId());
	    	File cf = null;
	    	// If the directory is missing, this creates it empty; the FileInputStream then throws,
	    	// and the catch logs the error.
	    	fp.mkdirs();
	    	
	    	cf = new File(fp, "keystore.pfx");            
            
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            // The PKCS12 password opens the store, and the separate key password unlocks the key
            // entry; a key that is not RSA causes a ClassCastException, which is caught.
            keystore.load(new FileInputStream(cf), cert.getPKCS12Password().toCharArray());
            
            RSAPrivateKey prv = (RSAPrivateKey)keystore.getKey(cert.getPrivateKeyAlias(), cert.getKeyPassword().toCharArray());
            X509Certificate  x509cert = (X509Certificate) keystore.getCertificate(cert.getCertAlias());
            
            cert.setKey(prv);
            cert.setCertificate(x509cert);                  
            
    	}catch (Exception e){
    		log.error("Failed to load pkcs12 file ",e);
    		e.printStackTrace();
    	}
    	return cert;
    }
    
    private void removeCertificateFiles(String id){
    	File fp = new File(XPO_CERT_DIR, id);
    	File cf = new File(fp, "keystore.pfx");
    	// The file is deleted first because File.delete removes only empty directories.
    	cf.delete();
    	fp.delete();
    }
    
    public String getPKCS12FileForId(String certId){
    	// Builds the path without checking whether the file exists.
    	File fp = new File(XPO_CERT_DIR, certId);
    	File cf = new File(fp, "keystore.pfx");
    	return cf.getAbsolutePath();
    }
}
