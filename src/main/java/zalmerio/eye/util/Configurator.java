/*
 * Base for objects stored as XML elements, whose classKey attribute holds the key used to create
 * the object again. Subclasses give the tag name, may override setConfiguration to read settings
 * and getConfiguration to write them, and the static methods pass the classKey to
 * ClassResourceManager.
 */
package zalmerio.eye.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;

public abstract class Configurator {

    public static final String CLASS_KEY_ATT = "classKey";

    public abstract String getTagName ();

    /**
     * Empty by default; subclasses that keep settings override it.
     */
    public void setConfiguration (Element elem) {
        
    }

    public Element getConfiguration (Document doc) {
        
        return createElement(doc);
    }


    protected Element createElement (Document doc) {
        return createElement(doc, getInstanceKey());
    }
    
    protected Element createElement (Document doc, String instanceKey) {
        Element elem = doc.createElement(getTagName());
        
        // The stored key is what the createInstance methods later read back to build an object.
        elem.setAttribute(CLASS_KEY_ATT, instanceKey);
        
        return elem;
    }
    
    protected String getInstanceKey () {
        // The default key is the fully qualified class name of the runtime subclass.
        return getClass().getName();
    }
    
    public static Object createInstance (String clsName) {
        return ClassResourceManager.createObject(clsName);
    }
    
    public static Object createInstance (Element elem) {
        return ClassResourceManager.createObject(elem.getAttribute(CLASS_KEY_ATT));
    }

    public static Object createInstance (Element elem, Object[] initArgs, Class[] paramTypes) {
        return ClassResourceManager.createObject(elem.getAttribute(CLASS_KEY_ATT), initArgs, paramTypes);
    }
    
    public static Object createSingletonInstance (Element elem) {
        return ClassResourceManager.createSingleton(elem.getAttribute(CLASS_KEY_ATT));
    }
    
    public static Object createInstance (String packageName, Element elem) {
        // Unlike the other factories, this one resolves the key through the configured instance's
        // manager, scoped by a package name.
        return Configuration.getInstance().getClassResourceManager().createObjectByKey(packageName, elem.getAttribute(CLASS_KEY_ATT));
    }
}
