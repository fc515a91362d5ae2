package zalmerio.eye.util.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Class for search term
 * <code>SearchTerm.SIMPLE_TERM_TYPE</code>
 * <code>SearchTerm.REG_EXP_TERM_TYPE</code>
 * <code>SearchTerm.SEARCH_ENGINE_TERM_TYPE</code>
 * <code>SearchTerm.LUCENE_TERM_TYPE</code>
 *
 */
public class SearchTerm implements Serializable, Cloneable {
	
	/**
	 * Kept fixed so that serialized terms stay readable when the class changes.
	 */
	static final long serialVersionUID = 8866967405663843985L;
	
	public static final int SIMPLE_TERM_TYPE		= 1; 
	public static final int REG_EXP_TERM_TYPE		= 2;
	public static final int SEARCH_ENGINE_TERM_TYPE	= 3;
	public static final int LUCENE_TERM_TYPE		= 4;
	
	// operation types
	public static final int EQUALS_OP_TYPE 						= 1;
	public static final int NOT_EQUALS_OP_TYPE 					= 2;
	public static final int CONTAIN_OP_TYPE 					= 3;
	public static final int NOT_CONTAIN_OP_TYPE 				= 4;
	public static final int STARTS_WITH_OP_TYPE 				= 5;
	public static final int ENDS_WITH_OP_TYPE 					= 6;
	/**
	 * NUMBER_EQUALS_OP_TYPE to RANGE_OP_TYPE must stay one contiguous range, because
	 * isNumericalOpType checks 7 to 12.
	 */
	public static final int NUMBER_EQUALS_OP_TYPE				= 7;
	public static final int GREATER_THAN_OP_TYPE				= 8;
	public static final int GREATER_THAN_OR_EQUALS_OP_TYPE		= 9;
	public static final int SMALLER_THAN_OP_TYPE				= 10;
	public static final int SMALLER_THAN_OR_EQUALS_OP_TYPE		= 11;
	public static final int RANGE_OP_TYPE						= 12;
	public static final int DATE_EQUALS_OP_TYPE					= 13;
	public static final int BOOLEAN_OP_TYPE						= 14;
	
	public static final int NOT_SUPPORTED_OP_TYPE 				= -1;
				
	/**
	 * AND and OR are the values for childrenOperator, and UNDEFINED means no operator has been
	 * chosen yet.
	 */
	public static final int AND			= 1; 
	public static final int OR			= 2; 
	public static final int UNDEFINED	= -1; 
	
	// string types
	public static final int WORD	= 1; 
	public static final int NUM		= 2; 
	public static final int DATE	= 3; 
	
	protected int termType;						//-------------------------------------------------------- term type
	protected String term;						//-------------------------------------------------------- term text
	protected int opType;						//-------------------------------------------------------- operation type
	protected int stringType;					//-------------------------------------------------------- string type (WORD, NUM, DATE)
	/**
	 * This can be set to null through setChildren, and the readers below check for that.
	 */
	protected ArrayList children = new ArrayList();	//-------------------------------------------------------- children of this search term
	protected int childrenOperator = UNDEFINED;	//-------------------------------------------------------- boolean operator to join children
	protected boolean matchWholeWords = false;
	protected boolean isNot = false;
	protected boolean isBoolean = false;
	protected int[] columns;					//-------------------------------------------------------- if not null - array of the column list
	protected boolean isRegExp = false;//=============================================== Regular expression search
	protected boolean isWildcard = false;//============================================== wildcard search (non regexp)
	protected boolean isExactMatch = false;
	
	protected static final SearchTermComparator SEARCH_TERM_COMPARATOR = new SearchTermComparator();
	
	protected static final Logger log = Logger.getLogger(SearchTerm.class);
	
	public SearchTerm() {
		super();
	}

	public SearchTerm(String term, int termType, int opType) {
		// Defaults to a WORD string type without whole word matching.
		this(term, termType, opType, WORD, false);
	}
	
	/**
	 * Constructor for SearchTerm
	 * @param term
	 * @param termType
	 * @param opType
	 * @param stringType
	 * @param matchWholeWords
	 */
	public SearchTerm(String term, int termType, int opType, int stringType, boolean matchWholeWords) {
		setTerm(term);
		setTermType(termType);
		setOpType(opType);
		setStringType(stringType);
		setMatchWholeWords(matchWholeWords);
	}
	
	
	public String getTerm() {
		return term;
	}
	
