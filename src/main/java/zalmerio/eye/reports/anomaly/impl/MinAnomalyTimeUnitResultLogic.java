package zalmerio.eye.reports.anomaly.impl;

public class MinAnomalyTimeUnitResultLogic 
{
}
