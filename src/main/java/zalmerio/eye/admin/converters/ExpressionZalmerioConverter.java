/*
 * Turns an expression into a computed column that refers to other columns by name. setData either
 * strips quotes or parses leading settings, then keeps the trimmed expression. getDataTransformer
 * and testExpression rewrite each named converter reachable through the next and prev links into a
 * column reference. The chain links and column indexes must therefore be in place before those
 * calls.
 */
package zalmerio.eye.admin.converters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.transformers.ExpressionDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class ExpressionZalmerioConverter  extends ZalmerioConverter {
	protected String expression ="";

    public ExpressionZalmerioConverter() {
    }
	
	public ExpressionZalmerioConverter(String expression) {
		this.expression = expression;
	}
	
	@Override
	public void setData(String data) {
		setDataPattern(data);
		boolean checkForBasicData = true;
		// A fully quoted expression is taken literally: the quotes are removed and no settings are
		// parsed from it.
		if (data.startsWith("'") && data.endsWith("'")) {
			data = data.substring(1,data.length()-1);
			checkForBasicData  = false;
		}
		
		if (checkForBasicData) {
			int index = data.indexOf(",");
			// Settings are parsed only when the text has a comma and an '=' past its first
			// character.
			if (index > 0) {
				int equalsIndex = data.indexOf("=");
				if (equalsIndex > 0) {
					data = updateBasicData(data);
				}
			}
		}
		expression = data.trim(); 
	}

	@Override
	public MaskColumn getMaskColumn() {
		MaskColumn mask = new StringMask();
		
		String columnType = prop.getProperty("columnType");
		if (columnType != null && columnType.length() > 0) {
			if (columnType.equalsIgnoreCase("number")) {
				mask = new NumberMask();
			}
		}
		
		updateColumnName(mask);
		return mask;
	}

	@Override
	public String getPattern() {
		return "";
	}

	@Override
	public String getType() {
		return "expression";
	}

	protected Map getConverterByNames() {
		// This converter itself is not visited. Names are unique map keys, so a later put wins and
		// a match found walking prev replaces one found walking next.
		ZalmerioConverter result = next;
		HashMap map = new HashMap();
		while(result != null) {
			if (result.getColumnName() != null && result.getColumnName().length() > 0) {
				map.put(result.getColumnName(), result);
			}
			result = result.next;
		}
		
		result = prev;
		while(result != null) {
			if (result.getColumnName() != null && result.getColumnName().length() > 0) {
				map.put(result.getColumnName(), result);
			}
			result = result.prev;
		}
		return map;
	}
	
	// replaces column names in the expression with their column references (s<n> / n<n>)
	protected String updateExpressionIndexes(String exp) {
		String result = exp;
		Map map = getConverterByNames();
		// Converters are visited in HashMap order, which is unspecified.
		Iterator iter = map.entrySet().iterator();
		ZalmerioConverter converter;
		String name;
		Map.Entry entry;
		String[] names;
		String type;
		String n;
		while(iter.hasNext()) {
			entry = (Map.Entry)iter.next();
			name = (String)entry.getKey();
			converter = (ZalmerioConverter)entry.getValue();
			names = converter.getConveterExtNames();
			if (names != null && names.length != 0) {
				type = "s";
				
				// Sorting and walking backwards replaces longer names before their prefixes, e.g.
				// abc before ab, so the ab replacement cannot split abc.
				String[] sorted = names.clone();
				Arrays.sort(sorted);
				for(int i=sorted.length;--i>=0;) {
					n = sorted[i];
					// Extension names map to the columns ending at this converter's index and
					// always get s. With index 5 and names a,b,c, a becomes s3, b s4 and c s5,
					// while the main name becomes s6 or n6.
					result = ZalmerioUtil.replaceAll(result, n, type+(converter.getColumnIndex() - names.length + 1 + Arrays.asList(names).indexOf(n)),false);	           	
				}
				if (converter.getType().equals("number")) {
					type = "n";
				}
				
				result = ZalmerioUtil.replaceAll(result, name, type+(converter.getColumnIndex() + 1),false);
			} else {
				type = "s";
				if (converter.getType().equals("number")) {
					type = "n";
				}
				result = ZalmerioUtil.replaceAll(result, name, type+(converter.getColumnIndex() + 1),false);
			}
		}
		
		return result; 
	}

	@Override
	public DataPatternTransformer getDataTransformer() {
		String exp = updateExpressionIndexes(expression);
		
		ExpressionDataTransformer result = new ExpressionDataTransformer(exp,getColumnIndex());
		
		String forwardOnly = prop.getProperty("forwardOnly");
		// Any value other than true or false, in any case, leaves the transformer's default.
		if (forwardOnly != null) {
			if (forwardOnly.equalsIgnoreCase("true")) {
				result.setForwardOnly(true);
			} else if (forwardOnly.equalsIgnoreCase("false")) {
				result.setForwardOnly(false);
			}
		}
		
		return result;
	}
	
	public boolean testExpression() throws Exception{
		String exp = updateExpressionIndexes(expression);
		if (exp != null) {
			DataExpressionEveluator eveluator = new DataExpressionEveluator(exp);
			DataExpression expr = eveluator.getExpr();
			
			// An expression that does not parse gives false. Exceptions from parsing or testing
			// propagate to the caller.
			if (expr != null) {
				return DataExpressionHelper.testExpression(expr);
			}
		}
		return false;
	}

	@Override
	public boolean isPatternColumn() {
		return false;
	}

}
