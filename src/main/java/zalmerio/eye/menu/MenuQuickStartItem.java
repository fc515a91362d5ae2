/*
 * Ties the MenuQuickStartItem element name to this menu entry type: the tag used for reading and
 * writing the entry and the type name it reports are the same string.
 */
package zalmerio.eye.menu;

/**
 * A menu entry read from and written back to a <MenuQuickStartItem> element
 */
public class MenuQuickStartItem extends MenuItem{

    public static String MENU_QUICK_START_ITEM_TAG = "MenuQuickStartItem";

    /**
     * @see zalmerio.eye.menu.MenuItem#getTagName()
     */
    @Override
    protected String getTagName(){
        return MENU_QUICK_START_ITEM_TAG;
    }

    /**
     * @see zalmerio.eye.menu.MenuItem#getType()
     */
    @Override
    public String getType(){
        return "MenuQuickStartItem";
    }
}
