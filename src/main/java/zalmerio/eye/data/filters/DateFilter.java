/*
 * Accepts a record when the Date in its configured column falls within minDate and maxDate, both
 * bounds inclusive. The bounds are either fixed through setMinDate/setMaxDate, which set timeGap
 * to -1, or relative to the current time and derived from timeGap, timeType and timeOpType.
 * updateMinTime derives relative bounds: it uses timeTocheck in LAST mode and updatePreviousDate
 * otherwise. isDateAccepted runs updateMinTime only on its first call, then clears
 * evaluateMinTime. The same state is written to and read from an XML element, turned into a search
 * term or summary text, and compared against other DateFilters.
 */
package zalmerio.eye.data.filters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Filters records by date. Depending on the timeType, the timeTocheck
 * variable is used to calculate the minTime time from the current time.
 */
public class DateFilter extends AbstractFilter {

  private static final long   serialVersionUID   = 4061815141435549942L;

  private static final String DATE_FILTER_ATT    = "DateFilter";

  private static final String DATE_MAX_ATT       = "DateMaxValue";

  private static final String DATE_MIN_ATT       = "DateMinValue";

  private static final String TIME_GAP_ATT       = "TimeGapValue";

  private static final String TIME_TYPE_ATT      = "TimeTypeValue";

  private static final String TIME_OP_TYPE_ATT   = "TimeOpType";

  private static final String FROM_GAP_ATT       = "FromGapValue";

  private static final String TIME_WINDOW_SIZE_ATT       = "TimeWindowSize";
  
  private static final String ROUND_MS					= "roundMs";
  
  public static final String  DATE_FILTER_NAME   = "DateFilter";

  public static final int     DAYS               = 0;

  public static final int     MINUTES            = 1;

  public static final int     HOURS              = 2;

  public static final int     WEEKS              = 3;

  public static final int     MONTHS             = 4;

  public static final int     LAST               = 1;

  // when this is set the max date will be based on the current time minus the
  // timeGap specified in the timeType
  public static final int     PREVIOUS           = 2;
  
  public static final int     FROM				 = 3;

  Date                        minDate            = null;

  Date                        maxDate            = null;

  protected long              timeGap            = -1;

  protected long              fromGap			 = 0;

  protected int               timeType           = -1;

  // timetoCheck will be in milliseconds
  protected long              timeTocheck        = -1;

  protected int               timeOpType         = LAST;

  protected long              timeWindowSize	 = 0;
  
  protected TimeZone          tz                 = null;

  protected boolean           evaluateMinTime    = true;

  /**
   * -1 turns rounding off; any other value is passed to DateUtil.roundDate as the rounding step.
   */
  protected long			  roundMilliseconds	 = -1;
  
  /**
   * Passed to DateUtil.roundDate as the floor flag whenever maxDate is rounded; minDate is always
   * rounded with floor true.
   */
  protected boolean			  floorMaxDate		 = true;
  
  /**
   * When false, isDateAccepted ignores maxDate, but maxDate is still computed, saved and used in
   * search terms.
   */
  protected boolean			  useMaxDate		 = true;
  
  protected static final Logger log              = Logger.getLogger(DateFilter.class);

  static Class dateFilterClass;

  public DateFilter(Indexing indexing, int index) {
    super(indexing, index);
  }

  public DateFilter() {
    
  }
  
  public String[] forMaskType() {

	  String types[] = {"date"};
	  
      return types;
  }

  public int getTimeType() {
    return timeType;
  }

  public void setTimeType(int type) {
    timeType = type;
  }

  public boolean isMonths() {
    if (timeType == MONTHS)
      return true;
    return false;
  }

  public boolean isWeeks() {
    if (timeType == WEEKS)
      return true;
    return false;
  }

  public boolean isDays() {
    if (timeType == DAYS)
      return true;
    return false;
  }

  public boolean isMinutes() {
    if (timeType == MINUTES)
      return true;
    return false;
  }

  public boolean isHours() {
    if (timeType == HOURS)
      return true;
    return false;
  }

  public void setTimeTypeMonths() {
    // Calls setTimeGap again so timeTocheck is recomputed in the new unit; the same holds for the
    // other setTimeType* methods.
    setTimeType(MONTHS);
    setTimeGap(getTimeGap());
  }

  public void setTimeTypeWeeks() {
    setTimeType(WEEKS);
    setTimeGap(getTimeGap());
  }

