/*
 * Declares no fields; id, name and description come from RemoteDescribedEntity.
 */
package zalmerio.ext.jira.rpc.soap.beans;

/**
 * A JIRA issue type (the remote bean of the JIRA SOAP service)
 */
public class RemoteIssueType extends RemoteDescribedEntity
{
	private static final long serialVersionUID = 1L;
}
