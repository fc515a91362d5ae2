/*
 * Connects to a database, runs SQL queries, writes each result row to a text file as delimited
 * fields, and reports progress through a JobStatus and a status file. A connection comes either
 * from a JNDI data source or from a JDBC driver loaded out of a directory of jars, and connect
 * must succeed before any query method does work. Query methods check isConnected first and record
 * failures in errorMessage and queryVerification instead of throwing. Query text may hold an
 * [XpologFilter] placeholder, which is replaced by SQL built from a FilterCollection. It may also
 * hold [LAST_col] placeholders, filled from Properties that a previous putQueryResultAtLocation
 * run wrote, so a fetch can resume where it stopped. Database-specific statements and filter
 * converters come from a ZalmerioSqlConverterFactory that is built lazily.
 */
package zalmerio.eye.media.db;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DBSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.converters.FilterConverter;
import zalmerio.eye.data.util.converters.SqlColumnTypeConverter;
import zalmerio.eye.data.util.converters.SqlProperties;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.MessageChanger;
import zalmerio.eye.util.ZalmerioUtil;

public class DBMedia extends AbstractMedia implements Media,Status {

	private static final long serialVersionUID = 816624557456339429L;

	/**
	 * The open connection. A null value or a closed connection means not connected; connect
	 * replaces it and close or stop releases it.
	 */
	protected Connection conn = null;

	/**
	 * Settings read by connect(); set through connect(Account) or setAccount.
	 */
	protected DBAccount account = null;

	public static final String DB_MEDIA_TYPE = "DBMedia";

	/**
	 * Scanned once, by the static initializer, for driver jar and zip files.
	 */
	public static final String DRIVERS_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH+"lib/driver";

	/**
	 * Text of the last failure, written only through setErrorMessage so that errorMessageChanger
	 * can rewrite it; connect resets it to empty.
	 */
	protected String errorMessage = "";

	/**
	 * Set true by connect and by a successful query and false when a query fails; verifyQuery
	 * reports it.
	 */
	protected boolean queryVerification = false;
	
	protected boolean updateVerification = false;

	/**
	 * Each written row starts with ZALMERIO_START_SEP, has ZALMERIO_SEP between fields and ends
	 * with ZALMERIO_END_SEP, so one line holds exactly one row.
	 */
	public static final String ZALMERIO_SEP = "(-DELIM-)";

	public static final String ZALMERIO_START_SEP = "(-START_DELIM-)" ;

	public static final String ZALMERIO_END_SEP = "(-END_DELIM-)" ;

	protected boolean BUILD_PATTERN = true ;

	protected String ZALMERIO_PATTERN = "";

	protected String[] tableNamearr = null;

	/**
	 * Column types and names of the last result set from executeQuery; connect resets it to null,
	 * and the column getters read it.
	 */
	protected ZalmerioResultSetMetaData dbMetaData ;

	protected boolean toBringTablesFromDB = true ;

	// For gathering status of db queries' execution:
	protected JobStatus dbStatus = null ;
	protected String id = null;
	
	protected MessageChanger errorMessageChanger = null;

	/**
	 * Number of rows written by the last putQueryResultAtLocation call that completed.
	 */
	protected int lastInsertCount;
	
	/** 
	 * If the connection was loaded from connection pool or not. 
	 */
	protected boolean isConnectionPool = false;
	// In order to stop the job.
	protected boolean isStopped = false;
	
	/**
	 * Created by initSqlConvFactory on first use and then kept, so a later change to the account's
	 * database type does not reload it.
	 */
	protected ZalmerioSqlConverterFactory sqlConvFactory ;
	/**
	 * Checked by isReadOnlyPattern against the lowercased query, which must match as a whole; the
	 * value comes from the dbReadOnlyPattern configuration property.
	 */
	public static String DB_READONLY_PATTERN = Configuration.propertiesManager.getProperty("dbReadOnlyPattern","select .*");
	/**
	 * Row cap used in administration mode when the caller passed no limit (-1).
	 */
	public static long MAX_ROWS_TO_FETCH_DURING_ADMIN = 25;

	/**
	 * This is not a real query since it considered as the default one.
	 * This is a fake query so that no execution for it will be done.
	 */
	public static final String BASE_QUERY = "SELECT * FROM --- Select database table ---";
	/**
	 * Shared loader for the driver jars. It stays null if initialisation threw, and then connect
	 * falls back to Class.forName and DriverManager.
	 */
	protected static URLClassLoader cload = null;

	static Logger log = Logger.getLogger(DBMedia.class);

	static {
		initialzeDriverClassLoader ();
	}


	public DBMedia() {
		// dbStatus is created here and never replaced, so connect and the query methods use it
		// without null checks.
		dbStatus = new JobStatus();
	}

	public String getType() {
		return DB_MEDIA_TYPE;
	}

	/**
	 * Builds a URLClassLoader over every .jar and .zip file in DRIVERS_DIRECTORY, with the system
	 * loader as parent. A missing directory makes listFiles return null, which gives zero URLs and
	 * a loader that only delegates to its parent. Any Throwable is logged and cload keeps its
	 * previous value.
	 */
	public static void initialzeDriverClassLoader () {
		URLClassLoader temp = null;
		try {

			File f = new File(DRIVERS_DIRECTORY);

			File[] allDrivers = f.listFiles(new JarZipFilter());
			URL[] urls = new URL[allDrivers == null ? 0 : allDrivers.length];

			for (int i = 0; i < urls.length; i++) {
				urls[i] = allDrivers[i].toURL();
			}

			// cload is assigned only after the loader is built, so a failure part way through
			// never leaves it half set.
			temp = new URLClassLoader (urls, ClassLoader.getSystemClassLoader());
			cload = temp;
		} catch (Throwable e) {
			log.error ("Failed to initialzeDriverClassLoader",e);
		}
	}


	/**
	 * A null account or one that is not a DBAccount returns false without touching the current
	 * connection or state.
	 */
	public boolean connect (Account _account) {
		if (_account != null && _account instanceof DBAccount) {
			this.account = (DBAccount) _account;
			return connect();
		} else {
			return false;
		}
	}


