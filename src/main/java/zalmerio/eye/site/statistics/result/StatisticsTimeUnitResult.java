/*
 * Holds the running statistics of one time unit and combines them. addTimeUnitResult unfolds a
 * multi result through getUpdatedResult, then folds the other result into a clone using the
 * pairwise update of mean, weight and sum of squared deviations. Results round-trip through XML
 * attributes and through the one-line text form. Static helpers take result keys apart: read one
 * token, keep a subset of tokens, or turn a year and week key into milliseconds. keyComp sorts
 * results by those keys.
 */
package zalmerio.eye.site.statistics.result;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The statistics of one time unit (for example "DOW:3*;*H:13": Tuesdays 13:00-14:00): the mean
 * of the totals seen in that unit, their weight (number of values), the sum of squared
 * deviations (Q) and the standard deviation.
 * 
 * A result key is made of tokens "NAME:value" joined by "*;*" (y: year, W: week of year, DOW: day
 * of week, H: hour, m: minute, steps: step size in ms, g: the whole period).
 */
public class StatisticsTimeUnitResult extends Configurator implements Cloneable {

	protected static final Logger log = Logger.getLogger(StatisticsTimeUnitResult.class);

	public static final String TIME_UNIT_RESULT_TAG = "TimeUnitResult";
	/**
	 * Used when joining tokens; splitting uses the regex form \*;\* because * is a regex
	 * metacharacter.
	 */
	public static final String KEY_SEPARATOR = "*;*";

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String RESULT_KEY_ATT = "resultKey";
	public static final String MEAN_ATT = "mean";
	public static final String WEIGHT_ATT = "weight";
	public static final String Q_ATT = "q";
	public static final String STANDARD_DEVIATION_ATT = "standardDeviation";
	public static final String STANDARD_DEVIATION_WEIGHT_ATT = "standardDeviationWeight";

