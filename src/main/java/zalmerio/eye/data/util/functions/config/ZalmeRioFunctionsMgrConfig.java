/*
 * Turns the "Function" children of a configuration root into simple and aggregate function
 * configs, stores each in its map under getKey(), and can write them back out under a FunctionMgr
 * element. ZalmeRioFunctionManager merges these maps into its own.
 */
package zalmerio.eye.data.util.functions.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioFunctionsMgrConfig {

	public static final String FUNCTION_MGR_TAG = "FunctionMgr";
	
	protected HashMap simpleFunctions = new HashMap();
	protected HashMap aggFunctions = new HashMap();
	
	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "Function");
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				ZalmeRioFunctionConfig config = null;
				
				// A classKey attribute lets Configurator choose the config class. Without one, or
				// if that gives null, type "agg" in any case gives an aggregate config, and any
				// other or missing type gives a simple one.
				String classKey = XMLUtil.getAttribute(e, "classKey", null);  
				if(classKey != null) {
					config = (ZalmeRioFunctionConfig) Configurator.createInstance(e);
				}
				if(config == null) {
					String type = XMLUtil.getAttribute(e, "type", "simple");
					if(type.equalsIgnoreCase("agg")) {
						config = new ZalmeRioFunctionAggConfig();
					} else {
						config = new ZalmeRioFunctionSimpleConfig();
					}
				}
				config.setConfiguration(e);
				// The aggregate test comes first. A config of neither kind is still configured but
				// is stored in neither map.
				if(config instanceof ZalmeRioFunctionAggConfig) {
					addAggFunction((ZalmeRioFunctionAggConfig)config);
				} else if(config instanceof ZalmeRioFunctionSimpleConfig) {
					addSimpleFunction((ZalmeRioFunctionSimpleConfig)config);
				}
			}
		}
	}
	
	/**
	 * Simple functions are written before aggregate ones; within each group the order follows
	 * HashMap iteration, and null elements are skipped.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FUNCTION_MGR_TAG);
		Iterator  iter = simpleFunctions.values().iterator();
		while(iter.hasNext()) {
			ZalmeRioFunctionSimpleConfig config = (ZalmeRioFunctionSimpleConfig)iter.next();
			Element e = config.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		
		Iterator  aggIter = aggFunctions.values().iterator();
		while(aggIter.hasNext()) {
			ZalmeRioFunctionSimpleConfig config = (ZalmeRioFunctionSimpleConfig)aggIter.next();
			Element e = config.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

	
	public HashMap getAggFunctions() {
		return aggFunctions;
	}

	public void setAggFunctions(HashMap aggFunctions) {
		this.aggFunctions = aggFunctions;
	}

	/**
	 * A config with an existing key replaces the earlier one.
	 */
	public void addAggFunction(ZalmeRioFunctionAggConfig config) {
		aggFunctions.put(config.getKey(), config);
	}
	
	
	public HashMap getSimpleFunctions() {
		return simpleFunctions;
	}

	public void setSimpleFunctions(HashMap simpleFunctions) {
		this.simpleFunctions = simpleFunctions;
	}

	public void addSimpleFunction(ZalmeRioFunctionSimpleConfig config) {
		simpleFunctions.put(config.getKey(), config);
	}
}
