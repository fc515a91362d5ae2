/*
 * Runs an HSQLDB network server in its own process, configured from server.properties in the
 * working directory merged with the command-line arguments. Besides the standard HSQLDB settings,
 * it reads extra keys for log and error output files, a flag that deletes database files before
 * start, and a check-alive URL and delay. When both of the last two are set, start launches a
 * watchdog thread that polls the URL and stops the server once the URL no longer answers. init
 * must run before start, or start runs it with no extra properties.
 */
package zalmerio.eye.tools.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.hsqldb.Server;
import org.hsqldb.ServerConfiguration;
import org.hsqldb.lib.FileUtil;
import org.hsqldb.persist.HsqlProperties;

/**
 *  Entry class for HSQLDB TCP SErver
 */
public class ZalmerioHsqlDBServer {
    
    /**
     * argArrayToProps prefixes each -name option with server., so the launcher's -checkAlive.url
     * argument arrives as server.checkAlive.url.
     */
    public static final String SERVER_OUT_ATT = "server.out";
    public static final String SERVER_ERR_ATT = "server.err";
    public static final String SERVER_KEEPALIVE_DELAY_ATT = "server.checkAlive.delay";
    public static final String SERVER_KEEPALIVE_URL_ATT = "server.checkAlive.url";
	protected org.hsqldb.Server server = new org.hsqldb.Server();
    protected HsqlProperties hsqlProps = null;
    protected CheckAliveThread checkAliveThread;
    public ZalmerioHsqlDBServer() {
    }
        
