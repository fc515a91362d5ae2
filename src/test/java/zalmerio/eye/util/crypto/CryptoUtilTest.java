/*
 * Runs Encrypt and ReadAccount as separate starts against one product folder through
 * TestProduct.run, passing results back as key=value output lines. The first start encrypts a
 * password and leaves the key file; the second decrypts the same hex from the address book and
 * from the mail settings. Deleting the key before a third start shows that decryption depends on
 * that file.
 */
package zalmerio.eye.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.AddressBook;

/**
 * Stored passwords encrypted with the key the configured DataEncryption creates under
 * conf/repository, and read back by a later start that loads the same key.
 */
public class CryptoUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Encrypt
	{
		public static void main(String[] args) throws Exception
		{
			// Loading the configuration first creates or loads the key that encryptToHex then
			// uses.
			zalmerio.config.Configuration.getInstance();
			System.out.println("hex=" + CryptoUtil.encryptToHex(args[0]));
		}
	}

	/** The start's first step, the configuration; then an address book account and the mail section's password, both stored encrypted. */
	public static class ReadAccount
	{
		public static void main(String[] args) throws Exception
		{
			zalmerio.config.Configuration c = zalmerio.config.Configuration.getInstance();
			System.out.println("password=" + ((DBAccount) AddressBook.getInstance().getAccountById("a")).getPassword());
			System.out.println("mail=" + c.getMailConfigurationManager().getPassword());
		}
	}

	@Test
	public void passwordEncryptedByOneStartIsDecryptedByTheNext() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File key = new File(root, "conf/repository/zalmerioKey");
		// TestProduct.value picks the text after "hex=" from the printed output.
		String hex = TestProduct.value(TestProduct.run(root, Encrypt.class, "s3cret"), "hex");
		assertTrue(key.exists());
		assertNotEquals("s3cret", hex);
		// The result must be exactly sixteen hex digits, the form the account and SmtpPwd
		// attributes store.
		assertTrue(hex, hex.matches("[0-9a-fA-F]{16}"));
		long keyTime = key.lastModified();
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"" + DBAccount.class.getName()
				+ "\" id=\"a\" name=\"a\" useEncrypt=\"true\" Password=\"" + hex + "\"/></AddressBook>");
		File conf = new File(root, "conf/general/Zalmerio.xml");
		// Both replacements rely on the template holding SmtpPwd="" and useEncrypt="false"
		// literally; if the text differs, nothing is replaced and the mail assertion fails.
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replace("SmtpPwd=\"\"", "SmtpPwd=\"" + hex + "\"")
				.replace("useEncrypt=\"false\"", "useEncrypt=\"true\""));
		String out = TestProduct.run(root, ReadAccount.class);
		assertEquals(out, "s3cret", TestProduct.value(out, "password"));
		// the mail section is read after the security section has installed the key's encryption
		assertEquals(out, "s3cret", TestProduct.value(out, "mail"));
		// An unchanged modification time shows that the second start loaded the key instead of
		// writing a new one.
		assertEquals("the key is kept, not made again", keyTime, key.lastModified());
		// a new key cannot read what the old one wrote
		key.delete();
		out = TestProduct.run(root, ReadAccount.class);
		assertNotEquals(out, "s3cret", TestProduct.value(out, "password"));
	}
}
