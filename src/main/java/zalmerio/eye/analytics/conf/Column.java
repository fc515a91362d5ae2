package zalmerio.eye.analytics.conf;

public class Column 
{
}
