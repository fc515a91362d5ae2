package zalmerio.eye.reports.agg.result;

/**
 * Source of a knowledge (content analysis) case.
 */
public class KnowledgeSourceInfo extends AggSourceInfo
{
}
