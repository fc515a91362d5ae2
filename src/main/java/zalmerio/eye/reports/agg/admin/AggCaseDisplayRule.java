/*
 * Holds one limit on how many entries a case result shows and saves it as the resultsToDisplay
 * attribute of a DisplayRule element. AggCaseTask reads it from that element and copies it into
 * each new result.
 */
package zalmerio.eye.reports.agg.admin;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * How many results (top values, knowledge matches, message groups) a case result shows; -1 for
 * all.
 */
public class AggCaseDisplayRule implements Serializable
{
	public static final String DISPLAY_RULE_TAG = "DisplayRule";
	public static final String RESULTS_TO_DISPLAY_ATT = "resultsToDisplay";

	protected int resultsToDisplay = -1;

	public void setConfiguration(Element elem)
	{
		// A null element keeps the current value, while a missing attribute resets it to -1.
		if (elem != null)
			setResultsToDisplay(XMLUtil.getAttribute(elem, RESULTS_TO_DISPLAY_ATT, -1));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DISPLAY_RULE_TAG);
		elem.setAttribute(RESULTS_TO_DISPLAY_ATT, String.valueOf(getResultsToDisplay()));
		return elem;
	}

	public int getResultsToDisplay()
	{
		return resultsToDisplay;
	}

	public void setResultsToDisplay(int resultsToDisplay)
	{
		this.resultsToDisplay = resultsToDisplay;
	}
}
