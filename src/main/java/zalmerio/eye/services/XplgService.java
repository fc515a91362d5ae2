/*
 * Abstract base for services configured from an XML element, holding id, name, description, group
 * and an integer state, while subclasses supply init, start, stop and suspend. State is a plain
 * field: the is* methods compare it with the constants and the set* methods assign it, without
 * calling any lifecycle method. XplgServiceManager calls a lifecycle method and then the matching
 * state setter.
 */
package zalmerio.eye.services;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class XplgService extends Configurator {
    /**
     * Created per instance from getClass(), so subclasses log under their own class name.
     */
    protected Logger log = Logger.getLogger(getClass());

    public static final String XPLG_SERVICE_TAG = "XplgService";
    public static final String ATT_ID = "id";
    public static final String ATT_NAME = "name";
    public static final String ATT_DESC = "description";
    public static final String GROUP_DESC = "group";
    public static final String ATT_STATE = "state";

    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_SUSPENDED = 2;
    public static final int STATE_STOPPED = 3;

    protected String id;
    protected String name;
    protected String description;
    protected String group;
    /**
     * A service counts as active until setConfiguration assigns the state from XML.
     */
    protected int state = STATE_ACTIVE;


    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        
        // Superclass configuration runs first; DOM getAttribute returns an empty string, not null,
        // for a missing attribute.
        super.setConfiguration(elem);
        setId(elem.getAttribute(ATT_ID));
        setName(elem.getAttribute(ATT_NAME));
        setDescription(elem.getAttribute(ATT_DESC));
        setGroup(elem.getAttribute(GROUP_DESC));
        // STATE_UNKNOWN is passed as the default value for the state attribute.
        setState(XMLUtil.getAttribute(elem, ATT_STATE, STATE_UNKNOWN));
    }

    /**
     * Only id, name and description are added to the element built by the superclass.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getName());
        elem.setAttribute(ATT_DESC, getDescription());

        return elem;
    }


    /**
     * Matches XPLG_SERVICE_TAG, the child tag name XplgServiceManager looks for when loading.
     */
    public String getTagName(){
        return XPLG_SERVICE_TAG;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public abstract void init();
    public abstract void start();
    public abstract void stop();
    public abstract void suspend();

    public  int getState() {
        return state;
    }

    public  void setState(int state) {
        this.state = state;
    }

    /**
     * True only for STATE_ACTIVE; STATE_UNKNOWN makes isActive, isSuspended and isStopped all
     * false.
     */
    public boolean isActive() {
        if (getState() == XplgService.STATE_ACTIVE) {
            return true;
        }

        return false;
    }

    public boolean isSuspended() {
        if (getState() == XplgService.STATE_SUSPENDED) {
            return true;
        }

        return false;
    }
    public boolean isStopped() {
        if (getState() == XplgService.STATE_STOPPED) {
            return true;
        }

        return false;
    }
    public void setActive() {
        setState(XplgService.STATE_ACTIVE);
    }
    public void setSuspend() {
        setState(XplgService.STATE_SUSPENDED);
    }
    public void setStopped() {
        setState(XplgService.STATE_STOPPED);
    }
}
