package zalmerio.eye.data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.util.Configurator;

/**
 * <p>An Abstract Data Builder </p> 
 * <p>all DataBuilder implementation classes must extend this class </p>
 * <p>all records data will be fetched from this class</p>
 * 
 */
public abstract class DataBuilder extends Configurator {
	public static final String DATA_BUILDER_TAG = "DataBuilder";
	/**
	 * Read once per instance when it is constructed, from the "logger.isDebugMode" property,
	 * defaulting to false.
	 */
	public final boolean isDebugMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logger.isDebugMode",false);
	
	/** DataBuilder logger */
	protected Logger log = Logger.getLogger(getClass());
	
	@Override
	public String getTagName() {
		
		return DATA_BUILDER_TAG;
	}
	
	/** either to use debug mode when logging */
	protected boolean isActionDebugOnly = true;
	
	/**
	 * @return the data source of the this Data builder
	 */
	public abstract DataSource getDataSource();
	
	/**
	 * the main function, this method must return records result for given data query object
	 * @param query  the data query
	 * @return  records results <code> RecordsResult</code> 
	 */
	abstract public RecordsResult getRecords(DataQuery query);
		
	/**
	 * dispose this <code> DataBuilder </code> in order to free its resources
	 */
	abstract public void dispose();
	
	/**
	 * log an action the DataBuilder made for passed data query
	 * @param action the action for log
	 * @param query  the query for log
	 */
	protected void logAction(String action, DataQuery query) {
		// When actions are debug-only and the logger is not at debug level, nothing is logged and
		// the query string is never built.
		if (isActionDebugOnly&&(!log.isDebugEnabled()))
			return;	
		// With debug-only actions but debug mode off, the message falls through to the info branch
		// and is logged at info level.
		if (isActionDebugOnly && isDebugMode ){
			String output = new StringBuilder().append("run ").append(action).append(" for query [ ").append(query.toString()).append(" ]").toString();
			log.debug(output);
		}else{		//always log infos
			if (log.isInfoEnabled()){
				String output = new StringBuilder().append("run ").append(action).append(" for query [ ").append(query.toString()).append(" ]").toString();				
				log.info(output);
			}
		}
	}
	
	/**
	 * @param state whether to log an action only if the log is in debug mode
	 */
	public void setActionDebugOnly(boolean state) {
		this.isActionDebugOnly = state;
	}
}
