/*
 * Evaluates an expression against each data row and writes the result as a string into column
 * colIndex. Every setExpression call builds a new DataExpressionEveluator. reset builds it again
 * only when forwardOnly is set. forwardOnly starts from the property
 * "log.expression.defaultForwardOnly" (default true) and can be overridden by the "forwardOnly"
 * attribute or by setForwardOnly. forwardOnlyStr keeps that override as text so getConfiguration
 * can write it back.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.util.XMLUtil;

/**
 * Expression based data transformer.
 * Adds extra colum
 */
public class ExpressionDataTransformer extends DataPatternTransformer{

    public static final String COL_INDEX_ATT = "colIndex";

    public static final String EXPRESSION_ATT= "expression";

    public static final String FORWARD_ONLY_ATT= "forwardOnly";
    
    /** expression */
    protected String expression = "";

    /** column index to set data */
    protected int colIndex = -1;
    
    /** compiled expression */
    protected DataExpressionEveluator eveluator = null;
    
    /** true if expression is based only on forward represented data; the expression is re-initialized on reset */
    protected boolean forwardOnly = 
        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("log.expression.defaultForwardOnly", true); 

    /** helper - store forward only value from config */
    protected String forwardOnlyStr = "";
    
    public ExpressionDataTransformer(){
    }

    public ExpressionDataTransformer(String expression, int colIndex){
        this.colIndex = colIndex;
        // A null expression is stored as "". setExpression compiles it straight away, so the
        // evaluator exists as soon as construction ends.
        setExpression(expression == null ? "" : expression);
    }
     
    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setExpression(XMLUtil.getAttribute(elem, EXPRESSION_ATT, ""));
        forwardOnlyStr = XMLUtil.getAttribute(elem, FORWARD_ONLY_ATT, null);
        // Only the exact text "true" gives true, and any other non-empty value gives false. A
        // missing or empty attribute keeps the property default.
        if(forwardOnlyStr != null && forwardOnlyStr.length() > 0)
            forwardOnly = forwardOnlyStr.equals("true");
    }
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        e.setAttribute(EXPRESSION_ATT, getExpression());
        // forwardOnlyStr starts as "", so an untouched transformer writes an empty attribute,
        // which setConfiguration ignores when it is read back.
        if(forwardOnlyStr != null)
            e.setAttribute(FORWARD_ONLY_ATT, forwardOnlyStr);
        return e;
    }

    /**
     * Transform given data pattern.
     * @param data to transform
     * @return transformed data - same as passed, with the expression value set in column colIndex 
     */
    public Object[] transformDataPattern(Object[] data){
        if(eveluator != null && data != null && colIndex >= 0){
            Object result = eveluator.eveluate(data);
            // A null result is stored as "" and any other result as its toString(). Without an
            // evaluator, the else branch blanks the column instead.
            if(result == null)
                data[colIndex] = "";
            else
                data[colIndex] = result.toString();
        } else if(data != null && colIndex >= 0 && colIndex < data.length){
            data[colIndex] = "";
        }
        return data;
    }

    /**
     * Get number of extra columns this transformator adds.
     */
    public int getExtraColumns(){
        // The one extra column is the one at colIndex that the result is written into.
        return 1;
    }

    public int getColIndex() {
        return colIndex;
    }
    
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
    
    public String getExpression() {
        return expression;
    }
    
    public void setExpression(String expression) {
        this.expression = expression;
        initExp();
    }

    protected void initExp(){
        // Building a new evaluator drops any state it kept from earlier rows.
        eveluator = new DataExpressionEveluator(expression);
    }
    
    public void reset(){
        // Forward-only expressions are rebuilt on reset so evaluation starts from fresh state.
        // Otherwise the current evaluator and its state are kept.
        if(forwardOnly)
            initExp();
    }

    public boolean isForwardOnly() {
        return forwardOnly;
    }
    
    public void setForwardOnly(boolean forwardOnly) {
        this.forwardOnly = forwardOnly;
        // Storing the value as text means getConfiguration writes it as the forwardOnly attribute.
        forwardOnlyStr = String.valueOf(forwardOnly);
    }
}
