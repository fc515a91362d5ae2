/*
 * Reads and writes one wizard step as XML through the Configurator
 * setConfiguration/getConfiguration pair. The id, title and url are kept as attributes and the UI
 * item as a nested element. The default UI item is never read from or written to the element; it
 * is set from outside and used only through getUIItem, when the item has no UI item of its own.
 * Missing attributes leave the fields null, and null fields are written as absent attributes, so a
 * round trip keeps them null.
 */
package zalmerio.eye.site.controllers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * One step of a site wizard controller, read from and written to a "ControllerItem" element: its
 * id, title and the url of its page, and the UI item it is shown with (its own, or the
 * controller's default).
 */
public class ControllerItem
    extends Configurator
{
  public static final String CONTROLLER_ITEM_ELE = "ControllerItem"; //$NON-NLS-1$

  public static final String ID_ATT = "id"; //$NON-NLS-1$

  public static final String TITLE_ATT = "title"; //$NON-NLS-1$

  public static final String URL_ATT = "url"; //$NON-NLS-1$

  protected String id;

  protected String title;

  protected String url;

  protected UIControllerItem uiItem;

  /**
   * Held only in memory; setConfiguration and getConfiguration do not touch it.
   */
  protected UIControllerItem defaultItem;

  @Override
  public void setConfiguration(Element elem)
  {
    super.setConfiguration( elem );
    setId( XMLUtil.getAttribute( elem, ID_ATT, null ) );
    setTitle( XMLUtil.getAttribute( elem, TITLE_ATT, null ) );
    setUrl( XMLUtil.getAttribute( elem, URL_ATT, null ) );
    // Only the first UIControllerItem child is used; without one, uiItem keeps whatever value it
    // had.
    Element e = XMLUtil.getFirstElementByTagName( elem, UIControllerItem.UI_CONTROLLER_ITEM_ELE );
    if( e != null )
    {
      // A child without the CLASS_KEY_ATT attribute becomes a plain UIControllerItem; with it, the
      // instance comes from createInstance and is cast, so the named class must be a
      // UIControllerItem.
      uiItem = XMLUtil.getAttribute( e, CLASS_KEY_ATT, null ) == null ? new UIControllerItem( )
                                                                      : (UIControllerItem)createInstance( e );
      // The created item then reads its own attributes from the same child element.
      if( uiItem != null )
        uiItem.setConfiguration( e );
    }
  }

  @Override
  public Element getConfiguration(Document doc)
  {
    Element elem = super.getConfiguration( doc );
    if( id != null )
      elem.setAttribute( ID_ATT, id );
    if( title != null )
      elem.setAttribute( TITLE_ATT, title );
    if( url != null )
      elem.setAttribute( URL_ATT, url );
    // Only the item's own UI item is written, so a default item returned by getUIItem is not
    // copied into every step's element.
    if( uiItem != null )
    {
      Element e = uiItem.getConfiguration( doc );
      if( e != null )
        elem.appendChild( e );
    }
    return elem;
  }

  @Override
  public String getTagName( )
  {
    return CONTROLLER_ITEM_ELE;
  }

  public String getId( )
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getTitle( )
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getUrl( )
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  /**
   * Returns the item's own UI item, or the default one when it has none
   */
  public UIControllerItem getUIItem( )
  {
    return uiItem != null ? uiItem : defaultItem;
  }

  public void setUIItem(UIControllerItem uiItem)
  {
    this.uiItem = uiItem;
  }

  public UIControllerItem getDefaultItem( )
  {
    return defaultItem;
  }

  public void setDefaultItem(UIControllerItem defaultItem)
  {
    this.defaultItem = defaultItem;
  }
}
