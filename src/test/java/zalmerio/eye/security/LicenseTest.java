package zalmerio.eye.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import zalmerio.config.ClassResourceManager;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.managment.ApplicationComponent;
import zalmerio.eye.managment.ApplicationComponentsManager;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.util.XMLUtil;

/**
 * The licence read, validated, replaced and registered through the licence library's stand-in,
 * which accepts no licence: the refusal shows as the code reports it, and the gates that follow
 * from an invalid licence hold.
 */
public class LicenseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String LICENSE = "Licensor=ExampleVendor\nLicensee=Acme\nVersion=4.3\nFeature=Server\n"
			+ "Components=All\nMaxLogs=50\nMaxTransactions=20\nExpiration=2099-12-31\nSignature=00AB\n";

	public static class Licence
	{
		public static void main(String[] args) throws Exception
		{
			ZalmerioLicenseManager lic = ZalmerioLicenseManager.getInstance();
			System.out.println("validate=" + lic.validate());
			System.out.println("fields=" + lic.getLicensee() + "," + lic.getMaxLogs() + "," + lic.getMaxDataSources() + ","
					+ lic.getComponentsString());

			ZalmerioManagment mgmt = new ZalmerioManagment();
			System.out.println("gates=" + mgmt.isLicenseValid() + "," + mgmt.isValidToBeActive() + ","
					+ mgmt.getAllowedNumberOfLogs() + "," + mgmt.getAllowedNumberOfDS() + ","
					+ mgmt.getAllowedNumberOfTransactions() + "," + mgmt.isComponentLicenseValid("ZalmeRio") + ","
					+ mgmt.isComponentLicenseValid("TransactionExpo") + "," + mgmt.isMoreLogsAllowed(49) + ","
					+ mgmt.isMoreLogsAllowed(50));
			System.out.println("site=" + SiteManagment.isLicenseValid());
			// the shipped components file names the components the code asks for; each stays refused by the licence
			ApplicationComponentsManager behind = new BehindLicence();
			System.out.println("components=" + behind.isComponentExists("TransactionExpo") + "," + behind.isComponentExists(ZalmerioManagment.ANALYTICS_COMPONENT)
					+ "," + mgmt.isTransactionExpoValidAndComponentExists() + "," + mgmt.isDashboardValidAndComponentExists() + ","
					+ SiteManagment.getInstance().getApplicationComponentsManager().isComponentExists("TransactionExpo"));

			Map<String, String> newLic = new LinkedHashMap<String, String>();
			newLic.put("Licensee", "Other");
			newLic.put("MaxLogs", "500");
			newLic.put("Signature", "0102");
			System.out.println("save=" + lic.saveNewLicense(newLic) + "," + lic.getLicensee() + "," + lic.getMaxLogs());

			Map<String, String> form = new LinkedHashMap<String, String>();
			form.put("name", "Jo & Co");
			form.put("mail", "jo@example.com");
			System.out.println("register=[" + lic.registerDemoLicense(form) + "]," + lic.isRegistered() + "," + lic.isDemo());
			System.exit(0);
		}
	}

	/** The components of the file, read from just behind the licence check on each component */
	public static class BehindLicence extends ApplicationComponentsManager
	{
		protected List getApplicationComponents(Element elem, UserSecurity user)
		{
			List<ApplicationComponent> comps = new ArrayList<ApplicationComponent>();
			for (Object o : XMLUtil.getChildsElementsByTagName(elem, ApplicationComponent.APP_COMP_TAG))
			{
				ApplicationComponent comp = (ApplicationComponent) ClassResourceManager.createObject(((Element) o).getAttribute(ApplicationComponent.CLASS_ATT));
				comp.setConfiguration((Element) o, user);
				comps.add(comp);
			}
			return comps;
		}
	}

	@Test
	public void everyLicenceIsRefusedAndOnlyTheBaseComponentIsOn() throws Exception
	{
		StringBuilder posted = new StringBuilder();
		HttpServer register = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		register.createContext("/register", exchange -> {
			posted.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "<Registration status=\"ok\"/>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		register.start();
		try
		{
			File root = TestProduct.make(tmp.getRoot());
			TestProduct.write(root, "license/license.lic", LICENSE);
			TestProduct.write(root, "conf/general/ZalmerioPropDef.properties",
					"licenseDemo.register=http://127.0.0.1:" + register.getAddress().getPort() + "/register\n");
			String out = TestProduct.run(root, Licence.class);
			assertEquals(out, "false", TestProduct.value(out, "validate"));
			assertEquals(out, "Acme,50,-1,All", TestProduct.value(out, "fields"));
			// invalid licence: limits still read from it, no transactions, only "ZalmeRio" on
			assertEquals(out, "false,false,50,-1,0,true,false,true,false", TestProduct.value(out, "gates"));
			assertEquals(out, "false", TestProduct.value(out, "site"));
			assertEquals(out, "true,true,false,false,false", TestProduct.value(out, "components"));
			// the refused licence is rolled back to the previous file
			assertEquals(out, "false,Acme,50", TestProduct.value(out, "save"));
			assertEquals(LICENSE, TestProduct.read(new File(root, "license/license.lic")));
			assertFalse(new File(root, "license/license.lic.bak").exists());
			assertEquals(out, "[],false,false", TestProduct.value(out, "register"));
			assertEquals("name=Jo+%26+Co&mail=jo%40example.com", posted.toString());
		}
		finally
		{
			register.stop(0);
		}
	}
}