  public void setTimeTypeDays() {
    setTimeType(DAYS);
    setTimeGap(getTimeGap());
  }

  public void setTimeTypeHours() {
    setTimeType(HOURS);
    setTimeGap(getTimeGap());
  }

  public void setTimeTypeMinutes() {
    setTimeType(MINUTES);
    setTimeGap(getTimeGap());
  }

  public long getTimeGap() {
    return timeGap;
  }

  /**
   * given the gap and the type of time associated with it for month week etc,
   * we construct the correspondent time in milliseconds that we can use in the
   * filtering of the records
   */
  public void setTimeGap(long gap) {

    timeGap = gap;

    // In LAST mode the gap becomes a fixed span in milliseconds. Months count as 30 days. For
    // example, DAYS with gap 3 gives 3*24*60*60*1000 = 259,200,000. The multiplication is done in
    // long because timeGap is long.
    if (isLastOpType()) {
      if (isMonths()) {

        timeTocheck = timeGap * 30 * 24 * 60 * 60 * 1000;

      } else if (isWeeks()) {
        timeTocheck = timeGap * 7 * 24 * 60 * 60 * 1000;

      } else if (isDays()) {
        timeTocheck = timeGap * 24 * 60 * 60 * 1000;

      } else if (isHours()) {
        timeTocheck = timeGap * 60 * 60 * 1000;

      } else {// minutes
        // Any timeType that is not one of the four units above, including -1, falls through to
        // minutes.
        timeTocheck = timeGap * 60 * 1000;
      }
    } else
      // previous or from
      isPreviousOpType();
  }

  public void updateMinTime() {

	  // With fixed dates (timeGap -1) the bounds are left as they are, but the rounding below
	  // still applies to them.
	  if (timeGap != -1) {
		  	if (isLastOpType()) {
		  		
		  		long time = System.currentTimeMillis(); 
		  		// LAST gives a window that ends now; for example, with 3 days the bounds run from
		  		// now minus 259,200,000 ms to now.
		  		time -= timeTocheck;
		  		minDate =  new Date( time );
		  		maxDate = new Date( time + timeTocheck);
		  		
		  	} else
		        updatePreviousDate();

		    // A lower bound before the epoch or after the present is reset to 0, which leaves the
		    // start unbounded in practice.
		    if (minDate != null &&
		        (minDate.getTime() < 0 || minDate.getTime() > System.currentTimeMillis()))
		      minDate.setTime(0);
	  }
	  
	  if (roundMilliseconds != -1) {
		  roundDate(minDate);
		  roundDate(maxDate, floorMaxDate);
	  }
  }

  protected void updatePreviousDate() {

    // Works from the current time truncated to the minute, in tz when the FilterManager gave one.
    // maxDate ends up one millisecond before the start of the current period, and minDate is that
    // start moved back by timeGap units.
    int amount = (int) timeGap;
    Calendar cal = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    maxDate = cal.getTime();

    switch (timeType) {
      case DAYS: {
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        maxDate = cal.getTime();
        // roll changes only DAY_OF_YEAR and keeps the year. When the day number minus the amount
        // is not positive, the year is also rolled back. For example, on January 3 with amount 5,
        // 3-5 = -2, so the year is decremented.
        int dayOfMonth = cal.get(Calendar.DAY_OF_YEAR) - amount;
        cal.roll(Calendar.DAY_OF_YEAR, -amount);
        if (dayOfMonth <= 0)
          cal.roll(Calendar.YEAR, -1);
        break;
      }

      case MINUTES: {
        // No unit truncation here: at 14:37:20 with amount 10, max is 14:37:00 and min is
        // 14:27:00.
        cal.setTimeInMillis(maxDate.getTime() - amount * 60000L);
        break;
      }

      case HOURS: {
        cal.set(Calendar.MINUTE, 0);
        maxDate = cal.getTime();
        // Truncated to the hour: at 14:37 with amount 2, max is 14:00 and min is 12:00.
        cal.setTimeInMillis(maxDate.getTime() - amount * 3600000L);
        break;
      }

      case WEEKS: {
        // Weeks count back from midnight of the current day, not from the start of the week.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        maxDate = cal.getTime();
        int weekOfMonth = cal.get(Calendar.WEEK_OF_YEAR) - amount;
        cal.roll(Calendar.WEEK_OF_YEAR, -amount);

        if (weekOfMonth <= 0)
          cal.roll(Calendar.YEAR, -1);

        break;
      }

      case MONTHS: {

        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Months count back from midnight on the first of the current month. The MONTH field is
        // 0-based, so the year is rolled back only when the result is negative.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        maxDate = cal.getTime();
        int monthOfYear = cal.get(Calendar.MONTH) - amount;
        cal.roll(Calendar.MONTH, -amount);

        if (monthOfYear < 0)
          cal.roll(Calendar.YEAR, -1);

        break;
      }

    }

    // The DAYS case with amount 0 leaves no upper bound, so the window starts at midnight today.
    // Every other case moves max back by 1 ms so that the current period start is excluded, e.g.
    // 13:59:59.999.
    if (isDays() && amount == 0)
      maxDate = null;
    else
      maxDate.setTime(maxDate.getTime() - 1);
    minDate = cal.getTime();
    // fromGap shifts only the start. In FROM mode the end is then start plus timeWindowSize. For
    // example, DAYS, gap 1, fromGap 28,800,000 and a window of 3,600,000 give 08:00 to 09:00 on
    // the previous day.
    if (fromGap != 0) {
    	minDate.setTime(minDate.getTime() + fromGap);
    }
    if (isFromOpType()) 
    	maxDate = new Date(minDate.getTime() + timeWindowSize);
  }

