/*
 * Holds one menu entry's settings, read from DOM element attributes and written back to them.
 * setConfiguration fills the public fields from an element. getConfiguration and
 * updateConfiguration write those fields out again under the tag from getTagName.
 * isComponentVisible tests the components mask against a caller's bit flags, and the parent link
 * lets getPathFromRoot walk upward and return the chain from the top group down to the item.
 */
package zalmerio.eye.menu;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

public class MenuItem implements Cloneable{

    /**
     * getTagName returns this name, so getConfiguration creates elements named after it unless a
     * subclass overrides getTagName.
     */
    public static String MENU_ITEM_TAG = "MenuItem";

    public static final String NAME_ATT = "name";
    public static final String DESCRIPTION_ATT = "description";
    public static final String LINK_ATT = "link";
    public static final String ICON_OP_ATT = "iconOpen";
    public static final String ICON_CLS_ATT = "iconClose";
    public static final String ID_ATT = "id";
    public static final String TARGET_ATT = "target";
    public static final String SEC_ACTION_ID_ATT = "secureActionId";

    public static final String COMPONENTS_MASK_ATT = "componentsMask";
    public static final String COMPONENT_VERIFY_ATT = "componentVerify";
    public static final String IMAGE_ATT = "image";
    public static final String COMPONENT_ID_ATT = "componentId";
    public static final String BUILD_TYPE_ATT = "buildType";
    public static final String FORCE_DISPLAY_ATT = "forceDisplay";
    public static final String DISABLE_IN_DEMO = "disableInDemo";

    /**
     * These are the bit flags tested by isComponentVisible; an item's mask may combine several,
     * e.g. 6 holds both SECURITY_MASK and STANDALONE_MASK.
     */
    public static final long NONE_MASK = 0x0;
    public static final long ALL_MASK = 0x1;
    public static final long SECURITY_MASK = 0x2;
    public static final long STANDALONE_MASK = 0x4;

    public String name = "";
    public String description = "";
    public String link = "";
    public String iconOp = "";
    public String iconCls = "";
    public String id = "";
    public String actionId = "";
    public String componentVerify = "";
    /**
     * Unlike the other strings, this stays null when the element has no target attribute, so
     * updateConfiguration then writes no target.
     */
    public String target;
    public long componentsMask = 0;
    public String image = "";
    public String componentId = "";
    public String buildType = "";
    public boolean forceDisplay = false;
    public boolean disableInDemo = false;

    public MenuGroup parent;
    
    /**
     * @return the actionId
     */
    public String getActionId() {
        return actionId;
    }

    /**
     * @param _actionId the actionId to set
     */
    public void setActionId(String _actionId) {
        this.actionId = _actionId;
    }


    public void setConfiguration(Element elem) {
        // DOM getAttribute yields an empty string for an absent attribute, so these fields end up
        // empty rather than null.
        name = elem.getAttribute(NAME_ATT);
        description = elem.getAttribute(DESCRIPTION_ATT);
        link = elem.getAttribute(LINK_ATT);

        iconOp = elem.getAttribute(ICON_OP_ATT);
        iconCls = elem.getAttribute(ICON_CLS_ATT);
        id = elem.getAttribute(ID_ATT);
        target = elem.hasAttribute(TARGET_ATT) ? elem.getAttribute(TARGET_ATT) : null;     
        
        componentVerify = elem.getAttribute(COMPONENT_VERIFY_ATT);
        // Empty componentVerify, componentId and buildType become null so that updateConfiguration
        // omits those attributes on write-back.
        if (componentVerify.length() == 0) {
            componentVerify = null;
        }
        
        actionId = elem.getAttribute(SEC_ACTION_ID_ATT).trim();
        
        String value = elem.getAttribute(COMPONENTS_MASK_ATT);
        // A missing or blank mask gives ALL_MASK. Text that Integer.parseInt rejects, such as
        // "0x4" or a value beyond int range, gives NONE_MASK, which isComponentVisible never
        // matches.
        if (value != null && value.trim().length() > 0) {
            try {
                componentsMask = Integer.parseInt(value);
            } catch (Exception e) {
                componentsMask = NONE_MASK;
            }            
        } else {
            componentsMask = ALL_MASK;
        }
        
        image = elem.getAttribute(IMAGE_ATT);
        
        componentId = elem.getAttribute(COMPONENT_ID_ATT);
        if (componentId != null && componentId.length() == 0) {
            componentId = null;
        }
        
        buildType = elem.getAttribute(BUILD_TYPE_ATT);        
        if (buildType != null && buildType.length() == 0) {
            buildType = null;
        }

        value = elem.getAttribute(FORCE_DISPLAY_ATT);
        // Only the exact text "true" sets the flag, and nothing here resets it to false, so a
        // value set earlier survives a later element without it.
        if (value != null && value.equals("true")) {
            forceDisplay = true;
        }
        
        value = elem.getAttribute(DISABLE_IN_DEMO);
        if (value != null && value.equals("true")) {
            disableInDemo = true;
        }        
        
    }

