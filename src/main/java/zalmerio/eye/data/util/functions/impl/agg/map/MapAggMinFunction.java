/*
 * Keeps the smallest number seen per key across formula calls, taking a key or a list of keys as
 * the first argument and a number as the second. In merge mode it reads the partial map stored
 * under "minMap" and folds it into minMap key by key. It then stores minMap back under that symbol
 * and throws. Otherwise each call updates minMap and returns it wrapped in a Variant.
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

public class MapAggMinFunction extends ZalmerioAggFunction {

	protected Map minMap=new HashMap();

	long id=System.currentTimeMillis();

	public MapAggMinFunction() {
		super("mapAggMin");
	}
	
	protected void init()
	{
		setAggValueForSymbol("minMap", new Variant(new HashMap()), true);
	}

	
	@Override
	public Variant getValue(ListOfArgument args) {
		
		if(isMergeEveluate())
		{
			// merge the stored partial map into this instance's map
			removeAggValueForSymbol("minMap", true);
			Map tmpMaxMap = (Map)getAggValueForSymbol("minMap", new Variant(new HashMap()), true).getObjectResult();
			Iterator iter = tmpMaxMap.keySet().iterator();
	
			
			while(iter.hasNext())
			{
				Object key=iter.next();
				
				Double min=(Double)tmpMaxMap.get(key);
				
				if(minMap.containsKey(key))
				{
					// A key present on both sides keeps the smaller value, so stored 7 against
					// local 2 yields 2. Keys found only in the stored map are copied as they are.
					min = new Double(Math.min(((Double)minMap.get(key)).doubleValue(), min.doubleValue()));
				}
				
				minMap.put(key, min);
			}
			
			
			setAggValueForSymbol("minMap", new Variant(minMap), true);
			
			throw new FunctionResolverException("mapAggMin missing arguments - mapAggMin(key,value)");
			
		}

		
		// Calls with fewer than two arguments, a null key or a non-double value leave minMap
		// unchanged and return it.
		if (args.getArgumentCount() > 1) {
			
			
			Variant argVariant = args.getArgumentAt(0);
			
			Object obj = isNULL(argVariant) ? null:argVariant.getObjectResult();
			
			argVariant = args.getArgumentAt(1);
			
				
			if(obj != null && argVariant.isDouble())
			{
				double value = argVariant.getDoubleValue();
				
				
				if(obj instanceof List)
				{
					List list = (List) obj;
					
					for(int i=0; i<list.size(); i++)
					{
						Object listObj = list.get(i);
										
						// List elements wrapped in a Variant are unwrapped, so the inner object is
						// used as the map key.
						if(listObj instanceof Variant)
							listObj=((Variant)listObj).getObjectResult();
						
						Double min=(Double)minMap.get(listObj);
						
						// A key's first value is stored as it is, and later ones keep the smaller:
						// 5, then 3, then 8 leaves 3.
						if(min != null)
						{
							min = new Double(Math.min(min.doubleValue(), value));
							minMap.put(listObj, min);
						}
						else
						{
							minMap.put(listObj, new Double(value));
						}

					}
				}
				else
				{
					Double min = (Double)minMap.get(obj);
					
					if(min != null)
					{
						min = new Double(Math.min(min.doubleValue(), value));
						minMap.put(obj, min);
					}
					else
					{
						minMap.put(obj, new Double(value));
					}
					
				}
				
				
				
			}
		}
		
		return new Variant(minMap);
	}
	

	
	
}
