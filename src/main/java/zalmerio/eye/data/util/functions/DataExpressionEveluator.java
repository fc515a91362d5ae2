/*
 * Evaluates a DataExpression against one row of values given as an Object array. setExpression
 * rewrites "->" to "#" and extracts the variable references. initExp then either builds the
 * DataExpression with per-variable defaults or installs those defaults on an existing one.
 * eveluate binds each referenced column of the row into a map, converting dates and numeric text
 * to Double, and hands the map to the expression. Only initExp fills the variables array, so an
 * evaluator built from a DataExpression alone binds nothing until initExp is called.
 */
package zalmerio.eye.data.util.functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DataExpressionEveluator implements Cloneable {
    
    protected static final Logger log = Logger.getLogger(DataExpressionEveluator.class);
    
    protected DataExpression expr = null;
    
    protected String expression = null;
    
    protected VariableInfo[] variables = new VariableInfo[0];
    
    public DataExpressionEveluator() { }
    
    public DataExpressionEveluator(DataExpression e) {
        setExpr(e);
    }
    
    public DataExpressionEveluator(String expression) {
        setExpression(expression);
    }
    
    public DataExpression getExpr() {
        return expr;
    }

    public void setExpr(DataExpression expr) {
        this.expr = expr;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
        initExp();
    }
    
    /**
     * The string set through setExpression wins. The text of an existing expr is used only when
     * that string is null or empty, and in that case it is not run through the "->" rewrite. With
     * neither text, the method returns and leaves variables and expr untouched.
     */
    public void initExp() {
        ArrayList var = new ArrayList();
        String exp = DataExpressionHelper.updateExpressionToFunction(this.expression);
        if (expr != null && (exp == null || exp.length() == 0)) {
            exp = expr.getExpression();
        }
        if (exp == null || exp.length() <= 0) {
            return;
        }        
        variables = getVariableInfoFromExp(exp);
        HashMap vars = new HashMap();
        for (int i = 0; i < variables.length; i++) {
            vars.put(variables[i].getKey(), variables[i].getDefaultObj());            
        }
        // An existing expr keeps its own text and only receives the new defaults.
        if (expr == null) {
            expr = new DataExpression(exp, vars);
        } else {
            expr.setDefaultVariables(vars);
        }
    }    
    
    protected VariableInfo[] getVariableInfoFromExp(String exp) {
        return DataExpressionHelper.getVariableInfoFromExp(exp);
    }
    
    public Object eveluate(Object[] data) {
        return eveluate(data, new HashMap());
    }
    
    /**
     * The caller's map is filled in place and must already hold every "f" function variable. The
     * first variable that cannot be bound makes the result null, and any earlier bindings stay in
     * the map.
     */
    public Object eveluate(Object[] data, HashMap vars) {
        if (expr == null || data == null) {
            return null;
        }
        for (int i = 0; i < variables.length; i++) {
            if (!eveluateVariable(data, vars, variables[i])) {
                return null;
            }
        }
        return expr.eveluate(vars);
    }
    
    protected boolean eveluateVariable(Object[] data, HashMap vars, VariableInfo vi) {
        if (vi.getType().equals("data")) {
            return eveluateDataVariable(data, vars, vi);
        } else if (vi.getType().equals("function")) {
            return eveluateFunctionVariable(data, vars, vi);            
        }
        return false;       
    }
    
    protected boolean eveluateFunctionVariable(Object[] data, HashMap vars, VariableInfo vi) {
        return vars.containsKey(vi.getKey());
    }
    
    protected boolean eveluateDataVariable(Object[] data, HashMap vars, VariableInfo vi) {
        // Index -1 comes from a reference numbered 0, such as "n0", which maps to no column.
        if (vi.getIndex() == -1) {
            return false;
        }
        Object obj = null;
        if (data[vi.getIndex()] == null) {
            return false;
        } else if (data[vi.getIndex()] instanceof Date) {
            // Dates are bound as their epoch milliseconds so they compare as numbers.
            obj = new Double(((Date)data[vi.getIndex()]).getTime());
        } else {
            String str = data[vi.getIndex()].toString();
            str = str == null? null : str.trim();
            if (str == null) {
                return false;
            }
            obj = str;
            // digits with at most one dot are converted to a Double
            if (str != null && str.length() > 0 && Character.isDigit(str.charAt(0))) {
                try {
                    char c = ' ';
                    boolean digit = true;
                    boolean dotInUsed = false;
                    for (int i = 0; i < str.length(); i++) {
                        c = str.charAt(i);
                        if (c == '.') {
                            if (dotInUsed) {
                                digit = false;
                                break;
                            }
                            dotInUsed = true;
                        } else if (!digit) {
                            break;
                        } else {
                            digit = Character.isDigit(c);
                        }
                    }
                    if (digit) {
                        obj = new Double(str);
                    }
                } catch (Exception nfe) { }
            }
        }
        vars.put(vi.getKey(), obj);
        return true;
    }
    
    @Override
    public Object clone() {
        DataExpressionEveluator eveluator = null;
        try {
            eveluator = (DataExpressionEveluator)super.clone();
            // The clone shares the variables array but gets its own copy of expr. With expr null
            // the call fails, the failure is logged and null is returned.
            eveluator.setExpr((DataExpression)expr.clone());
            return eveluator;
        } catch (Exception e) {
            log.error("Failed to clone data expression eveluator", e);
        }
        return null;
    }
}
