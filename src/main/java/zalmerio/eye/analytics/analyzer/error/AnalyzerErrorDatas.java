package zalmerio.eye.analytics.analyzer.error;

public class AnalyzerErrorDatas 
{
}
