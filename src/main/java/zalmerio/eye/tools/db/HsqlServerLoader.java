/*
 * Starts a local HSQLDB server as a separate Java process when the default database cannot be
 * reached, and shuts the databases down when the JVM exits. The single shared instance reads the
 * launch command template from hsqldb/hsqldbLoader.xml at construction, or uses a built-in one.
 * runServer first tries a direct connection, then fills the template's placeholders in
 * createCommand, launches it and polls until a connection succeeds. Its cached media has the
 * loader check switched off, so its connects never call back into runServer.
 */
package zalmerio.eye.tools.db;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HsqlServerLoader {
	public static final String HSQLDB_LOADER_ELE = "HsqldbLoader";
	public static final String COMMAND_ELE = "Command";

	
	/**
	 * Placeholders that createCommand replaces in the template; for example, [PATH_SEPARATOR]
	 * becomes ':' on Unix-like systems and ';' on Windows.
	 */
	public static final String JAVA_PATH_ATT = "[JAVA_PATH]";
	public static final String ZALMERIO_BASE_PATH_ATT = "[ZALMERIO_BASE_PATH]";
	public static final String PING_URL_ATT = "[PING_URL]";
	public static final String PATH_SEPARATOR_ATT = "[PATH_SEPARATOR]";
	
	
	protected static String pathSeparator = System.getProperty("path.separator");
	
	
	/**
	 * Built when the class loads, so the XML is parsed and the shutdown hook is registered only
	 * once.
	 */
	protected static HsqlServerLoader current = new HsqlServerLoader();

	protected Logger log = Logger.getLogger(HsqlServerLoader.class);

	protected boolean isServerUp = false;
	
	/**
	 * Built lazily by updateMedia for the defaultSqlDb account; it stays null while that account
	 * is missing.
	 */
	protected HsqlDbMedia dbMedia;
	
	protected String command; 
	public HsqlServerLoader() {
		Configuration.getInstance();
		init();
	}
	
	protected  synchronized void init(){
		// At JVM exit, the hook stops the server behind the cached media if it answers. If
		// xpologicDB is an hsql account, it then does the same for that account and for
		// xpologicOnlineDB. Errors are printed and do not stop the exit.
		Runtime.getRuntime().addShutdownHook(
				new Thread(){
					public void run() {
						if(dbMedia!= null && dbMedia.connect()){
							dbMedia.shutdown();
							dbMedia.close();
						}
						
						try{
							AddressBook book = zalmerio.eye.media.AddressBook.getInstance();
							
							DBAccount acc = (DBAccount)book.getAccountById("xpologicDB");
							if (acc!=null && acc.getDriverType().equalsIgnoreCase("hsql")){
								// The loader is off, so connecting at exit only reaches a server
								// that is already up and never launches one.
								HsqlDbMedia dbMedia = (HsqlDbMedia)zalmerio.eye.media.MediaManager.newInstace().getMediaByAccount(acc);
								dbMedia.setAccount(acc);
								dbMedia.setUseLoader(false);
								dbMedia.setLogEnabled(false);
								if(dbMedia.connect()){
									dbMedia.shutdown();
									dbMedia.close();
								}
								acc = (DBAccount)book.getAccountById("xpologicOnlineDB");
								
								dbMedia = (HsqlDbMedia)zalmerio.eye.media.MediaManager.newInstace().getMediaByAccount(acc);
								dbMedia.setAccount(acc);
								dbMedia.setUseLoader(false);
								dbMedia.setLogEnabled(false);
								if(dbMedia.connect()){
									dbMedia.shutdown();
									dbMedia.close();
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
			
		});
		
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + "hsqldb/hsqldbLoader.xml");

		if (doc != null) {
			Element elem = doc.getDocumentElement();
			Element commandElem = XMLUtil.getFirstElementByTagName(elem,COMMAND_ELE);
			if (commandElem != null ){
				command = XMLUtil.getElementData(commandElem);
			}
		} 
		// Used when the file is missing or has no Command element. Its relative classpath resolves
		// against the hsqldb working directory that createCommand uses.
		if (command == null){
			command = JAVA_PATH_ATT + " " + " -classpath ../lib/driver/hsqldb.jar" + PATH_SEPARATOR_ATT + "../classes"  +  PATH_SEPARATOR_ATT + "../lib/zalmerio.jar zalmerio.eye.tools.db.ZalmerioHsqlDBServer " + PING_URL_ATT;
		}
	}
	/**
	 * @return the current
	 */
	public synchronized static HsqlServerLoader getInstance() {
		return current;
	}

	protected synchronized void updateMedia(){
		if (dbMedia==null){
			DBAccount acc = (DBAccount)AddressBook.getInstance().getAccountById("defaultSqlDb");
			if (acc == null) {
				dbMedia =  null;
				return;
			}
			
			
			dbMedia = (HsqlDbMedia)zalmerio.eye.media.MediaManager.newInstace().getMediaByAccount(acc);
			dbMedia.setAccount(acc);
			dbMedia.setUseLoader(false);
			dbMedia.setLogEnabled(false);
			
		}
	}
	
	public String getLastErrorMessage(){
		return dbMedia==null ? null :  dbMedia.getLastErrorMessage();
	}
	
	protected synchronized boolean   runServer(){
		updateMedia();
		if (dbMedia==null) return false;
		
		// If a server already answers, no process is started and the probe connection is closed.
		boolean result =  dbMedia.connect();
		if (result) {
			dbMedia.close();
			return result;
		}
		
		// A jre folder under the root path takes priority over this JVM's java.home; for example,
		// root /opt/z/ gives /opt/z/jre/bin/java.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "jre");
		String java_home = f.exists() ? f.getAbsolutePath() : System.getProperty("java.home");
		
		if (java_home != null && java_home.trim().length()>0){
			java_home = java_home + File.separator;
		}
		java_home = java_home + "bin" + File.separator + "java";
		
		String baseUrl = WebUtil.getBaseURL();
		String pingUrl = baseUrl;
		// The check-alive option is passed only if the base URL answers now. Otherwise the
		// placeholder becomes empty and the server runs without a watchdog.
		if (WebUtil.checkConnection(pingUrl)){
			pingUrl = "-checkAlive.url " + pingUrl ;
		}else{
			pingUrl = "";
		}

		Process proc = null;

		try {
			proc = createCommand(command,java_home,pingUrl,baseUrl);
		}catch (Throwable e) {
			// retry with the java path quoted
			try{
				proc = createCommand(command,"\"" + java_home + "\"",pingUrl,baseUrl);
			}catch (Throwable e2) {}
			// When the quoted retry also fails, the first exception is the one logged.
			if (proc == null){
				log.error("Failed in running hsql server", e);
				return false;
			}
		}
		
		if (proc != null) {
			try {
				// Up to ten tries 500 ms apart give the new server about five seconds to accept a
				// connection. Any exception, such as an interrupt, ends the polling early with
				// failure.
				for (int i=0;i<10;i++){
					Thread.sleep(500);
					if (dbMedia.connect()){
						isServerUp = true;
						dbMedia.close();
						return true;
					}
				}
			}catch (Exception e){
				
			}
			
			
			log.error("Failed in connect first time - " + getLastErrorMessage());
			
		}
		return false;

	}

	/**
	 * Each placeholder is substituted, then the command runs with the inherited environment in the
	 * hsqldb folder, so relative paths resolve there.
	 */
	protected Process createCommand(String command, String java_home,String pingUrl,String baseUrl) throws Exception{
		Runtime runtime = Runtime.getRuntime();
		command = ZalmerioUtil.replaceAll(command,JAVA_PATH_ATT, java_home);
		command = ZalmerioUtil.replaceAll(command,PING_URL_ATT, pingUrl);
		command = ZalmerioUtil.replaceAll(command,ZALMERIO_BASE_PATH_ATT, baseUrl);
		command = ZalmerioUtil.replaceAll(command,PATH_SEPARATOR_ATT, pathSeparator);
		if (log.isInfoEnabled()){
			log.info("Running hsqldb server with the following command:\n" + command);
		}
		
		return  runtime.exec(command, null, new File(Configuration.ZALMERIO_ROOT_PATH + "hsqldb"));
	}
	
	/**
	 * Runs one launch from the command line and prints the outcome. System.exit then also fires
	 * the shutdown hook, which stops the server again.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println("start");
		try {
			boolean suc = HsqlServerLoader.getInstance().runServer();
			if (!suc) System.out.println(HsqlServerLoader.getInstance().getLastErrorMessage());
			System.out.println("suc - " + suc);

			Thread.sleep(3000);
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("end");
		System.exit(0);
	}
}
