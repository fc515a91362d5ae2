/*
 * Converts an Account from one class family to its counterpart in the other by serializing it to a
 * DOM element, looking up the target class name from the element's classKey attribute in one of
 * two static maps, creating that class through Configurator and loading the same element into it.
 * The maps are filled once in the static initializer, mirror each other and cover FTP and Telnet
 * accounts. Both converters follow the same steps and return null on null input, a failed document
 * build, a null element, an unmapped classKey or a failed instantiation.
 */
package zalmerio.eye.logcollection.util;

import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdHelper;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AccountsConverter {

	/**
	 * Keys are class names as they appear in the classKey attribute; values are the fully
	 * qualified names passed to Configurator.createInstance.
	 */
	protected static HashMap zalmerioToLogcollectionAccounts = new HashMap();
	protected static HashMap logcollectionToZalmerioAccounts = new HashMap();

	static {

		// The two maps are inverses of each other; an entry added to one without its mirror makes
		// conversion work in one direction only.
		zalmerioToLogcollectionAccounts.put("zalmerio.eye.media.ftp.FTPAccount",
				"com.zalmerio.logcollection.media.ftp.FTPAccount");

		zalmerioToLogcollectionAccounts
				.put(
						"zalmerio.eye.media.telsh.TelnetAccount",
						"com.zalmerio.logcollection.media.telsh.TelnetAccount");

		logcollectionToZalmerioAccounts.put(
				"com.zalmerio.logcollection.media.ftp.FTPAccount",
				"zalmerio.eye.media.ftp.FTPAccount");

		logcollectionToZalmerioAccounts.put(
				"com.zalmerio.logcollection.media.telsh.TelnetAccount",
				"zalmerio.eye.media.telsh.TelnetAccount");
	}

	public static Account getLogCollectionAccount(
			Account zalmerioAccount) {

		Account logCollectionAccount = null;

		if (zalmerioAccount != null) {
			Document doc = null;

			try {
				doc = XMLUtil.buildXml();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			Element elem = zalmerioAccount.getConfiguration(doc);
			if (elem != null) {
				// The attribute is overwritten on the very element the new account will read, so
				// the target's configuration sees useEncrypt as "false" whatever the source held.
				elem.setAttribute("useEncrypt", "false");
				String classKey = elem.getAttribute("classKey");
				String logCollectionClassKey = (String) zalmerioToLogcollectionAccounts
						.get(classKey);
				// An unmapped classKey falls through here, leaving the result null.
				if (logCollectionClassKey != null) {
					logCollectionAccount = (Account) Configurator
							.createInstance(logCollectionClassKey);
					if (logCollectionAccount != null) {
						logCollectionAccount.setConfiguration(elem);
						// Called after setConfiguration, so the source's password is the final
						// value even if loading the element set one.
						logCollectionAccount.setPassword(zalmerioAccount
								.getPassword());
					}
				}
			}
		}

		return logCollectionAccount;
	}

	/**
	 * Same steps as getLogCollectionAccount, using the reverse map.
	 */
	public static Account getZalmerioAccount(
			Account logCollectionAccount) {

		Account zalmerioAccount = null;

		if (logCollectionAccount != null) {

			Document doc = null;
			try {
				doc = XMLUtil.buildXml();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			Element elem = logCollectionAccount.getConfiguration(doc);
			
			if (elem != null) {
				elem.setAttribute("useEncrypt", "false");
				String classKey = elem.getAttribute("classKey");
				String zalmerioClassKey = (String) logcollectionToZalmerioAccounts
						.get(classKey);
				if (zalmerioClassKey != null) {
					zalmerioAccount = (Account) Configurator
							.createInstance(zalmerioClassKey);
					if (zalmerioAccount != null) {
						zalmerioAccount.setConfiguration(elem);
						zalmerioAccount.setPassword(logCollectionAccount.getPassword());
					}
				}
			}
		}

		return zalmerioAccount;
	}

	public static void main(String[] args) {
		// Converts one account from the address book and hands the result, which may be null, to
		// SyslogdHelper.getConf.
		Account acc = AddressBook.getInstance().getAccountById(
				"1213687907288");
		if (acc != null) {
			Account logCollectionAccount = getLogCollectionAccount(acc);
	
			SyslogdHelper.getConf(logCollectionAccount);
		}
	}
}
