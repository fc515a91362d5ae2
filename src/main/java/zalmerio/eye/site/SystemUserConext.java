/*
 * Builds the single system user context: no user, admin rights, and an empty include set treated
 * as everything.
 */
package zalmerio.eye.site;

/**
 * 
 * SystemUserConext
 *
 * The user context of the system itself (background jobs, tasks and audit entries): no user,
 * admin, and every member visible. A single instance is kept, so the audit manager can tell
 * system entries by identity.
 * 
 * 
 */
public class SystemUserConext extends UserContext
{
	/**
	 * Created eagerly when the class loads, so every caller gets the same instance. The protected
	 * constructor leaves subclasses as the only other way to create one.
	 */
	private static final SystemUserConext systemUserContext = new SystemUserConext();
	
	/**
	 * Creates the system context
	 */
	protected SystemUserConext()
	{
		setUser(null);
		setAdmin(true);
		setTreatEmptyIncSetAsAll(true);
	}
	
	/**
	 * Returns the system user context
	 * 
	 * @return
	 */
	public static SystemUserConext getSystemUserContext()
	{
		return systemUserContext;
	}
}
