package zalmerio.eye.analytics.common;

public class AnalyticsManagerRequest 
{
}
