/*
 * Keeps one shared security session: the single instance from getInstance holds the logged-in
 * UserSecurity and a map of attributes. login stores whatever autenticate returns and logout
 * clears it; checkForPermission then asks about that user. Every caller of getInstance sees the
 * same user and attributes.
 */
package zalmerio.eye.security;

import java.util.HashMap;

public class ApplicationSecurityManager extends BaseSecurityManager{

  static private ApplicationSecurityManager manager = new ApplicationSecurityManager();
  
  
  private UserSecurity user;
  
  
  private HashMap attributes = new HashMap();
  
  

    protected ApplicationSecurityManager() {
    }

    public static ApplicationSecurityManager getInstance() {
        return manager;
    }
    
   
    
    public boolean logout() throws Exception {
        
    	this.user = null;
    	
    	return true;
    }
    
    
    public UserSecurity getUserSecurity() {
    	return this.user;
    }
    
    public boolean login(String username,String password) throws Exception
    {
    	// A null result from autenticate also clears any user logged in before; if autenticate
    	// throws, the earlier user stays.
    	this.user = autenticate(username, password);
    	
    	if(this.user!=null)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    public boolean checkForPermission(String permission)
    {
    	// With security disabled every permission is granted, even when nobody is logged in.
    	if(!ZalmerioSecurityManager.getInstance().isEnabled())
    	{
    		return true;
    	}
    	
    	UserSecurity security = getUserSecurity();
    	
    	// No user or an invalid one is refused, so isHavePermission is only reached with a
    	// non-null security and its null branch never applies here.
    	if(security!=null&&security.isValid())
    	{
    		return isHavePermission(security,permission); 
    	}
    	
    	return false;
    	
    }

    
    
    
 
    /**
     * retrieve attribute by key
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * set attribute by key
     */
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * remove attribute by key
     */
    public void removeAttribute(String key) {
        attributes.remove(key);
    }
    
    
   
}
