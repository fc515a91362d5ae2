/*
 * Collects terms with their phrase offsets, all in one field, and builds a RecordPhraseScorer per
 * reader from them. The weight turns each term into positions. A lone "*" becomes an "any token"
 * RecordPhrasePositions. An encoded pattern, or a raw wildcard when the match is not exact,
 * becomes the merged positions of every index term it matches. Any other term keeps its own
 * positions. With an inner query, a RecordScorer over its spans is attached to the phrase scorer.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultipleTermPositions;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.WildcardTermEnum;
import org.apache.lucene.search.regex.RegexTermEnum;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.ToStringUtils;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;

/**
 * A phrase of terms that must follow each other inside one record. A term given as a lone "*"
 * stands for any token. A term with encoded regular expression characters, or (unless the match
 * is exact) with "*" or "?", stands for all the index terms it matches.
 */
public class RecordPhraseQuery extends MatchedRecordsQuery {

	private static final long serialVersionUID = -4863406286452372830L;

	protected String field;

	/**
	 * terms and positions are parallel lists: entry i of positions is the phrase offset of term i.
	 */
	protected ArrayList terms = new ArrayList(4);

	protected ArrayList positions = new ArrayList(4);

	protected int maxPosition = 0;

	/**
	 * Adds a term one position after the last one.
	 */
	public void add(Term term) {
		int position = 0;
		if (positions.size() > 0) {
			// For example, after terms at 0 and 2 the next plain add goes to 3; the first term
			// always goes to 0.
			position = ((Integer) positions.get(positions.size() - 1)).intValue() + 1;
		}
		add(term, position);
	}

	public void add(Term term, int position) {
		// The first term fixes the field, and a term of another field is refused before anything
		// is stored.
		if (terms.size() == 0) {
			field = term.field();
		} else if (!term.field().equals(field)) {
			throw new IllegalArgumentException("All phrase terms must be in the same field: " + term);
		}
		terms.add(term);
		positions.add(new Integer(position));
		if (position > maxPosition) {
			maxPosition = position;
		}
	}

	public Term[] getTerms() {
		return (Term[]) terms.toArray(new Term[terms.size()]);
	}

	public int[] getPositions() {
		int[] result = new int[positions.size()];
		for (int i = 0; i < positions.size(); i++) {
			result[i] = ((Integer) positions.get(i)).intValue();
		}
		return result;
	}

	public Weight createWeight(Searcher searcher) throws IOException {
		return new RecordPhraseWeight(searcher);
	}

	public void extractTerms(Set queryTerms) {
		// The terms are added as given, lone "*" and encoded patterns included, not the index
		// terms they expand to.
		queryTerms.addAll(terms);
	}

	public Object clone() {
		RecordPhraseQuery clone = (RecordPhraseQuery) super.clone();
		// The lists are copied, so terms added to the clone leave the original as it was.
		clone.terms = (ArrayList) terms.clone();
		clone.positions = (ArrayList) positions.clone();
		return clone;
	}

	public String toString(String f) {
		StringBuffer buffer = new StringBuffer();
		if (isNot) {
			buffer.append("NOT ");
		}
		if (field != null && !field.equals(f)) {
			buffer.append(field);
			buffer.append(":");
		}
		buffer.append("\"");
		// Only the texts are printed, so gaps between positions do not show.
		for (int i = 0; i < terms.size(); i++) {
			if (i > 0) {
				buffer.append(" ");
			}
			buffer.append(((Term) terms.get(i)).text());
		}
		buffer.append("\"");
		buffer.append(ToStringUtils.boost(getBoost()));
		return buffer.toString();
	}

	public boolean equals(Object o) {
		if (!(o instanceof RecordPhraseQuery)) {
			return false;
		}
		RecordPhraseQuery other = (RecordPhraseQuery) o;
		// Op type and negation take part, and the field is covered by the terms. Exact match, mask
		// and columns are not compared.
		return getBoost() == other.getBoost() && isNot == other.isNot && opType == other.opType
				&& terms.equals(other.terms) && positions.equals(other.positions);
	}

	public int hashCode() {
		return Float.floatToIntBits(getBoost()) ^ terms.hashCode() ^ positions.hashCode() ^ opType;
	}

