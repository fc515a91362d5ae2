/*
 * Compiles an expression string into a Formula and evaluates it against variable maps.
 * setExpression or testExpression must run first. They convert the text through
 * DataExpressionHelper, strip comment lines, split brace blocks into separate formulas, attach the
 * NULL symbol and the aggregate functions, and record default values for symbols that have none.
 * Each evaluation merges general variables, then default variables until the first success, then
 * the caller's variables, writes them into the formula and returns its result. The static block
 * installs the simple functions into the formula library and maps the class keys used by
 * createDataExpression.
 */
package zalmerio.eye.data.util.functions;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.Variant;
import com.japisoft.formula.lib.AbstractLib;
import com.japisoft.formula.lib.Lib;
import com.japisoft.formula.lib.LibManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.data.util.functions.impl.simple.BlockFunction;

public class DataExpression implements Cloneable {    
    protected static final Logger log = Logger.getLogger(DataExpression.class);
    
     
    public static final Variant NULL_VAR = ZalmeRioFunctionConstants.NULL_VAR;
        
    
   
    protected String expression = null;
    

    /**
     * fallback symbol values, merged into the evaluation variables
     * until the first evaluation succeeds
     */
    protected HashMap defaultVariables = new HashMap();
    
    /**
     * Holds the xplgMerge flag that initGeneralVariables sets to false; it is merged first, so
     * default and caller values with the same name override it.
     */
    protected HashMap generalVariables = new HashMap();
    
    protected Formula expr = null;
    
    /**
     * Formulas built for brace blocks; filled only when the expression contains braces.
     */
    protected List blockFormulas = new ArrayList();
            
    protected String resultKey = "result";
    
    /**
     * False until an evaluation succeeds; updateDefaultsvariables resets it so the next evaluation
     * supplies the defaults again.
     */
    protected boolean useDefualtVars = false;
    
    protected int errorsCount = 0;
    
    /**
     * -1 logs every evaluation failure; otherwise at most this many failures are logged per
     * initExpression, which resets errorsCount.
     */
    protected int maxLogErrors = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("log.data.expression.maxLogErrors", 3);
    
     
   
    
    

    public DataExpression() {}
    
      
    public DataExpression(String expression) {
        setExpression(expression, new HashMap());
    }

    public DataExpression(String expression, HashMap defaultVariables) {
           setExpression(expression, defaultVariables);
    }
     
    /**
     * Always writes onto expr, whatever formula is being evaluated. Null becomes Variant.EMPTY.
     * Only Double, Boolean and Variant keep their type, Map and List are wrapped, and everything else,
     * Integer and Long included, is passed as its toString() text.
     */
    protected void updateVariables(Map map) {
        
        if (map == null) {
            return;
        }
        Iterator iter = map.keySet().iterator();
        
        while (iter.hasNext()) {
            String key = (String)iter.next();
            Object val = map.get(key);
            
            if (val == null) {
                expr.setSymbolValue(key, Variant.EMPTY);
                continue;
            }
            
            if (val instanceof Double) {
               
                expr.setSymbolValue(key, ((Double)val).doubleValue());
            }
                               
            
            else if (val instanceof Boolean) {
                expr.setSymbolValue(key, ((Boolean)val).booleanValue());
            }        
            
            
            else if (val instanceof Variant) {
                expr.setSymbolValue(key, (Variant)val);
            }

            else if (val instanceof Map || val instanceof List) {
                expr.setSymbolValue(key, new Variant(val));
                
            } else {
                expr.setSymbolValue(key, val.toString());
            }
        }
    }
    
    
    /**
     * The function learns its parent formula before it is registered; a null formula leaves the
     * function untouched.
     */
    public void updateFunction(ZalmerioAggFunction func, Formula formula) {
        if (formula != null) {
            func.setParentFormula(formula);
            formula.addFunctionResolver(func);
        }
        
    }
    
    protected void initDefaultSymbols(Formula formula) {
        if (formula !=null) {
            formula.setSymbolValue("NULL", NULL_VAR);
        }
    }
    