  public boolean isRecordAccepted(Record rec) {

    Date value = getDateFromRecord(rec);
    if (value == null)
      return false;
    
    return isDateAccepted(value);
  }

    

  public boolean isDateAccepted(Date value) {

    if (value == null)
      return false;

    // Relative bounds are frozen at the first evaluation. Call setEvaluateMinTime(true) to make
    // the next check recompute them from the current time.
    if (evaluateMinTime) {
      updateMinTime();
      evaluateMinTime = false;
    }

    boolean status = true;

    // compareTo rejects only strictly earlier or strictly later values, so a value equal to either
    // bound is accepted.
    if (minDate != null && minDate.compareTo(value) > 0) {
      status = false;
    }
    if (maxDate != null && useMaxDate && maxDate.compareTo(value) < 0) {
      status = false;
    }
    return status;
  }

  /**
   * Returns the Date value of the record using this filter column
   */
  public Date getDateFromRecord(Record rec) {

    if (rec == null)
      return null;

    Object allFields[] = rec.getAllFields();
    // The column is mapped to a field position through indexing. Positions out of range, records
    // of special type 2 or 4, and non-Date fields all give null, and isRecordAccepted then rejects
    // the record.
    int index = indexing.getRecordIndex(rec, colInd);

    if (index == -1 || allFields == null || index >= allFields.length || rec.isSpecialType(2) || rec.isSpecialType(4))
      return null;

    Date value = null;

    if (allFields[index] instanceof Date) {
      value = (Date) allFields[index];
      
      // Only relative filters pass the value through DateUtil.addTimeZone with the default zone
      // before comparing; fixed filters compare the stored value directly.
      if (timeGap != -1) {
        Calendar cal = DateUtil.addTimeZone(value, TimeZone.getDefault());
        value = cal.getTime();
      }

      return value;
    }
    
    return null;

  }

  /**
   * Only the bounds are cleared. timeGap and the other settings stay, so a relative filter
   * recomputes bounds on its next updateMinTime.
   */
  public void clearFilter() {

    minDate = null;
    maxDate = null;
  }

  public void setMinDate(Date _minDate) {
	// Switches to fixed mode so that updateMinTime keeps this bound and getConfiguration saves it.
	// The bound is floored when rounding is on.
	timeGap = -1;
    minDate = _minDate;
    
    roundDate(minDate);
  }

  public void setMaxDate(Date _maxDate) {
	  
	  setMaxDate(_maxDate, true);  
	
  }
  
  public void setMaxDate(Date _maxDate, boolean roundDate) {
	
    timeGap = -1;
    maxDate = _maxDate;    
    
    if (roundDate)
    	roundDate(maxDate, floorMaxDate);
  }

  public Date getMinDate() {
    return minDate;
  }

  public Date getMaxDate() {
    return maxDate;
  }

 

