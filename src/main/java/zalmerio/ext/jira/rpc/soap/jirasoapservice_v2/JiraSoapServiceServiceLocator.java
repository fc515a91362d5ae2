/*
 * Keeps one endpoint address, starting at a local default, and creates a new stub from it on every
 * getJirasoapserviceV2 call; a stub made earlier keeps the address it was built with. A malformed
 * address fails only there, as MalformedURLException.
 */
package zalmerio.ext.jira.rpc.soap.jirasoapservice_v2;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gives the client of the JIRA SOAP service at the endpoint address set for its port
 * (JirasoapserviceV2, at &lt;jira&gt;/rpc/soap/jirasoapservice-v2).
 */
public class JiraSoapServiceServiceLocator
{
	public static final String JIRASOAPSERVICE_V2_PORT = "JirasoapserviceV2";

	protected String jirasoapserviceV2Address = "http://localhost:8080/rpc/soap/jirasoapservice-v2";

	public void setEndpointAddress(String portName, String address) throws Exception
	{
		// A null or empty port name also selects the single port; any other name throws.
		if (JIRASOAPSERVICE_V2_PORT.equals(portName) || portName == null || portName.length() == 0)
			jirasoapserviceV2Address = address;
		else
			throw new Exception("Cannot set Endpoint Address for Unknown Port " + portName);
	}

	public String getJirasoapserviceV2Address()
	{
		return jirasoapserviceV2Address;
	}

	public JiraSoapService getJirasoapserviceV2() throws MalformedURLException
	{
		return new JirasoapserviceV2SoapBindingStub(new URL(jirasoapserviceV2Address));
	}
}
