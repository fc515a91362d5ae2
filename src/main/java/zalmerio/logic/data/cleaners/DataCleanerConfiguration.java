/*
 * Keeps the retention periods and cron strings of the cleaner data service in one shared instance.
 * It reads and writes them as child elements, after the attributes handled by DataService. Each
 * fixed section is optional and keeps its earlier value when missing, while the list of extra
 * sweepers is rebuilt from scratch on every read. getConfiguration always writes every section, so
 * a read followed by a write fills in the defaults that were absent.
 */
package zalmerio.logic.data.cleaners;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.data.DataService;

/**
 * The retention settings of the logic data: how long the daily and hourly aggregations, the
 * transactions in error and the transactions history are kept, with the cron expression of each
 * sweep, plus any further sweepers.
 *
 * <pre>
 * &lt;DataService type="cleaner" classKey="zalmerio.logic.data.cleaners.DataCleanerConfiguration"&gt;
 *   &lt;Server classKey="zalmerio.logic.data.cleaners.DataCleanerServer"/&gt;
 *   &lt;DailyAggregation daysToKeep="30" cron="0 0 1 * * ?"/&gt;
 *   &lt;HourlyAggregation hoursToKeep="48" cron="0 0 * * * ?"/&gt;
 *   &lt;TransactionError hoursToKeep="168" cron="0 30 1 * * ?"/&gt;
 *   &lt;TransactionHistory hoursToKeep="72" cron="0 45 1 * * ?"/&gt;
 *   &lt;Sweeper id="1" name="runtimes" class="zalmerio.logic.data.cleaners.SessionRuntimeCleaner" hoursToKeep="24" cron="..."/&gt;
 * &lt;/DataService&gt;
 * </pre>
 */
public class DataCleanerConfiguration extends DataService {

	public static final String DAILY_AGGREGATION_ELE = "DailyAggregation";
	public static final String HOURLY_AGGREGATION_ELE = "HourlyAggregation";
	public static final String TRANSACTION_ERROR_ELE = "TransactionError";
	public static final String TRANSACTION_HISTORY_ELE = "TransactionHistory";
	public static final String SWEEPER_ELE = "Sweeper";
	public static final String DAYS_TO_KEEP_ATT = "daysToKeep";
	public static final String HOURS_TO_KEEP_ATT = "hoursToKeep";
	public static final String CRON_ATT = "cron";
	public static final String CLASS_ATT = "class";

	/**
	 * Created once at class load and returned by getInstance. setConfiguration changes it in
	 * place, so every caller sees whatever was loaded last.
	 */
	private static final DataCleanerConfiguration current = new DataCleanerConfiguration();

	/**
	 * Defaults used while no element overrides them: 30 days, then 48, 168 and 72 hours, each
	 * paired with a six-field cron string.
	 */
	protected int aggDaysToKeep = 30;
	protected String aggDaysToKeepCron = "0 0 1 * * ?";
	protected int aggHoursToKeep = 48;
	protected String aggHoursToKeepCron = "0 5 * * * ?";
	protected int tranErrorToKeep = 168;
	protected String tranErrorToKeepCron = "0 30 1 * * ?";
	protected int tranHistoryToKeep = 72;
	protected String tranHistoryToKeepCron = "0 45 1 * * ?";
	/**
	 * Starts empty rather than null, so getConfiguration can loop over it without a check.
	 */
	protected SweeperInfo[] sweeperInfos = new SweeperInfo[0];

	protected DataCleanerConfiguration() {
		className = "zalmerio.logic.data.cleaners.DataCleanerConfiguration";
	}