	/**
	 * @return the text with each encoded character of the pattern replaced by the character, null
	 *         when the text has none
	 */
	protected static String decode(String text, String encodingPattern) {
		// Group 1 of each match is read as a decimal character code, so "65" becomes "A".
		// quoteReplacement keeps a decoded "$" or "\" literal in the output.
		Matcher m = Pattern.compile(encodingPattern).matcher(text);
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
			found = true;
		}
		// null tells the caller the text held no encoded character at all.
		if (!found) {
			return null;
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @return the positions of all the index terms the enumeration gives, or of the term itself
	 *         when there are none
	 */
	protected static TermPositions getTermPositions(IndexReader reader, FilteredTermEnum termEnum, Term term) throws IOException {
		ArrayList list = new ArrayList();
		try {
			// Drains the enumeration into a list and closes it even on failure.
			do {
				Term t = termEnum.term();
				if (t == null) {
					break;
				}
				list.add(t);
			} while (termEnum.next());
		} finally {
			termEnum.close();
		}
		// With no matching index term, the literal term is looked up, which gives its own
		// positions if it is indexed.
		if (list.size() == 0) {
			return reader.termPositions(term);
		}
		// MultipleTermPositions merges the positions of all the listed terms into one stream.
		return new MultipleTermPositions(reader, (Term[]) list.toArray(new Term[list.size()]));
	}

	protected class RecordPhraseWeight extends Weight {

		private static final long serialVersionUID = 2750184638274101842L;

		protected Similarity similarity;

		protected float value;

		protected float idf;

		protected float queryNorm;

		protected float queryWeight;

		public RecordPhraseWeight(Searcher searcher) throws IOException {
			similarity = getSimilarity(searcher);
			idf = similarity.idf(terms, searcher);
		}

		public Query getQuery() {
			return RecordPhraseQuery.this;
		}

		public float getValue() {
			return value;
		}

		public float sumOfSquaredWeights() {
			// Lucene calls this before normalize, which scales queryWeight and sets value to
			// queryWeight times idf. For example, with idf 2, boost 1 and queryNorm 0.5, the sum
			// of squares is 4, queryWeight becomes 1 and value is 2.
			queryWeight = idf * getBoost();
			return queryWeight * queryWeight;
		}

		public void normalize(float queryNorm) {
			this.queryNorm = queryNorm;
			queryWeight *= queryNorm;
			value = queryWeight * idf;
		}

		public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
			if (terms.size() == 0) {
				return null;
			}
			int size = terms.size();
			TermPositions[] tps = new TermPositions[size];
			RecordPhrasePositions[] rpqps = new RecordPhrasePositions[size];
			// The positions given with the terms become each term's offset in the phrase.
			int[] offsets = getPositions();
			boolean hasTermPositions = false;
			for (int i = 0; i < size; i++) {
				Term term = (Term) terms.get(i);
				String text = term.text();
				// Its tps slot stays null and only the rpqps slot is filled; every other term
				// fills tps and leaves rpqps null.
				if ("*".equals(text)) {
					rpqps[i] = RecordPhrasePositions.createAll(offsets[i]);
					continue;
				}
				// Both patterns are tried on every term, and the regular expression wins when both
				// are found.
				String regExp = decode(text, DefaultSearcherHelper.XPLG_REG_EXP_PATTERN);
				String wildcard = decode(text, DefaultSearcherHelper.XPLG_WILDCARD_PATTERN);
				if (regExp != null) {
					Term t = new Term(term.field(), regExp);
					tps[i] = getTermPositions(reader, new RegexTermEnum(reader, t, new ZalmerioJavaUtilRegexCapabilities()), t);
				} else if (wildcard != null || (!exactMatch && (text.indexOf('*') != -1 || text.indexOf('?') != -1))) {
					Term t = wildcard != null ? new Term(term.field(), wildcard) : term;
					tps[i] = getTermPositions(reader, new WildcardTermEnum(reader, t), t);
				} else {
					tps[i] = reader.termPositions(term);
				}
				hasTermPositions = true;
			}
			// a phrase of "any token" terms only gives no positions to follow
			if (!hasTermPositions) {
				return null;
			}
			// Norms come from the phrase field, and the scorer gets both arrays with their null
			// slots.
			RecordPhraseScorer scorer = new RecordPhraseScorer(this, tps, rpqps, offsets, similarity, reader.norms(field), recordMask, columns, isNot, opType, dateSearchResults);
			scorer.setReader(reader);
			if (innerQuery != null) {
				// the record end markers tell which record each phrase occurrence is in
				RecordScorer innerScorer = new RecordScorer((TermSpans) innerQuery.getSpans(reader), innerQuery.getTerm(), this, similarity,
						reader.norms(innerQuery.getField()), innerQuery.includeSpanScore, innerQuery.function, recordMask, columns, isNot, opType,
						dateSearchResults);
				innerScorer.setReader(reader);
				innerScorer.setRecordsFetcher(true);
				scorer.setInnerScorer(innerScorer);
			}
			return scorer;
		}

		public Explanation explain(IndexReader reader, int doc) throws IOException {
			Explanation result = new Explanation();
			result.setDescription("weight(" + getQuery() + " in " + doc + ")");
			// A fresh scorer is built for the reader, so explaining leaves any scorer in use
			// untouched. The value is the scorer's explanation times the weight's value, or 0 when
			// no scorer can be built.
			Scorer scorer = scorer(reader, true, false);
			Explanation tfExpl = scorer == null ? new Explanation(0.0f, "no matching term") : scorer.explain(doc);
			result.addDetail(tfExpl);
			result.setValue(tfExpl.getValue() * value);
			return result;
		}
	}
}
