package zalmerio.config;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class loads all the UI resources - the class staff
 * which an application uses in order to build the client interface.
 *
 */

public class UIResourceManager{

  private final String UI_CONF_TAG="UISection";

  private HeadersAndFootersManager headersAndFootersManager = null;
  private ImagesManager imagesManager                       = null;
  private ColorsManager colorsManager                       = null;
  private StringsManager stringsManager                     = null;


  static Logger log = Logger.getLogger(UIResourceManager.class);

  /** Create  all the resources. Note that load
   *  the resources should be done from calling the setConfiguration method
   */


  public UIResourceManager() {
    headersAndFootersManager = new HeadersAndFootersManager();
    imagesManager = new ImagesManager();
    colorsManager = new ColorsManager();
    stringsManager = new StringsManager();
  }

  /**
   * Load configuration from the XML document
   */
  public void setConfiguration( Element elem ) {
    // One try covers every manager in the order headers, images, colors, strings. If one throws,
    // the later ones stay unconfigured, and the success message below is still logged.
    try{
      Element cone = (Element)elem.getElementsByTagName(UI_CONF_TAG).item(0);
      headersAndFootersManager.setConfiguration(cone);
      imagesManager.setConfiguration(cone);
      colorsManager.setConfiguration(cone);
      stringsManager.setConfiguration(cone);
    }catch(Exception e){
      log.error(e);
    }
    if ( log.isInfoEnabled() )
      log.info("UIResourceManager load configuration successfuly");
  }

  /**
  * Build XML element from the resources maneger and return it.
  */
  public Element getConfiguration( Document doc ) {
    // The parent element is created only after all four children are built. If any manager throws,
    // null is returned. Children are appended as headers, images, strings, colors.
    Element elem=null;
    try{
      Element headersAndFooterElem=headersAndFootersManager.getConfiguration(doc);
      Element imagesElem = imagesManager.getConfiguration(doc);
      Element colorsElem = colorsManager.getConfiguration(doc);
      Element stringsElem = stringsManager.getConfiguration(doc);

      elem=doc.createElement(UI_CONF_TAG);
      elem.appendChild(headersAndFooterElem);
      elem.appendChild(imagesElem);
      elem.appendChild(stringsElem);
      elem.appendChild(colorsElem);

    }catch(Exception e){
      log.error(e);
    }
    return elem;
  }

  /**
   * Return the class which manages the headers and footers
   * in this application
   */
  public HeadersAndFootersManager getHeadersAndFootersManager() {
    return headersAndFootersManager;

  }

  /**
   * Return the class that manages the images.
   */
  public ImagesManager getImagesManager() {

    return imagesManager;

  }

  /**
   * Return the class that manages the colors.
   */
  public ColorsManager getColorsManager() {

    return colorsManager;

  }


   /**
   * Return the class that manages the application strings.
   */
  public StringsManager getStringManager() {

    return stringsManager;

  }

}
