package zalmerio.eye.reports.health.result;

public class ComputationResultsHelper 
{
}
