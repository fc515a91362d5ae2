package zalmerio.eye.media;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.fs.FSManager;
import zalmerio.eye.media.ftp.FTPManager;
import zalmerio.eye.media.http.HttpMedia;
import zalmerio.eye.media.jms.JMSMedia;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.telsh.TelShManager;

/**
 * This manager is the main entry point for ZALMERIO to all the data sources 
 * Its function is to create the Media Objects 
 *          
 */

public class MediaManager {
    
    /**
     * Private, so instances come only from newInstace.
     */
    private MediaManager(){
        
    }
    
    /**
     * Returns a fresh manager on every call. Nothing is shared between callers.
     */
    public static MediaManager newInstace(){
        return new MediaManager();
    }
    
    /**
     * Creates a postOffice (Media object for use in Mail account)
     * @return PostOffice the postOffice object
     */
    public PostOffice getPostOffice(){
        // Every getter builds a new media object per call. No instances are cached or reused.
        return new PostOffice();
    }
    
    /**
     * Creates an FTP media object
     * @return the FTPManager object
     */
    public FTPManager getFTPManager(){
        return new FTPManager();
    }
    
    /**
     * Creates a file system media object
     * @return the FSManager object
     */
    public FSManager getFSManager(){
        return new FSManager();
    }
    
    /**
     * Creates a Telnet/SSH media object
     * @return the TelShManager object
     */
    public TelShManager getTelnetSshManager(){
        return new TelShManager();
    }

    /**
     * Creates an HTTP media object
     * @return the HttpMedia object
     */
    public HttpMedia getHttpMedia(){
        return new HttpMedia();
    }
    
    /**
     * Gives DB object
     */
    public DBMedia getDBMedia(){
        return new DBMedia();
    }
    
    /**
     * Gives JMS object
     */
    public JMSMedia getJMSMedia(){
        return new JMSMedia();
    }
    
    /**
     * Gives WinAuthentication object
     */
    public WinAuthenticationMedia getWinAuthenticationMedia(){
        return new WinAuthenticationMedia();
    }
    
    /**
     * Gives an appropriate media object (FTPManager, FSManager,Telnet or SSHManager
     * ) for use in data source with a specific media type
     * @param type the media type
     */
    public Media getMediaByType(String type){
        // Expects media type names such as "FSMedia", not account types such as "fs". A null type
        // throws NullPointerException. Unknown names return null.
        if(type.equals("FSMedia"))
            return getFSManager();
        else if(type.equals("FtpMedia"))
            return getFTPManager();
        else if(type.equals("HttpMedia"))
            return getHttpMedia();
        else if(type.equals("DBMedia"))
            return getDBMedia();
        else if(type.equals("MailMedia"))
            return getPostOffice();
        else if(type.equals("SshMedia"))
            return getTelnetSshManager();
        else if(type.equals("JMS"))
            return getJMSMedia();
        else if(type.equals("WinAuthMedia"))
            return getWinAuthenticationMedia();
        
        return null;
    }//end of getMediaByType method
    
    
    /**
     * Returns a media object by the specified account 
     * @param account The Account.
     * @return a media object created from the account's media class, or by the account type.
     */
    public Media getMediaByAccount(Account account){
        Media result = null;
        String mediaClass = account.getMediaClass();
        
        // A non-empty media class set on the account takes precedence over its type. An empty
        // string counts as unset.
        if(mediaClass != null && mediaClass.length() > 0 ){
            result = (Media)ClassResourceManager.createObject(mediaClass);
        }
        else{
            result = getMediaByAccountType(account.getType());
        }
        
        return result;
    }//end of getMediaByAccount
    
    
    /**
     * Returns a media object by the specified account type
     * @param type The type of the Account.
     * @return a media object by the specified account type.
     */
    public Media getMediaByAccountType(String type){
        // Only the account types listed here map to a media object. Any other type returns null,
        // and a null type throws.
        if(type.equals("fs"))
            return getFSManager();
        else if(type.equals("ftp"))
            return getFTPManager();
        else if(type.equals("http"))
            return getHttpMedia();
        else if(type.equals("db"))
            return getDBMedia();
        else if(type.equals("email"))
            return getPostOffice();
        else if(type.equals("ssh"))
            return getTelnetSshManager();
        else if(type.equals("jms"))
            return getJMSMedia();
        else if(type.equals("winAuthentication"))
            return getWinAuthenticationMedia();
        
        return null;
    }//end of getMediaByAccountType method

}//end of MediaManager class
