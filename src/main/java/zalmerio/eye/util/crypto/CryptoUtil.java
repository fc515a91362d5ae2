/*
 * Converts strings to and from hex text through the shared encryption that DataEncryptionFactory
 * supplies, and passes the text through unchanged when none is available.
 */
package zalmerio.eye.util.crypto;

import zalmerio.eye.util.ZalmerioUtil;

public class CryptoUtil
{
    public static String encryptToHex(String msg) throws Exception
    {
        DataEncryption dc = DataEncryptionFactory.getInstance().getDataEncription();
        if(dc != null)
        {
            // getBytes uses the platform default charset, and decryptFromHex builds its String
            // with the same default, so both sides need matching charsets.
            byte[] result = dc.encrypt(msg.getBytes());
            return ZalmerioUtil.bytesToHex(result);    
        }  
        else
        {
            // Without encryption the message is returned as is, not hex-encoded, and
            // decryptFromHex's own null branch returns it unchanged.
            return msg;   
        }      
    }
    
    public static String decryptFromHex(String hexMsg) throws Exception
    {
        DataEncryption dc = DataEncryptionFactory.getInstance().getDataEncription();
        if(dc != null)
        {
            byte[] result = dc.decrypt(ZalmerioUtil.hexToByteArray(hexMsg));
            return new String(result);
        }  
        else
        {
            return hexMsg;   
        }      
    }
}
