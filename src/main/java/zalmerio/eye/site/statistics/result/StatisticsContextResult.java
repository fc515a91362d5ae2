/*
 * Pairs a time-unit result with a context key, and tracks a last value with a repeat count that
 * can fix the mean once the same value recurs often enough. Results travel as text through
 * readFromString and getStringRepresentation. They also travel as XML, where the context key is
 * the CDATA content that getConfiguration writes and setConfiguration reads back.
 */
package zalmerio.eye.site.statistics.result;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Statistics result with context key.
 */
public class StatisticsContextResult extends StatisticsTimeUnitResult {

    public static final String STATISTICS_CONTEXT_RESULT_TAG = "StatisticsContextResult";
    
	protected String contextKey; 
	
    /** The last value of computed statistics */
    protected double lastValue;
    /** The number of times last value occoured */
    protected long lastValueWeight ;
	
    public StatisticsContextResult(){
    }
        
	/**
	 * The supplied total is stored directly as the mean.
	 */
	public StatisticsContextResult(String contextKey, double total){
		this.contextKey = contextKey; 
		this.mean = total; 
	}
	
	public StatisticsTimeUnitResult addTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func, long minLastValueWeight){
	    StatisticsTimeUnitResult contextResult = super.addTimeUnitResult(tur, func);
	    // A minLastValueWeight of -1 turns last-value tracking off; otherwise the added result's
	    // mean is compared with lastValue.
	    if(minLastValueWeight != -1){
	        if(getLastValue() == tur.getMean()){
	            lastValueWeight++;
	            if(lastValueWeight >= minLastValueWeight){
	                // With minLastValueWeight 3 and lastValueWeight 1, two more additions whose
	                // mean equals lastValue raise the count to 3, and the mean is set to
	                // lastValue.
	                setMean(lastValue);
	            }
	        }
	        else{
	            // A differing mean restarts the count at 1; lastValue itself is not changed here.
	            lastValueWeight = 1;
	        }
	    }
	    return contextResult;
	}
	
	public String getContextKey() {
		return contextKey;
	}

	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}    
	
    public void setConfiguration(Element elem) { 
        super.setConfiguration(elem); 
        setContextKey(XMLUtil.getElementData(elem, true));
    }

    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        if(contextKey != null) elem.appendChild(doc.createCDATASection(contextKey));
        return elem;
    }

    /** Allow extending classes to generate element with different tag name */
    public String getTagName(){
    	return STATISTICS_CONTEXT_RESULT_TAG;
    }
    
    /**
     * Gets result from string representation */
    public static HashMap readFromString(String timeFrameType, String line) {

    	// The expected form is
    	// contextKey::resultKey>mean:weight:deviation:q:lastValue:lastValueWeight, with entries
    	// joined by |. For example, c1::a>1.0:2.0:0.5:0.1:1.0:3 yields one entry under a. A line
    	// without :: gives null.
    	if(line == null) return null;
    	int ind = line.indexOf("::");
    	if(ind == -1 || ind == line.length()-1) return null;
    	String contextKey = line.substring(0, ind);
    	line = line.substring(ind + "::".length());
        String[] values = ZalmerioUtil.split(line, "|");
        HashMap map = new HashMap();
    	for(int i=0; i<values.length; i++){
    		StatisticsContextResult r = new StatisticsContextResult();
	        ind = values[i].indexOf(">");
	        // A single entry without > makes the whole call return null, discarding entries
	        // already parsed.
	        if(ind == -1 || ind == line.length()-1) return null;
	        String key = values[i].substring(0,ind);
	        String result = values[i].substring(ind+1);
	        String[] varr = result.split(":");
	        // Entries with fewer than four fields, or with NA as mean, weight or deviation, are
	        // left out of the map.
	        if(varr.length < 4) continue;
	        r.setContextKey(contextKey);
	        r.setResultKey(key);
	        String t = varr[0];
	        String w = varr[1];
	        String d = varr[2];
	        String q = varr[3];
	        if(t.equals("NA") || w.equals("NA") || d.equals("NA")) continue; 
	        r.setMean(Double.parseDouble(t));
	        r.setWeight(Double.parseDouble(w));
	        r.setStandardDeviation(Double.parseDouble(d));
	        r.setQ(Double.parseDouble(q));
	        if(varr.length == 6){
    	        String lv = varr[4];
    	        String lvw = varr[5];
    	        // The last value and its weight are read only when there are exactly six fields
    	        // and the field starts with a digit, so a value such as -2.0 is left at its
    	        // default. Parse errors are logged and the entry is still kept.
    	        if(lv != null && lv.length() > 0 && Character.isDigit(lv.charAt(0))){
    	            try{
    	                r.setLastValue(Double.parseDouble(lv));
    	            }
    	            catch(Throwable t1){
    	                log.error("Failed to parse last value " + lv, t1);
    	            }
    	        }
    	        if(lvw != null && lvw.length() > 0 && Character.isDigit(lvw.charAt(0))){
    	            try{
    	                r.setLastValueWeight(Long.parseLong(lvw));
    	            }
    	            catch(Throwable t1){
    	                log.error("Failed to parse last value weight " + lvw, t1);
    	            }
    	        }
	        }
	        map.put(key, r);
    	}
    	
    	return map;
    }
    
    
    /**Gets string representation of this instance.
     * Format is mean:weight:standardDeviation:Q:lastValue:lastValueWeight*/
    public String getStringRepresentation() {
    	// Produces the text after > in readFromString's format, so the output can be parsed back.
    	return getMean() + ":" + getWeight() + ":" + getStandardDeviation() + ":" + getQ() + 
    	":" + getLastValue() + ":" + getLastValueWeight();
    }
    
    
    public double getLastValue() {
        return lastValue;
    }
    public void setLastValue(double lastValue) {
        this.lastValue = lastValue;
    }
    
    public long getLastValueWeight() {
        return lastValueWeight;
    }
    public void setLastValueWeight(long lastValueWeight) {
        this.lastValueWeight = lastValueWeight;
    }
}
