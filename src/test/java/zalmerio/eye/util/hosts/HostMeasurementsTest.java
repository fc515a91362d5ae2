/*
 * Runs one measurement pass for cpu, memory and diskSpace in a separate start, prints which alert
 * levels 95, 80 and 10 fall into, and then checks the report files. BehindLicenceCheck registers
 * itself under the unix key when its class initializes, so Measure must construct it before any
 * runner is built. Each runner writes one file per type under reports/hosts/localhost, and
 * measurements reads that file back.
 */
package zalmerio.eye.util.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

/**
 * CPU, memory and disk of this machine measured by the Unix executer through the local shell (the
 * localhost host of conf/general/hostsManager.xml, the commands of conf/general/ssh/ssh.xml),
 * written under reports/hosts/, and the values placed in the configured alert levels. The
 * scheduled job runs the runner only when the licence enables the dashboard, and every command
 * task (ExeTask.execute) checks the licence again; the licence stand-in accepts none, so this
 * starts just behind those checks: the runner with what the job hands it, and the executer
 * running each command the way ExeTask.execute does once its licence check has passed.
 */
public class HostMeasurementsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The Unix executer, its local commands run from just behind ExeTask's licence check. */
	public static class BehindLicenceCheck extends zalmerio.eye.util.hosts.measurements.execution.UnixMeasurementExecuter
	{
		static
		{
			// Putting this class name under unix means the unix entry of the inherited executers
			// map names this subclass.
			executers.put("unix", BehindLicenceCheck.class.getName());
		}

		protected String runLocalCommand(String cmd) throws Exception
		{
			StringBuilder sb = new StringBuilder();
			// A command may hold several commands joined by semicolons; each runs as its own
			// ExeTask, and their outputs are concatenated in order.
			for (String part : cmd.split(";"))
			{
				zalmerio.eye.automation.tasks.exe.ExeTask exe = new zalmerio.eye.automation.tasks.exe.ExeTask();
				exe.setRetriveOutput(true);
				exe.setWriteToEvent(false);
				exe.setExePath(part.replace("'", ""));
				exe.setId(getHost() + "_" + getMeasurementType());
				exe.executeExe();
				// Any error text aborts the whole command, so the remaining parts do not run and
				// the caller receives the exception.
				if (exe.getError() != null && exe.getError().length() > 0)
					throw new Exception(exe.getError());
				if (exe.getOutput() != null)
					sb.append(exe.getOutput());
			}
			return sb.toString();
		}
	}

	public static class Measure
	{
		public static void main(String[] args) throws Exception
		{
			// Creating one instance makes the static block run, so the registration is in place
			// before the runners start.
			new BehindLicenceCheck();
			for (String type : new String[] { "cpu", "memory", "diskSpace" })
			{
				HostsMeasurementRunner runner = new HostsMeasurementRunner();
				// Each type gets a fresh runner with that type's default hosts, and its results
				// are written to files.
				runner.setHosts(HostsManager.getInstance().getAllDefaultMeasurementInfoHosts(type));
				runner.setMeasurementType(type);
				runner.setMeasurementWriterType("file");
				runner.run();
				HostMeasurementComputationLogic logic = HostsManager.getInstance()
						.getHostMeasurementConfiguration("localhost", type).getMeasurementComputationLogic();
				// In each type's computation logic, 95 must fall in the high level, 80 in the
				// medium level and 10 in no level, which prints null.
				System.out.println(type + "=" + logic.getAlertDefinitionByValue(95, null).getAlertText() + ","
						+ logic.getAlertDefinitionByValue(80, null).getAlertText() + ","
						+ logic.getAlertDefinitionByValue(10, null));
			}
			// The explicit exit ends the start once the results are printed, whatever threads are
			// still alive.
			System.exit(0);
		}
	}

	static String measurements(File root, String type) throws Exception
	{
		File dir = new File(root, "reports/hosts/localhost/" + type);
		// Only files named after the type with a .log suffix count, so executionStatus.prop beside
		// them is skipped; exactly one must exist.
		File[] files = dir.listFiles((d, n) -> n.startsWith(type + "_") && n.endsWith(".log"));
		assertTrue(dir + " has one file", files != null && files.length == 1);
		return TestProduct.read(files[0]);
	}

	@Test
	public void localMeasurementsAreWrittenAndRatedByAlertLevel() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Measure.class);
		assertEquals(out, "High CPU,Medium CPU,null", TestProduct.value(out, "cpu"));
		assertEquals(out, "High Memory,Medium Memory,null", TestProduct.value(out, "memory"));
		assertEquals(out, "High Disk Space,Medium Disk Space,null", TestProduct.value(out, "diskSpace"));
		// Each line starts with two two-digit fields, a four-digit year and a time, followed by a
		// semicolon.
		String date = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;";
		assertTrue(measurements(root, "cpu"), measurements(root, "cpu").matches(date + "CPU;[\\d.]+\\s*"));
		assertTrue(measurements(root, "memory"), measurements(root, "memory").matches(date + "\\d+;\\d+;[\\d.]+\\s*"));
		// Disk space can span several lines, so (?s) lets the pattern find the root mount entry
		// anywhere in the file.
		assertTrue(measurements(root, "diskSpace"), measurements(root, "diskSpace").matches("(?s).*" + date + "/;\\d+;\\d+;[\\d.]+;.*"));
		assertTrue(new File(root, "reports/hosts/localhost/cpu/executionStatus.prop").exists());
	}
}
