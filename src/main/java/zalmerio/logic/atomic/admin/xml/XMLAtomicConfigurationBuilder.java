package zalmerio.logic.atomic.admin.xml;

public class XMLAtomicConfigurationBuilder extends zalmerio.logic.atomic.admin.AtomicConfigurationBuilder {
}
