package zalmerio.eye.analytics.analyzer;

public class AnalyzerFactory 
{
}