    /**
     * The aggregate functions are chosen from the text of this object's expression, whichever
     * formula is passed in.
     */
    public void updateFunctions(Formula formula) {
        
        if (formula != null) {
            
            initDefaultSymbols(formula);
            
            ZalmerioAggFunction[] funcs = ZalmeRioFunctionManager.getInstance().getAggFunctions(getExpression());
        
            for (int i=0; i < funcs.length; i++) {
               updateFunction(funcs[i], formula);
            }
        }
        
    }
    
    
    protected void createFormula() throws Exception {
        
        String exp = expression;

        // Example: "a\n# note\n  b" becomes "a\n\n  b" after the first replace, and the second
        // replace collapses a newline plus any following whitespace, blank lines included, into
        // one newline, giving "a\nb". A # on the first line is not removed.
        exp = exp.replaceAll("\n#.*", "\n");

        exp = exp.replaceAll("\n\\s*", "\n");
                
        if (exp.indexOf("{") >= 0) {
            
            BlockFormula block = createBlockFormula(exp, 0, "");                      
             
            // Child formulas from an earlier compile are discarded before the new ones are added.
            blockFormulas.clear();
            
            if (block != null) {
                // getAllChilds ends with the root block itself, so the root text becomes expr and
                // is also registered on expr as a BlockFunction named "xplgfunc", next to one
                // function per nested block.
                List list = block.getAllChilds();

                
                expr = new Formula(block.exp, false);
                               
                for (int i=0; i < list.size(); i++) {
                    BlockFormula childBlock = (BlockFormula)list.get(i);
                    // This constructor sits outside the try, so its errors propagate unchanged;
                    // only later failures whose message contains "syntax error" become a
                    // DataExpressionException carrying the block's raw text.
                    Formula formula = new Formula(childBlock.exp, false);

                    try {

                        BlockFunction function = new BlockFunction(childBlock.key, formula, expr);
                        
                        expr.addFunctionResolver(function);
                        
                        blockFormulas.add(formula);
                        
                        updateDefaultsvariables(formula);
                        
                    } catch (Exception e) {
                        
                        if (e.getMessage() != null && e.getMessage().indexOf("syntax error") >= 0) {
                                                        
                            throw new DataExpressionException("syntax error", childBlock.origExp);
                        }
                        throw e;
                        
                    }
                    
                    
                }

                                
                
                
            } else {

                expr = new Formula(exp, false);
                
            }
        
        } else {   
            expr = new Formula(exp, false);
        }
        
        
    }
    
    

    
    /**
     * Flat scan of the braces: each "{" opens a block that takes the text since the last "}", and
     * each "}" closes the latest block still open. A "}" before any "{" throws a syntax error, and
     * a "}" with no open block left returns null.
     */
    protected BlockFormula[] createBlockFormula(String expression) {
        
        String exp = expression;

       Pattern p = Pattern.compile("[{}]");

       Matcher m = p.matcher(exp);
       
       ArrayList list = new ArrayList();
       
       int index = -1;
       
       int lastIndex = 0;
       
       while (m.find()) {
           String s = m.group();
           
           index = m.start();
           
           boolean isStart = s.equals("{");
           
           if (!isStart && list.size() == 0) {
               throw new FunctionResolverException("syntax error");
           }    
               
           if (isStart) {         
               
               BlockFormula block = new BlockFormula();               
               
               block.start = index;
               
               if (index > 0) {
                                       
                   block.exp += expression.substring(lastIndex, index);
                                 
               }
               
               
               
               list.add(block);
               
           } else {
               
               boolean find = false;
               for (int i = list.size(); --i >= 0; ) {
                   BlockFormula pair = (BlockFormula)list.get(i);
 
                   if (pair.end == -1) {
                       pair.end = index + 1;
                       find = true;
                       break;
                   }
               }
               if (!find) return null;

               lastIndex = index + 1;
           }
           
       }
    
           
       return (BlockFormula[]) list.toArray(new BlockFormula[list.size()]);
        
    }
    
    
    /**
     * Builds one block starting at startIndex and recurses for each nested "{", which is replaced
     * in the block text by a call to the child's key. Example: for "a + {b}" the child at index 5
     * gets key "xplgfunc_1", exp "b" and end 6, and the root exp becomes "a + xplgfunc_1(true)"
     * with end 7.
     */
    protected BlockFormula createBlockFormula(String expression, int startIndex, String key) {
        
        int startBlock = expression.indexOf("{", startIndex); 
        int endBlock = expression.indexOf("}", startIndex); 

        BlockFormula result = new BlockFormula();
        
        result.start = startIndex;
        
        result.key = "xplgfunc" +  key;
        
        StringBuffer buffer = new StringBuffer();
       
        int counter = 0;
        int lastIndex = startIndex;
        while (startBlock >= 0 || endBlock >= 0) {           
            
            // A "}" before the next "{" closes this block; its text ends there, and anything after
            // it is left to the caller.
            if (startBlock == -1 || (endBlock >=0 && endBlock < startBlock)) {
                
                buffer.append(expression.substring(lastIndex, endBlock));
                
    
                
                break;
                
            }
            
            buffer.append(expression.substring(lastIndex, startBlock));
                      
            counter++;
            BlockFormula block = createBlockFormula(expression, startBlock + 1, key + "_" + counter);
   
            // A child without a closing "}" ends the scan: endBlock is set to the text length, so
            // this block ends there and keeps only its text before that child.
            if (block == null || block.end <= 0 ) {
                
                endBlock = expression.length();
                break;
                
            } else {
                
               // The call name matches the key under which createFormula registers the child's
               // BlockFunction.
               buffer.append(block.key +"(true)");
               
                // block.end is the index of the child's "}", so scanning resumes just after it.
                lastIndex = block.end + 1;
                startBlock = expression.indexOf("{", lastIndex);
                endBlock = expression.indexOf("}", lastIndex);
                
                result.childs.add(block);
                
            }
           
            
            
        }
        
        if (endBlock >= 0) {
                        
            result.end = endBlock;
            result.origExp = expression.substring(result.start, result.end);
            result.exp = buffer.toString().trim();
            
            
        } else {
                  
            // Reached when no closing brace was found for this block.
            result.origExp = expression.substring(result.start);
            
            // the top-level block also takes the text after its last child block
            if (result.start == 0) {
                buffer.append(expression.substring(lastIndex));
                result.exp = buffer.toString().trim();
                result.end = expression.length();
                
            }
            else result.exp =  result.origExp.trim();
            
        }
        
        
        
        return result;
        
    }
    
      
    
    
    
