/*
 * Abstract validator that checks an HTTP request; it exposes a validation URL and a parameter map,
 * and a setter lets outside code record the result in the inherited validity flag.
 */
package zalmerio.eye.jaas.base;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public abstract class ExternalValidator extends AbstractZalmerioValidator{

	
	protected HashMap parameters;
	
	
	public static final String EXTERNAL_TYPE="external";
	
	public abstract String getValidationURL();
	
	
	public abstract boolean validate(HttpServletRequest request);


	public void setValid(boolean isValid) {
		// isValid reads this same flag.
		this.isValidate = isValid;
	}
	
	
	public HashMap getParameters() {
		return parameters;
	}

	public void setParameters(HashMap parameters) {
		this.parameters = parameters;
	}
	
	
}
