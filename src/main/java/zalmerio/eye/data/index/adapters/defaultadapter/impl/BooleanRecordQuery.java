/*
 * A BooleanQuery variant whose weight sorts its per-clause sub-scorers into required, prohibited
 * and optional lists. It passes those lists to a BooleanRecordScorer, along with the query's isNot
 * flag and DateSearchResults. setDateSearchResults passes the results down to every direct child
 * clause that is a ZalmerioRecordQuery. deepClone rebuilds the query from cloned clause queries.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public class BooleanRecordQuery extends BooleanQuery implements ZalmerioRecordQuery {
	private static final long serialVersionUID = 1325490513781185193L;

	protected RecordMask recordMask;

	protected boolean isNot = false;

	protected DateSearchResults dateSearchResults;

	protected class BooleanRecordWeight extends BooleanQuery.BooleanWeight {
		private static final long serialVersionUID = -4405295905748272095L;

		public BooleanRecordWeight(Searcher searcher) throws IOException {
			super(searcher);
		}
		
		/**
		 * The weights and the clauses are iterated in step, so the weight list must stay in the
		 * same order as clauses().
		 */
		public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
			List required = new ArrayList();
		    List prohibited = new ArrayList();
		    List optional = new ArrayList();
		    Iterator wIter = this.weights.iterator();
		    Iterator cIter = BooleanRecordQuery.this.clauses().iterator();
		    while (true)
		    {
		      if (!wIter.hasNext())
		      {
		        // A query that has only prohibited clauses, or no clauses at all, gets no scorer
		        // and so matches nothing.
		        if ((required.size() == 0) && (optional.size() == 0))
		          return null;
		        // Only optional clauses that produced a scorer are counted. For example,
		        // minNrShouldMatch 2 with one usable optional clause gives null.
		        if (optional.size() < minNrShouldMatch)
		        	return null;
		        
		        return new BooleanRecordScorer(this.similarity, minNrShouldMatch, required, prohibited, optional, reader, isNot, dateSearchResults);
		      }
		      boolean shouldCont = false;
		      BooleanClause c = null;
		      Weight w = null;
		      Scorer subScorer = null;
		      w = (Weight)wIter.next();
		      c = (BooleanClause)cIter.next();

		      // Every sub-scorer is requested in document order and as a non-top scorer, whatever
		      // arguments this method received.
		      subScorer = w.scorer(reader, true, false);
		      if (subScorer == null) {
		        // A required clause without a scorer can match nothing, so the whole query has no
		        // scorer. Any other clause without a scorer is simply dropped.
		        if (c.isRequired()) {
		        	return null;
		        }
		        shouldCont = true;
		      }

		      if (!(shouldCont)) {
		        if (c.isRequired()) {
		          required.add(subScorer);
		        }
		        else if (c.isProhibited()) {
		          prohibited.add(subScorer);
		        }
		        else {
		          optional.add(subScorer);
		        }
		      }

		    }
		}
	}
	
	@Override
	public Weight createWeight(Searcher searcher) throws IOException {
		return new BooleanRecordWeight(searcher);
	}
	
	public Object deepClone(){
		// The clauses are added before setDateSearchResults runs, so the cloned children also
		// receive the same DateSearchResults. The recordMask reference is shared with the
		// original, not copied.
		BooleanRecordQuery booleanRecordQuery = new BooleanRecordQuery();
		BooleanClause[] clauses = this.getClauses();
		if(clauses != null) {
			for(int i = 0 ; i < clauses.length ; i++) {
				Query q = clauses[i].getQuery();
				BooleanClause.Occur o = clauses[i].getOccur();
				q = (Query) q.clone();
				BooleanClause bc = new BooleanClause(q, o);
				booleanRecordQuery.add(bc);
			}
		}
		
		booleanRecordQuery.setBoost(this.getBoost());
		booleanRecordQuery.setDateSearchResults(this.getDateSearchResults());
		booleanRecordQuery.setMinimumNumberShouldMatch(this.getMinimumNumberShouldMatch());
		booleanRecordQuery.setNot(this.isNot());
		booleanRecordQuery.recordMask = this.recordMask;
		
		return booleanRecordQuery;
	}

	public int[] getColumns() {
		return null;
	}

	public RecordMask getRecordMask() {
		return null;
	}

	public boolean isNot() {
		return this.isNot;
	}

	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public DateSearchResults getDateSearchResults() {
		return this.dateSearchResults;
	}

	/**
	 * Nested BooleanRecordQuery children pass the results further down, because they run this same
	 * setter. Clauses added after this call do not receive the results.
	 */
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
		
		//Also set the dateSearchResults of all children queries
		BooleanClause[] clauses = this.getClauses();
		if(clauses != null) {
			for(int i = 0 ; i < clauses.length ; i++) {
				Query q = clauses[i].getQuery();
				if(q instanceof ZalmerioRecordQuery) {
					((ZalmerioRecordQuery) q).setDateSearchResults(dateSearchResults);
				}
			}
		}
	}
}
