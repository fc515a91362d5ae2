/*
 * Extends the row evaluator to work on log Records and to accept filter#... references, which are
 * true when the record passes a filter collection. Filter references are resolved once, while
 * variables are extracted, through the LogBrowsingManager's FilterManager. lbm must therefore be
 * set before setExpression, as the String constructor does. At evaluation, data variables come
 * from the record's fields, filter variables from the collection's accept, and function variables
 * from the caller's map.
 */
package zalmerio.eye.data.util.functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;

public class LogDataExpressionEveluator extends DataExpressionEveluator {
    
    /**
     * Accepts a numeric id as in filter#-3, a quoted name as in filter#"Errors", or a word as in
     * filter#errors; group 1 is the part after "#".
     */
    public static final Pattern VARIABLES_FILTER_PATTERN = Pattern.compile("filter#((-?\\d+)|(\"[^\"]+\")|(\\w+))");
    
    
    protected LogBrowsingManager lbm = null;
    
    public LogDataExpressionEveluator() { }
    
    public LogDataExpressionEveluator(String e, LogBrowsingManager lbm) {
        setLbm(lbm);
        setExpression(e);
    }            
    
    public LogDataExpressionEveluator(DataExpression e, LogBrowsingManager lbm) {
        setLbm(lbm);
        // As in the base class, setExpr alone does not run initExp.
        setExpr(e);
    }

    public LogBrowsingManager getLbm() {
        return lbm;
    }

    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }
    
    @Override
    protected VariableInfo[] getVariableInfoFromExp(String exp) {
        // Rewriting again has no effect on text that initExp has already converted, since no "->"
        // remains.
        exp = DataExpressionHelper.updateExpressionToFunction(exp);
        VariableInfo[] result = DataExpressionHelper.getVariableInfoFromExp(exp);
        if (lbm == null || exp.indexOf("filter#") < 0) return result;
        ArrayList var = new ArrayList();
        var.addAll(Arrays.asList(result));
        Matcher m = VARIABLES_FILTER_PATTERN.matcher(exp);
        String key = null;
        HashMap filterMap = null;
        while (m.find()) {
            key = m.group(1);
            if (key == null) continue;
            if (key.startsWith("\"") && key.endsWith("\"")) {
                key = key.substring(1, key.length() - 1);
            }
            FilterManager mgr = lbm.getFilterManager();
            // The key is tried as an id first and then as a name. The name map is built once per
            // call, and with duplicate names the later collection in the list wins. A reference
            // that matches neither adds no variable.
            FilterCollection col = mgr.getFilterCollectionById(key);
            if (col == null) {
                // fall back to looking the filter up by name
                if (filterMap == null) {
                    filterMap = new HashMap();
                    List l = mgr.getFilterCollections();
                    for (int i = 0; i < l.size(); i++) {
                        FilterCollection c = (FilterCollection)l.get(i);
                        filterMap.put(c.getName(), c);
                    }
                }
                col = (FilterCollection)filterMap.get(key);
            }            
            if (col != null) {
                // The key keeps the full reference, quotes included, and the column index is
                // unused for filters.
                VariableInfo vi = new VariableInfo(m.group(0), 0, Boolean.FALSE);
                vi.setType("filter");
                vi.setObj(col);
                var.add(vi);
            }
        }
        return (VariableInfo[])var.toArray(new VariableInfo[var.size()]);
    }
    
    public Object eveluate(Record r, HashMap vars) {
        if (expr == null || r == null) {
            return null;
        }
        for (int i = 0; i < variables.length; i++) {
            // Any variable that cannot be bound, including one of an unknown type, makes the
            // result null.
            if (!eveluateVariable(r, vars, variables[i])) {
                return null;
            }
        }
        return expr.eveluate(vars);
    }
        
    protected boolean eveluateVariable(Record r, HashMap vars, VariableInfo vi) {
        if (vi.getType().equals("data")) {
            return eveluateDataVariable(r.getAllFields(), vars, vi);
        } else if (vi.getType().equals("filter")) {
            return eveluateFilterVariable(r, vars, vi);
        } else if (vi.getType().equals("function")) {
            return eveluateFunctionVariable(r, vars, vi);            
        }
        return false;       
    }
    
    protected boolean eveluateFunctionVariable(Record r, HashMap vars, VariableInfo vi) {
        return vars.containsKey(vi.getKey());
    }
    
    protected boolean eveluateFilterVariable(Record r, HashMap vars, VariableInfo vi) {
        if (vi.getObj() == null) {
            return false;
        }
        FilterCollection col = (FilterCollection)vi.getObj();
        // The record's match result is stored as Boolean.TRUE or Boolean.FALSE under the reference
        // key.
        Object val = col == null ? vi.getDefaultObj() : col.accept(r) ? Boolean.TRUE : Boolean.FALSE;
        vars.put(vi.getKey(), val);
        return true;
    }
}
