package zalmerio.eye.analytics;

public class AnalyticsResult 
{
}
