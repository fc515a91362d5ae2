/*
 * Checks the environment variables read from conf/general/environment.properties. Paths starts in
 * a child JVM in the product root and prints two substituted strings. It then adds and saves a
 * variable, and the test finds that variable in the file. A second run starts the manager class's
 * own main and reads its printed value.
 */
package zalmerio.config.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Environment variables of conf/general/environment.properties (the environment of
 * conf/general/envManager.xml) put into paths; a variable added is saved and read back.
 */
public class EnvironmentManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Paths
	{
		public static void main(String[] args) throws Exception
		{
			// A JVM system property also fills a ${...} placeholder when no environment variable
			// of that name is defined.
			System.setProperty("fromJvm", "/jvm");
			// With logsDir=/opt/logs and fromJvm=/jvm this gives
			// /opt/logs/app//jvm/${undefined}.log. The double slash comes from the pattern's own
			// '/', and an unknown name is left unchanged.
			System.out.println("path=" + ZalmerioUtil.replaceWithEnvVariables("${logsDir}/app/${fromJvm}/${undefined}.log"));
			ZalmerioEnvironmentManager mgr = ZalmerioEnvironmentManager.getInstance();
			// The key here is the bracketed name itself: "[logsDir]" in the file maps to
			// /srv/logs, so the result is /srv/logs/x.
			System.out.println("bracket=" + mgr.replaceEnvParamInString("[logsDir]/x", "[logsDir]"));
			mgr.addEnvParam("archive", "/var/archive");
			// saveEnvParams writes the added variable back into environment.properties, which the
			// test reads after the run.
			mgr.saveEnvParams();
		}
	}

	@Test
	public void variablesArePutIntoPathsAndSaved() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/general/environment.properties", "logsDir=/opt/logs\n[logsDir]=/srv/logs\n");
		String out = TestProduct.run(root, Paths.class);
		assertEquals(out, "/opt/logs/app//jvm/${undefined}.log", TestProduct.value(out, "path"));
		assertEquals(out, "/srv/logs/x", TestProduct.value(out, "bracket"));
		assertTrue(TestProduct.read(new File(root, "conf/general/environment.properties")).contains("archive=/var/archive"));
		// the product's command-line check of a variable
		TestProduct.write(root, "conf/general/environment.properties", "dir=/data/dir\n");
		out = TestProduct.run(root, ZalmerioEnvironmentManager.class);
		// With one variable in the file, the main's output carries its value between a "start"
		// line and an "end" line.
		assertTrue(out, out.contains("start\n/data/dir\nend"));
	}
}
