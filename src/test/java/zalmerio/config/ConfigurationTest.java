package zalmerio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The configuration of a product root (the working directory of a child JVM): the shipped
 * conf/general/Zalmerio.xml read into its sections, and the master role of a cluster node.
 */
public class ConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Load {
		public static void main(String[] args) throws Exception {
			Configuration conf = Configuration.getInstance();
			System.out.println("root=" + Configuration.ZALMERIO_ROOT_PATH);
			System.out.println("valid=" + conf.isConfigurationValid());
			System.out.println("prop=" + conf.getPropertiesManager().getProperty("configurationTest.key"));
			System.out.println("mail=" + conf.getMailConfigurationManager().getSmtpHost() + ":"
					+ conf.getMailConfigurationManager().getSmtpPort());
			System.out.println("ftp=" + conf.getFtpConfiguration().getConnectionTimeout());
			System.out.println("tables=" + Configuration.dbConfig.getDbTablesTypes());
			if (conf.getDefColorMgr().getDefPriorColors() != null)
				System.out.println("colors=" + String.join(",", conf.getDefColorMgr().getPriorColorsForNumber(2)));
			System.out.println("security=" + (conf.getSecurityConfigurator() == null ? null : conf.getSecurityConfigurator().getClass().getName()));
			System.out.println("cluster=" + conf.isCluster() + " master=" + conf.isMaster());
			if (conf.isCluster()) {
				System.out.println("masterName=" + Configuration.getMasterName().equals(Configuration.getMachineNameUid()));
				// another node refreshed the master file: this node gives the role up
				File master = new File(Configuration.ZALMERIO_ROOT_PATH + Configuration.MASTER_FILE);
				Properties prop = new Properties();
				prop.setProperty(Configuration.MASTER_PROP, "otherNode");
				FileOutputStream out = new FileOutputStream(master);
				prop.store(out, "");
				out.close();
				System.out.println("other=" + conf.checkForUpdateMaster() + " " + conf.isMaster() + " " + conf.checkForUpdateMaster());
				// the other node stopped refreshing it: this node takes the role back
				master.setLastModified(System.currentTimeMillis() - Configuration.MASTER_TIMEOUT - 60000);
				System.out.println("stale=" + conf.checkForUpdateMaster() + " " + conf.isMaster());
			}
			System.exit(0);
		}
	}

	@Test
	public void readsTheShippedConfigurationOfTheProductRoot() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "configurationTest.key=fromUserFile\n");
		String out = TestProduct.run(root, Load.class);
		assertEquals(out, root.getCanonicalPath() + "/", new File(TestProduct.value(out, "root")).getCanonicalPath() + "/");
		assertEquals(out, "true", TestProduct.value(out, "valid"));
		assertEquals(out, "fromUserFile", TestProduct.value(out, "prop"));
		assertEquals(out, "localhost:25", TestProduct.value(out, "mail"));
		assertEquals(out, "20000", TestProduct.value(out, "ftp"));
		assertEquals(out, "TABLE,VIEW", TestProduct.value(out, "tables"));
		assertEquals(out, "#FF9999,#FFFFFF", TestProduct.value(out, "colors"));
		assertEquals(out, "zalmerio.eye.security.ZalmerioSecurityManager", TestProduct.value(out, "security"));
		assertEquals(out, "false master=true", TestProduct.value(out, "cluster"));
	}

	@Test
	public void aRootWithoutConfigurationIsInvalid() throws Exception {
		String out = TestProduct.run(tmp.getRoot(), Load.class);
		assertEquals(out, "false", TestProduct.value(out, "valid"));
	}

	@Test
	public void aClusterNodeTakesTheMasterRoleOnlyFromAStaleMaster() throws Exception {
		TestProduct.write(tmp.getRoot(), "conf/general/Zalmerio.xml",
				"<Zalmerio version=\"4.3\" cluster=\"true\"><PropertiesConfig defaultsFilePath=\"conf/general/p.properties\"/>"
				+ "<MailConfigSection SmtpHost=\"localhost\" SmtpPort=\"25\"/></Zalmerio>");
		String out = TestProduct.run(tmp.getRoot(), Load.class);
		assertEquals(out, "true master=true", TestProduct.value(out, "cluster"));
		assertEquals(out, "true", TestProduct.value(out, "masterName"));
		assertEquals(out, "true false false", TestProduct.value(out, "other"));
		assertEquals(out, "true true", TestProduct.value(out, "stale"));
	}

	@Test
	public void extractsOnlyTheRequestedWarEntries() throws Exception {
		File war = tmp.newFile("app.war");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		String[] names = { "WEB-INF/conf/general/Zalmerio.xml", "WEB-INF/config.txt", "images/a.gif" };
		for (int i = 0; i < names.length; i++) {
			zip.putNextEntry(new ZipEntry(names[i]));
			zip.write(names[i].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		File dir = tmp.newFolder("out");

		Configuration.extractWarToLocation(dir, war, new String[] { "web-inf/conf" }, null);

		assertTrue(new File(dir, "WEB-INF/conf/general/Zalmerio.xml").exists());
		assertFalse(new File(dir, "WEB-INF/config.txt").exists());
		assertFalse(new File(dir, "images/a.gif").exists());
	}

	@Test
	public void refusesAWarEntryThatLeadsOutOfTheFolder() throws Exception {
		File war = tmp.newFile("up.war");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		zip.putNextEntry(new ZipEntry("WEB-INF/conf/"));
		zip.putNextEntry(new ZipEntry("WEB-INF/conf/../../../outside.txt"));
		zip.write(1);
		zip.close();
		try {
			Configuration.extractWarToLocation(tmp.newFolder("out"), war, new String[] { "web-inf/conf" }, null);
			fail("entry extracted");
		} catch (IOException e) {
			assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
		}
	}
}
