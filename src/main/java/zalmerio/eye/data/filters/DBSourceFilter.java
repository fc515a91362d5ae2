/*
 * Accepts every record and only carries a nested FilterCollection, loaded from and saved to a
 * FilterCollection child element of its own configuration. Equality and column matching treat any
 * two instances as the same.
 */
package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.util.XMLUtil;

public class DBSourceFilter extends AbstractFilter {
    private static final long serialVersionUID = 5213550848600850597L;
    
    /**
     * Starts empty and is replaced only when the configuration holds a FilterCollection element.
     */
    protected FilterCollection dbCol=new FilterCollection();
    public static final String DB_FILTER_NAME="DBSourceFilter";
    public String getName(){return DB_FILTER_NAME;}

    public String[] forMaskType(){
        return new String[]{"string"};
    }    
    
    public DBSourceFilter() {
    }

    public Element getConfiguration(Document doc){
        Element e=doc.createElement("Filter");
        // Only the class attribute is written; no column index is saved.
        e.setAttribute("class",DB_FILTER_NAME);
        
        if(dbCol!=null){
          Element colElem=dbCol.getConfiguration(doc);
        
          if(colElem!=null)
            e.appendChild(colElem);       
        }
            
        return e;
    }

    public void setConfiguration(Element elem,
                                 Indexing indexing,
                                 FilterManager _fman){ 
    
        // Without a FilterCollection element, the existing collection is kept.
        Element colElem=XMLUtil.getFirstElementByTagName(elem,"FilterCollection");
        
        if(colElem!=null){
            // the nested collection uses column indexes as they are
            indexing=new Indexing() {
             public int getRecordIndex(Record rec,
                                       int virtualIndex) {
               return virtualIndex;
             }
            }; 
            _fman=new FilterManager();
            
            dbCol=new FilterCollection();
            dbCol.setConfiguration(colElem,indexing,_fman);
        }
     
     
    }

    public FilterCollection getDbCol() {
        return dbCol;
    }

    public void setDbCol(FilterCollection dbCol) {
        this.dbCol = dbCol;
    }

    public boolean isRecordAccepted(Record rec) {
       // Records are never rejected by this filter itself.
       return true;
    }
    
    public boolean equals(Object obj){
        if (obj==null ||  !(obj instanceof DBSourceFilter))
            return false;
        
        // Any two DBSourceFilter instances are equal, whatever their nested collections hold.
        return true;
    }

    public boolean matchByColumnAttributes(Filter f){

        if (f==null ||
           !(f instanceof DBSourceFilter) )
            return false;
        
        // True for any DBSourceFilter, without comparing masks, columns or nested filters.
        return true;
     }

    public static boolean checkColumnNameValidity(String columnName,
                                                String[] actualColumns,
                                                String[] queryTables){
    // Case-insensitive search over the real column names; for "Name" against {"ID","NAME"} it
    // returns true, and an empty array gives false.
    for(int i=0;i < actualColumns.length;i++){
        
        if(columnName.equalsIgnoreCase(actualColumns[i]))
            return true;
    
    }
    
    return false;
    }
}
