package zalmerio.eye.admin.helpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;

/**
 * Fetches each node's system and patch info page over HTTP and keeps, per node id, the parsed
 * table rows and an "ok" or "error" connection flag.
 */
public class EnterpriseStatusHelper
{
	private static Logger log = Logger.getLogger(EnterpriseStatusHelper.class);

	/**
	 * List of xplg nodes
	 */
	protected XplgNode[] xplgNodes; 
	
	/**
	 * Hash of xplg node to the status of this node
	 */
	protected HashMap xplgNodesToStatus;
	
	/**
	 * Hash of xplg node to its connection status
	 */
	protected HashMap xplgNodesToConStatus;
	
	public EnterpriseStatusHelper()
	{}

	/**
	 * Every node is queried before this returns, so construction blocks on the network once per
	 * node.
	 */
	public EnterpriseStatusHelper(XplgNode[] xplgNodes)
	{
		this();
		this.xplgNodes = xplgNodes;
		updateStatusMap();
	}
	
	/**
	 * Returns the status of the given node
	 * @param nodeId
	 * @return
	 */
	public List getStatusForXplgNode(String nodeId)
	{
		// Maps are keyed by node id, not name, and stay null until updateStatusMap has run.
		// Unknown ids give null.
		return (List) xplgNodesToStatus.get(nodeId);
	}
	
	/**
	 * Returns the connection status of the given node
	 * @param nodeId
	 * @return
	 */
	public String getConStatusForXplgNode(String nodeId)
	{
		return (String) xplgNodesToConStatus.get(nodeId);
	}
	
	/**
	 * Updates status map
	 */
	public void updateStatusMap()
	{
		// Fresh maps on every call, so nodes dropped from the array lose their entries. Callers
		// holding the previous maps keep the old data.
		xplgNodesToStatus = new HashMap();
		xplgNodesToConStatus = new HashMap();
		
		for (int i = 0; i < xplgNodes.length; i++)
		{
			XplgNode node = xplgNodes[i];
			String name = node.getName();
			
			String host = node.getHost();
			String port = node.getPort();
			String context = node.getContext();
			
			if (context == null)
			{
				context = "";
			}
			else
			{
				context = context + "/";
			}

			String urlStr = "http://" + host + ":" + port + "/" + context + "tools/patches/systemAndPatchInfo.jsp";
			BufferedReader br = null;
			try
			{
				URL url = new URL(urlStr);
	
				URLConnection urlConn = url.openConnection();	
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
								
				// Parsing runs before "ok" is stored, so a read failure in the middle of the page
				// marks the node "error" and leaves it without a status entry.
				parseUrl(node.getId(), br);
				
				xplgNodesToConStatus.put(node.getId(),"ok");
				
			}
			catch(Exception e)
			{
				// Problem with connection to node				
				log.error("Failed to get status for node " + name, e);
				// Updating connection status to error
				xplgNodesToConStatus.put(node.getId(),"error");
			}
			finally
			{
				// The reader is closed whichever way the request ended. A close failure is only
				// logged and does not change the connection status.
				try
				{
					if (br != null)
					{
						br.close();
					}
				}
				catch(Exception e)
				{
					// Exception while closing reader
					log.error("failed to close stream for node " + name,e);
				}
			}
		}				
	}

	/**
	 * Parses given url strings and extracts the status various fields
	 * @param xplgNodeId
	 * @param br
	 * @throws Exception
	 */
	private void parseUrl(String xplgNodeId, BufferedReader br) throws Exception
	{
		// Scans for the first table whose "Version" line is followed directly by a "Build" line.
		// From then on, each row between "<tr>" and "</tr>" becomes one list of cell texts.
		int lineNumber = 0;
		List lines = new LinkedList();
		List values = new LinkedList();
		
		int versionLine = -1;
		int buildLine = -1;
		boolean inResultTable = false;
		boolean inTr = false;
		
		Pattern lineFormat = Pattern.compile("<[^<>]+><[^<>]+>([^<>]+)<[^<>]+><[^<>]+>");
		String line;
		while((line=br.readLine())!=null)
		{
			// Looking for version and build lines
			if (line.indexOf("Version")!=-1)
			{
				versionLine = lineNumber;
			}
			if (line.indexOf("Build")!=-1)
			{
				buildLine = lineNumber;
			}
			
			// The line number is advanced after it is recorded, so a "Build" line right after a
			// "Version" line sets the flag while the "Build" line itself is handled.
			lineNumber++;
			
			// If version line is right before build line, it seems that we found result table
			if (versionLine+1 == buildLine)
			{
				// Once set, this never resets. Everything up to the next "</table>" is treated as
				// the result table.
				inResultTable = true;
			}
			
			if (!inResultTable )
			{
				continue;
			}
			
			if (line.indexOf("<tr>")!=-1)
			{
				inTr = true;
				values = new LinkedList();
			}
			
			if (inTr)
			{
				if (line.indexOf("<td")!=-1)
				{
					// A cell counts only if its text sits inside exactly two opening and two
					// closing tags on one line. For example, "<td><b>6.1</b></td>" yields "6.1",
					// and any other cell is dropped from the row.
					Matcher m = lineFormat.matcher(line);
					if (m.find())
					{
						values.add(m.group(1));
					}
				}
			}
			
			if (inTr)
			{
				if (line.indexOf("</tr>")!=-1)
				{
					inTr = false;
					lines.add(values);
				}
			}
			
			if (inResultTable)
			{
				if (line.indexOf("</table>")!=-1)
				{
					break;
				}
			}
			
		}
		
		// A page without a matching table still stores an empty list, and the node is still marked
		// "ok".
		xplgNodesToStatus.put(xplgNodeId, lines);
	}
	

	public XplgNode[] getXplgNodes()
	{
		return xplgNodes;
	}

	public void setXplgNodes(XplgNode[] xplgNodes)
	{
		this.xplgNodes = xplgNodes;
	}

	public HashMap getXplgNodesToStatus()
	{
		return xplgNodesToStatus;
	}	
	
	/**
	 * Prints the status map for all known nodes, sorted by name. It exits explicitly once done.
	 */
	public static void main(String[] args)
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		CloudMgr cmgr = mgmt.getCloudMgr();
		XplgNode[] list = cmgr.getAllXplgNodes();
		list = CloudUtil.sortArrayByName(list);
		EnterpriseStatusHelper helper = new EnterpriseStatusHelper(list);
		System.out.println(helper.getXplgNodesToStatus());
		System.exit(0);
	}

	public HashMap getXplgNodesToConStatus()
	{
		return xplgNodesToConStatus;
	}

}
