/*
 * Scores record queries: term frequency passes through unchanged instead of Lucene's square root,
 * and a payload scores as its bytes read as an unsigned big-endian number.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * Similarity of the record queries: a record scorer's freq is the number of matched records, so
 * it is taken as is, and a payload is read as the big-endian number it holds.
 */
public class RecordSimilarity extends DefaultSimilarity {

	private static final long serialVersionUID = -6390563981425837601L;

	public float tf(float freq) {
		return freq;
	}

	/**
	 * With no payload or a non-positive length the score is a neutral 1.0. Otherwise each byte is
	 * shifted in at the bottom, stopping at the array's end: bytes 0x01 0x02 give 258. Past eight
	 * bytes only the last eight remain.
	 */
	public float scorePayload(int docId, String fieldName, int start, int end, byte[] payload, int offset, int length) {
		if (payload == null || length <= 0) {
			return 1.0f;
		}
		long value = 0;
		for (int i = offset; i < offset + length && i < payload.length; i++) {
			value = (value << 8) | (payload[i] & 0xff);
		}
		return value;
	}
}
