/*
 * Holds one anomaly measurement for one time unit: total, delta, percent, time bounds and an over
 * flag, plus its identity. It can be saved to and loaded from XML attributes, and write emits it
 * as one text line whose fields are separated by "*;*". mergeResults folds many results into this
 * one: the values come from the highest percent, and the time range widens to cover all of them.
 * The pairwise merge hands the work to an AnomalyResultsLogic. Two comparators order results by
 * result key or by start time, and a static table maps short class keys to class names.
 */
package zalmerio.eye.reports.anomaly.result;

import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

public class AnomalyTimeUnitResult implements Cloneable {

	public static final String ANOMALY_TIME_UNIT_RESULT_TAG = "AnomalyTimeUnitResult";

	public static final String ID_ATT = "id", NAME_ATT = "name", RESULT_KEY_ATT = "resultKey", TYPE_ATT = "type", TOTAL_ATT = "total", DELTA_ATT = "delta", PERCENT_ATT = "percent", START_TIME_ATT = "startTime", END_TIME_ATT = "endTime", OVER_ATT = "over";

	/**
	 * Both comparators keep no state, so one shared instance serves every sort.
	 */
	public static final AnomalyTURComparator anomalyTURComp = new AnomalyTURComparator();
	public static final AnomalyTURComparatorByStartTime anomalyTURCompByStartTime = new AnomalyTURComparatorByStartTime();
	
	protected String id, name, desc, resultKey, type;

	protected double total, percent, delta;

	protected long startTime, endTime;

	protected boolean over;

	/**
	 * dim and context appear only in the write output; getConfiguration and setConfiguration
	 * neither write nor read them, and the same holds for desc.
	 */
	protected String dim, context;

	
	public AnomalyTimeUnitResult() {

	}

	/**
	 * Only identity and total (taken from the mean) are copied; percent, delta, the times and over
	 * keep their defaults of 0 and false.
	 */
	public AnomalyTimeUnitResult(StatisticsTimeUnitResult result) {
		super();
		if (result != null) {
			setId(result.getId());
			setName(result.getName());
			setResultKey(result.getResultKey());
			setTotal(result.getMean());
		}
	}

