/*
 * Caches named SQL statements per database type and module: the first lookup for a
 * dbType;moduleName pair loads the module's Properties through SQLUtil.loadSqls and stores them,
 * and later lookups read from that map. The DBMedia and DBAccount overloads resolve the database
 * type and delegate to the string overload.
 */
package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

public class SQLManager {

	private static final SQLManager current = new SQLManager();

	public static SQLManager getInstance() {
		return current;
	}

	protected HashMap sqlModulesMap = new HashMap();

	public String getSql(DBMedia db, String moduleName, String key) {
		if( db != null && db.getAccount() != null )
			return getSql(db.getAccount(), moduleName, key);
		else
			return null;
	}
	
	
	public String getSql(DBAccount acc, String moduleName, String key) {
		if( acc == null )
			return null;
		String type = acc.getDriverType();
		// An account whose driver type is datasource is keyed by its database type instead.
		if( type.equalsIgnoreCase("datasource") )
			type = acc.getDatabaseType();

		return getSql(type, moduleName, key);
	}
	
	
	public String getSql(String dbType, String moduleName, String key) {
		String moduleKey = dbType + ";" + moduleName;

		Properties prop = (Properties) sqlModulesMap.get(moduleKey);
		if( prop == null ) {
			registerSqlModule(dbType, moduleName);
			prop = (Properties) sqlModulesMap.get(moduleKey);
		}

		if( prop == null )
			return null;

		String result = prop.getProperty(key);

		return result;
	}
	
	public List getSqlScript(DBMedia db, String FileName){
		if( db != null && db.getAccount() != null ){	
			LinkedList list = new LinkedList();
			String line = null;
			BufferedReader br = null;
			StringTokenizer lineSt = null;
			String key = "";
			String moduleName = "";
			
			try{
				File file = new File(FileName);
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				// Each line must read key;moduleName; a line with fewer tokens makes
				// StringTokenizer throw NoSuchElementException, which escapes this method, while
				// keys with no SQL are skipped.
				while((line = br.readLine()) != null){
					lineSt = new StringTokenizer(line,";");
					key = lineSt.nextToken();
					moduleName = lineSt.nextToken();
					String sqlStmt = getSql(db, moduleName, key);
					if(sqlStmt != null)
						list.add(sqlStmt);
				}
			}catch (IOException e) {	
				// On an I/O error the statements collected so far are still returned.
				e.printStackTrace();
			}finally{
				if(br != null){
					try{
						br.close();
					}catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return list;}
		else 
			return null;
	}
	public void registerSqlModule(String dbType, String moduleName) {
		Properties prop = SQLUtil.loadSqls(dbType, moduleName);
		
		// SQLUtil.loadSqls returns an empty Properties rather than null when no file exists, so
		// unknown modules are cached empty and not reloaded on later lookups.
		if( prop != null ) {
			String moduleKey = dbType + ";" + moduleName;
			sqlModulesMap.put(moduleKey, prop);
		}
	}
}
