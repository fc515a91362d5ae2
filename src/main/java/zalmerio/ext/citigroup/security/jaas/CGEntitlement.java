package zalmerio.ext.citigroup.security.jaas;

import java.util.HashMap;

import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;

/**
 * Provides user roles per application. The roles will be mapped into 
 * xplog roles which have certain policies attached to.
 * 
 * Data will be initialized during construction.
 * 
 */
public class CGEntitlement implements CitiGroupEntitlement{

	/**
	 * Keys are "<soeID>,<applicationID>" and values are role names, such as "app1dev,1" to
	 * "Application Operator".
	 */
	public HashMap applicationIdAndRole = new HashMap();
	
	/**
	 * Entries are fixed at construction.
	 */
	public CGEntitlement(){
		applicationIdAndRole.put("app1admin,1","Application Admin");
		applicationIdAndRole.put("app1dev,1","Application Operator");
		applicationIdAndRole.put("app3admin,3","Application Admin");
		applicationIdAndRole.put("app153176admin,153176","Application Admin");
		applicationIdAndRole.put("app153176dev,153176","Application Operator");
		applicationIdAndRole.put("app35099admin,35099","Application Admin");
		applicationIdAndRole.put("app147460admin,147460","Application Admin");
	}
	
	/**
	 * Returns null when the pair has no entry. The match is exact and case-sensitive.
	 */
	public String getApplicationIDandRole(String soeID,int applicationID) {
		return (String)applicationIdAndRole.get(soeID+","+applicationID);
	}

}
