/*
 * Declares no fields; its id and name come from RemoteEntity.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A component of a JIRA project (the remote bean of the JIRA SOAP service)
 */
public class RemoteComponent extends RemoteEntity
{
	private static final long serialVersionUID = 1L;
}
