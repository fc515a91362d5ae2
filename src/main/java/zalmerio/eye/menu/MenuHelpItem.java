/*
 * Menu item differing from MenuItem only by its element tag and type string, both MenuHelpItem.
 */
package zalmerio.eye.menu;

/**
 * A menu entry read from and written back to a <MenuHelpItem> element
 */
public class MenuHelpItem extends MenuItem{

    /**
     * Public and not final, so assigning it changes the tag that every instance reads and writes.
     */
    public static String MENU_HELP_ITEM_TAG = "MenuHelpItem";

    /**
     * @see zalmerio.eye.menu.MenuItem#getTagName()
     */
    @Override
    protected String getTagName(){
        return MENU_HELP_ITEM_TAG;
    }

    /**
     * @see zalmerio.eye.menu.MenuItem#getType()
     */
    @Override
    public String getType(){
        return "MenuHelpItem";
    }
}
