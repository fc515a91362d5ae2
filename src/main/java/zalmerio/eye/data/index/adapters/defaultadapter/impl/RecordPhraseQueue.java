/*
 * Keeps record phrase positions in a Lucene priority queue whose top is the entry furthest behind:
 * lowest document, then position, then offset.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import org.apache.lucene.util.PriorityQueue;

/**
 * Orders the positions of a record phrase by document, then by position, then by offset.
 */
final class RecordPhraseQueue extends PriorityQueue {

	RecordPhraseQueue(int size) {
		// The capacity is fixed here, before any entry is added.
		initialize(size);
	}

	/**
	 * Ties on document and position fall to offset; entries equal in all three are not less than
	 * each other.
	 */
	protected final boolean lessThan(Object o1, Object o2) {
		RecordPhrasePositions pp1 = (RecordPhrasePositions) o1;
		RecordPhrasePositions pp2 = (RecordPhrasePositions) o2;
		if (pp1.doc == pp2.doc) {
			if (pp1.position == pp2.position) {
				return pp1.offset < pp2.offset;
			}
			return pp1.position < pp2.position;
		}
		return pp1.doc < pp2.doc;
	}
}
