/*
 * Rejects every record and needs no configuration. It saves only its class attribute, and any two
 * instances count as equal or matching.
 */
package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;

public class DefaultNoneFilter extends AbstractFilter {

  private static final long serialVersionUID = 5894739456068085732L;

  /**
   * Unlike DefaultAllFilter, leaves the column index at the superclass default.
   */
  public DefaultNoneFilter() {
    super();
  }

  public DefaultNoneFilter(Indexing _indexing, int colInd) {
    super(_indexing, colInd);
  }

  public String getName() {
    return "NoneFilter";
  }

 
  public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
   
  }

  public Element getConfiguration(Document doc) {

    Element e = doc.createElement("Filter");
    e.setAttribute("class", getName());
    return e;
  }

  public String[] forMaskType() {
    return null;
  }

  public boolean isRecordAccepted(Record rec) {   
    return false;
  }
  
  public boolean equals(Object obj) {
	  
	  if (obj == null || !(obj instanceof DefaultNoneFilter))
		  return false;
	  
	  return true;
  }
  
  /**
   * Takes one argument, so it is an overload beside the three-argument matchByColumnAttributes
   * rather than an override of it.
   */
  public boolean matchByColumnAttributes(Filter f) {
	  if (f == null || !(f instanceof DefaultNoneFilter))
		  return false;
	  
	  return true;

  }
}
