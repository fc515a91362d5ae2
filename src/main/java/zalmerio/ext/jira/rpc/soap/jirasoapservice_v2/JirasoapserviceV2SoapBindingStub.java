/*
 * Implements each service method by passing the operation name, its arguments and the expected
 * Java type to call. call writes the envelope as text, posts it, parses the reply into a DOM and
 * converts its return element. writeValue encodes arguments by recursing through strings, arrays
 * and bean getters, and readValue goes the other way through setters. Before reading, collectRefs
 * indexes every element with an id so that resolve can follow href links to shared values.
 */
package zalmerio.ext.jira.rpc.soap.jirasoapservice_v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.ext.jira.rpc.soap.beans.RemoteComponent;
import zalmerio.ext.jira.rpc.soap.beans.RemoteIssue;
import zalmerio.ext.jira.rpc.soap.beans.RemoteIssueType;
import zalmerio.ext.jira.rpc.soap.beans.RemotePriority;
import zalmerio.ext.jira.rpc.soap.beans.RemoteProject;
import zalmerio.ext.jira.rpc.soap.beans.RemoteVersion;

/**
 * The JIRA SOAP service client: each call posts a SOAP 1.1 RPC/encoded request (arguments in0,
 * in1...) to the endpoint and reads the return value of the response, following the multiRef
 * references of encoded beans and arrays. A SOAP fault becomes a RemoteException.
 */
public class JirasoapserviceV2SoapBindingStub implements JiraSoapService
{
	public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP_ENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String SERVICE_NS = "http://soap.rpc.jira.atlassian.com";
	public static final String BEANS_NS = "http://beans.soap.rpc.jira.atlassian.com";

	protected URL endpoint;
	/**
	 * In milliseconds, used for both connecting and reading: 60000 allows a minute for each.
	 */
	protected int timeout = 60000;

	public JirasoapserviceV2SoapBindingStub(URL endpoint)
	{
		this.endpoint = endpoint;
	}

	public String login(String username, String password) throws RemoteException
	{
		return (String)call("login", new Object[] { username, password }, String.class);
	}

	public boolean logout(String token) throws RemoteException
	{
		// Only the exact text true counts as success; a nil return reads as null and gives false.
		return "true".equals(call("logout", new Object[] { token }, String.class));
	}

	public RemoteProject[] getProjectsNoSchemes(String token) throws RemoteException
	{
		return (RemoteProject[])call("getProjectsNoSchemes", new Object[] { token }, RemoteProject[].class);
	}

	public RemoteIssueType[] getIssueTypes(String token) throws RemoteException
	{
		return (RemoteIssueType[])call("getIssueTypes", new Object[] { token }, RemoteIssueType[].class);
	}

	public RemoteIssueType[] getIssueTypesForProject(String token, String projectId) throws RemoteException
	{
		return (RemoteIssueType[])call("getIssueTypesForProject", new Object[] { token, projectId }, RemoteIssueType[].class);
	}

	public RemotePriority[] getPriorities(String token) throws RemoteException
	{
		return (RemotePriority[])call("getPriorities", new Object[] { token }, RemotePriority[].class);
	}

	public RemoteComponent[] getComponents(String token, String projectKey) throws RemoteException
	{
		return (RemoteComponent[])call("getComponents", new Object[] { token, projectKey }, RemoteComponent[].class);
	}

	public RemoteVersion[] getVersions(String token, String projectKey) throws RemoteException
	{
		return (RemoteVersion[])call("getVersions", new Object[] { token, projectKey }, RemoteVersion[].class);
	}

	public RemoteIssue createIssue(String token, RemoteIssue issue) throws RemoteException
	{
		return (RemoteIssue)call("createIssue", new Object[] { token, issue }, RemoteIssue.class);
	}

	public RemoteIssue getIssue(String token, String issueKey) throws RemoteException
	{
		return (RemoteIssue)call("getIssue", new Object[] { token, issueKey }, RemoteIssue.class);
	}

	public boolean addBase64EncodedAttachmentsToIssue(String token, String issueKey, String[] fileNames, String[] base64EncodedAttachmentData) throws RemoteException
	{
		return "true".equals(call("addBase64EncodedAttachmentsToIssue", new Object[] { token, issueKey, fileNames, base64EncodedAttachmentData }, String.class));
	}

