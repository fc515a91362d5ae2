package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.Module;
import zalmerio.eye.TestProduct;

/**
 * Logs of another server chosen by folder: the builder asks that server (the product's webapp on
 * loopback, through its message page) for its folders, and counts the logs it would bring in.
 */
public class RemoteLogBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Remote
	{
		public static void main(String[] args) throws Exception
		{
			int port = TestProduct.startWebapp();
			RemoteLogBuilder builder = new RemoteLogBuilder();
			builder.setHostAddr("127.0.0.1");
			builder.setPort(String.valueOf(port));
			builder.setRemoteContext("logeye");
			builder.setUserName("admin");
			builder.setPassword("admin");
			HashMap folders = new HashMap();
			folders.put("rootModule", "rootModule");
			builder.setRemoteModulesIds(folders);
			builder.updateBuilder();
			Module top = (Module) builder.getRemoteModules().get("rootModule");
			System.out.println("folder=" + top.getModuleMembers().size() + " logs=" + builder.getNumberOfRemoteLogs());
			System.exit(0);
		}
	}

	@Test
	public void countsTheLogsOfTheFoldersOfAnotherServer() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "conf/modules/rootModule.xml", "<Zalmerio><Module id=\"rootModule\" name=\"Top\" type=\"Module\">"
				+ "<ModuleMember id=\"log1\" name=\"app\" type=\"Log\"/><ModuleMember id=\"m2\" name=\"Sub\" type=\"Module\"/></Module></Zalmerio>");
		TestProduct.write(root, "conf/modules/m2.xml", "<Zalmerio><Module id=\"m2\" name=\"Sub\" type=\"Module\">"
				+ "<ModuleMember id=\"log2\" name=\"db\" type=\"Log\"/></Module></Zalmerio>");
		String out = TestProduct.run(root, Remote.class);
		// the top folder's two members, and the sub folder's log
		assertEquals(out, "folder=2 logs=3", out.substring(out.indexOf("folder=")).trim());
	}
}
