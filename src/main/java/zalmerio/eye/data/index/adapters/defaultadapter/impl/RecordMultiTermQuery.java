/*
 * Picks index terms through getEnum, which subclasses replace, and rewrite turns the query into a
 * RecordConstantScoreQuery over a wrapper filter holding this query. When that filter is asked for
 * a reader's documents, it runs the enumeration there and adds every position of every accepted
 * term to a RecordOpenBitSet. The numeric enumeration parses the query text once when it is made.
 * It then tests each term of the field in index order, stopping at another field or at the letter
 * terms after the numbers.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.ToStringUtils;

import zalmerio.eye.util.Constants;

/**
 * A record query over all the index terms an enumeration accepts. Here the terms are numbers
 * compared with the query's number by its op type (less than 4, less or equal 5, greater than 6,
 * greater or equal 7, range 8 with the text "min - max"); any other op type takes the term itself.
 * Subclasses enumerate prefixes, wildcards and regular expressions. The query rewrites to a
 * RecordConstantScoreQuery over a filter that keeps the positions of the matched terms, so the
 * matches can be mapped to records.
 */
public class RecordMultiTermQuery extends MatchedRecordsQuery {

	private static final long serialVersionUID = 6414617733452905187L;

	protected static final Logger log = Logger.getLogger(RecordMultiTermQuery.class);

	protected Term term;

	protected boolean includeMinValue = true;

	protected boolean includeMaxValue = true;

	public RecordMultiTermQuery(Term term) {
		this.term = term;
	}

	public Term getTerm() {
		return term;
	}

	/**
	 * @return the one column the query is limited to, -1 for none or several
	 */
	public int getColumn() {
		// For example, columns {2} gives 2, while {1, 2} or null gives -1.
		if (columns != null && columns.length == 1) {
			return columns[0];
		}
		return -1;
	}

	public void setIncludeMinValue(boolean includeMinValue) {
		this.includeMinValue = includeMinValue;
	}

	public void setIncludeMaxValue(boolean includeMaxValue) {
		this.includeMaxValue = includeMaxValue;
	}

