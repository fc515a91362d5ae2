/*
 * Loads per-analyzer settings from one subdirectory per analyzer under the analytics conf
 * directory, and a list of analyzer mappings from one XML file, then checks each mapping's fields
 * against a log's record mask columns to decide which analyses that log can run. One lazily
 * created instance holds both collections. init reloads the configurations and then the mappings.
 * getAnalyzerConfiguration and getAnalyzerConfigurationQueries call init again when the file
 * watcher on the analytics root reports a change. Field matching works on a sorted copy of each
 * mapping's fields, recurses into field dimensions, and matches columns by type or by name.
 */
package zalmerio.eye.analytics.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class AnalyticsConfigurationManager {
	protected Logger log = Logger.getLogger(AnalyticsConfigurationManager.class);
	/**
	 * Each analyzer is a subdirectory of ANALYZERS_ROOT_DIRECTORY that holds an analyzer.xml file.
	 */
	public static final String ANALYTICS_ROOT_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH+"conf/analytics/";
	public static final String ANALYZERS_ROOT_DIRECTORY = ANALYTICS_ROOT_DIRECTORY + "analyzers/"; 
	public static final String ANALYZER_CONF_FILE_NAME = "analyzer.xml";
	public static final String ANALYZERS_MAPPINGS_PATH = ANALYTICS_ROOT_DIRECTORY +"analyzersMappings.xml";
	
	public static final String ANALYZER_TAG = "Analyzer";
	public static final String ANALYZERS_MAPPINGS_TAG = "AnalyzersMappings";
	public static final String ANALYZER_MAPPING_TAG = "AnalyzerMapping";
	
	private static AnalyticsConfigurationManager instance = null;
	/**
	 * Maps an analyzer key to its AnalyzerConfiguration and is filled by
	 * loadAnalyzersConfigurations.
	 */
	private HashMap analyzerConfigurations = new HashMap();
	/**
	 * Holds AnalyzerMapping objects in file order; loadAnalyzersMappings clears and refills it.
	 */
	private List analyzerMappings = new ArrayList();
	private FileWatcher fileWatcher = new FileWatcher(ANALYTICS_ROOT_DIRECTORY);
	
	private AnalyticsConfigurationManager() {
		init();
	}
	
	/**
	 * Both loaders are public, so they can also be called on their own; init runs configurations
	 * first, then mappings.
	 */
	protected void init() {
		loadAnalyzersConfigurations();
		loadAnalyzersMappings();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AnalyticsConfigurationManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsConfigurationManager();
		}
		return instance;
	}
	
	/////////////////////////////// Analyzers Configurations //////////////////////////////////////
	public void loadAnalyzersConfigurations() {
		// A missing root directory leaves the map unchanged. Non-directory entries are skipped,
		// and so is any directory whose analyzer.xml gives no configuration.
		File analyzersRootDirectory = new File(ANALYZERS_ROOT_DIRECTORY);
		if (analyzersRootDirectory.exists()) {
			// File.list() returns null on an I/O error, hence the null check below.
			String[] files = analyzersRootDirectory.list();
			File f = null;
			AnalyzerConfiguration configuration = null;
			String analyzerRootDirectory = null;
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					analyzerRootDirectory = ANALYZERS_ROOT_DIRECTORY + files[i];
					f = new File(analyzerRootDirectory);
					if (f.isDirectory()) {
						configuration = loadAnalyzersConfiguration(f);
						if (configuration != null) {
							analyzerConfigurations.put(configuration.getAnalyzerKey(), configuration);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads only the first Analyzer element. With a classKey attribute, Configurator builds the
	 * object, which must be an AnalyzerConfiguration, or the cast throws and is caught below;
	 * otherwise a plain instance is used. Returns null when the file is absent or has no Analyzer
	 * element. If an exception occurs after the object exists, that partly set object is still
	 * returned.
	 */
	public AnalyzerConfiguration loadAnalyzersConfiguration(File analyzerRootDirectory) {
		AnalyzerConfiguration configuration = null;
		String analyzerConfFilePath = analyzerRootDirectory.getPath() + "/" + ANALYZER_CONF_FILE_NAME;
		File analyzerConfFile = new File(analyzerConfFilePath);
		if (analyzerConfFile.getAbsoluteFile().exists()) {
			try {
				Document doc = XMLUtil.parseXML(analyzerConfFilePath);
				if (doc != null) {
					NodeList nl = doc.getElementsByTagName(ANALYZER_TAG);
					if (nl != null && nl.getLength() > 0) {
						Element analyzerElement = (Element)nl.item(0);
						Object obj = (analyzerElement.hasAttribute("classKey"))?Configurator.createInstance(analyzerElement):null;
						if (obj != null) {
							configuration = (AnalyzerConfiguration)obj;
						}
						else {
							configuration = new AnalyzerConfiguration();
						}
						// For the base class, setConfiguration on the next line then replaces this
						// directory name with the element's analyzerKey attribute. An absent
						// attribute gives an empty string under DOM getAttribute.
						configuration.setAnalyzerKey(analyzerRootDirectory.getName());
						configuration.setConfiguration(analyzerElement);
					}
				}
			}
			catch(Exception e) {
				// The key is empty when the failure happened before any object was built.
				String analyzerKey = configuration != null?configuration.getAnalyzerKey():"";
				log.error("Failed to load configuration of analyzer "+analyzerKey, e);
			}
		}
		return configuration;
	}
	
	/**
	 * Returns null when no configuration is stored under the query's key; the query itself must
	 * not be null.
	 */
	public AnalyzerConfiguration getAnalyzerConfiguration(AnalyzerConfigurationQuery query) {
		if (fileWatcher.isFileChanged(true)) {
			init();
		}
		String analyzerKey = query.getAnalyzerKey();
		return (AnalyzerConfiguration)analyzerConfigurations.get(analyzerKey);
	}
	
	/////////////////////////////// Analyzers Mappings //////////////////////////////////////
	
	public void loadAnalyzersMappings() {
		// mappings are reloaded on every configuration change, so drop the old ones first
		analyzerMappings.clear();
		// The list was already cleared, so a missing or unparsable file leaves no mappings at all.
		// canRunAnalytics then returns false and no queries are produced.
		try {
			Document doc = XMLUtil.parseXML(ANALYZERS_MAPPINGS_PATH);
			if (doc != null) {
				NodeList nl = doc.getElementsByTagName(ANALYZERS_MAPPINGS_TAG);
				if (nl != null && nl.getLength() > 0) {
					Element analyzersMappingsElement = (Element)nl.item(0);
					// Only the first AnalyzersMappings element is read.
					List analyzerMappingElements = XMLUtil.getChildsElementsByTagName(analyzersMappingsElement, ANALYZER_MAPPING_TAG);
					if (analyzerMappingElements != null && analyzerMappingElements.size() > 0) {
						Element analyzerMappingElement = null;
						AnalyzerMapping analyzerMapping = null;
						for (int i=0; i<analyzerMappingElements.size(); i++) {
							analyzerMappingElement = (Element)analyzerMappingElements.get(i);
							analyzerMapping = new AnalyzerMapping();
							analyzerMapping.setConfiguration(analyzerMappingElement);
							analyzerMappings.add(analyzerMapping);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load analyzers mappings", e);
		}
	}
	
	/**
	 * Builds one query for each mapping a log satisfies, across all the given logs, so the same
	 * analyzer key can appear once per log. A failure on one log is logged and the remaining logs
	 * are still processed. A null list gives an empty result.
	 */
	public List getAnalyzerConfigurationQueries(List logIds) {
		if (fileWatcher.isFileChanged(true)) {
			init();
		}
		List analyzerConfigurationQueries = new ArrayList();
		if (logIds != null) {
			String logId = null;
			LogBrowsingManager lbm = null;
			for (int i=0; i<logIds.size(); i++) {
				logId = (String)logIds.get(i);
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
					updateAnalyzerConfigurationQueries(analyzerConfigurationQueries, lbm);
				}
				catch (Exception e) {
					log.error("Failed to get analyzer keys for log "+logId, e);
				}
				finally {
					if (lbm != null) {
						// Each LogBrowsingManager opened here is disposed here, whether or not
						// matching succeeded.
						lbm.dispose();
					}
				}
			}
		}
		return analyzerConfigurationQueries;
	}
	
	/**
	 * Appends to the caller's list. The date column index is copied from the mask and may be -1
	 * when the mask has no date column.
	 */
	protected void updateAnalyzerConfigurationQueries(List analyzerConfigurationQueries, LogBrowsingManager lbm) {
		RecordMask recordMask = lbm.getRecordMask();
		AnalyzerMapping analyzerMapping = null;
		List analyzerFileds = null;
		AnalyzerFieldsMapping fieldsMapping = null;
		AnalyzerConfigurationQuery query = null;
		for (int i=0; i<analyzerMappings.size(); i++) {
			analyzerMapping = (AnalyzerMapping)analyzerMappings.get(i);
			analyzerFileds = analyzerMapping.getAnalyzerFields();
			fieldsMapping = getAnalyzerFieldsMapping(analyzerFileds, recordMask);
			if (fieldsMapping.isAnalyzerMappingSatisfied()) {
				query = new AnalyzerConfigurationQuery();
				query.setAnalyzerKey(analyzerMapping.getAnalyzerKey());
				query.setAnalyzerFieldsMapping(fieldsMapping);
				query.setDateColumnIndex(recordMask.getDateColumnIndex());
				analyzerConfigurationQueries.add(query);
			}
			else if (log.isDebugEnabled()) {
				// Built only when debug logging is on. It joins the missing keys with ", ", so
				// keys a and b give "a, b".
				StringBuffer buffer = new StringBuffer();
				AnalyzerField missingRequiredField = null;
				for (int j=0; j<fieldsMapping.getMissingRequiredFields().size(); j++) {
					missingRequiredField = (AnalyzerField)fieldsMapping.getMissingRequiredFields().get(j);
					if (j>0) {
						buffer.append(", ");
					}
					buffer.append(missingRequiredField.getKey());
				}
				log.debug("log "+lbm.getId()+" is missing the following required fields, and therefor cannot run the "+analyzerMapping.getAnalyzerKey()+" analysis: "+buffer.toString());
			}
		}
	}
	
	/**
	 * Copies the list before sorting, so the mapping's own field order is left untouched. Each
	 * field is cloned before mapping entries are recorded for it. An empty field list yields a
	 * satisfied mapping.
	 */
	protected AnalyzerFieldsMapping getAnalyzerFieldsMapping(List analyzerFields, RecordMask recordMask) {
		AnalyzerFieldsMapping fieldsMapping = new AnalyzerFieldsMapping();
		AnalyzerField analyzerField = null;
		boolean missingField = false;  
		analyzerFields = new ArrayList(analyzerFields);
		Collections.sort(analyzerFields, AnalyzerField.analyzerFieldComp);
		
		for (int i=0; i<analyzerFields.size(); i++) {
			analyzerField = (AnalyzerField)analyzerFields.get(i);
			analyzerField = (AnalyzerField)analyzerField.clone();
			AnalyzerFieldsMapping dimensionFieldsMapping = null;
			AnalyzerField[] fieldDimensions = analyzerField.getFieldDimensions();
			boolean hasFieldDimensions = (fieldDimensions != null && fieldDimensions.length > 0);
			// A field's dimensions are matched recursively as a field set of their own against the
			// same mask. If they are not satisfied, the field counts as missing even when it is
			// not required, and its columns are not checked.
			if (hasFieldDimensions) {
				List fields = new ArrayList();
				for (int j=0; j<fieldDimensions.length; j++) {
					fields.add(fieldDimensions[j]);
				}
				dimensionFieldsMapping = getAnalyzerFieldsMapping(fields, recordMask);
				if (!dimensionFieldsMapping.isAnalyzerMappingSatisfied()) {
					missingField = true;
					fieldsMapping.addMissingRequiredFields(analyzerField);
					continue;
				}
			}
			
			if (!(analyzerField instanceof RatioAnalyzerField)) {
				List fieldColumns = analyzerField.getColumns();
				Column column = null;
				boolean columnExists = false;
				boolean fieldExists = false;
				// There is no break, so every matching column adds its own mapping entry; one
				// match is enough for the field to exist.
				for (int j=0; j<fieldColumns.size(); j++) {
					column = (Column)fieldColumns.get(j);
					columnExists = isFieldExists(fieldsMapping, analyzerField, column, recordMask, dimensionFieldsMapping);
					if (columnExists) {
						fieldExists = true;
					}
				}
				// An optional field with no matching column is simply left out of the mapping.
				if (!fieldExists && analyzerField.isRequired()) {
					missingField = true;
					fieldsMapping.addMissingRequiredFields(analyzerField);
				}
			}
			else {
				// The result is ignored, so a ratio field never marks the mapping as unsatisfied.
				isFieldExists(fieldsMapping, analyzerField, null, recordMask, dimensionFieldsMapping);
			}
		}
		if (!missingField) {
			fieldsMapping.setAnalyzerMappingSatisfied(true);
		}
		return fieldsMapping;
	}
	
	protected boolean isFieldExists(AnalyzerFieldsMapping fieldsMapping, AnalyzerField analyzerField, Column column, RecordMask recordMask) {
		return isFieldExists(fieldsMapping, analyzerField, column, recordMask, null);
	}
	
	/**
	 * Records a mapping entry for each mask column the field matches and returns whether any
	 * matched. For the "date" key, the column argument is not used and may be null; a date index
	 * of -1 means the mask has no date column.
	 */
	protected boolean isFieldExists(AnalyzerFieldsMapping fieldsMapping, AnalyzerField analyzerField, Column column, RecordMask recordMask, AnalyzerFieldsMapping dimensionFieldsMapping) {
		boolean fieldExists = false;
		if (analyzerField.getKey().equals("date")) {
			int dateIndex = recordMask.getDateColumnIndex();
			if (dateIndex != -1) {
				fieldExists = true;
				if (fieldsMapping != null) {
					fieldsMapping.addAnalyzerFieldMapping(analyzerField, dateIndex, "date", fieldsMapping, dimensionFieldsMapping);
				}
			}
		}
		else {
			if (!(analyzerField instanceof RatioAnalyzerField)) {
				boolean caseSensitive = column.isCaseSensitive();
				// In case-insensitive mode only the configured value and the mask names are
				// lowercased. A type comparison then matches only mask types spelled in lower
				// case.
				String columnValue = (caseSensitive)?column.getValue():column.getValue().toLowerCase();
				MaskColumn[] maskColumns = recordMask.getMaskColumns();
				MaskColumn maskColumn = null;
				for (int i=0; i<maskColumns.length; i++) {
					maskColumn = maskColumns[i];
					String maskColumnName = (caseSensitive)?maskColumn.getName():maskColumn.getName().toLowerCase();
					// Only the column keys "type" and "name" can match; any other key never does.
					if ((column.getKey().equals("type")) && (columnValue.equals(maskColumn.getType()))) {
						fieldExists = true;
						if (fieldsMapping != null) {
							fieldsMapping.addAnalyzerFieldMapping(analyzerField, i, maskColumn.getName(), fieldsMapping, dimensionFieldsMapping); 
						}
					}
					else if ((column.getKey().equals("name")) && (columnValue.equals(maskColumnName))) {
						fieldExists = true;
						if (fieldsMapping != null) {
							fieldsMapping.addAnalyzerFieldMapping(analyzerField, i, maskColumn.getName(), fieldsMapping, dimensionFieldsMapping);
						}
					}
				}
			}
			else {
				// A ratio field gets an entry with index -1 under its own key only when the
				// entries already recorded in this pass hold non-empty lists under its numerator
				// and denominator ids. fieldExists stays false for a ratio field.
				if (fieldsMapping != null) {
					HashMap map = fieldsMapping.getAnalyzerFieldsMapping();
					if (map != null && !map.isEmpty()) {
						RatioAnalyzerField ratioField = (RatioAnalyzerField)analyzerField;
						String nominatorFieldId = ratioField.getNominatorFieldId();
						String denominatorFieldId = ratioField.getDenominatorFieldId();
						List nominatorFieldsList = (List)map.get(nominatorFieldId);
						List denominatorFieldsList = (List)map.get(denominatorFieldId);
						if (nominatorFieldsList != null && !nominatorFieldsList.isEmpty() &&
							denominatorFieldsList != null && !denominatorFieldsList.isEmpty()) {
							fieldsMapping.addAnalyzerFieldMapping(analyzerField, -1, analyzerField.getKey(), fieldsMapping, dimensionFieldsMapping);
						}
					}
				}
			}
		}
		return fieldExists;
	}
	
	/**
	 * Stops at the first satisfied mapping. It does not check the file watcher, so it uses
	 * whatever mappings are loaded at that moment. The caller keeps ownership of lbm.
	 */
	public boolean canRunAnalytics(LogBrowsingManager lbm) {
		boolean canRunAnalytics = false;
		RecordMask recordMask = lbm.getRecordMask();
		AnalyzerMapping analyzerMapping = null;
		List analyzerFileds = null;
		AnalyzerFieldsMapping fieldsMapping = null;
		for (int i=0; i<analyzerMappings.size(); i++) {
			analyzerMapping = (AnalyzerMapping)analyzerMappings.get(i);
			analyzerFileds = analyzerMapping.getAnalyzerFields();
			fieldsMapping = getAnalyzerFieldsMapping(analyzerFileds, recordMask);
			if (fieldsMapping.isAnalyzerMappingSatisfied()) {
				canRunAnalytics = true;
				break;
			}
		}
		return canRunAnalytics;
	}
}