    /**
     * Functions and the NULL symbol are installed before defaults are computed, so NULL already
     * has a value and receives no default.
     */
    public void initExpression() throws Exception {
        errorsCount = 0;
        
        initGeneralVariables();
        
        createFormula();        
        updateFunctions(expr);        
        updateDefaultsvariables(expr);
       
    }
    
    /**
     * A symbol gets a default only if none is recorded and the formula throws when asked for its
     * value: FALSE for names starting with "filter#", NULL_VAR for all others. Example: in "x > 1"
     * with no value for x, x maps to NULL_VAR.
     */
    protected void updateDefaultsvariables(Formula formula) throws Exception {
        
        if (formula != null) {
        
            useDefualtVars = false;
            Enumeration e = formula.getSymbolsFromExpression();
            while (e.hasMoreElements()) {
            
                String key = (String) e.nextElement();
                if (!defaultVariables.containsKey(key)) {                        
                    try {
                        formula.getValueForSymbol(key);
                    } catch (Exception e1) {     
                        if (key.startsWith("filter#")) {
                            defaultVariables.put(key, Boolean.FALSE);
                        } else {
                            defaultVariables.put(key, NULL_VAR);                        
                        }

                    }
                }
            }
       }
        
        
    }
    
    
    public void initGeneralVariables() {
        setMergeVariable(generalVariables, false);
    }
    
