/*
 * Holds one shared manager for pluggable services read from services.xml. Each XplgService child
 * of the root is built by Configurator.createInstance, configured from its element and registered
 * in a map by id and in a list that keeps load order. After loading, start runs init on every
 * service and start on the active ones. The activate, suspend and stop methods call the service's
 * lifecycle method and then record the new state; saveServices writes the list back to the file.
 */
package zalmerio.eye.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class XplgServiceManager implements XmlCofingFile {

    protected static Logger log = Logger.getLogger(XplgServiceManager.class);
    /**
     * Created eagerly when the class loads, so the first class use reads the file and starts
     * services.
     */
    private static XplgServiceManager current = new XplgServiceManager();


    /**
     * Lookup by id; servicesList keeps order, and both are changed together.
     */
    protected HashMap services = new HashMap();
    protected List servicesList = new ArrayList();

    public final String SERVICES_TAG = "Services";
    public final String SERVICES_FILE = Configuration.ZALMERIO_ROOT_PATH +
                                        "conf/general/services.xml";


    /**
     * The constructor is public, so each extra instance loads and starts its own copies of the
     * services.
     */
    public XplgServiceManager() {
        loadServices();
        start();
    }

    public static synchronized XplgServiceManager getInstance(){
        return current;
    }

    /**
     * Load all services.
     */
    protected void loadServices(){
        Document doc = XMLUtil.parseXML(SERVICES_FILE);
        // If parseXML gives no document, the manager stays empty.
        if(doc!=null){
            setConfiguration(doc.getDocumentElement());
        }

    }
    /**
     * Save service configuration to file.
     */
    public synchronized void saveServices(){
        try {
            Document doc = XMLUtil.buildXml();
            Element e = getConfiguration(doc);
            if(e!=null){
              doc.appendChild(e);
              XMLUtil.saveXml(doc,new File(SERVICES_FILE));
            }
       } catch (Exception e) {
            log.error("Failed to save services");
            e.printStackTrace();
        }
    }


    /**
     * Configure service manager.
     * @param elem Element
     */
    public void setConfiguration(Element elem){
        List list = XMLUtil.getChildsElementsByTagName(elem,XplgService.XPLG_SERVICE_TAG);

        for (int i=0;i<list.size();i++) {
            Element e = (Element)list.get(i);
            // If no instance is created, the element is logged and skipped, and the rest still
            // load.
            XplgService service = (XplgService)Configurator.createInstance(e);
            if(service!=null){
                service.setConfiguration(e);
                addXplgService(service);
            } else {
                log.error("No service found for "+e);
            }

        }


    }
    /**
     * Returns configuration as xml element
     * @param doc Document
     * @return Element
     */
    public Element getConfiguration(Document doc){
        Element e = doc.createElement(SERVICES_TAG);
        // Elements are written in list order, which is load and add order.
        XplgService[] servicesArr = getXplgServices();
        for (int i=0;i<servicesArr.length;i++) {
            Element elem = servicesArr[i].getConfiguration(doc);
            if(elem!=null){
                e.appendChild(elem);
            }
        }

        return e;
    }

    protected void start(){
        XplgService[] servicesArr = getXplgServices();
        for (int i=0;i<servicesArr.length;i++) {
            // Every service is initialized whatever its state, but only active ones are started.
            servicesArr[i].init();
            if(servicesArr[i].isActive()){
               servicesArr[i].start();
            }
        }
    }





    // Simple access
    public XplgService[] getXplgServices() {
        // Returns a new array on each call; changing it does not change the list.
        return (XplgService[])servicesList.toArray(new XplgService[servicesList.size()]);
    }

    public void addXplgService(XplgService service) {
        // On a duplicate id the map keeps the newest service, but the list keeps both, so both are
        // still started and saved.
        services.put(service.getId(),service);
        servicesList.add(service);
    }

    public XplgService getXplgService(String id){
        return (XplgService)services.get(id);
    }

    public void removeXplService(String id){
        removeXplService(getXplgService(id));
    }
    public void removeXplService(XplgService service){
        if(service==null) return;
        // Stops the service without changing its state, then drops it from the map and the list.
        service.stop();

        services.remove(service.getId());
        servicesList.remove(service);
    }


    /**
     * Actiavte service
     * @param service XplgService
     */
    public synchronized void activateXplgService(XplgService service){
        if(service==null) return;
        // An active service is suspended and then started again; a suspended, stopped or unknown
        // one is started directly, and it ends as active in every case.
        if(service.isActive()){
            service.suspend();
            service.setSuspend();

        }
        service.start();
        service.setActive();
    }

    /**
     * Suspend service
     * @param service XplgService
     */
    public synchronized void suspendXplgService(XplgService service){
        if(service==null) return;
        // Only active services are suspended; services in other states are left unchanged.
        if(service.isActive()){
            service.suspend();
            service.setSuspend();
        }

    }

    /**
     * Stop service
     * @param service XplgService
     */
    public synchronized  void stopXplgService(XplgService service){
        if(service==null) return;
        // A service in STATE_UNKNOWN is neither stopped nor marked stopped.
        if(service.isActive()||service.isSuspended()){
            service.stop();
            service.setStopped();
        }  

    }

}
