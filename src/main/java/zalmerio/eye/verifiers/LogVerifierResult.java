/*
 * Extends the base verifier result with the matched record count and the start position key. Both
 * are written as XML attributes on top of the base configuration and read back from them.
 */
package zalmerio.eye.verifiers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The result of a LogVerifier: how many records of the log matched its filter since the position
 * the check started at (the log data reference), so that tasks (a mail with the records attached)
 * can export them from that position.
 */
public class LogVerifierResult extends VerifierResult
{
	public static final String NUMBER_OF_RECORDS_ATT = "numberOfRecords";
	public static final String LOG_DATA_REF_ATT = "logDataRef";

	/**
	 * A long, like the counter in LogVerifier.check, so very large match counts still fit.
	 */
	protected long numberOfRecords = 0;
	protected String logDataRef = null;

	public LogVerifierResult()
	{
		super();
	}

	public LogVerifierResult(int status, Verifier source)
	{
		super(status, source);
	}

	public long getNumberOfRecords()
	{
		return numberOfRecords;
	}

	public void setNumberOfRecords(long numberOfRecords)
	{
		this.numberOfRecords = numberOfRecords;
	}

	/**
	 * @return the key of the log position the check started at; null or empty for the start of the log
	 */
	public String getLogDataRef()
	{
		return logDataRef;
	}

	public void setLogDataRef(String logDataRef)
	{
		this.logDataRef = logDataRef;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing count reads as 0 and a missing position as null.
		setNumberOfRecords(XMLUtil.getAttribute(elem, NUMBER_OF_RECORDS_ATT, 0L));
		setLogDataRef(XMLUtil.getAttribute(elem, LOG_DATA_REF_ATT, null));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(NUMBER_OF_RECORDS_ATT, String.valueOf(numberOfRecords));
		// The position attribute is left out when null, and setConfiguration's null default turns
		// it back into null.
		if (logDataRef != null)
			elem.setAttribute(LOG_DATA_REF_ATT, logDataRef);
		return elem;
	}
}
