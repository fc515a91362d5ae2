/*
 * Returns the root verifier's children from the site's verifier manager, minus any child the given
 * user context cannot see.
 */
package zalmerio.eye.verifiers;

import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

public class RootVerifier extends MultiVerifier
{
	private static final long serialVersionUID = 7004392901328245222L;


	protected List getChildsVerifiers(UserContext userContext) 
	{
		VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
		List list =manager.getChildsForVerifier(userContext, getId(), false);
		
		// Walks the list backward so a removal does not shift entries still to be checked; a null
		// context keeps every child.
		for(int i=list.size(); --i>=0; )
		{
			Verifier ver = (Verifier)list.get(i);
			if(userContext!=null)
			{
				if(!userContext.isVisible(ver))
				{
					list.remove(i);
				}
			}
		}
		
		 return list;
	}

}
