/*
 * Parses and rebuilds a date column definition made of three segments separated by unquoted ';': a
 * date format, an optional output format and an optional time zone ID. setData splits that text,
 * evens out millisecond runs, and derives the number of year digits and whether a day or month
 * field is present. createDataPattern writes the same three segments back. getMaskColumn,
 * getDataTransformer and getZalmerioFormat read the stored values together with the inherited prop
 * settings, so parsed values only take effect once setData has run.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.ZalmerioDateFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioLocaleDateFormat;
import zalmerio.eye.data.util.transformers.DateDiffTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;

public class DateZalmerioConverter extends ZalmerioConverter {
	protected String dateFormatStr;
	protected String outputFormatStr;

	protected int numYearDigits = 4;
	protected String timezoneId;
	protected String timezoneSourceId;
	protected boolean haveDayOfYear = true;
	protected boolean ignoreMS = false;
	protected Pattern msPattern = Pattern.compile("S+");
	protected String msStr;
	/**
	 * Start of the first 'S' run found by setData. -1 means none was ever found, and
	 * getZalmerioFormat uses that to pick a format class.
	 */
	protected int msStrPos = -1;
	
	public DateZalmerioConverter() {
		// With an empty format, updateYearType finds no 'y', 'd' or 'M', so this gives 0 year
		// digits and no day of year.
		this("");
	}
	
	public DateZalmerioConverter(String dateFormatStr) {
		this(dateFormatStr,null);
	}
	
	public DateZalmerioConverter(String dateFormatStr, String outputFormatStr) {
		this.dateFormatStr = dateFormatStr; 
		this.outputFormatStr = outputFormatStr;
		updateYearType();
		setColumnName("Date");
	}
	
	@Override
	public String getPattern() {
		return "{"+column_index+",date,"+dateFormatStr+"}";
	}

	@Override
	protected String createDataPattern() {
		StringBuffer result = new StringBuffer(super.createDataPattern());
		
		if (result.length() > 0 ) {
			result.append(",");
		}
		result.append(dateFormatStr);
		boolean hasTimeZone = timezoneId != null && timezoneId.trim().length() > 0;
		if (outputFormatStr != null && outputFormatStr.length() > 0) {
			result.append(";").append(outputFormatStr);
		} else if (hasTimeZone) {
			result.append(";");
		}
		if (hasTimeZone) {
			result.append(";").append(timezoneId);
		}
		
		return result.toString();
	}

	@Override
	public void setData(String data) {
		if (data != null && data.length() > 0) {
			
			setDataPattern(data);
			data = updateBasicData(data);
			// This runs on the whole data before it is split, so it finds the first run of 'S' in
			// either format. If nothing matches, msStrPos keeps its earlier value, and
			// getZalmerioFormat reads that value.
			Matcher m = msPattern.matcher(data);
			if (m.find()) {
				msStr = m.group();
				msStrPos = m.start();  
			}
			
			// skip quoted ';' separators
			int index = data.indexOf(";");
			while(index > 0 && data.charAt(index-1) == '\'') {
				index = data.indexOf(";",index+1);
			}
			
			// A ';' at position 0 is not taken as a separator, so such data becomes the whole date
			// format.
			if (index > 0) {
				dateFormatStr = data.substring(0,index);
				outputFormatStr = data.substring(index+1,data.length());
				if (outputFormatStr == null || outputFormatStr.trim().length() == 0) {
					outputFormatStr = null;
				} else {
					// In this second split a ';' at position 0 does count, which is how the empty
					// output segment written by createDataPattern is recognized.
					index = outputFormatStr.indexOf(";");
					while(index > 0 && outputFormatStr.charAt(index-1) == '\'') {
						index = outputFormatStr.indexOf(";",index+1);
					}
					
					if (index >= 0) {
						timezoneId = outputFormatStr.substring(index+1,outputFormatStr.length());
						outputFormatStr = outputFormatStr.substring(0,index);
						if (timezoneId == null || timezoneId.trim().length() == 0) {
							timezoneId = null;
						}
						if (outputFormatStr == null || outputFormatStr.trim().length() == 0) {
							outputFormatStr = null;
						}
					}
				}
				
			} else {
				dateFormatStr = data;
				outputFormatStr = null;
			}
			// normalize milliseconds to three digits
			Matcher msMatcher =  null;
			if (outputFormatStr != null) {
				msMatcher = msPattern.matcher(outputFormatStr);
				// Only the first 'S' run is measured. If it is not three letters long, every run
				// is replaced by SSS.
				if (msMatcher.find()) {
					String ms = msMatcher.group();
					if (ms != null && ms.length() != 3) {
						outputFormatStr = outputFormatStr.replaceAll(msPattern.pattern(),"SSS");
					} 
				}
			} else {
				// With no output format, a run of other length creates one from the input format:
				// HH:mm:ss.S stays the date format and gets output HH:mm:ss.SSS.
				msMatcher = msPattern.matcher(dateFormatStr);
				if (msMatcher.find()) {
					String ms = msMatcher.group();
					if (ms != null && ms.length() != 3) {
						outputFormatStr = dateFormatStr.replaceAll(msPattern.pattern(),"SSS");
					} 
				}
			}
			
		} else {
			// Null or empty data is rejected, leaving all fields as they were.
			throw new IllegalArgumentException("date must have a date format pattern!");
		}
		updateYearType();
		
		// Only the exact text true sets the flag; a missing value or any other value clears it.
		setIgnoreMS(prop.getProperty("ignoreMS","false").equals("true"));
	}
	
	public String getDateFormat() {
		return dateFormatStr;
	}

	public String getOutputDateFormat() {
		return outputFormatStr;
	}

	@Override
	public String getType() {
		return "date";
	}

	@Override
	public MaskColumn getMaskColumn() {
		DateMask result = new DateMask();
		// An empty or missing localeView falls back to the locale setting.
		String localeStr = prop.getProperty("localeView"); 
		if (localeStr == null || localeStr.length() == 0) {
			localeStr = prop.getProperty("locale");
		}
		// With an empty date format the default DateMask is kept. Otherwise the output format,
		// when present, decides how the column is shown.
		if (dateFormatStr != null && dateFormatStr.length() > 0) {
			if (outputFormatStr != null && outputFormatStr.length() > 0) {
				result = new DateMask(outputFormatStr, localeStr);
			} else {
				result = new DateMask(dateFormatStr, localeStr);
			}
		}
		
		if (timezoneId != null && timezoneId.length() > 0) {
			result.setTimeZoneID(timezoneId);
			result.setSourceTimeZoneID(timezoneSourceId);
		}
		
		updateColumnName(result);
		
		return result;
	}

	protected void updateYearType() {
		if (dateFormatStr != null) {
			int numDigits = 0;
			String str = "yyyy";
			// Tries yyyy, yyy, yy and y in turn and keeps the length of the first one found. For
			// example, dd/MM/yy gives 2, and a format with no y gives 0.
			while(str.length() > 0) {
				if (dateFormatStr.indexOf(str) >= 0) {
					numDigits = str.length();
					break;
				}
				str = str.substring(0,str.length() - 1); 
			}
			setNumYearDigits(numDigits);
			
			setHaveDayOfYear( dateFormatStr.indexOf("d") >= 0 || dateFormatStr.indexOf("M") >= 0 );
		}
	}
	
	@Override
	public DataPatternTransformer getDataTransformer() {
		List list = new ArrayList();
		DataPatternTransformer transformer = super.getDataTransformer();
		if (transformer != null) {
			transformer.addTransformerToList(list);
		}
		
		String prop1 = prop.getProperty("timeDiff");
		long diff = 0;
		// A timeDiff value that is not a valid long is ignored, leaving diff at 0.
		if (prop1 != null) {
			try {
				diff = Long.parseLong(prop1);
			} catch(Exception ex) {
			}
		}
		
		if (diff != 0 || isIgnoreMS()) {
			list.add(new DateDiffTransformer(getColumnIndex(),diff,isIgnoreMS()));
		}
		
		// One transformer is returned as is, several are chained in list order, and none gives
		// null.
		if (list.size() > 0) {
			if (list.size() == 1) {
				return (DataPatternTransformer)list.get(0);
			} else {
				return new MultiDataTransformer((DataPatternTransformer[])list.toArray(new DataPatternTransformer[list.size()]));
			}
		}
		
		return null;
	}
	
	protected void setNumYearDigits(int numYearDigits) {
		this.numYearDigits = numYearDigits;
	}

	public int getNumYearDigits() {
		return numYearDigits;
	}

	public void setTimeZoneID(String id) {
		this.timezoneId = id;
	}

	public String getTimeZoneID() {
		return timezoneId;
	}

	public void setTimeZoneSourceID(String id) {
		this.timezoneSourceId = id;
	}

	public String getTimeZoneSourceID() {
		return timezoneSourceId;
	}

	@Override
	public ZalmerioFormat getZalmerioFormat() {
		String property = prop.getProperty("locale");
		
		// Zone clearing is on by default when the format has Z but no z. A non-empty ignoreZ
		// setting overrides this, with only the exact text true turning it on.
		boolean clearTimeZones = dateFormatStr != null && dateFormatStr.indexOf("Z") >= 0 && dateFormatStr.indexOf("z") < 0;
		String clearTimeZonesStr = prop.getProperty("ignoreZ");
		if (clearTimeZonesStr != null && clearTimeZonesStr.length() > 0) {
			clearTimeZones = clearTimeZonesStr.equals("true");
		}
		
		// The plain formats are used only with no locale, no zone clearing, and a format not
		// ending in z unless ignoreZ is set at all, even empty. For example, yyyy-MM-dd HH:mm z
		// with no settings goes to the locale format.
		if (property == null && !clearTimeZones && (!dateFormatStr.endsWith("z") || clearTimeZonesStr != null) ) {
			if (msStrPos != -1) {
				return new ZalmerioDateFormat(getColumnIndex(),dateFormatStr);
			} else {
				return super.getZalmerioFormat();
			}
		} else {
			// The locale may be null here when only zone handling chose this branch.
			return new ZalmerioLocaleDateFormat(getColumnIndex(),dateFormatStr,property,clearTimeZones);
		}
	}

	public boolean isHaveDayOfYear() {
		return haveDayOfYear;
	}

	public void setHaveDayOfYear(boolean haveDayOfYear) {
		this.haveDayOfYear = haveDayOfYear;
	}

	public boolean isIgnoreMS() {
		return ignoreMS;
	}

	public void setIgnoreMS(boolean ignoreMS) {
		this.ignoreMS = ignoreMS;
	}

	
}
