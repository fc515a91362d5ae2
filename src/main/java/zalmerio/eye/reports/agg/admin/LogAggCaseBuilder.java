package zalmerio.eye.reports.agg.admin;

/**
 * Builder of a filters case (logAgg): counts the records of a log that match its data filters.
 */
public class LogAggCaseBuilder extends DefaultLogAggCaseBuilder
{
}