  public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {

    this.setIndexing(indexing);

    int index = Integer.parseInt(elem.getAttribute("colIndex"));
    this.setColIndex(index);

    // The FilterManager's time zone is used later by updatePreviousDate.
    tz = _fman.getTimeZone();
    
    roundMilliseconds = XMLUtil.getAttribute(elem, ROUND_MS, -1L);
    
    String max = elem.getAttribute(DATE_MAX_ATT);
    String min = elem.getAttribute(DATE_MIN_ATT);
    String type = elem.getAttribute(TIME_TYPE_ATT);
    String gap = elem.getAttribute(TIME_GAP_ATT);

    // The type is applied before the gap so that setTimeGap computes timeTocheck in the right
    // unit. Unparsable values are skipped silently, and a missing DOM attribute reads as an empty
    // string.
    if (type != null && type.length() > 0) {

      try {
        int typei = Integer.parseInt(type);
        setTimeType(typei);
      } catch (Exception n) {
      }
    }

    if (gap != null && gap.length() > 0) {

      try {
        // Parsed as int, so a gap outside the int range is ignored rather than loaded.
        long gapl = Integer.parseInt(gap);
        setTimeGap(gapl);
      } catch (Exception n) {
      }
    }

    // Min and max are applied after the gap and reset timeGap to -1, so an element that holds both
    // ends up as a fixed-date filter.
    if (min != null && min.length() > 0) {

      try {
        long time = Long.parseLong(min);
        setMinDate(new Date(time));
      } catch (Exception n) {
      }
    }

    if (max != null && max.length() > 0) {

      try {
        long time = Long.parseLong(max);
        setMaxDate(new Date(time));
      } catch (Exception n) {
      }
    }

    String timeOpStr = elem.getAttribute(TIME_OP_TYPE_ATT);

    if (timeOpStr != null && timeOpStr.length() > 0) {

      try {
        // The op type is set after setTimeGap has already run, so timeTocheck at load time
        // reflects the op type current before this line.
        timeOpType = Integer.parseInt(timeOpStr);
      } catch (Exception n) {
      }
    }
    
    setFromGap(XMLUtil.getAttribute(elem, FROM_GAP_ATT, 0L));
	setTimeWindowSize( XMLUtil.getAttribute(elem, TIME_WINDOW_SIZE_ATT, 0L));
  }

  public Element getConfiguration(Document doc) {

    Element e = doc.createElement("Filter");
    e.setAttribute("colIndex", String.valueOf(getColIndex()));
    e.setAttribute("class", DATE_FILTER_ATT);

    // Fixed bounds are saved only for fixed filters; relative filters save only their parameters
    // and recompute bounds when loaded.
    if (timeGap == -1) {

      if (minDate != null)
        e.setAttribute(DATE_MIN_ATT, "" + minDate.getTime());

      if (maxDate != null)
        e.setAttribute(DATE_MAX_ATT, "" + maxDate.getTime());
    }

    // even if it's -1, save it
    e.setAttribute(TIME_GAP_ATT, String.valueOf(getTimeGap()));
    e.setAttribute(TIME_TYPE_ATT, String.valueOf(getTimeType()));
    e.setAttribute(TIME_OP_TYPE_ATT, String.valueOf(timeOpType));
    e.setAttribute(FROM_GAP_ATT, String.valueOf(getFromGap()));
    e.setAttribute(TIME_WINDOW_SIZE_ATT, String.valueOf(getTimeWindowSize()));
    e.setAttribute(ROUND_MS, String.valueOf(getRoundMilliseconds()));
    
    return e;
  }

  public String getName() {
    return DATE_FILTER_NAME;
  }

  public int getTimeOpType() {
    return timeOpType;
  }

  public void setTimeOpType(int timeOpType) {
    this.timeOpType = timeOpType;
  }

  public boolean isLastOpType() {
    if (timeOpType == LAST)
      return true;
    return false;
  }

  public boolean isPreviousOpType() {
    if (timeOpType == PREVIOUS)
      return true;
    return false;
  }

  /**
   * @return the fromGap
   */
  public long getFromGap() {
	return fromGap;
  }

  public boolean isFromOpType() {
	    if (timeOpType == FROM)
	      return true;
	    return false;
  }
  
  /**
   * @param fromGap the fromGap to set
   */
  public void setFromGap(long fromGap) {
	this.fromGap = fromGap;
  }

  /**
   * @return the timeWindowSize
   */
  public long getTimeWindowSize() {
	return timeWindowSize;
  }

  /**
   * @param timeWindowSize the timeWindowSize to set
   */
  public void setTimeWindowSize(long timeWindowSize) {
	this.timeWindowSize = timeWindowSize;
  }
  
