/*
 * Accepts every record and needs no configuration. It saves only its class attribute, and any two
 * instances count as equal or matching, whatever their column or indexing.
 */
package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;

public class DefaultAllFilter extends AbstractFilter {

  private static final long serialVersionUID = -4991870049487526836L;

  public final static String ALL_FILTER_ID   = "all";

  public final static String ALL_FILTER_NAME = "All Filter";
  
  public DefaultAllFilter() {
    super();
    // The no-argument form sets the column index to -1.
    colInd = -1;
        
  }

  public DefaultAllFilter(Indexing _indexing, int colInd) {
    super(_indexing, colInd);
  }

  public String getName() {
    return "AllFilter";
  }

 
  public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {

  }

  public Element getConfiguration(Document doc) {

    Element e = doc.createElement("Filter");    
    e.setAttribute("class", getName());
    return e;
  }

  public String[] forMaskType() {
    // Returns no mask types.
    return null;
  }

  public boolean isRecordAccepted(Record rec) {
    return true;
  }
  
  public boolean equals(Object obj) {
	  
	  if (obj == null || !(obj instanceof DefaultAllFilter))
		  return false;
	  
	  return true;
  }
  
  /**
   * Takes one argument, so it is an overload beside the three-argument matchByColumnAttributes
   * rather than an override of it.
   */
  public boolean matchByColumnAttributes( Filter f) {
	  
	  if ( f == null || !(f instanceof DefaultAllFilter))
		  return false;
	  
	  return true;
  }
  
  
}
