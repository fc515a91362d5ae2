package zalmerio.eye.analytics.analyzer.impl.statistics;

public class MaxStatistics 
{
}
