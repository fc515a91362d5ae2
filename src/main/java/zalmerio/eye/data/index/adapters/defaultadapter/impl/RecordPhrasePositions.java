/*
 * Wraps one term's TermPositions for the phrase scorer. next and skipTo move it to a document, and
 * firstPosition and nextPosition then step through that document's positions, each shifted back by
 * the offset. Scorers chain instances through the next field. An "any token" instance has no
 * positions and must not be moved.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.TermPositions;

/**
 * The positions of one term of a record phrase in the current document, moved back by the term's
 * offset in the phrase so that the terms of one occurrence share a position. One made without
 * term positions stands for "any token" (a lone wildcard in the phrase): it matches everywhere and
 * is left out of the scorer's list.
 */
final class RecordPhrasePositions {

	int doc = -1;

	int position;

	int count;

	int offset;

	TermPositions tp;

	RecordPhrasePositions next;

	RecordPhrasePositions(TermPositions tp, int offset) {
		this.tp = tp;
		this.offset = offset;
	}

	/**
	 * @return positions that match any token at the offset
	 */
	static RecordPhrasePositions createAll(int offset) {
		return new RecordPhrasePositions(null, offset);
	}

	boolean isAll() {
		return tp == null;
	}

	/**
	 * Moves to the next document.
	 */
	boolean next() throws IOException {
		return moved(tp.next());
	}

	/**
	 * Moves to the first document at or after the target.
	 */
	boolean skipTo(int target) throws IOException {
		return moved(tp.skipTo(target));
	}

	/**
	 * Takes the document the positions moved to, or closes them when there is none.
	 */
	private boolean moved(boolean found) throws IOException {
		if (!found) {
			tp.close();
			// Integer.MAX_VALUE puts an exhausted term after every real document; its positions
			// are closed at that point.
			doc = Integer.MAX_VALUE;
			return false;
		}
		doc = tp.doc();
		position = 0;
		return true;
	}

	/**
	 * Reads the first position of the term in the current document.
	 */
	void firstPosition() throws IOException {
		count = tp.freq();
		nextPosition();
	}

	/**
	 * Reads the next position of the term in the current document.
	 */
	boolean nextPosition() throws IOException {
		// count goes down with each position read, and the method returns false once all freq
		// positions are used.
		if (count-- > 0) {
			// For example, a term at offset 2 found at position 7 gets 5, as does a term at offset
			// 0 found at 5, so the two line up as one occurrence.
			position = tp.nextPosition() - offset;
			return true;
		}
		return false;
	}
}