    public void init(HsqlProperties props) {
    	init(props == null ? null : props.getProperties());
    }
    
    
	public void init(Properties stringProps) {
    	String propsPath = FileUtil.getDefaultInstance().canonicalOrAbsolutePath("server");
    	HsqlProperties fileProps = ServerConfiguration.getPropertiesFromFile(propsPath);
    	HsqlProperties props = fileProps == null ? new HsqlProperties() : fileProps;
    	// Command-line values are added on top of the file values, so they win on a clash.
    	if (stringProps != null)
    		props.addProperties(stringProps);
    	ServerConfiguration.translateDefaultDatabaseProperty(props);
    	ServerConfiguration.translateDefaultNoSystemExitProperty(props);
    	if( fileProps != null ) {
            System.out.println("Loaded properties from ["
                    + propsPath + ".properties]");
        } else {
            System.out.println("Could not load properties from file");
            System.out.println("Using cli/default properties only");
        }
    	this.hsqlProps = props;
    	try{
    		// Each output file is truncated when opened. If opening fails, the trace is printed
    		// and the default writer stays in place; a log file that opened first stays set.
    		String outLog = hsqlProps.getProperty(SERVER_OUT_ATT);
    		if (outLog!=null && outLog.trim().length()>0){
    			server.setLogWriter(new PrintWriter(new FileOutputStream(outLog)));  
    		}
    		String errLog = hsqlProps.getProperty(SERVER_ERR_ATT);
    		if (errLog!=null && errLog.trim().length()>0){
    				server.setErrWriter(new PrintWriter(new FileOutputStream(errLog)));  
    		}
    	}catch (FileNotFoundException e) {
    		e.printStackTrace();
		}
    	
    	// The properties must reach the server before the clean step, because getDatabasePath
    	// reads the database paths from them.
    	server.setProperties(hsqlProps);
    	if (hsqlProps.isPropertyTrue("server.cleanOnLoad")){
    		String path = null;
    		int count = 0;
    		// delete the files of every database whose per-index clean flag is on (default true)
    		while ((path=server.getDatabasePath(count++,true))!=null){
    			// count has already been incremented in the loop test, so count - 1 is the index
    			// of the path just read; for example, path 0 checks server.cleanOnLoad.0.
    			boolean clean = hsqlProps.isPropertyTrue("server.cleanOnLoad." + (count - 1), true);
    			if (!clean) continue;
    			// Everything from the first semicolon is dropped, so 'data/test;ifexists=true'
    			// becomes 'data/test'.
    			int index = path.indexOf(";");
    			if (index>=0){
    				path = path.substring(0,index);
    			}
    			try{
    				deleteDB(new File(path));
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		return;
    	}
    }
    
    /**
     * Deletes every file in the parent directory named after the base name and a dot. For
     * example, "data/test" removes test.script and test.log, but not testing.txt or test2.script. A
     * path with no parent deletes nothing, and failed deletes are ignored.
     */
    public static void deleteDB(File f){
    	final File dir = f.getParentFile();
    	final String fNmae = f.getName();
    	if (dir!=null){
    		File[] files = dir.listFiles(new FilenameFilter() {
				
				public boolean accept(File dir, String name) {
					if ((name != null) && name.startsWith(fNmae + ".")){
						return true;
					}else{
						return false;
					}
				}
			});
    		// listFiles returns null when the parent is not a readable directory, and then nothing
    		// is deleted.
    		if (files != null){
    			for (int i=0;i<files.length;i++){
    				files[i].delete();
    			}
    			return;
    		}
    	}
    }
    /**
     * Replaces any earlier watchdog by interrupting it. A new one starts only with a positive
     * delay in milliseconds and a non-blank URL; a missing delay defaults to -1, which means off.
     */
    protected void createCheckAliveThread(){
    	
    	if (checkAliveThread != null){
    		checkAliveThread.interrupt();
    	}
    	long pingDelay = hsqlProps.getIntegerProperty(SERVER_KEEPALIVE_DELAY_ATT, -1);
    	String pingUrl = hsqlProps.getProperty(SERVER_KEEPALIVE_URL_ATT);
    	if (!(pingDelay <= 0 || pingUrl == null || pingUrl.trim().length() == 0)){
    		checkAliveThread = new CheckAliveThread(server,pingDelay, pingUrl);
    		checkAliveThread.start();
    	}else{
    		checkAliveThread = null;
    	}
    }
    /**
     * Without an earlier init, only the file properties are used.
     */
    public void start() {
    	if (hsqlProps == null)
    		init((Properties)null);
    	server.start();
    	createCheckAliveThread();
    }

    public void stop() {
    	if (checkAliveThread != null){
    		checkAliveThread.interrupt();
    		checkAliveThread = null;
    	}
        server.stop();
    }
    
    /**
     * An argument such as '-database.0 file:data/test' becomes server.database.0.
     */
    public static void main(String[] args) {
    	HsqlProperties stringProps = HsqlProperties.argArrayToProps(args, "server");
    	ZalmerioHsqlDBServer hsqlServer = new ZalmerioHsqlDBServer();
        hsqlServer.init(stringProps);
        hsqlServer.start();
    }
    
    class CheckAliveThread extends Thread{
    	protected Server server;
    	long pingTime  = -1;
    	String pingUrl = null;
    	public CheckAliveThread(Server server,long pingTime,String pingUrl){
    		super();
    		this.pingTime = pingTime;
    		this.pingUrl = pingUrl;
    		this.server = server;
    	}
    	/**
    	 * Leaves the loop on a failed check, an interrupt or an error. It then checks the URL once
    	 * more and stops the server only if that check also fails, so an interrupt while the URL
    	 * answers leaves the server running.
    	 */
    	public void run(){
    		if (pingTime <= 0 || pingUrl == null || pingUrl.trim().length() == 0 || server == null){
    			return;
    		}
    		boolean isConnectorAlive = true;
    		try{
    			while(isConnectorAlive){
					Thread.sleep(pingTime);
					isConnectorAlive = isConnectorAlive();
    			}
    		}catch (InterruptedException e) {
			}catch (Exception e){
    			e.printStackTrace();
    			isConnectorAlive = false;
    		}
    		
    		if (!isConnectorAlive()){
    			server.stop();
    		}
    	}
    	/**
    	 * The URL counts as alive when a stream can be opened; the content is never read. Any
    	 * exception, such as a refused connection or an HTTP error status, means not alive.
    	 */
    	protected boolean isConnectorAlive(){
    		try{
    			java.net.URL url = new java.net.URL(pingUrl);
    			InputStream is = url.openStream();
    			if(is!=null){
    				try{
    					is.close();
    				}catch (Exception e) {}
    				return true;
    			}
    		}catch (Exception e) {}
    		return false;
    	}
    	
    }
}