	/**
	 * Resets verification flags, error text, metadata and status, and closes any open connection.
	 * It then takes the JNDI path when the account names a data source, or the driver path
	 * otherwise. It returns true only after adding "DB Connected" to the status.
	 */
	public boolean connect () {

		queryVerification = true;	
		updateVerification = true;
		errorMessage = "";
		dbMetaData = null;
		// The message changer is cleared here, so a changer must be set again after each connect
		// for later error messages to be rewritten.
		errorMessageChanger = null;
		// The old connection is closed before the account check, so even a connect with a null
		// account leaves the instance disconnected.
		if (conn != null) {
			try {conn.close();}catch (Exception e) {}
			conn = null;
		}
		dbStatus.reset();

		if (account == null) {
			return false;
		}
		
		// In case a data source was given.
		String dsName = account.getDataSourceName();
		if (dsName != null && dsName.length() > 0) {
			dbStatus.addStatus("Connecting");
			try {
				//Step 1: Get initial JNDI parameters if given.
				String envPath = account.getDataSourceEnvPath();
				Hashtable env = null;
				// An optional JNDI environment is read from a properties file. If the file is
				// missing or unreadable, env stays null and InitialContext uses its defaults.
				if (envPath != null && envPath.length() > 0) {
					//Attempt to load properties.
					File f = new File(envPath);
					if (f.exists()) {
						FileInputStream fis = null;
						try {
							Properties prop = new Properties();
							fis = new FileInputStream(f);
							prop.load(fis);
							env = prop;
						} catch ( Exception e ) {
							//eat exception.
						} finally {
							try {if (fis != null) fis.close();}catch (Exception e){
								//eat exception;
							}
						}
					}
				}
				//Step 2: Lookup name.
				InitialContext ctx = new InitialContext( env ); 
				Object obj = null;
				// The container's java:comp/env subcontext is tried first and any failure there is
				// ignored. The direct lookup below is the fallback, and its exceptions reach the
				// outer catch.
				try {
					Context envContext = (Context) ctx.lookup("java:comp/env");
					obj = envContext.lookup(dsName);
				} catch (Exception e){
					//Do nothing ignore.
				}
				if (obj == null) {
					obj  = ctx.lookup(dsName);
				}
				
				//Step 3: Check object is not null.
				if (obj == null) {
					setErrorMessage("No data source for " + dsName );
					dbStatus.addStatus("Connection Failed");
					dbStatus.setFailed(true);
					return false;
				}
				
				String username = account.getUserName();
				String password = account.getPassword();
				if (obj instanceof DataSource){
					try {
						// When the account has a user name, it and the password are passed;
						// otherwise the data source uses its own configured credentials.
						conn =  (username != null && username.length() > 0) ? ((DataSource)obj).getConnection(username,password) : ((DataSource)obj).getConnection();
					} catch (Exception e) {
						setErrorMessage("Failed to connect to database." );
						if (isLogEnabled()) {
							log.error("Failed to load data source " + dsName , e);
						}
						dbStatus.addStatus("Connection Failed");
						dbStatus.setFailed(true);
						return false;
					}
					if (conn != null) {
						// Only a plain DataSource connection sets this flag; the
						// ConnectionPoolDataSource branch does not.
						isConnectionPool = true;
					}
				} else if (obj instanceof ConnectionPoolDataSource) {
					try {
						PooledConnection pcon =  (username != null && username.length() > 0) ? ((ConnectionPoolDataSource)obj).getPooledConnection(username,password) : ((ConnectionPoolDataSource)obj).getPooledConnection();
						if (pcon == null) {
							setErrorMessage("No connection for pool data source " + dsName );
							dbStatus.addStatus("Connection Failed");
							dbStatus.setFailed(true);
							return false;
						}
						// The logical connection handed out by the pooled connection becomes conn.
						conn = pcon.getConnection();
					} catch (Exception e) {
						setErrorMessage("Failed to connect to database." );
						if (isLogEnabled()) {
							log.error("Failed to load connection pool data source " + dsName , e);
						}
						dbStatus.addStatus("Connection Failed");
						dbStatus.setFailed(true);
						return false;
					}
				}
			} catch (Exception e) {
				setErrorMessage("Failed to load data source " + dsName + " from the reason: " + e.getMessage() );
				if (isLogEnabled()) {
					log.error("Failed to load data source " + dsName , e);
				}
				dbStatus.addStatus("Connection Failed");
				dbStatus.setFailed(true);
				return false;
			}
			dbStatus.addStatus("DB Connected");

			return true;
		}

		// Database drivers are loaded by a class loader different from the one loading this class.

		Driver drv = null;
		String driverName = account.getDriverName();
		
		try {
			if (cload == null) {
				// With no shared loader, creating an instance relies on the JDBC convention that a
				// driver class registers itself with DriverManager when it is initialised.
				Class.forName(driverName).newInstance();
			}else {
				// The driver instance is cached in ZalmerioDriverManager under its class name, so
				// each driver class is loaded from cload and created only once and later connects
				// reuse it.
				drv = ZalmerioDriverManager.getInstance().getDriver(driverName);
				if (drv == null) {
					drv = (Driver)(Class.forName(driverName,true,cload).newInstance());
					ZalmerioDriverManager.getInstance().registerDriver(drv);
				}
			}
		} catch(Exception e) {
			setErrorMessage ("Failed to load driver name "+ account.getDriverName() + ".Dowanload driver first!");
			// An empty driver name is logged as a warning in every case; a named driver that fails
			// to load is logged as an error only when logging is enabled.
			if (driverName != null && driverName.length()!=0) {
				if (isLogEnabled()) {log.error(errorMessage,e);}
			}else {
				log.warn(errorMessage,e);
			}
			dbStatus.addStatus("Failed to load driver name "+ account.getDriverName());
			dbStatus.setFailed(true);
			return false;
		}

		try {
			dbStatus.addStatus("Connecting");
			String user = account.getUserName();
			Properties prop = new Properties();
			// Credentials go into the properties only for a non-blank user; otherwise the
			// connection string itself must carry them.
			if (user != null && user.trim().length() >0) {
				prop.put("user", account.getUserName());
				prop.put("password", account.getPassword());
			}
			
			if (drv != null) {
				// Environment variables in the connection string are expanded first. Calling
				// drv.connect directly bypasses DriverManager, which does not see drivers loaded
				// by another class loader.
				conn = drv.connect(ZalmerioUtil.replaceWithEnvVariables(account.getConnectionString()),prop);
			} else {
				conn = DriverManager.getConnection(ZalmerioUtil.replaceWithEnvVariables(account.getConnectionString()),prop);
			}
			// A JDBC driver returns null from connect when it does not accept the URL, so null is
			// treated as a failure here.
			if (conn == null) {
				dbStatus.addStatus("Failed to establish connection.");
				dbStatus.setFailed(true);
				return false;
			}
		} catch (Exception e) {
			if (account.getUserName()!=null && !account.getUserName().equals("")) {
				setErrorMessage ("Failed to connect to database. User Name: " + account.getUserName()); 
			} else {
				setErrorMessage ("Failed to connect to database.");
			}
			if (isLogEnabled()) {log.error(errorMessage,e); }
			dbStatus.addStatus("Connection Failed");
			dbStatus.setFailed(true);
			return false;
		}

		dbStatus.addStatus("DB Connected");
		return true;
	}


	/* 
	 * This run the query and send the result to file.
	 */

