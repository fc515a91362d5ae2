package zalmerio.eye.data.util.transformers;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

/**
 * Fills in the date part of a value that carries only a time of day, taking year and day of year
 * from a reference date.
 */
public class NoDateDataTransformer extends DataPatternTransformer
{
	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String USE_HEADER_ATT = "useHeader";
	public static final String REF_DATE_INDEX_ATT = "refDateIndex";
	
	protected int dateIndex = -1;
	protected boolean useHeader = false;
	protected int refDateIndex = -1;
	protected Calendar dateCal = Calendar.getInstance();
	protected Calendar timeCal = Calendar.getInstance();


	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setDateIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
		setUseHeader(XMLUtil.getAttribute(elem, USE_HEADER_ATT,false));
		setRefDateIndex(XMLUtil.getAttribute(elem, REF_DATE_INDEX_ATT,-1));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		elem.setAttribute(USE_HEADER_ATT, String.valueOf(isUseHeader()));
		elem.setAttribute(REF_DATE_INDEX_ATT, String.valueOf(getRefDateIndex()));
		return elem;
	}

	/**
	 * With useHeader, the reference is the header date, or the header data at refDateIndex when
	 * that is not -1. Otherwise it is the data's own refDateIndex field when non-negative,
	 * otherwise there is none. Only a header supplies the direction; every other case counts
	 * forward.
	 */
	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header) {
		Date refDate = null;
		boolean forward = true;
		if (useHeader) {
			//use the header date as reference, or the header data at refDateIndex if it is set
			if (header != null) {
				if (refDateIndex == -1) {
					refDate = header.getDataSourceDate();
					forward = header.isDateForward();
				} else {
					Object[] headerData = header.getHeaderData();
					if (headerData != null) {
						refDate = (Date)headerData[refDateIndex];
						forward = header.isDateForward();
					}
				}
			}
		} else if (refDateIndex >= 0) {
			//use refDateIndex as reference date
			refDate = (Date)data[refDateIndex];			
		}			
		
		data[dateIndex] = updateDate((Date)data[dateIndex],refDate,forward);
		return data;
	}
	
	public Object[] transformDataPattern(Object[] data) {
		return transformDataPattern(data,null);
	}
		
	/**
	 * Reuses Calendar fields, so an instance must not serve concurrent calls.
	 */
	public Date updateDate(Date timeDate, Date refDate, boolean forward)
	{	
		timeCal.setTime(timeDate);
		// With no reference, dateCal keeps the last reference given, or the instance's creation
		// time if none was ever set.
		if (refDate != null) {
			dateCal.setTime(refDate);
		}
		// Time of day stays from timeDate, while year and day of year come from the reference.
		timeCal.set(Calendar.YEAR,dateCal.get(Calendar.YEAR));
		timeCal.set(Calendar.DAY_OF_YEAR,dateCal.get(Calendar.DAY_OF_YEAR));
		
		if (refDate != null) {
			// Example: a reference at 23:50 on day 100 and a time of 00:10 give day 100 at 00:10.
			// That is earlier than the reference, so the result moves to day 101.
			if (forward) {
				//check if result date is before orignal date
				if (timeCal.getTimeInMillis() < dateCal.getTimeInMillis()) {
					//this time is less than reference date
					//this indicate that it crossed the new year date
					//increase date by one day
					timeCal.roll(Calendar.DAY_OF_YEAR, 1);
					// roll does not carry into the year, so a wrap to day 1 also rolls the year.
					if (timeCal.get(Calendar.DAY_OF_YEAR) == 1) {
						timeCal.roll(Calendar.YEAR, 1);
					}
				}
			} else {
				//check if result date is after orignal date
				if (timeCal.getTimeInMillis() > dateCal.getTimeInMillis()) {
					//this time is greater than reference date
					//this indicate that it crossed the day boundary backwards
					//decrease date by one day
					int dayOfYear = timeCal.get(Calendar.DAY_OF_YEAR) - 1;
					// dayOfYear is read before the roll. A value of 0 means the time was on day 1
					// and the roll wrapped to the last day, so the year goes back too.
					timeCal.roll(Calendar.DAY_OF_YEAR, -1);
					if (dayOfYear <= 0) {
						timeCal.roll(Calendar.YEAR, -1);
					}
				}				
			}
		} else {
			//check if result date is after orignal date
			if (timeCal.getTimeInMillis() > dateCal.getTimeInMillis()) {
				//this time is greater than reference date
				//this indicate that it crossed the day boundary backwards
				//decrease date by one day
				int dayOfYear = timeCal.get(Calendar.DAY_OF_YEAR) - 1;
				timeCal.roll(Calendar.DAY_OF_YEAR, -1);
				if (dayOfYear <= 0) {
					timeCal.roll(Calendar.YEAR, -1);
				}
			}
		}
		
		return timeCal.getTime();
	}
	
	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	public int getRefDateIndex() {
		return refDateIndex;
	}

	public void setRefDateIndex(int refDateIndex) {
		this.refDateIndex = refDateIndex;
	}

	public boolean isUseHeader() {
		return useHeader;
	}

	public void setUseHeader(boolean useHeader) {
		this.useHeader = useHeader;
	}
}
