/*
 * Holds one time-bucketed aggregate (start time, end time, total and frame key). It converts to
 * and from a DOM element via getConfiguration and setConfiguration, and write dumps it to a stream
 * as one delimited text line. Subclasses keep the time fields and XML attributes but override
 * write and getClassKey, and most of them emit one line per child entry. Each line's first field
 * is the class key, and the static classKeys map together with getClassStringFromKey turns that
 * key back into a class name. The nested comparator orders results by start time.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;

public class AggTimeCaseResult  {
	
	public static final String TIME_CASE_RESULT_TAG = "TimeCaseResult";
	
	public static final String TOTAL_ATT = "total";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	
	/**
	 * One shared instance is enough because the comparator keeps no state.
	 */
	public static final AggTimeCaseResultComparator aggTimeCaseComp = new AggTimeCaseResultComparator();
	
	protected long startTime;
	protected long endTime;
	protected long total;
	protected String frameKey;
	
	/**
	 * Set once per instance from the ReportsManager flag. When it is null, write encodes with the
	 * platform default charset.
	 */
	protected String encoding = ReportsManager.getInstance().USE_UTF8 == true ? "UTF-8" : null;
	
	/**
	 * Maps class key strings to fully qualified class names. It is filled only by the static block
	 * below, so any other key looks up to null.
	 */
	public static final HashMap classKeys = new HashMap();
	
	public static final String AGG_TIME_CASE_RESULT_CLASS_KEY = "1";
	
	static {
		classKeys.put(AGG_TIME_CASE_RESULT_CLASS_KEY, AggTimeCaseResult.class.getName());
		classKeys.put(AggTimeDimsResult.AGG_TIME_DIMS_RESULT_CLASS_KEY, AggTimeDimsResult.class.getName());
		classKeys.put(AggTimeKnowledgeResult.AGG_TIME_KNOWLEDGE_RESULT_CLASS_KEY, AggTimeKnowledgeResult.class.getName());
		classKeys.put(AggTimeSimilarityResult.AGG_TIME_SIMILARITY_RESULT_CLASS_KEY, AggTimeSimilarityResult.class.getName());
	}
	

    public long getEndTime() {
        return endTime;
    }


    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    public long getStartTime() {
        return startTime;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public long getTotal() {
        return total;
    }


    public void setTotal(long total) {
        this.total = total;
    }
    
    /**
     * A null element leaves every field unchanged, and a missing attribute sets its field to 0.
     * frameKey is neither read here nor written by getConfiguration, so it does not survive an XML
     * round trip.
     */
    public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
	}
	
	
	public Element getConfiguration(Document doc) {
		
		Element e = doc.createElement(TIME_CASE_RESULT_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
			
		return e;
	}

	protected String getInstanceKey() {
		return this.getClass().getName();
	}

	/**
	 * Writes ten fields joined by "*;*", with no separator after the last one. For example, class
	 * key "1", null parent, start 10, end 20, null frame key and total 5 give
	 * "1*;*-*;*10*;*20*;*-*;*5*;*-*;*-*;*<now>*;*-" followed by a newline.
	 */
	public void write(OutputStream os, String parentId) throws Exception {

		String sep = "*;*";
		
		StringBuffer sb = new StringBuffer();

		sb.append(getClassKey() + sep);
		sb.append((parentId != null ? parentId : "-") + sep);
		sb.append(getStartTime() + sep);
		sb.append(getEndTime() + sep);
		sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
		sb.append(getTotal() + sep);
		// These two placeholder columns are where the dims subclass writes its dim and context, so
		// lines from both classes have the same column count.
		sb.append(("-") + sep);
		sb.append(("-") + sep);
		
		// The wall-clock time at the moment of writing, so writing the same data twice gives
		// different lines.
		sb.append(System.currentTimeMillis() + sep);
		
		sb.append("-");
		sb.append("\n");
		
		String enc = getEncoding();
		// An unknown encoding name makes getBytes throw UnsupportedEncodingException, and the
		// declared throws Exception lets it reach the caller.
		byte[] bytes = (enc == null ? sb.toString().getBytes() : sb.toString().getBytes(enc));
		
		
		os.write(bytes);
	}
	
	public static class AggTimeCaseResultComparator implements Comparator, Serializable {

        private static final long serialVersionUID = -5190354130850473244L;

		/**
		 * Raw Comparator entry point. Passing any object that is not an AggTimeCaseResult throws
		 * ClassCastException.
		 */
		public int compare(Object o1, Object o2) {
	        return compare(((AggTimeCaseResult)o1), (AggTimeCaseResult)o2);
	    }


	    public int compare(AggTimeCaseResult result1, AggTimeCaseResult result2) {
	        
	    	// Null results sort after all non-null ones. The same reference, including two nulls,
	    	// compares as equal.
	    	if (result1 == result2) {
				return 0;
			} else if (result1 == null) {
				return 1;
			} else if (result2 == null) {
				return -1;
			}
	    	
	    	// The long difference is reduced to -1, 0 or 1. For example, start times 100 and 40
	    	// give 60, which returns 1.
	    	long diff = result1.getStartTime() - result2.getStartTime();
	    	
	    	return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	    }
	}


	public String getFrameKey() {
		return frameKey;
	}


	public void setFrameKey(String frameKey) {
		this.frameKey = frameKey;
	}


	/**
	 * Subclasses override this, and the returned value becomes the first field of every line
	 * written.
	 */
	public String getClassKey() {
		return AGG_TIME_CASE_RESULT_CLASS_KEY;
	}
	
	/**
	 * Returns null for a key that is not registered in classKeys.
	 */
	public static String getClassStringFromKey(String key) {
		return (String)classKeys.get(key);
	}


	public String getEncoding() {
		return encoding;
	}


	/**
	 * Setting null makes write use the platform default charset.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
