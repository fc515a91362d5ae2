package zalmerio.eye.data.masks;

import java.text.NumberFormat;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.NumberComparatorGreatFirst;
import zalmerio.eye.data.comparators.NumberComparatorGreatLast;

/**
 * NumberMask is to process columns of <code>number</code> type
 * 
 */
public class NumberMask extends MaskColumn
{
	private static final long serialVersionUID = 1507436994388702920L;
	public static final String NUM_MASK_TYPE = "number";
	public static final String DEF_NUM_COL_NAME = "Number";
	/**
	 * Maximum fraction digits.
	 */
	public static final String MAXIMUM_FRACTION_DIGITS_ATT = "maximumFractionDigits";

	private static Logger log = Logger.getLogger(NumberMask.class);
	/**
	 * -1 means no bound: format returns its input unchanged.
	 */
	private int maximumFractionDigits = -1;
	/**
	 * Per-mask instance using the default locale. format changes it, so calls on one mask share
	 * its state.
	 */
	NumberFormat nf = NumberFormat.getNumberInstance();

	/**
	 * Constructor of empty number mask
	 */
	public NumberMask()
	{
		super(NUM_MASK_TYPE);
		this.setName(DEF_NUM_COL_NAME);
	}

	/**
	 * A new comparator is created on every call.
	 */
	public Comparator getComparator(boolean ascend)
	{
		if(ascend)
		{
			return new NumberComparatorGreatLast();
		}
		else
		{
			return new NumberComparatorGreatFirst();
		}
	}


	/**
	 * Formats the number. The fraction digits are bound by the maximumFractionDigits attribute.
	 *
	 * @param obj The object to be formatted.
	 * @return The formatted <code>String</code>, or the object itself if no bound is set or it is not a number.
	 */
	public Object format(Object obj)
	{
		try
		{
			if (maximumFractionDigits == -1)
			{ //do nothing
				return obj;
			}
			// Null or non-numeric input lands in the catch and is returned as is. With a bound of
			// 2, "3.14159" becomes "3.14".
			Double number = new Double(obj.toString());
			nf.setMaximumFractionDigits(maximumFractionDigits);
			return nf.format(number);
		}
		catch (Exception e)
		{
			return obj;
		}
	}


	/**
	 * Sets the configuration parameters of the mask
	 * @param elem The configuration XML element.
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		String mfd = elem.getAttribute(MAXIMUM_FRACTION_DIGITS_ATT);
		if (mfd == null || mfd.length() <= 0)
		{
			// A missing attribute keeps the current bound, -1 on a new mask.
			return; //there is no maximumFractionDigits
		}
		try
		{
			maximumFractionDigits = Integer.parseInt(mfd);
		}
		catch (Exception e)
		{
			// An unparsable value is logged and the previous bound is kept.
			log.error("Failed to read maximum fraction digits " + mfd, e);
		}
	}

	/**
	 * Gets the configuration parameters of the mask
	 * @param doc The XML document object
	 * @return The configuration XML element.
	 */
	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		// Always written, even -1. Reading -1 back restores the unbounded state.
		e.setAttribute(MAXIMUM_FRACTION_DIGITS_ATT,String.valueOf(maximumFractionDigits));
		return e;
	}

	@Override
	public boolean getDefaultUseInSimilarity() {
		return false;
	}	
}
