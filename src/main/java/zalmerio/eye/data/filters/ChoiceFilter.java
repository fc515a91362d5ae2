/*
 * Accepts a record when its trimmed string field matches one of a set of chosen values. Each value
 * is kept twice: filteredValues holds values in insertion order exactly as given, for XML
 * configuration and search terms, while filterValHash is keyed by the value lowercased unless the
 * filter is case sensitive, for fast lookups. Keys are built when a value is added, so case
 * sensitivity must be set before values are added. Two filters compare by their key sets, so order
 * and duplicates do not count.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * choices filter are filters on string values. It lets the user select multiple
 * values (from a list of values for the column).
 * a record is accepted when its trimmed field value equals one of the
 * selected values (ignoring case unless the filter is case sensitive).
 */
public class ChoiceFilter extends AbstractFilter {
    private static final long serialVersionUID = 8891333579556267564L;
    private static final String CHOICE_FILTER_TAG = "ChoiceFilterValue";
    private static final String CHOICE_VALUE_ATT = "ChoiceValue";
    private static final String CASE_SENSITIVE_ATT="caseSensitive";
    /**
     * Values in the order added, with original case and any duplicates.
     */
    ArrayList filteredValues=null;
    /**
     * Key and value are both the normalised value; only the keys are used.
     */
    HashMap filterValHash=null;
    
    protected boolean caseSensitive=false;
    
    // types of masks that this filter is good with
    public String[] forMaskType(){
        // Mask types this filter works with.
        return new String[]{"choice"};
    }        
    
    public ChoiceFilter() {
        filteredValues=new ArrayList();
        filterValHash=new HashMap();
    }

    public ChoiceFilter(Indexing indexing,int _index){
        super(indexing,_index);
        filteredValues=new ArrayList();
        filterValHash=new HashMap();
    }

    public boolean isRecordAccepted(Record _record) {
        if (_record==null)
            return false;
        // Needs indexing to be set; the virtual column index is mapped to the record's field
        // position.
        int index=indexing.getRecordIndex(_record,colInd);
        Object af=_record.getFieldAt(index);
        // Fields that are not strings, including null, are rejected.
        if (af==null || !(af instanceof String))
            return false;

        String val=(String)af;
        // Only the field is trimmed; stored values keep any spaces they were added with, so such
        // values never match.
        val=val.trim();
        if (!isCaseSensitive())
            val=val.toLowerCase();
        if (filterValHash.containsKey(val))
            return true;

        return false;
    }

    /**
     * The value is looked up as given, without trimming or lowercasing, so in a case-insensitive
     * filter only lowercase input can find a key.
     */
    public boolean isExsit(String value){
        return  filterValHash.containsKey(value);
    }

    public int getValuesCount(){
        // Counts the list, so duplicates added twice are counted twice.
        return filteredValues.size();
    }
    
    
    public void setConfiguration(Element elem,
            Indexing indexing, FilterManager _fman) {
        this.setIndexing(indexing);
        NodeList nodeList=elem.getElementsByTagName(CHOICE_FILTER_TAG);
        // Element.getAttribute returns an empty string when the attribute is absent, and parseInt
        // then throws NumberFormatException.
        int index=Integer.parseInt(elem.getAttribute(COL_INDEX_ATT));
        this.setColIndex(index);
        // case sensitivity decides how the values are keyed, so it is read first
        this.setCaseSensitive(XMLUtil.getAttribute(elem,CASE_SENSITIVE_ATT,false));
        Element e=null;
        // Values are appended to any already present; nothing is cleared first.
        for (int i=0;i<nodeList.getLength();i++){
            e=(Element)nodeList.item(i);
            addValue(e.getAttribute(CHOICE_VALUE_ATT));
        }
    }

    public Element getConfiguration(Document doc) {
        // Writes the class and column index attributes, one child element for each value in
        // insertion order, and the case sensitivity flag, matching what setConfiguration reads.
        Element e=doc.createElement("Filter");
        e.setAttribute("class",getName());
        e.setAttribute(COL_INDEX_ATT,String.valueOf(this.getColIndex()));
        Element elem=null;
        String pval=null;
        for (int i=0;i<filteredValues.size();i++){
            pval=filteredValues.get(i).toString();
            elem=doc.createElement(CHOICE_FILTER_TAG);
            elem.setAttribute(CHOICE_VALUE_ATT, pval);
            e.appendChild(elem);
        }
        e.setAttribute(CASE_SENSITIVE_ATT,String.valueOf(this.isCaseSensitive()));
        return e;
    }
    public List getFilteredValues(){return filteredValues;}

