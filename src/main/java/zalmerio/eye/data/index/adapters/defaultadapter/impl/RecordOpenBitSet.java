/*
 * Sets a bit per matched document and, alongside it, gathers the token positions of each document
 * in growable int arrays keyed by document number. init turns those into the sorted arrays that
 * getDocPositions hands out. All positions must be added before init, since init rebuilds
 * docPositions from what was gathered.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.util.OpenBitSet;

/**
 * The documents a multi-term filter matched, with the token positions of the matched terms in
 * each document. RecordConstantScoreQuery maps those positions to records.
 */
public class RecordOpenBitSet extends OpenBitSet {

	private static final long serialVersionUID = -1207542836912417530L;

	/**
	 * Document number (Long) to the positions collected for it (int[] with their count in front).
	 */
	protected HashMap collectedPositions = new HashMap();

	/**
	 * Document number (Long) to its sorted positions (int[]), made by init.
	 */
	protected HashMap docPositions = new HashMap();

	public RecordOpenBitSet(long numBits) {
		super(numBits);
	}

	/**
	 * Marks the document and keeps the position of a matched term in it.
	 */
	public void addPosition(int doc, int position) {
		set(doc);
		Long key = new Long(doc);
		int[] positions = (int[]) collectedPositions.get(key);
		if (positions == null) {
			// A new array holds four positions after the count in slot 0.
			positions = new int[5];
		} else if (positions[0] + 1 >= positions.length) {
			int[] tmp = new int[positions.length * 2];
			System.arraycopy(positions, 0, tmp, 0, positions.length);
			positions = tmp;
		}
		positions[++positions[0]] = position;
		collectedPositions.put(key, positions);
	}

	/**
	 * Turns the collected positions of each document into a sorted array (several terms can match
	 * in one document, each with its own ascending positions).
	 */
	public void init() {
		HashMap result = new HashMap();
		for (Iterator it = collectedPositions.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int[] positions = (int[]) entry.getValue();
			// Slot 0 holds the count, so only slots 1 to count are copied. For example, {3, 9, 2,
			// 5, 0} gives {2, 5, 9}.
			int[] sorted = new int[positions[0]];
			System.arraycopy(positions, 1, sorted, 0, sorted.length);
			Arrays.sort(sorted);
			result.put(entry.getKey(), sorted);
		}
		docPositions = result;
	}

	/**
	 * @return the sorted positions by document number (Long), valid after init
	 */
	public HashMap getDocPositions() {
		return docPositions;
	}
}
