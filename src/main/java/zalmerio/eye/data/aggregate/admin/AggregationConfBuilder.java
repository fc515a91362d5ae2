/*
 * Converts an AggregationConf to and from an XML element whose attributes hold the total and day,
 * hour and minute flags, with a TimeRule child and DataFilter children carrying ids. The static
 * factories pick the builder subclass by the builderClass name stored in the element or the conf,
 * create it through ClassResourceManager, then either parse the element into the builder's conf or
 * attach an existing conf and write it out. Subclasses can override the conf factory and the
 * indexing and filter-manager hooks, which return null here.
 */
package zalmerio.eye.data.aggregate.admin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Builds AggregationConf from xml element and back.
 */
public class AggregationConfBuilder {

	protected transient Logger log = Logger.getLogger(this.getClass());

	public static final String AGGREGATION_CONF = "AggregationConf";
	public static final String BUILDER_CLASS = "builderClass";
	public static final String IS_TOTAL = "isTotal";
	public static final String IS_DAYS = "isDays";
	public static final String IS_HOURS = "isHours";
	public static final String IS_MINUTES = "isMinutes";
	public static final String DATA_FILTER = "DataFilter";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TIME_RULE = "TimeRule";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String START_FORMAT = "startDate";
	public static final String END_FORMAT = "endDate";

	/**
	 * The conf being read into or written from; setConfiguration changes it in place.
	 */
	protected AggregationConf conf;

	/**
	 * Stores this builder's runtime class name in the new conf so that the XML written later can
	 * recreate the same builder subtype.
	 */
	public AggregationConfBuilder() {
		conf = createAggreagationConf();
		conf.setBuilderClass(this.getClass().getName());
	}

	public AggregationConfBuilder(AggregationConf conf) {
		this.conf = conf;
	}

	/**
	 * Factory hook for subclasses that need a more specific AggregationConf type.
	 */
	protected AggregationConf createAggreagationConf() {
		return new AggregationConf();
	}

	public AggregationConf getConf() {
		return conf;
	}

	public void setConf(AggregationConf conf) {
		this.conf = conf;
	}

	/**
	 * Each missing flag attribute defaults to true, unlike AggregationConf's defaults, where the
	 * day, hour and minute flags start false. A TimeRule with startDate or endDate is read as a
	 * date range; otherwise its nested FilterCollection element is used. Data filter ids replace
	 * the conf's ids only when at least one DataFilter child exists.
	 */
	public void setConfiguration(Element e) {
		conf.setTotal(XMLUtil.getAttribute(e, IS_TOTAL, true));

		conf.setDayDis(XMLUtil.getAttribute(e, IS_DAYS, true));

		conf.setHourDis(XMLUtil.getAttribute(e, IS_HOURS, true));

		conf.setMinDis(XMLUtil.getAttribute(e, IS_MINUTES, true));

		Element elem = XMLUtil.getFirstElementByTagName(e, TIME_RULE);
		if (elem != null) {
			if (elem.hasAttribute(START_FORMAT)
					|| elem.hasAttribute(END_FORMAT))
				setTimeFormatRule(elem);
			else {
				elem = XMLUtil.getFirstElementByTagName(elem,
						"FilterCollection");
				if (elem != null)
					setTimeRule(elem);
			}
		}

		List list = XMLUtil.getChildsElementsByTagName(e, DATA_FILTER);
		String[] ids = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			elem = (Element) list.get(i);
			ids[i] = getDataFilterId(elem);
		}

