/*
 * Holds one similarity bucket with its record count and an optional source unit; only the count is
 * written to and read from XML.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

/**
 * One group of similar messages of a similarity case: the bucket and how many records fell in it.
 */
public class AggSimilarityData
{
	public final static String AGG_SIMILARITY_DATA_TAG = "AggSimilarityData";
	public final static String TOTAL_ATT = "total";

	protected SimilarityResultsBucket similarityResult;
	protected long total;
	/**
	 * Null until setSourceUnit is called; it is never written to XML.
	 */
	protected ReportRuntimeUnit sourceUnit = null;

	public AggSimilarityData()
	{
	}

	public AggSimilarityData(SimilarityResultsBucket similarityResult, long total)
	{
		this.similarityResult = similarityResult;
		this.total = total;
	}

	public SimilarityResultsBucket getSimilarityResult()
	{
		return similarityResult;
	}

	public void setSimilarityResult(SimilarityResultsBucket similarityResult)
	{
		this.similarityResult = similarityResult;
	}

	public long getTotal()
	{
		return total;
	}

	public void setTotal(long total)
	{
		this.total = total;
	}

	/**
	 * Only the total is read; the bucket is kept in the case's similarity results file.
	 */
	public void setConfiguration(Element elem)
	{
		// A null element leaves the current total unchanged.
		if (elem == null)
			return;
		// A missing total attribute reads as 0.
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
	}

	public Element getConfiguration(Document doc)
	{
		// Only the total is written, so reading the element back yields no bucket and no source
		// unit.
		Element e = doc.createElement(AGG_SIMILARITY_DATA_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		return e;
	}

	public ReportRuntimeUnit getSourceUnit()
	{
		return sourceUnit;
	}

	public void setSourceUnit(ReportRuntimeUnit sourceUnit)
	{
		this.sourceUnit = sourceUnit;
	}
}
