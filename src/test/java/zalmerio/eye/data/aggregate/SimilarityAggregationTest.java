package zalmerio.eye.data.aggregate;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.util.XMLUtil;

/**
 * Messages grouped by similarity while a log is aggregated: words of the language dictionary
 * (conf/general/similarity/lang) stay, names and numbers become variables of the group.
 */
public class SimilarityAggregationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Group {
		public static void main(String[] args) throws Exception {
			RecordMask mask = new RecordMask();
			mask.setColumns(new MaskColumn[] { new DateMask("yyyy-MM-dd HH:mm:ss"), new StringMask("message") });
			LogBrowsingManager lbm = new LogBrowsingManager();
			lbm.setRecordMask(mask);
			LogAggregationConf conf = new LogAggregationConf();
			conf.setLogId("app");
			conf.setExternalLbm(lbm);
			SimilarityAggConf similarity = new SimilarityAggConf();
			similarity.setThreshold(0.8);
			conf.setSimilarityConf(similarity);
			conf.setContent(false);
			conf.setNumeric(false);
			conf.setFilters(false);
			conf.setKnowledge(false);
			conf.setExpression(false);
			AggregationManager mgr = new AggregationManager(conf);
			mgr.init();
			LogTimeFrameAggregator main = (LogTimeFrameAggregator) mgr.getTag().getMainAggregator();
			main.dateIndex = 0;
			main.createResult();
			String[] messages = { "user alice logged in from 10.0.0.1", "disk full on volume 3",
					"user bob logged in from 10.0.0.2", "user carol logged in from 10.0.0.9", "disk full on volume 7",
					"backup started" };
			for (String m : messages)
				main.aggregateResult(new LogRecord(new Object[] { new Date(), m }), new AggregationInfo());
			main.doFinal();
			SimilarityAggregationResult groups = mgr.getSimilarityResult(mgr.getTag().getTimeResult().getAllTimeFrameResult());
			// a group's key becomes its pattern as members join; the count and the bucket hold them all
			java.util.TreeMap<String, String> all = new java.util.TreeMap<String, String>();
			for (String key : groups.getResultDataKeys())
				all.put(key, groups.getResultData(key).getResultParameter(SimilarityAggregator.TOTAL_MATCH_LONG) + "/"
						+ ((SimilarityResultsBucket) groups.getResultData(key).getResultParameter(
								SimilarityAggregator.SIMILARITY_RESULT)).getSize());
			System.out.println("groups=" + all);
			// the configuration written and read back, its knowledge off but its section's object set
			conf.setKnowledgeConf(new KnowledgeAggConf());
			LogAggregationConf back = (LogAggregationConf) AggregationConfBuilder.createAggregationConf(
					AggregationConfBuilder.createAggregationConfElement(conf, XMLUtil.buildXml()));
			System.out.println("sections=" + back.isKnowledge() + " " + back.isExpression() + " " + back.isSimilarity());
			System.exit(0);
		}
	}

	@Test
	public void similarMessagesShareAGroup() throws Exception {
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Group.class);
		assertEquals(out, "{backup started=1/1, disk full on volume <NUMBER>=2/2, "
				+ "user <TEXT> logged in from <NUMBER>.<NUMBER>.<NUMBER>.<NUMBER>=3/3}", TestProduct.value(out, "groups"));
		assertEquals(out, "false false true", TestProduct.value(out, "sections"));
	}
}