	/**
	 * Orders results by their result keys (see TimeFrameKeyCompartor); null results first
	 */
	public static final Comparator keyComp = new Comparator() {
		private final TimeFrameKeyCompartor comp = new TimeFrameKeyCompartor();

		// Nulls are handled here because the key comparator is only handed the keys, and a null
		// result has no key to give.
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			return comp.compare(((StatisticsTimeUnitResult)o1).getResultKey(), ((StatisticsTimeUnitResult)o2).getResultKey());
		}
	};

	protected String id;
	protected String name;
	protected String resultKey;
	protected double mean = 0;
	protected double weight = 0;
	/**
	 * Sum of squared deviations from the mean; the standard deviation is sqrt(q / weight).
	 */
	protected double q = 0;
	protected double standardDeviation = 0;
	protected double standardDeviationWeight = 0;

	public String getTagName() {
		return TIME_UNIT_RESULT_TAG;
	}

	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, null));
		setMean(XMLUtil.getAttribute(elem, MEAN_ATT, 0d));
		setWeight(XMLUtil.getAttribute(elem, WEIGHT_ATT, 0d));
		setQ(XMLUtil.getAttribute(elem, Q_ATT, 0d));
		setStandardDeviation(XMLUtil.getAttribute(elem, STANDARD_DEVIATION_ATT, 0d));
		setStandardDeviationWeight(XMLUtil.getAttribute(elem, STANDARD_DEVIATION_WEIGHT_ATT, 0d));
	}

	public Element getConfiguration(Document doc) {
		Element elem = createElement(doc);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (resultKey != null)
			elem.setAttribute(RESULT_KEY_ATT, resultKey);
		elem.setAttribute(MEAN_ATT, String.valueOf(mean));
		elem.setAttribute(WEIGHT_ATT, String.valueOf(weight));
		elem.setAttribute(Q_ATT, String.valueOf(q));
		elem.setAttribute(STANDARD_DEVIATION_ATT, String.valueOf(standardDeviation));
		elem.setAttribute(STANDARD_DEVIATION_WEIGHT_ATT, String.valueOf(standardDeviationWeight));
		return elem;
	}

	/**
	 * Returns a new result combining this one with tur (this one is not changed): the weighted
	 * mean, the weights added and Q and the standard deviation of the union. A multi result is
	 * first turned into its updated result. The weight function, when given, factors the weights
	 * of both sides in the mean (older data counting less).
	 */
	public StatisticsTimeUnitResult addTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func) {
		// A null tur returns this same object rather than a clone.
		if (tur == null) {
			return this;
		}
		if (tur instanceof MultiStatisticsTimeUnitResult) {
			// A multi result is replaced by the folded result it reports; one that folds to null
			// contributes nothing.
			tur = tur.getUpdatedResult();
			if (tur == null) {
				return this;
			}
		}
		return addSingleTimeUnitResult(tur, func);
	}

	/**
	 * Combines one single result into a clone of this one. Example: mean 2 weight 1 plus mean 4
	 * weight 1 gives mean 3, weight 2, Q 2 and standard deviation 1.
	 */
	protected StatisticsTimeUnitResult addSingleTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func) {
		StatisticsTimeUnitResult result = (StatisticsTimeUnitResult)clone();
		// a result with no key yet (a fold's fresh start) takes the identity of the first one added
		if (result.getResultKey() == null) {
			result.updateBasicData(tur);
		}
		double w, turW;
		// With a weight function, both weights are factored for the mean and the cross term of Q,
		// while the stored weight stays the plain sum. Example with factor 0.5: means 2 and 4 with
		// weight 1 each give factored weights 0.5 and 0.5, mean 3, Q 0 + 0 + (0.25 / 1) * 4 = 1,
		// weight 2 and standard deviation sqrt(1 / 2), about 0.71.
		if (func != null) {
			w = func.getFactoredWeight(this.weight);
			turW = func.getFactoredWeight(tur.getWeight());
		} else {
			w = this.weight;
			turW = tur.getWeight();
		}
		// When the factored weights add to zero or less, there is nothing to average, so the clone
		// keeps this result's values and, if it had no key, takes tur's identity.
		if (w + turW <= 0) {
			return result;
		}
		// A NaN mean on this side counts as 0, so a fresh result with weight 0 takes tur's mean
		// exactly. A NaN on tur's side leaves the clone's values unchanged.
		double m1 = Double.isNaN(this.mean) ? 0 : this.mean;
		double m2 = tur.getMean();
		if (Double.isNaN(m2)) {
			return result;
		}
		double newMean = (m1 * w + m2 * turW) / (w + turW);
		// Q of the union is both sums plus the between-group term w * turW / (w + turW) * (m2 -
		// m1)^2, which lets results be merged without their raw values.
		double newQ = this.q + tur.getQ() + (w * turW / (w + turW)) * Math.pow(m2 - m1, 2);
		double newWeight = this.weight + tur.getWeight();

		result.setMean(newMean);
		result.setQ(newQ);
		result.setWeight(newWeight);
		// Population form over the plain summed weight; 0 when that sum is not positive.
		result.setStandardDeviation(newWeight > 0 ? Math.sqrt(newQ / newWeight) : 0);
		result.setStandardDeviationWeight(this.standardDeviationWeight + tur.getStandardDeviationWeight());
		return result;
	}

	/**
	 * Returns the result to use for this one (a multi result folds its members)
	 */
	public StatisticsTimeUnitResult getUpdatedResult() {
		// A plain result is already final, so it returns itself; addTimeUnitResult calls this only
		// on a MultiStatisticsTimeUnitResult.
		return this;
	}

	/**
	 * Returns the result of the same key among the given base results, null when none
	 */
	public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults) {
		// Lookup uses this result's key alone, so a base result stored under the same key is
		// returned whatever its id.
		if (baseTimeUnitResults == null || resultKey == null) {
			return null;
		}
		return (StatisticsTimeUnitResult)baseTimeUnitResults.get(resultKey);
	}

	/**
	 * Copies the identity (id, name, key) of the given result
	 */
	public void updateBasicData(StatisticsTimeUnitResult result) {
		if (result == null) {
			return;
		}
		setId(result.getId());
		setName(result.getName());
		setResultKey(result.getResultKey());
	}

	/**
	 * Copies the statistics values of the given result
	 */
	protected void updateValues(StatisticsTimeUnitResult result) {
		if (result == null) {
			return;
		}
		setMean(result.getMean());
		setWeight(result.getWeight());
		setQ(result.getQ());
		setStandardDeviation(result.getStandardDeviation());
		setStandardDeviationWeight(result.getStandardDeviationWeight());
	}

	/**
	 * Makes this result a copy of the given one
	 */
	public void copy(StatisticsTimeUnitResult result) {
		updateBasicData(result);
		updateValues(result);
	}

	/**
	 * Returns mean:weight:standardDeviation:Q
	 */
	public String getStringRepresentation() {
		// The field order matches what StatisticsDimResult.load reads back, so the two must change
		// together.
		return getMean() + ":" + getWeight() + ":" + getStandardDeviation() + ":" + getQ();
	}

	/**
	 * Writes the result as one line: resultKey>mean:weight:standardDeviation:Q
	 */
	public void writeToFile(PrintWriter pw) {
		pw.println(getResultKey() + ">" + getStringRepresentation());
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone statistics time unit result", e);
			return null;
		}
	}

	public String toString() {
		return "key:" + resultKey + ", mean:" + mean + ", weight:" + weight + ", standardDeviation:" + standardDeviation;
	}

	/**
	 * Returns the value of the token of the key with the given name (for example "m:" in
	 * "H:13*;*m:45" gives "45"), null when the key has no such token
	 */
	public static String getTokenKey(String key, String tokenName) {
		if (key == null || tokenName == null) {
			return null;
		}
		String[] tokens = key.split("\\*;\\*");
		for (int i = 0; i < tokens.length; i++) {
			// Tokens are matched by prefix and the first match wins, so pass the name with its
			// colon: a name H would give :13 for H:13.
			if (tokens[i].startsWith(tokenName)) {
				return tokens[i].substring(tokenName.length());
			}
		}
		return null;
	}

	/**
	 * Returns the key with only the tokens whose names are in the given set, in their order (for
	 * example "DOW:3*;*H:13*;*m:45" with {"DOW:", "H:"} gives "DOW:3*;*H:13")
	 */
	public static String updateKeyByTokens(String key, HashSet tokenNames) {
		if (key == null) {
			return null;
		}
		String[] tokens = key.split("\\*;\\*");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tokens.length; i++) {
			int ind = tokens[i].indexOf(':');
			// Names keep their colon, so the set must hold names such as H:; a token without a
			// colon, such as g, is matched by its whole text. A key with no wanted token gives an
			// empty string, not null.
			String tokenName = (ind == -1) ? tokens[i] : tokens[i].substring(0, ind + 1);
			if (tokenNames != null && tokenNames.contains(tokenName)) {
				if (sb.length() > 0) {
					sb.append(KEY_SEPARATOR);
				}
				sb.append(tokens[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the start time of a key holding a year and week (for example
	 * "y:2024*;*W:12*;*DOW:3*;*H:13*;*m:45"): the day of week, hour and minute default to the
	 * start of the week, day and hour. Returns -1 for a key without year and week.
	 */
	public static long getTimeFromKey(String key) {
		String year = getTokenKey(key, "y:");
		String week = getTokenKey(key, "W:");
		if (year == null || week == null) {
			return -1;
		}
		try {
			// The default time zone and locale decide week numbering and the first day of the
			// week; clear() keeps fields not set here from holding values of the current time.
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(Calendar.YEAR, Integer.parseInt(year));
			cal.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(week));
			String dow = getTokenKey(key, "DOW:");
			// A missing or non-positive day of week falls back to the locale's first day, so a key
			// with only year and week gives the start of that week.
			cal.set(Calendar.DAY_OF_WEEK, (dow != null && Integer.parseInt(dow) > 0) ? Integer.parseInt(dow) : cal.getFirstDayOfWeek());
			String hour = getTokenKey(key, "H:");
			cal.set(Calendar.HOUR_OF_DAY, hour == null ? 0 : Integer.parseInt(hour));
			String min = getTokenKey(key, "m:");
			// Calendar is lenient by default, so an out-of-range value such as m:75 rolls over
			// into the next hour instead of failing.
			cal.set(Calendar.MINUTE, min == null ? 0 : Integer.parseInt(min));
			return cal.getTimeInMillis();
		} catch (NumberFormatException e) {
			log.error("Failed to get time from key " + key, e);
			return -1;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResultKey() {
		return resultKey;
	}

	public void setResultKey(String resultKey) {
		this.resultKey = resultKey;
	}

	public double getMean() {
		return mean;
	}

	public void setMean(double mean) {
		this.mean = mean;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getQ() {
		return q;
	}

	public void setQ(double q) {
		this.q = q;
	}

	public double getStandardDeviation() {
		return standardDeviation;
	}

	public void setStandardDeviation(double standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public double getStandardDeviationWeight() {
		return standardDeviationWeight;
	}

	public void setStandardDeviationWeight(double standardDeviationWeight) {
		this.standardDeviationWeight = standardDeviationWeight;
	}
}
