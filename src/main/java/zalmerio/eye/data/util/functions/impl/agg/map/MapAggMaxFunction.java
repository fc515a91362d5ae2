/*
 * Keeps the largest number seen per key across formula calls, taking a key or a list of keys as
 * the first argument and a number as the second. In merge mode it reads the partial map stored
 * under "maxMap" and folds it into maxMap key by key. It then stores maxMap back under that symbol
 * and throws. Otherwise each call updates maxMap and returns it wrapped in a Variant.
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

public class MapAggMaxFunction extends ZalmerioAggFunction {

	protected Map maxMap=new HashMap();

	long id=System.currentTimeMillis();

	public MapAggMaxFunction() {
		super("mapAggMax");
	}
	
	protected void init()
	{
		setAggValueForSymbol("maxMap", new Variant(new HashMap()), true);
	}

	
	@Override
	public Variant getValue(ListOfArgument args) {
		if(isMergeEveluate())
		{
			// merge the stored partial map into this instance's map
			removeAggValueForSymbol("maxMap", true);
			Map tmpMaxMap = (Map)getAggValueForSymbol("maxMap", new Variant(new HashMap()), true).getObjectResult();
			Iterator iter = tmpMaxMap.keySet().iterator();
	
			
			while(iter.hasNext())
			{
				Object key=iter.next();
				
				Double max=(Double)tmpMaxMap.get(key);
				
				if(maxMap.containsKey(key))
				{
					// A key present on both sides keeps the larger value, so stored 7 against
					// local 9 yields 9. Keys found only in the stored map are copied as they are.
					max = new Double(Math.max(((Double)maxMap.get(key)).doubleValue(), max.doubleValue()));
				}
				
				maxMap.put(key, max);
			}
			
			
			setAggValueForSymbol("maxMap", new Variant(maxMap), true);
			
			throw new FunctionResolverException("mapAggMax missing arguments - mapAggMax(key,value)");
			
		}
		// Calls with fewer than two arguments, a null key or a non-double value leave maxMap
		// unchanged and return it.
		if (args.getArgumentCount() > 1) {

			Variant argVariant = args.getArgumentAt(0);
			
			Object obj = isNULL(argVariant) ? null:argVariant.getObjectResult();
			
			argVariant = args.getArgumentAt(1);
			
				
			if(obj != null && argVariant.isDouble())
			{
				double value = argVariant.getDoubleValue();
				
				
				// Each list element, unwrapped from a Variant if needed, is compared separately
				// against the same value.
				if(obj instanceof List)
				{
					List list = (List) obj;
					
					for(int i=0; i<list.size(); i++)
					{
						Object listObj = list.get(i);
										
						if(listObj instanceof Variant)
							listObj=((Variant)listObj).getObjectResult();
						
						Double max=(Double)maxMap.get(listObj);
						
						// A key's first value is stored as it is, and later ones keep the larger:
						// 5, then 3, then 8 leaves 8.
						if(max != null)
						{
							max = new Double(Math.max(max.doubleValue(), value));
							maxMap.put(listObj, max);
						}
						else
						{
							maxMap.put(listObj, new Double(value));
						}

					}
				}
				else
				{
					Double max = (Double)maxMap.get(obj);
					
					if(max != null)
					{
						max = new Double(Math.max(max.doubleValue(), value));
						maxMap.put(obj, max);
					}
					else
					{
						maxMap.put(obj, new Double(value));
					}
					
				}
				
				
				
			}
		}
		
		return new Variant(maxMap);
	}
	

	
	
}