	public void setTerm(String term) {
		this.term = term;
	}
	
	public int getTermType() {
		return termType;
	}
	
	public void setTermType(int termType) {
		this.termType = termType;
	}
	
	public int getOpType() {
		return opType;
	}
	
	public void setOpType(int opType) {
		this.opType = opType;
	}
	
	/**
	 * Adds a child term; the children operator has to be defined before.
	 * @param term
	 */
	public void addSearchTerm(SearchTerm term) throws Exception 	{
		// A null child is ignored. With an UNDEFINED operator the call throws instead of adding.
		if(term == null) return;
		if(childrenOperator == UNDEFINED) throw new Exception("cannot add children: parent boolean operator is not defined");
		children.add(term);
	}
	
	/**
	 * Add new search term for this term, if operator (and/or) changed - new level term will be created 
	 * with specified boolean operator
	 * 
	 * | - If children with same op already there - will just add new one to current node.
	 * | - If the operator changed, all current children are moved to a new child
	 * and the new term is added next to it in the current node.
	 * 
	 * @param term
	 * @param op
	 */
	public void addSearchTerm(SearchTerm term, int op) 	{
		// A change of operator pushes the current children down: with [a, b] joined by AND, adding
		// c with OR leaves [(a and b), c] joined by OR.
		if(childrenOperator != UNDEFINED && (op != childrenOperator)) {
			// operator changed: push current children one level down
			SearchTerm newTerm = new SearchTerm(null, termType, op);
			newTerm.children = children;
			newTerm.childrenOperator = childrenOperator;
			children = new ArrayList();
			// The pushed-down node is kept only when there was something to push. On an empty node
			// the new term is just added.
			if(newTerm.hasChildren() || newTerm.term != null) children.add(newTerm);
			children.add(term);
		} else {
			children.add(term);
		}
		// The first call therefore defines the operator of this node.
		childrenOperator = op;
	}
	
	public boolean hasChildren() {
		if(children != null && children.size() > 0) return true;
		return false;
	}
	
	/**
	 * Returns the children sorted, date terms first
	 * @return
	 */
	public SearchTerm[] getChildren() {
		if(children == null) return null;
		// Sorts a copy, so reading the children never changes their stored order.
		ArrayList result = (ArrayList) children.clone();
		Collections.sort(result, SEARCH_TERM_COMPARATOR);
		return (SearchTerm[]) result.toArray(new SearchTerm[result.size()]);
	}
	
	/**
	 * Returns number of children
	 * @return
	 */
	public int getNumberOfChildren() {
		if(children == null) return 0;
		return children.size();
	}
	
	/**
	 * @param children The children to set.
	 */
	public void setChildren(ArrayList children) {
		this.children = children;
	}
	
	/**
	 * Returns operator that combines children
	 * @return
	 */
	public int getChildrenOperator() {
		return childrenOperator;
	}
	
	/**
	 * @param childrenOperator The childrenOperator to set.
	 */
	public void setChildrenOperator(int childrenOperator) {
		this.childrenOperator = childrenOperator;
	}

	/**
	 * @return Returns the stringType.
	 */
	public int getStringType() {
		return stringType;
	}
	/**
	 * @param stringType The stringType to set.
	 */
	public void setStringType(int stringType) {
		this.stringType = stringType;
	}
	
	/**
	 * @return Returns the matchWholeWords.
	 */
	public boolean isMatchWholeWords() {
		return matchWholeWords;
	}
	/**
	 * @param matchWholeWords The matchWholeWords to set.
	 */
	public void setMatchWholeWords(boolean matchWholeWords) {
		this.matchWholeWords = matchWholeWords;
	}
	