  public boolean evaluateMinTime() {
    return evaluateMinTime;
  }

  public void setEvaluateMinTime(boolean evaluateMinTime) {
    this.evaluateMinTime = evaluateMinTime;
  }

  public String toString() {
	  StringBuffer stbf = new StringBuffer();
	  stbf.append("super " + super.toString());
	  
	  stbf.append(" getFromGap " + getFromGap());
	  stbf.append(" getFromGap " + getTimeGap());
	  stbf.append(" getTimeOpType " + getTimeOpType());
	  stbf.append(" getTimeType " + getTimeType());
	  stbf.append(" getTimeWindowSize " + getTimeWindowSize());
	  stbf.append(" getMaxDate " + getMaxDate());
	  stbf.append(" getMinDate " + getMinDate());
	  
	  return stbf.toString();
  }
  
  public SearchTerm getFilterEntriesAsSearchTerm() {
	SearchTerm result = null;
	try {
		IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		// Both bounds must be present and format to non-empty strings, otherwise null is returned.
		// Equal strings produce a single value; different strings produce a "[start TO end]"
		// range. Any failure is logged and yields null.
		String startDate = minDate != null ? adapter.transformToDateString(minDate.getTime()) : null;
		String endDate = maxDate != null ? adapter.transformToDateString(maxDate.getTime()) : null;
			
		boolean hasStartDate = startDate != null && startDate.length() > 0;
		boolean hasEndDate = endDate != null && endDate.length() > 0;
		if (!hasStartDate || !hasEndDate)
			return null;
	
		int op = -1;
		String str = null;
		if (hasStartDate && hasEndDate) {
			if (startDate.equals(endDate)) {
				op = 13;
				str = startDate;
			} else {
				op = 12;
				str = "[" + startDate + " TO " + endDate + "]";
			}
		} else if (hasStartDate) {
			op = 13;
			str = startDate;
		} else {
			op = 13;
			str = endDate;
		}
			
			
		result = createSearchTerm(str, 1, op, 3);
	} catch (Throwable t) {
		log.error("Failed to get search term for filter " + this, t);
	}
		
	return result;
  }
  
public boolean equals(Object obj) {
	
	if (obj == null || !(obj instanceof DateFilter))
		return false;
	
	// Equality needs the superclass check to pass and matching dates from compareByDateValues.
	if (super.equals(obj)) {
		DateFilter df = (DateFilter)obj;
		return compareByDateValues(df);
	}
	
	return false;
}

public int hashCode() {
	
	// The hash is based on toString, which includes the current min and max dates.
	String str = toString();
	if (str != null)
		return str.hashCode();
	
	return -1;
}
	/**
	 * <p/>
	 * Also compares (in case it makes sense) the min and max dates associated
	 * with the filters
	 * 
	 * @param f
	 * @return true is the column and data attribute dafaults match
	 */
public boolean matchByColumnAttributes(RecordMask recMask, 
				Filter f, RecordMask fRecMask) {
		
			if (f == null || !(f instanceof DateFilter))
				return false;
			
			if (super.matchByColumnAttributes(recMask, f, fRecMask)) {
				DateFilter df = (DateFilter)f;
				
				return compareByDateValues(df);
			}
			
			return false;		
	}

private boolean compareByDateValues(DateFilter df) {
	
		// Only the other filter's bounds are refreshed here; this filter's dates are compared as
		// they are currently stored. A filter with no bounds at all never matches, not even an
		// identical one.
		df.updateMinTime();
		
		
		Date min = df.minDate;
		Date max = df.maxDate;
		
		//if either has no min and no max configured they don't match
		if ((minDate == null && maxDate == null) || (min == null && max == null))
			return false;
		
		boolean result = true;
		// The reference check lets two null bounds pass; otherwise both bounds must be non-null
		// and equal by value.
		if (minDate != min) {
			
			//one is null so it's incompatible
			if (minDate == null || min == null)
				return false;
			
			result = minDate.equals(min);
		}
		
		if (!result)
			return false;
		
			if (maxDate != max) {
				if (maxDate == null || max == null)
					return false;
				
				return maxDate.equals(max);
			} else {
				return true;
			}
	
}

protected void roundDate(Date date) {
	
	roundDate(date, true);
}

protected void roundDate(Date date, boolean floor) {
	
	DateUtil.roundDate(date, roundMilliseconds, floor);
}

