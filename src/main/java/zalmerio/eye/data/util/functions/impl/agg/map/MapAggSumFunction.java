/*
 * Keeps a running total of numbers per key across formula calls, taking a key or a list of keys as
 * the first argument and a number as the second. In merge mode it reads the partial map stored
 * under "sumMap" and adds it into sumMap key by key. It then stores sumMap back under that symbol
 * and throws. Otherwise each call updates sumMap and returns it wrapped in a Variant.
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

public class MapAggSumFunction extends ZalmerioAggFunction {

	protected Map sumMap=new HashMap();

	long id=System.currentTimeMillis();

	public MapAggSumFunction() {
		super("mapAggSum");
	}
	
	protected void init()
	{
		setAggValueForSymbol("sumMap", new Variant(new HashMap()), true);
	}

	
	@Override
	public Variant getValue(ListOfArgument args) {
		
		if(isMergeEveluate())
		{
			// merge the stored partial map into this instance's map
			removeAggValueForSymbol("sumMap", true);
			Map tmpSumMap = (Map)getAggValueForSymbol("sumMap", new Variant(new HashMap()), true).getObjectResult();
			Iterator iter = tmpSumMap.keySet().iterator();
	
			
			while(iter.hasNext())
			{
				Object key=iter.next();
				
				Double sum=(Double)tmpSumMap.get(key);
				
				if(sumMap.containsKey(key))
				{
					// Partial sums for a shared key are added, so stored 10 plus local 4 gives 14.
					// Keys found only in the stored map are copied as they are.
					sum = new Double(((Double)sumMap.get(key)).doubleValue()+sum.doubleValue());
				}
				
				sumMap.put(key, sum);
			}
			
			
			setAggValueForSymbol("sumMap", new Variant(sumMap), true);
			
			throw new FunctionResolverException("mapAggSum missing arguments - mapAggSum(key,value)");
			
		}
		
		// Calls with fewer than two arguments, a null key or a non-double value leave sumMap
		// unchanged and return it.
		if (args.getArgumentCount() > 1) {
			
			Variant argVariant = args.getArgumentAt(0);
			
			Object obj = isNULL(argVariant) ? null:argVariant.getObjectResult();
			
			argVariant = args.getArgumentAt(1);
			
				
			if(obj != null && argVariant.isDouble())
			{
				double value = argVariant.getDoubleValue();
				
				
				// Every list element receives the full value, so ["a","b"] with 2 adds 2 to each
				// key, and a total across keys counts that value twice.
				if(obj instanceof List)
				{
					List list = (List) obj;
					
					for(int i=0; i<list.size(); i++)
					{
						Object listObj = list.get(i);
										
						if(listObj instanceof Variant)
							listObj=((Variant)listObj).getObjectResult();
						
						Double sum=(Double)sumMap.get(listObj);
						
						// A key's first value starts its sum; later values are added, so 5 then 3
						// gives 8.
						if(sum != null)
						{
							sum = new Double(sum.doubleValue()+value);
							sumMap.put(listObj, sum);
						}
						else
						{
							sumMap.put(listObj, new Double(value));
						}

					}
				}
				else
				{
					Double sum = (Double)sumMap.get(obj);
					
					if(sum != null)
					{
						sum = new Double(sum.doubleValue()+value);
						sumMap.put(obj, sum);
					}
					else
					{
						sumMap.put(obj, new Double(value));
					}
					
				}
				
				
				
			}
		}
		
		return new Variant(sumMap);
	}
	

	
	
}
