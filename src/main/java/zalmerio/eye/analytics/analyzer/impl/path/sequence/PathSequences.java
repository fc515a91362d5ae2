package zalmerio.eye.analytics.analyzer.impl.path.sequence;

public class PathSequences 
{
}
