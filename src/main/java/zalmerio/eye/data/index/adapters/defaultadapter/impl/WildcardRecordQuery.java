/*
 * Record query whose terms are the index terms matching the query term's wildcard pattern; this
 * class supplies only the term enumeration for a reader.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.WildcardTermEnum;

/**
 * A record query over the index terms that match the query's text, where "*" stands for any
 * characters and "?" for one.
 */
public class WildcardRecordQuery extends RecordMultiTermQuery {

	private static final long serialVersionUID = -2717516213418390520L;

	public WildcardRecordQuery(Term term) {
		super(term);
	}

	/**
	 * A fresh enumeration is built on each call, bound to the passed reader, so nothing is shared
	 * between readers.
	 */
	protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
		return new WildcardTermEnum(reader, term);
	}
}
