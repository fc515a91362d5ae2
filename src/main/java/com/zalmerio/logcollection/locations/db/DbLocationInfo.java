/*
 * Describes a database table location on top of LocationInfo. The table name is stored as an
 * attribute, and the create and insert statements are stored as the text of child elements. The
 * account comes from the superclass. getKey and accept use the table name to tell locations apart,
 * and init and close do nothing.
 */
package com.zalmerio.logcollection.locations.db;

import com.zalmerio.logcollection.locations.LocationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * Database table location: the table, the statements that create it and insert into it, and the
 * database account.
 */
public class DbLocationInfo extends LocationInfo {

	private static final long serialVersionUID = 1L;

	public static final String DB_TYPE = "DB";
	public static final String TABLE_NAME_ATT = "tableName";
	public static final String CREATE_STATEMENT_TAG = "CreateStatement";
	public static final String INSERT_STATEMENT_TAG = "InsertStatement";

	protected String tableName;
	protected String createStatement;
	protected String insertStatement;

	public String getType() {
		return DB_TYPE;
	}

	public DBAccount getDbAccount() {
		// Returns null both when no account is set and when the account is some other Account
		// type.
		Account acc = getAccount();
		if (acc instanceof DBAccount) {
			return (DBAccount) acc;
		}
		return null;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setTableName(XMLUtil.getAttribute(elem, TABLE_NAME_ATT, null));
		Element e = XMLUtil.getFirstElementByTagName(elem, CREATE_STATEMENT_TAG);
		// A missing statement element sets the statement to null, clearing any earlier value, and
		// getConfiguration then writes no element for it.
		setCreateStatement(e != null ? e.getTextContent() : null);
		e = XMLUtil.getFirstElementByTagName(elem, INSERT_STATEMENT_TAG);
		setInsertStatement(e != null ? e.getTextContent() : null);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (tableName != null)
			elem.setAttribute(TABLE_NAME_ATT, tableName);
		if (createStatement != null) {
			Element e = doc.createElement(CREATE_STATEMENT_TAG);
			e.appendChild(doc.createTextNode(createStatement));
			elem.appendChild(e);
		}
		if (insertStatement != null) {
			Element e = doc.createElement(INSERT_STATEMENT_TAG);
			e.appendChild(doc.createTextNode(insertStatement));
			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * The account id and the table, for example "db1:logs".
	 */
	public String getKey() {
		Account acc = getAccount();
		// Missing parts become empty strings, so no account and no table give ":", and account id
		// "db1" with no table gives "db1:".
		return (acc != null ? acc.getId() : "") + ":" + (tableName != null ? tableName : "");
	}

	public String getLocationDescription() {
		Account acc = getAccount();
		// With no account only the table name is returned; an account named "main" and table
		// "logs" give "main - logs".
		return (acc != null ? acc.getAccountName() + " - " : "") + tableName;
	}

	public void close() {
	}

	public void init() {
	}

	public boolean accept(Object location) {
		// Only an object equal to the table name matches; any other location, or a null table, is
		// refused.
		return tableName != null && tableName.equals(location);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getCreateStatement() {
		return createStatement;
	}

	public void setCreateStatement(String createStatement) {
		this.createStatement = createStatement;
	}

	public String getInsertStatement() {
		return insertStatement;
	}

	public void setInsertStatement(String insertStatement) {
		this.insertStatement = insertStatement;
	}
}
