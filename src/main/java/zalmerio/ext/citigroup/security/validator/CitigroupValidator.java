/*
 * Decides whether a web request passes ticket validation, based on the request parameters and the
 * signed-in user's policies. validate(HttpServletRequest) wraps the request in a
 * WebCallbackHandler and delegates to validate(CallbackHandler). That method fetches the request
 * through a RequestCallback, stores its parameters with setParameters and asks the configuration
 * whether the user's policies need validation. When they do, the configured ticket validation
 * checks the parameters, and the outcome is kept in isValidate and also pushed to the
 * ExternalValidator held by the user's UserSecurity. getValidationURL and useValidator read the
 * same configuration.
 */
package zalmerio.ext.citigroup.security.validator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import zalmerio.ext.citigroup.security.thirdparty.CitiGroupTicketValidation;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ExternalValidator;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;

/**
 * Default Citigroup validator implementation.   
 *
 */
public class CitigroupValidator extends ExternalValidator
{
	
	/**
	 * Validator settings; while this is null, validate, getValidationURL and useValidator each
	 * parse conf/general/security/cgValidatorConf.xml under ZALMERIO_ROOT_PATH again on every
	 * call.
	 */
	protected CitigroupValidatorConfiguration cgConf;
	
	@Override
	public boolean validate(HttpServletRequest request)
	{
		return validate(new WebCallbackHandler(null, null, request));
	}
	
	public boolean validate(CallbackHandler callbackHandler)
	{
		if (callbackHandler == null)
		{
			return false;
		}
		
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new RequestCallback();
		
		CitigroupValidatorConfiguration conf = cgConf != null ? cgConf : CitigroupValidatorConfiguration.createCGValidatorConf(null);
		
		try
		{
			// The handler fills the RequestCallback with the request; an IOException or
			// UnsupportedCallbackException here returns false without changing isValidate or the
			// external validator.
			callbackHandler.handle(callbacks);

			HttpServletRequest request = ((RequestCallback)callbacks[0]).getRequest();
			// In the servlet API the values are String arrays; entries with a null name or value
			// are dropped before the copy is stored with setParameters and given to the ticket
			// validation.
			Map paramMap = request.getParameterMap();
			
			HashMap params = new HashMap();
			String paramName = null;
			Object paramValue = null;
			
			if (paramMap != null)
			{
				for (Iterator it = paramMap.keySet().iterator(); it.hasNext();)
				{
					paramName = (String)it.next();
					paramValue = paramMap.get(paramName);
					if (paramName != null && paramValue != null)
					{
						params.put(paramName, paramValue);
					}
				}
				
			}
			setParameters(params);
			
			// With no UserSecurity or no user, the name stays "NA" and validation stays required.
			String userName = "NA";
			boolean needsToValidate = true;

			UserSecurity security = WebSecurityManager.getInstance().getUserSecurity(request);
			if (security != null)
			{
				ZalmerioUser user = security.getUser();
				if (user != null)
				{
					// rolesUseValidator returns false as soon as one policy name is listed with
					// useValidator false; unlisted names count as needing validation. Example: for
					// policies A and B with only B listed as useValidator=false, needsToValidate
					// is false, so isValidate becomes true without a ticket check.
					Collection roles = user.getAllPoliciesNames();

					// Check to see if validation is required.
					needsToValidate = conf != null ? conf.rolesUseValidator(roles) : true;
					
					userName = user.getDisplayName();
				}
			}
			
			// Starts true and is read from the configuration only when validation is needed, so a
			// user who needs none makes the external validator below valid.
			boolean ignoreTicketValidation = true;
			
			if (conf != null)
			{

				if (needsToValidate)
				{
					ignoreTicketValidation = conf.isIgnoreTicketValidation();
					
					CitiGroupTicketValidation ticketValidation = conf.getCgTicketValidation();
					
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Citigroup validation - using ticket validaton " + (ticketValidation != null ? ticketValidation.toString() : "NULL"));
					
					if (ticketValidation != null)
					{
						isValidate = ticketValidation.validateTicket(params);
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Citigroup validation " + (isValidate ? "succeeded" : "failed") + " for user " + userName + " using parameters: " + formatParameterMap(params));
					}
					else
					{
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Citigroup validation failed for user " + userName + " - no ticket validation found");
						isValidate = false;
					}
				}
				else
				{
					isValidate = true;
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "No need to validate user " + userName);
				}
			}
			
			// The user's external validator is marked valid when ticket checks are ignored or
			// validation succeeded, while this method still returns isValidate alone.
			if (security != null)
			{
				Validator extValidator = security.getExternalValidator();
				if (extValidator != null && extValidator instanceof ExternalValidator)
				{
					((ExternalValidator)extValidator).setValid(ignoreTicketValidation || isValidate);
				}
			}

		}
		catch (IOException ioe)
		{
			return false;
		}
		catch (UnsupportedCallbackException uce)
		{
			return false;
		}
		
		return isValidate;
	}
	
	/**
	 * Builds the audit text by joining array values with ";" and entries with ",", so {a=[1,2],
	 * b=[x]} gives "parameters: a=1;2,b=x" in the map's iteration order. Values that are neither
	 * String nor String[] are left out, and a null or empty map gives "no parameters".
	 */
	protected String formatParameterMap(Map paramMap)
	{
		StringBuffer sb = new StringBuffer();
		if (paramMap != null)
		{
			if (!paramMap.isEmpty())
			{
				String key = null;
				Object value = null;
				String valueStr = null;
				for (Iterator it = paramMap.keySet().iterator(); it.hasNext();)
				{
					key = (String)it.next();
					value = paramMap.get(key);
					if (value instanceof String[])
					{
						StringBuffer strBf = new StringBuffer();
						String[] values = (String[])value;
						for (int i = 0; i < values.length; i++)
						{
							if (strBf.length() > 0)
							{
								strBf.append(";");
							}
							strBf.append(values[i]);
						}
						valueStr = strBf.toString();
					}
					else if (value instanceof String)
					{
						valueStr = (String)value;
					}
					else
					{
						valueStr = null;
					}
					
					if (valueStr != null)
					{
						if (sb.length() > 0)
						{
							sb.append(",");
						}
						sb.append(key + "=" + valueStr);
					}
				}
				
				return "parameters: " + sb.toString();
			}
			return "no parameters";
		}
		return "no parameters";
	}
	
	public CitigroupValidatorConfiguration getCgConf()
	{
		return cgConf;
	}

	public void setCgConf(CitigroupValidatorConfiguration cgConf)
	{
		this.cgConf = cgConf;
	}

	@Override
	public String getValidationURL()
	{
		// Reads validationUrl from cgConf or, when cgConf is null, from the default configuration
		// file.
		CitigroupValidatorConfiguration conf = cgConf != null ? cgConf : CitigroupValidatorConfiguration.createCGValidatorConf(null);
		if (conf != null)
		{
			return conf.getValidationUrl();
		}
		return null;
	}
	
	public void update(SecurityInfo info) {
		// Do nothing
	}
	
	/**
	 * Check whether the given role uses the validator.
	 */
	public boolean useValidator(String roleName)
	{
		// roleUsesValidator gives true for a role not listed in the configuration and false only
		// for one listed with useValidator false.
		CitigroupValidatorConfiguration conf = cgConf != null ? cgConf : CitigroupValidatorConfiguration.createCGValidatorConf(null);
		
		if (conf != null)
		{
			return conf.roleUsesValidator(roleName);
		}
		
		return false;
	}

}