    /**
     * Ignores the user and environment and applies the same attribute parsing as the one-argument
     * form.
     */
    public void setConfiguration(Element elem, UserSecurity user, UserEnvironment env) {
        setConfiguration(elem);
    }    
    

    public Element getConfiguration(Document doc) {
        // Creates the element with this item's tag but does not attach it to the document; the
        // caller must append it.
        Element elem = doc.createElement(getTagName());
        updateConfiguration(doc, elem);
        return elem;
    }

    public void updateConfiguration(Document doc, Element elem) {
        if (name != null) {
            elem.setAttribute(NAME_ATT, name);
        }
        if (description != null) {
            elem.setAttribute(DESCRIPTION_ATT, description);
        }
        if (link != null) {
            elem.setAttribute(LINK_ATT, link);
        }
        if (iconOp != null) {
            elem.setAttribute(ICON_OP_ATT, iconOp);
        }
        if (iconCls != null) {
            elem.setAttribute(ICON_CLS_ATT, iconCls);
        }
        if (id != null) {
            elem.setAttribute(ID_ATT, id);
        }
        if (target != null) {
            elem.setAttribute(TARGET_ATT, target);
        }        
        if (componentVerify != null) {
            elem.setAttribute(COMPONENT_VERIFY_ATT, componentVerify);
        }
        if (actionId != null) {
            elem.setAttribute(SEC_ACTION_ID_ATT, actionId);
        }
        
        // The mask and both flags are written on every call, while string fields are written only
        // when non-null.
        elem.setAttribute(COMPONENTS_MASK_ATT, String.valueOf(componentsMask));
        
        if (image != null) {
            elem.setAttribute(IMAGE_ATT, image);
        }            

        if (componentId != null) {
            elem.setAttribute(COMPONENT_ID_ATT, componentId);
        }          

        if (buildType != null) {
            elem.setAttribute(BUILD_TYPE_ATT, buildType);
        }                    

        elem.setAttribute(FORCE_DISPLAY_ATT, String.valueOf(forceDisplay));
        
        elem.setAttribute(DISABLE_IN_DEMO, String.valueOf(disableInDemo));
        
    }

    protected String getTagName() {
        return MENU_ITEM_TAG;
    }

    /**
     * is this menu should be visible in current standard of component
     */
    public boolean isComponentVisible(long mask) {
        // Any shared bit counts: mask 6 with argument 4 gives 4, so true; mask 1 with argument 4
        // gives 0, so false.
        if ((componentsMask & mask) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * returns menu item and all parents.
     */
    public static List getPathFromRoot(MenuItem menuItem) {
        List list = new LinkedList();
        MenuItem.getPathFromRoot(menuItem, list);
        return list;
    }
        
    public static void getPathFromRoot(MenuItem menuItem, List list) {
        if (menuItem != null) {
            list.add(0, menuItem);
        }
        // Recursion stops at the first item with no parent; a null start leaves the list
        // unchanged.
        if (menuItem != null && menuItem.parent != null) {
            getPathFromRoot(menuItem.parent, list);
        } else {
            return;
        }
    }
    
    
    public String getType() {
        return "MenuItem";        
    }


    public boolean isForceDisplay() {
        return forceDisplay;
    }

    
    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }
    
    public boolean isDisableInDemo() {
        return disableInDemo;
    }     
    
    /**
     * super.clone is shallow, so a clone shares its parent group and all field values with the
     * original.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }   
    
}
