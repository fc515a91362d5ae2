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
import zalmerio.eye.util.XMLUtil;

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
			zalmerio.config.Configuration.getInstance();
			System.out.println("hex=" + CryptoUtil.encryptToHex(args[0]));
		}
	}

	/** Reads an account whose stored password is encrypted, as the address book does. */
	public static class ReadAccount
	{
		public static void main(String[] args) throws Exception
		{
			zalmerio.config.Configuration.getInstance();
			DBAccount acc = new DBAccount();
			acc.setConfiguration(XMLUtil.parseString("<Account classKey=\"" + DBAccount.class.getName() + "\" id=\"a\" name=\"a\""
					+ " useEncrypt=\"true\" Password=\"" + args[0] + "\"/>"));
			System.out.println("password=" + acc.getPassword());
		}
	}

	@Test
	public void passwordEncryptedByOneStartIsDecryptedByTheNext() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File key = new File(root, "conf/repository/zalmerioKey");
		String hex = TestProduct.value(TestProduct.run(root, Encrypt.class, "s3cret"), "hex");
		assertTrue(key.exists());
		assertNotEquals("s3cret", hex);
		assertTrue(hex, hex.matches("[0-9a-fA-F]{16}"));
		long keyTime = key.lastModified();
		String out = TestProduct.run(root, ReadAccount.class, hex);
		assertEquals(out, "s3cret", TestProduct.value(out, "password"));
		assertEquals("the key is kept, not made again", keyTime, key.lastModified());
		// a new key cannot read what the old one wrote
		key.delete();
		out = TestProduct.run(root, ReadAccount.class, hex);
		assertNotEquals(out, "s3cret", TestProduct.value(out, "password"));
	}
}
