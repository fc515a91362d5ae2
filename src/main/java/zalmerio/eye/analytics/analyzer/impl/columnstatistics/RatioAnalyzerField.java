/*
 * Reads the ids of a ratio's two operand fields from XML attributes, on top of the base
 * AnalyzerField configuration.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import org.w3c.dom.Element;

import zalmerio.eye.analytics.conf.AnalyzerField;
import zalmerio.eye.util.XMLUtil;

/**
 * A field computed as the ratio of two other fields of the mapping (nominator / denominator),
 * named by their keys.
 */
public class RatioAnalyzerField extends AnalyzerField
{
	public static final String NOMINATOR_FIELD_ID_ATT = "nominatorFieldId";
	public static final String DENOMINATOR_FIELD_ID_ATT = "denominatorFieldId";

	protected String nominatorFieldId;
	protected String denominatorFieldId;

	public void setConfiguration(Element elem)
	{
		// Base attributes are read first; the null check that follows guards only the ratio
		// attributes.
		super.setConfiguration(elem);
		if (elem == null)
			return;
		// A missing attribute leaves the id null. For example, nominatorFieldId="errors" with
		// denominatorFieldId="requests" names the fields "errors" and "requests"; whether they
		// exist is not checked here.
		setNominatorFieldId(XMLUtil.getAttribute(elem, NOMINATOR_FIELD_ID_ATT, null));
		setDenominatorFieldId(XMLUtil.getAttribute(elem, DENOMINATOR_FIELD_ID_ATT, null));
	}

	public String getNominatorFieldId()
	{
		return nominatorFieldId;
	}

	public void setNominatorFieldId(String nominatorFieldId)
	{
		this.nominatorFieldId = nominatorFieldId;
	}

	public String getDenominatorFieldId()
	{
		return denominatorFieldId;
	}

	public void setDenominatorFieldId(String denominatorFieldId)
	{
		this.denominatorFieldId = denominatorFieldId;
	}
}
