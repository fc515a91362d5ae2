package zalmerio.eye.analytics.common;

public class AnalyticsMetaData 
{
}
