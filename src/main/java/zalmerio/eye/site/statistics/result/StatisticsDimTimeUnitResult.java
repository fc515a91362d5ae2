/*
 * Holds one time unit's statistics split by context, as a map from context key to
 * StatisticsContextResult that is read from and written back to XML through setConfiguration and
 * getConfiguration. addTimeUnitResult and merge combine two such results context by context. Each
 * works on a clone, so neither input's map is changed. Context results present in both are summed
 * through their own addTimeUnitResult with the given WeightFactorFunction. Entries are keyed by
 * each context result's getContextKey, so a later entry with the same key replaces an earlier one.
 */
package zalmerio.eye.site.statistics.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.util.XMLUtil;

public class StatisticsDimTimeUnitResult extends StatisticsTimeUnitResult {
	// ////////////////////////////////////////
	// Members Declaration and Initialization
	// ////////////////////////////////////////
	/** Context results for this time unit result */
	protected HashMap contextResults = new HashMap();

	// ////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////
	// nothing

	// ////////////////////////////////////////
	// Public Methods
	// ////////////////////////////////////////
	/**
	 * Get the StatisticsContextResult by key. the key is string in the form of: allRowsByHost,host1
	 * allRowsByHost,host2
	 * 
	 * @param context
	 *            The StatisticsContext key
	 * @return The StatisticsContextResult for this key
	 */
	public StatisticsContextResult getResultByContext(String context) {
		return (StatisticsContextResult) contextResults.get(context);
	}

	/**
	 * Add new StatisticsContextResult
	 * 
	 * @param contextResult
	 */
	public void addStatisticsContextResult(StatisticsContextResult contextResult) {
		contextResults.put(contextResult.getContextKey(), contextResult);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Cleared first so reconfiguring drops contexts from an earlier configuration; if the XML
		// repeats a context key, the last one read wins.
		contextResults.clear();

		List list = XMLUtil.getChildsElementsByTagName(elem, "StatisticsContextResult");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			StatisticsContextResult dimResult = new StatisticsContextResult();
			dimResult.setConfiguration(e);
			addStatisticsContextResult(dimResult);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Children are appended in HashMap iteration order, which is not guaranteed.
		Iterator it = contextResults.values().iterator();
		while (it.hasNext()) {
			StatisticsContextResult dimResult = (StatisticsContextResult) it.next();
			Element e = dimResult.getConfiguration(doc);
			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * {@inheritDoc}
	 */
	public StatisticsTimeUnitResult addTimeUnitResult(StatisticsTimeUnitResult turToAdd, WeightFactorFunction func) {
		if (turToAdd == null)
			return this;

		// Only another dimensional result can be combined; any other type yields null, while a
		// null argument returns this unchanged.
		if (turToAdd instanceof StatisticsDimTimeUnitResult) {
			// Working on a clone keeps this object's map unchanged; the clone's map holds the same
			// StatisticsContextResult objects until entries are replaced.
			StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult) this.clone();
			StatisticsDimTimeUnitResult dimResultToAdd = (StatisticsDimTimeUnitResult) turToAdd;
			String contexts[] = dimResultToAdd.getContexts();
			if (contexts != null) {
				for (int i = 0; i < contexts.length; i++) {

					StatisticsContextResult contextResultToAdd = dimResultToAdd.getResultByContext(contexts[i]);
					StatisticsContextResult contextResult = this.getResultByContext(contexts[i]);
					// A multi result is first folded into one: for results a, b, c it becomes
					// (a.add(b)).add(c); if it holds no results it is used as it is.
					if (contextResultToAdd instanceof MultiStatisticsContextResult) {
						MultiStatisticsContextResult multi = (MultiStatisticsContextResult) contextResultToAdd;
						StatisticsContextResult[] results = multi.getAllResults();
						StatisticsContextResult scr = null;
						for (int j = 0; j < results.length; j++) {
							scr = (scr == null) ? results[j] : (StatisticsContextResult) scr.addTimeUnitResult(results[j], func);
						}
						contextResultToAdd = (scr == null) ? contextResultToAdd : scr;
					}

					// Contexts only in turToAdd are copied over as they are; contexts only in this
					// stay as they were in the clone.
					if (contextResult != null) {
						contextResultToAdd = (StatisticsContextResult) contextResult.addTimeUnitResult(contextResultToAdd, func);
					}
					result.addStatisticsContextResult(contextResultToAdd);
				}
				return result;
			}
			return result;
		}
		return null;
	}

	/**
	 * Merge the context results of this result into a copy of baseResult.
	 * 
	 * @return this if baseResult is null or not a StatisticsDimTimeUnitResult, null if the result
	 *         keys differ, otherwise the merged result
	 */
	public StatisticsTimeUnitResult merge(StatisticsTimeUnitResult baseResult, WeightFactorFunction func) {
		if (baseResult == null || !(baseResult instanceof StatisticsDimTimeUnitResult))
			return this;

		// Results for different keys, or a base without a key, are not merged and give null.
		if (baseResult.getResultKey() == null || !baseResult.getResultKey().equals(getResultKey()))
			return null;

		// Contexts only in baseResult keep their base value in the clone; for shared keys, this
		// object's context result is the receiver of addTimeUnitResult.
		StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult) baseResult.clone();

		Iterator it = contextResults.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();

			StatisticsContextResult dimResult = this.getResultByContext(key);
			StatisticsContextResult baseDimResult = result.getResultByContext(key);
			if (baseDimResult != null) {
				dimResult = (StatisticsContextResult) dimResult.addTimeUnitResult(baseDimResult, func);
			}
			result.addStatisticsContextResult(dimResult);
		}

		return result;
	}

	/** {@inheritDoc} */
	public Object clone() {
		StatisticsDimTimeUnitResult result = null;
		try {
			result = (StatisticsDimTimeUnitResult) super.clone();
			// HashMap.clone is shallow: the copy has its own map but shares the context result
			// values. If super.clone throws, the error is logged and null is returned.
			result.contextResults = (HashMap) contextResults.clone();
		} catch (Exception e) {
			log.error("Failed to clone StatisticsDimTimeUnitResult", e);
		}

		return result;
	}

	/**
	 * Get the contexts keys of sub results.
	 * @return All context results keys
	 */
	public String[] getContexts() {
		// The order of the returned keys follows the map's iteration order.
		if (contextResults != null)
			return (String[]) contextResults.keySet().toArray(new String[contextResults.size()]);
		return null;
	}
}
