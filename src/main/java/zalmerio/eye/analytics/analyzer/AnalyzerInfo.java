package zalmerio.eye.analytics.analyzer;

public class AnalyzerInfo 
{
}
