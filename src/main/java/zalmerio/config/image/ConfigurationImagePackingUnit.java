package zalmerio.config.image;

public class ConfigurationImagePackingUnit
{
}
