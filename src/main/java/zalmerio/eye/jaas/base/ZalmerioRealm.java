/*
 * Extends a realm with listing, adding and removing users, groups and policies, and with adding a
 * user together with a password. It also adds detection of changes in the realm's store, and
 * disposal.
 */
package zalmerio.eye.jaas.base;

import java.util.Collection;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Realm;

/**
 * A realm that ZalmeRio manages: users, groups and policies can be listed, added and removed.
 */
public interface ZalmerioRealm extends Realm
{
	public Collection getUsers();

	public Collection getGroups();

	public Collection getPolicies();

	public void addUser(ZalmerioUser user);

	/**
	 * Adds the user together with a password.
	 */
	public void addUser(ZalmerioUser user, String password);

	public void removeUser(String name);

	public void addGroup(ZalmerioGroup group);

	public void removeGroup(String name);

	public void addPolicy(ZalmerioPolicy policy);

	public void removePolicy(String name);

	/**
	 * @param doUpdate reload the realm when it changed
	 * @return true when the realm's store changed since last checked
	 */
	public boolean isRealmChanged(boolean doUpdate);

	/**
	 * Releases what the realm holds; the database realm also stops its reload timer here.
	 */
	public void dispose();
}