    /**
     * Returns the stored text converted back by DataExpressionHelper; setExpression applies the
     * opposite conversion, and clone relies on this round trip to rebuild a copy.
     */
    public String getExpression() {
        return DataExpressionHelper.updateFunctionToExpression(expression);
        
        
    }
    
    /**
     * Compile failures are logged, not thrown, so expr may be null afterwards; testExpression does
     * the same setup but lets the exception through.
     */
    public void setExpression(String expression, HashMap defaultVariables ) {
                        
        this.expression = DataExpressionHelper.updateExpressionToFunction(expression);
        
        this.defaultVariables = defaultVariables;
        
        try {
            initExpression();
		  } catch (Exception e){
		      log.error("expression = " + expression + " , " + defaultVariables, e); 
		   }
  }
    
 
    
    public void testExpression(String expression, HashMap defaultVariables) throws Exception {
        this.expression = DataExpressionHelper.updateExpressionToFunction(expression);
        this.defaultVariables = defaultVariables;
        initExpression();
    }
    
    /**
     * Unlike eveluate, this always merges the default variables and lets evaluation errors
     * propagate; it returns false only when no formula exists, and the result value is discarded.
     */
    public boolean test(HashMap variables) throws Exception {
        if (expr == null) {
            return false;
        }
        HashMap map = new HashMap();
        map.putAll(generalVariables);
        map.putAll(defaultVariables);
        map.putAll(variables);
        updateVariables(map);                
        expr.evaluate();               
        useDefualtVars = true;       
        return true;
        
    }
    
    public Object eveluate(HashMap variables) {
        
        return eveluate(this.expr, variables);

    }
        
    /**
     * Later maps win: generalVariables, then defaultVariables until one evaluation has succeeded,
     * then the caller's variables. Example: a default x=NULL_VAR and a caller x=5 put 5 into the
     * formula. Any failure returns null, which callers cannot tell apart from a null result.
     */
    protected  Object eveluate(Formula expr, HashMap variables) {
        if (expr == null) {
            return null;
        }
        HashMap map = new HashMap();
        try {            
            map.putAll(generalVariables);            
            if (!useDefualtVars) {
                map.putAll(defaultVariables);
            }         
            
            map.putAll(variables);
            updateVariables(map);                
            Variant result  = expr.evaluate();               
            useDefualtVars = true;
           
            return result.getObjectResult();
           
        } catch (Exception e) {
            // With -1 the counter is never incremented; otherwise logging stops after maxLogErrors
            // failures.
            if (maxLogErrors == -1 || (errorsCount++ < maxLogErrors)) {
                log.error("Failed to eveluate expression " + expression + " with params " + map, e);    
            }
           return null;
        }
        
    }
    
    /**
     * defaultObj is also returned when evaluation failed, since failures return null.
     */
    public Object eveluate(HashMap variables, Object defaultObj) {
        
        Object result  = eveluate(variables);
        return result == null  ? defaultObj : result;
        
        
    }
    
    /**
     * Returns the live map, not a copy, so changes made by callers affect later evaluations.
     */
    public Map getDefaultVariables() {
        return defaultVariables;
    }    
    
    /**
     * The passed values override existing ones in a new map, so the caller's map object is not
     * kept. Missing-symbol defaults are then recomputed, which also makes the next evaluation
     * merge defaults again.
     */
    public void setDefaultVariables(HashMap defaultVariables) {
       HashMap vars =  new HashMap(this.defaultVariables);
       vars.putAll(defaultVariables);
       this.defaultVariables = vars;
       if (this.expr != null) {
           try {
               updateDefaultsvariables(this.expr);
           } catch (Exception e) {
                log.error("Failed to updateDefault variables", e);
           }
       }
    }

    
    @Override
    public Object clone() {
        
        DataExpression exp = null;
        try {
            // Object.clone copies field references, so the copy still shares generalVariables and
            // blockFormulas with the original; setExpression then gives the copy a new expr and a
            // copied defaults map.
            exp = (DataExpression) super.clone();
            HashMap defVariables = defaultVariables == null? null :  (HashMap) defaultVariables.clone();
            
            exp.setExpression(this.getExpression(), defVariables);
            return exp;
        } catch (Exception e) {
            log.error("Failed to clone data expression", e);
        }
    
        return null;
    }
    
