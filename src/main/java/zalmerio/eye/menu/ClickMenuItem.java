/*
 * Menu item differing from MenuItem only by its element tag and type string, both ClickMenuItem.
 */
package zalmerio.eye.menu;

/**
 * A menu entry read from and written back to a <ClickMenuItem> element
 */
public class ClickMenuItem extends MenuItem{

    /**
     * Public and not final, so assigning it changes the tag getTagName returns for every instance.
     */
    public static String CLICK_MENU_ITEM_TAG = "ClickMenuItem";

    /**
     * @see zalmerio.eye.menu.MenuItem#getTagName()
     */
    @Override
    protected String getTagName(){
        return CLICK_MENU_ITEM_TAG;
    }

    /**
     * @see zalmerio.eye.menu.MenuItem#getType()
     */
    @Override
    public String getType(){
        return "ClickMenuItem";
    }
}
