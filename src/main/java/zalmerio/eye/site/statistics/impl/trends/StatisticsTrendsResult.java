/*
 * Holds a trend: a set of member results keyed by result key, plus gradient statistics kept as a
 * weighted running mean and a running sum of squared deviations. Members come in through addResult
 * or addToTrendsResult, and unless told otherwise each addition rebuilds the statistics by folding
 * every member, in sorted key order, into a fresh instance and copying that into this one.
 * addToTrendsResult takes a candidate only when its mean gradient has the same sign as the
 * trend's, or when the ratio between them is within the tolerance. State is read from and written
 * to XML, with members nested under a Results element and loaded without recomputing the
 * statistics.
 */
package zalmerio.eye.site.statistics.impl.trends;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Time unit result that groups member trend results by their result key
 * and keeps gradient statistics (mean gradient, its weight and standard deviation,
 * ascending/descending flags) together with the start and end day time of the trend.
 */
public class StatisticsTrendsResult  extends StatisticsTimeUnitResult {

	public static final String MEAN_GRADIENT_ATT = "meanGradient";
	public static final String MEAN_GRADIENT_WEIGHT_ATT = "meanGradientWeight";
	public static final String GRADIENT_Q_ATT = "gradientQ";
	public static final String GRADIENT_STANDARD_DEVIATION_ATT = "gradientStandardDeviation";
	public static final String GRADIENT_TOLERANCE = "gradientTolerance";
	public static final String ASCENDING_ATT = "ascending";
	public static final String DESCENDING_ATT = "descending";
	public static final String START_DAY_TIME_ATT = "startDayTime";
	public static final String END_DAY_TIME_ATT = "endDayTime";
	public static final String RESULTS_TAG = "Results";
	
	/**
	 * Maps result key to member; a later result with the same key replaces the earlier one.
	 */
	protected HashMap members = new HashMap();
	/**
	 * NaN means no gradient yet: addSingleTrendsResult then treats the prior mean as 0 and
	 * restarts Q, and getConfiguration leaves the attribute out.
	 */
	protected double meanGradient = Double.NaN;
	protected double meanGradientWeight;
	/**
	 * Weighted sum of squared deviations from the mean; the standard deviation is sqrt(gradientQ /
	 * meanGradientWeight).
	 */
	protected double gradientQ = 0;
	protected double gradientStandardDeviation = 0;
	protected boolean ascending;
	protected boolean descending;
	protected long startDayTime;
	protected long endDayTime;
	/**
	 * Stays NaN until set; addToTrendsResult fills it from its argument only while it is still
	 * NaN.
	 */
	protected double gradientCheckTolerance = Double.NaN;
	
	public void addResult(StatisticsTimeUnitResult result) {
		addResult(result, true);
	}

	/**
	 * Null is ignored. Passing false skips the full recomputation over all members, which
	 * setConfiguration relies on so that the stored statistics stay as read.
	 */
	public void addResult(StatisticsTimeUnitResult result, boolean updateStatistics) {
		if (result != null) {
			members.put(result.getResultKey(), result);
			if (updateStatistics) {
				  updateStatistics(null);
			}
		}
	}

	/**
	 * Members come back sorted by TimeFrameKeyCompartor; because the target array is
	 * StatisticsTrendsResult[], toArray throws ArrayStoreException if any member is of another
	 * type.
	 */
	public StatisticsTrendsResult[] getAllResults() {
		List keysList = new LinkedList((Collection)members.keySet());
		Collections.sort(keysList, new TimeFrameKeyCompartor());				
		
		List allResults = new LinkedList();

		for (int i = 0; i < keysList.size(); i++) {
			String key = (String) keysList.get(i);
			StatisticsTimeUnitResult r = (StatisticsTimeUnitResult)members.get(key);
			allResults.add(r);
		}
		
		return (StatisticsTrendsResult[])allResults.toArray(new StatisticsTrendsResult[allResults.size()]);		
	}
	
	/**
	 * The members are sorted again on every call; an empty map returns null before any sorting is
	 * done.
	 */
	public StatisticsTrendsResult getFirstResult() {
		if (members.isEmpty()) {
			return null; 
		}

		StatisticsTrendsResult[] allResults = getAllResults();
		if (allResults != null && allResults.length > 0) {
			return allResults[0];
		}
		
		return null;
	}

