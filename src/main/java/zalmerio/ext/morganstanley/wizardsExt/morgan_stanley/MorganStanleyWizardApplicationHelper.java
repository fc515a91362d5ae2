/*
 * Extends the wizard application helper so that each configure call first rebuilds a sorted list
 * of host names from the subdirectories of root. When more than one host exists, each node element
 * of the MorganStanleyWizardLog type becomes one cloned log node per host, each tagged with its
 * host and with the template name as merge log name. Other nodes are added as they are, and their
 * child elements are processed recursively.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.app.WizardApplicationHelper;

public class MorganStanleyWizardApplicationHelper extends WizardApplicationHelper 
{
	protected List hosts;
	
	public boolean configure() throws WizardException
	{
		// Hosts are rebuilt on every configure call, so directories added since the last run are
		// picked up.
		updateHosts();
		return super.configure();
	}
	
	protected void updateHosts()
	{
		hosts = new LinkedList();
		if(root != null)
		{
			// listFiles returns null when root is not a readable directory; the loop guard then
			// leaves the list empty.
			File files[] = root.listFiles();
			for(int i =0; files != null && i< files.length; i++)
			{
				if(files[i].isDirectory())
				{
					hosts.add(files[i].getName());
				}
			}
		}
		// With zero or one host the LinkedList is kept unsorted. With more, it is replaced by the
		// fixed-size list from Arrays.asList, which cannot grow.
		if(hosts.size() > 1)
		{
			// sort hosts
			String arr[] = (String[])hosts.toArray(new String[hosts.size()]);
			Arrays.sort(arr, new Comparator()
					{
						public int compare(Object o1, Object o2)
						{
							if(o1 == o2) return 0;
							// Nulls sort last; other names sort in natural String order.
							if(o1 == null ) return 1;
							if(o2 == null ) return -1;
							String s1 = (String)o1;
							String s2 = (String)o2;
							return s1.compareTo(s2);
						}
					});
			hosts = Arrays.asList(arr);
		}
		
	}

	protected boolean addNodeChild(Element elem, WizardNode parent, 
			boolean createWizardImportNode)
	{
		// create node of requested type
		WizardNode node = (WizardNode)
		  WizardUtil.createWizardBuilder(elem.getAttribute("class"), wizardInfo.getClassLoader());
		node.setRootDirectory(root);
		node.setConfiguration(elem, wizardInfo);
		if(node != null)
		{
			// Expansion happens only when there are at least two hosts. With a single host the
			// template node is added normally and its host stays null.
			if(node.getType() != null && node.getType().equals(MorganStanleyWizardLogNode.MORGAN_STANLEY_WIZARD_LOG_NODE_TYPE) &&
				(hosts != null && hosts.size() > 1))
			{
				// Example: hosts ["a","b"] and template name "Errors" give the children "a Errors"
				// and "b Errors", each with merge log name "Errors" and its own host.
				for(int i =0; i< hosts.size(); i++)
				{
					MorganStanleyWizardLogNode log = (MorganStanleyWizardLogNode)node.clone();
					if(node.getValue() != null && node.getValue() instanceof LogBrowsingManager)
					{
						LogBrowsingManager m = (LogBrowsingManager)log.getValue();
						m.setID(null);
					}
					String currNodeId = (String)hosts.get(i);
					log.setName(""+ currNodeId + " " + node.getName());
					// Clearing the ID leaves each clone without the template's id.
					log.setID(null);
					log.setMergeLogName(node.getName());
					log.setHost(currNodeId);
					parent.addChild(log);}
				// The template node itself is not added, and its child elements are not processed.
				return true;
			}
			parent.addChild(node);
			node.setRootDirectory(root);
			node.setConfiguration(elem, wizardInfo);
			addNodeChilds(elem, node, createWizardImportNode);
		}
		return true;
	}	

}
