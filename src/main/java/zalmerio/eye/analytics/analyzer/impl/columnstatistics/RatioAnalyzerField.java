package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

public class RatioAnalyzerField 
{
}
