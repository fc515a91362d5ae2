/*
 * Each method names one remote operation. The stub sends the arguments in declared order as in0,
 * in1 and so on, and converts the reply to the declared return type. A session begins with login,
 * whose returned string is the token passed first to every other call. Any transport error,
 * parsing error or error reported by the service arrives as RemoteException.
 */
package zalmerio.ext.jira.rpc.soap.jirasoapservice_v2;

import java.rmi.RemoteException;

import zalmerio.ext.jira.rpc.soap.beans.RemoteComponent;
import zalmerio.ext.jira.rpc.soap.beans.RemoteIssue;
import zalmerio.ext.jira.rpc.soap.beans.RemoteIssueType;
import zalmerio.ext.jira.rpc.soap.beans.RemotePriority;
import zalmerio.ext.jira.rpc.soap.beans.RemoteProject;
import zalmerio.ext.jira.rpc.soap.beans.RemoteVersion;

/**
 * The calls of the JIRA SOAP service (jirasoapservice-v2) that Zalmerio uses to open issues. All
 * calls but login take the token login returned.
 */
public interface JiraSoapService extends java.rmi.Remote
{
	public String login(String username, String password) throws RemoteException;

	public boolean logout(String token) throws RemoteException;

	public RemoteProject[] getProjectsNoSchemes(String token) throws RemoteException;

	public RemoteIssueType[] getIssueTypes(String token) throws RemoteException;

	public RemoteIssueType[] getIssueTypesForProject(String token, String projectId) throws RemoteException;

	public RemotePriority[] getPriorities(String token) throws RemoteException;

	public RemoteComponent[] getComponents(String token, String projectKey) throws RemoteException;

	public RemoteVersion[] getVersions(String token, String projectKey) throws RemoteException;

	public RemoteIssue createIssue(String token, RemoteIssue issue) throws RemoteException;

	public RemoteIssue getIssue(String token, String issueKey) throws RemoteException;

	/**
	 * Sent as in0 to in3: the token, the issue key, then both string arrays, each as an encoded
	 * array of xsd:string items.
	 */
	public boolean addBase64EncodedAttachmentsToIssue(String token, String issueKey, String[] fileNames, String[] base64EncodedAttachmentData) throws RemoteException;
}
