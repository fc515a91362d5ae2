package zalmerio.eye.media;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**Loads , saves and gives acess to the TemplateBook. 
 *It is a repository of templates
 */
public class TemplateBook implements XmlCofingFile{
    
    /**
     * Transient, so serialization skips it. A fresh logger comes from the class on construction.
     */
    protected transient Logger log = Logger.getLogger(getClass());
    
    Hashtable idToTemplate=null;
    
    boolean loadFailed = false;
    
    public final  String TEMPLATE_BOOK_TAG = "TemplateBook";
    
    public final String TEMPLATE_FILE =  Configuration.ZALMERIO_ROOT_PATH + 
                                    "./conf/general/templateBook.xml";
    
    
    /**
     * Each instance reads the template file when constructed. If reading fails, the book is left
     * empty.
     */
    public TemplateBook(){
        idToTemplate = new Hashtable();
        loadTemplateBook();
    }
    
    
    /**
     * returns a newly loaded instance 
     * @return templateBook instance
     */
    public static TemplateBook getInstance(){
        // There is no caching. Every call re-reads the file, so changes saved through one instance
        // are seen by the next call.
        return new TemplateBook();
    }
    
    
    /**
     * returns list of all templates 
     * @return list of all Media templates.
     */
    public List getAllAccountList() {
        return getAccountsByFilter(null);
    }
    
    
    /**
     * returns list of all filtered templates
     * @return list of all filtered templates
     */
    public List getAccountsByFilter(MediaFilter filter){
        // The result is a new list in Hashtable order and is not sorted.
        Media med = null;
        LinkedList templatesToGo = new LinkedList();
        Enumeration enumeration = this.idToTemplate.keys();
        Object obj = null;
        
        while ( enumeration.hasMoreElements() ) {
            obj = enumeration.nextElement();
            med = (Media)this.idToTemplate.get(obj);
            
            // A null filter accepts every template.
            if(filter == null ){
                templatesToGo.add(med);
            }
            else{
                if(filter.isAccepted(med))
                    templatesToGo.add(med);
            }
        }
        
        return templatesToGo;
    }//end of getAccountsByFilter method
     
    //------------------------------------------------------------------------------------------------------
    
    /**
     * Adds a template to the template book.
     * @param med the <code>Media</code> to add to the template book.
     */
    public void addTemplate(Media med){
        if(med == null) return;
        
        String id = med.getId();
        
        // A template with a null or empty id gets the current time in milliseconds as its id. An
        // existing template with that id is replaced.
        if(id == null || id.equals("")) {
            id = String.valueOf( System.currentTimeMillis() );
            med.setId(id);
        }
        
        this.idToTemplate.put(id, med);
        // Saves on every add. Failures are logged, not thrown.
        saveTemplateBook();
    }//end of addTemplate method

    
    /**
     * Returns if the id exists in the template book
     * @param id
     */
    public boolean exsit(String id){
        if(id == null) return false;
        if(idToTemplate.containsKey(id)) return true;
        else return false;
    }
    
    
    /**
     * Gets a Media template by id. 
     */
    public Media getTemplateById(String id){
        if(id == null) return null;
        // Returns the stored object itself, so changes made by callers alter the in-memory
        // template book.
        return (Media)this.idToTemplate.get(id);
    }
    
    
    /**
     * Removes a template from the template book.
     * @param id the id of the template to remove.
     */
    public void removeTemplate(String id){
        if(id == null)
            return;
        
        // Unknown ids return without saving.
        Object obj = this.idToTemplate.get(id);
        if(obj == null){
            return;
        }
        
        this.idToTemplate.remove(id);
        saveTemplateBook();
    }//end of removeTemplate
    
    
    
    
    //------------------------------------------------------------------------------------ 
    //--------------------------------------------------------------------- 
    //                configuration management metods
    //---------------------------------------------------------------------------------------------
    //============================================================================================
    
    
    public void saveTemplateBook(){
        if(loadFailed){
            log.error("Template book was not loaded, not saving over " + TEMPLATE_FILE);
            return;
        }
        try{
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, new File(TEMPLATE_FILE));
            
        }catch(Exception e){
            log.error("Failed to save template book",e);
        }
    }//end of saveTemplateBook method
    
    
    public void loadTemplateBook(){
        loadTemplateBook(new File(TEMPLATE_FILE));
    }//end of loadTemplateBook method
    
    
    
    public void loadTemplateBook(File source){
        try{
            // Only the first TemplateBook element is read. If it is missing, nothing loads.
            Document doc = XMLUtil.parseXML(source.getAbsolutePath());
            NodeList nl = doc.getElementsByTagName(TEMPLATE_BOOK_TAG);
            setConfiguration((Element)nl.item(0));
        }catch(Exception e){
            log.error("Failed to load template book",e);
            if(source.exists())
                loadFailed = true;
        }
    }//end of loadTemplateBook method
    
    
    
    public void setConfiguration (Element elem){
        if(elem == null)
            return;
        
        // Matches Media elements at any depth. When ids repeat, the later element wins.
        NodeList nodes =
                elem.getElementsByTagName("Media");
        
        Element el = null;
        Object obj = null;
        Media med = null;
        
        for(int i=0;i<nodes.getLength();i++){
            el =(Element)nodes.item(i);
            // Elements Configurator can't instantiate are skipped.
            obj = Configurator.createInstance(el);
            if(obj == null)
                continue;
            med = (Media)obj;
            med.setConfiguration(el);
            this.idToTemplate.put(med.getId(),med);
        }
    }//end of setConfiguration method
    
    
    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(TEMPLATE_BOOK_TAG);
        
        Media med = null;
        Element ae = null;
        Enumeration enumeration = idToTemplate.keys();
        Object obj = null;
        
        // Templates are written in Hashtable order.
        while ( enumeration.hasMoreElements() ) {
            obj = enumeration.nextElement();
            med = (Media)idToTemplate.get(obj);
            ae = med.getConfiguration(doc);
            elem.appendChild(ae);
        }
        
        return elem;
    }//end of getConfiguration method
    
}//end of TemplateBook class