  public static long getTimeWindowSize(DateFilter df) {
	  
	  if (df == null )
		  return -1;
	  
	  long tSize = -1;
	  //make a copy since we change the date values
	  df = (DateFilter) df.clone();
	 
	  //update the date values to get the actual ones
	  //in case they use relative values
	  df.updateMinTime();
	  
	  Date min = df.getMinDate();
	  Date max = df.getMaxDate();
	
	  
	  if (min != null && max != null) {
		  tSize = max.getTime() - min.getTime();
	  }
	  
	  return tSize;
  }
 	
  public String getSummary(boolean addMinMaxData) {

    StringBuffer sb = new StringBuffer();

    // Builds text such as "From the last 3 days". In FROM mode the gap number is left out and the
    // text reads "From days ago at ...".
    if (getTimeGap() != -1) {

      if (isLastOpType()) {
        sb.append("From the last " + getTimeGap() + " ");
      } else
        if (isPreviousOpType()) {
          sb.append("From the previous " + getTimeGap() + " ");
        } else
            if (isFromOpType()) {
              sb.append("From ");
            } 

      if (sb.length() > 0) {

        if (isMinutes()) {
          sb.append("minutes");
        } else
          if (isHours()) {
            sb.append("hours");
          } else
            if (isDays()) {
              sb.append("days");
            } else
              if (isWeeks()) {
                sb.append("weeks");
              } else
                if (isMonths()) {
                  sb.append("months");
                }
      }
      
      if (isFromOpType()) {
	      sb.append(" ago at ");
	      Date at = new Date(getFromGap());
	      SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm:ss");
	      // fromGap is formatted in GMT, so it reads as an offset since midnight: 28,800,000 shows
	      // as 08:00:00.
	      simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	      String fromLastDaysAt = simpleFormat.format(at);
	      sb.append(fromLastDaysAt);
	      
	      long windowSize = 0;
	      if (getTimeWindowSize() > 0) {
	    	  
	    	  // The window is shown in whole days when it divides evenly by 86,400,000. Otherwise
	    	  // it is shown in whole hours, truncated, so 5,400,000 shows as "1 hours".
	    	  if (getTimeWindowSize() % (24*60*60*1000L) == 0) {
	    		  windowSize = getTimeWindowSize() / (24*60*60*1000);
	    		  sb.append(" for " + windowSize + " days");
	    	  } else {
	    		  windowSize = getTimeWindowSize() / (60*60*1000);
	    		  sb.append(" for " + windowSize + " hours");
	    	  }
	      }
      }
    }
    
    StringBuffer minMaxSb = new StringBuffer();
    
    // Concrete bounds come from a refreshed clone, so this filter's evaluation state is not
    // changed. They are appended in parentheses after the relative text, or stand alone when there
    // is no relative text.
    if (sb.length() == 0 || addMinMaxData) {
    
	    DateFilter df = (DateFilter) clone();
	    // update the date values in case we're using relative values
	    df.updateMinTime();
	    
	    Date min = df.getMinDate();
	    Date max = df.getMaxDate();
	    
	    SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.dateFormatMS);
	    
	    if (min != null) {
	    
	    	minMaxSb.append( sdf.format( min ) );
	    }
	    	
	    if (max !=	 null) {
	    
	    	if (minMaxSb.length() > 0)
	    		minMaxSb.append(" - ");
	    
	    	minMaxSb.append( sdf.format(max) );
	    }
    }
    
    if (sb.length() > 0 && addMinMaxData) {
    	
    	sb.append( " (" + minMaxSb + ")");
    } else {
    	
    	//if the sb has length > 0 and we are not supposed to add the min/max
    	//it will return just that
    	sb.append(minMaxSb);
    }

    return sb.toString();
  }

public long getRoundMilliseconds() {
	return roundMilliseconds;
}

public void setRoundMilliseconds(long roundMilliseconds) {
	this.roundMilliseconds = roundMilliseconds;
}

public boolean isFloorMaxDate() {
	return floorMaxDate;
}

public void setFloorMaxDate(boolean floorMaxDate) {
	this.floorMaxDate = floorMaxDate;
}

public boolean isUseMaxDate() {
	return useMaxDate;
}

public void setUseMaxDate(boolean useMaxDate) {
	this.useMaxDate = useMaxDate;
}
  
  
}
