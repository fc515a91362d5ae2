package zalmerio.eye.reports.anomaly.admin;

public class AnomalyAlert 
{
}