    public String getResultKey() {
        return resultKey;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    /**
     * Links this formula's context to the other's; does nothing if either side has no formula.
     */
    public void appendDataExpression(DataExpression de) {
        if (expr != null && de.expr != null) {
            expr.setShareFormulaContext(de.expr);
        }
    }


    
    /**
     * Maps the short class keys accepted by createDataExpression to class names.
     */
    protected static HashMap classKeysMap = new HashMap();
    
    static {
        
        // Runs once when the class loads and installs every simple function into the library
        // returned by LibManager.getLib(), which is cast to AbstractLib.
        Lib mLib = 	LibManager.getLib();        
        ZalmerioFunction[] funcs = ZalmeRioFunctionManager.getInstance().getSimpleFunctions();
        AbstractLib aLib = (AbstractLib) mLib;
                
        for( int i=0; i < funcs.length; i++){
            aLib.install(funcs[i]);
        } 
        
        classKeysMap.put("simple", "zalmerio.eye.data.util.functions.DataExpression");
        classKeysMap.put("agg", "zalmerio.eye.data.util.functions.DataAggExpression");
    }
    
    /**
     * A null or empty key gives a plain DataExpression. An unmapped key is used as a class name,
     * and a null from ClassResourceManager also falls back to a plain DataExpression.
     */
    public static DataExpression createDataExpression(String classKey) {
        if (classKey == null || classKey.length() == 0) {
            return new DataExpression();
        }
        String key = (String)classKeysMap.get(classKey);
        if (key == null) {
            key = classKey;
        }
                
        DataExpression result = (DataExpression)ClassResourceManager.createObject(key);
        
        if (result == null) {
            return new DataExpression();
        }
        
        return result;
    }


    public HashMap getGeneralVariables() {
        return generalVariables;
    }


    public void setGeneralVariables(HashMap generalVariables) {
        this.generalVariables = generalVariables;
    }


    /**
     * Static so that callers can set the flag on any variable map.
     */
    public static void setMergeVariable(HashMap map, boolean isMerge) {
         map.put("xplgMerge", new Boolean(isMerge));
            
    }
    
    /**
     * Symbols are returned in the order the formula enumerates them; with no formula the array is
     * empty.
     */
    public String[] getExpressionVariables() throws Exception {
        
        if (expr != null) {
            
            HashSet set = new HashSet();
            
            Enumeration e = expr.getSymbolsFromExpression();
            
            ArrayList list = new ArrayList();
            while (e.hasMoreElements()) {                
                Object obj = e.nextElement();
                list.add(obj);    
                set.add(obj);
            }
            
            return (String[]) list.toArray(new String[list.size()]);
            
        }
        
        return new String[0];
    }

    /**
     * start is the index just after the block's "{" (0 for the root), and end is the index of its
     * "}" or the text length. exp is the text with children replaced by calls, and origExp is the
     * raw text from start.
     */
    class BlockFormula {

        int start = -1;
        int end = -1;
        String exp = "";
        String origExp = "";
        String key;
        ArrayList childs = new ArrayList();

        /**
         * Post-order: each child's descendants come before it, and this block comes last. Example:
         * a root R with child A, which has child B, gives [B, A, R].
         */
        public List getAllChilds() {
            ArrayList list = new ArrayList();
            for (int i=0; i < childs.size(); i++) {
                BlockFormula block  = (BlockFormula)childs.get(i);
                list.addAll(block.getAllChilds());
            }

            list.add(this);

            return list;	     
        }	



    }
    
    
    
    
}
