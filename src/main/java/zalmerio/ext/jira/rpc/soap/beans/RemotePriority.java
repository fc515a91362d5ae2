/*
 * Declares no fields; id, name and description come from RemoteDescribedEntity.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A JIRA priority (the remote bean of the JIRA SOAP service)
 */
public class RemotePriority extends RemoteDescribedEntity
{
	private static final long serialVersionUID = 1L;
}
