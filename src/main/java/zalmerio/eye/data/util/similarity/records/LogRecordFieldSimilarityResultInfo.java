/*
 * Keeps a running average of language words for one column, weighted by the number of records
 * behind each part.
 */
package zalmerio.eye.data.util.similarity.records;

import java.io.Serializable;

/**
 * The similarity information of one column of the records of a bucket: the average number of
 * language (dictionary) words of the column.
 */
public class LogRecordFieldSimilarityResultInfo implements Serializable {
	private static final long serialVersionUID = 5127290113713690530L;

	protected int col;
	/**
	 * The average so far; setting it directly leaves count unchanged.
	 */
	protected double languageTokens;
	/** the number of records the average is over */
	protected int count = 1;

	public LogRecordFieldSimilarityResultInfo(int col, double languageTokens) {
		this.col = col;
		this.languageTokens = languageTokens;
	}

	public int getCol() {
		return col;
	}

	public double getLanguageTokens() {
		return languageTokens;
	}

	public void setLanguageTokens(double languageTokens) {
		this.languageTokens = languageTokens;
	}

	/**
	 * adds records to the average
	 * 
	 * @param records the number of records added
	 * @param langTokens their average number of language words
	 */
	public void update(int records, double langTokens) {
		if (records <= 0)
			return;
		// Weighted by record counts: an average of 2.0 over 1 record, then update(3, 4.0), gives
		// (2*1 + 4*3) / 4 = 3.5 over 4 records.
		languageTokens = (languageTokens * count + langTokens * records) / (count + records);
		count += records;
	}
}
