/*
 * Evaluates an expression in two phases: the first eveluate call runs the init formula inherited
 * from DataExpression, and every later call runs the aggregate formula when one was built. The two
 * formulas are linked through setShareFormulaContext. Both texts can also arrive together in one
 * string that is split at the INIT_EXPR_END marker.
 */
package zalmerio.eye.data.util.functions;

import com.japisoft.formula.Formula;

import java.util.HashMap;

public class DataAggExpression extends DataExpression {

    public static final String INIT_EXPR_END = "--END INIT--";
    
    protected String aggExpression = null;
    
    protected Formula aggExpr = null;
    
    /**
     * Set by the first eveluate call and not reset by any method here; from then on aggExpr is
     * used.
     */
    protected boolean isEveluated = false;

    public DataAggExpression() {
    }
    
    public DataAggExpression(String expression, String aggExpression) {
        this(expression, aggExpression, new HashMap());
    }
    
    public DataAggExpression(String expression, String aggExpression, HashMap defaultVariables) {
        setExpression(expression, aggExpression, defaultVariables);
    }
    
    public void setExpression(String expression, String aggExpression, HashMap defaultVariables) {
        int index = -1;

        // With no separate aggregate text, "init --END INIT-- agg" is split. The text after the
        // marker becomes aggExpression, and only the text before the marker is kept as expression. A marker
        // at index 0 is ignored.
        if (aggExpression == null && expression != null && (index = expression.indexOf(INIT_EXPR_END)) > 0	) {
        	aggExpression = expression.substring(index + INIT_EXPR_END.length()).trim();
        	expression = expression.substring(0, index);	
        }

        super.setExpression(expression, defaultVariables);
        this.aggExpression = aggExpression;
    	if (aggExpression != null && aggExpression.length() > 0) {
	        initAggExpression();
    	}
    }

    /**
     * updateFunctions gives aggExpr the NULL symbol and the aggregate function resolvers.
     * Exceptions are printed, not thrown, and if the Formula constructor throws, aggExpr keeps its
     * earlier value.
     */
    public void initAggExpression() {
       try {
           this.aggExpr = new Formula(aggExpression, true);
           updateFunctions(this.aggExpr);
           if (expr != null) {
               aggExpr.setShareFormulaContext(expr);
           }
           
           
       } catch (Exception e){
           
           System.out.println("expression = " + expression + " , " + defaultVariables);
            e.printStackTrace();
        }
        
    }  
    
    public String getAggExpression() {
        return aggExpression;
    }

    /**
     * Only stores the text; aggExpr is rebuilt by initAggExpression or setExpression, not here.
     */
    public void setAggExpression(String aggExpression) {
        this.aggExpression = aggExpression;
    }

    @Override
    public Object eveluate(HashMap variables) {
        // Without an aggregate formula, every call evaluates the init formula.
        if (this.isEveluated && this.aggExpr != null) {
            return eveluate(this.aggExpr, variables);
        }
        this.isEveluated = true;
        return eveluate(this.expr, variables);
        
    }

    
    @Override
    public Object clone() {
        
        DataAggExpression exp = null;
        try {
            exp = (DataAggExpression) super.clone();
            
            HashMap defVariables = defaultVariables == null? null :  (HashMap) defaultVariables.clone();
            
            // setExpression builds new Formula objects for the copy instead of sharing the
            // original's; the aggregate text is passed explicitly, so it is not split again.
            exp.setExpression(this.getExpression(), this.getAggExpression(), defVariables);
            return exp;
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        return null;
    }

    @Override
    public void appendDataExpression(DataExpression de) {
        super.appendDataExpression(de);
        // Aggregate formulas are linked only when both sides have one.
        if (de instanceof DataAggExpression) {
            DataAggExpression dae = (DataAggExpression)de;
            if (aggExpr != null && dae.aggExpr != null) {
                aggExpr.setShareFormulaContext(dae.aggExpr);
            }
        }
    }
    
   
    


}
