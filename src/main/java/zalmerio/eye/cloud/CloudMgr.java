/*
 * Gives access to remote nodes, which are built on demand from remote accounts in the AddressBook
 * instead of being held in this object. Lookups by id, by host and port, or for all nodes visible
 * to a user context convert accounts through CloudUtil.convertRemoteNode, and an account without a
 * host name yields no node. Node metadata entries are added and removed through the
 * MetaDataManager under the type "XplgNode". Its XML configuration is an empty element with the
 * "XplgCloud" tag.
 */
package zalmerio.eye.cloud;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;

public class CloudMgr implements XmlCofingFile {

	public static final String XPLG_CLOUD_TAG = "XplgCloud";

	/**
	 * Location of the cloud file that reloadCloud() uses, built by appending a relative path to
	 * the root path.
	 */
	public final String CLOUD_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "./conf/cloud/cloud.xml";

	public CloudMgr() {
	}

	public Element getConfiguration(Document doc) {
		return doc.createElement(XPLG_CLOUD_TAG);
	}

	public void setConfiguration(Element elem) {
	}

	protected synchronized void checkForChanged() {
	}

	public XplgNode getNodeById(String id) {
		if (id == null)
			return null;

		// The id must belong to a RemoteXplgAccount, or else the cast throws a ClassCastException.
		RemoteXplgAccount acc  = (RemoteXplgAccount)AddressBook.getInstance().getAccountById(id);
		if (acc != null)
			return CloudUtil.convertRemoteNode(acc);
		return null;
	}

	public XplgNode[] getAllXplgNodes() {
		return getAllXplgNodes(null);
	}

	public XplgNode[] getAllXplgNodes(UserContext userContext) {
		List accList  = AddressBook.getInstance().getAccountsByFilter(new RemoteXplgAccountFilter(), userContext);
		List list = new LinkedList();
		for (int i=0; i<accList.size(); i++) {
			RemoteXplgAccount acc = (RemoteXplgAccount) accList.get(i);
			XplgNode node = CloudUtil.convertRemoteNode(acc);
			// Accounts that convert to null because they have no host name are skipped, so the
			// array can be shorter than the account list.
			if (node != null)
				list.add(node);
		}
		return (XplgNode[])list.toArray(new XplgNode[list.size()]);
	}

	public String  findByHostAndPort (String host, String port) {
		if(host == null || port == null)
			return null;

		XplgNode[] arr = getAllXplgNodes();

		for(int i=0;i<arr.length;i++){
			// Host and port match case-insensitively, and the id of the first match is returned.
			// The host is never null here because convertRemoteNode rejects accounts without one.
			if(arr[i].getHost().equalsIgnoreCase(host) && arr[i].getPort().equalsIgnoreCase(port))
				return arr[i].getId();
		}

		return null;
	}

	public void addXplgNode(XplgNode node) {
	}

	public void removeXplgNode(String id) {
	}

	public void addXplgNodeToMetaData (String nodeId, UserContext userContext) {
		// Null or empty node ids and a null user context are ignored.
		if(nodeId == null || nodeId.length() ==0 || userContext == null)
			return;

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.addXplgObjMetaData("XplgNode", nodeId, userContext, true, true);
	}

	public void removeXplgNodeFromMetaData(String nodeId, UserContext userContext) {
		if(nodeId == null || nodeId.length() ==0 || userContext == null)
			return;

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData("XplgNode", nodeId, userContext, true);
	}

	public void saveCloudData() {

	}

	public void reloadCloud() {
		reloadCloud(new File(CLOUD_FILE));
	}
	
	public void reloadCloud(File source) {
	}

	public static void main(String[] args) {
		CloudMgr mgr = new CloudMgr();
		mgr.reloadCloud();
	}
}