	@Override
	public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query) {
		// Runs the query with a fresh Properties object. Zero rows still counts as success because
		// only -1 signals failure.
		MediaFileLocationResult result = new MediaFileLocationResult();
		if (query != null) {
			Properties prop = new Properties();
			int r = putQueryResultAtLocation(query.getSource(), query.getFileName(),query.getTargetFile(),query.getFilterCol(),query.getDataToFetch(),query.getLastDataProp(),prop);
			result.setSucceeded(r >= 0);
			// The resume point is replaced only when rows were fetched, so an empty run keeps the
			// previous last-data properties.
			if (r > 0) {
				result.setLastDataProp(prop);
			} else {
				result.setLastDataProp(query.getLastDataProp());
			}
			// Output is appended when the source holds a [LAST placeholder and earlier last-data
			// properties exist, so an incremental run adds to the file rather than overwriting it.
			result.setAppend(query.getSource().indexOf("[LAST") >= 0 && query.getLastDataProp() != null && query.getLastDataProp().size() > 0 );
		}
		return result;
	}
	
	@Override
	public boolean putFileAtLocation(String query, String fileName, File targetFile) {
		// Adapts the int result: -1 means failure, and any row count, zero included, means
		// success.
		int result = putQueryResultAtLocation(query,fileName,targetFile,null) ;
		if (result >=0) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public boolean putFileAtLocation(String query, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		int result = putQueryResultAtLocation(query,fileName,targetFile,filterCol,dataToFetch) ;
		if (result >=0) {
			return true;
		} else {
			return false;
		}
	}

	public int putQueryResultAtLocation(String query, String fileName, File targetFile) {
		return putQueryResultAtLocation(query, fileName, targetFile,null) ;
	}
	
	public int putQueryResultAtLocation(String query,String fileName, File targetFile, FilterCollection filterCol){
		// -1 means no row limit.
		return putQueryResultAtLocation(query,fileName, targetFile, filterCol, -1);
	}

	public int putQueryResultAtLocation(String query,String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		// Passing null for both property sets turns off [LAST_] substitution and last-value
		// tracking, so placeholders get their defaults.
		return putQueryResultAtLocation(query,fileName, targetFile, filterCol, dataToFetch, null, null);
	}
	
	/**
	 * Returns the number of rows written, or -1 on failure. The steps are: mark in-process,
	 * validate, substitute placeholders, execute, stream rows to targetFile while tracking the
	 * last value of each column, then fill newDataProp for the next run.
	 */
	public int putQueryResultAtLocation(String query,String fileName, File targetFile, FilterCollection filterCol, long dataToFetch, Properties lastDataProp, Properties newDataProp) {
		boolean inProcessFileCreated = false;
		isStopped = false;
		// The marker file is created only when absent, and inProcessFileCreated records that this
		// call owns it, so only this call deletes it. Its modification time serves as the
		// heartbeat that isRunning(long) checks.
		if (inProcessFile != null && !inProcessFile.exists()) {
			try {
				inProcessFile.createNewFile();
				inProcessFileCreated = true;
			} catch (Exception e) {
				
			}
		}
		// Time of the last status file update; the periodic updates serve as a heartbeat.
		long lastStatusFileUpdate = System.currentTimeMillis();

		ResultSet rs = null;
		PrintWriter pw = null;

		// The placeholder query is never executed; the call returns -1 without touching the
		// status.
		if (query.equalsIgnoreCase(BASE_QUERY)) {
			deleteInProcessFile(inProcessFileCreated);
			return -1;
		}

		if (!isConnected()) {
			// Data Base is not connected - connect first
			setErrorMessage ("No connection is established, unable to load file from database");
			if (isLogEnabled()) {log.error(errorMessage); }
			dbStatus.addStatus("Query failed");
			dbStatus.setFailed(true);
			FileUtil.writeMessageToFile(statusFile, "Query failed");
			deleteInProcessFile(inProcessFileCreated);
			return -1;
		}

		if (query == null || query.equals("")) {	
			setErrorMessage("Can not run an empty query");
			if (isLogEnabled()) {log.error(errorMessage); }
			dbStatus.addStatus("Query is empty");
			dbStatus.setFailed(true);	
			FileUtil.writeMessageToFile(statusFile, "Query is empty");
			deleteInProcessFile(inProcessFileCreated);
			return -1;
		}
		
		dbStatus.addStatus("Execute query");
		FileUtil.writeMessageToFile(statusFile, "Execute query");

		String origQuery = query;
		// Execute query
		try {
			// [LAST_] placeholders are filled first so that the filter probe in
			// createQueryWithFilter runs against complete SQL.
			query = replaceLastProperties(query,lastDataProp);
			if (filterCol != null) {
				// With a filter, createQueryWithFilter runs an extra probe query to learn the
				// column names. Without one, [XpologFilter] becomes 1=1, a condition that is
				// always true.
				query=createQueryWithFilter(query,filterCol).trim();
				if (isDuringAdministration()) {
					query = createAdministrationQuery(query);
				}
				rs = executeQuery(query);
			} else {
				query=replaceFilterQuery(query,"1=1").trim();
				if (isDuringAdministration()) {
					query = createAdministrationQuery(query);
				}
				rs = executeQuery(query);
			}

			// executeQuery returns null both on failure and for a statement that produces no
			// result set; both count as a failed query here.
			if (rs == null) {
				dbStatus.addStatus("Query failed");
				dbStatus.setFailed(true);
				FileUtil.writeMessageToFile(statusFile, "Query failed");
				queryVerification = false;
				deleteInProcessFile(inProcessFileCreated);
				return -1;
			}

		} catch (Throwable e) {
			// To avoid printing of an empty query
			if (!query.equalsIgnoreCase(BASE_QUERY)) {
				setErrorMessage("Failed to execute the query:" +" " + query);
				if (isLogEnabled()) {log.error(errorMessage,e); }
			}
			dbStatus.addStatus("Query failed");
			dbStatus.setFailed(true);
			FileUtil.writeMessageToFile(statusFile, "Query failed");
			queryVerification = false;
			deleteInProcessFile(inProcessFileCreated);
			return -1;
		}

		Object[] data = null;
		String[] names = null;
		int[] types = null;
		int[] indexes = null;
		int[] counts = null;
		// Extract file and write to disk
		int result = 0;
		try {
			pw = new PrintWriter(new FileWriter(targetFile));
			ResultSetMetaData rsMeta = rs.getMetaData();
			int numOfCols = rsMeta.getColumnCount();
			// In administration mode with no limit, at most 25 rows are written.
			if (dataToFetch == -1 && isDuringAdministration()) {
				dataToFetch = MAX_ROWS_TO_FETCH_DURING_ADMIN ;
			}
			ArrayList list = new ArrayList();
			types = new int [numOfCols == -1  ? 0 : numOfCols ];
			names = new String[numOfCols == -1  ? 0 : numOfCols ];
			for (int i =0; i < types.length;i++) {
				types[i] = rsMeta.getColumnType(i+1);
				names[i] = rsMeta.getColumnName(i+1);
				// The original query is scanned, before substitution, to find columns named in a
				// [LAST_ placeholder, and only these get run counts. Example: with "where ID >
				// [LAST_ID]" and ID as column 0, indexes becomes {0}.
				if(origQuery.indexOf("[LAST_"+names[i]) >= 0) {
					list.add(new Integer(i));
				}
			}
			indexes = new int[list.size()];
			for (int i=0; i< list.size();i++) {
				Integer integ = (Integer)list.get(i);
				indexes[i]= integ.intValue();
			}
			
			data = new Object[numOfCols == -1  ? 0 : numOfCols ];
			counts = new int[data.length];
			// Seeding from the previous run lets a count continue across runs: "ID.name" holds the
			// last value and "ID.count" holds how many consecutive trailing rows had it.
			if (lastDataProp != null) {
				for (int i =0;i < names.length;i++) {
					String key = names[i]+".name";
					if (lastDataProp.containsKey(key)) {
						data[i] = lastDataProp.getProperty(key);
					}
					key = names[i]+".count";
					if (lastDataProp.containsKey(key)) {
						try {
							counts[i] = Integer.parseInt(lastDataProp.getProperty(key,"0"));
						}catch (Exception e){
							
						}
					}
				}
			}
			
			// tmpData is reused for every row and copied into data at the end of each row.
			Object[] tmpData = new Object[numOfCols == -1  ? 0 : numOfCols ];
			// rs.next() is evaluated before the limit, so the cursor moves one row past the limit
			// without writing it. With dataToFetch 25, the loop ends on the 26th next() call.
			while (rs.next() && (dataToFetch == -1 || result < dataToFetch)) {	
				result++;
				// Get a new line
				StringBuffer sb = new StringBuffer();
				String str ;

				// Write row to file
				for (int index = 1; index <= numOfCols; index++) {

					if (index==1) sb.append(ZALMERIO_START_SEP);
					Object obj = null ;
					// Find type and bring column appropiately:
					switch (types[index-1]) {
					case -101: // Oracle TIMESTAMP WITH TIME ZONE
					case java.sql.Types.TIMESTAMP: {
						obj = rs.getTimestamp(index);
						break;

					}
					case java.sql.Types.DATE: {
						obj = rs.getDate(index);
						break;
					}
					case java.sql.Types.CLOB: {
						obj = rs.getString(index);
						break;
					}
					default : {
						obj = rs.getObject(index);
						break;
					}
					}

					// Checked once per column but acting at most once a second. It updates the
					// status and status file and touches the marker file as a heartbeat.
					if (System.currentTimeMillis() - lastStatusFileUpdate >= 1000) {
						lastStatusFileUpdate = System.currentTimeMillis();
						dbStatus.setCurrentStatus(result + " records fetched");	
						FileUtil.writeMessageToFile(statusFile, result + " records fetched");
						if (inProcessFile != null) {
							inProcessFile.setLastModified(System.currentTimeMillis());
						}
					}

					// A null is written as one space but kept as null in tmpData, so it resets the
					// run count to 0 below.
					if (obj == null) {
						tmpData[index-1] = obj;
						str = " ";
						sb.append(str);
					} else {
						if (obj instanceof Date) {
							// java.sql.Date and Timestamp extend java.util.Date, so getTime gives
							// epoch milliseconds; a value one second after the epoch is written as
							// "1000".
							str = String.valueOf(((Date)obj).getTime());
						} else {
							str = obj.toString();// Had an error with oracle data type - "Timestamp".
						}
						sb.append(str);
						tmpData[index-1]=str;
					}

					if (index == numOfCols){
						sb.append(ZALMERIO_END_SEP);
					} else	{
						sb.append(ZALMERIO_SEP);
					}

				}
				// After stop, rows are no longer written, but the loop keeps reading until a read
				// fails on the closed connection or the stop file appears.
				if (!isStopped) {
					pw.println(sb.toString());
					pw.flush();
				}
				// The current row has already been written when the stop file ends the loop.
				if (stopFileExists()) {
					break;
				}
				// The same value as the previous row increments the count, a new non-null value
				// resets it to 1, and null sets it to 0. Example: seeded "7" with count 2, then
				// rows 7 and 8, gives 3 and then 1. Values are compared as strings, matching the
				// stored property text.
				for (int i =0; i < indexes.length;i++) {
					if (tmpData[indexes[i]] != null && data[indexes[i]] != null && tmpData[indexes[i]].equals(data[indexes[i]])) {
						counts[indexes[i]]++;
					} else if (tmpData[indexes[i]] != null) {
						counts[indexes[i]] = 1;
					} else {
						counts[indexes[i]] = 0;
					}
				}
				// The array is cloned so that writing the next row into tmpData does not overwrite
				// the previous row's values in data.
				data = tmpData.clone();

			}
		} catch (Throwable e) {
			// To avoid printing of an empty query
			if (!query.equalsIgnoreCase(BASE_QUERY)) {
				setErrorMessage("Failed to write to file " + fileName);
				if (isLogEnabled() && !isStopped) {log.error(errorMessage,e); }
			}
			// A failure caused by stop or by the stop file is treated as a normal end, so the
			// method falls through and returns the rows written so far.
			if (!stopFileExists() && !isStopped) {
				dbStatus.addStatus("Query failed");
				dbStatus.setFailed(true);
				FileUtil.writeMessageToFile(statusFile, "Query failed");
				queryVerification = false;
				return -1;
			}
		} finally {
			if (rs != null) {
				try {rs.close(); } catch (Exception e) {}
				// rs is always non-null at this point, so a marker created by this call is removed
				// however the loop ended.
				if (inProcessFileCreated) {
					try {
						FileUtil.deleteFile (inProcessFile);
					} catch (Exception e) {
					
					}
				}
			}
		}
		try {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		} catch (Exception e) {
			dbStatus.setFailed(true);
			setErrorMessage("Failed to close PrintWriter " + pw);
			if (isLogEnabled()) { log.error(errorMessage,e); }
			return -1;
		}
		// After at least one row, every column gets .name and .count from the last row, or has
		// them removed when that row held null, and always gets .type. Example: last row ID=42
		// seen once gives ID.name=42 and ID.count=1.
		if (newDataProp != null && result > 0 && data != null && names != null && types != null) {
			try {
				for (int i =0;i < names.length;i++) {
					if (data[i] == null) {
						newDataProp.remove(names[i]+".name");
						newDataProp.remove(names[i]+".count");
					} else {
						String val = data[i].toString(); 
						newDataProp.setProperty(names[i]+".name",val);
						newDataProp.setProperty(names[i]+".count",String.valueOf(counts[i]));
					}
					newDataProp.setProperty(names[i]+".type",String.valueOf(types[i]));
				}
			} catch (Exception e) {
				log.error("Failed to update last data properties",e);
			}
		}
		dbStatus.addStatus("Query completed");
		FileUtil.writeMessageToFile(statusFile, "Query completed");
		// Updated only when the call succeeds.
		setLastInsertCount(result);
		return result;
	}


	public String[] getDBTablesNames() {
		return getDBTablesNames(true);
	}

	/**
	 * Lists tables of the current catalog across all schemas, limited to the table types in the
	 * configuration. With includeSchemaPrefix each entry is "schema.table" when a schema is
	 * reported. The result is cached in tableNamearr, so after a SQLException the previously
	 * cached array, or null, is returned.
	 */
	public String[] getDBTablesNames(boolean includeSchemaPrefix) {
		ResultSet rs = null ;

		if (!isConnected()) {
			// Data Base is not connected - connect first
			setErrorMessage ("No connection is established, unable to produce tables names from database");
			log.error(errorMessage);
			return null;
		}

		ArrayList tablesList = new ArrayList();
		Statement stmt = null;

		try {
			DatabaseMetaData dbmd = conn.getMetaData();

			String[] tTypes = Configuration.dbConfig.getDbTablesTypesArray();
			String getTablesQuery = null;
			if (getTablesQuery != null && getTablesQuery.length() >0) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(getTablesQuery);
			} else {
				rs = dbmd.getTables(conn.getCatalog(),null,"%", tTypes);
			}

			while (rs.next()) {
				if (getTablesQuery != null && getTablesQuery.length() >0) {
					tablesList.add( rs.getString(1));
				} else {
					if (includeSchemaPrefix) {
						String schema = rs.getString(2) != null?rs.getString(2) + ".":"";
						tablesList.add(schema + rs.getString(3));
					} else {
						tablesList.add(rs.getString(3));
					}
				}
			}

			tableNamearr = getTableNamesFromList(tablesList);

		} catch(SQLException e) {
			setErrorMessage("Failed to get tables names out of the database");
			if (isLogEnabled()) { log.error(errorMessage,e); }
		} finally {
			if (stmt != null) {
				try {stmt.close();} catch (SQLException sqlEx) {
					setErrorMessage("Failed to release Database resources");
					if (isLogEnabled()) { log.error(errorMessage); }
				}
			}
			if (rs != null) {
				try {rs.close();} catch (SQLException sqlEx) {
					setErrorMessage("Failed to release Database resources");
					if (isLogEnabled()) { log.error(errorMessage); }
				}
				rs = null ;
			}
		}
		return tableNamearr;
	}

	public boolean useShemaInTableNames() {
		initSqlConvFactory();
		// initSqlConvFactory needs the account to be set, because it reads the database type from
		// it.
		return sqlConvFactory.getSqlStatmentsConverter().isUseSchemaInTableName();
	}

	protected void initSqlConvFactory() {
		// The factory is built once per instance and configured only when the account names a
		// database type.
		if (sqlConvFactory != null) {
			return;
		}
		sqlConvFactory = new ZalmerioSqlConverterFactory();
		if (getAccount().getDatabaseType() != null) {
			sqlConvFactory.loadSqlConverterFactory(getAccount().getDatabaseType());
		}
	}

	public String getGetUserTablesStatement() {
		initSqlConvFactory();
		// Named statements come from the converter and can be null; createAdministrationQuery
		// returns the query unchanged in that case.
		return sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("getUserTables");
	}

	public String getTopNStatement() {
		initSqlConvFactory();
		return sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("topN");
	}

	public String getTableRowsCount() {
		initSqlConvFactory();
		return sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("tableRowsCount");
	}

	public Properties getConverterProperties() {
		initSqlConvFactory();
		return sqlConvFactory.getSqlProperties().getProp();
	}

	public String getConveterProperty(String key, String defaultValue) {
		return getConverterProperties().getProperty(key,defaultValue);
	}

	public SqlProperties getSqlProperties() {
		initSqlConvFactory();
		return sqlConvFactory.getSqlProperties();
	}


	/**
	 * Copies the list into a String array; every element must be a String or the cast fails.
	 */
	public String[] getTableNamesFromList( ArrayList v){

		String[] tNames=new String [v.size()];

		for(int i=0;i<tNames.length;i++){
			tNames[i]=( String)v.get(i);
		}

		return tNames;
	}

	public Connection getConnection() {

		// Returns null and sets errorMessage rather than handing out a closed connection.
		if (!isConnected()) {
			// Data Base is not connected - connect first
			setErrorMessage ("Connection is not established");
			if (isLogEnabled()) {	log.error(errorMessage); }
			return null;
		}

		return conn;

	}

	public boolean getFileFromLocation(DBAccount account, String[] location, String directory) {
		return true;
	}


	/**
	 * Uses execute rather than executeQuery, so statements that produce no result set also run;
	 * their statement is closed and null is returned. A returned ResultSet belongs to the caller,
	 * who must close it.
	 */
	public ResultSet executeQuery(String query) {

		if (!isConnected()) {
			// Data Base is not connected - connect first
			setErrorMessage ("Connection is not established");
			if (isLogEnabled()) {	log.error(errorMessage); }
			return null;
		}

		// To avoid printing of an empty query
		if (query.equalsIgnoreCase(BASE_QUERY))  return null ;


		Statement stmt = null ;
		ResultSet rs = null;
		try {

			stmt = conn.createStatement();

			if (stmt.execute(query)) {
				rs = stmt.getResultSet();
				// closeOnCompletion makes closing the result set also close the statement.
				// Catching Throwable also covers drivers that lack this JDBC 4.1 method.
				try { stmt.closeOnCompletion(); } catch (Throwable t) {}
				// Records the column metadata that getColumnCount, getColumnTypes and
				// getColumnNames report.
				setColumnTypesAndNames(rs.getMetaData());
			} else {
				stmt.close();
			}
			// Set true even when the statement produced no result set.
			queryVerification = true;
			return rs;
		} catch (Throwable  e){
			if (stmt != null) {
				try {stmt.close();} catch (Exception ex) {}
			}
			// To avoid printing of an empty query
			if (!query.equalsIgnoreCase(BASE_QUERY)) {
				setErrorMessage ("Failed to execute the query:" +" " + query +" ," +"<br>From the reason: "+ e.getMessage());
				if (isLogEnabled()) {	log.error(errorMessage,e); }
				queryVerification = false;
			}
			return null;
		}
	}


	public void setColumnTypesAndNames(ResultSetMetaData metaData) {
		try {
			// On failure dbMetaData becomes null, so the column getters return 0 or null instead
			// of stale values.
			dbMetaData = getZalmerioMetaData(metaData);
		} catch (Exception e) {
			dbMetaData = null ;
			log.error("Failed to set column types and names",e);
		}
	}

	/**
	 * Creates ZalmerioResultSetMetaData object.
	 * This method sets the max rows and fetch size to 1 in order for the execution of the query to do not take too long.
	 * @param query. Must be a select query.
	 * @return ZalmerioResultSetMetaData object or null
	 */
	public ZalmerioResultSetMetaData getZalmerioMetaData(String query) {
		if (!isConnected()) {
			// Data Base is not connected - connect first
			setErrorMessage ("Connection is not established");
			if (isLogEnabled()) {	log.error(errorMessage); }
			return null;
		}

		// To avoid printing of an empty query
		if (query.equalsIgnoreCase(BASE_QUERY))  return null ;

		ZalmerioResultSetMetaData result = null ;
		
		Statement stmt = null ;
		ResultSet rs = null;
		try {

			// With null properties, every [LAST_] placeholder becomes its default value or -1.
			query = replaceLastProperties(query,null);
			if (isDuringAdministration()) {
				query = createAdministrationQuery(query);
			}
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			//Ensure that query is running with maxRows = 1 and fetchRows = 1:
			stmt.setMaxRows(1);
			stmt.setFetchSize(1); 
			rs = stmt.executeQuery(query);
			if (rs != null) {
				result = getZalmerioMetaData(rs.getMetaData());	
			}
			queryVerification = true;
		} catch (Throwable  e){
			setErrorMessage ("Failed to execute the query:" +" " + query +" ," +"<br>From the reason: "+ e.getMessage());
			if (isLogEnabled()) {	log.error(errorMessage,e); }
			queryVerification = false;
		} finally {
			if (rs != null) {
				try {rs.close(); }catch (SQLException e) {}
			}
			if (stmt != null) {
				try {stmt.close();} catch (SQLException e) {}
			}
		}

		return result;
	}

	/**
	 * This method is used to detect if database has a unique identifier.
	 * This is implemented by replacing the current "select" with new one using the row id name of the SQL properties.
	 * This is performed by running the created query with all default values.
	 * In case it is not possible to create a query with row id name or no rowid name this method will return false. 
	 * If an exception occurs this method will return false.
	 * @return true or false;
	 */
	public boolean isUsingDatabaseOID(String query) {
		if (!isConnected()) {
			// Data Base is not connected
			return false;
		}
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		try {
			// Example: with a row id name of rowid, "SELECT a FROM t" becomes "select rowid from
			// t". Any result set returned counts as proof that the id exists.
			query = replaceLastProperties(query,null);
			query = createOIDQuery(query);
			if (query == null) {
				return false;
			}
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
			if (rs != null) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable  e){
			return false;
		} finally {
			if (rs != null) {
				try {rs.close(); }catch (SQLException e) {}
			}
			if (stmt != null) {
				try {stmt.close();} catch (SQLException e) {}
			}
		}
	}


	public ZalmerioResultSetMetaData getZalmerioMetaData(ResultSetMetaData metaData) throws SQLException {
		// Each call builds a new wrapper, so earlier results are not altered.
		ZalmerioResultSetMetaData dbMetaData = new ZalmerioResultSetMetaData();
		dbMetaData.updateWithMetaData(metaData);
		return dbMetaData;
	}

	public boolean isConnected() {
		return isConnected(false) ;
	}

	/**
	 * Returns false when there is no connection, when it is closed, or when the check throws. JDBC
	 * isClosed is true only after close, so a dropped server link can still read as connected.
	 * printInfo controls logging only.
	 */
	public boolean isConnected(boolean printInfo){

		if (conn == null) {
			if (printInfo && isLogEnabled()) log.error("connection does not exist");
			return false;
		}

		boolean openConnection = true ;
		try { 
			openConnection = conn.isClosed() ;
		} catch (Exception e) {
			if (printInfo && isLogEnabled()) log.error("failed to check if connection is closed",e); 
			return false;
		}
		if (openConnection) {
			return false;
		}
		return true ;
	}

	/**
	 * conn is set to null only after a successful close; if closing fails, the old reference is
	 * kept and false is returned. With no connection the result is true.
	 */
	public boolean close() {
		if (this.conn != null) {
			try {
				conn.close(); 
				conn = null;
			} catch (Exception e) {
				setErrorMessage ("Failed to close connection " + conn);
				if (isLogEnabled()) {log.error(errorMessage,e); }
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean stop() {
		// The flag is set before closing, so that putQueryResultAtLocation treats the read failure
		// caused by the closed connection as a stop rather than an error.
		isStopped = true;
		return close();
	}
	
	public int getColumnCount() {
		// Reports on the last result set seen by executeQuery; 0 before any query or after
		// connect.
		if (dbMetaData == null) {return 0;}
		return dbMetaData.getColumnTypes().length;
	}

	public int[] getColumnTypes() {
		return dbMetaData == null ? null : dbMetaData.getColumnTypes();
	}

	public String[] getColumnNames() {
		return dbMetaData == null ? null : dbMetaData.getColumnNames();
	}

	public boolean verifyQuery(){
		return queryVerification;
	}

	@Override
	public String getLastErrorMessage(){
		return errorMessage;
	}

	public XFileInfo[] getFileList(String source) {
		return null;
	}

	public String[][] getTableDescription(String tableName){
		return getTableDescription(tableName,null,false);
	}

	public String[][] getTableDescription(String tableName, String columns, boolean onlyPrecision) {
		return getTableDescription(tableName, columns, onlyPrecision, false);
	}

	public String[][] getTableDescription(String tableName, String columns, boolean onlyPrecision, boolean includeColumnSizes) {
		return getTableDescription(tableName, columns, onlyPrecision, includeColumnSizes, true) ;
	}

	/**
	 * Returns [names][types], or [names][types][display sizes], one entry per column. The query
	 * "select cols from table where 1=2" yields no rows but full metadata. The table must first
	 * appear, ignoring case, in getDBTablesNames, which also refreshes tableNamearr. Example:
	 * VARCHAR with precision 20 gives "VARCHAR(20)", or "20" with onlyPrecision, and precision 0
	 * gives the bare type name.
	 */
	public String[][] getTableDescription(String tableName, String columns, boolean onlyPrecision, boolean includeColumnSizes, boolean includeSchemaPrefix){
		String[][] tableDescription = null;

		if( tableName==null || tableName.trim().length()==0) return null;

		String cols=(columns==null)?"*":columns;
		// A column list containing "{" returns null before any SQL runs.
		if(cols.indexOf("{") !=-1 ) return null;
		// An unqualified table name is compared against names listed without the schema prefix.
		if (includeSchemaPrefix && tableName.indexOf(".") == -1) {
			includeSchemaPrefix = false;
		}
		String sqlBase = "select "+cols+" from ";
		String sql = sqlBase+tableName+" where 1=2";


		ResultSet rslt=null;
		ResultSetMetaData meta;
		int numCols;
		boolean tableExists = false;

		Statement stmt = null ;

		String[] tables =getDBTablesNames(includeSchemaPrefix);
		for (int i=0; !tableExists && tables != null && i < tables.length;i++) {
			if (tables[i].equalsIgnoreCase(tableName)) {
				tableExists = true;
			}
		}
		if (!tableExists) {
			return null;
		}
		try{
			stmt=conn.createStatement();
			rslt=stmt.executeQuery(sql);
			meta=rslt.getMetaData();
			numCols=meta.getColumnCount();
			int arrayLength = includeColumnSizes ? 3 : 2;
			tableDescription = new String[arrayLength][numCols];

			for(int i=1;i<=numCols;i++){
				String colName=meta.getColumnName(i);
				String typeName=meta.getColumnTypeName(i);
				int precision=meta.getPrecision(i);
				String p=(precision>0)?"("+precision+")":"";
				tableDescription[0][i-1]=colName;
				tableDescription[1][i-1]=(onlyPrecision)?(precision+""):(typeName+p);
				if (includeColumnSizes) {
					int columnSize = meta.getColumnDisplaySize(i);
					tableDescription[2][i-1]=String.valueOf(columnSize);
				}
			}
			return tableDescription;
		}catch(SQLException e){
			if (isLogEnabled()) {log.error("Failed to get table description",e); }
			return null;
		} finally {
			if (stmt != null) {
				try {stmt.close();} catch (SQLException e) {}
			}
			if (rslt != null) {
				try {rslt.close();} catch (SQLException e) {}
			}
		}
	}

	public int executeUpdate(String update) {
		return executeUpdate(new String[] {update});
	}
	
	
	/**
	 * Runs the statements in order on one Statement and returns the count from the last one only;
	 * for counts 3 then 1 it returns 1. It returns 0 when not connected and -1 on failure.
	 * Statements before the failing one have already run, because this method does not touch
	 * transaction state.
	 */
	public int executeUpdate(String[] sqls) {		

		int numRecs=0;
		if (!isConnected()) {
			// Data Base is not connected - connect first
			setErrorMessage ("Connection is not established");
			return numRecs;
		}

		Statement stmt = null ;
		try {
			dbStatus.addStatus("Uploading Data");	

			stmt = conn.createStatement();
			for (int i=0;i< sqls.length;i++) {
				numRecs = stmt.executeUpdate(sqls[i].trim());
			}
			updateVerification = true;

		} catch (Throwable  e){

			// The statements are joined with ";" only to build the error message.
			String update = "";
			for (int i=0;i< sqls.length;i++) {
				if (i > 0) {
					update += ";";
				}
				update += sqls[i];
			}
			setErrorMessage ("Failed to execute the update:" +" " + update + " " + e.getMessage());
			if (isLogEnabled()) {	log.error(errorMessage,e); }
			dbStatus.addStatus("Uploading Failed");
			updateVerification = false;
			numRecs = -1 ;
		} finally {
			if (stmt != null) {
				try {stmt.close();} catch (Exception e) {}
			}
		}
		return numRecs ;
	}


	/**
	 * Accepts only .jar and .zip files.
	 */
	public static class JarZipFilter implements FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) return false;
			// The suffix test is case-sensitive, so a file ending in ".JAR" is skipped.
			if (!f.getName().endsWith(".jar") && !f.getName().endsWith(".zip")) return false;
			return true;
		}
	}

	public static void main (String[] args) throws Exception {
		// Manual run: connects with a fixed account, lists tables, runs two queries, closes and
		// waits for a key press.
		DBMedia med = new DBMedia();
		DBAccount ac = new DBAccount();
		ac.setConnectionString("jdbc:oracle:thin:USER/PASSWORD@203.0.113.10:1521:oracledb");
		ac.setDriverName("oracle.jdbc.driver.OracleDriver");
		med.connect(ac);
		med.getDBTablesNames();
		med.executeQuery("select * from pet");
		med.getDBTablesNames();
		med.executeQuery("select * from DBA_DATA_FILES");
		med.close();
		System.in.read();
	}

	protected void setErrorMessage(String errorMsg) {
		// When a changer is set, the stored message is the changer's rewritten text rather than
		// the original.
		errorMessage = errorMessageChanger == null ? errorMsg : errorMessageChanger.getUpdatedMessage(errorMsg);
	}

	public DBAccount getAccount() {
		return account;
	}


	public void setAccount(DBAccount account) {
		this.account = account;
	}

	public String getCurrentStatus() {
		if (dbStatus == null) {
			return null ;
		}
		return dbStatus.getCurrentStatus();
	}

	public String[] getAllStatus() {
		if (dbStatus == null) {
			return null ;
		}
		return dbStatus.getAllStatus();
	}

	public JobStatus getJobStatus() {
		return dbStatus;
	}

	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}

	public boolean isSupportGeneratedKeys() {
		// Generated keys are reported only when the account's JDBC type is exactly "3.0".
		String jdbcType = account == null ? null : account.getJdbcType();
		if (jdbcType != null && jdbcType.equals("3.0")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isUpdateVerification() {
		return updateVerification;
	}

	public MessageChanger getErrorMessageChanger() {
		return errorMessageChanger;
	}

	public void setErrorMessageChanger(MessageChanger errorMessageChanger) {
		this.errorMessageChanger = errorMessageChanger;
	}

	/**
	 * Inserts a row-limit clause into a select query. The topN statement has the form
	 * "clause;pos", where pos is the capturing group of generalSelect after which the clause goes,
	 * and [N] becomes 10. Example: "(select )(.*)" with "top [N];1" turns "select * from t" into
	 * "select top 10 * from t". With "limit [N];1" and the single group "(.*)", the clause is last
	 * and gets a leading space: "select * from t limit 10 ". A missing ";" or a non-matching query
	 * returns the input unchanged.
	 */
	public String createAdministrationQuery(String query) {
		String q = query.toLowerCase();
		initSqlConvFactory();
		String generalSelectStmt = sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("generalSelect");
		String top = getTopNStatement();
		if (generalSelectStmt == null || top == null) {
			return query;
		} else {
			int ind = top.indexOf(";");
			if (ind != -1 && ind < top.length()-1 ) {
				int pos = Integer.parseInt(top.substring(ind+1));
				top = top.substring(0,ind);
				top = top.replaceAll("\\[N\\]","10");
				Pattern p = Pattern.compile(generalSelectStmt);
				Matcher m = p.matcher(q);
				StringBuffer sb = new StringBuffer();
				// When the pattern matches, the result is rebuilt from groups of the lowercased
				// text, so it comes out in lowercase.
				if (m.matches()) {
					for (int i=1; i < m.groupCount()+1;i++) {
						String g = m.group(i);
						if (g != null) {
							sb.append(g);
						}
						if (i == pos) {
							sb.append((i == m.groupCount() ? " " : "")+top + " ");
						}
					}
					query = sb.toString();
				}
			}
		}
		return query;
	}

	public String createOIDQuery(String query) {
		// Keeps everything from the first "from" and puts the row id name in place of the select
		// list; with no row id name, or no select or from, it returns null.
		String q = query.toLowerCase();
		int selectInd = q.indexOf("select");
		int fromInd = q.indexOf("from");
		String oid = getSqlProperties().getDbRowIdName();
		if (oid == null || selectInd == -1 || fromInd == -1) {
			return null;
		} 
		q = "select " + oid + " " + q.substring(fromInd);
		return q;
	}

	/**
	 * If the collection holds a DBSourceFilter, that filter's own collection replaces it. A probe
	 * with 1=2 learns the column names without fetching rows; this probe also updates dbMetaData
	 * and queryVerification. An empty filter condition falls back to 1=1.
	 */
	public String createQueryWithFilter(String query, FilterCollection filterCol) {
		if (filterCol == null) {
			return replaceFilterQuery(query,"1=1");
		}
		List list = filterCol.getByName("DBSourceFilter") ;
		DBSourceFilter dbFilter = null;
		if (list != null && list.size() >0) {
			dbFilter = (DBSourceFilter)list.get(0);
		}
		if (dbFilter != null) {
			filterCol = dbFilter.getDbCol();
		}
		ResultSet ers = executeQuery(replaceFilterQuery(query,"1=2"));
		String[] queryColumns = getResultSetColumnNames(ers);
		if (ers != null) {
			try {ers.close();} catch (SQLException e) {}
		}
		String filterQuery = query;
		String sqlFilterEntry = getFilterEntriesAsSql(queryColumns, filterCol);
		if (sqlFilterEntry == null || sqlFilterEntry.length() == 0) {
			sqlFilterEntry = "1=1";
		} 
		filterQuery = replaceFilterQuery(query,sqlFilterEntry);
		return filterQuery;
	}


	/**
	 * For each AbstractFilter whose name has a converter, it picks a column and joins the
	 * converted conditions with " and ". A StringFilter bound to exactly one column uses that
	 * column; other filters with a negative index are skipped, as is any index beyond the probe's
	 * columns.
	 */
	protected String getFilterEntriesAsSql(String[] queryCols,FilterCollection filterCol){
		StringBuffer result = new StringBuffer("");
		List filters = filterCol.getFilters();
		AbstractFilter filter = null ;
		Object obj = null ;
		FilterConverter filterConverter = null;
		int colInd ;
		initSqlConvFactory();
		int filterCount = filters.size();
		for (int i =0; i < filterCount;i++){
			obj = filters.get(i);
			if (obj != null && obj instanceof AbstractFilter) {
				filter = (AbstractFilter)obj;
				String filterType = filter.getName();
				filterConverter = sqlConvFactory.getFilterConverterByType(filterType);
				if (filterConverter != null) {
					colInd = filter.getColIndex();
					if (filter instanceof StringFilter) {
						StringFilter sf = (StringFilter)filter;
						int[] colIndexes = sf.getColumnsIndexes();
						if (colIndexes != null && colIndexes.length == 1) {
							colInd = colIndexes[0];
						}
					} else if (colInd < 0) {
						continue;
					}
					if (queryCols == null || colInd >= queryCols.length) {
						continue;
					}
					String colName = queryCols[colInd];
					if (colName != null) {
						String filterSql = filterConverter.getFilterAsString(filter, colName);
						if (filterSql != null) {
							if (result.length() != 0) {
								result.append(" and ");
							}
							result.append(filterSql);
						}
					}
				}
			}
		}
		return result.toString();
	}


	public String replaceFilterQuery(String query,String replString) {
		// replString is a regular-expression replacement, so a $ or backslash in it is treated
		// specially.
		return query.replaceAll("\\[XpologFilter\\]", replString);
	}
	
	/**
	 * Three passes. The first puts stored values in for [LAST_col] or [LAST_col;default]. Then
	 * [LAST_col;default] becomes its default, and any remaining [LAST_col] becomes -1. Example:
	 * with ID.name=42, "id > [LAST_ID;0]" becomes "id > 42"; without it, "id > 0"; and "[LAST_ID]"
	 * becomes "id > -1".
	 */
	public String replaceLastProperties(String query,Properties prop) {
		if (prop != null && prop.size() > 0) {
			Iterator iter = prop.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				if (key.endsWith(".name")) {
					String colName = key.substring(0,key.length()-5);
					String value = prop.getProperty(key);
					// The column name goes through updateRegExpSpecialChars before being placed in
					// the pattern.
					colName = ZalmerioUtil.updateRegExpSpecialChars (colName);
					try {
						// Quotes in the value are doubled and quoteReplacement makes $ and
						// backslash literal in the replacement.
						query = query.replaceAll("\\[LAST_"+colName+"(;[^\\]]*)?\\]",Matcher.quoteReplacement(escapeSqlQuotes(value)))	;
					} catch (Exception e) {
						log.error("Failed to replace query in last properties - " + "\\[LAST_"+colName+"(;[^\\]*)?\\] "+ " , query = " + query,e );
					}
				}
			}
		}
		// Defaults must be applied before the bare pass below, because that pattern would also
		// match placeholders that carry a default.
		query = query.replaceAll("\\[LAST_[^\\]]*;([^\\]]+)\\]",	"$1");
		query = query.replaceAll("\\[LAST_[^\\]]*\\]",	"-1");
			
		return query;
	}

	private static String escapeSqlQuotes(String value) {
		// Doubles each single quote, so it's becomes it''s inside a SQL string literal.
		return value.replace("'", "''");
	}

	private void deleteInProcessFile(boolean created) {
		// Only a marker created by the current call is deleted; an existing one is left alone.
		if (created) {
			try {
				FileUtil.deleteFile (inProcessFile);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns "table.column" when the driver reports a table name and the plain column name
	 * otherwise; null when rs is null or the metadata fails.
	 */
	private String[] getResultSetColumnNames( ResultSet rs) {
		if (rs == null) {
			return null;
		}
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			int colCount = metaData.getColumnCount();
			String[]names = new String[colCount];
			for (int i=0; i < colCount; i++){
				String colTableName = metaData.getTableName(i+1);
				if (colTableName == null || colTableName.equals("")) {
					names[i] = metaData.getColumnName(i+1);
				} else {
					names[i] = metaData.getTableName(i+1)+"."+metaData.getColumnName(i+1);
				}
			}
			return names;
		} catch (Exception e) {
			log.error("unable to fetch result set meta data",e);
			return null ;
		}
	}

	public int getLastInsertCount() {
		return lastInsertCount;
	}

	public void setLastInsertCount(int lastInsertCount) {
		this.lastInsertCount = lastInsertCount;
	}

	/**
	 * Get if a a connection was return from connection pool (DB connection). 
	 * This is set only if a datasource DB connection was retrieved.
	 */
	public boolean isConnectionPool() {
		return isConnectionPool;
	}

	public void setConnectionPool(boolean isConnectionPool) {
		this.isConnectionPool = isConnectionPool;
	}

	@Override
	public boolean isRunning() {
		// True while the marker file exists, whether or not the fetch is still progressing.
		if (inProcessFile != null && inProcessFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With -1, only existence is checked. Otherwise it blocks for fileCheckInterval in 500 ms
	 * sleeps and reports running only if the marker's modification time advanced. The heartbeat
	 * fires at most once a second, so an interval below that can miss it; 3000 ms sleeps about six
	 * times.
	 */
	public boolean isRunning(long fileCheckInterval) {
		if (inProcessFile != null && inProcessFile.exists()) {
			if (fileCheckInterval == -1) {
				return true;
			}
			long processFileLastModified = inProcessFile.lastModified();
			long lastModifiedCheckTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - lastModifiedCheckTime < fileCheckInterval ) {
				try {
					Thread.sleep(500);
				} catch (Exception e){
					
				}
				
			}
			if (inProcessFile.lastModified()  > processFileLastModified) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int getDbColumnType(int colType) {
		// Maps the type code through the converter when there is one, otherwise returns it
		// unchanged.
		initSqlConvFactory();
		SqlColumnTypeConverter colTypeConv = sqlConvFactory.getColTypeConv();
		if (colTypeConv != null) {
			return colTypeConv.getColType(colType);
		}
		return colType;
	}

	@Override
	public boolean useDefaultFileName() {
		return true;
	}
	
	public void setQueryVerification(boolean queryVerification) {
		this.queryVerification = queryVerification;
	}
	
	public String getDBMediaErrorMessage(){
		return errorMessage ; 
	}

	public boolean isReadOnlyPattern(String query) {
		// With the default "select .*", "SELECT a FROM t" matches after lowercasing. Since . does
		// not match line breaks by default, a query that spans lines does not match.
		return Pattern.matches(DB_READONLY_PATTERN, query.toLowerCase());
	}
}
