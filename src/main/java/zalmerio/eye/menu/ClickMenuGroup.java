/*
 * Menu group differing from MenuGroup only by its element tag, the inherited CLICK_MENU_GROUP_TAG,
 * and by the type string it reports.
 */
package zalmerio.eye.menu;

/**
 * A group of click menu entries read from and written back to a <ClickMenuGroup> element
 */
public class ClickMenuGroup extends MenuGroup{

    /**
     * @see zalmerio.eye.menu.MenuItem#getTagName()
     */
    @Override
    protected String getTagName(){
        return CLICK_MENU_GROUP_TAG;
    }

    /**
     * @see zalmerio.eye.menu.MenuItem#getType()
     */
    @Override
    public String getType(){
        return "ClickMenuGroup";
    }
}
