/*
 * Defines a pluggable byte-level encryption. It is configured from an XML element, must be
 * initialized before encrypt or decrypt is used, and writes its settings back into a document
 * element.
 */
package zalmerio.eye.util.crypto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encrypts the passwords and other secrets the product stores, configured from the
 * DataEncryption element of the security configuration.
 */
public interface DataEncryption
{
	/**
	 * Prepares the encryption (loads or creates its key).
	 * @return true when the encryption can be used
	 */
	public boolean init() throws Exception;

	public byte[] encrypt(byte[] bytes) throws Exception;

	public byte[] decrypt(byte[] bytes) throws Exception;

	public void setConfiguration(Element elem);

	/**
	 * Takes the owning document along with the element, because any DOM nodes added to elem have
	 * to be created through that document.
	 */
	public void updateConfiguration(Document doc, Element elem);

	/**
	 * @return true when init changed the encryption (a new key), so stored secrets must be saved
	 *         again
	 */
	public boolean isEncryptionChanged();
}