		if (ids.length > 0)
			conf.setDataFilters(ids);
	}

	/**
	 * A DataFilter without an id attribute gives an empty string, which is still stored.
	 */
	protected String getDataFilterId(Element e) {
		return XMLUtil.getAttribute(e, ID_ATT, "");
	}

	/**
	 * Passes the indexing and filter-manager hooks, which are null unless a subclass overrides
	 * them.
	 */
	protected void setTimeRule(Element elem) {
		FilterCollection timeRule = new FilterCollection();

		timeRule.setConfiguration(elem, getIndexing(), getFilterManager());
		conf.setTimeRule(timeRule);
	}

	/**
	 * The pattern defaults to dd/MM/yy HH:mm:ss; an empty start or end leaves that bound null,
	 * giving an open-ended range. If both are empty, the conf still gets an empty
	 * FilterCollection. A parse failure is logged and leaves the conf's time rule unchanged.
	 */
	protected void setTimeFormatRule(Element elem) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(XMLUtil
					.getAttribute(elem, DATE_FORMAT, "dd/MM/yy HH:mm:ss"));
			String startTime = XMLUtil.getAttribute(elem, START_FORMAT, "");
			String endTime = XMLUtil.getAttribute(elem, END_FORMAT, "");
			Date d = null;
			Date d1 = null;
			if (startTime.length() > 0)
				d = format.parse(startTime);
			if (endTime.length() > 0)
				d1 = format.parse(endTime);

			FilterCollection timeRule = new FilterCollection();
			if (d != null || d1 != null) {
				DateFilter df = new DateFilter();
				df.setMinDate(d);
				df.setMaxDate(d1);
				df.setIndexing(getIndexing());
				if (df != null)
					timeRule.addFilter(df);
			}
			conf.setTimeRule(timeRule);
		} catch (ParseException e) {
			log.error("Failed to set time format rule", e);
		}
	}

	/**
	 * Overridable hook; the base builder supplies no indexing.
	 */
	protected Indexing getIndexing() {
		return null;
	}

	/**
	 * Overridable hook; the base builder supplies no filter manager.
	 */
	protected FilterManager getFilterManager() {
		return null;
	}

	/**
	 * Always writes the builderClass attribute, even when conf is null, so
	 * createAggregationConfBuilder can pick this builder type again when reading.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(AGGREGATION_CONF);
		elem.setAttribute(BUILDER_CLASS, getClass().getName());
		if (conf != null) {
			elem.setAttribute(IS_TOTAL, String.valueOf(conf.isTotal()));
			elem.setAttribute(IS_DAYS, String.valueOf(conf.isDayDis()));
			elem.setAttribute(IS_HOURS, String.valueOf(conf.isHourDis()));
			elem.setAttribute(IS_MINUTES, String.valueOf(conf.isMinDis()));

			// The time rule is written only as the FilterCollection's own configuration, with no
			// startDate or endDate attributes, so reading it back takes the nested-element branch
			// of setConfiguration.
			updateTimeRuleConfiguration(doc, elem);
			updateDataFilters(doc, elem);

		}
		return elem;
	}

	/**
	 * The TimeRule element is appended even if the collection produces no element of its own.
	 */
	protected void updateTimeRuleConfiguration(Document doc, Element rootElem) {
		if (conf.getTimeRule() != null) {
			Element elem = doc.createElement(TIME_RULE);
			Element e = conf.getTimeRule().getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
			rootElem.appendChild(elem);
		}
	}

	protected void updateDataFilters(Document doc, Element rootElem) {
		String[] dataFilters = conf.getDataFilters();
		// Null or empty id arrays write no DataFilter elements.
		if (dataFilters == null || dataFilters.length <= 0)
			return;

		for (int i = 0; i < dataFilters.length; i++) {
			Element elem = doc.createElement(DATA_FILTER);
			elem.setAttribute(ID_ATT, dataFilters[i]);
			rootElem.appendChild(elem);
		}

	}
	
	
	/**
	 * Returns null when the element is null, has no builderClass attribute, or
	 * ClassResourceManager yields no object.
	 */
	public static AggregationConfBuilder createAggregationConfBuilder(Element elem) {
		if( elem == null )
			return null;
		
		String builderClass = XMLUtil.getAttribute(elem, BUILDER_CLASS, null);
		AggregationConfBuilder builder = builderClass == null ? null
				: (AggregationConfBuilder) ClassResourceManager
						.createObject(builderClass);
		if (builder != null)
			builder.setConfiguration(elem);
		return builder;
	}

	/*
	 * Function builds AggregationConf from the given xml element.
	 */

	public static AggregationConf createAggregationConf(Element elem) {

		AggregationConfBuilder builder = createAggregationConfBuilder( elem );
		return builder == null ? null : builder.getConf();

	}
	
	
	/**
	 * Round-trips through the builder type recorded in the conf; null conf or builder yields null.
	 */
	public static Element createAggregationConfElement(AggregationConf conf,Document doc) {
		if( conf == null )
			return null;
		
		AggregationConfBuilder builder = createAggregationConfBuilder( conf );
		return builder == null ? null : builder.getConfiguration( doc );
	
	}
	
	/**
	 * The new builder's default constructor makes a fresh conf, which setConf then replaces with
	 * the given one; conf must not be null.
	 */
	public static AggregationConfBuilder createAggregationConfBuilder(AggregationConf conf) {
		AggregationConfBuilder builder = conf.getBuilderClass() == null ? null
				: (AggregationConfBuilder) ClassResourceManager
						.createObject(conf.getBuilderClass());
		if (builder != null)
			builder.setConf(conf);
		return builder;
	}

}
