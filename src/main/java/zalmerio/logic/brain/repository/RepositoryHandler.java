/*
 * Base for repository handlers: holds the session runtime, picks which database account and media
 * to use, and offers JDBC helpers for reading maximum or generated ids and preparing statements.
 * The online flag is derived from the session runtime in the constructor and then chooses between
 * the online and regular data accounts in getMedia0 and getAccount. The offline flag makes
 * getMedia return null, so callers must check for null before use. Errors in the JDBC helpers are
 * logged and become a 0 or null result rather than an exception.
 */
package zalmerio.logic.brain.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class RepositoryHandler {
	protected Logger log = Logger.getLogger(getClass());
	protected static Logger globalLog = Logger.getLogger(RepositoryHandler.class);
	protected DataSessionRuntime dataSessionRuntime;
	protected boolean offline = false;
	protected boolean localId = true;
	/**
	 * Set only by the runtime constructors, so a later setDataSessionRuntime does not change which
	 * account is used.
	 */
	protected boolean isOnlineSession = false;
	protected BrainSessionConfigurationRepository sessionConfigRep;
	
	public static final boolean PEROF_TEST = false;
	
	public RepositoryHandler(DataSessionRuntime _dataSessionRuntime)
	{
		dataSessionRuntime = _dataSessionRuntime;
		// A null runtime counts as online; the null check comes first so getId is never called on
		// null.
		isOnlineSession = dataSessionRuntime==null || dataSessionRuntime.getId().equals("0");
	}
	
	public RepositoryHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		this(_dataSessionRuntime);
		this.sessionConfigRep = sessionConfigRep;
	}

	
	public RepositoryHandler()
	{
		
	}
	/**
	 * Always uses the regular data account, whatever the online or offline flags say.
	 */
	protected DBMedia getAdminMedia()
	{
		return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
	}
	/**
	 * In offline mode returns null without touching the media manager.
	 */
	protected DBMedia getMedia()
	{
		if(offline) return null;
		return getMedia0();
	}

	protected DBMedia getMedia0()
	{
		if(isOnlineSession) {
			return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
		}
		
		return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
	}
	
	public DBAccount getAccount() {
		if(isOnlineSession) {
			return 	BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
		}
		return 	BrainConfigurationRepository.getRepository().getDbDataAccount();
	}
	
	
	/**
	 * Static and synchronized on the class, so id lookups across all handlers run one at a time;
	 * the SQL comes from SQLManager under the given script and the key getMaxId. Returns 0 for a
	 * null db, an empty result or any exception.
	 */
	protected static synchronized long getMaxId(DBMedia db,String sqlScript)
	{
		long result = 0;
		if(db!=null)
		try
		{
			String sql = SQLManager.getInstance().getSql(db,sqlScript,"getMaxId");
        	PreparedStatement stat = db.getConnection().prepareStatement(sql);
        	if(stat!=null)
        	{
	    	    ResultSet rs = stat.executeQuery();
			    if(rs!=null && rs.next())
			    {
			    	result = rs.getLong(1);
			    }
			    if(rs!=null)
			    {
			    	rs.close();
			    }
			    
        		stat.close();
	     	}
		}
		catch(Exception e)
		{
			globalLog.error("Failed to getMaxId id",e);
		}
		
		return result;
	}

	
	protected PreparedStatement createPreparedStatment(DBMedia db, String query)
	{
		return createPreparedStatment(db, query, false);
	}

	
	/**
	 * Returns null when the media is not connected or preparation fails; generated keys are
	 * requested only when asked for and the media reports support, and
	 * getLastId(PreparedStatement) needs both.
	 */
	protected PreparedStatement createPreparedStatment(DBMedia db, String query,boolean returnGenerated)
	{
		if(!db.isConnected())
		{
			return null;
		}
		PreparedStatement result = null;
		try
		{
			if(returnGenerated && db.isSupportGeneratedKeys()) {
				result = db.getConnection().prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			}
			else {
				result = db.getConnection().prepareStatement(query);
			}
		
		}
		catch(Exception e)
		{
			log.error("failed to prepare statment " + query,e);
		}
		return result;
	}
	
	/**
	 * Reads MAX of the column; on an empty table MAX is SQL NULL and getLong returns 0, so the
	 * result is "0", while a failure gives null.
	 */
	protected String  getLastId(DBMedia db, String  columnName, String  tableName )
	{
		String result = null;
		try
		{

			PreparedStatement stmt = db.getConnection().prepareStatement("select MAX(" + columnName + ") from " + tableName);
			ResultSet rs = stmt.executeQuery();			
			if(rs!=null && rs.next())
			{
				result = String .valueOf(rs.getLong(1));
			}
			rs.close();
			stmt.close();
		}
		catch(Exception e)
		{
			log.error("Failed to get last id",e);
		}
		return result;
	}

	/**
	 * Meant for a statement prepared with RETURN_GENERATED_KEYS and already executed; returns the
	 * first key's toString, or null when there is no key or an error is logged.
	 */
	public String  getLastId(PreparedStatement stmt)
	{
		String result = null;
		try
		{

			ResultSet rs = stmt.getGeneratedKeys();
			if(rs!=null && rs.next())
			{
				result = rs.getObject(1).toString();
			}
			
		}
		catch(Exception e)
		{
			log.error("Failed to get last id",e);
		}
		return result;
	}

	
	/**
	 * Like getLastId, but the max query is looked up in SQLManager by module name and key.
	 */
	public String getLastId0(DBMedia db,String sqlModuleName,String sqlKey)
	{
		String result = null;
		try
		{

			PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,sqlModuleName,sqlKey));
			ResultSet rs = stmt.executeQuery();			
			if(rs!=null && rs.next())
			{
				result = String .valueOf(rs.getLong(1));
			}
			rs.close();
			stmt.close();
		}
		catch(Exception e)
		{
			log.error("Failed to get last id 0",e);
		}
		return result;
	}

	
	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}
	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}

	HashMap timeTrigger = new HashMap();

	
	public void triggerTimeStamp(String key,boolean trigOrReleas)
	{
	}

	/**
	 * Prints the milliseconds since the start time stored under the key, then removes it; a
	 * missing key only prints a message.
	 */
	public void releasTriggerTimeStamp(String key)
	{
		Long l = (Long)timeTrigger.get(key);
		if(l==null)
		{
			System.out.println("Key already trigged " + key);
			return;
		}
		long now = System.currentTimeMillis();
		long time = now - l;
		System.out.println("Key: " + key + " Period: " + time + "ms");
		timeTrigger.remove(key);
	}
	
	
	public boolean isOffline() {
		return offline;
	}

	

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isLocalId() {
		return localId;
	}

	public void setLocalId(boolean localId) {
		this.localId = localId;
	}

	public BrainSessionConfigurationRepository getSessionConfigRep() {
		return sessionConfigRep;
	}

	public void setSessionConfigRep(
			BrainSessionConfigurationRepository sessionConfigRep) {
		this.sessionConfigRep = sessionConfigRep;
	}
}
