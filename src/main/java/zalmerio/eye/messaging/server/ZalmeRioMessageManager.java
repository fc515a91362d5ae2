/*
 * An eagerly created singleton that fills the inherited handler Properties when it is constructed.
 * It loads conf/general/messagesHandlers.properties first, then every file in
 * conf/general/messages/, all into the same map, so a key loaded later overrides an earlier one.
 * It binds the inherited session manager to the server session manager singleton.
 * createMessageHandler delegates to the base class, but it logs any exception and returns null
 * instead of throwing.
 */
package zalmerio.eye.messaging.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.MessageManager;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;

public class ZalmeRioMessageManager extends MessageManager { 
	
	static Logger log = Logger.getLogger(ZalmeRioMessageManager.class);
	
	private static ZalmeRioMessageManager current = new ZalmeRioMessageManager();
	
    private ZalmeRioMessageManager() {
        sesMgr=ZalmeRioServerSessionManager.getInstance();
        prop=new Properties();        
        File f=new File(Configuration.ZALMERIO_ROOT_PATH+"conf/general/messagesHandlers.properties");
        FileInputStream fis1=null;
        try {
            if (f.exists()) {
                fis1=new FileInputStream(f);
                prop.load(fis1);
            }
            // The directory is read inside the same try as the main file, so an error while
            // loading the main file skips it. listFiles gives no fixed order, so a key that
            // appears in several of these files ends up with an unpredictable value.
            File dir=new File(Configuration.ZALMERIO_ROOT_PATH+"conf/general/messages/");
            if (dir.exists()) {
                File []files=dir.listFiles();
                if (files!=null) {
                	FileInputStream fis2=null;
                    for (int i=0;i<files.length;i++) {
                        // Each file has its own try, so one unreadable file is logged and the
                        // remaining files still load.
                        try {
                            fis2=new FileInputStream(files[i]);
                            prop.load(fis2);
                        }
                        catch (Exception e) {
                        	log.error("Failed to load properties file "+files[i], e);
                        }
                        finally {
                            try {
                            	if (fis2!=null)
                            		fis2.close();
                            }
                            catch (Exception e) {
                                
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        	log.error("Failed to load properties file "+f, e);
        }
        finally {
            try {
            	if (fis1!=null)
                	fis1.close();
            }
            catch (Exception e) {
                
            }
            
        }

    }
    
	public static synchronized ZalmeRioMessageManager getInstance() {
		return current;
	}
    
    /**
     * Callers must handle null, which is returned for any failure in the base lookup.
     */
    public MessageConsumerHandler createMessageHandler(ZalmeRioMessage message) {
        try {
            return super.createMessageHandler(message);
        }
        catch (Exception e) {
            log.error("Failed to create message handle",e);
            return null;
        }
    }	
}
