/*
 * Acts as a linear data builder whose work is done on a remote server. Each query, navigation or
 * lifecycle call becomes a named command sent through an HttpComManager and tagged with the remote
 * log id. setConfiguration reads the RemoteZalmerio element, lets a cloud node override the
 * connection settings, and then calls initProxyBuilder, which creates the shared HttpComManager
 * and the ProxyLinearDataSource. Every reply is an object stream holding an int and then one
 * serialized result. Query calls log failures and return an empty RecordsResult or null;
 * navigation and lifecycle calls log failures and swallow them.
 */
package zalmerio.eye.remote;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class ProxyDataBuilder extends LinearDataBuilder {
	
	
	static Logger log = Logger.getLogger(ProxyDataBuilder.class);
	
	public static final String REMOTE_ZALMERIO_TAG = "RemoteZalmerio";
	public static final String REMOTE_HOST_ATT = "host";
	public static final String REMOTE_PORT_ATT = "port";
	public static final String REMOTE_PROTOCOL_ATT = "protocol";
	public static final String REMOTE_CONTEXT_ATT = "context";
	public static final String REMOTE_LOG_ID_ATT = "remoteLogId";
	public static final String REMOTE_XPLOG_ID_ATT = "remoteZalmeRioId";
	public static final String REMOTE_USERNAME_ATT = "userName";
	public static final String REMOTE_PASSWD_ATT = "passwd";
	public static final String REMOTE_ACCOUNT_ID_ATT = "remoteAccountId";
	
	

	/**
	 * These connection defaults apply only until setConfiguration finds a RemoteZalmerio element.
	 * A matching cloud node overrides them all.
	 */
	protected String host = "localhost";
	protected  String context = "logeye";
	/**
	 * The default port comes from the global Configuration when the instance is created, not when
	 * it is used.
	 */
	protected String port = Configuration.getInstance().getDefaultHttpPort();
	protected String protocol = "http";
	protected String remoteZalmeRioId = "";
	protected String userName = "";
	protected String password = "";
	
	protected String remoteLogId = "";
	protected String remoteAccountId = "";
	
	/**
	 * Both of these stay null until initProxyBuilder runs. Until then getDataSource and
	 * getLinearDataSource return null, and every remote call fails inside its own try block.
	 */
	protected ProxyLinearDataSource myLinearDataSource = null;
	protected HttpComManager comMgr = null;
	/**
	 * This builder is set only through setRemoteBuilder. When it is present and is not itself a
	 * proxy, the record-parsing methods run on it locally instead of going to the server.
	 */
	protected LinearDataBuilder remoteBuilder = null;
	
	/**
	 * Reads the nested RemoteZalmerio element that getConfiguration writes. When that element is
	 * absent the builder is left unconnected.
	 */
	@Override
	public void setConfiguration(Element e) {
		
		super.setConfiguration(e);
		
		Element elem = XMLUtil.getFirstElementByTagName(e, REMOTE_ZALMERIO_TAG);
		if (elem != null){
			setHost(elem.getAttribute(REMOTE_HOST_ATT));
			setPort(elem.getAttribute(REMOTE_PORT_ATT));
			
			// Passes "http" as the fallback protocol for when the attribute is missing.
			setProtocol(XMLUtil.getAttribute(elem, REMOTE_PROTOCOL_ATT, "http"));
			
			String context = elem.getAttribute(REMOTE_CONTEXT_ATT);
			if (context != null) {
				setContext(context);
			}
			
			setRemoteLogId(elem.getAttribute(REMOTE_LOG_ID_ATT));
			
			setRemoteZalmeRioId(elem.getAttribute(REMOTE_XPLOG_ID_ATT));
			
			String userNameAtt =   elem.getAttribute(REMOTE_USERNAME_ATT);
			if (userNameAtt != null) {
				  setUserName(userNameAtt);
			}
			
			// The stored password is hex-encoded ciphertext, the reverse of encryptToHex in
			// getConfiguration. If decryption throws, the error is logged and the previous
			// password is kept.
			String passwdAtt =   elem.getAttribute(REMOTE_PASSWD_ATT);
			if (passwdAtt != null) {
				try {
					passwdAtt = CryptoUtil.decryptFromHex(passwdAtt);
					setPassword(passwdAtt);
				}catch (Exception exc) {
					log.error("Failed to decrypt password - ", exc);
				}
			}
			
			String remoteAccountIdAtt =   elem.getAttribute(REMOTE_ACCOUNT_ID_ATT);
			if (remoteAccountIdAtt != null) {
				remoteAccountId = remoteAccountIdAtt;
			}
			
			// Looks up a cloud node. The account id is tried first and the remote id second. For
			// example, with an empty account id and a remote id "n1", only getNodeById("n1") is
			// called.
			String ri = getRemoteZalmeRioId();
			if (ri != null){
				
				CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
				
				XplgNode node = null;
				
				if (remoteAccountId != null && remoteAccountId.length() != 0) {
					node = cmgr.getNodeById(remoteAccountId);
				}
				
				// This runs only when the account lookup was skipped or found nothing, so a
				// matching account id always takes priority.
				if (node == null && ri != null && ri.length() > 0){
					node = cmgr.getNodeById(ri);
				}
				
				// A found node replaces the host, port, context and protocol read from the XML. It
				// replaces the user name and password only when it has them.
				if (node != null){
					setHost(node.getHost());
					setPort(node.getPort());
					setContext(node.getContext());
					setProtocol(node.getContype());
					
					if (node.getUserName() != null) {
						  setUserName(node.getUserName());
					}
					
					if (node.getPassword() != null) {
						setPassword(node.getPassword());
					}
					
				}
				
			}
			
			// Must run last, because the communication manager copies the host, port, context and
			// protocol as they stand at this point.
			initProxyBuilder();
		}
		
	}
	
	
	
	/**
	 * Creates a new HttpComManager from the current settings and registers the remote log id with
	 * it. That one manager is then shared with the ProxyLinearDataSource, so both send commands
	 * over the same session. Call this again after changing connection settings by hand.
	 */
	public void initProxyBuilder(){
		
		comMgr = new HttpComManager();
    	comMgr.setHost(getHost());
    	comMgr.setPort(getPort());
    	comMgr.setContext(getContext());
    	comMgr.setProtocol(getProtocol());
    	comMgr.initCom(getRemoteLogId());
    	
        myLinearDataSource = new ProxyLinearDataSource(comMgr,getRemoteLogId());
        
	}
	
	
	/**
	 * Writes the settings as a RemoteZalmerio child inside the parent's element, which is the
	 * shape setConfiguration reads back.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		
		Element elem = super.getConfiguration(doc);
		Element e = doc.createElement(REMOTE_ZALMERIO_TAG);
		
		e.setAttribute(REMOTE_HOST_ATT,getHost());
		e.setAttribute(REMOTE_PORT_ATT,getPort());
		e.setAttribute(REMOTE_CONTEXT_ATT,getContext());
		e.setAttribute(REMOTE_LOG_ID_ATT,getRemoteLogId());
		e.setAttribute(REMOTE_XPLOG_ID_ATT,getRemoteZalmeRioId());
		e.setAttribute(REMOTE_PROTOCOL_ATT,getProtocol());
		e.setAttribute(REMOTE_ACCOUNT_ID_ATT,getRemoteAccountId());
		
		if (getUserName() != null) {
			 e.setAttribute(REMOTE_USERNAME_ATT, getUserName());
		}
		
		String passwd = getPassword();
		
		// The password is stored hex-encrypted so that decryptFromHex in setConfiguration can
		// restore it. If encryption throws, the attribute is left out and the error is logged.
		if (passwd != null) {
			try {
				String result = CryptoUtil.encryptToHex(passwd);
				if(result != null) {
					passwd = result;
				}
				e.setAttribute(REMOTE_PASSWD_ATT, passwd);
			}catch (Exception exc) {
				log.error("Failed to encrypt password", exc);
			}
		}
		
		elem.appendChild(e);
		return elem;
		
	}
	
	
	
	/**
	 * These overloads pass data and an optional serializable payload to the shared manager and
	 * always add this builder's remote log id.
	 */
	protected ObjectInputStream getObjStreamForParams(String command, String data) throws Exception{
			return getObjStreamForParams(command,data,null);
	}
	
	protected ObjectInputStream  getObjStreamForParams(String command, String data, Serializable dataObj) throws Exception{
		
		return comMgr.getObjStreamForParams(command, data, dataObj, getRemoteLogId());
	    	
	    
	}
	
	protected boolean executeCommandForParams(String command, String data) throws Exception{
		return executeCommandForParams(command,data,null);
	}
	
	
	protected boolean executeCommandForParams(String command, String data, Serializable dataObj) throws Exception{
		return comMgr.executeCommandForParams(command, data, dataObj, getRemoteLogId());
	    	
	}
	
	
	
	@Override
	public void cancel(){
		
		try {
			
			executeCommandForParams("cancel","");
		}catch (Exception e){
			log.error(e);
		}
		
		
	}
	
	/**
	 * Reads the int first so the stream is positioned at the serialized reference. Any failure,
	 * including a bad cast, is logged and returns null instead of throwing.
	 */
	@Override
	public DataReference getCurrentReference() throws Exception{
		
		try  {
		
		ObjectInputStream objIn = getObjStreamForParams("getCurrentReference","");
		
		// the leading result code is not used
		objIn.readInt();
		DataReference ref = (DataReference) objIn.readObject();
		objIn.close();
		
		return ref;
		
		}catch (Exception e) {
			log.error("Failed to get getCurrentReference",e);
			return null;
		}
		
	}
	
	/**
	 * Unlike getCurrentReference, this one lets stream and cast failures reach the caller.
	 */
	@Override
	public DataReference getDataBuilderReference() throws Exception{
		
		ObjectInputStream objIn = getObjStreamForParams("getDataBuilderReference","");
		objIn.readInt();
		
		
		DataReference ref =  (DataReference) objIn.readObject();
		
		objIn.close();
		
		return ref;
		
	}
	
	
	@Override
	public LinearDataSource getLinearDataSource(){
		return myLinearDataSource;
	}
	
	
	/**
	 * Sends the query object as the payload with null string data. On any failure it returns an
	 * empty RecordsResult instead of null.
	 */
	@Override
	public RecordsResult getLinearRecords(LinearDataQuery query){
		try {
			
			ObjectInputStream objIn = getObjStreamForParams("getLinearRecords",null,query);
			
			objIn.readInt();
			RecordsResult records =  (RecordsResult) objIn.readObject();
			objIn.close();
			return records;
			
		}catch (Exception e){
			log.error("Failed on getLinearRecords",e);
		}
		
		
		return new RecordsResult();
	}
	
	
	
	@Override
	public RecordsResult getRecordsFromData(Object obj){
		
		try {
			
			// Parses locally when a non-proxy remote builder is set. A proxy here would only
			// forward again, so this builder sends the command itself.
			if (getRemoteBuilder() != null && ! (getRemoteBuilder() instanceof ProxyDataBuilder) ){
				return getRemoteBuilder().getRecordsFromData(obj);
			}
			
			// The object is cast to Serializable before sending. A non-serializable argument
			// throws here and ends in the empty-result fallback.
			ObjectInputStream objIn = getObjStreamForParams("getRecordsFromData",null,(Serializable) obj);
			
			objIn.readInt();
			RecordsResult records =  (RecordsResult) objIn.readObject();
			objIn.close();
			return records;
			
		} catch (Exception e) {
			log.error("Failed on getRecordsFromData",e);
		}
		
		return new RecordsResult();	
	}
	
	
	
	
	 
	@Override
	public RecordsResult getRecordsFromStringData(String str){
		
			try {
				
				if (getRemoteBuilder() != null && ! (getRemoteBuilder() instanceof ProxyDataBuilder) ){
					return getRemoteBuilder().getRecordsFromStringData(str);
				}
				
				ObjectInputStream objIn = getObjStreamForParams("getRecordsFromStringData",null,str);
				
				objIn.readInt();
				RecordsResult records =  (RecordsResult) objIn.readObject();
				objIn.close();
				return records;
				
			} catch (Exception e) {
				log.error("Failed on getRecordsFromStringData",e);
			}
			
			return new RecordsResult();	
		  
		
	}
	
	
	
	 
	/**
	 * Uses its own command name, so the server can tell this two-argument form apart from the
	 * string-only one.
	 */
	@Override
	public RecordsResult getRecordsFromStringData(String str,DataReference ref){
		
			try {
				
				// A MultiLogBrowingDataReference always sends the call to the server, even when a
				// local builder is available.
				if (getRemoteBuilder() != null && ! (getRemoteBuilder() instanceof ProxyDataBuilder)
						 && ! (ref instanceof MultiLogBrowingDataReference) 
						){
					return getRemoteBuilder().getRecordsFromStringData(str,ref);
				}
				
				
				// The payload order, string first and then reference, is what the command expects.
				// Swapping the two items changes the request.
				ArrayList list = new ArrayList();
				list.add(str);
				list.add(ref);
				
				ObjectInputStream objIn = getObjStreamForParams("getRecordsFromStringDataWithRef",null,list);
				
				objIn.readInt();
				RecordsResult records =  (RecordsResult) objIn.readObject();
				objIn.close();
				return records;
				
			} catch (Exception e) {
				log.error("Failed on getRecordsFromStringData",e);
			}
			
			return new RecordsResult();	
		  
		
	}
	
	
	/**
	 * Navigation failures are only logged, so callers see no exception even though the signature
	 * declares one.
	 */
	@Override
	public void goTo(DataReference ref) throws Exception {
		
		try {
			
			executeCommandForParams("goTo",null,ref);
		}catch (Exception e){
			log.error(e);
		}
		
		
		
	}
	
	@Override
	public void goToDataBuilderReference(DataReference ref) throws Exception {
		
		try {
			
			executeCommandForParams("goToDataBuilderReference",null,ref);
		}catch (Exception e){
			log.error(e);
		}
		
		
		
	}
	
	
	@Override
	public void reset() throws Exception {
		
		try {
			executeCommandForParams("reset","");
		}catch (Exception e){
			log.error(e);
		}
		
		
	}
	
	
	@Override
	public DataSource getDataSource(){ 
		
		return myLinearDataSource;
	} 
	
	
	/**
	 * The remote side is told to dispose before the session is unregistered. If the dispose
	 * command throws, the unregister step is skipped.
	 */
	@Override
	public void dispose(){
		try {
			
			executeCommandForParams("dispose","");
			comMgr.unregistreSession(getRemoteLogId());
			
		}catch (Exception e) {
			log.error("Failed to dispose Proxy Data Builder",e);
		}
		
		
	}
	
	
	
	 public HttpComManager getComMgr() {
		
		return comMgr;
	}
	
	
	 /**
	  * Replacing the manager here affects only this builder. The data source built in
	  * initProxyBuilder keeps the manager it was given.
	  */
	 public void setComMgr (HttpComManager comMgr){
		 this.comMgr = comMgr;
	 }
	
	
	
	public static void main(String[] args) throws Exception {
	 
	}



	public String getHost() {
		return host;
	}



	public void setHost(String host) {
		this.host = host;
	}



	public String getPort() {
		return port;
	}



	public void setPort(String port) {
		this.port = port;
	}



	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}



	public String getRemoteLogId() {
		return remoteLogId;
	}



	public String getRemoteZalmeRioId() {
		return remoteZalmeRioId;
	}



	public void setRemoteZalmeRioId(String remoteZalmeRioId) {
		this.remoteZalmeRioId = remoteZalmeRioId;
	}



	public String getContext() {
		return context;
	}



	public void setContext(String context) {
		this.context = context;
	}



	public LinearDataBuilder getRemoteBuilder() {
		return remoteBuilder;
	}



	public void setRemoteBuilder(LinearDataBuilder remoteBuilder) {
		this.remoteBuilder = remoteBuilder;
	}



	public String getProtocol() {
		return protocol;
	}



	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}



	public String getPassword() {
		return password;
	}



	public void setPassword(String password) {
		this.password = password;
	}



	public String getUserName() {
		return userName;
	}



	public void setUserName(String userName) {
		this.userName = userName;
	}



	public String getRemoteAccountId() {
		return remoteAccountId;
	}



	public void setRemoteAccountId(String remoteAccountId) {
		this.remoteAccountId = remoteAccountId;
	}
	
	
	
	

}