	public StatisticsTrendsResult getLastResult() {
		if (members.isEmpty()) {
			return null; 
		}
		
		StatisticsTrendsResult[] allResults = getAllResults();
		if (allResults != null && allResults.length > 0) {
			return allResults[allResults.length - 1];
		}
		
		return null;
	}
	
	public int getNumberOfResults() {
		return members.size();
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setMeanGradient(XMLUtil.getAttribute(elem, MEAN_GRADIENT_ATT, Double.NaN));
		setMeanGradientWeight(XMLUtil.getAttribute(elem, MEAN_GRADIENT_WEIGHT_ATT, 0d));
		setGradientQ(XMLUtil.getAttribute(elem, GRADIENT_Q_ATT, 0d));
		setGradientStandardDeviation(XMLUtil.getAttribute(elem, GRADIENT_STANDARD_DEVIATION_ATT, 0d));
		setGradientCheckTolerance(XMLUtil.getAttribute(elem, GRADIENT_TOLERANCE, Double.NaN));
		setAscending(XMLUtil.getAttribute(elem, ASCENDING_ATT, false));
		setDescending(XMLUtil.getAttribute(elem, DESCENDING_ATT, false));
		setStartDayTime(XMLUtil.getAttribute(elem, START_DAY_TIME_ATT, 0l));
		setEndDayTime(XMLUtil.getAttribute(elem, END_DAY_TIME_ATT, 0l));
		
		Element resultsElem = XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if (resultsElem != null) {
			// Only TimeUnitResult children that carry a classKey are instantiated, and instances
			// that are not time unit results are skipped.
			List list = XMLUtil.getChildsElementsByTagName(resultsElem, "TimeUnitResult");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
	                if (e.hasAttribute("classKey")){
	                	Object o =  Configurator.createInstance(e);
	    			    if (o != null && o instanceof StatisticsTimeUnitResult) {
	    			    	StatisticsTimeUnitResult r = (StatisticsTimeUnitResult)o;
	    			    	r.setConfiguration(e);
	    			    	addResult(r, false);
	    			    }
	                }
				}
			}
		}
	}
	    
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if(!Double.isNaN(meanGradient)){
			elem.setAttribute(MEAN_GRADIENT_ATT, String.valueOf(meanGradient));
		}
		elem.setAttribute(MEAN_GRADIENT_WEIGHT_ATT, String.valueOf(meanGradientWeight));
		elem.setAttribute(GRADIENT_STANDARD_DEVIATION_ATT, String.valueOf(gradientStandardDeviation));
		if(!Double.isNaN(gradientCheckTolerance)){
			elem.setAttribute(GRADIENT_TOLERANCE, String.valueOf(gradientCheckTolerance));
		}
		elem.setAttribute(GRADIENT_Q_ATT, String.valueOf(gradientQ));
		elem.setAttribute(ASCENDING_ATT, String.valueOf(ascending));
		elem.setAttribute(DESCENDING_ATT, String.valueOf(descending));
		elem.setAttribute(START_DAY_TIME_ATT, String.valueOf(startDayTime));
		elem.setAttribute(END_DAY_TIME_ATT, String.valueOf(endDayTime));
		
		StatisticsTimeUnitResult[] results = getAllResults();
		if (results != null && results.length > 0) {
			Element resultsElem = doc.createElement(RESULTS_TAG);
			boolean appendResultsElem = false;
			for (int i = 0; i < results.length; i++) {
				Element e = results[i].getConfiguration(doc);
				if (e != null) {
					resultsElem.appendChild(e);
					appendResultsElem = true;
				}
			}
			if(appendResultsElem)
				elem.appendChild(resultsElem);
		}
		
		return elem;
	}

	/**
	 * Adds the given result to this trend if its gradient matches the trend.
	 * 
	 * @param result
	 * @param gradientCheckTolerance
	 * @return boolean true if added
	 */
	public boolean addToTrendsResult(StatisticsTrendsResult result, double gradientCheckTolerance) {
		// The first call fixes the stored tolerance; later arguments do not replace it.
		if (Double.isNaN(this.gradientCheckTolerance)) {
			setGradientCheckTolerance(gradientCheckTolerance);
		}
		boolean added = false;
		// An empty trend accepts any candidate.
		StatisticsTimeUnitResult lastResult = getLastResult();
		if (lastResult == null) {
			added = true;
		}
		else {
			double meanG = getMeanGradient();
			// A candidate whose key already exists is merged into that member first, and the
			// merged result is what gets tested and stored in the member's place.
			StatisticsTrendsResult r = getMemberResultByKey(result.getResultKey());
			if (r != null) {
				result = (StatisticsTrendsResult)r.addTimeUnitResult(result, null);
			}
			double diff = result.getMeanGradient();
			// A trend without a mean gradient yet accepts the candidate.
			if(Double.isNaN(meanG)){
				added = true;
			}else {
				//if diff and meanG signs are equals -> added = true
				//if the percentage difference is enough, that is <= gradientCheckTolerance -> added = true  
				if (diff >= 0 && meanG >= 0) { // both 0 or both >0 
					added = true;
				}
				else if (diff <= 0 && meanG <= 0) { // both 0 or both < 0 
					added = true;
				}
				else {
					//i.e. the sign is different
					double percentDifference = Math.abs(diff / meanG) * 100;
					if(percentDifference <= gradientCheckTolerance){
						added = true;
					}
				}
			}
		}
		
		if (added) {
			// Adding triggers updateStatistics, so the trend's statistics include the new member
			// straight away.
			addResult(result);
		}
		
		return added;
	}
	
	
	/**
	 * Besides the base data, copies the direction flags and the day-time span from a trends
	 * result, overwriting them rather than merging.
	 */
	@Override
	public void updateBasicData(StatisticsTimeUnitResult result) {
		super.updateBasicData(result);
		if (result != null && result instanceof StatisticsTrendsResult) {
			StatisticsTrendsResult trendsResult = (StatisticsTrendsResult)result;
			setAscending(trendsResult.isAscending());
			setDescending(trendsResult.isDescending());
			setStartDayTime(trendsResult.getStartDayTime());
			setEndDayTime(trendsResult.getEndDayTime());		
		}
	}

	/**
	 * Copies the gradient statistics from a trends result: a NaN mean gradient or tolerance leaves
	 * the current value, while weight, Q and deviation are always overwritten.
	 */
	@Override
	protected void updateValues(StatisticsTimeUnitResult result) {
		super.updateValues(result);
		//for this timespan set the values from the member trends result 
		if (result != null && result instanceof StatisticsTrendsResult) {
			StatisticsTrendsResult trendsResult = (StatisticsTrendsResult)result;
			if (!Double.isNaN(trendsResult.getMeanGradient())) {
				setMeanGradient(trendsResult.getMeanGradient());
			}
			setMeanGradientWeight(trendsResult.getMeanGradientWeight());
			setGradientQ(trendsResult.getGradientQ());
			setGradientStandardDeviation(trendsResult.getGradientStandardDeviation());
			if (!Double.isNaN(trendsResult.getGradientCheckTolerance())) {
				setGradientCheckTolerance(trendsResult.getGradientCheckTolerance());
			}
		}
	}
	
	/**
	 * Sorts all members on each lookup, then scans them in order; returns null when no key
	 * matches.
	 */
	public StatisticsTrendsResult getMemberResultByKey(String key) {
		StatisticsTrendsResult[] allResults = getAllResults();
		if (allResults != null) {
			for (int i = 0; i < allResults.length; i++) {
				if (allResults[i].getResultKey().equals(key)) {
					return allResults[i];
				}
			}
		}
		else {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Adds single time unit result by taking into account
	 * all members of this result. 
	 * 
	 * @param tur
	 */
	@Override
	protected StatisticsTimeUnitResult addSingleTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func) {
		// The superclass merge runs first and its result is cast to this type; the trend-specific
		// merge below then works on that object.
		StatisticsTrendsResult trendsResult = (StatisticsTrendsResult) super.addSingleTimeUnitResult(tur, func);
		if (tur instanceof StatisticsTrendsResult) { 
			StatisticsTrendsResult trendsTur = (StatisticsTrendsResult)tur;
			
			// A composite argument is flattened: each of its members is passed to this method
			// again on this object.
			if(trendsTur.getNumberOfResults()!=0){//adding single result contained in another trend result, which has members itself => recursive call for getting all contained elements
				StatisticsTrendsResult[] results = trendsTur.getAllResults();
				for(int i = 0; i < results.length; i++){
					this.addSingleTimeUnitResult(results[i], func);
				}
			}else{//adding simple object
				//	find if trendsTur is member of this
				StatisticsTrendsResult memberResult = trendsResult.getMemberResultByKey(trendsTur.getResultKey());
				
				// With members present, a leaf with a new key becomes a new member, and a leaf
				// matching a key is merged into that member, which is then stored again under the
				// same key. With no members, the leaf is folded straight into the gradient
				// statistics.
				if(getNumberOfResults() > 0) {
					if (memberResult == null) {
						//i.e. this is incremental addition &&
						//we add already members for values for another week of different time data, get only this new
						trendsResult.addResult(trendsTur);
					} else { //i.e. incremental addition, but add tur to existing member of trendsResult with the same resultKey
						memberResult = (StatisticsTrendsResult) memberResult.addSingleTimeUnitResult(trendsTur, func);
						trendsResult.addResult(memberResult);
					}
				}else{ //adding one trend result to another
					trendsResult = trendsResult.addSingleTrendsResult(trendsTur, func);
				}
			}
		}
		return trendsResult;
	}
	
	/**
	 * Rebuilds the statistics from scratch by folding every member, in key order, into an empty
	 * result and copying that into this. Because the fresh result has no members, each leaf goes
	 * through addSingleTrendsResult.
	 */
	protected void updateStatistics(WeightFactorFunction func) {
		
		StatisticsTrendsResult[] results = getAllResults();

		//updating average values
		StatisticsTrendsResult result = new StatisticsTrendsResult();
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				result = (StatisticsTrendsResult)result.addSingleTimeUnitResult(results[i], func);
				// Widens the span with each member's start and end as the fold goes along.
				if (results[i].getStartDayTime() < result.getStartDayTime()) {
					result.setStartDayTime(results[i].getStartDayTime());
				}
				if (results[i].getEndDayTime() > result.getEndDayTime()) {
					result.setEndDayTime(results[i].getEndDayTime());
				}
			}
		}			
		
		if (result != null) {
			copy(result);
		}
	}
	
	protected StatisticsTrendsResult addSingleTrendsResult(StatisticsTrendsResult trendsTur, WeightFactorFunction func) {
		// Works on a clone, so this object is left unchanged.
		StatisticsTrendsResult trendsResult = (StatisticsTrendsResult)clone();//we take current this and change it into resulting object
		double w, turW;
		// func may scale the weights used in the averaging, but the stored total weight is the sum
		// of the unscaled weights.
		if(func!=null){
			w = func.getFactoredWeight(this.meanGradientWeight);
			turW = func.getFactoredWeight(trendsTur.getMeanGradientWeight());
		}else{
			w = meanGradientWeight;
			turW = trendsTur.getMeanGradientWeight();
		}
		double xi = trendsTur.getMeanGradient();
		// A NaN gradient in the argument changes only the time span.
		if (!Double.isNaN(xi)) { //if not NaN i.e. here we have data for computation - do the computation for meanGradient, etc
			double qim1 = this.getGradientQ();
			double aim1 = Double.isNaN(this.meanGradient)?(double)0:this.meanGradient;
			// Weighted update: a = (a_prev*w + x*turW)/(w+turW) and Q = Q_prev +
			// w*(x-a_prev)^2/(w+turW). Mean 2 with weight 1 plus x = 4 with weight 1 gives mean 3,
			// Q = 1*4/2 = 2 and sd = sqrt(2/2) = 1. With zero weight on this side the new mean is
			// just x; if both weights are zero the division gives NaN.
			double qi = Double.isNaN(this.meanGradient)?(double)0:(qim1 + w * Math.pow(xi - aim1, 2) / (w + turW));
			double ai = (aim1 * w + xi * turW) / (w + turW);
			double i = this.meanGradientWeight + trendsTur.getMeanGradientWeight();
				
			trendsResult.setMeanGradient(ai);
			trendsResult.setGradientQ(qi);
			trendsResult.setMeanGradientWeight(i);
			
			//standard deviation
			double sd = Math.sqrt(qi / i);
			trendsResult.setGradientStandardDeviation(sd);
			
			//ascending/descending
			if (xi > 0) {
				trendsResult.setAscending(true);
			}
			else if (xi < 0) {
				trendsResult.setDescending(true);
			}
		}
		
		//startTime, endTime
		if (trendsTur.getStartDayTime() < trendsResult.getStartDayTime()) {
			trendsResult.setStartDayTime(trendsTur.getStartDayTime());
		}
		if (trendsTur.getEndDayTime() > trendsResult.getEndDayTime()) {
			trendsResult.setEndDayTime(trendsTur.getEndDayTime());
		}
		
		return trendsResult;
	}
	
	@Override
	public String toString() {
		String str = super.toString();
		// Day times are divided by 3,600,000 in long arithmetic, so they print as whole hours,
		// truncated.
		str += ", meanGradient:" + meanGradient + ", start time:" + (startDayTime/(1000 * 3600)) + ", end time:" + (endDayTime/(1000 * 3600));
		return str;
	}
	
	/**
	 * here just for convenience when we have more statistics results of 
	 * different timespans and we want to pick the corresponding result
	 * for accumulation if needed.
	 * Here in this case we need to take into account also the starting time and ending time
	 * of this result.
	 *  
	 * @return base result for this
	 */
	@Override
	public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults) {
		// If the superclass finds a base that is not a trends result, the answer is null. If it
		// finds none, the candidates are scanned in sorted key order and the first trends result
		// whose span covers this one's is returned.
		StatisticsTimeUnitResult baseResult = super.getBaseResult(baseTimeUnitResults);

		if (baseResult == null) {
			List keysList = new LinkedList((Collection)baseTimeUnitResults.keySet());
			Collections.sort(keysList, new TimeFrameKeyCompartor());				

			for (int i = 0; i < keysList.size(); i++) {
				String k = (String) keysList.get(i);
				baseResult = (StatisticsTimeUnitResult)baseTimeUnitResults.get(k);
				if (baseResult != null && baseResult instanceof StatisticsTrendsResult) {
					StatisticsTrendsResult baseTrendsResult = (StatisticsTrendsResult) baseResult; 
					long baseResultDayStart = baseTrendsResult.getStartDayTime();
					long baseResultDayEnd = baseTrendsResult.getEndDayTime();
					
					// A base running from 8 to 18 covers a trend from 9 to 17; a base running from
					// 10 to 18 does not.
					if (baseResultDayStart <= this.getStartDayTime() && baseResultDayEnd >= this.getEndDayTime()) {
						return baseTrendsResult;
					}
				}
			}
			
			return null;
		}
		else if (baseResult instanceof StatisticsTrendsResult) { 
			return (StatisticsTrendsResult)baseResult;
		}
		else {
			return null;
		}
		
	}
	
	public long getTrendLength() {
		// Uses the same units as the day times; the result is negative if the end comes before the
		// start.
		return getEndDayTime() - getStartDayTime();
	}
	
	public double getMeanGradient() {
		return meanGradient;
	}
	public void setMeanGradient(double meanGradient) {
		this.meanGradient = meanGradient;
	}
	
	public double getMeanGradientWeight() {
		return meanGradientWeight;
	}
	public void setMeanGradientWeight(double meanGradientWeight) {
		this.meanGradientWeight = meanGradientWeight;
	}

	public double getGradientQ() {
		return gradientQ;
	}

	public void setGradientQ(double gradientQ) {
		this.gradientQ = gradientQ;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public long getStartDayTime() {
		return startDayTime;
	}

	public void setStartDayTime(long startDayTime) {
		this.startDayTime = startDayTime;
	}

	public long getEndDayTime() {
		return endDayTime;
	}

	public void setEndDayTime(long endDayTime) {
		this.endDayTime = endDayTime;
	}


	public double getGradientStandardDeviation() {
		return gradientStandardDeviation;
	}

	public void setGradientStandardDeviation(double gradientStandardDeviation) {
		this.gradientStandardDeviation = gradientStandardDeviation;
	}

	public double getGradientCheckTolerance() {
		return gradientCheckTolerance;
	}

	public void setGradientCheckTolerance(double gradientCheckTolerance) {
		this.gradientCheckTolerance = gradientCheckTolerance;
	}

}