	/**
	 * Print all terms and operations, for debug
	 * @return
	 */
	public String toString() {
		SearchTerm[] terms = getChildren();
		StringBuffer sb = new StringBuffer("");
		// Parentheses are written only when there is more than one child. An UNDEFINED operator
		// writes nothing between children.
		if(terms.length > 1) sb.append("(");
		if(term != null) sb.append(term);
		for(int i = 0; i < terms.length; i++) {
			if(i > 0) {
				switch(childrenOperator) {
				case AND:
					sb.append(" and ");
					break;
				case OR:
					sb.append(" or ");
					break;
				}
			}
			sb.append(terms[i].toString());
		}
		if(terms.length > 1) sb.append(")");
		String result = sb.toString();
		if(isNot()) { 
			result = new StringBuilder("(not ").append(result).append(")").toString();
		}
		return result;
	}
	
	/**
	 * comparing two search terms for equality by operation, operator, term, matchWholeWords and children
	 */
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof SearchTerm) {
			SearchTerm st = (SearchTerm) obj;
			// termType, stringType, isNot, columns and the other flags are not compared.
			if(	opType == st.opType && 
					childrenOperator == st.childrenOperator &&
					(term == null && st.term == null || 
						term != null && term.equals(st.term)) &&
					matchWholeWords == st.matchWholeWords &&
					childrenEqaul(children, st.children)) {
					return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * compare two arraylists for equallity
	 * @param c1
	 * @param c2
	 * @return
	 */
	private boolean childrenEqaul(ArrayList c1, ArrayList c2) {
		if(c1 == null) {
			if(c2 == null) return true;
			else return false;
		} else if(c2 == null) return false;
		// Children are compared as sets, so their order and repeated entries do not matter.
		if(c1.containsAll(c2) && c2.containsAll(c1)) return true;
		else return false;
	}
	
	public Object clone() {
		SearchTerm term = null;
		try {
			term = (SearchTerm) super.clone();
			// The clone gets its own list and deep copies of the children, in the date-first order
			// of getChildren.
			term.children = new ArrayList();
			SearchTerm[] terms = getChildren();
			// A null children list leaves the clone with an empty list.
			if(terms == null) return term;
			for (int i = 0; i < terms.length; i++) {
				SearchTerm t = (SearchTerm) terms[i].clone();
				if(t == null) continue;
				try {
					// Throws, and is logged for each child, when childrenOperator is UNDEFINED, as
					// after setChildren without an operator.
					term.addSearchTerm(t);
				} catch (Exception e) {
					log.error("Failed to add term " + t.getTerm(), e);
				}
			}
			return term;
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone search term " + getTerm(), e);
		}
		return term;
	}
	
	/**
	 * Comparator to compare search terms, date terms first
	 * @see java.util.Comparator
	 */
	static class SearchTermComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 6049541751200542496L;
		
		public int compare(Object first, Object second) {
			if(first == second) return 0;
			if(first == null) return -1;
			else if(second == null) return 1;
			SearchTerm st0 = (SearchTerm) first;
			SearchTerm st1 = (SearchTerm) second;
			
			// Date terms sort before all others, and any other pair counts as equal.
			if(st0.getStringType() == DATE) return -1; // date always first
			if(st1.getStringType() == DATE) return 1;
			
			return 0;
		}
		
	}
	
	public static boolean isNumericalOpType(int opType) {
		if(opType >= NUMBER_EQUALS_OP_TYPE && opType <= RANGE_OP_TYPE) return true;
		return false;
	}
	
	public boolean isNot() {
		return isNot;
	}
	
	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	public void setBoolean(boolean isBoolean) {
		this.isBoolean = isBoolean;
	}

	/**
	 * @return the columns
	 */
	public int[] getColumns() {
		return columns;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	/**
	 * @return the isRegExp
	 */
	public boolean isRegExp() {
		return isRegExp;
	}

	/**
	 * @param isRegExp the isRegExp to set
	 */
	public void setRegExp(boolean isRegExp) {
		this.isRegExp = isRegExp;
	}

	/**
	 * @return the isWildcard
	 */
	public boolean isWildcard() {
		return isWildcard;
	}

	/**
	 * @param isWildcard the isWildcard to set
	 */
	public void setWildcard(boolean isWildcard) {
		this.isWildcard = isWildcard;
	}

	/**
	 * @return the isExactMatch
	 */
	public boolean isExactMatch() {
		return isExactMatch;
	}

	/**
	 * @param isExactMatch the isExactMatch to set
	 */
	public void setExactMatch(boolean isExactMatch) {
		this.isExactMatch = isExactMatch;
	}
}
