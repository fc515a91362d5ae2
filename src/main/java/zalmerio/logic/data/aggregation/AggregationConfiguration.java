package zalmerio.logic.data.aggregation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.data.DataService;

/**
 * Singleton holding the cron expressions for the hourly and daily aggregation jobs and the
 * database account they use.
 */
public class AggregationConfiguration extends DataService {
	public static final String AGGREGATION_CONF_ELE = "AggregationConfiguration";
	public static final String DAILY_AGGREGATION_ELE = "DailyAggregation";
	/**
	 * Matched exactly against the configuration XML, so the spelling must stay as it is.
	 */
	public static final String HOURLY_AGGREGATION_ELE = "HouryAggregation";
	
	private static final AggregationConfiguration current = new AggregationConfiguration();
	
	private String hourlyAggregationCron;
	private String dailyAggregationCron;
	
	protected DBAccount dbDataAccount = null;
	
	private AggregationConfiguration() {
		className = "zalmerio.logic.data.aggregation.AggregationConfiguration";
	}

	public static synchronized AggregationConfiguration getInstance () {
		return current;
	}

	
	public void setConfiguration (Element elem) {
		super.setConfiguration(elem);
		// Both elements are dereferenced without a null check, so the configuration is expected to
		// contain them.
		Element e = XMLUtil.getElementByTagName(elem, DAILY_AGGREGATION_ELE);
		dailyAggregationCron = e.getAttribute("cron");
		e = XMLUtil.getElementByTagName(elem, HOURLY_AGGREGATION_ELE);
		hourlyAggregationCron = e.getAttribute("cron");
	}
	
	public Element getConfiguration (Document doc) {
		Element elem = super.getConfiguration(doc);
		Element e = null;
		e = doc.createElement(DAILY_AGGREGATION_ELE);
		e.setAttribute("cron", getDailyAggregationCron());
		elem.appendChild(e);
		e = doc.createElement(HOURLY_AGGREGATION_ELE);
		e.setAttribute("cron", getHourlyAggregationCron());
		elem.appendChild(e);
		return elem;
	}
	
	/**
	 * returns the root element of the logic configuration file.
	 * @return element of logic configuraiton
	 */
	protected Element getLogicConfiguration () {
		// Reparses the file on every call. The path is resolved under the ZalmeRio root.
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/logicConf.xml");
		return doc.getDocumentElement();
	}

	/**
	 * returns the element of logic configuration that describe the given tag name
	 * @param tagName - tag to search for.
	 * @return element of logic configuraiton
	 */
	protected Element getLogicConfiguration (String tagName) {
		Element elem = getLogicConfiguration ();
		elem = XMLUtil.getFirstElementByTagName(elem,tagName);
		return elem;
	}

	/**
	 * inits the data account of this configuration from XML.
	 *
	 */
	protected void createAggregationConfiguration () {
		// An Account element with an id starts from the address-book entry and then applies the
		// element's attributes over it. Without an id, a new account is built from the element
		// alone.
		Element elem = getLogicConfiguration(AGGREGATION_CONF_ELE);
		DBAccount account = new DBAccount();
		Element e = XMLUtil.getFirstElementByTagName(elem,"Account");
		// With no Account element, or an id the address book doesn't resolve, the current account
		// is left unchanged; it is null initially.
		if (e != null) {
			if (e.hasAttribute("id")) {
				// The cast requires the account registered under that id to be a DBAccount.
				account = (DBAccount) AddressBook.getInstance().getAccountById(e.getAttribute("id"));
			} 
			if (account != null) {
				account.setConfiguration(e);
				setDbDataAccount(account);
			}
		}
	}
	
	/**
	 * @return Returns the dbDataAccount.
	 */
	public DBAccount getDbDataAccount() {
		return dbDataAccount;
	}
	/**
	 * @param dbDataAccount The dbDataAccount to set.
	 */
	public void setDbDataAccount(DBAccount dbDataAccount) {
		this.dbDataAccount = dbDataAccount;
	}
	

	/**
	 * @return Returns the dailyAggregationCron.
	 */
	public String getDailyAggregationCron() {
		return dailyAggregationCron;
	}

	/**
	 * @param dailyAggregationCron The dailyAggregationCron to set.
	 */
	public void setDailyAggregationCron(String dailyAggregationCron) {
		this.dailyAggregationCron = dailyAggregationCron;
	}

	/**
	 * @return Returns the hourlyAggregationCron.
	 */
	public String getHourlyAggregationCron() {
		return hourlyAggregationCron;
	}

	/**
	 * @param hourlyAggregationCron The hourlyAggregationCron to set.
	 */
	public void setHourlyAggregationCron(String hourlyAggregationCron) {
		this.hourlyAggregationCron = hourlyAggregationCron;
	}
	
}
