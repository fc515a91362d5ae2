/*
 * Fills in the year of a date column whose format has no year. With a log header, the year comes
 * from the header's data source date. Without one, a date at or before a cut-off derived from the
 * current time gets the current year, and a later date gets the year before. updateInfo sets the
 * cut-off and that year, and must run once the format is known, as both the two-argument
 * constructor and setConfiguration do.
 */
package zalmerio.eye.data.util.transformers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;

public class NoYearDataTransformer extends DataPatternTransformer
{		
	private static final Logger log = Logger.getLogger(NoYearDataTransformer.class);
	protected static final long YEAR = 365l*24l*60l*60l*1000l;	
	protected static final long DAY = 24l*60l*60l*1000l;
	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String DATE_FORMAT_ATT = "dateFormat";

	protected int dateIndex;
	protected String format;
	
	/**
	 * Cut-off in milliseconds that parsed column values are compared against; it stays 0 until
	 * updateInfo succeeds.
	 */
	long time = 0;
	int currYear = 0;
	protected Calendar cal = Calendar.getInstance();
	protected Calendar timeCal = Calendar.getInstance();

	public NoYearDataTransformer() {
		super();
	}
	
	public NoYearDataTransformer(int dateIndex, String dateFormat) {
		setDateIndex(dateIndex);
		setDateFormat(dateFormat);
		updateInfo();
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String value = elem.getAttribute(DATE_INDEX_ATT);
		if (value != null && value.length() > 0) {
			setDateIndex(Integer.parseInt(value));
		}
		value = elem.getAttribute(DATE_FORMAT_ATT);
		if (value != null && value.length() > 0) {
			setDateFormat(value);
		}
		updateInfo();
	}

	
	protected void updateInfo() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date now = new Date();
			String str = sdf.format(now);
			Date past = sdf.parse(str);
			// Formatting now and parsing it back drops whatever the pattern lacks, so the cut-off
			// lands on the same default year that a yearless parse gives. The added day lets a
			// date up to 24 hours after now still count as the current year.
			time = past.getTime()+DAY;

			cal.setTime(now);
			currYear = cal.get(Calendar.YEAR);			
		} catch (Exception e) {
			log.error("Failed to initiliaze Year Helper",e);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		elem.setAttribute(DATE_FORMAT_ATT, getDateFormat());
		return elem;
	}




	public void setDateIndex(int index) {
		this.dateIndex = index;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateFormat(String format) {
		this.format = format;
	}

	public String getDateFormat() {
		return format;
	}

	

	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header)
	{
		if (header == null) {
			return transformDataPattern(data);
		}
		
		Date currDate = null;
		if (dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null) {
			currDate = (Date)data[dateIndex];
		}
		
		
		
		Date refDate = header.getDataSourceDate();
		if (currDate != null && refDate != null) {
			//set the year of the current date
			cal.setTime(currDate);
			timeCal.setTime(refDate);
			cal.set(Calendar.YEAR,timeCal.get(Calendar.YEAR));
			data[dateIndex] = cal.getTime();
		}
		return data;
	}
	
	public Object[] transformDataPattern(Object[] data)
	{
		if (dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null) {
			data[dateIndex] = updateDate((Date)data[dateIndex]);
		}
		return data;
	}
		
	
	public Date updateDate(Date realDate)
	{
		cal.setTime(realDate);
		// For example, with now in March of year Y and a month-day format, a parsed 5 March falls
		// at or before the cut-off and becomes Y, while 20 December falls after it and becomes
		// Y-1.
		int year = (realDate.getTime() <= time) ? currYear : currYear-1;
		cal.set(Calendar.YEAR,year);
		return cal.getTime();
	}
	
	

}
