/*
 * Adds a database name and a server host to the inherited account and carries both through its XML
 * configuration. setConfiguration reads them after the inherited attributes, and getConfiguration
 * writes them onto the element the parent builds.
 */
package zalmerio.logic.util.db;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBAccount;

/**
 * A database account for a pooled data source, which is given the database name and server host
 * instead of a connection string.
 */
public class PoolingDBAccount extends DBAccount {

	private static final long serialVersionUID = -6840136613508402313L;

	public static final String DB_NAME_ATT = "dbName";
	public static final String SERVER_HOST_ATT = "serverHost";

	protected String dbName;
	protected String serverHost;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM gives an empty string for an absent attribute, not null, so after this call both
		// fields are non-null and a later getConfiguration writes both attributes.
		dbName = elem.getAttribute(DB_NAME_ATT);
		serverHost = elem.getAttribute(SERVER_HOST_ATT);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// When the parent builds no element, null is returned and the two fields are not written
		// anywhere.
		if (elem != null) {
			if (dbName != null) {
				elem.setAttribute(DB_NAME_ATT, dbName);
			}
			if (serverHost != null) {
				elem.setAttribute(SERVER_HOST_ATT, serverHost);
			}
		}
		return elem;
	}
}
