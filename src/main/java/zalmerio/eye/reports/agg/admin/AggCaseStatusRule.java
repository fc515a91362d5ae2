/*
 * Maps a case total to a status code by two thresholds, which are read from and written to a
 * StatusRule element. AggCaseTask calls getStatus with the total of its result.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Sets the status of a case result from its total: 2 (error) from the error threshold up, 1
 * (warning) from the warning threshold up, otherwise 0. A threshold below 0 is not used.
 */
public class AggCaseStatusRule implements Serializable
{
	public static final String STATUS_RULE_TAG = "StatusRule";
	public static final String WARNING_THRESHOLD_ATT = "warningThreshold";
	public static final String ERROR_THRESHOLD_ATT = "errorThreshold";

	protected long warningThreshold = -1;
	protected long errorThreshold = -1;

	public int getStatus(long total)
	{
		// The error check comes first. With warning 10 and error 5, a total of 7 gives 2. With
		// warning 5 and error 10, a total of 7 gives 1 and a total of 12 gives 2.
		if (errorThreshold >= 0 && total >= errorThreshold)
			return 2;
		if (warningThreshold >= 0 && total >= warningThreshold)
			return 1;
		return 0;
	}

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		// Each missing attribute sets its threshold to -1, which turns that level off, rather than
		// keeping the old value.
		setWarningThreshold(XMLUtil.getAttribute(elem, WARNING_THRESHOLD_ATT, -1L));
		setErrorThreshold(XMLUtil.getAttribute(elem, ERROR_THRESHOLD_ATT, -1L));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(STATUS_RULE_TAG);
		elem.setAttribute(WARNING_THRESHOLD_ATT, String.valueOf(getWarningThreshold()));
		elem.setAttribute(ERROR_THRESHOLD_ATT, String.valueOf(getErrorThreshold()));
		return elem;
	}

	public long getWarningThreshold()
	{
		return warningThreshold;
	}

	public void setWarningThreshold(long warningThreshold)
	{
		this.warningThreshold = warningThreshold;
	}

	public long getErrorThreshold()
	{
		return errorThreshold;
	}

	public void setErrorThreshold(long errorThreshold)
	{
		this.errorThreshold = errorThreshold;
	}
}
