/*
 * A single-method contract: callers hand over the raw parameter map and get back only a yes or no
 * answer.
 */
package zalmerio.ext.citigroup.security.thirdparty;

import java.util.HashMap;

/**
 * Validates the SiteMinder ticket of a request (its parameters). Implementations are named by
 * class in the CitigroupTicketValidation element of the validator configuration.
 */
public interface CitiGroupTicketValidation
{
	public boolean validateTicket(HashMap params);
}
