/*
 * Orders File objects for sorting, first by attributes parsed from their names, then by
 * last-modified time, then by name. Name comparison runs only when sortByFileNamesAttributes is
 * set; otherwise only the time and name steps apply. Name expressions come either as a single
 * primary and secondary pair from the constructors or setters, or as lists filled through addNexp
 * and addSecondaryNexp. The comparator is raw, so any argument that is not a File fails with a
 * ClassCastException.
 */
package zalmerio.eye.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.data.util.NameExpression;

/**
 * <p>Comparator that extracting the creation date of the file 
 * either from the date field of filename or from the OS
 * </p>
 * we prefer the filename date field , the OS is used only if the filename contains no date field
 */
public class FileDateComparator implements Comparator {

	protected NameExpression nexp;
	protected NameExpression secondaryNexp;

	public FileDateComparator() {
	}
	
	public FileDateComparator(NameExpression nexp) {
		this(nexp,null);
	}
	
	public FileDateComparator(NameExpression nexp, NameExpression secondaryNexp) {
		this();
		this.nexp = nexp;
		this.secondaryNexp = secondaryNexp;			
	}

	
	/**
	 * Searched in insertion order by the lookup methods below; the first expression that accepts a
	 * file wins.
	 */
	protected List nexpList = new ArrayList();
	protected List secondaryNexpList = new ArrayList();
	
	public void addNexp(NameExpression nexp){
		nexpList.add(nexp);
	}
	
	public void addSecondaryNexp(NameExpression secondaryNexp){
		secondaryNexpList.add(secondaryNexp);
	}
	
	/**
	 * Defaults to false, so name attributes are ignored until the setter enables them.
	 */
	boolean sortByFileNamesAttributes;
	
	public int compare(Object o1, Object o2) {
		File f1 = (File) o1;
		File f2 = (File) o2;
		int result = 0;
		if (sortByFileNamesAttributes){
			String f1Name = f1.getName();
			String f1Suffix = null;
			// A "?" splits the name into a primary part and a suffix; "a.log?x" gives "a.log" and
			// "x", while a trailing "?" leaves the suffix null.
			int f1Index = f1Name.indexOf("?");
			if (f1Index != -1){
				if (f1Index<f1Name.length()-1){
					f1Suffix  = f1Name.substring(f1Index+1);
				}
				f1Name = f1Name.substring(0,f1Index);
			}
			
			String f2Name = f2.getName();
			String f2Suffix = null;
			int f2Index = f2Name.indexOf("?");
			if (f2Index != -1){
				if (f2Index<f2Name.length()-1){
					f2Suffix  = f2Name.substring(f2Index+1);
				}
				f2Name = f2Name.substring(0,f2Index);
			}

			// The shared nexp is used only when the list holds exactly one entry; otherwise each
			// file gets its own matching expression, and if either file has none the result stays
			// 0.
			if (nexpList.size() == 1 && nexp != null ){
				result = NameExpression.compareFilesByNameAttributes(nexp,f1Name,nexp,f2Name);
			}else{
				NameExpression nexp1 = getNameExpressionByFileName(f1);
				NameExpression nexp2 = getNameExpressionByFileName(f2);
				if (nexp1 != null && nexp2 != null ){
					result = NameExpression.compareFilesByNameAttributes(nexp1,f1Name,nexp2,f2Name);
				}
			}
			if ( result == 0 && secondaryNexp != null ){
				
				
				// When primary attributes tie, a file with a suffix sorts before one without: a
				// null f1Suffix returns 1.
				if (f1Suffix == null && f2Suffix == null){
					result = 0;
				}else{
					if (f1Suffix == null){
						result = 1;
					}else if ( f2Suffix == null ){
						result = -1;
					}else{
						
						if (secondaryNexpList.size() == 1 && secondaryNexp != null ){
							result = NameExpression.compareFilesByNameAttributes(secondaryNexp,f1Suffix,secondaryNexp,f2Suffix);
						}else{
							NameExpression secondaryNexp1 = getSecondaryNameExpressionByFileName(f1);
							NameExpression secondaryNexp2 = getSecondaryNameExpressionByFileName(f2);
							if (secondaryNexp1 != null && secondaryNexp2 != null ){
								result = NameExpression.compareFilesByNameAttributes(secondaryNexp1,f1Name,secondaryNexp2,f2Name);
							}
						}
						result = secondaryNexp.compareFilesByNameAttributes(f1Suffix,f2Suffix);	
					}
				}						
			}
		}

		// Ties fall back to lastModified, ascending: times 2000 and 1000 give diff 1000 and result
		// 1.
		if (result == 0 ){			
			long f1time = f1.lastModified();
			long f2time = f2.lastModified();
			long diff = f1time - f2time;
			result = (diff>0)?1:((diff<0)?-1:0);
			if (result == 0){
				// Equal times compare names in reverse, so "b" sorts before "a".
				result = f2.getName().compareTo(f1.getName());
			}
		}		
		return result;
	}
	
	/**
	 * @param file
	 * @return NameExpression that match to the passed <file>
	 * 		if no NameExpression falmatch to the file method return null
	 */
	protected NameExpression getNameExpressionByFileName(File file){
		// The whole File is passed to accept, not the name with its "?" suffix removed.
		for (int i = 0; i < nexpList.size(); i++) {
			NameExpression ne = (NameExpression)nexpList.get(i);
			if (ne.accept(file)){
				return ne;
			}
		}
		return null;
	}

	/**
	 * @param file
	 * @return NameExpression that match to the passed <file>
	 * 		if no NameExpression falmatch to the file method return null
	 */
	protected NameExpression getSecondaryNameExpressionByFileName(File file){
		for (int i = 0; i < secondaryNexpList.size(); i++) {
			NameExpression ne = (NameExpression)secondaryNexpList.get(i);
			if (ne.accept(file)){
				return ne;
			}
		}
		return null;
	}
	
	
	public NameExpression getNexp() {
		return nexp;
	}

	public void setNexp(NameExpression nexp) {
		this.nexp = nexp;
	}

	public NameExpression getSecondaryNexp() {
		return secondaryNexp;
	}

	public void setSecondaryNexp(NameExpression secondaryNexp) {
		this.secondaryNexp = secondaryNexp;
	}

	public boolean isSortByFileNamesAttributes() {
		return sortByFileNamesAttributes;
	}

	public void setSortByFileNamesAttributes(boolean sortByFileNamesAttributes) {
		this.sortByFileNamesAttributes = sortByFileNamesAttributes;
	}
}
