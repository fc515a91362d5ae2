/*
 * Saves a telnet, an FTP and a DB account with passwords to the address book in one run, then
 * loads them in another. Between the runs the test checks that the saved file names all three
 * accounts and holds none of the password text. It then checks that Load prints each password as
 * it was set. Each main ends with System.exit, so each runs on its own, and only the file carries
 * the accounts from one run to the next.
 */
package zalmerio.eye.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * Accounts saved to the address book keep their passwords encrypted in the file and read them
 * back plain in the next run.
 */
public class AccountPasswordsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Save
	{
		public static void main(String[] args) throws Exception
		{
			// Ids are set explicitly so Load can find each account with getAccountById.
			TelnetAccount ssh = new TelnetAccount();
			ssh.setId("ssh1");
			ssh.setAccountName("ssh1");
			ssh.setUserName("ops");
			ssh.setPassword("s3cret-ssh");
			FTPAccount ftp = new FTPAccount();
			ftp.setId("ftp1");
			ftp.setAccountName("ftp1");
			ftp.setUserName("ops");
			ftp.setPassword("s3cret-ftp");
			DBAccount db = new DBAccount();
			db.setId("db1");
			db.setAccountName("db1");
			db.setUserName("sa");
			db.setPassword("s3cret-db");
			AddressBook book = AddressBook.getInstance();
			book.addAccount(ssh);
			book.addAccount(ftp);
			book.addAccount(db);
			// The file is written here, and the test reads conf/general/addressBook.xml after this
			// run.
			book.saveAddressBook();
			System.exit(0);
		}
	}

	public static class Load
	{
		public static void main(String[] args) throws Exception
		{
			// the data encryption of the security settings, installed as the site's session filter does first
			ZalmerioSecurityManager.getInstance();
			AddressBook book = AddressBook.getInstance();
			// The casts succeed only if each account is read back as the class it was saved as.
			System.out.println("ssh=" + ((TelnetAccount) book.getAccountById("ssh1")).getPassword());
			System.out.println("ftp=" + ((FTPAccount) book.getAccountById("ftp1")).getPassword());
			System.out.println("db=" + ((DBAccount) book.getAccountById("db1")).getPassword());
			System.exit(0);
		}
	}

	@Test
	public void passwordsAreStoredEncrypted() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		TestProduct.run(root, Save.class);
		String file = TestProduct.read(new File(root, "conf/general/addressBook.xml"));
		// The check is on the file's raw text: every account id is present, and no part of any
		// password appears.
		assertTrue(file, file.contains("ssh1") && file.contains("ftp1") && file.contains("db1") && !file.contains("s3cret"));
		String out = TestProduct.run(root, Load.class);
		assertEquals(out, "s3cret-ssh", TestProduct.value(out, "ssh"));
		assertEquals(out, "s3cret-ftp", TestProduct.value(out, "ftp"));
		assertEquals(out, "s3cret-db", TestProduct.value(out, "db"));
	}
}
