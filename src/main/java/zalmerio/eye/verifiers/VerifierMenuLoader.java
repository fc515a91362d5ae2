/*
 * Builds a verifier menu tree for the user interface. The verifier manager supplies a Swing tree,
 * either the whole tree or one rooted at a given id, and that tree is converted recursively into
 * ODefaultMutableTreeNode objects, skipping children the user context cannot see. When an
 * environment is given, children are expanded only under the root and under ids stored in a
 * per-environment TREE_VERIFIERS set, which is created empty if missing; without an environment,
 * every level is expanded.
 */
package zalmerio.eye.verifiers;

import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.menu.MutableCreator;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class VerifierMenuLoader implements MutableCreator
{
	public static final String TREE_VERIFIERS = "treeVerifiers";

	public OMutableTreeNode creatMutableNodeFromElement(Element elem,
			UserSecurity user,UserEnvironment env)
	{
		UserContext userContext = null;
		
		if(env!=null)
		{
			// Without an environment, a context is built from the user alone; in both cases the
			// result is null when the manager returns no tree.
			userContext = env.getUserContext();
		}
		else
		{
			userContext = new UserContext();
			userContext.setUser(user);
		}
		
		VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
		DefaultMutableTreeNode node = manager.createTreeNode();
		OMutableTreeNode root = null;
		if(node!=null)
		{
			// Image settings are refreshed once per build, before any node is created.
			MenuUtil.reloadImageSettings();
			root =  creatMutableNode(userContext, node,env);
		}
		
		return root;
	}
	
	public OMutableTreeNode creatMutableNodeFromElement(String verifierId,
			UserContext userContext,UserEnvironment env)
	{
		
		VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
		DefaultMutableTreeNode node = manager.createTreeNode(verifierId);
		OMutableTreeNode root = null;
		if(node!=null)
		{
			MenuUtil.reloadImageSettings();
			root =  creatMutableNode(userContext, node,env);
		}
		
		return root;
	}
	
	public OMutableTreeNode creatMutableNodeFromElement(Element elem,
			UserSecurity user)
	{
		return creatMutableNodeFromElement(elem,user,null);
	}

	public OMutableTreeNode creatMutableNode(UserContext userContext, DefaultMutableTreeNode node,UserEnvironment env) 
	{
		Verifier ver = (Verifier)node.getUserObject();
		
		// The flag is true only when a context exists and reports the verifier as not editable; a
		// null context passes false.
		ODefaultMutableTreeNode treeNode = createNode(ver, userContext!=null && !userContext.isVerifierEditable(ver.getId()));
																				
		// The set lives in the environment's global attributes, so it is shared by every build
		// made with the same environment.
		HashSet treeVerifiers = env!=null ? (HashSet)env.getGlobalAttribute(TREE_VERIFIERS) : null;
		
		if(env!=null &&  treeVerifiers == null)
		{
			treeVerifiers = new HashSet();
			env.setGlobalAttribute(TREE_VERIFIERS, treeVerifiers);
		}
			
		// Children are added only for the root or for ids in the set; a null set (no environment)
		// expands every level.
		if(ver.getId().equals(Verifier.ROOT_VERIFIER_ID) || treeVerifiers == null || treeVerifiers.contains(ver.getId()))
		{
		
			for(int i=0; i<node.getChildCount(); i++)
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
				ver = (Verifier)child.getUserObject();
				
				// A null context shows every child.
				if(userContext==null || userContext.isVerifierVisible(ver.getId()))
				{
					treeNode.add(creatMutableNode(userContext, child,env));
				}
			}
		}
		
		return treeNode;
	}
		
	
	public ODefaultMutableTreeNode createNode(Verifier ver, boolean isVisible)
	{
		ODefaultMutableTreeNode node = null;
		MenuData md = ver.getMenuData();
		// A verifier's own menu data is used only when it has a non-empty link; otherwise MenuUtil
		// supplies the data.
		if(md.getLink() == null || md.getLink().equals(""))
		{
			md = MenuUtil.getMenuDataForVerifier(ver, isVisible);
		}
		
		md.setType("Verifier");
		
		node = new ODefaultMutableTreeNode(ver.getName(),md.getLink(),md.getType(), ver.getId(), md.getImageOpen(), md.getImageClose(),md.getPopupKey());
		
		// hasChildren comes from the configured child ids, even when the children were not added
		// to this node above.
		if(ver instanceof MultiVerifier)
		{
			String ids[] = ((MultiVerifier)ver).getVerifiersIds();
			if(ids != null && ids.length > 0)
			{
				node.setHasChildren(true);
			}
		}
		
		return node;
	}
	
	
	  
}
