/*
 * Mutable holder that passes the current realm to factories; the realm is null until it is set.
 */
package zalmerio.eye.jaas;

/**
 * What the security manager hands to the login: the realm in use.
 */
public class SecurityInfo
{
	protected Realm realm;

	public SecurityInfo()
	{
	}

	public Realm getRealm()
	{
		return realm;
	}

	public void setRealm(Realm realm)
	{
		this.realm = realm;
	}
}
