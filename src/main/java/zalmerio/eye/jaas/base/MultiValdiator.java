/*
 * Combines several validators under one of two rules: with validFromAll every child must pass,
 * otherwise one passing child is enough. Validation and the validity check stop at the first child
 * that decides the outcome, so later children may never be called. User details come from the
 * first details validator that reports a non-empty username, and groups are merged from every
 * details validator. Searchers from AbstractZalmerioValidator children are combined into null, a
 * single searcher or a MultiPrincipalSearcher.
 */
package zalmerio.eye.jaas.base;

import java.util.ArrayList;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public class MultiValdiator extends AbstractZalmerioValidator{

	
	
	/**
	 * Empty by default, so every method works before setValidators is called.
	 */
	protected Validator[] validators = new Validator[0];
	protected boolean validFromAll = false;
	
	public boolean validate(CallbackHandler callbackHandler) {
			
		// The starting value is the answer when no child decides: true in all-mode when none
		// failed, including when there are no children, and false in any-mode when none passed.
		// Example: any-mode with children [false, true, x] returns true at the second child, and x
		// is never called.
		boolean result = validFromAll;
		
		for(int i=0;i<validators.length;i++){
			boolean valid =validators[i].validate(callbackHandler);
			if(validFromAll){
				if(!valid)
					return false;
			}else{
				if(valid)
					return true;
			}
				
		}				
		return result;

	}

	
	public boolean isValid()
	{
		// Same short-circuit as validate, applied to each child's stored result.
		boolean result = validFromAll;
		
		for(int i=0;i<validators.length;i++){
			boolean valid =validators[i].isValid();
			if(validFromAll){
				if(!valid)
					return false;
			}else{
				if(valid)
					return true;
			}
				
		}							
		return result;
	}
	
	
	public String getUserName() {
		// The object's own username is returned only when no child is a details validator;
		// otherwise, if no child has a non-empty name, the value from the last child checked is
		// returned.
		String result = this.username;		
		for(int i=0;i<validators.length;i++){
			if(validators[i] instanceof DetailsValidator){
				result = ((DetailsValidator)validators[i]).getUserName();
				if(result!=null && result.length()>0)
					return result;					
			}
		}
		return result;				
	}

	public String getDisplayName() {
		// Returns the display name of the first child with a non-empty username, even if that
		// display name is null; otherwise the result is whatever the last username check produced.
		String result = null;
		
		for(int i=0;i<validators.length;i++){
			if(validators[i] instanceof DetailsValidator){
				result = ((DetailsValidator)validators[i]).getUserName();
				if(result!=null && result.length()>0){
					String displayName = ((DetailsValidator)validators[i]).getDisplayName();
					result = displayName;
					return result;
				}
			}
		}
		return result;			
	}


	public String[] getAssociatedGroups() {
		ArrayList list = new ArrayList();
		for(int i=0;i<validators.length;i++){
			if(validators[i] instanceof DetailsValidator){				
				String[] result = ((DetailsValidator)validators[i]).getAssociatedGroups();
				if(result!=null && result.length>0){
					for(int j=0;j<result.length;j++)
						list.add(result[j]);
				}
		
			}
		}
		
		// Groups are joined in child order with duplicates kept; when there are no groups at all,
		// the result is null rather than an empty array.
		return list.size()==0?null:(String[])list.toArray(new String[list.size()]);
	}


	
	
	public Validator[] getValidators() {
		return this.validators;
	}

	public void setValidators(Validator[] validators) {
		this.validators = validators;
	}
	

	public boolean isValidFromAll() {
		return validFromAll;
	}

	public void setValidFromAll(boolean validFromAll) {
		this.validFromAll = validFromAll;
	}

	
	
	/**
	 * Only children extending AbstractZalmerioValidator can contribute searchers.
	 */
	public PrincipalSearcher createPrincipalSearcher() {
		ArrayList list = new ArrayList();
		for(int i=0;i<validators.length;i++){
			if(validators[i] instanceof AbstractZalmerioValidator){
				PrincipalSearcher searcher = ((AbstractZalmerioValidator)validators[i]).createPrincipalSearcher();
				if(searcher!=null)
					list.add(searcher);
			}
		}
		if(list.size()==0)
			return null;
		else if(list.size()==1)
			return (PrincipalSearcher)list.get(0);
		else{
			return new MultiPrincipalSearcher((PrincipalSearcher[])list.toArray(new PrincipalSearcher[list.size()]));
		}
	}
	
	
}
