/*
 * Saves a configured application as a reusable wizard and reads it back. generate defines the
 * catalina log with files relative to the application root and saves its definition. It then
 * describes a Tomcat wizard with a unix signature and adds the site folder tomcatMod as the
 * wizard's module. generateWizard writes wizard.xml and the log's definition under the system
 * wizard folder. site writes the folder and log entries that generate relies on, and other tests
 * call both helpers too. Generate.main prints what was written and what the wizard manager reads
 * back, including the signature's default path.
 */
package zalmerio.eye.admin.wizards.generator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.apps.tomcat.TomcatUnixSignature;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.XMLUtil;

/**
 * A configured application (a folder of the site with its log, the log's files relative to the
 * application's root) saved as a reusable wizard: its wizard.xml, the log's definition under conf/,
 * and read back by the wizard manager with its signature.
 */
public class WizardGeneratorBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Saves the application folder "tomcatMod" of the site as the wizard "tomcat". */
	public static void generate(String defaultPath) throws Exception
	{
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		// The id catalina matches the member that site writes into tomcatMod, and the name of the
		// saved definition file.
		builder.setID("catalina");
		builder.setName("catalina");
		NameExpression files = new NameExpression();
		// relative: the wizard puts it under the root of each installation it finds
		files.setDirectory("logs");
		// The date placeholder lets a single expression cover daily files such as
		// catalina.<day>.log.
		files.setZalmerioNamePatternsStr("catalina.{date,yyyy-MM-dd}.log");
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
		builder.updateBuilder();
		// The definition must be saved before generating, because the wizard copies it from the
		// logs configuration.
		SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "catalina.xml");

		WizardGeneratorBuilder generator = new WizardGeneratorBuilder();
		generator.setId("tomcat");
		generator.setApplicationName("Tomcat");
		generator.setDesc("Tomcat server");
		// Marks the wizard for start-up detection, which then offers it there.
		generator.setStartup(true);
		MetaData app = new MetaData();
		app.setProperty(MetaData.APPLICATION, "Tomcat");
		generator.setMetaData(app);
		TomcatUnixSignature signature = new TomcatUnixSignature();
		// defaultPath is a glob of candidate roots. checkFile must exist under a root for it to
		// count, and the version check is off.
		signature.setConfiguration(XMLUtil.parseString("<WizardSignature defaultPath=\"" + defaultPath
				+ "\" checkFile=\"bin/catalina.sh\" checkVersion=\"false\"/>"));
		HashMap signatures = new HashMap();
		// Signatures are kept per type in lists; this one is read back later under the key "unix".
		signatures.put(signature.getType(), new ArrayList(Arrays.asList(signature)));
		generator.setWizardSignatures(signatures);
		// tomcatMod must already exist in the site, which is what site() writes.
		generator.addModule("tomcatMod", null);
		generator.generateWizard();
	}

	/** The site's folder "tomcatMod" holding the log "catalina". */
	public static void site(File root) throws Exception
	{
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		// Puts the folder tomcatMod under the root module.
		TestProduct.rootMembers(root, "<ModuleMember id=\"tomcatMod\" name=\"Tomcat\" type=\"Module\"/>");
		TestProduct.write(root, "conf/modules/tomcatMod.xml", "<Zalmerio><Module id=\"tomcatMod\" name=\"Tomcat\" type=\"Module\">"
				+ "<ModuleMember id=\"catalina\" name=\"catalina\" type=\"Log\"/></Module></Zalmerio>");
	}

	public static class Generate
	{
		public static void main(String[] args) throws Exception
		{
			generate("/opt/tomcat*");
			// The wizard lives under the system wizard folder, named by its id.
			File dir = new File(WizardManager.SYSTEM_WIZARD_DIR_PATH, "tomcat");
			System.out.println("files=" + new File(dir, "wizard.xml").isFile() + " " + Arrays.toString(new File(dir, "conf").list()));
			WizardInfo wizard = new WizardManager().getWizardById("tomcat");
			WizardSignature signature = (WizardSignature) ((ArrayList) wizard.getWizardSignatures().get("unix")).get(0);
			System.out.println("wizard=" + wizard.getName() + " " + wizard.isStartup() + " " + signature.getClass().getSimpleName() + " "
					+ signature.getDefaultPath() + " " + wizard.getMetaData().getApplication());
			System.exit(0);
		}
	}

	@Test
	public void savesAConfiguredApplicationAsAWizard() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		site(root);
		String out = TestProduct.run(root, Generate.class);
		assertEquals(out, "true [catalina.xml]", TestProduct.value(out, "files"));
		assertEquals(out, "Tomcat true TomcatUnixSignature /opt/tomcat* Tomcat", TestProduct.value(out, "wizard"));
		// the log's definition keeps its files relative to the application's root
		assertEquals(true, TestProduct.read(new File(root, "defaultroot/logeye/wizards/system/tomcat/conf/catalina.xml")).contains("\"logs\""));
	}
}
