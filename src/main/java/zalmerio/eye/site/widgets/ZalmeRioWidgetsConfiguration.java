/*
 * Holds one shared set of widget query-time tiers, split by the useCache attribute into a normal
 * set and a cache set, plus a gadget includer string. Construction of the singleton loads the base
 * XML file and then overlays the user XML file onto it. The lookup methods match a request's
 * gadget time range against the tiers in order, taking the first tier that covers it and otherwise
 * the last tier. save writes only the user file, and checkForUpdate reloads both files when either
 * watcher reports a change.
 */
package zalmerio.eye.site.widgets;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioWidgetsConfiguration {

	public static final String WIDGETS_CONFIGURATION_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/widgetsConfig.xml";
	public static final String USER_WIDGETS_CONFIGURATION_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/widgetsConfig.user.xml";

	public static final String 		 WIDGETS_CONFIGURATION_TAG = 			"WidgetsConfiguration";
	public static final String 		 QUERIES_TIME_CONFIGURATIONS_TAG = 	"QueriesTimeConfigurations";
	public static final String 		 USE_CACHE_ATT = 							"useCache";
	public static final String 		 GADGET_INCLUDER_TAG = 					"GadgetIncluder";

	/**
	 * Built eagerly, so both files are parsed when the class is first used; getInstance only
	 * rebuilds it if this is null.
	 */
	private static ZalmeRioWidgetsConfiguration current = new ZalmeRioWidgetsConfiguration();

	protected long   			lastFileUpdate;
	protected QueryTimeConfiguration[]  queryTimeConfs = null;
	protected QueryTimeConfiguration[]  queryTimeConfsForCache = null;

	/**
	 * Default of 30 seconds; it is never read from or written to the XML here, only through its
	 * setter.
	 */
	protected long   			executionTimesLatency = 1000l * 30; //30 Seconds 
	protected String   			gadgetIncluder;

	protected FileWatcher fileWatcher = new FileWatcher(WIDGETS_CONFIGURATION_FILE_PATH);
	protected FileWatcher userFileWatcher = new FileWatcher(USER_WIDGETS_CONFIGURATION_FILE_PATH);

	protected static final Logger log = Logger.getLogger(ZalmeRioWidgetsConfiguration.class);

	private ZalmeRioWidgetsConfiguration(){
		this(true);
	}
	
	/**
	 * Passing false gives an empty instance that the user file can be parsed into without
	 * reloading both files again.
	 */
	private ZalmeRioWidgetsConfiguration(boolean init){
		if(init)
			init();		
	}		


	public static synchronized ZalmeRioWidgetsConfiguration getInstance() {
		if (current == null) {
			current = new ZalmeRioWidgetsConfiguration();
		}
		return current;
	}


	protected void init(){
		loadConfiguration();
	}
	
	/**
	 * If the base file is missing, the method returns before the user file is checked, so the user
	 * file alone is never applied; the arrays already held are kept.
	 */
	public void loadConfiguration() {
		File f = new File(WIDGETS_CONFIGURATION_FILE_PATH);
		if(!f.exists()){
			return;
		}
		loadConfiguration(f);


		f = new File(USER_WIDGETS_CONFIGURATION_FILE_PATH);
		if(!f.exists()){
			return;
		}
		
		// The user file is parsed into a separate instance so that only its non-empty tier arrays
		// replace the base ones.
		ZalmeRioWidgetsConfiguration  userZalmeRioWidgetsConfiguration = new ZalmeRioWidgetsConfiguration(false);
		userZalmeRioWidgetsConfiguration.loadConfiguration(f);
		updateFromZalmeRioWidgetsConfiguration(userZalmeRioWidgetsConfiguration);
	}


	public void loadConfiguration(File f) {
		if(!f.exists())
			return;
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = doc == null ? null : doc.getDocumentElement();
			if(e != null){
				this.setConfiguration(e);
			}
		} catch (Exception e) {
			log.error("Failed to load configuration",e);
		}
	}


	public void save(){
		File f = new File(USER_WIDGETS_CONFIGURATION_FILE_PATH);
		// A failed mkdirs is only logged; the save still goes ahead and any write error is logged
		// by the catch below.
		if((f.getParentFile() != null) && (!f.getParentFile().exists()) && !f.getParentFile().mkdirs())
			log.error("Failed to save health config");
		try {
			Document doc = XMLUtil.buildXml();
			Element e = this.getConfiguration(doc);
			doc.appendChild(e);
			XMLUtil.saveXml(doc, f);

			//Save global alert verifier
			DashboardAlertsManager.getInstance().saveGlobalVerifier();

		} catch (Exception e) {
			log.error("Failed to save health config",e);
		}

	}


	/**
	 * Each call replaces only the tier arrays named in the XML; an array that the XML does not
	 * mention keeps its earlier value. Without any QueriesTimeConfigurations element the method
	 * returns early, and the GadgetIncluder element is then not read.
	 */
	protected void setConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem, QUERIES_TIME_CONFIGURATIONS_TAG);
		if(list == null || list.size() < 1)
			return;

		for (int i = 0; i < list.size(); i++) {	
			Element queriesExecutionFreqElem = (Element)list.get(i);
			// With no useCache attribute, the element feeds the normal set; if several elements
			// share the same flag, the last one wins.
			boolean useCache = XMLUtil.getAttribute(queriesExecutionFreqElem, USE_CACHE_ATT,false);
			
			List queryTimeConfigurationsList = new LinkedList();
			List elements = XMLUtil.getChildsElementsByTagName(queriesExecutionFreqElem, "QueryTimeConfiguration");
			if(elements != null && elements.size() > 0 ){							
				Element e = null;
				for (int j = 0; j < elements.size(); j++) {
					e = (Element)elements.get(j);
					QueryTimeConfiguration queryTimeConfiguration = new QueryTimeConfiguration();
					queryTimeConfiguration.setConfiguration(e);
					queryTimeConfigurationsList.add(queryTimeConfiguration);
				}
			}
			// An element with no QueryTimeConfiguration children still gives an empty array, which
			// overwrites the earlier set.
			QueryTimeConfiguration[] queryTimeConfigurations = (QueryTimeConfiguration[]) (queryTimeConfigurationsList.toArray(new QueryTimeConfiguration[queryTimeConfigurationsList.size()]));

			synchronized (this) {
				if(useCache){
					this.queryTimeConfsForCache = queryTimeConfigurations; 
				} else {
					this.queryTimeConfs = queryTimeConfigurations;
				}
			}
		}


		list = XMLUtil.getChildsElementsByTagName(elem, GADGET_INCLUDER_TAG);
		// The includer is read only when exactly one GadgetIncluder element is present; otherwise
		// the previous value stays.
		if(list != null && list.size() == 1 ){
			Element gadgetIncluderElem = (Element)list.get(0);
			this.gadgetIncluder = XMLUtil.getElementData(gadgetIncluderElem);
		}

	}


	/**
	 * Only the two tier sets are written; the gadget includer and the latency are left out, so
	 * save does not keep them.
	 */
	protected Element getConfiguration(Document doc){
		Element elem = doc.createElement(WIDGETS_CONFIGURATION_TAG);
		Element e;

		if(queryTimeConfs != null && queryTimeConfs.length > 0 ){
			e = getQueriesTimeConfigurationsConfiguration(doc, false);
			if(e != null)
				elem.appendChild(e);
		}

		if(queryTimeConfsForCache != null && queryTimeConfsForCache.length > 0 ){
			e = getQueriesTimeConfigurationsConfiguration(doc, true);
			if(e != null)
				elem.appendChild(e);
		}

		return elem;
	}


	protected Element getQueriesTimeConfigurationsConfiguration(Document doc, boolean useCache){
		Element queriesTimeConfigurationsElem = null;
		Element e;

		QueryTimeConfiguration[] queryTimeConfigurations = useCache ?  queryTimeConfsForCache : queryTimeConfs;

		if(queryTimeConfigurations != null && queryTimeConfigurations.length > 0 ){
			queriesTimeConfigurationsElem = doc.createElement(QUERIES_TIME_CONFIGURATIONS_TAG);
			queriesTimeConfigurationsElem.setAttribute(USE_CACHE_ATT, String.valueOf(useCache));
			for (int i = 0; i < queryTimeConfigurations.length; i++) {
				e= queryTimeConfigurations[i].getConfiguration(doc);
				if(e != null)
					queriesTimeConfigurationsElem.appendChild(e);
			}
		}
		return queriesTimeConfigurationsElem;
	}



	/**
	 * The value stored under CacheExecutionFrequencyKey must be a Long or the cast throws. A
	 * positive value is returned as it is; any non-null value marks the request as cached and
	 * selects the cache set.
	 */
	public synchronized long getQueryExecutionFrequency(WidgetDataHandlerRequest widgetDataHandlerRequest){
		Long requestCacheExecutionFreq = (Long)widgetDataHandlerRequest.getExtData("CacheExecutionFrequencyKey");
		boolean cacheUsed = requestCacheExecutionFreq != null;
		if(cacheUsed && requestCacheExecutionFreq > 0){
			return requestCacheExecutionFreq;
		}
		
		long frequency = -1;
		long defaultFrequency = -1;
		
		// If the request is cached but no cache set was loaded, the normal set is used; if neither
		// is loaded, the result is -1.
		QueryTimeConfiguration[] timeConfs = cacheUsed && queryTimeConfsForCache != null ? queryTimeConfsForCache : queryTimeConfs;

		if(timeConfs != null && timeConfs.length > 0 ){
			defaultFrequency = timeConfs[timeConfs.length -1].getExecutionFrequency();

			String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
			String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");

			if(xplgTimeAmount != null && xplgTimeUnit != null){
				long timeRange  = DateUtil.getGadgetTimeRange(xplgTimeUnit, xplgTimeAmount);
				if(timeRange > 0){
					//Select exec frequency according to defined range
					for(int i=0; i < timeConfs.length; i++){
						long queryTimeRange  = timeConfs[i].getQueryTimeRange();
						long executionFreq  = timeConfs[i].getExecutionFrequency();

						// A range of -1 matches any request, and the tiers are expected to be
						// ordered by growing range. Example: tier ranges 10, 100 and -1 with
						// frequencies 5, 20 and 60; a request range of 50 skips the first tier and
						// returns 20, and a range of 500 reaches the -1 tier and returns 60.
						if(queryTimeRange == -1 ||  (timeRange <= queryTimeRange )){
							frequency =  executionFreq;
							break;
						}
					}
				}
			}

			// This also covers a matching tier whose own frequency is -1, and missing or
			// non-positive time parameters; all of them fall back to the last tier.
			if(frequency == -1)
				frequency =  defaultFrequency;
		}
		return frequency;
	}



	public synchronized long getQueryExpirationPeriod(WidgetDataHandlerRequest widgetDataHandlerRequest){
		// Always uses the normal set, never the cache set.
		return getQueryExpirationPeriod(widgetDataHandlerRequest, false);
	}


	/**
	 * Uses the same range lookup as getQueryExecutionFrequency, returning an entry's expiration
	 * period. It returns -1 when the time parameters are missing or the range is not positive,
	 * and the cache set has no fallback.
	 */
	public synchronized long getQueryExpirationPeriod(WidgetDataHandlerRequest widgetDataHandlerRequest,boolean cacheUsed){
		long expirationPeriod = -1;
		long defaultExpirationPeriod = -1;

		String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
		String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");

		if(xplgTimeAmount != null && xplgTimeUnit != null){
			long timeRange  = DateUtil.getGadgetTimeRange(xplgTimeUnit, xplgTimeAmount);
			if(timeRange > 0){
				QueryTimeConfiguration[] timeConfs = cacheUsed ? queryTimeConfsForCache : queryTimeConfs;
				if(timeConfs != null && timeConfs.length > 0 ){
					defaultExpirationPeriod = timeConfs[timeConfs.length -1].getExpirationPeriod();
					
					//Select expiration period according to defined range
					for(int i=0; i < timeConfs.length; i++){
						long queryTimeRange  = timeConfs[i].getQueryTimeRange();
						long period  = timeConfs[i].getExpirationPeriod();

						if(queryTimeRange == -1 ||  (timeRange <= queryTimeRange )){
							expirationPeriod =  period;
							break;
						}
					}
					
					// As with the frequency, a matching tier whose period is -1 falls back to the
					// last tier's period.
					if(expirationPeriod == -1)
						expirationPeriod =  defaultExpirationPeriod;
				}
			}
		}
		return expirationPeriod;
	}



	/**
	 * Only the two tier arrays are copied; empty or null arrays in the user instance leave the
	 * base values in place.
	 */
	protected void updateFromZalmeRioWidgetsConfiguration(ZalmeRioWidgetsConfiguration widgetsConf){
		if(widgetsConf == null)
			return;

		QueryTimeConfiguration[]  queryTimeConfs = widgetsConf.queryTimeConfs;
		if(queryTimeConfs != null && queryTimeConfs.length > 0)
			this.queryTimeConfs = queryTimeConfs;

		QueryTimeConfiguration[]  queryTimeConfsForCache = widgetsConf.queryTimeConfsForCache;
		if(queryTimeConfsForCache != null && queryTimeConfsForCache.length > 0)
			this.queryTimeConfsForCache = queryTimeConfsForCache;
	}


	public void checkForUpdate() {
		// Because || short-circuits, the user watcher is not queried when the base file has
		// changed.
		if(fileWatcher.isFileChanged(true) || userFileWatcher.isFileChanged(true)){
			// The reload overwrites the fields of this same instance, so callers holding it see
			// the new tiers.
			this.init(); //Force conf reload
		} 
	}

	public long getExecutionTimesLatency() {
		return executionTimesLatency;
	}


	public void setExecutionTimesLatency(long executionTimesLatency) {
		this.executionTimesLatency = executionTimesLatency;
	}


	public String getGadgetIncluder() {
		return gadgetIncluder;
	}


	public void setGadgetIncluder(String gadgetIncluder) {
		this.gadgetIncluder = gadgetIncluder;
	}

}
