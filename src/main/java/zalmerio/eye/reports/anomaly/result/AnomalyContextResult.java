package zalmerio.eye.reports.anomaly.result;

public class AnomalyContextResult 
{
}
