package zalmerio.eye.menu;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Member menu configuration data
 */
public class MenuData implements XmlCofingFile,Serializable, Cloneable{
    /**
     * Fixed id: changing it breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 3602255671184699210L;
    public static final String MENU_DATA_TAG = "MemberMenuData";
    public static final String LINK_ATT = "link";
    public static final String IMG_OPEN_ATT = "imgOpen";
    public static final String IMG_CLOSE_ATT = "imgClose";
    public static final String SMENU_ID_ATT = "smenuId";
    public static final String POPUP_KEY_ATT = "popupKey";
    public static final String TOOLTIP_ATT = "tooltip";
    
    /**
     * Every field starts as an empty string, so an instance that was never loaded still writes
     * empty attributes. The setters do not guard against null.
     */
    protected String link = "";
    protected String imgopen = "";
    protected String imgcls = "";
    protected String smid = "";
    protected String popupKey = "";
    protected String type = "";
    protected String extData = "";
    protected String tooltip = "";

    /**
     * Returns link which is used in main part of browser
     * @return link which is used in main part of browser
     */
    public String getLink(){
        return link;
    }

    /**
     * Returns image for opened item
     * @return image for opened item
     */
    public String getImageOpen(){
        return imgopen;
    }

    /**
     * Returns image for close item
     * @return image for close item
     */
    public String getImageClose(){
        return imgcls;
    }

    /**
     * Returns slide menu id
     * @return slide menu id
     */
    public String getSlideMenuId(){
        return smid;
    }

    /**
     * Sets link
     * @param _link link
     */
    public void setLink(String _link){
        link = _link;
    }

    /**
     * Set open image
     * @param _imgopen open image
     */
    public void setImageOpen(String _imgopen){
        imgopen = _imgopen;
    }

    /**
     * Sets close image
     * @param _imgclose close image
     */
    public void setImageClose(String _imgclose){
        imgcls = _imgclose;
    }

    /**
     * Set slide menu id
     * @param _smid slide menu id
     */
    public void setSlideMenuId(String _smid){
        smid = _smid;
    }

    /**
     * Setts popup menu key
     * @param popupKey popup menu key
     */
    public void setPopupKey(String popupKey){
        this.popupKey = popupKey;
    }

    /**
     * Returns item popup menu key
     * @return item popup menu key
     */
    public String getPopupKey(){
        return popupKey;
    }

    /**
     * Loades info from menu data DOM element
     * @param elem menu data DOM element
     */
    public void setConfiguration(Element elem){
        // DOM getAttribute returns "" for absent attributes, so each trim here gets a string. type
        // and extData are not read and keep their current values.
        link = elem.getAttribute(LINK_ATT).trim();
        imgopen = elem.getAttribute(IMG_OPEN_ATT).trim();
        imgcls = elem.getAttribute(IMG_CLOSE_ATT).trim();
        smid = elem.getAttribute(SMENU_ID_ATT).trim();
        popupKey = XMLUtil.getAttribute(elem, POPUP_KEY_ATT, "").trim();
        tooltip = elem.getAttribute(TOOLTIP_ATT).trim();
    }

    /**
     * Returns menu data DOM element conatining info in current state
     * @param doc XML document
     * @return menu data DOM element
     */
    public Element getConfiguration(Document doc) {
        // type and extData are not written, so they do not survive a save and reload.
        Element elem = doc.createElement(MENU_DATA_TAG);

        elem.setAttribute(LINK_ATT, getLink());

        elem.setAttribute(IMG_OPEN_ATT, getImageOpen());

        elem.setAttribute(IMG_CLOSE_ATT, getImageClose());

        elem.setAttribute(SMENU_ID_ATT, getSlideMenuId());
        elem.setAttribute(POPUP_KEY_ATT, popupKey);
        elem.setAttribute(TOOLTIP_ATT, getTooltip());

        return elem;
    }

    /**
     * Returmns member type
     * @return member type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets member type
     * @param type member type
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    @Override
    public Object clone(){
        // Shallow copy: every field is a String, so the copy shares them. super.clone cannot throw
        // here, since the class implements Cloneable.
        MenuData md = null;
        try{
            md = (MenuData) super.clone();
        } catch (Exception e){
            //can't be
        }
        return md;
    }

    /**
     * Returns tooltip
     * @return tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Sets tooltip
     * @param tooltip tooltip
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
