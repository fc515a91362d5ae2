/*
 * Tests how AtomicModelEngine samples transactions. RecordsSampler stands in for a data source's
 * log sampler, handing out one dated record per call with the source id as DS_ID. Sample maps the
 * order's routines to their atomic paradigms and data sources, and starts an engine whose
 * publisher collects messages. It registers a TimeTransactionModelSampler over one Web and one Db
 * sampler, plus a second transaction's sampler when an argument is given. It waits for one
 * "Finished" admin message per transaction sampler and then prints each model's routine name and
 * timestamp in the order published.
 */
package zalmerio.logic.sources;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.DefaultMetaData;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.com.CommunicationAdminMessage;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The data of a transaction's routines sampled on the engine's schedule into atomic models, merged
 * in time order across the routines' sources, published to the engine's listener and ended by a
 * "Finished" message. The records come from behind the log reading, which the licence gates.
 */
public class SamplingEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The records of one data source as its log sampler hands them on: one row, date, DS_ID */
	static class RecordsSampler implements ModelSampler {
		String dsId;
		List<Object[]> rows;

		/**
		 * The rows are copied into an ArrayList because buildNextDataObj removes from the front,
		 * and Arrays.asList has a fixed size.
		 */
		RecordsSampler(String dsId, Object[]... rows) {
			this.dsId = dsId;
			this.rows = new ArrayList<Object[]>(Arrays.asList(rows));
		}

		/**
		 * Hands out one row per call and returns null once the rows are used up. Each row is
		 * (date, key, message) under a date/key/msg mask with the identity column mapping 0,1,2.
		 */
		public DataObj buildNextDataObj() {
			if (rows.isEmpty())
				return null;
			Object[] row = rows.remove(0);
			RecordMask mask = new RecordMask();
			mask.setColumns(new MaskColumn[] { new DateMask("yyyy-MM-dd HH:mm:ss"), new StringMask("key"), new StringMask("msg") });
			CustomizationManager cust = new CustomizationManager();
			cust.setCustomizationColumns(new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 });
			RecordsResult records = new RecordsResult();
			LogRecord rec = new LogRecord(row);
			rec.setOriginalData(Arrays.toString(row));
			records.add(rec);
			DataObj obj = new DataObj();
			obj.setModel();
			obj.setModel(new RecordsMaskTableModel(records, mask, cust, null));
			// The row's date is the timestamp that orders data across sources.
			obj.setDataTimestamp((Date) row[0]);
			DefaultMetaData meta = new DefaultMetaData();
			meta.setProperty("DS_ID", dsId);
			obj.setMetaData(meta);
			return obj;
		}

		public String getId() {
			return dsId;
		}

		public void initSamplerWithRules() {
		}

		public void setDataRules(FilterCollection flc) {
		}

		public FilterCollection getDataRules() {
			return null;
		}

		public void setModeMonitoringLinger(boolean modeMon) {
		}

		public boolean isModeMonitor() {
			return false;
		}

		/**
		 * Always reports running. The engine reads this sampler only through buildNextDataObj.
		 */
		public boolean isRunning() {
			return true;
		}

		public JobStatus getJobStatus() {
			return new JobStatus();
		}

		public void close() {
		}
	}

	public static class Sample {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			LogicTestProduct.defineLog("webLog");
			LogicTestProduct.defineLog("dbLog");
			TransactionParadigm order = LogicTestProduct.createOrder().getTransactionParadigm();
			Map<String, String> routines = new HashMap<String, String>();
			Map<String, String> sources = new HashMap<String, String>();
			// Two maps are built: atomic paradigm id → routine name for printing, and routine name
			// → data source id for building the samplers.
			RoutineParadigm[] rs = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(order.getId());
			for (int i = 0; i < rs.length; i++) {
				String atomicId = ((AtomicRoutineParadigm) rs[i]).getAtomicParadigmID();
				routines.put(atomicId, rs[i].getName());
				sources.put(rs[i].getName(), ((ZalmeRioAtomicParadigm) cm.getAtomicConfigManager().getParadigmById(atomicId)).getDataSourceId());
			}
			DataSessionRuntime dsr = new DataSessionRuntime();
			dsr.setId("5");
			dsr.setDataSesParadigmId("5");
			// The repository for session runtime "5" is obtained with true and given the atomic
			// configuration manager before the engine uses it.
			AtomicDataRepository.getRepository(dsr, true).setConfManager(cm.getAtomicConfigManager());
			final List<CommunicationMessage> got = new ArrayList<CommunicationMessage>();
			AtomicModelEngine engine = new AtomicModelEngine(dsr, new TransactionParadigm[] { order });
			// Messages are published from the engine's threads, so every access to got locks it.
			engine.setPublisher(new Publisher() {
				public void publish(CommunicationMessage msg) {
					synchronized (got) {
						got.add(msg);
					}
				}
			});
			engine.setConfigurationManager(cm.getAtomicConfigManager());
			engine.init();
			// the transaction's sampler over the routines' sources, as the engine makes it
			TimeTransactionModelSampler sampler = new TimeTransactionModelSampler(Arrays.asList(new ModelSampler[] {
					new RecordsSampler(sources.get("Web"), new Object[] { new Date(1000000L), "k1", "order page" },
							new Object[] { new Date(1004000L), "k2", "order page" }),
					new RecordsSampler(sources.get("Db"), new Object[] { new Date(1002000L), "k1", "order stored" }) }), order.getId());
			sampler.initSamplerWithRules();
			engine.getSamplingEngine().registerModelSampler(sampler);
			if (args.length > 0) {
				// a second transaction's sampler beside the first
				sampler = new TimeTransactionModelSampler(Arrays.asList(new ModelSampler[] {
						new RecordsSampler(sources.get("Db"), new Object[] { new Date(1003000L), "k2", "order stored" }) }), "other");
				sampler.initSamplerWithRules();
				engine.getSamplingEngine().registerModelSampler(sampler);
			}
			engine.start();
			// Waits until args.length + 1 admin messages have arrived, one per registered
			// transaction sampler, for at most 100 × 100 ms = 10 s.
			for (int i = 0; i < 100 && finished(got) <= args.length; i++)
				Thread.sleep(100);
			engine.stop();
			synchronized (got) {
				for (CommunicationMessage msg : got) {
					if (msg instanceof CommunicationAdminMessage) {
						System.out.println("ADMIN " + msg.getData());
					} else {
						AtomicModel m = (AtomicModel) msg.getData();
						// Prints the routine name and the timestamp in milliseconds, for example
						// "MODEL Web 1000000".
						System.out.println("MODEL " + routines.get(m.getAtomicParadigmId()) + " " + m.getTimestamp().getTime());
					}
				}
			}
			System.exit(0);
		}

		static int finished(List<CommunicationMessage> got) {
			int n = 0;
			synchronized (got) {
				for (CommunicationMessage msg : got)
					if (msg instanceof CommunicationAdminMessage)
						n++;
			}
			return n;
		}
	}

	@Test
	public void sourcesAreSampledIntoAtomicModelsInTimeOrder() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Sample.class);
		// The models appear in time order across the two sources, with "Finished" after them.
		assertTrue(out, out.contains("MODEL Web 1000000\nMODEL Db 1002000\nMODEL Web 1004000\nADMIN Finished"));
	}

	@Test
	public void theSamplersOfTwoTransactionsAreBothSampled() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Sample.class, "two");
		// Each transaction sampler contributes a model: Web 1,004,000 from the first and Db
		// 1,003,000 from the second.
		assertTrue(out, out.contains("MODEL Web 1004000") && out.contains("MODEL Db 1003000"));
	}
}

