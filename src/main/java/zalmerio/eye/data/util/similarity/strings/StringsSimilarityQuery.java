package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public class StringsSimilarityQuery extends SimilarityQuery implements Cloneable{

    public static final String DEFAULT_NUMBER_PATTERN = "\\d+";
    
	/** delimiter to separate string to similarity tokens */
	protected String delimiter = null;

	/** ignore numbers in string comparison */
	protected boolean ignoreNumbers = true;

	/** ignore dates in string comparison */
	protected boolean ignoreDates = true;

	/**
	 * regular expression for all date patterns that should be ignored in similarity check
	 */
	protected List datePatterns = new ArrayList();

    /**
     * regular expression for all number patterns that should be ignored in similarity check
     */
    protected List numberPatterns = new ArrayList();
	
	/** source for strings */
	protected StringsSource stringsSource;
	
	/** 
	 * regular expression for tokens to be included
	 */
	protected List includePatterns;
	
	/** 
	 * regular expression for tokens to be excluded
	 */
	protected List excludePatterns;

	/** if true, check that tokens in filtered patterns match. If false, don't check */
	protected boolean checkTokensMatch = true;
	
	
	/**
	 * The default constructor splits on runs of whitespace. The two-argument constructor leaves
	 * the delimiter null until setDelimiter is called.
	 */
	public StringsSimilarityQuery() {
		setDelimiter("\\s+"); //white space
	}
	
	public StringsSimilarityQuery(Object obj1, Object obj2) {
		super(obj1, obj2);
	}

	/**
	 * Returns a new array on each call. An element that is not a String makes toArray throw
	 * ArrayStoreException.
	 */
	public String[] getDatePatterns(){
		return (String[]) datePatterns.toArray(new String[datePatterns.size()]);
	}

	public void setDatePatterns(List datePatterns){
		this.datePatterns = datePatterns;
	}

	public void addDatePattern(String datePattern){
		this.datePatterns.add(datePattern);
	}
    
    public boolean isIgnoreDates() {
        return ignoreDates;
    }
    
    public void setIgnoreDates(boolean ignoreDates) {
        this.ignoreDates = ignoreDates;
    }
    
    public boolean isIgnoreNumbers() {
        return ignoreNumbers;
    }

    public void setIgnoreNumbers(boolean ignoreNumbers) {
        this.ignoreNumbers = ignoreNumbers;
    }

	/**
	 * Throws ClassCastException if the first object is not a String.
	 */
	public String getString1(){
		return (String) super.getObj1();
	}

	public String getString2(){
		return (String) super.getObj2();
	}
	

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public Object getNextObject(){
	   return getNextString();
	}
	
	/**
	 * Returns null when no strings source is set.
	 */
	public String getNextString(){
		if(stringsSource != null)
			return stringsSource.nextString();
	   return null;
	}
	
	/**
	 * The pattern lists and the strings source are not copied here. Any sharing between copy and
	 * original depends on super.clone().
	 */
	public Object clone(){
		StringsSimilarityQuery copy = null;
                
        copy = (StringsSimilarityQuery) super.clone();
        
		return copy;
	}
	
	
	/**
	 * The list is created lazily, so getExcludePatterns returns null until a pattern is added or a
	 * list is set.
	 */
	public void addExcludePattern(String pattern){
		if(excludePatterns == null)
			excludePatterns = new ArrayList();
			
		excludePatterns.add(pattern);
	}
	
	public void addIncludePattern(String pattern){
		if(includePatterns == null)
			includePatterns = new ArrayList();
			
		includePatterns.add(pattern);
	}
	
	public StringsSource getStringsSource(){
		return stringsSource;
	}
	
	public void setStringsSource(StringsSource stringsSource){
		this.stringsSource = stringsSource;
	}
	
	public List getExcludePatterns(){
		return excludePatterns;
	}

	public void setExcludePatterns(List excludePatterns){
		this.excludePatterns = excludePatterns;
	}

	public List getIncludePatterns(){
		return includePatterns;
	}
	
	public void setIncludePatterns(List includePatterns){
		this.includePatterns = includePatterns;
	}

	
	public boolean isCheckTokensMatch() {
		return checkTokensMatch;
	}

	
	public void setCheckTokensMatch(boolean checkTokensMatch) {
		this.checkTokensMatch = checkTokensMatch;
	}
}
