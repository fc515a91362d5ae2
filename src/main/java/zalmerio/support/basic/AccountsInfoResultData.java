/*
 * Collects AccountInfo objects keyed by their id and renders the whole set as an "Accounts"
 * element or as HTML text, handing each entry to AccountInfo. Entry order follows HashMap
 * iteration and is not stable.
 */
package zalmerio.support.basic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class AccountsInfoResultData implements SupportResultData {

	private static final long serialVersionUID = 6934374374482438132L;
	public static final String ACCOUNTS_DATA_TAG = "Accounts";

	/**
	 * Keys must be Strings and values AccountInfo, since getAsXml casts both; adding an info whose
	 * id is already present replaces the earlier one.
	 */
	HashMap accountsData = new HashMap();

	public AccountsInfoResultData(){}

	public AccountsInfoResultData( HashMap accountsData){
		this.accountsData = accountsData;
	}

	public void addAccountInfo( AccountInfo info){
		accountsData.put( info.getId(), info);
	}

	public Element getAsXml(Document doc){
		// Reached only when the map constructor received null; toString and toHtml return null in
		// the same case.
		if (accountsData == null){
			return null;
		}

		Element elem = doc.createElement(ACCOUNTS_DATA_TAG);

		for (Iterator it = accountsData.keySet().iterator(); it.hasNext();){
			String id = (String)it.next();
			AccountInfo info = (AccountInfo)accountsData.get(id);
			Element e = info.getAsXml(doc);
			if (e != null) {
				elem.appendChild(e);
			}			
		}
		return elem;
	}

	public String toString(){
		if (accountsData == null){
			return null;
		}

		return accountsData.toString();
	}

	public String toHtml(){
		if (accountsData == null){
			return null;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("Accounts:");

		for (Iterator it = accountsData.values().iterator(); it.hasNext();){
			AccountInfo info = (AccountInfo)it.next();
			// Always true because the buffer already holds "Accounts:", so every entry, the first
			// included, is preceded by "<br>".
			if (sb.length() > 0){
				sb.append("<br>");
			}
			sb.append(info.toString());
		}

		return sb.toString();
	}
}
