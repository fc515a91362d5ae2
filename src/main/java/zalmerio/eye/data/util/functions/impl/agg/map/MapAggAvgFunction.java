/*
 * Keeps per-key running averages of numbers passed to formula calls, where the first argument is a
 * key or a list of keys and the second is a number. Three maps share the same keys: totalMap holds
 * sums, countMap holds how many values each key received, and avgMap holds total divided by count.
 * In merge mode, partial maps stored under the three symbol names are folded into these maps and
 * written back. Otherwise each call updates the maps and returns avgMap wrapped in a Variant.
 */
package zalmerio.eye.data.util.functions.impl.agg.map;

import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

public class MapAggAvgFunction extends ZalmerioAggFunction {

	/**
	 * Sums and counts are kept beside the averages so that a later value or a merge can recompute
	 * an exact mean instead of averaging averages.
	 */
	protected Map totalMap=new HashMap();
	protected Map countMap=new HashMap();
	protected Map avgMap=new HashMap();

	long id=System.currentTimeMillis();

	public MapAggAvgFunction() {
		super("mapAggAvg");
	}
	
	protected void init()
	{
		// Stores fresh empty maps under the three symbol names, not the instance fields.
		setAggValueForSymbol("totalMap", new Variant(new HashMap()), true);
		setAggValueForSymbol("countMap", new Variant(new HashMap()), true);
		setAggValueForSymbol("avgMap", new Variant(new HashMap()), true);
	}

	
	@Override
	public Variant getValue(ListOfArgument args) {
		if(isMergeEveluate())
		{
			// merge the stored partial maps into this instance's maps
			removeAggValueForSymbol("totalMap", true);
			removeAggValueForSymbol("countMap", true);
			removeAggValueForSymbol("avgMap", true);
			
			Map tmpTotalMap = (Map)getAggValueForSymbol("totalMap", new Variant(new HashMap()), true).getObjectResult();
			Map tmpCountMap = (Map)getAggValueForSymbol("countMap", new Variant(new HashMap()), true).getObjectResult();
			Map tmpAvgMap = (Map)getAggValueForSymbol("avgMap", new Variant(new HashMap()), true).getObjectResult();

			
			
			Iterator iter = tmpTotalMap.keySet().iterator();
	
			
			while(iter.hasNext())
			{
				Object key=iter.next();
				
				Double total=(Double)tmpTotalMap.get(key);
				
				if(totalMap.containsKey(key))
				{
					// Partial totals and counts are added separately, and the mean is then
					// recomputed from them. For example, a stored total of 10 over count 2 merged
					// with a local total of 5 over count 1 gives 15 over 3, an average of 5.
					total = new Double(((Double)totalMap.get(key)).doubleValue()+total.doubleValue());
				}
				
				totalMap.put(key, total);
				
				Double count=(Double)tmpCountMap.get(key);
				
				
				if(countMap.containsKey(key))
				{
					count = new Double(((Double)countMap.get(key)).doubleValue()+count.doubleValue());
				}
				
				countMap.put(key, count);
				
				
				avgMap.put(key, new Double(total.doubleValue()/count.doubleValue()));

			}
			
			
			setAggValueForSymbol("totalMap", new Variant(totalMap), true);
			setAggValueForSymbol("countMap", new Variant(countMap), true);
			setAggValueForSymbol("avgMap", new Variant(avgMap), true);
			
			// The merge branch always ends by throwing here, so it never reaches the return below.
			throw new FunctionResolverException("mapAggAvg missing arguments - mapAggAvg(key,value)");
			
		}
		
		// With fewer than two arguments, a null key or a non-double value, no map changes and the
		// current averages are returned.
		if (args.getArgumentCount() > 1) {

			Variant argVariant = args.getArgumentAt(0);
			
			Object obj = isNULL(argVariant) ? null:argVariant.getObjectResult();

			argVariant = args.getArgumentAt(1);
			
				
			if(obj != null && argVariant.isDouble())
			{
				double value = argVariant.getDoubleValue();
				
				
				// A list key applies one value to every element, unwrapping Variant elements to
				// their inner objects; ["x","y"] with 3 adds 3 to both x and y.
				if(obj instanceof List)
				{
					List list = (List) obj;
					
					for(int i=0; i<list.size(); i++)
					{
						Object listObj = list.get(i);
										
						if(listObj instanceof Variant)
							listObj=((Variant)listObj).getObjectResult();
						
						Double total=(Double)totalMap.get(listObj);
						
						// The count starts at 1 on a key's first value, so the division here never
						// sees zero: values 4 then 6 give total 10, count 2, average 5.
						if(total != null)
						{
												
							Double count = (Double)countMap.get(listObj);
							
							
							total = new Double(total.doubleValue()+value);
							count = new Double(count.doubleValue()+1);
							
							totalMap.put(listObj, total);
							countMap.put(listObj, count);
							
							avgMap.put(listObj, new Double(total.doubleValue()/count.doubleValue()));
						}
						else
						{
							totalMap.put(listObj, new Double(value));
							countMap.put(listObj, new Double(1));
							avgMap.put(listObj, new Double(value));
						}

					}
					
					
				}
				else
				{
					Double total = (Double)totalMap.get(obj);
					
					if(total != null)
					{
						Double count = (Double)countMap.get(obj);

						total = new Double(total.doubleValue()+value);
						count = new Double(count.doubleValue()+1);
						
						
						totalMap.put(obj, total);
						countMap.put(obj, count);
						
						avgMap.put(obj, new Double(total.doubleValue()/count.doubleValue()));
						
						
							
					}
					else
					{
						totalMap.put(obj, new Double(value));
						countMap.put(obj, new Double(1));
						avgMap.put(obj, new Double(value));
					}
						
					
					
				}
				
				
				
				
				
				
				
			}
		}
		
		return new Variant(avgMap);
	}
	

	
	
}
