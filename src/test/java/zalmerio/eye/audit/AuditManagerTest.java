package zalmerio.eye.audit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.site.SystemUserConext;

/**
 * Audit events written to the "audit" and "systemaudit" logs (the product's log4j settings, under
 * the root's log/), filtered by the level and types of conf/general/xpoAudit.xml, which is
 * re-read when it changes.
 */
public class AuditManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Audit
	{
		public static void main(String[] args) throws Exception
		{
			zalmerio.config.Configuration.getInstance();
			AuditManager audit = AuditManager.getInstance();
			audit.write(10, null, "LOGIN", "login", "SECURITY", "user one logged in");
			audit.write(20, null, "LOGIN", "login", "SECURITY", "too detailed");
			audit.write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "scheduler", "SYSTEM", "system change");
			audit.write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", "maintenance",
					"COMPUTATION", "log system event"));
			// the settings file changes: only CHANGE events from now on
			File conf = new File(zalmerio.config.Configuration.ZALMERIO_ROOT_PATH + "conf/general/xpoAudit.xml");
			TestProduct.write(conf.getParentFile(), "xpoAudit.xml",
					"<Zalmerio><XpoAuditManager auditLevel=\"10\" auditEnabled=\"true\" auditTypes=\"CHANGE\"/></Zalmerio>");
			conf.setLastModified(System.currentTimeMillis() + 5000);
			audit.write(10, null, "LOGIN", "login", "SECURITY", "filtered login");
			audit.write(10, null, "CHANGE", "edit", "LOG", "kept change");
		}
	}

	/** Started with no settings file, which then appears. */
	public static class NoSettings
	{
		public static void main(String[] args) throws Exception
		{
			zalmerio.config.Configuration.getInstance();
			AuditManager audit = AuditManager.getInstance();
			File conf = new File(zalmerio.config.Configuration.ZALMERIO_ROOT_PATH + "conf/general/xpoAudit.xml");
			TestProduct.write(conf.getParentFile(), "xpoAudit.xml",
					"<Zalmerio><XpoAuditManager auditLevel=\"10\" auditEnabled=\"true\" auditTypes=\"\"/></Zalmerio>");
			conf.setLastModified(System.currentTimeMillis() + 5000);
			audit.write(10, null, "LOGIN", "login", "SECURITY", "after the settings came");
		}
	}

	@Test
	public void aMissingSettingsFileLeavesTheManagerUsable() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		new File(root, "conf/general/xpoAudit.xml").delete();
		TestProduct.run(root, NoSettings.class);
		String audit = TestProduct.read(new File(root, "log/audit.log"));
		assertTrue(audit, audit.contains("after the settings came"));
	}

	@Test
	public void eventsGoToTheirLogsAsTheSettingsSay() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.run(root, Audit.class);
		String audit = TestProduct.read(new File(root, "log/audit.log"));
		String system = TestProduct.read(new File(root, "log/systemaudit.log"));
		assertTrue(audit, audit.contains("[LOGIN] [login] [SECURITY] [main] [null] [-] [-] [-] user one logged in"));
		assertFalse(audit, audit.contains("too detailed"));
		assertFalse(audit, audit.contains("system change"));
		assertTrue(system, system.contains("system change"));
		assertTrue(system, system.contains("log system event"));
		assertFalse(audit, audit.contains("filtered login"));
		assertTrue(audit, audit.contains("kept change"));
	}
}
