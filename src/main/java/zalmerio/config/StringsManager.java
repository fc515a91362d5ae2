/*
 * Loads a localized resource bundle named by the StringsSection of the configuration and looks up
 * display strings in it, falling back to the key itself when a lookup fails. setConfiguration must
 * run first; until a bundle is loaded, every lookup returns its key.
 */
package zalmerio.config;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StringsManager {

    public final String STRINGS_CONF_TAG = "StringsSection";
    public final String STRINGS_BASE_NAME_ATT = "baseName";
    public final String STRINGS_LOCALE_LANGUAGE_ATT = "localeLanguageName";
    
    private String baseName;
    private String localeLanguageName = null;
    private PropertyResourceBundle prb = null;
    private Locale locale = null;
    
    static Logger log = org.apache.log4j.Logger.getLogger(StringsManager.class);
    
    /**
     * A missing section makes cone null; the NullPointerException is caught and logged, and
     * baseName falls back to "strings" only if it was never set. Without a language name the
     * English locale is used.
     */
    public void setConfiguration(Element elem) {
        
        try {
            Element cone = (Element) elem.getElementsByTagName(STRINGS_CONF_TAG).item(0);
            baseName = cone.getAttribute(STRINGS_BASE_NAME_ATT);
            localeLanguageName = cone.getAttribute(STRINGS_LOCALE_LANGUAGE_ATT);
         } catch (Exception e) {
            log.error(e);
        }
        if (baseName == null) {
            baseName = "strings";
        }
        if (localeLanguageName == null) {
            locale = Locale.ENGLISH;
        }
        else {
            locale = new Locale(localeLanguageName);
        }
        try {
        // The cast needs a properties-file bundle. A class-based or missing bundle is logged, and
        // prb keeps its previous value, which is null on first use.
        prb = (PropertyResourceBundle) ResourceBundle.getBundle(baseName,locale);
        }
        catch(Exception e) {
            log.error(e);
        }
        
    }
    
    public Element getConfiguration(Document doc) {
        Element elem = null;
        try {
            elem = doc.createElement(STRINGS_CONF_TAG);
            elem.setAttribute(STRINGS_BASE_NAME_ATT, baseName);
            elem.setAttribute(STRINGS_LOCALE_LANGUAGE_ATT, localeLanguageName);
        } catch(Exception e) {
            log.error(e);
        }
        return elem;
    }
    
     /**
      * A null key gives an empty string. A key missing from the bundle (MissingResourceException)
      * or a bundle that never loaded returns the key itself.
      */
     public String getString(String key) {
         
         if (key == null) {
             return "";
         }
         String string = key;
         try {
             string = prb.getString(key);
             if (string == null) {
                 string = key;
                 log.error("Failed to find string " + key + " in resource bundle");
             }
             
         }
         catch(Exception e) {
             log.error("Failed to find string " + key + " in resource bundle",e);
         }
         
         return string;
     }
}
