/*
 * Describes a log location by an lbmId and an optional lbmFilterId, and carries both to and from
 * XML as element attributes on top of whatever the base class reads and writes. setConfiguration
 * and getConfiguration use the same attribute names, so a written element can be read back into
 * the same ids. The lifecycle and lookup methods do nothing: accept rejects every object, and the
 * key and description are null.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.locations.LocationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Class that holds information about zalmerio log
 * 
 */
public class ZalmerioLogLocationInfo extends LocationInfo {

    private static final long serialVersionUID = 6842656233427576570L;

    public static final String ZALMERIO_LOG_LOCATION_TYPE = "ZalmerioLog";

    public static final String LBM_ID_ATT = "lbmId";
    public static final String LBM_FILTER_ID_ATT = "lbmFilterId";

    protected String lbmId;
    protected String lbmFilterId;

    public ZalmerioLogLocationInfo() {
    }

    public ZalmerioLogLocationInfo(String lbmId) {
        this.lbmId = lbmId;
    }

    public ZalmerioLogLocationInfo(String lbmId, String lbmFilterId) {
        this.lbmId = lbmId;
        this.lbmFilterId = lbmFilterId;
    }
    
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        // Both ids are overwritten here, so ids given to a constructor are replaced by what the
        // element holds, with null passed as the fallback value.
        setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
        setLbmFilterId(XMLUtil.getAttribute(elem, LBM_FILTER_ID_ATT, null));
    }
    
    /**
     * Generate a configuration for this location info object
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);

        // Null ids are omitted rather than written as attributes.
        if (this.lbmId != null) {
            elem.setAttribute(LBM_ID_ATT, this.lbmId);
        }
        
        if (this.lbmFilterId != null) {
            elem.setAttribute(LBM_FILTER_ID_ATT, this.lbmFilterId);
        }
       
        return elem;
    }
    
    public void close() {
        
    }


    public boolean accept(Object o) {
        return false;
    }

    public void init() {
        
    }

    public String getKey() {
        return null;
    }

    public String getLocationDescription() {
        return null;
    }

    /**
     * The same constant for every instance, whatever its ids.
     */
    public String getType() {
        return ZALMERIO_LOG_LOCATION_TYPE;
    }
    
    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    public String getLbmFilterId() {
        return lbmFilterId;
    }

    public void setLbmFilterId(String lbmFilterId) {
        this.lbmFilterId = lbmFilterId;
    }
}
