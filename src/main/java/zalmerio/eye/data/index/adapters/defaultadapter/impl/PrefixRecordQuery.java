/*
 * Matches the index terms beginning with the term's text and keeps everything else of
 * RecordMultiTermQuery, its record filters and rewrite included.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.PrefixTermEnum;

/**
 * A record query over the index terms that start with the query's text.
 */
public class PrefixRecordQuery extends RecordMultiTermQuery {

	private static final long serialVersionUID = 2380153521286104621L;

	public PrefixRecordQuery(Term term) {
		super(term);
	}

	/**
	 * The op type plays no part here: the prefix enumeration replaces both the numeric and the
	 * exact one.
	 */
	protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
		return new PrefixTermEnum(reader, term);
	}

	public String toString(String field) {
		return super.toString(field) + "*";
	}
}
