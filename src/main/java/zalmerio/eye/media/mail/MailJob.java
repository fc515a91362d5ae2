package zalmerio.eye.media.mail;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoJobExecutionContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

/**
 * XPLG  MailJob that retrieve mails from POP3/IMAP server based on the 
 * configuration.
 */
public abstract class MailJob extends XpoJob
{

    protected Logger log = Logger.getLogger(getClass());
    public static final String MAIL_SERVER_ATT = "mailServer";
    public static final String USERNAME_ATT = "username";
    public static final String PASSWORD_ATT = "password";
    public static final String USE_ENCRYPT_PWD = "useEncrypt";
    public static final String MAIL_LISTENER = "mailListener";
    protected String mailServer = null;
    protected String userName = null;
    protected String password = null;
    protected boolean useEncrypt = true;
    protected MailEventListener listener;

    @Override
    public void setConfiguration(Element elem)
    {
        MailConfig mailConfig = Configuration.getInstance()
                .getMailConfigurationManager();
        setUserName(XMLUtil.getAttribute(elem, USERNAME_ATT,
                mailConfig.getUser()));
        // A missing or blank useEncrypt attribute turns decryption off, and so does any value
        // other than exactly "true".
        String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
        if(useEncryptStr != null && useEncryptStr.trim().length() > 0)
        {
            useEncrypt = useEncryptStr.equals("true");
        }
        else
        {
            useEncrypt = false;
        }
        String passwd = null;
        passwd = XMLUtil.getAttribute(elem, PASSWORD_ATT,
                mailConfig.getPassword());

        // Decrypts only when the flag is set and a password was found. If decryption fails, the
        // error is logged and the value is kept as read.
        if (useEncrypt && passwd != null)
        {
            try
            {
                passwd = CryptoUtil.decryptFromHex(passwd);
            }
            catch(Exception e)
            {
                log.error("Failed to decrypt password - ", e);
            }
        }
        setPassword(passwd);
        // When the attribute is absent, the server falls back to the SMTP host from the mail
        // configuration.
        setMailServer(XMLUtil.getAttribute(elem, MAIL_SERVER_ATT,
                mailConfig.getSmtpHost()));
    }
    
    /**
     * Clearing the error marker lets the next failure of this job be logged again.
     */
    public void resetJobDetails(XpoJobDetails details)
    {
        if (details != null)
            details.getXpoJobDataMap().remove("Error");
    }

    /*
     * retrieves the mails from POP3/IMAP server
     */
    @Override
    public void execute(XpoJobExecutionContext context)
    {
        XpoJobDetails details = context.getXpoJobDetails();
        try
        {
            // Configuration is re-read from the job data map on every run, so a changed JobTag
            // applies at the next execution.
            Element e = (Element)details.getXpoJobDataMap().get("JobTag");
            setConfiguration(e);
            listener = (MailEventListener)details.getXpoJobDataMap().get(MAIL_LISTENER);
            checkForMail();
            details.getXpoJobDataMap().remove("Error");
        }
        catch (Exception e)
        {
            //Log the exception once only        
            if (details == null)
            {
                log.error("Failed to get mail ", e);
            }
            else
            {
                // The "Error" entry stops the same failure from being logged on every scheduled
                // run until a run succeeds.
                if (!details.getXpoJobDataMap().containsKey("Error"))
                {
                   log.error("Failed to get mail ", e);
                   details.getXpoJobDataMap().put("Error", "true");
                }
            }
        }
        System.out.println("finish execute mail job");
    }
    
    /**
     * Checks for new mail messages and notifies them to the
     * <code>MailEventListener</code>.
     * @throws Exception
     */
    public void checkForMail() throws Exception
    {
        Store store = null;
        try
        {
            Session session = createSession();
            store = createStore(session);
            // The store is closed in finally even when connecting or reading fails.
            store.connect(getMailServer(), getUserName(), getPassword());

            Folder folder = getFolder(store);
            // The folder is opened read-write so that close(true) can expunge messages marked
            // deleted during notification.
            folder.open(Folder.READ_WRITE);
            Message [ ] messages = folder.getMessages();
            // Every message in the folder is passed on, in folder order.
            for (int i = 0; i < messages.length; i++)
            {
                fireMailArrived(messages[i]);
            }
            //Expunge deleted messages when closing.
            folder.close(true);
        }	
        finally
        {
            // Close errors are ignored so they do not replace an exception thrown in the try
            // block.
            if (store != null)
                try{ store.close(); } catch(Exception e2){ }
        }
    }
    
     
	/**
	 * Creates a mail session.
	 * @return Session
	 */
	protected Session createSession()
	{
		Properties props = new Properties();
		// getDefaultInstance returns a JVM-wide shared session, and these properties only apply
		// when that session is first created.
		return Session.getDefaultInstance(props, null);
	}
	
	/**
	 * Return the store from where the mails are read. 
	 * Used by derived classes to get the 
	 * implementation
	 * specific Store. Subclass has to return non-null
	 * Store connection for this call to succeed. 
	 * @return Store
	 * @param session
	 */
	protected abstract Store createStore(Session session)
		throws Exception ;
	
	/**
	 * Returns the folder to which the mails are to be read. 
	 * Used by derived classes to set the folder to <i>INBOX</i>
	 * or <i>Unread</i> etc. Subclass has to return non-null
	 * Folder connection for this call to succeed.
	 * @param store
	 * @return Folder
	 */
	protected abstract Folder getFolder(Store store)
		throws Exception;
    
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getMailServer()
	{
		return mailServer;
	}

	public void setMailServer(String mailServer)
	{
		this.mailServer = mailServer;
	}
    
    protected void fireMailArrived(Message message)
    {
        // With no listener, messages are still read, and expunged on close, but nobody is
        // notified.
        if(listener != null)
            listener.mailArrived(new XplgMailEvent(this, message));
    }

    @Override
    public void execute()
    {
        try{
            // This entry point uses the current fields and does not reload the configuration or
            // the listener.
            checkForMail();
        }catch(Exception e){
            
            e.printStackTrace();
        }
    }
}
