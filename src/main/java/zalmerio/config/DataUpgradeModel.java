package zalmerio.config;

import org.w3c.dom.Element;

/**
 * Upgrades the configuration of an older version to the running one.
 */
public interface DataUpgradeModel
{
	/**
	 * @return true when the Zalmerio element is of an older version
	 */
	public boolean checkForUpdate(Element zalmerioElem);

	/**
	 * Upgrades the Zalmerio element read from the file.
	 */
	public void doUpdate(Element zalmerioElem, String fileName) throws Exception;

	public void upgradeBasicConfiguration(Element zalmerioElem);

	public void updateConfiguration(Element zalmerioElem);

	public void upgradeEndConfiguration(Element zalmerioElem);
}
