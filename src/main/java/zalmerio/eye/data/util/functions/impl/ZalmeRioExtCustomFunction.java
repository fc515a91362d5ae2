/*
 * Adapts any FunctionResolver into a ZalmerioAggFunction by forwarding evaluation to it under its
 * own "class."-prefixed key, and maps a null answer to the NULL constant.
 */
package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

/**
 * Delegates evaluation to a custom FunctionResolver, registered under the
 * function key "class." followed by the resolver's class name.
 */
public class ZalmeRioExtCustomFunction extends ZalmerioAggFunction {
    
    
    protected FunctionResolver customFunction = null;
    
    /**
     * Leaves the key null until setCustomFunction supplies a resolver.
     */
    public ZalmeRioExtCustomFunction(){
        
    }
    public ZalmeRioExtCustomFunction(FunctionResolver customFunction){
        super("class." + customFunction.getClass().getName());
        this.customFunction = customFunction;
            
    }
    
    
    /**
     * Forwards getFunctionKey() as the function name, so the wrapped resolver sees the "class."
     * key rather than the name the formula used.
     */
    public Variant getValue(ListOfArgument args) {
         if (customFunction == null) {
            throw new FunctionResolverException(
                    "syntax error - There is no function class to the following function "
                          + getFunctionKey());
        }
        Variant result = customFunction.getValue(getFunctionKey(), args);
        return (result == null) ? ZalmeRioFunctionConstants.NULL_VAR : result;
  }
    
    public FunctionResolver getCustomFunction() {
        return customFunction;
    }
    
    /**
     * Passing null clears the resolver but keeps the previous key.
     */
    public void setCustomFunction(FunctionResolver customFunction) {
        this.customFunction = customFunction;
        if (customFunction != null) {
            setFunctionKey("class." + customFunction.getClass().getName());
        }
    }


}
