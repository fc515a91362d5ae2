/*
 * Describes one database driver entry: name, description, driver name and version, a JSP address,
 * a connection-string format, a builder, a type and a download URL. setConfiguration reads these
 * from a Driver element and getConfiguration writes them back. Despite their TAG suffix, every
 * constant except DRIVER_TAG is used as an attribute name on that single element, not as a child
 * element. Instances sort by entry name.
 */
package zalmerio.eye.media.db;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Zalmerio db  driver
 * */
public class XpoDriverInfo implements XmlCofingFile, Comparable{
    
    public static final String DRIVER_TAG             = "Driver";
    public static final String ATT_NAME               = "name";
    public static final String ATT_DESC               = "description";
    public static final String DRIVER_NAME_TAG        = "DriverName";
    public static final String DRIVER_VERSION_TAG     = "DriverVersion";
    public static final String DRIVER_JSP_TAG         = "DriverJspUrl";
    public static final String CONN_STR_FORMAT_TAG    = "connStringFormat";
    public static final String ADMIN_BUILDER_TAG      = "builder";
    public static final String TYPE_TAG               = "type";
    public static final String DOWNLOAD_URL_TAG       = "downloadUrl";
   
    
    /**
     * The first five fields stay null until configured; the last four default to empty strings.
     */
    protected String xpoDriverInfoName              = null;
    protected String description                    = null;
    protected String driver                         = null;
    protected String driverVersion                  = null;
    protected String driverJspUrl                   = null;
    protected String type                           = "";
    protected String connStringFormat               = "";
    protected String builder                        = "";
    protected String url                            = "";

    static Logger    log                            = Logger.getLogger(XpoDriversManager.class);
    
    public XpoDriverInfo() {
    }

    public String getXpoDriverName() {
        return xpoDriverInfoName;
    }
    
    public void setXpoDriverName(String _name) {
        this.xpoDriverInfoName = _name;
    }
   
    public void setDescription(String _desc){ 
        this.description = _desc;
    }
    
    public String getDescription() { 
        return this.description; 
    }

    public String getDriverName(){
        return driver;
    }
    public void setDriverName(String _name) {
        driver = _name;
    }
    
    public String getDriverVersion() {
        return driverVersion;
    }
    public void setDriverVersion(String _version){
        driverVersion = _version;
    }
    
    public String getDriverJspUrl(){
        return driverJspUrl;
    }
    public void setDriverJspUrl(String _jsp){
        driverJspUrl = _jsp;
    }

    public String getConnStringFormat() {
        return connStringFormat;
    }
    public void setConnStringFormat(String connStringFormat) {
        this.connStringFormat = connStringFormat;
    }
    
    
    public String getBuilder() {
        return builder;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }
    
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * A null element leaves every field unchanged. The first five values use the DOM getAttribute,
     * which gives an empty string for an absent attribute. The last four go through
     * XMLUtil.getAttribute with an empty default.
     */
    public void setConfiguration(Element elem) {
        if ( elem==null ) return;
        setXpoDriverName( elem.getAttribute(ATT_NAME) );
        setDescription( elem.getAttribute(ATT_DESC) );
        setDriverName( elem.getAttribute(DRIVER_NAME_TAG) );
        setDriverVersion( elem.getAttribute(DRIVER_VERSION_TAG) );
        setDriverJspUrl( elem.getAttribute(DRIVER_JSP_TAG) );
        setConnStringFormat(XMLUtil.getAttribute(elem, CONN_STR_FORMAT_TAG, ""));
        setBuilder(XMLUtil.getAttribute(elem, ADMIN_BUILDER_TAG, ""));
        setType(XMLUtil.getAttribute(elem, TYPE_TAG, ""));
        setUrl(XMLUtil.getAttribute(elem, DOWNLOAD_URL_TAG, ""));
    }

    /**
     * Writes every field as an attribute of a new Driver element, under the same names that
     * setConfiguration reads.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(DRIVER_TAG);
        elem.setAttribute(ATT_NAME,getXpoDriverName());
        elem.setAttribute(ATT_DESC,getDescription());
        elem.setAttribute(DRIVER_NAME_TAG,getDriverName());
        elem.setAttribute(DRIVER_VERSION_TAG,getDriverVersion());
        elem.setAttribute(DRIVER_JSP_TAG,getDriverJspUrl());
        elem.setAttribute(CONN_STR_FORMAT_TAG,getConnStringFormat());
        elem.setAttribute(ADMIN_BUILDER_TAG,getBuilder());
        elem.setAttribute(TYPE_TAG,getType());
        elem.setAttribute(DOWNLOAD_URL_TAG,getUrl());
        return elem;
    }
    /**
     * Compares entry names with case-sensitive String ordering. A null argument sorts before this
     * one, and an argument of another class throws ClassCastException at the cast.
     */
    public int compareTo(Object o) {
        if(o == null) return 1;
        XpoDriverInfo other = (XpoDriverInfo)o;
        return getXpoDriverName().compareTo(other.getXpoDriverName());
    }

   
}
