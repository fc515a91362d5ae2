package zalmerio.eye.reports.environmentAnalysis;

public class EnvironmentAnalysisLocationInfo 
{
}