	/**
	 * All fields are primitives or immutable Strings, so the shallow copy shares no mutable state
	 * with the original.
	 */
	public Object clone() {

		try {
			return (AnomalyTimeUnitResult) super.clone();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With a null logic the result is null, not this. Otherwise the logic alone decides what the
	 * merged result is.
	 */
	public AnomalyTimeUnitResult merge(AnomalyTimeUnitResult baseResult,
			AnomalyResultsLogic logic) {

		if (logic == null) 
			return null;
		
		return logic.mergeResults(this, baseResult);
	}

	
	/**
	 * Takes total, delta and over from the result with the highest percent, starting from this
	 * object's own values. For example, if this has percent 10 and results hold null, 25 and 15,
	 * then null is skipped, 25 wins and supplies its total, delta and over, and 15 loses. A null
	 * array leaves this unchanged.
	 */
	public void mergeResults(AnomalyTimeUnitResult[] results) {
		
		if (results == null)
			return; 
		
		double total = this.getTotal();
		
		double percent = this.getPercent();
		double delta = this.getDelta();
		long startTime = this.getStartTime();
		long endTime = this.getEndTime();
		boolean over = this.isOver();
		
		for (int i=0;i < results.length;i++) {
			
			AnomalyTimeUnitResult r = results[i];
			
			if (r == null) 
				continue;
			
			// The test is strictly greater, so on equal percent the earlier value, this object's
			// or an earlier array entry's, is kept.
			if (r.getPercent() > percent) {
				
				percent = r.getPercent();
				total = r.getTotal();
				delta = r.getDelta();
				over = r.isOver();
				
			}
			
			
			// The time bounds widen to the minimum start and maximum end over this and every
			// non-null result, independently of which result won on percent; a start time of 0 on
			// this object therefore stays 0.
			if (r.getStartTime() < startTime)
				startTime = r.getStartTime();
			
			if (r.getEndTime() > endTime)
				endTime = r.getEndTime();
			
		}
		
		this.setTotal(total);
		this.setPercent(percent);
		this.setDelta(delta);
		this.setStartTime(startTime);
		this.setEndTime(endTime);
		this.setOver(over);
		
		return;
		
	}

	/**
	 * Null strings are omitted, while the numbers and the over flag are always written.
	 */
	public Element getConfiguration(Document doc) {

		Element elem = doc.createElement(getTagName());

		this.updateElementWithClassKey(elem);

		if (resultKey != null)
			elem.setAttribute(RESULT_KEY_ATT, resultKey);

		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (type != null)
			elem.setAttribute(TYPE_ATT, type);

		elem.setAttribute(TOTAL_ATT, String.valueOf(this.getTotal()));

		elem.setAttribute(DELTA_ATT, String.valueOf(this.getDelta()));
		elem.setAttribute(PERCENT_ATT, String.valueOf(this.getPercent()));

		elem.setAttribute(START_TIME_ATT, String.valueOf(this.getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(this.getEndTime()));

		elem.setAttribute(OVER_ATT, String.valueOf(this.isOver()));

		return elem;
	}

	/**
	 * Writes this literal class name even for subclasses unless they override the method.
	 */
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",
				"zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult");
	}

	public void setConfiguration(Element elem) {
		// id, name, type and total are read here as well. Missing attributes come back as null
		// and 0, delta and percent default to -1,
		// and over defaults to true.
		this.setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, null));
		this.setId(XMLUtil.getAttribute(elem, ID_ATT, null));

		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));

		this.setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0d));
		this.setDelta(XMLUtil.getAttribute(elem, DELTA_ATT, -1d));
		this.setPercent(XMLUtil.getAttribute(elem, PERCENT_ATT, -1d));
		this.setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0l));
		this.setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0l));

		// Any dim, context or desc already set keeps its value, since none is read here.
		this.setOver(XMLUtil.getAttribute(elem, OVER_ATT, true));

	}

	public String getTagName() {
		return ANOMALY_TIME_UNIT_RESULT_TAG;
	}

	/**
	 * Puts nulls first; otherwise it orders by result key through a new TimeFrameKeyCompartor
	 * created on each call.
	 */
	private static class AnomalyTURComparator implements Comparator {

		AnomalyTURComparator() {

		}

		public int compare(Object o1, Object o2) {

			if (o1 == null && o2 == null)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			AnomalyTimeUnitResult tur1 = (AnomalyTimeUnitResult) o1;
			AnomalyTimeUnitResult tur2 = (AnomalyTimeUnitResult) o2;

			String key1 = tur1.getResultKey();
			String key2 = tur2.getResultKey();
			
			TimeFrameKeyCompartor comp = new TimeFrameKeyCompartor();
			return comp.compare(key1, key2);

		}
	}

	/**
	 * Puts nulls first, then orders by ascending start time.
	 */
	private static class AnomalyTURComparatorByStartTime implements Comparator {

		AnomalyTURComparatorByStartTime() {

		}

		public int compare(Object o1, Object o2) {

			if (o1 == null && o2 == null)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			AnomalyTimeUnitResult tur1 = (AnomalyTimeUnitResult) o1;
			AnomalyTimeUnitResult tur2 = (AnomalyTimeUnitResult) o2;

			long diff = (tur1.getStartTime() - tur2.getStartTime());

			// The sign of the long difference is mapped to -1, 0 or 1 instead of being cast to
			// int. The cast would keep only the low 32 bits, so a difference of 4294967296 would
			// become 0.
			return (diff > 0l ? 1 : (diff < 0l ? -1 : 0));
		}
	}

	/**
	 * Fields in order: class key, type, id, name, parent type, parent id, a literal 0, start, end,
	 * total, percent, delta, dim, context, isOverTimeResult, current time and a final "-". Null
	 * parent type, parent id, dim and context are written as "-", but null type, id or name appear
	 * as "null" through string concatenation. The bytes use the platform's default charset.
	 */
	public void write(OutputStream os, Document doc, String parentId,
			String parentType, boolean isOverTimeResult) throws Exception {
		
		String sep = "*;*";
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(this.getClassKey()+sep);
		
		sb.append(this.getType()+sep);
		
		sb.append(this.getId()+sep);
		
		sb.append(this.getName()+sep);
		
		sb.append((parentType != null ? parentType : "-")+sep);
		
		sb.append((parentId != null ? parentId : "-")+sep);
		
		sb.append(0+sep);
		
		sb.append(this.getStartTime()+sep);
		
		sb.append(this.getEndTime()+sep);
		
		sb.append(this.getTotal()+sep);
		
		sb.append(this.getPercent()+sep);
		
		sb.append(this.getDelta()+sep);
		
		sb.append((this.getDim() != null ? this.getDim() : "-")+sep);
		
		sb.append((this.getContext() != null ? this.getContext() : "-")+sep);
		
		sb.append(isOverTimeResult+sep);
		
		// The write time makes two writes of the same result differ.
		sb.append(System.currentTimeMillis()+sep);
		
		sb.append("-");
		
		sb.append("\n");
		
		os.write(sb.toString().getBytes());
		
	}

	/**
	 * Returns the runtime class name, so a subclass reports its own name.
	 */
	protected String getInstanceKey() {
		return this.getClass().getName();
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public double getDelta() {
		return delta;
	}

	public void setDelta(double delta) {
		this.delta = delta;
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

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public static final String ANOMALY_TIME_UNIT_RESULT_CLASS_KEY = "1";

	/**
	 * Maps "1" and "2" to the class names of this class and AggTimeDimsResult. The map is public,
	 * mutable and shared by all callers.
	 */
	public static HashMap classKeys = new HashMap();

	static {
		classKeys.put("1",AnomalyTimeUnitResult.class.getName());
		classKeys.put("2", AggTimeDimsResult.class.getName());
	}
	
	/**
	 * "1" matches this class's entry in classKeys and is the first field of each line that write
	 * emits.
	 */
	public String getClassKey() {
		return ANOMALY_TIME_UNIT_RESULT_CLASS_KEY;
	}

	/**
	 * Returns null for a key that is not in classKeys.
	 */
	public static String getClassStringFromKey(String key) {
		return (String) classKeys.get(key);
	}
}
