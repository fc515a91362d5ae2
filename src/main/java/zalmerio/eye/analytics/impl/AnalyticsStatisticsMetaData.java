package zalmerio.eye.analytics.impl;

public class AnalyticsStatisticsMetaData 
{
}
