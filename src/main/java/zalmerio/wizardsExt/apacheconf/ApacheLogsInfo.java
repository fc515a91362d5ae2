package zalmerio.wizardsExt.apacheconf;

public class ApacheLogsInfo {
}
