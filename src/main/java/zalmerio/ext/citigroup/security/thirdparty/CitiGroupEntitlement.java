package zalmerio.ext.citigroup.security.thirdparty;

/**
 * Gives the role a Citigroup user (SOE id) has in an application. Implementations are named by
 * class in the realm factory's CitigroupEntitlement element.
 */
public interface CitiGroupEntitlement
{
	/**
	 * @return the role name, or null (or "none") when the user has no role in the application
	 */
	public String getApplicationIDandRole(String soeID, int applicationID);
}