    /**
     * Example: adding "Apple" to a case-insensitive filter stores "Apple" in the list and "apple"
     * as the key.
     */
    public void addValue(String val){
        filteredValues.add(val);
        if (!caseSensitive)
            val=val.toLowerCase();
        filterValHash.put(val,val);
    }
    
    public void setValues(String[] values){
        // A null array leaves the current values untouched; any other array replaces them all.
        if (values==null)
            return;
        clearAllValues();
        for (int i=0;i<values.length;i++){
            addValue(values[i]);
        }
    }

    public void clearAllValues(){
        filteredValues.clear();
        filterValHash.clear();
    }
    public void removeValue(String val){
        // Removes the first equal entry from the list but always drops the key, even if a
        // duplicate of the value is still listed.
        filteredValues.remove(val);
        if (!isCaseSensitive())
            val=val.toLowerCase();
        filterValHash.remove(val);
    }
    
    public Object clone(){
        // The copy gets its own values, so adding or removing values on it leaves this filter as it is.
        ChoiceFilter filter=(ChoiceFilter)super.clone();
        // Both collections are copied, but the values in them are the same String objects.
        filter.filteredValues=(ArrayList)filteredValues.clone();
        filter.filterValHash=(HashMap)filterValHash.clone();
        return filter;
    }

    public String getName(){
        return "ChoiceFilter";
    }
    
    public String toString(){
        StringBuffer stbf=new StringBuffer();
        stbf.append(new StringBuilder("super ").append(super.toString()).toString());
        stbf.append(new StringBuilder(" filterValHash ").append(filterValHash).toString());        
    
        return stbf.toString();
    }

    /**
     * @return the filter values as search engine entries separated by spaces,
     * or an empty string if any value cannot be converted
     */
    public String getFilterEntries() {
        // Joins the converted form of each value with single spaces; if any value converts to null
        // or an empty string, the whole result is an empty string.
        StringBuffer buffer=new StringBuffer();
    
        List values=getFilteredValues();
        for (int i=0;i<values.size();i++){
            String value=(String)values.get(i);
            value=updateSearchEntry(value,1,1);
            if (value==null || value.length()==0)
                return "";
            if (i>0)
                buffer.append(" ");
            buffer.append(value);
        }
        
        return buffer.toString();
    }

    public SearchTerm getFilterEntriesAsSearchTerm() {
        SearchTerm searchTerm=new SearchTerm();
        // The parent term gathers one child term per value; a value whose child fails to be added
        // is skipped without notice.
        searchTerm.setChildrenOperator(2);
        SearchTerm tmp=null;        
        List values=getFilteredValues();
        for (Iterator it=values.iterator(); it.hasNext();) {
            String value=(String)it.next();
            tmp=createSearchTerm(value,1,1);
            try{
            searchTerm.addSearchTerm(tmp);
            }
            catch(Exception ee){}
        }
        
        // A single child is returned on its own; with no values the empty parent is returned.
        if (searchTerm.hasChildren() && searchTerm.getChildren().length==1)
            return searchTerm.getChildren()[0];
        return searchTerm;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Values already added keep their old keys, so changing this later does not re-key them.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    
    public boolean equals(Object obj){
        if (obj==null ||  !(obj instanceof ChoiceFilter))
            return false;
        // Needs the same name and column index, then the same set of normalised keys.
        if (super.equals(obj)){
            ChoiceFilter cf=(ChoiceFilter)obj;
            return compareByValues(cf);
        }
        return false;
    }
    
    public boolean matchByColumnAttributes(RecordMask recMask, Filter f,RecordMask fRecMask){

        if (f==null ||
            !(f instanceof ChoiceFilter) ) 
            return false;
            
        // The mask columns must match by type and name before the values are compared.
        if (super.matchByColumnAttributes(recMask,f,fRecMask)){
            ChoiceFilter cf=(ChoiceFilter)f;
            return compareByValues(cf);
        }
        return false;
    }

    protected boolean compareByValues(ChoiceFilter cf) {
        HashMap vs=cf.filterValHash;
        // The same map object, including both null, counts as equal.
        if (this.filterValHash==vs)
            return true;
        if (this.filterValHash==null || vs==null)
            return false;
        Set s1=filterValHash.keySet();
        Set s2=vs.keySet();
        return s1.equals(s2);
    }
    
     

}
