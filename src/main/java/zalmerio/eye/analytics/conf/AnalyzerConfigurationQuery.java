/*
 * A mutable record of the analyzer key, the field mapping and the index of the date column.
 */
package zalmerio.eye.analytics.conf;

/**
 * Says which analyzer applies to a log and how the analyzer's fields map to the log's columns.
 */
public class AnalyzerConfigurationQuery
{
	protected String analyzerKey;
	protected AnalyzerFieldsMapping analyzerFieldsMapping;
	/**
	 * -1, which is not a valid column index, until a date column is set.
	 */
	protected int dateColumnIndex = -1;

	public String getAnalyzerKey()
	{
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey)
	{
		this.analyzerKey = analyzerKey;
	}

	public AnalyzerFieldsMapping getAnalyzerFieldsMapping()
	{
		return analyzerFieldsMapping;
	}

	public void setAnalyzerFieldsMapping(AnalyzerFieldsMapping analyzerFieldsMapping)
	{
		this.analyzerFieldsMapping = analyzerFieldsMapping;
	}

	public int getDateColumnIndex()
	{
		return dateColumnIndex;
	}

	public void setDateColumnIndex(int dateColumnIndex)
	{
		this.dateColumnIndex = dateColumnIndex;
	}
}
