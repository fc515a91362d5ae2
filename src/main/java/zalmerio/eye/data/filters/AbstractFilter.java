/*
 * Serves as the shared base for column filters. Each filter holds an Indexing and a virtual column
 * index, and accept passes Record objects to the subclass's isRecordAccepted while letting
 * anything else through. Two filters are equal when their names and column indexes match. The
 * protected helpers turn raw entries into search engine terms or strings through the
 * SearchEngineManager singleton's indexer and default search adapter.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;

public abstract class AbstractFilter implements Filter ,Serializable{
    static final long serialVersionUID = 8399914906766894392L;
    // filter configuration XML attributes
    public static final String COL_INDEX_ATT = "colIndex";
    
    /**
     * Maps the virtual column index to a field position inside a record; subclasses call it before
     * reading a field, so it must be set before filtering.
     */
    protected Indexing indexing;
    /**
     * Virtual column index of the filtered column; it also decides equality and which mask column
     * matchByColumnAttributes looks up.
     */
    protected  int colInd;
    
    /**
     * Both flags default to false and are only stored and returned here.
     */
    protected boolean ignoreListFilter=false;
    
    protected boolean searchEngineResultsOnly=false;
    
    public AbstractFilter(){
    }
    
    /**
     * @return the filter name, written as the class attribute of the
     * filter configuration element
     */
    public abstract String getName();
    public AbstractFilter(Indexing _indexing,int colInd) {
        setIndexing(_indexing);
        this.colInd=colInd;
    }
    public void setIndexing(Indexing _indexing) {
        indexing=_indexing;
    }

    /**
     * getColIndex and getColInd read the same field, as do both setters.
     */
    public int getColIndex() {
        return colInd;
    }
    public void setColIndex(int _colInd) {
        colInd=_colInd;
    }
    public boolean accept(Object obj){
        // Non-Record objects are accepted, so a filter never removes them.
        if (obj instanceof Record)
            return isRecordAccepted((Record)obj);
        return true;
    }

    public Object clone(){
        AbstractFilter filter=null;
        try{
            // Shallow copy: the clone shares the same Indexing object, and null is returned if
            // cloning is refused.
            filter=(AbstractFilter)super.clone();
            return filter;
        }
        catch(CloneNotSupportedException ee){return null;}
    }
    public String getFilterEntries(){
        return "";
    }
    
    public SearchTerm getFilterEntriesAsSearchTerm(){
        return null;
    }
    
    // correct the filter entry into search engine compatible format
    protected String updateFilterEntry(String filterEntry){
       // The indexer rewrites the entry into the form its index supports.
       return SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(filterEntry);
    }

    // correct the search entry into search engine compatible format
    protected String updateSearchEntry(String searchEntry,int searchType,int comparisonType){
       // Runs in order: normalise the text, split it into terms of the given search and comparison
       // type, let the default adapter convert them, then join them back into a string; a null
       // collection from the adapter yields an empty string.
       String value=updateFilterEntry(searchEntry);
       SearchTermsCollection termsCol=SearchTermsCoverter.createSearchTerms(value, searchType, comparisonType);
       termsCol=SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermsToSearcher(termsCol);
       value=(termsCol==null)?"":SearchTermsCoverter.convertCollectionToString(termsCol);
       return value;
    }
    
    protected SearchTerm createSearchTerm(String entry,int searchType,int comparisonType){
        // Uses match type 1 when none is given.
        return createSearchTerm(entry, searchType, comparisonType, 1);
    }
    
    protected SearchTerm createSearchTerm(String entry,int searchType,int comparisonType,int matchType){
        return SearchTermConverter.createSearchTerm(entry,searchType,comparisonType,false,matchType,false);
    }
    
    public String toString(){
        StringBuffer stbf=new StringBuffer();
        stbf.append(" colInd ").append(colInd);
        stbf.append(" getFilterEntries ").append(getFilterEntries());
        stbf.append(" getName ").append(getName());
        return stbf.toString();
    }

    /**
     * @return Returns the colInd.
     */
    public int getColInd() {
        return colInd;
    }

    /**
     * @param colInd The colInd to set.
     */
    public void setColInd(int colInd) {
        this.colInd = colInd;
    }

    /**
     * @return Returns the indexing.
     */
    public Indexing getIndexing() {
        return indexing;
    }

    public boolean equals(Object obj){
        if (obj==null ||  !(obj instanceof AbstractFilter))
            return false;
        AbstractFilter f=(AbstractFilter)obj;
        
        // Only name and column index are compared, so subclasses must compare their own state
        // themselves.
        if (!this.getName().equals(f.getName()) ||
            this.colInd !=f.colInd)
            return false;
        
        return true;
    }
    
    public boolean matchByColumnAttributes(RecordMask recMask, Filter f,RecordMask fRecMask){
        if (f==null ||
            !(f instanceof AbstractFilter) ||
            recMask==null || fRecMask==null)
            return false;
        
        // Each filter's mask column is taken at its own colInd from its own mask, so filters on
        // different index positions can still match when the columns agree by type and name.
        MaskColumn col=recMask.getMaskColumn(colInd);
        
        AbstractFilter af=(AbstractFilter)f;
        MaskColumn matchedCol=fRecMask.getMaskColumn(af.colInd);
        
        return MaskColumn.compareByTypeAndName(col,matchedCol);
    }

    public List filter(List list) {
        // Returns the same list, unchanged.
        return list;
    }

    public boolean isIgnoreListFilter() {
        return ignoreListFilter;
    }

    public void setIgnoreListFilter(boolean ignoreListFilter) {
        this.ignoreListFilter = ignoreListFilter;
    }

    public boolean isSearchEngineResultsOnly() {
        return searchEngineResultsOnly;
    }

    public void setSearchEngineResultsOnly(boolean searchEngineResultsOnly) {
        this.searchEngineResultsOnly = searchEngineResultsOnly;
    }
    
}
