package zalmerio.eye.reports.environmentAnalysis;

public class EnvironmentAnalysisAggReportRuntime extends zalmerio.eye.reports.agg.result.AggReportGroupRuntime
{
}
