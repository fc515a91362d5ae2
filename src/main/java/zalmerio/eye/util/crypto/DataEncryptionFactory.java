/*
 * Holds one process-wide DataEncryption. It builds a NoEncryptionImpl lazily on the first request,
 * unless setDataEncryption has installed another implementation before then.
 */
package zalmerio.eye.util.crypto;

import org.apache.log4j.Logger;

public class DataEncryptionFactory
{
    
    static Logger log = Logger.getLogger(DataEncryptionFactory.class);

    private static DataEncryptionFactory current = new DataEncryptionFactory();

    /**
     * Stays null until the first get or an explicit set; while it is null, the next get builds the
     * default.
     */
    protected DataEncryption dataEncryption;

    private DataEncryptionFactory()
    {
        super();
    }

    public static DataEncryptionFactory getInstance()
    {
        return current;
    }
    
    public DataEncryption createDefaultDataEncription( )
    {
        NoEncryptionImpl result = new NoEncryptionImpl();
        try
        {
            result.init();
            return result;    
        } 
        catch (Exception e)
        {
            log.error("Failed to init default data encryption", e);    
        }  
        
        // Returns null only when the default's init throws; getDataEncription then stores null and
        // tries creation again on the next call.
        return null; 
    }

    public DataEncryption getDataEncription()
    {
        if(dataEncryption == null)
        {
            setDataEncryption(createDefaultDataEncription());
        }
        return dataEncryption;
    }

    public void setDataEncryption(DataEncryption _dataEncryption)
    {
        this.dataEncryption = _dataEncryption;
    }

}
