package zalmerio.eye.reports.anomaly.ui;

public class AnomalyUIResultsBuilder 
{
}
