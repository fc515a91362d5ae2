package zalmerio.eye.admin.builders;

public class XMLLogBrowserBuilder extends SimpleLogBrowserBuilder {
}
