/*
 * Models a wizard as an ordered array of ControllerItem steps, with a cursor called position that
 * the navigation methods move over it. setConfiguration reads a WizardController XML element:
 * first its attributes, then an optional UIControllerItem default that every step receives, then
 * each ControllerItem child. getConfiguration writes the same data back. setItems is the only
 * place that replaces the array; it rebuilds the id-to-index map and resets the cursor. For that
 * reason addItem and removeItemById build a new array, pass it to setItems, and then restore a
 * cursor relative to the old one.
 */
package zalmerio.eye.site.controllers;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SiteWizardController
    extends Configurator
{
  public static final String WIZARD_CONTROL_ELE = "WizardController"; //$NON-NLS-1$

  public static final String ID_ATT = "id"; //$NON-NLS-1$

  public static final String TITLE_ATT = "title"; //$NON-NLS-1$

  public static final String TOP_IMG_ATT = "topImg"; //$NON-NLS-1$

  public static final String EXIT_URL_ATT = "exitUrl"; //$NON-NLS-1$

  public static final String CANCEL_URL_ATT = "cancelUrl"; //$NON-NLS-1$

  protected ControllerItem[] items;

  /**
   * Maps a step id to an Integer index into items. It is rebuilt by setItems; a later duplicate id
   * overwrites an earlier one, and null or empty ids are left out.
   */
  protected HashMap idsToPage = new HashMap( );

  /**
   * Index of the current step. It is -1 when there are no items or after stepping back past the
   * first step.
   */
  protected int position = -1;

  protected String exitPage;

  protected String cancelPage;

  protected String id = ""; //$NON-NLS-1$

  protected String title;

  protected String topImg;

  /**
   * Shared default for the steps, built from the UIControllerItem child during setConfiguration.
   */
  protected UIControllerItem defaultUIItem;

  /**
   * Free-form map exposed through getAttributes and setAttributes; nothing else in this class
   * reads it.
   */
  protected HashMap attributes = new HashMap( );

  /**
   * @see zalmerio.eye.util.Configurator#setConfiguration(org.w3c.dom.Element)
   */
  @Override
  public void setConfiguration(Element elem)
  {
    super.setConfiguration( elem );

    setId( XMLUtil.getAttribute( elem, ID_ATT, null ) );

    setTitle( XMLUtil.getAttribute( elem, TITLE_ATT, null ) );

    setTopImg( XMLUtil.getAttribute( elem, TOP_IMG_ATT, null ) );

    setExitPage( XMLUtil.getAttribute( elem, EXIT_URL_ATT, null ) );

    setCancelPage( XMLUtil.getAttribute( elem, CANCEL_URL_ATT, null ) );

    // The default UI item must be built before the steps, because each step is handed it before
    // its own setConfiguration runs.
    setDefaultUIConfiguration( elem );

    List list = XMLUtil.getChildsElementsByTagName( elem, "ControllerItem" ); //$NON-NLS-1$

    ControllerItem[] newItems = new ControllerItem[list.size( )];

    for( int i = 0; i < list.size( ); i++ )
    {
      Element e = (Element)list.get( i );
      if( e != null )
      {
        // A classKey attribute selects a subclass through createInstance; without one, a plain
        // ControllerItem is used.
        newItems[i] = XMLUtil.getAttribute( e, "classKey", null ) == null ? new ControllerItem( ) //$NON-NLS-1$
                                                                         : (ControllerItem)ControllerItem
                                                                             .createInstance( e );
        if( newItems[i] != null )
        {
          newItems[i].setDefaultItem( getDefaultUIItem( ) );
          newItems[i].setConfiguration( e );
        }
      }
    }
    setItems( newItems );
  }

  protected void setDefaultUIConfiguration(Element elem)
  {
    Element e = XMLUtil.getFirstElementByTagName( elem, "UIControllerItem" ); //$NON-NLS-1$
    if( e != null )
    {
      defaultUIItem = XMLUtil.getAttribute( e, "classKey", null ) == null ? new UIControllerItem( ) //$NON-NLS-1$
                                                                         : (UIControllerItem)UIControllerItem
                                                                             .createInstance( e );
      if( defaultUIItem != null )
      {
        defaultUIItem.setConfiguration( e );
      }
    }
  }

  /**
   * @see zalmerio.eye.util.Configurator#getConfiguration(Document)
   */
  @Override
  public Element getConfiguration(Document doc)
  {
    Element elem = super.getConfiguration( doc );
    // The id is always written, unlike the optional attributes below, which are skipped when null.
    elem.setAttribute( ID_ATT, getId( ) );
    if( getTitle( ) != null )
      elem.setAttribute( TITLE_ATT, getTitle( ) );
    if( getTopImg( ) != null )
      elem.setAttribute( TOP_IMG_ATT, getTopImg( ) );
    if( getExitPage( ) != null )
      elem.setAttribute( EXIT_URL_ATT, getExitPage( ) );
    if( getCancelPage( ) != null )
      elem.setAttribute( CANCEL_URL_ATT, getCancelPage( ) );

    for( int i = 0; i < getItemsCount( ); i++ )
    {
      Element e = getItemAt( i ).getConfiguration( doc );
      if( e != null )
        elem.appendChild( e );
    }

    updateDefaultUIConfiguration( doc, elem );

    return elem;
  }

  protected void updateDefaultUIConfiguration(Document doc, Element elem)
  {
    if( defaultUIItem != null )
    {
      Element e = defaultUIItem.getConfiguration( doc );
      if( e != null )
        elem.appendChild( e );
    }
  }

  /** @see zalmerio.eye.util.Configurator#getTagName() */
  @Override
  public String getTagName( )
  {
    return WIZARD_CONTROL_ELE;
  }

  /**
   * Replaces the whole step array and resets the cursor to the first step, or to -1 when the array
   * is null or empty. Callers that need another position must set it afterwards.
   */
  public void setItems(ControllerItem[] items)
  {
    this.items = items;
    idsToPage.clear( );
    if( items != null && items.length > 0 )
    {
      position = 0;
      for( int i = 0; i < items.length; i++ )
      {
        initPage( items[i].getId( ), i );
      }
    }
    else
      position = -1;
  }

  protected void initPage(String itemId, int index)
  {
    if( itemId != null && itemId.length( ) > 0 )
    {
      idsToPage.put( itemId, new Integer( index ) );
    }
  }

  public int getItemsCount( )
  {
    return items == null ? 0 : items.length;
  }

  public ControllerItem getItemAt(int index)
  {
    // An index out of range, including -1 and one past the end, gives null rather than an
    // exception, which the navigation methods rely on.
    return items != null && index >= 0 && index < items.length ? items[index] : null;
  }

  public int getCurrentPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public void updateItemId(String itemId)
  {
    int pos = getItemIndex( itemId );
    if( pos >= 0 )
      setPosition( pos );
  }

  public int getItemIndex(String itemId)
  {
    Integer positionInt = (Integer)idsToPage.get( itemId );
    if( positionInt != null )
      return positionInt.intValue( );
    else
      return -1;
  }

  public boolean containsItemById(String itemId)
  {
    return idsToPage.containsKey( itemId );
  }

  /**
   * Inserts the item right after the current step, or at the front when there is no current step,
   * and leaves the cursor on the same step so that nextItem lands on the new one. Example: items
   * a,b,c at position 1 give pos 2, the array a,b,x,c, and position 1 again. Math.min keeps pos
   * inside the array. Items whose id is null or already indexed are ignored.
   */
  public void addItem(ControllerItem item)
  {
    if( item != null && item.getId( ) != null )
    {
      if( !containsItemById( item.getId( ) ) )
      {
        int count = getItemsCount( );
        int pos = 0;
        if( position >= 0 )
        {
          pos = Math.min( position + 1, count );
        }
        ControllerItem newItems[] = new ControllerItem[count + 1];
        if( items != null )
          System.arraycopy( items, 0, newItems, 0, pos );
        newItems[pos] = item;
        if( items != null )
          System.arraycopy( items, pos, newItems, pos + 1, items.length - pos );
        setItems( newItems );
        setPosition( pos - 1 );
      }
    }
  }

  /**
   * Removes the step and keeps the cursor on the same step where it can. A cursor after the
   * removed index shifts down by one. A cursor on the removed step moves to the step before it,
   * except at 0, where it stays. Example: a,b,c at position 2 with b removed leaves a,c at
   * position 1, which is still c.
   */
  public void removeItemById(String itemId)
  {
    if( itemId != null )
    {
      if( containsItemById( itemId ) )
      {
        int currPos = position;
        int pos = getItemIndex( itemId );
        if( pos >= 0 )
        {
          ControllerItem newItems[] = new ControllerItem[items.length - 1];
          System.arraycopy( items, 0, newItems, 0, pos );
          System.arraycopy( items, pos + 1, newItems, pos, items.length - pos - 1 );
          setItems( newItems );
          if( currPos >= pos && currPos > 0 )
            setPosition( currPos - 1 );
          else
            setPosition( currPos );
        }
      }
    }
  }

  public ControllerItem getCurrentItem( )
  {
    return getItemAt( position );
  }

  public String getCurrentPage( )
  {
    ControllerItem item = getCurrentItem( );
    return item == null ? null : item.getUrl( );
  }

  public ControllerItem getBackwardItem( )
  {
    return getItemAt( position - 1 );
  }

  public ControllerItem getForwardItem( )
  {
    return getItemAt( position + 1 );
  }

  /**
   * Steps forward, but never past one beyond the last step, where getCurrentItem returns null.
   * With three steps, position stops at 3.
   */
  public ControllerItem nextItem( )
  {
    if( position < getItemsCount( ) )
      position++ ;
    return getCurrentItem( );
  }

  /**
   * Steps back no lower than -1, where null is returned.
   */
  public ControllerItem prevItem( )
  {
    if( position >= 0 )
      position-- ;
    return getCurrentItem( );
  }

  public String getCancelPage( )
  {
    return cancelPage;
  }

  public void setCancelPage(String cancelPage)
  {
    this.cancelPage = cancelPage;
  }

  public String getExitPage( )
  {
    return exitPage;
  }

  public void setExitPage(String exitPage)
  {
    this.exitPage = exitPage;
  }

  /**
   * @return The controller id, an empty string unless set otherwise.
   */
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

  public String getTopImg( )
  {
    return topImg;
  }

  public void setTopImg(String topImg)
  {
    this.topImg = topImg;
  }

  public UIControllerItem getDefaultUIItem( )
  {
    return defaultUIItem;
  }

  public void setDefaultUIItem(UIControllerItem defaultUIItem)
  {
    this.defaultUIItem = defaultUIItem;
  }

  public boolean isStart( )
  {
    if( position == 0 )
      return true;
    else
      return false;
  }

  public boolean isLast( )
  {
    if( position == getItemsCount( ) - 1 )
      return true;
    else
      return false;
  }

  public HashMap getAttributes( )
  {
    return attributes;
  }

  public void setAttributes(HashMap attributes)
  {
    this.attributes = attributes;
  }
}
