/*
 * Drives HostComputationUnit over CPU measurements written into a fresh product root and checks
 * how they fall into quarter-hour slots and alerts. computeCpu patches the hostCpu log
 * configuration so it reads through LogComputationUnitTest.BehindLicence, writes forty one-minute
 * CPU lines, and launches Compute. Compute builds a 10:00–11:00 query in 15-minute steps and
 * prints three lines: the problem count of each slot, the value of each slot's first problem, and
 * the member totals. The Combine main separately checks the order in which
 * ExecutionInfo.addExecutionInfo joins two execution lists.
 */
package zalmerio.eye.computation.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;

/**
 * The dashboard computation of a host's CPU measurements (HostComputationUnit), as the dashboard
 * task hands it the measurements written under reports/hosts/ by the host measurement job and the
 * alert levels of conf/general/hostsManager.xml: the measurement log (hostCpu) read from just
 * behind the licence check that guards reading records.
 */
public class HostComputationUnitTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Compute
	{
		public static void main(String[] args) throws Exception
		{
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			HostMeasurementComputationQuery q = new HostMeasurementComputationQuery();
			q.setStartTime(f.parse("2024-01-01 10:00").getTime());
			q.setEndTime(f.parse("2024-01-01 11:00").getTime());
			// 15 * 60000 ms is a quarter hour, so the hour splits at 10:15, 10:30 and 10:45. The
			// data runs only to 10:39, and the tests expect three slots.
			q.setSteps(15 * 60000L);
			// The computation logic, which holds the alert levels, comes from the product's cpu
			// measurement configuration for localhost. The thresholds the tests rely on are
			// therefore the configured ones.
			q.setHostMeasurementComputationLogic(HostsManager.getInstance().getHostMeasurementConfiguration("localhost", "cpu")
					.getMeasurementComputationLogic());
			HostComputationUnit unit = new HostComputationUnit();
			// Host and measurement type must match the reports/hosts/localhost/cpu directory that
			// computeCpu writes into.
			unit.setHost("localhost");
			unit.setMeasurementType("cpu");
			ComputationResults r = unit.compute(q);
			StringBuilder sb = new StringBuilder();
			ComputationResults[] slots = r.getResultsOverTime();
			for (int i = 0; i < slots.length; i++)
				sb.append(f.format(new Date(slots[i].getStartTime())).substring(11)).append(':').append(slots[i].getTotalProblems()).append(' ');
			System.out.println("slots=" + sb.toString().trim());
			sb.setLength(0);
			for (int i = 0; i < slots.length; i++)
			{
				// Each slot is cast to LogComputationResults. A slot without members prints "-";
				// otherwise it prints the value of its first member's host measurement totals.
				ComputationResults[] problems = ((LogComputationResults) slots[i]).getMembersResults();
				sb.append(problems == null || problems.length == 0 ? "-" : "" + ((HostMeasurementComputationResults) problems[0]).getHostMeasurementTotals().getValue()).append(' ');
			}
			System.out.println("problemValues=" + sb.toString().trim());
			ComputationResults[] members = ((LogComputationResults) r).getMembersResults();
			// Reads members[0] without checking the length, so the run expects at least one member
			// result, the CPU problems one.
			System.out.println("members=" + members.length + " " + members[0].getId() + ":" + members[0].getTotalProblems());
			System.exit(0);
		}
	}

	/** the executions of two of a host's groups, joined as HostExecutionHelper joins them */
	public static class Combine
	{
		public static void main(String[] args) throws Exception
		{
			// own holds 1000–2000 and other holds 5000–6000. The printed order shows whether the
			// joined list keeps own's results first.
			ExecutionInfo own = new ExecutionInfo();
			own.addToExecutionList(new ExecutionResult("cpu", "cpu", "host", null, 1000, 2000));
			ExecutionInfo other = new ExecutionInfo();
			other.addToExecutionList(new ExecutionResult("cpu", "cpu", "host", null, 5000, 6000));
			StringBuilder sb = new StringBuilder();
			for (ExecutionResult r : own.addExecutionInfo(other).getAllExecutionResults())
				sb.append(r.getStartTime()).append('-').append(r.getEndTime()).append(' ');
			System.out.println("ranges=" + sb.toString().trim());
			System.exit(0);
		}
	}

	@Test
	public void combinedExecutionsKeepTheRangesAfterTheOwnOnes() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Combine.class);
		assertEquals(out, "1000-2000 5000-6000", TestProduct.value(out, "ranges"));
	}

	/** computes the host's CPU alerts over 40 minutes from 10:00: a load of 95% over the first minutes given, 20% after */
	private String computeCpu(int highMinutes) throws Exception
	{
		// Makes the product root directly in the temporary folder, so a test calls this only once.
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/logsconf/hostCpu.xml");
		// Replaces the LogBrowsingManager class key in hostCpu.xml with BehindLicence, so the
		// measurement records are read without going through the licence check.
		TestProduct.write(root, "conf/logsconf/hostCpu.xml", TestProduct.read(conf).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
				"classKey=\"" + LogComputationUnitTest.BehindLicence.class.getName() + "\""));
		StringBuilder lines = new StringBuilder();
		// Minute i gets 95 when i < highMinutes and 20 otherwise. With highMinutes 10, 10:00–10:09
		// read 95 and 10:10–10:39 read 20.
		for (int i = 0; i < 40; i++)
			lines.append(String.format("01/01/2024 10:%02d:00;CPU;%d%n", i, i < highMinutes ? 95 : 20));
		// The path places the file under host localhost and type cpu. The number in the file name
		// is used as written.
		TestProduct.write(root, "reports/hosts/localhost/cpu/cpu_1701993600.log", lines.toString());
		return TestProduct.run(root, Compute.class);
	}

	@Test
	public void computesTheHostsCpuAlerts() throws Exception
	{
		// a load of 95% over the first 10 minutes, 20% after
		String out = computeCpu(10);
		// the high CPU alert (over 90% for 5 minutes) in the first quarter; the last quarter has no measurements
		assertEquals(out, "10:00:1 10:15:0 10:30:0", TestProduct.value(out, "slots"));
		// One member, CPU_problems, holds one problem for the whole hour, even though the ten high
		// minutes span only the first quarter.
		assertEquals(out, "1 CPU_problems:1", TestProduct.value(out, "members"));
	}

	@Test
	public void aQuarterKeepsTheHighAlertOfItsFirstMeasurement() throws Exception
	{
		// a load of 95% up to 10:15, 20% after: the second quarter opens with the high alert, then medium ones
		String out = computeCpu(16);
		// With 16 high minutes, 10:15 still reads 95, so the second quarter also counts one
		// problem. The value row shows 95.0 for the first two quarters and "-" for the third,
		// which has no problem.
		assertEquals(out, "10:00:1 10:15:1 10:30:0", TestProduct.value(out, "slots"));
		assertEquals(out, "95.0 95.0 -", TestProduct.value(out, "problemValues"));
	}
}
