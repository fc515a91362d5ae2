/*
 * A serializable map from keys to result values for one aggregator, with a trimming step that
 * keeps only the highest-valued entries. MAX_RESULTS comes from configuration with a default of
 * 1000. updateResultMap trims only once the map has grown to 110% of that limit, so trimming
 * happens in batches rather than on every insert.
 */
package zalmerio.eye.data.aggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class AggregationResultData implements Serializable,Cloneable
{

	static final long serialVersionUID = -2069110038069827837L;
	protected static Logger log = Logger.getLogger(AggregationResultData.class);
	
	/**
	 * Read once when the class loads; a value of -1 turns trimming off.
	 */
	public static final int MAX_RESULTS;//maximum number of line results
	static
	{
		MAX_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.data.aggregate.AggregationResultDataSize",1000);
	}
	
	public static final int PERCENT = 10;//10%
	
	/**
	 * Computed in integer arithmetic before widening to double: with 1000, 1000*110/100 = 1100, so
	 * trimming starts at 1100 entries.
	 */
	public static final double NUM_RESULTS_TO_UPDATE = MAX_RESULTS *(100+PERCENT)/100;
	
	
	protected HashMap resultKeyToResult = new HashMap();
	
	public AggregationResultData()
	{
		super();
	}
	
	public void addResultParameterStr(String key, Object obj)
	{
		addResultParameter(key, obj);
	}
	
	public void addResultParameter(Object key, Object obj)
	{
		resultKeyToResult.put(key, obj);
	}
	
	public Object getResultParameter(Object key)
	{
		return resultKeyToResult.get(key);
	}
	
	public List getParameterKeys()
	{
		Object[] keys = resultKeyToResult.keySet().toArray();
		return Arrays.asList(keys);
	}
	
	/**
	 * Sorts the entries by value, largest first, and removes every entry from index MAX_RESULTS
	 * onward. With the default 1000 and 1100 entries, the 100 smallest values are dropped. All
	 * values must be mutually Comparable, or the sort throws ClassCastException.
	 */
	public void updateResultMap() {
		if(resultKeyToResult ==null)
			return;		
		if(MAX_RESULTS == -1)
			return;
		
		if(resultKeyToResult.size() < NUM_RESULTS_TO_UPDATE)
			return;
		
		ArrayList list = sort();
		
		//remove the rest of the items
		for(int i=MAX_RESULTS;i<list.size();i++)
		{
			Map.Entry entry = (Map.Entry) list.get(i);
			resultKeyToResult.remove(entry.getKey());
		}
	}
	
	/**
	 * Comparing c2 to c1 reverses natural order so the largest values come first; a null value
	 * throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList sort()
	{
		ArrayList list = new ArrayList((Collection)resultKeyToResult.entrySet());
		Collections.sort(list,new Comparator(){
			public int compare(Object o1, Object o2) {
				Map.Entry e1 = (Map.Entry) o1;
		Map.Entry e2 = (Map.Entry) o2;

		Comparable c1 =  (Comparable) e1.getValue();
		Comparable c2 =  (Comparable) e2.getValue();

		return c2.compareTo(c1);
			}
			});
		
		return list;
	}
	
	public void clearResults()
	{
		resultKeyToResult.clear();
	}

	/**
	 * Shallow copy: the clone shares the same HashMap, so adding or clearing parameters on one
	 * also changes the other.
	 */
	public Object clone()
	{
		AggregationResultData result = null;
		try {
			result = (AggregationResultData) super.clone();
		}catch (CloneNotSupportedException e) {
			log.error("Failed to clone aggregation result", e);
		}
		return result;
	}
}
