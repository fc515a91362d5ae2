/*
 * Decides whether a record passes a text test on its field values, saves that test to and loads it
 * from an XML DOM element, and builds search-engine query text or a SearchTerm for it.
 * setOperation maps an operation name to one of four inner StringOperation objects kept in
 * opToRun. isRecordAccepted hands the first stored FilterField, plus either every record value or
 * only the chosen column indexes, to opToRun. The operation objects are inner instances: they read
 * the enclosing filter's masking to format each value by column, and they call its entry and
 * search-term builders. The record mask only reaches masking through setIndexing, so that call
 * must come before matching if values are to be formatted.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;

public class StringFilter extends AbstractFilter
{
    /**
     * Logger named after the runtime class; transient, so it is not written when the filter is
     * serialized.
     */
    protected transient Logger log = Logger.getLogger(getClass());
    private static final long serialVersionUID = 1615999317328512814L;
    /**
     * Order matters. Index 0 ("contain") is the default set by the no-argument constructor, and
     * getOperationToRun picks an operation by its position here. getSupportedOperations returns
     * this same array, not a copy.
     */
    static String[] opa = 
    {
        "contain", "not contain", "equals", "not equals"
    };
    /**
     * XML names: each Field element holds its text in the entry attribute, the Filter element
     * holds the operation name in Operation, and each Col element holds one column index in
     * ColIndex.
     */
    public static final String ENTRY_ATT = "entry";
    public static final String FIELD_TAG = "Field";
    public static final String STR_OPERATION_ATT = "Operation";
    public static final String COL_TAG = "Col";  
    public static final String COL_INDEX_ATT = "ColIndex";
    /**
     * Only setValue writes this set. getValue_, createFields_ and the operation's toString read
     * it; matching and getConfiguration do not.
     */
    protected HashSet strings; // contains Strings
    /**
     * Matching and entry building use only the element returned first by the iterator. HashSet
     * iteration order is unspecified, so with several fields it is not fixed which one that is.
     */
    protected HashSet fields; // contains FilterField objects
    protected String operation;    
    /**
     * Null means every column of the record is tested. A non-null array limits testing to those
     * indexes, and any that are -1 or past the record's length are skipped.
     */
    protected int[] forColumns = null; // columns indexes, e.g. new int[]{1,2}; 
    
    /**
     * Set only when setIndexing receives a RecordMask. The operations use it to format each value
     * by its column index, and compareColumns reads it when comparing by mask column.
     */
    protected RecordMask masking;
    
    /**
     * Rebuilt on every non-null setOperation. Matching and entry building return false, "" or null
     * while it is null.
     */
    protected StringOperation opToRun = null;  
    
    // transient
    protected transient SearchEngineConfiguration searchEngineConfig = null;
    protected transient String indexSpecialChars = null;
    
    /**
     * Both sets are created before setOperation runs, so opToRun starts as a contain operation.
     */
    public StringFilter() {
        strings = new HashSet();
        fields = new HashSet();
        setOperation(getSupportedOperations()[0]);
    }
    
    public StringFilter(Indexing indexing) {
        // Calls this() first, so the sets and the default operation exist before the indexing, and
        // possibly masking, is applied.
        this();
        setIndexing(indexing);
    }
    
    /**
     * Mask type names this filter declares it can be used with.
     */
    public String[] forMaskType(){
        return (new String[]{
                "string", "date", "priority", "number"
                , "choice", "ip"
        });
    }
    
    public void setForColumns(int[] columns){
        this.forColumns = columns;
    }
    
    public void setForAllColumns(){
        this.forColumns = null;
    }

        
    /**
     * return indexes of columns 
     * may return null if use all columns
     */
    public int[] getColumnsIndexes(){
        return this.forColumns;
    }
    
    /**
     * Only null counts as all columns. An empty array goes to checkIfAcceptForSpecific, where the
     * loop runs zero times: contain and equals then return false, and not contain and not equals
     * return true.
     */
    public boolean isForAllColumns(){
        if(forColumns == null){
            return true;
        }
        return false;
    } 
    
    
    /**
     * if should be involved into result
     */
     public boolean isRecordAccepted(Record rec){
        // These guards reject the record for every operation, so even not contain returns false
        // when no field is stored.
        if(opToRun == null || rec == null || fields.size() <= 0){
            return false;
        }   
        
        // Only the first field takes part in matching. Any other fields are kept and saved, but
        // they are not tested here.
        FilterField f = (FilterField)fields.iterator().next();
        
        Object[] af = rec.getAllFields();
        
        // An empty record is rejected before the operation runs, so not contain and not equals
        // cannot accept it.
        if(af == null || af.length == 0){
            return false;
        }
        
        if(isForAllColumns()){ // for all columns
            return opToRun.checkIfAccept(f, af);
        }else{ // for specific columns
            return opToRun.checkIfAcceptForSpecific(f, af, getColumnsIndexes());
        }        
    }  
     
    /**
     * Reads the strings set that setValue fills, not the filter fields that matching uses.
     */
    public String getValue_() {
        Iterator iter = strings.iterator();
        if (iter.hasNext()) {
            return (String) iter.next();
        }
        return "";
    }  
    
    /**
     * Returns the first filter field's entry, or "" when no field is stored. The three flag
     * getters below follow the same first-field rule and return false when no field is stored.
     */
    public String getValue() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f  = (FilterField) iter.next();
            return f.getEntry();
        }
        return "";
    } 
    
    public boolean isCaseSensitive() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.isCaseSensitive();
        }
        return false;
    }
    
    public boolean isRegExp() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.isRegExp();
        }
        return false;
    } 
    
    public boolean isMatchWholeWords() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.isMatchWholeWords();
        }
        return false;
    }
    
    public Collection getFilterFields(){
        return fields;
    }
    
    /**
     * Replaces the strings set with this single value. It does not change fields, so matching is
     * unaffected.
     */
    public void setValue(String value){
        strings.clear();
        strings.add(value);
    }
    
    /**
     * Replaces every stored field with f, so f becomes the one that matching uses.
     */
    public void setField(FilterField f){
        fields.clear();
        fields.add(f);
    }
    
    public String getOperation() {
        return operation;
    }

    /**
     * A null name is ignored and the previous operation stays. An unknown name is still stored in
     * operation, but opToRun falls back to contain. For example, "starts with" matches as contain
     * and is written back as "starts with" by getConfiguration.
     */
    public void setOperation(String op) {
        if (op == null) {
            return;
        }
        operation = op;
        try{
            opToRun = getOperationToRun(op);
        }catch(Exception e){
            log.error("Failed to get operation op", e);
        }
    }
    
    /**
     * Names compare case-insensitively, so "EQUALS" selects the equals operation. Any other name,
     * including "", falls through to the last line.
     */
    private StringOperation getOperationToRun(String op){
        if(op.equalsIgnoreCase(opa[0])){
            return new StringContainOperation();
        }else if(op.equalsIgnoreCase(opa[1])){
            return new StringNotContainOperation();
        }else if(op.equalsIgnoreCase(opa[2])){
            return new StringEqualsOperation();
        }else if(op.equalsIgnoreCase(opa[3])){
            return new StringNotEqualsOperation();
        }
        return new StringContainOperation();        
    }

    public static String[] getSupportedOperations() {
        return opa;
    }

    /**
     * Builds a Filter element with class set to getName() and Operation set to the stored name. It
     * adds one Field child per filter field, then, when forColumns is set, one Col child per
     * index. For example, forColumns {1,2} adds Col ColIndex="1" and Col ColIndex="2". The strings
     * set is not written.
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement("Filter");
        e.setAttribute("class", getName());
        e.setAttribute(STR_OPERATION_ATT, getOperation());
        Element[] list = createFields(doc);
        for (int i = 0; i < list.length; i++) {
            e.appendChild(list[i]);
        }
        if(forColumns != null){
            Element el = null;
            for(int i=0; i<forColumns.length; i++){                
                el = doc.createElement(COL_TAG);
                el.setAttribute(COL_INDEX_ATT, String.valueOf(forColumns[i]));
                e.appendChild(el);
            }
            return e;
        }
        return e;
    }
    
    @Override
    public void setIndexing(Indexing _indexing){
        super.setIndexing(_indexing);
        // Any other Indexing leaves the previous masking in place rather than clearing it.
        if(_indexing instanceof RecordMask){
            this.masking = (RecordMask)_indexing;
        }
    }

    /**
     * Applies the indexing, reads the operation, then adds one FilterField per Field element.
     * Fields already in the set are kept, not cleared. When the Operation attribute is absent, the
     * DOM returns "", which setOperation stores and maps to contain.
     */
    public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
        setIndexing(indexing);
        // getElementsByTagName searches all descendants of elem, not just its direct children.
        NodeList list = elem.getElementsByTagName(FIELD_TAG);
        String op = elem.getAttribute(STR_OPERATION_ATT);
        setOperation(op);
        for (int i = 0; i < list.getLength(); i++) {
            FilterField field = new FilterField();
            Element e = (Element) list.item(i);
            field.setConfiguration(e);
            fields.add(field);
        }   
        
        // read columns
        list = elem.getElementsByTagName(COL_TAG);
        // forColumns is replaced only when Col elements exist. Without them, the previous value,
        // including a non-null one, is kept.
        if(list != null && list.getLength() > 0){
            forColumns = new int[list.getLength()];
            for(int i=0; i<list.getLength(); i++){                
                Element e = (Element) list.item(i);
                String ns = e.getAttribute(COL_INDEX_ATT);
                try{
                    // An index that does not parse is left as 0, the int array default. For
                    // example, ColIndex="x" makes the filter test column 0 in that slot.
                    forColumns[i] = Integer.parseInt(ns);
                }catch(Exception e1){}                
            }
        }
    }

    /**
     * Every element of fields must be a FilterField, because the set is copied into a FilterField
     * array. Each one writes its own element through getConfigration, in the set's iteration
     * order.
     */
    protected Element[] createFields(Document doc) {
        FilterField[] list = (FilterField[])fields.toArray(new FilterField[fields.size()]);
        Element[] elem_list = new Element[list.length];
        for (int i = 0; i < list.length; i++) {
            elem_list[i] = list[i].getConfigration(doc);
        }
        return elem_list;
    } 
    
    /**
     * Builds plain Field elements from the strings set, using each value's toString as the entry
     * attribute.
     */
    protected Element[] createFields_(Document doc) {
        Object[] list = strings.toArray();
        Element[] elem_list = new Element[list.length];
        for (int i = 0; i < list.length; i++) {
            elem_list[i] = createField(doc, list[i].toString());
        }
        return elem_list;
    }

    protected Element createField(Document doc, String entry) {
        Element e = doc.createElement(FIELD_TAG);
        e.setAttribute(ENTRY_ATT, entry);
        return e;
    }
    
    /**
     * The set accepts any object here, but the rest of the class casts its elements to
     * FilterField, so only FilterField instances keep those casts working.
     */
    public void addField(Object field){
        fields.add(field);
    }
    public void addAllFileds(Collection c) {
        fields.addAll(c);
    }

    @Override
    public String getName() {
        return "StringFilter";
    }
    
   
    
    /**
     * builds the filter entries of the first field by the current operation
     */
    @Override
    public String getFilterEntries(){
        // Delegates to the operation with only the first field. Equals and contain build text,
        // while not equals and not contain return "".
        if(opToRun == null || fields.size() == 0){
            return "";
        }
        FilterField[] filterFields = new FilterField[]{(FilterField)fields.iterator().next()};
        return opToRun.getOPFilterEntries(filterFields);
    }
    
    /**
     * All four operations return null from this per-column form. The result is therefore null
     * whenever an operation and a field exist, and "" otherwise.
     */
    public String getFilterEntriesForColumn(int colIndex){
        if(opToRun == null || fields.size() == 0){
            return "";
        }
        FilterField[] filterFields = new FilterField[]{(FilterField)fields.iterator().next()};
        return opToRun.getOPFilterEntries(filterFields, colIndex);
    }
    
    protected String getFilterEntries(FilterField[] fields, boolean isContains){
        // Passes -1 as the column, so the single-column early return below happens only when
        // forColumns is exactly {-1}.
        return getFilterEntries(fields, isContains, -1);
    }
    
    /**
     * Joins the non-empty per-field entries with single spaces. For example, entries "a", "" and
     * "b" give "a b". A null array gives "".
     */
    protected String getFilterEntries(FilterField[] fields, boolean isContains, int colIndex){
        if(fields == null){
            return "";
        }    
        
        // when colIndex is the only column in this.forColumns
        // only the first field's entry is returned
        boolean useSingleColIndex = this.forColumns != null && this.forColumns.length == 1 && this.forColumns[0] == colIndex;
        
        StringBuffer result = new StringBuffer();
        String tmp = null;
        for(int i=0; i<fields.length; i++){
            tmp = getFilterEntries(fields[i], isContains);
            if(tmp != null && tmp.length() > 0){
                if(result.length() > 0){
                    result.append(" ");
                }
                result.append(tmp);
            }
            // This returns after the first field whether or not its entry was empty. For example,
            // with forColumns {3}, colIndex 3 and fields a and b, the result is "a".
            if(useSingleColIndex){
                return result.toString();
            }
        }
        
        return result.toString();
    }
    
    /**
     * An empty or null entry gives "". Otherwise the entry goes to the inherited updateSearchEntry
     * with 2 for a regular expression or 1 otherwise, and 3 for contain or 1 otherwise.
     */
    protected String getFilterEntries(FilterField field, boolean isContains){
        String entry = field.getEntry();
        if(entry == null || entry.length() == 0){
            return "";
        }
        
        boolean isRegExp = field.isRegExp();
        
        entry = updateSearchEntry(entry, isRegExp ? 2 : 1
                , isContains ? 3 : 1);
        
        return entry;
    }
    
    /**
     * builds the search term of the first field by the current operation
     */
    @Override
    public SearchTerm getFilterEntriesAsSearchTerm(){
        // Returns null when there is no operation or field. Otherwise the first field goes to the
        // operation, which passes its own term type: 1 for equals, 2 for not equals, 3 for contain
        // and 4 for not contain.
        if(opToRun == null || fields.size() == 0){
            return null;
        }
        FilterField[] filterFields = new FilterField[]{(FilterField)fields.iterator().next()};
        return opToRun.getOPFilterEntriesAsSearchTerm(filterFields);
    }
    
    /**
     * A single field's term is returned directly and may be null. Several fields become children
     * of a new parent term with children operator 1. Null child terms are skipped, and a child
     * whose addSearchTerm throws is dropped without notice.
     */
    protected SearchTerm getFilterEntriesAsSearchTerm(FilterField[] fields, int searchTermType){
        if(fields == null){
            return null;
        }
        if(fields.length == 1){
            return getFilterEntriesAsSearchTerm(fields[0], searchTermType);
        }
        SearchTerm searchTerm = new SearchTerm();        
        searchTerm.setChildrenOperator(1);
        SearchTerm tmp = null;
        
        for(int i=0; i<fields.length; i++){
            tmp = getFilterEntriesAsSearchTerm(fields[i], searchTermType);
            if(tmp != null){
                try{
                    searchTerm.addSearchTerm(tmp);                                
                }catch(Exception e){}
            }
        }
        return searchTerm;
    }
    
    /**
     * returns null if could not create
     */
    protected SearchTerm getFilterEntriesAsSearchTerm(FilterField field, int searchTermType){
        // An empty or null entry yields null, which the multi-field builder skips.
        String entry = field.getEntry();
        if(entry == null || entry.length() == 0){
            return null;
        }
        
        boolean isRegExp = field.isRegExp();
        
        // The inherited createSearchTerm receives 2 for a regular expression or 1 otherwise, and
        // the term type chosen by the operation.
        SearchTerm result = createSearchTerm(entry, 
                isRegExp ? 2 : 1, searchTermType);
        
        // The whole-word flag is copied onto the result and its direct children only. Deeper
        // descendants keep whatever createSearchTerm gave them.
        if(field.isMatchWholeWords()){
            result.setMatchWholeWords(true);
            // should also set on each child
            SearchTerm[] children = result.getChildren();
            if(children != null){
                for(int i=0; i<children.length; i++){
                    children[i].setMatchWholeWords(true);
                }
                return result;
            }
        }
               
        return result;
    } 
    
    @Override
    public boolean equals(Object obj){
        // Besides the inherited checks, two filters are equal only when their column indexes match
        // as sets of the same length, their operation names are identical and their field sets
        // hold equal fields.
        if(obj == null || !(obj instanceof StringFilter)){
            return false;
        }
        if(super.equals(obj)){
            StringFilter sf = (StringFilter)obj;
            if(!compareColumns(sf, true)){
                return false;
            }
            return compareOpAndFields(sf);
        }else{
            return false;
        }        
    }
    
    @Override
    public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask){
        // Compares columns by index, as equals does, so masking is not read here even though
        // record masks are passed to the inherited check.
        if(f == null || !(f instanceof StringFilter)){
            return false;
        }
        if(super.matchByColumnAttributes(recMask, f, fRecMask)){
            StringFilter sf = (StringFilter)f;
            if(!compareColumns(sf, true)){
                return false;
            }
            return compareOpAndFields(sf);
        }else{
            return false;
        } 
    }    
    
    /**
     * Both null or the same array compare equal, and exactly one null compares unequal. Lengths
     * must match, and every index here must occur in the other array, so {1,1} and {1,2} compare
     * equal. masking is read only when not comparing by index, and must then be set whenever
     * both arrays are non-null.
     */
    protected boolean compareColumns(StringFilter sf, boolean compareByColIndex){
        int[] forCols = sf.forColumns;
        if(forColumns == forCols){
            return true;
        }
        
        if(forColumns != null && forCols != null){
            int len1 = forColumns.length;
            int len2 = forCols.length;
            if(len1 != len2){
                return false;
            }
            MaskColumn mc1 = null, mc2 = null;
            boolean found = false;
            for(int i=0; i<len1; i++){
                mc1 = compareByColIndex ? null : masking.getMaskColumn(forColumns[i]);
                found = false;
                for(int j=0; j<len2; j++){
                    if(compareByColIndex){
                        if(forCols[j] == forColumns[i]){
                            found = true;
                            break;
                        }                        
                    }else{
                        mc2 = sf.masking.getMaskColumn(forCols[j]);
                        if(MaskColumn.compareByTypeAndName(mc1, mc2)){
                            found = true;
                            break;
                        }
                    }
                }
                if(!found){
                    return false;
                }
            }  
            return true;
        }
        return false;
    }
    
    
    /**
     * The operation names are compared case-sensitively. "Contain" and "contain" therefore differ
     * even though both select the contain operation.
     */
    protected boolean compareOpAndFields(StringFilter sf){
        if(operation.equals(sf.operation)){
            if(fields == sf.fields){
                return true;
            }else if(fields == null){
                return false;
            }else{
                return compareFields(sf.fields);
            }
        }else{
            return false;
        }
    }
        
    /**
     * it is always false if one of them is null and the other is not
     */
    protected boolean compareFields(HashSet fs){
        if(fields == null && fs == null){
            return true;
        }
        if(fields != null && fs != null){
            if(fields.size() != fs.size()){
                return false;
            }
            
            Iterator it = fields.iterator();
            FilterField f = null;
            while(it.hasNext()){
                f = (FilterField)it.next();
                if(filterFieldFound(f, fs)){
                    // continue
                }else{
                    return false;
                }
            }
            return true;
        }
        return false;         
    }
    
    /**
     * return true if filterField found into set 
     */
    protected boolean filterFieldFound(FilterField filterField, HashSet fs){
        // A linear scan with equals is used instead of HashSet.contains, so the result depends
        // only on FilterField.equals and not on hashCode.
        if(filterField == null || fs == null){
            return false;
        }
        Iterator it = fs.iterator();
        FilterField f = null;
        while(it.hasNext()){
            f = (FilterField)it.next();
            if(filterField.equals(f)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * One implementation per operation name. The checkIfAccept methods test the first field
     * against record values, and the other three build query text or search terms from an array of
     * fields.
     */
    public interface StringOperation extends Serializable{
        public String getOPFilterEntries(FilterField[] fields);
        public String getOPFilterEntries(FilterField[] fields, int colIndex);
        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields);
        public boolean checkIfAccept(FilterField f, Object[] fileds);   
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map);
    }
    
    /**
     * Accepts when any tested value equals the entry, or fully matches the field's pattern. As an
     * inner class, it reads the enclosing filter's masking and entry builders.
     */
    public class StringEqualsOperation implements StringOperation {
        private static final long serialVersionUID = -4980792513759777647L;

        public boolean checkIfAccept(FilterField f, Object[] fileds){
            String contstr = null;
            Object obj = null;
            for(int i=0; i<fileds.length; i++){
                // Null values are skipped. With no masking, Date values are skipped too, so they
                // are never compared through their raw toString.
                if (fileds[i] == null || (masking == null && fileds[i] instanceof Date)) {
                    continue;
                }
                obj = fileds[i];
                // Formats by the value's position i, so record positions must line up with the
                // mask's column indexes.
                if(masking != null && masking.getMaskColumn(i) != null){
                    obj = masking.getMaskColumn(i).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();
                // Without a pattern, the entry is compared to the whole value, with or without
                // case. With a pattern, matches() requires the entire value to match. In
                // case-insensitive mode the value is lowercased first, and the pattern is used as
                // the field built it.
                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){
                        if (contstr.equals(val)) {
                            return true;
                        }
                    }else{
                        if (contstr.equalsIgnoreCase(val)) {
                            return true;
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.matches()) {
                        return true;
                    }
                }                  
            }
            return false;
        }
        
        /**
         * Tests only the listed indexes, skipping -1 and any index past the record's end. Unlike
         * the all-columns form, it does not skip Date values when there is no masking.
         */
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map){
            String contstr = null;
            Object obj = null;
            for(int i=0; i<map.length; i++){
                if(map[i] == -1 || map[i] >= fileds.length){
                    continue;
                }
                if (fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if(masking != null && masking.getMaskColumn(map[i]) != null){
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();
                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){
                        if (contstr.equals(val)) {
                            return true;
                        }
                    }else{
                        if (contstr.equalsIgnoreCase(val)) {
                            return true;
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.matches()) {
                        return true;
                    }
                }                  
            }
            return false;
        }
        
        public String getOPFilterEntries(FilterField[] fields) {
            // Builds text with isContains false, so updateSearchEntry gets 1 as its third
            // argument.
            return getFilterEntries(fields, false);
        }  
        
        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, 1);
        }  
    }
    
    /**
     * The inverse of equals: any tested value that equals or fully matches the entry rejects the
     * record. For example, values "a" and "b" with entry "b" give false, and with entry "c" give
     * true.
     */
    public class StringNotEqualsOperation implements StringOperation {
        private static final long serialVersionUID = -3481042090287080555L;

        public boolean checkIfAccept(FilterField f, Object[] fileds){
            String contstr = null;
            Object obj = null;
            for(int i=0; i<fileds.length; i++){
                if (fileds[i] == null || (masking == null && fileds[i] instanceof Date)) {
                    continue;
                }
                
                obj = fileds[i];
                if(masking != null && masking.getMaskColumn(i) != null){
                    obj = masking.getMaskColumn(i).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();

                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){
                        if (contstr.equals(val)) {
                            return false;
                        }
                    }else{
                        if (contstr.equalsIgnoreCase(val)) {
                            return false;
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.matches()) {
                        return false;
                    }
                }                  
            }
            return true;
        }
        
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map){
            String contstr = null;
            Object obj = null;
            for(int i=0; i<map.length; i++){
                if(map[i] == -1 || map[i] >= fileds.length){
                    continue;
                }
                if (fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if(masking != null && masking.getMaskColumn(map[i]) != null){
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();

                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){
                        if (contstr.equals(val)) {
                            return false;
                        }
                    }else{
                        if (contstr.equalsIgnoreCase(val)) {
                            return false;
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.matches()) {
                        return false;
                    }
                }                  
            }
            return true;
        }
        
        public String getOPFilterEntries(FilterField[] fields) {
            // Not equals adds no query text. It takes part in searching only through its type 2
            // search term.
            return "";
        }  
        
        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, 2);
        }
    }
    
    /**
     * Accepts when any tested value contains the entry or has a pattern match anywhere; find() is
     * used, not matches(). The whole-word rule applies only to plain case-insensitive matching.
     */
    public class StringContainOperation implements StringOperation {
        private static final long serialVersionUID = 5914417782118897304L;

        public boolean checkIfAccept(FilterField f, Object[] fileds){
            String contstr = null;
            Object obj = null;
            // Read once before the loop. An empty entry is found at index 0 of any string, so
            // every non-null value is accepted, except through wholeWordMatched, which also
            // returns true for it.
            String val = f.getEntry();
            for(int i=0; i<fileds.length; i++){
                if (fileds[i] == null || (masking == null && fileds[i] instanceof Date)) {
                    continue;
                }
                
                obj = fileds[i];
                if(masking != null && masking.getMaskColumn(i) != null){
                    // Formatting errors are swallowed here, leaving the raw value to be tested.
                    // The other checkIfAccept methods let such errors propagate.
                    try{obj = masking.getMaskColumn(i).format(obj);}catch(Exception e){}
                }
                contstr = obj == null ? "" : obj.toString();

                if(f.getPattern() == null){
                    if(f.isCaseSensitive()){
                        if(contstr.indexOf(val) != -1){
                            return true;
                        }
                    }else{
                        if(f.isMatchWholeWords()){
                            if(wholeWordMatched(contstr, val)){
                                return true;
                            }
                        }else{
                            if(contstr.toLowerCase().indexOf(val.toLowerCase()) != -1){
                                return true;
                            }
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.find()) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Same tests as the all-columns form over the listed indexes. It skips -1 and out-of-range
         * indexes, does not skip Date values, and lets formatting errors propagate.
         */
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map){
            String contstr = null;
            Object obj = null;

            for(int i=0; i<map.length; i++){
                if(map[i] == -1 || map[i] >= fileds.length){
                    continue;
                }
                if (fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if(masking != null && masking.getMaskColumn(map[i]) != null){
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();

                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){
                        if(contstr.indexOf(val) != -1){
                            return true;
                        }
                    }else{
                        if(f.isMatchWholeWords()){
                            if(wholeWordMatched(contstr, val)){
                                return true;
                            }
                        }else{
                            if(contstr.toLowerCase().indexOf(val.toLowerCase()) != -1){
                                return true;
                            }
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.find()) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public String getOPFilterEntries(FilterField[] fields) {
            // Builds text with isContains true, so updateSearchEntry gets 3 as its third argument.
            return getFilterEntries(fields, true);
        }  
        
        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, 3);
        } 
    }
    
    /**
     * Rejects on the first tested value that contains the entry or has a pattern match, and
     * accepts when none does. It has no whole-word handling, so that flag does not change the
     * result.
     */
    public class StringNotContainOperation implements StringOperation{

        private static final long serialVersionUID = 1328590780781508007L;

        public boolean checkIfAccept(FilterField f, Object[] fileds) {
            String contstr = null;
            Object obj = null;
            for(int i=0; i<fileds.length; i++){
                if (fileds[i] == null || (masking == null && fileds[i] instanceof Date)) {
                    continue;
                }
                
                obj = fileds[i];
                if(masking != null && masking.getMaskColumn(i) != null){
                    obj = masking.getMaskColumn(i).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();

                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){                    
                        if(contstr.indexOf(val) != -1){
                            return false;
                        }
                    }else{
                        if(contstr.toLowerCase().indexOf(val.toLowerCase()) != -1){
                            return false;
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.find()) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map){
            String contstr = null;
            Object obj = null;
            for(int i=0; i<map.length; i++){
                if(map[i] == -1 || map[i] >= fileds.length){
                    continue;
                }
                if (fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if(masking != null && masking.getMaskColumn(map[i]) != null){
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();

                if(f.getPattern() == null){
                    String val = f.getEntry();
                    if(f.isCaseSensitive()){                    
                        if(contstr.indexOf(val) != -1){
                            return false;
                        }
                    }else{
                        if(contstr.toLowerCase().indexOf(val.toLowerCase()) != -1){
                            return false;
                        }
                    }
                }else{
                    Matcher m;
                    if(f.isCaseSensitive()){
                        m = f.getPattern().matcher(contstr);
                    }else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }                      
                    if (m.find()) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        @Override
        public String toString(){
            // Describes the enclosing filter rather than the operation: super.toString() is
            // Object's text for this operation object, followed by the filter's strings, fields
            // and column indexes. For example, forColumns {1,2} adds "forColumns:  1 2".
            StringBuffer stbf = new StringBuffer();
            stbf.append("super "+super.toString());
            stbf.append(" strings: "+strings);
            stbf.append(" fields: "+fields);
            if(forColumns != null){
                String cols = "";
                for(int i=0; i<forColumns.length; i++){
                    cols += " "+forColumns[i];
                }
                stbf.append(" forColumns: "+cols);
            }
            return stbf.toString();
        } 
        
        public String getOPFilterEntries(FilterField[] fields) {
            // Not contain adds no query text. It takes part in searching only through its type 4
            // search term.
            return "";
        }
        
        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, 4);
        }
    }
    
    /**
     * shares strings with the original, clones each filter field
     */
    @Override
    public Object clone(){
        // The copy gets its own cloned masking and a new set of cloned fields. setOperation then
        // builds a fresh operation for sf. A field-by-field copy of opToRun would stay bound to
        // this filter, because operation objects are inner instances that read their enclosing
        // filter's masking.
        StringFilter sf = null;
        try{
            sf = (StringFilter)super.clone();
            if(masking != null){
                sf.masking = (RecordMask)this.masking.clone();
            }
            HashSet filterFields = new HashSet();
            Iterator it = fields.iterator();
            FilterField ff = null;
            while(it.hasNext()){
                ff = (FilterField)it.next();
                filterFields.add((FilterField)ff.clone());
            }
            sf.fields = filterFields;
            sf.setOperation(operation);
        }catch(Exception e){
            log.error("Failed to clone string filter "+sf.toString(), e);
        }        
        return sf;
    } 
    
    /**
     * determines if the query in val is equals to whole words or a word in contstr
     * will return false in cases:
     * contstr = "aa qqq tt", val = q
     * contstr = "aa qqq tt", val = qq
     * contstr = "aa $%^qqq# tt", val = q
     * contstr = "aa $%^ qqq # tt", val = $%^qqq#
     * returns true if matches
     */
    public boolean wholeWordMatched(String contstr, String val){
        // The search engine configuration and its special characters are fetched once and then
        // reused by every later call on this filter.
        if(searchEngineConfig == null){
            searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
            indexSpecialChars = searchEngineConfig.getIndexSpecialChars();
        }
        // An empty query matches any text, so the contain operation accepts every non-null value
        // in whole-word mode.
        if(val.length() == 0){
            return true; // empty means all
        }
        String whitespaceChars = " \t\r\n";
        
        int indStart = 0, indEnd = 0, fromIndex = 0, valLength = val.length();
        // Scans every case-insensitive occurrence. A match starts at the beginning of the text,
        // after whitespace, or where the text changes between a special and a non-special
        // character.
        while((indStart = contstr.toLowerCase().indexOf(val.toLowerCase(), fromIndex)) != -1){ // search for all occurrence if not last
            String leftDelim = indStart == 0 ? null : contstr.substring(indStart-1, indStart);
            if(leftDelim == null 
                || (whitespaceChars.indexOf(leftDelim) != -1)
                    || (indexSpecialChars.indexOf(leftDelim) != -1 && indexSpecialChars.indexOf(contstr.charAt(indStart)) == -1)
                        || (indexSpecialChars.indexOf(leftDelim) == -1 && indexSpecialChars.indexOf(contstr.charAt(indStart)) != -1)
            ){
                indEnd = indStart+valLength;        
                // The end qualifies at the end of the text, before whitespace, when the last
                // matched character is whitespace, or at a switch between special and non-special
                // characters. For example, with "aa qqq tt" and q not special, val "qqq" at 3 has
                // " " on both sides and gives true. Val "qq" at 3 is followed by "q" and fails.
                String rightDelim = indEnd == contstr.length() ? null : contstr.substring(indEnd, indEnd+1);
                char c = contstr.charAt(indEnd-1);
                if(rightDelim == null || (whitespaceChars.indexOf(rightDelim) != -1)
                 || (whitespaceChars.indexOf(c) != -1)
                   || (indexSpecialChars.indexOf(rightDelim) != -1 && indexSpecialChars.indexOf(c) == -1)
                     || (indexSpecialChars.indexOf(rightDelim) == -1 && indexSpecialChars.indexOf(c) != -1)
                        ){
                    return true;
                } 
            }
            // Advancing by one rechecks overlapping occurrences. For example, with "aa qqq tt" and
            // val "qq", the match at 4 is also tested and fails because it follows "q".
            fromIndex = indStart+1;
        }
        return false;
    }
}
