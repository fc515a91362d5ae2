/*
 * Runs a workflow file in a child JVM. Scenario builds a ZalmerioWorkFlowManager over
 * flows/main.xml, sets the definition field "greeting" on the configuration's context and two
 * fields on a fresh runtime, then runs the default flow between two marker lines. The test writes
 * the three flow files first, cuts out the text between the markers and checks the five printed
 * lines in order.
 */
package zalmerio.eye.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * A workflow file run by ZalmerioWorkFlowManager: its units made from workFlowUnits.properties,
 * a second file joined by WorkFlowConf, a task reached by TaskRef, a file loaded at run time by
 * RuntimeWorkFlowConf, and the debug tasks printing the context's and the runtime's fields.
 */
public class WorkFlowTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// The relative path resolves against the child's working directory, the root that the
			// test wrote the flows into.
			ZalmerioWorkFlowManager manager = new ZalmerioWorkFlowManager(new File("flows/main.xml"));
			ZalmerioWorkFlowConfiguration conf = manager.getZalmerioWorkFlowConfiguration();
			// Elements with contextField print this definition field, and those with field print
			// the runtime's field, so late.xml's single element yields two lines.
			conf.getContext().getFieldMapper().setNew("greeting", "hello");
			WorkFlowContextRuntime runtime = new WorkFlowContextRuntime();
			// The start time lies 90000 ms in the past, so PrintTime in minutes prints 90000 /
			// 60000 = 1.5; the regex allows one more digit for the time the run itself takes.
			runtime.getFieldMapper().setNew("load", Long.valueOf(System.currentTimeMillis() - 90000));
			runtime.getFieldMapper().setNew("user", "jdoe");
			System.out.println("--- run");
			conf.executeTask(null, runtime, true);
			System.out.println("--- end");
			System.exit(0);
		}
	}

	@Test
	public void workFlowFileRunsItsTasks() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		TestProduct.write(root, "flows/main.xml", "<WorkFlows default=\"main\">\n"
				+ "  <WorkFlowConf file=\"common.xml\"/>\n"
				+ "  <WorkFlow id=\"main\">\n"
				+ "    <TaskRef target=\"greet\"/>\n"
				+ "    <PrintField field=\"user\"/>\n"
				+ "    <RuntimeWorkFlowConf file=\"late.xml\"/>\n"
				+ "    <PrintTime name=\"load\" unit=\"min\"/>\n"
				+ "  </WorkFlow>\n"
				+ "</WorkFlows>\n");
		TestProduct.write(root, "flows/common.xml", "<WorkFlows><PrintField id=\"greet\" contextField=\"greeting\"/></WorkFlows>\n");
		TestProduct.write(root, "flows/late.xml", "<WorkFlows default=\"lateFlow\"><WorkFlow id=\"lateFlow\"><PrintField field=\"user\" contextField=\"greeting\"/></WorkFlow></WorkFlows>\n");
		String out = TestProduct.run(root, Scenario.class);
		// The offset 8 skips the seven characters of "--- run" and the line break after it; trim
		// removes what is left of a carriage return or trailing newline.
		String run = out.substring(out.indexOf("--- run") + 8, out.indexOf("--- end")).trim();
		String[] lines = run.split("\r?\n");
		assertEquals(run, 5, lines.length);
		assertEquals("Execute definition field greeting = hello", lines[0]);
		assertEquals("Execute runtime field user = jdoe", lines[1]);
		assertEquals("Execute runtime field user = jdoe", lines[2]);
		assertEquals("Execute definition field greeting = hello", lines[3]);
		assertTrue(lines[4], lines[4].matches("Finish execute load in 1\\.5\\d? min"));
	}
}
