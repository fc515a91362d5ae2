/*
 * Loads a list of HostErrorInfo entries from XML and uses them to turn raw host error messages
 * into keys, and keys into descriptions and display names. setConfiguration fills both an ordered
 * array, used for matching and saving, and a map by key, used for the key lookups. Every lookup
 * falls back to its input when nothing fits, so an unknown message or key passes through
 * unchanged.
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Hosts Errors Repository
 */

public class HostsErrorsRepository {
    public static final String HOST_ERROR_INFO_TAG = "HostsErrorsRepository";

    /**
     * Kept in configuration order; null until setConfiguration runs.
     */
    protected HostErrorInfo[] errorsInfo;
    /**
     * Keyed by getKey; a repeated key keeps the later entry here while the array keeps both, and
     * since the map is not cleared by a new setConfiguration call, keys loaded earlier stay
     * findable.
     */
    protected HashMap errorsMap = new HashMap();

    /**
     * Set from configuration
     */
    public void setConfiguration(Element elem) {
        //get host error infos
        List list = XMLUtil.getChildsElementsByTagName(elem, "HostErrorInfo");

        ArrayList errorsList = new ArrayList();
        if (list != null) {
            //create errors info objects
            Element e = null;
            HostErrorInfo info = null;
            for (int i = 0; i < list.size(); i++) {
                e = (Element)list.get(i);
                info = new HostErrorInfo();
                info.setConfiguration(e);
                errorsList.add(info);
                errorsMap.put(info.getKey(), info);
            }
        }

        // Replaces the whole array even when no HostErrorInfo child exists, leaving it empty
        // rather than null.
        errorsInfo = (HostErrorInfo[])errorsList.toArray(new HostErrorInfo[errorsList.size()]);
    }

    /**
     * Get dom element configuration for saving
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(HOST_ERROR_INFO_TAG);

        // Before configuration the element is returned with no children.
        if (errorsInfo != null) {
            Element e = null;
            HostErrorInfo info = null;
            for (int i = 0; i < errorsInfo.length; i++) {
                info = errorsInfo[i];
                e = info.getConfiguration(doc);

                if (e != null) {
                    elem.appendChild(e); 
                }
            }

            return elem;
        }

        return elem;
    }

    /**
     * Get error messegae key
     */
    public String getErrorMessageKey(String message) {
        // The first entry in configuration order whose match accepts the message wins; with none,
        // the message itself is returned.
        if (errorsInfo != null) {
            for (int i=0; i<errorsInfo.length; i++) {
                if (errorsInfo[i].match(message)) {
                    return errorsInfo[i].getKey();
                }
            }

            return message;
        }

        return message;
    }

    /**
     * Get error description
     */
    public String getErrorDescription(String errorKey) {
        HostErrorInfo info = (HostErrorInfo)errorsMap.get(errorKey);

        // An unknown key is returned as its own description.
        return (info != null) ? info.getDesc() : errorKey;
    }

    /**
     * Get error display name
     */
    public String getErrorDisplayName(String errorKey) {
        HostErrorInfo info = (HostErrorInfo)errorsMap.get(errorKey);

        // An unknown key is returned as its own display name.
        return (info != null) ? info.getDisplayName() : errorKey;
    }
}
