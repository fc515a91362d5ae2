package zalmerio.eye.analytics.analyzer.impl.path.stats;

public class PathAverageTimeStats 
{
}
