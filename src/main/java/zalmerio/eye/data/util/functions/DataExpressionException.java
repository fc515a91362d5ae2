/*
 * Checked exception that carries, beside the message and cause, the expression text that was being
 * processed; DataExpressionHelper.testExpression prefers that text over the DataExpression's own
 * when locating the failing line.
 */
package zalmerio.eye.data.util.functions;

public class DataExpressionException extends Exception {
    
    /**
     * Stays null when the no-argument constructor is used.
     */
    protected String expression = null;
    
    public DataExpressionException() {
        super();
    }
    
    public DataExpressionException(String message, Throwable cause, String exp) {
        super(message, cause);
        setExpression(exp);
    }
    
    public DataExpressionException(String message, String exp) {
        super(message);
        setExpression(exp);
    }
    
    public DataExpressionException(Throwable cause, String exp) {
        super(cause);
        setExpression(exp);
    }        

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
    
}