	/**
	 * @return the enumeration of the index terms this query matches
	 */
	protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
		// Numeric op types get the number comparison; every other op type falls back to the exact
		// term.
		if (Constants.OperationTypes.isNumericalOperationType(opType)) {
			return new NumberTermEnum(reader);
		}
		return new ExactTermEnum(reader);
	}

	public Query rewrite(IndexReader reader) throws IOException {
		// The filter keeps a reference to this query, so the enumeration runs per reader when
		// documents are asked for. copyRecordProperties gives the new query the same mask,
		// columns, negation, op type, date search results and boost.
		RecordConstantScoreQuery query = new RecordConstantScoreQuery(new RecordMultiTermQueryWrapperFilter(this));
		copyRecordProperties(query);
		return query;
	}

	public String toString(String field) {
		StringBuffer buffer = new StringBuffer();
		if (isNot) {
			buffer.append("NOT ");
		}
		if (term != null) {
			// The field is printed only when it differs from the given default. For example, a
			// term in field price with text 12 prints "price:12" under another default and "12"
			// under price.
			if (!term.field().equals(field)) {
				buffer.append(term.field());
				buffer.append(":");
			}
			buffer.append(term.text());
		}
		buffer.append(ToStringUtils.boost(getBoost()));
		return buffer.toString();
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The classes must be the same, so a PrefixRecordQuery never equals a plain one over the
		// same term. Columns, mask and the include flags are not compared.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		RecordMultiTermQuery other = (RecordMultiTermQuery) o;
		return getBoost() == other.getBoost() && opType == other.opType && isNot == other.isNot
				&& (term == null ? other.term == null : term.equals(other.term));
	}

	public int hashCode() {
		// Built only from what equals compares, class included, so equal queries hash alike.
		return Float.floatToIntBits(getBoost()) ^ (term == null ? 0 : term.hashCode()) ^ opType ^ getClass().hashCode();
	}

	/**
	 * @return the number of the text when it starts with a digit and is all a number, else NaN
	 */
	protected static double parseNumber(String text) {
		// For example, "42" and "1e3" parse to 42 and 1000. "-5" and ".5" give NaN because of
		// their leading character, and "12ab" gives NaN through the exception.
		if (text == null || text.length() == 0 || !Character.isDigit(text.charAt(0))) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * The numeric terms of the field that compare with the query's number as its op type says.
	 * Number terms sort before letters, so the enumeration ends at the first letter term after
	 * them.
	 */
	protected class NumberTermEnum extends FilteredTermEnum {
		protected String field;
		/**
		 * The bounds stay NaN until parsed, and a NaN bound ends the enumeration before it starts.
		 */
		protected double from = Double.NaN;
		protected double to = Double.NaN;
		/**
		 * Set by the first numeric term; after that, the first term not starting with a digit ends
		 * the scan.
		 */
		protected boolean numberFound = false;
		protected boolean endEnum = false;

		public NumberTermEnum(IndexReader reader) throws IOException {
			field = term.field();
			String text = term.text() == null ? "" : term.text().trim();
			// BETWEEN text "10 - 20" gives from 10 and to 20. The separator needs a space on each
			// side, so "10-20" leaves both bounds NaN.
			if (opType == Constants.OperationTypes.BETWEEN) {
				int ind = text.indexOf(" - ");
				if (ind != -1) {
					from = parseValue(text.substring(0, ind));
					to = parseValue(text.substring(ind + 3));
				}
			} else {
				from = parseValue(text);
			}
			if (Double.isNaN(from) || (opType == Constants.OperationTypes.BETWEEN && Double.isNaN(to))) {
				endEnum = true;
			}
			// numbers start with a digit, so the scan starts at the first digit term
			setEnum(reader.terms(new Term(field, "0")));
		}

		protected double parseValue(String text) {
			try {
				return Double.parseDouble(text.trim());
			} catch (NumberFormatException e) {
				log.error("Not a number: " + text);
				return Double.NaN;
			}
		}

		protected boolean termCompare(Term t) {
			if (endEnum) {
				return false;
			}
			// Terms are sorted by field first, so a term of another field means this field's terms
			// are done.
			if (!t.field().equals(field)) {
				endEnum = true;
				return false;
			}
			double num = parseNumber(t.text());
			if (Double.isNaN(num)) {
				// A term that starts with a digit but is not a number, such as "12ab", is skipped
				// without ending the scan.
				if (numberFound && !Character.isDigit(t.text().length() > 0 ? t.text().charAt(0) : ' ')) {
					endEnum = true;
				}
				return false;
			}
			numberFound = true;
			// For example, GREATER_THAN with from 10 accepts "12" and rejects "5". BETWEEN "10 -
			// 20" with includeMinValue false rejects "10" but takes "20".
			switch (opType) {
			case Constants.OperationTypes.LESS_THAN:
				return num < from;
			case Constants.OperationTypes.LESS_THAN_OR_EQUALS:
				return num <= from;
			case Constants.OperationTypes.GREATER_THAN:
				return num > from;
			case Constants.OperationTypes.GREATER_THAN_OR_EQUALS:
				return num >= from;
			case Constants.OperationTypes.BETWEEN:
				return (includeMinValue ? num >= from : num > from) && (includeMaxValue ? num <= to : num < to);
			default:
				return false;
			}
		}

		public float difference() {
			// Every accepted term counts the same.
			return 1.0f;
		}

		protected boolean endEnum() {
			return endEnum;
		}
	}

	/**
	 * Only the query's own term.
	 */
	protected class ExactTermEnum extends FilteredTermEnum {
		protected boolean endEnum = false;

		public ExactTermEnum(IndexReader reader) throws IOException {
			// The enumeration starts at the query's term, or at the next term in order when it is
			// absent.
			setEnum(reader.terms(term));
		}

		protected boolean termCompare(Term t) {
			// The first term unequal to the query's ends the scan, so at most the term itself is
			// accepted, and none when it is not in the index.
			if (t.equals(term)) {
				return true;
			}
			endEnum = true;
			return false;
		}

		public float difference() {
			return 1.0f;
		}

		protected boolean endEnum() {
			return endEnum;
		}
	}

	/**
	 * Marks the documents holding any term of the query's enumeration, with the positions of
	 * those terms.
	 */
	protected static class RecordMultiTermQueryWrapperFilter extends Filter {

		private static final long serialVersionUID = -4703931217645931762L;

		protected RecordMultiTermQuery query;

		public RecordMultiTermQueryWrapperFilter(RecordMultiTermQuery query) {
			this.query = query;
		}

		public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
			RecordOpenBitSet bitSet = new RecordOpenBitSet(reader.maxDoc());
			FilteredTermEnum termEnum = query.getEnum(reader);
			TermPositions termPositions = reader.termPositions();
			try {
				// A do-while is used because the enumeration already stands on its first accepted
				// term once made; a null term means none was accepted.
				do {
					Term t = termEnum.term();
					if (t == null) {
						break;
					}
					// Every position of every occurrence is kept. For example, a term found twice
					// in doc 8, at positions 3 and 11, adds both.
					termPositions.seek(t);
					while (termPositions.next()) {
						int doc = termPositions.doc();
						int freq = termPositions.freq();
						for (int i = 0; i < freq; i++) {
							bitSet.addPosition(doc, termPositions.nextPosition());
						}
					}
				} while (termEnum.next());
			} finally {
				// Both are closed even when reading fails.
				termPositions.close();
				termEnum.close();
			}
			// init is not called here, so docPositions stays empty until the user of the set calls
			// it.
			return bitSet;
		}

		public String toString() {
			return query.toString();
		}

		public boolean equals(Object o) {
			// Two filters are equal when their queries are equal, and the hash follows the same
			// query.
			return o instanceof RecordMultiTermQueryWrapperFilter && query.equals(((RecordMultiTermQueryWrapperFilter) o).query);
		}

		public int hashCode() {
			return query.hashCode();
		}
	}
}
