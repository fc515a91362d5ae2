package zalmerio.eye.reports.health.ui;

public class HealthViewModelResponse 
{
}
