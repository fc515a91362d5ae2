package zalmerio.wizardsExt.javaLogging;

public class LoggingConfigurator {
}
