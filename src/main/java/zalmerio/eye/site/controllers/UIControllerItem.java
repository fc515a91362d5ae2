/*
 * Keeps a frame page url and two image names as optional attributes of a UIControllerItem element,
 * read in setConfiguration and written back in getConfiguration. A ControllerItem reads one of
 * these from its first nested element, and its getUIItem falls back to a default one, which may
 * then be returned for many steps. Each value absent from the element becomes null, and null
 * values are left out when writing.
 */
package zalmerio.eye.site.controllers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * How the pages of a wizard controller are shown: the page that frames each item's page, and
 * the images of the item steps. A controller's default UI item is given to every item that has
 * none of its own.
 */
public class UIControllerItem
    extends Configurator
{
  public static final String UI_CONTROLLER_ITEM_ELE = "UIControllerItem"; //$NON-NLS-1$

  public static final String FRAME_URL_ATT = "frameUrl"; //$NON-NLS-1$

  public static final String IMAGE_ATT = "image"; //$NON-NLS-1$

  public static final String SELECTED_IMAGE_ATT = "selectedImage"; //$NON-NLS-1$

  protected String frameUrl;

  protected String image;

  protected String selectedImage;

  @Override
  public void setConfiguration(Element elem)
  {
    super.setConfiguration( elem );
    // Each setter is called even when its attribute is missing, so reading an element clears any
    // value set before.
    setFrameUrl( XMLUtil.getAttribute( elem, FRAME_URL_ATT, null ) );
    setImage( XMLUtil.getAttribute( elem, IMAGE_ATT, null ) );
    setSelectedImage( XMLUtil.getAttribute( elem, SELECTED_IMAGE_ATT, null ) );
  }

  @Override
  public Element getConfiguration(Document doc)
  {
    Element elem = super.getConfiguration( doc );
    // Attributes are written only for non-null values; empty strings are still written.
    if( frameUrl != null )
      elem.setAttribute( FRAME_URL_ATT, frameUrl );
    if( image != null )
      elem.setAttribute( IMAGE_ATT, image );
    if( selectedImage != null )
      elem.setAttribute( SELECTED_IMAGE_ATT, selectedImage );
    return elem;
  }

  @Override
  public String getTagName( )
  {
    return UI_CONTROLLER_ITEM_ELE;
  }

  public String getFrameUrl( )
  {
    return frameUrl;
  }

  public void setFrameUrl(String frameUrl)
  {
    this.frameUrl = frameUrl;
  }

  public String getImage( )
  {
    return image;
  }

  public void setImage(String image)
  {
    this.image = image;
  }

  public String getSelectedImage( )
  {
    return selectedImage;
  }

  public void setSelectedImage(String selectedImage)
  {
    this.selectedImage = selectedImage;
  }
}