	/**
	 * Always returns the same object; there is no way to swap in another one.
	 */
	public static synchronized DataCleanerConfiguration getInstance() {
		return current;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Passing the current value as the default keeps earlier settings. For example,
		// <DailyAggregation cron="..."/> changes only the cron and keeps daysToKeep.
		Element e = XMLUtil.getElementByTagName(elem, DAILY_AGGREGATION_ELE);
		if (e != null) {
			aggDaysToKeep = XMLUtil.getAttribute(e, DAYS_TO_KEEP_ATT, aggDaysToKeep);
			aggDaysToKeepCron = XMLUtil.getAttribute(e, CRON_ATT, aggDaysToKeepCron);
		}
		e = XMLUtil.getElementByTagName(elem, HOURLY_AGGREGATION_ELE);
		if (e != null) {
			aggHoursToKeep = XMLUtil.getAttribute(e, HOURS_TO_KEEP_ATT, aggHoursToKeep);
			aggHoursToKeepCron = XMLUtil.getAttribute(e, CRON_ATT, aggHoursToKeepCron);
		}
		e = XMLUtil.getElementByTagName(elem, TRANSACTION_ERROR_ELE);
		if (e != null) {
			tranErrorToKeep = XMLUtil.getAttribute(e, HOURS_TO_KEEP_ATT, tranErrorToKeep);
			tranErrorToKeepCron = XMLUtil.getAttribute(e, CRON_ATT, tranErrorToKeepCron);
		}
		e = XMLUtil.getElementByTagName(elem, TRANSACTION_HISTORY_ELE);
		if (e != null) {
			tranHistoryToKeep = XMLUtil.getAttribute(e, HOURS_TO_KEEP_ATT, tranHistoryToKeep);
			tranHistoryToKeepCron = XMLUtil.getAttribute(e, CRON_ATT, tranHistoryToKeepCron);
		}
		List list = XMLUtil.getChildsElementsByTagName(elem, SWEEPER_ELE);
		// A fresh list on each call, so sweepers absent from the new element are dropped, not
		// kept.
		ArrayList infos = new ArrayList();
		// The null check lets an element without Sweeper children produce an empty array.
		for (int i = 0; list != null && i < list.size(); i++) {
			e = (Element) list.get(i);
			SweeperInfo info = new SweeperInfo();
			// ID_ATT and NAME_ATT come from DataService. Missing string attributes become empty
			// strings, while a missing hoursToKeep becomes 0.
			info.setId(e.getAttribute(ID_ATT));
			info.setName(e.getAttribute(NAME_ATT));
			info.setSweeperClass(e.getAttribute(CLASS_ATT));
			info.setCron(e.getAttribute(CRON_ATT));
			info.setHoursToKeep(XMLUtil.getAttribute(e, HOURS_TO_KEEP_ATT, 0));
			infos.add(info);
		}
		// The array is fully built before it replaces the old one.
		sweeperInfos = (SweeperInfo[]) infos.toArray(new SweeperInfo[infos.size()]);
	}

	public Element getConfiguration(Document doc) {
		// The DataService element comes first. Sections follow in a fixed order: daily, hourly,
		// error, history, then each sweeper.
		Element elem = super.getConfiguration(doc);
		elem.appendChild(createElement(doc, DAILY_AGGREGATION_ELE, DAYS_TO_KEEP_ATT, aggDaysToKeep, aggDaysToKeepCron));
		elem.appendChild(createElement(doc, HOURLY_AGGREGATION_ELE, HOURS_TO_KEEP_ATT, aggHoursToKeep, aggHoursToKeepCron));
		elem.appendChild(createElement(doc, TRANSACTION_ERROR_ELE, HOURS_TO_KEEP_ATT, tranErrorToKeep, tranErrorToKeepCron));
		elem.appendChild(createElement(doc, TRANSACTION_HISTORY_ELE, HOURS_TO_KEEP_ATT, tranHistoryToKeep,
				tranHistoryToKeepCron));
		for (int i = 0; i < sweeperInfos.length; i++) {
			Element e = doc.createElement(SWEEPER_ELE);
			e.setAttribute(ID_ATT, sweeperInfos[i].getId());
			e.setAttribute(NAME_ATT, sweeperInfos[i].getName());
			e.setAttribute(CLASS_ATT, sweeperInfos[i].getSweeperClass());
			e.setAttribute(CRON_ATT, sweeperInfos[i].getCron());
			// Always written as a number, so a sweeper read without hoursToKeep comes back with
			// hoursToKeep="0".
			e.setAttribute(HOURS_TO_KEEP_ATT, String.valueOf(sweeperInfos[i].getHoursToKeep()));
			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * Writes the keep value under the attribute name given, so the daily section uses daysToKeep
	 * and the others hoursToKeep. For example, (HourlyAggregation, hoursToKeep, 48, c) gives
	 * <HourlyAggregation hoursToKeep="48" cron="c"/>.
	 */
	protected Element createElement(Document doc, String tag, String keepAtt, int keep, String cron) {
		Element e = doc.createElement(tag);
		e.setAttribute(keepAtt, String.valueOf(keep));
		e.setAttribute(CRON_ATT, cron);
		return e;
	}

	public int getAggDaysToKeep() {
		return aggDaysToKeep;
	}

	public String getAggDaysToKeepCron() {
		return aggDaysToKeepCron;
	}

	public int getAggHoursToKeep() {
		return aggHoursToKeep;
	}

	public String getAggHoursToKeepCron() {
		return aggHoursToKeepCron;
	}

	public int getTranErrorToKeep() {
		return tranErrorToKeep;
	}

	public String getTranErrorToKeepCron() {
		return tranErrorToKeepCron;
	}

	public int getTranHistoryToKeep() {
		return tranHistoryToKeep;
	}

	public String getTranHistoryToKeepCron() {
		return tranHistoryToKeepCron;
	}

	public SweeperInfo[] getSweeperInfos() {
		return sweeperInfos;
	}
}
