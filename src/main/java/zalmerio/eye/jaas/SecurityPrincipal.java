/*
 * Wraps a ZalmerioUser as a java.security Principal, together with the validator that
 * authenticated it and an optional external validator. Equality compares the wrapped users, while
 * the name, string form and hash code all come from the user's name.
 */
package zalmerio.eye.jaas;

import java.security.Principal;

import org.apache.log4j.Logger;

import zalmerio.eye.entities.ZalmerioUser;

public class SecurityPrincipal implements Principal, Cloneable{

	protected ZalmerioUser user;	
	protected Validator validator;
	
	// External validator
	protected Validator externalValidator;
	

	protected static final Logger log = Logger.getLogger(SecurityPrincipal.class);
	
	
	
	public SecurityPrincipal(ZalmerioUser user){
		this(user,null);
	}

	public SecurityPrincipal(ZalmerioUser user,Validator validator){
		this(user, validator, null );
	}
	
	public SecurityPrincipal(ZalmerioUser user,Validator validator,Validator externalValidator){
		this.user = user;
		this.validator = validator;
		this.externalValidator = externalValidator;
	}
	

	/**
	 * Requires a non-null user on this side; the other principal's user is passed to equals as is.
	 */
	public boolean equals(Object another)
	{
		if(another instanceof SecurityPrincipal)
		{
			return this.user.equals(((SecurityPrincipal)another).getUser());
		}
		else
			return false;
	}
	
	/**
	 * Create new clone
	 */
	public Object clone() 
	{
		SecurityPrincipal principal=null;
		try{
			// super.clone copies both validator references shallowly, and only the user is cloned
			// in depth; if cloning fails, the error is logged and null is returned.
			principal = (SecurityPrincipal)super.clone();
			if(this.user!=null)
				principal.user = (ZalmerioUser)this.user.clone();
		}catch(CloneNotSupportedException e){
			log.error("Failed to clone security principal "+this,e);
		}
		return principal;
	}
	
	public String toString()
	{
		return getName();
	}
	
	public int hashCode()
	{
		return getName().hashCode();
	}
	
	
	/**
	 * getName, toString and hashCode all depend on a non-null user.
	 */
	public String getName() {
		return user.getName();
	}

	public ZalmerioUser getUser(){
		return this.user;
	}

	public Validator getValidator() {
		return validator;
	}

	public Validator getExternalValidator() {
		return externalValidator;
	}

	public void setExternalValidator(Validator externalValidator) {
		this.externalValidator = externalValidator;
	}
	
}
