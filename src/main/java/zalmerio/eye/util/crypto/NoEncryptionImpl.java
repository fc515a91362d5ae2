/*
 * Passes data through unchanged: encrypt and decrypt return the array they receive, init always
 * succeeds, and configuration is neither read nor written. DataEncryptionFactory uses it as the
 * default, so CryptoUtil then hex-encodes the plain bytes as they are.
 */
package zalmerio.eye.util.crypto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NoEncryptionImpl implements DataEncryption
{

    /* (non-Javadoc)
     * @see zalmerio.eye.util.crypto.DataEncryption#encrypt(byte[])
     */
    public byte[] encrypt(byte[] bytes) throws Exception
    {
        // Returns the caller's own array rather than a copy, so changes to the result also change
        // the input.
        return bytes;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.util.crypto.DataEncryption#decrypt(byte[])
     */
    public byte[] decrypt(byte[] bytes) throws Exception
    {
        return bytes;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.util.crypto.DataEncryption#init()
     */
    public boolean init() throws Exception
    {
        return true;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.util.crypto.DataEncryption#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(Element elem)
    {

    }

    /* (non-Javadoc)
     * @see zalmerio.eye.util.crypto.DataEncryption#updateConfiguration(org.w3c.dom.Document,
     *      org.w3c.dom.Element)
     */
    public void updateConfiguration(Document doc, Element elem)
    {


    }

    /* (non-Javadoc)
     * @see zalmerio.eye.util.crypto.DataEncryption#isEncryptionChanged()
     */
    public boolean isEncryptionChanged()
    {
        // Always false, because this class has no key that could ever be newly generated.
        return false;
    }

}