	/**
	 * Posts the request and converts the return element of the response to the given type
	 */
	protected Object call(String method, Object[] args, Class returnType) throws RemoteException
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV_NS).append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"")
					.append(XSI_NS).append("\" xmlns:soapenc=\"").append(SOAP_ENC_NS).append("\"><soapenv:Body>");
			sb.append("<ns1:").append(method).append(" soapenv:encodingStyle=\"").append(SOAP_ENC_NS).append("\" xmlns:ns1=\"").append(SERVICE_NS)
					.append("\" xmlns:ns2=\"").append(BEANS_NS).append("\">");
			// Arguments are named by position: for login, in0 holds the user name and in1 the
			// password.
			for (int i = 0; i < args.length; i++)
				writeValue(sb, "in" + i, args[i]);
			sb.append("</ns1:").append(method).append("></soapenv:Body></soapenv:Envelope>");

			HttpURLConnection con = (HttpURLConnection)endpoint.openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"\"");
			OutputStream out = con.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();

			int code = con.getResponseCode();
			// getInputStream throws for status 400 and above, and a SOAP 1.1 Fault arrives with
			// 500, so those replies are read from the error stream instead; that stream can be
			// null, hence the check.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				throw new RemoteException("JIRA SOAP service answered " + code + " " + con.getResponseMessage());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			in.close();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A reply containing a DOCTYPE makes parse throw, and that error ends up as a
			// RemoteException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			// With namespaces on, getLocalName drops prefixes, so firstChild finds soapenv:Body by
			// the name Body.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
			Element body = firstChild(doc.getDocumentElement(), "Body");
			Element response = body != null ? firstChild(body, null) : null;
			if (response == null)
				throw new RemoteException("Empty response from the JIRA SOAP service (" + code + ")");
			if ("Fault".equals(localName(response)))
			{
				Element faultString = firstChild(response, "faultstring");
				throw new RemoteException(faultString != null ? faultString.getTextContent() : "SOAP fault");
			}
			HashMap refs = new HashMap();
			// The whole envelope is indexed, not just the response, so an href may point anywhere
			// in the reply.
			collectRefs(doc.getDocumentElement(), refs);
			Element ret = firstChild(response, null);
			if (ret == null)
				return null;
			return readValue(ret, returnType, refs);
		}
		catch (RemoteException e)
		{
			// RemoteExceptions raised above pass through unchanged; any other error, from I/O,
			// parsing or reflection, is wrapped together with the operation name and the endpoint.
			throw e;
		}
		catch (Exception e)
		{
			throw new RemoteException("Failed to call " + method + " of the JIRA SOAP service at " + endpoint, e);
		}
	}

	/**
	 * Appends value as an element named name. A null becomes a nil element, a String an escaped
	 * xsd:string, an array a soapenc:Array of item elements, and anything else a bean typed ns2
	 * plus its simple class name, with one child per getter. Nested values recurse, so an issue
	 * with two components writes a components array of two items, each with id and name.
	 */
	protected void writeValue(StringBuffer sb, String name, Object value) throws Exception
	{
		if (value == null)
		{
			sb.append("<").append(name).append(" xsi:nil=\"true\"/>");
		}
		else if (value instanceof String)
		{
			sb.append("<").append(name).append(" xsi:type=\"xsd:string\">").append(escape((String)value)).append("</").append(name).append(">");
		}
		else if (value.getClass().isArray())
		{
			int len = Array.getLength(value);
			// Only String arrays are typed xsd:string; any other component type is named as a
			// bean, so a two-element RemoteVersion[] is declared ns2:RemoteVersion[2].
			String itemType = value.getClass().getComponentType() == String.class ? "xsd:string" : "ns2:" + value.getClass().getComponentType().getSimpleName();
			sb.append("<").append(name).append(" xsi:type=\"soapenc:Array\" soapenc:arrayType=\"").append(itemType).append("[").append(len).append("]\">");
			for (int i = 0; i < len; i++)
				writeValue(sb, "item", Array.get(value, i));
			sb.append("</").append(name).append(">");
		}
		else
		{
			sb.append("<").append(name).append(" xsi:type=\"ns2:").append(value.getClass().getSimpleName()).append("\">");
			Method[] methods = value.getClass().getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Method m = methods[i];
				// getMethods includes inherited public getters, so a RemoteProject also writes
				// description, id and name; excluding Object's methods drops getClass. The child
				// order is whatever getMethods returns, which Java leaves unspecified.
				if (m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getDeclaringClass() != Object.class)
				{
					// Drops the get prefix and lowers the next letter, so getAffectsVersions gives
					// affectsVersions.
					String field = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
					writeValue(sb, field, m.invoke(value, new Object[0]));
				}
			}
			sb.append("</").append(name).append(">");
		}
	}

	/**
	 * Converts an element, after following any href, to the declared Java type rather than its
	 * xsi:type. Strings take the element text, arrays take one value per child element, and beans
	 * become a new instance filled by matching each child element to a setter by name.
	 */
	protected Object readValue(Element elem, Class type, HashMap refs) throws Exception
	{
		elem = resolve(elem, refs);
		if ("true".equals(elem.getAttributeNS(XSI_NS, "nil")))
			return null;
		if (type == String.class)
			return elem.getTextContent();
		if (type.isArray())
		{
			List items = new ArrayList();
			NodeList childs = elem.getChildNodes();
			for (int i = 0; i < childs.getLength(); i++)
			{
				if (childs.item(i) instanceof Element)
					items.add(readValue((Element)childs.item(i), type.getComponentType(), refs));
			}
			// Creating the array with the declared component type lets the caller's cast, such as
			// to RemoteProject[], succeed where an Object[] would fail.
			Object array = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, items.get(i));
			return array;
		}
		Object bean = type.newInstance();
		NodeList childs = elem.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++)
		{
			if (!(childs.item(i) instanceof Element))
				continue;
			Element field = (Element)childs.item(i);
			String name = localName(field);
			// A child named key looks for setKey; children without a matching setter are skipped,
			// so extra fields in a reply are ignored.
			Method setter = findSetter(type, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			if (setter != null)
				setter.invoke(bean, new Object[] { readValue(field, setter.getParameterTypes()[0], refs) });
		}
		return bean;
	}

	/**
	 * Returns the first public one-argument method of that name whose parameter is a String, an
	 * array or a class in the beans package. Any other parameter type makes the field unreadable,
	 * so readValue leaves it at its default.
	 */
	protected Method findSetter(Class type, String name)
	{
		Method[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == 1)
			{
				Class p = methods[i].getParameterTypes()[0];
				if (p == String.class || p.isArray() || p.getName().startsWith(BEANS_PACKAGE))
					return methods[i];
			}
		}
		return null;
	}

	protected static final String BEANS_PACKAGE = RemoteIssue.class.getPackage().getName();

	/**
	 * Follows one href="#id" hop to the element collectRefs stored under that id; with no href, or
	 * with an id not in the map, the element itself is returned.
	 */
	protected Element resolve(Element elem, HashMap refs)
	{
		String href = elem.getAttribute("href");
		if (href != null && href.startsWith("#"))
		{
			Element target = (Element)refs.get(href.substring(1));
			if (target != null)
				return target;
		}
		return elem;
	}

	/**
	 * Walks the whole tree depth-first, mapping each non-empty id to its element; a later element
	 * with the same id replaces the earlier one.
	 */
	protected void collectRefs(Element elem, HashMap refs)
	{
		String id = elem.getAttribute("id");
		if (id != null && id.length() > 0)
			refs.put(id, elem);
		NodeList childs = elem.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++)
		{
			if (childs.item(i) instanceof Element)
				collectRefs((Element)childs.item(i), refs);
		}
	}

	/**
	 * Gives the first direct element child, or, when a name is given, the first whose local name
	 * matches regardless of namespace. Text and comment nodes are passed over, and null is
	 * returned when nothing matches.
	 */
	protected static Element firstChild(Element elem, String localName)
	{
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && (localName == null || localName.equals(localName((Element)n))))
				return (Element)n;
		}
		return null;
	}

	protected static String localName(Element e)
	{
		// Elements built without namespace support have no local name, so the tag name is used for
		// them.
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}

	/**
	 * Replaces <, > and & and the double quote with entity references, so a<b & c becomes a&lt;b
	 * &amp; c; apostrophes and all other characters pass through.
	 */
	protected static String escape(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
