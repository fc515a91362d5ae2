/*
 * Abstract base for formula functions plugged into the japisoft formula engine as
 * FunctionResolvers. getValue(String, args) accepts only calls whose name matches functionKey,
 * ignoring case, and hands the arguments to the subclass's getValue(args). Functions keep running
 * state as symbols in their parent Formula. By default a symbol name gets the suffix functionKey
 * plus uniqueID, so several instances in one formula do not overwrite each other. setParentFormula
 * must be called first. Until then the readers return their defaults and the writers and remover
 * do nothing.
 */
package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

public abstract class ZalmerioAggFunction implements FunctionResolver {
    
    /**
     * Shared across all instances and only advanced through the synchronized getGlobalCounter.
     */
    protected static long globalCounter = 0;
    protected Formula parentFormula = null;
    /**
     * Empty by default, so until createUniqueID runs the symbol suffix is the function key alone.
     */
    protected String uniqueID = "";
    protected String functionKey = null;
    
    
    public ZalmerioAggFunction() {
    }
    
    public ZalmerioAggFunction(String functionKey) {
        setFunctionKey(functionKey);
    }
    
    protected void init() {
        
    }
    
    /**
     * Pre-increments, so the first ID handed out is 1.
     */
    protected synchronized static long getGlobalCounter() {
        return ++globalCounter;
    }
    
    protected void createUniqueID() {
       uniqueID = String.valueOf(getGlobalCounter());
    }
    
    /**
     * Both a missing symbol (null result) and any exception from the formula yield defaultValue.
     * With key "sum" and uniqueID "3", symbol "count" with addSuffix is looked up as "countsum3".
     */
    protected Variant getAggValueForSymbol(String symbol, Variant defaultValue, boolean addSuffix) {
        if (parentFormula != null) {
            try {
                Variant result = parentFormula.getValueForSymbol(symbol + (addSuffix ?  getVariableSuffix() : ""));
                if (result == null) {
                    return defaultValue;
                }
                return result;
            }
            catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    /**
     * Exceptions from the formula are swallowed.
     */
    protected void removeAggValueForSymbol(String symbol, boolean addSuffix) {
        if (parentFormula != null) {
            try {
                parentFormula.removeSymbolValue(symbol + (addSuffix ?  getVariableSuffix() : ""));
            }
            catch (Exception e) {
              
            }
        }    
    }
    
    
    /**
     * Looks up with a null default, so the caller's primitive default is used only when the symbol
     * is absent or the lookup fails.
     */
    protected double getAggValueForSymbol(String symbol, double defaultValue, boolean addSuffix) {
        Variant result = getAggValueForSymbol(symbol, null, addSuffix);
        if (result == null) {
            return defaultValue;
        }
        return result.getDoubleValue();
    }
    
    
    protected boolean getAggValueForSymbol(String symbol, boolean defaultValue, boolean addSuffix) {
        Variant result = getAggValueForSymbol(symbol, null, addSuffix);
        if (result == null) {
            return defaultValue;
        }
        return result.getBooleanValue();
    }
    
    
    protected String 	getAggValueForSymbolStr(String symbol, String defaultValue, boolean addSuffix) {
        Variant result = getAggValueForSymbol(symbol, null, addSuffix);
        if (result == null) {
            return defaultValue;
        }
        return result.getStringValue();
    }
    
    protected void setAggValueForSymbol(String symbol, double value, boolean addSuffix) {
        if (parentFormula != null) {
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
        }    
    }
    
    protected void setAggValueForSymbol(String symbol, boolean value, boolean addSuffix) {
        if (parentFormula != null) {
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
        }
    }
    
    
    protected void setAggValueForSymbol(String symbol, String value, boolean addSuffix) {
        if (parentFormula != null) {
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
        }
    }
    
    protected void setAggValueForSymbol(String symbol, Variant value, boolean addSuffix) {
        if (parentFormula != null) {
            parentFormula.setSymbolValue(symbol + (addSuffix ? getVariableSuffix() : ""), value);
        }
    }
    
    
    
    
    
    public Formula getParentFormula() {
        return parentFormula;
    }
    
    
    
    /**
     * Runs the init hook each time a formula is attached.
     */
    public void setParentFormula(Formula parentFormula) {
        this.parentFormula = parentFormula;
        init();
    }
    
    /**
     * A matching key calls the subclass. A null or empty key raises the "no function class" error,
     * and any other name raises "incorrect function".
     */
    public Variant getValue(String function, ListOfArgument args) {
        if (functionKey != null && functionKey.equalsIgnoreCase(function)) {
            return getValue(args);
        }
        else 
            if (functionKey == null || functionKey.length() == 0) {
                throw new FunctionResolverException(
                        "There is no function class to the following function " + this.getClass().getName()
                    );            }
            
            else {
                throw new FunctionResolverException(
                        "incorrect function " + function
                    );
            }
            
    }
    
    public abstract Variant getValue(ListOfArgument args);
    
    
    
    /*	----------------------
     * Default Getter/Setter
     * ---------------------*/
    public String getFunctionKey() {
        return functionKey;
    }
    
    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }
    
    /**
     * Joins the function key and unique ID, skipping whichever is null or empty; both empty gives
     * "".
     */
    public String getVariableSuffix() {
        StringBuffer buffer = new StringBuffer();
        String funcKey = getFunctionKey();
        if (funcKey != null && funcKey.length() > 0) {
          buffer.append(funcKey);
        }
        String id = getUniqueID();
        if (id != null && id.length() > 0) {
            buffer.append(id);
        }
        return buffer.toString();
    }
    
    public String getUniqueID() {
        return uniqueID;
    }
    
    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }
     
    /**
     * Reads the unsuffixed "xplgMerge" symbol, which is shared by every function in the formula,
     * and defaults to false.
     */
    protected boolean isMergeEveluate() {
        return getAggValueForSymbol("xplgMerge", false, false);
    }
    
    /**
     * Compares with the NULL_VAR constant; a null Variant counts as not NULL.
     */
    protected boolean isNULL(Variant variant) {
         if (variant != null) {
             return variant.equals(ZalmeRioFunctionConstants.NULL_VAR);
         }
         return false;
    }
       
    
    /**
     * Looks up the symbol without a suffix.
     */
    protected boolean isNULL(String symbol) {
        Variant variant = getAggValueForSymbol(symbol, null, false);
        return isNULL(variant);
         
    }
    
}
