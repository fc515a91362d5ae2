/*
 * Record query whose terms are the index terms matching the query term's text as a regular
 * expression; this class supplies only the term enumeration for a reader.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.regex.RegexTermEnum;

/**
 * A record query over the index terms that match the query's text as a java.util.regex
 * expression.
 */
public class RegExpRecordQuery extends RecordMultiTermQuery {

	private static final long serialVersionUID = 7260919154339260178L;

	public RegExpRecordQuery(Term term) {
		super(term);
	}

	/**
	 * A fresh enumeration is built on each call, bound to the passed reader and the query term's
	 * field and text.
	 */
	protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
		return new RegexTermEnum(reader, term, new ZalmerioJavaUtilRegexCapabilities());
	}
}
