package zalmerio.eye.verifiers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The result of a <code>Verifier</code>'s verification process.
 */
public class VerifierResult implements Cloneable{
	
	public static final String VERIFIER_RESULT_TAG="VerifierResult";
	public static final String STATUS_ATT="status";
	public static final String RESULTS_TAG="Results";
	public static final String MESSAGE_ATT="message";
	public static final String UPDATE_TIME_ATT="updateTime";
	
	/** a result which was not initialized. */
	public static final int EMPTY=-1;
	/** a result which describes succeeded verification */
	public static final int SUCCESS=0;
	/** a result which describes failed verification */
	public static final int FAILURE=1;
	/** a result which describes that verification was not executed or result not relevant */
	public static final int NA=2;	
	/** a result which describes that a problem occured during the verification process. */
	public static final int ERROR=3;	
	
	/**
	 * One of EMPTY, SUCCESS, FAILURE, NA or ERROR, though setters do not check the value.
	 */
	protected int status; 
	protected Verifier source;
	protected List childs;
	protected String statusMessage;
	protected long updateTime=0;
	
	protected boolean external;
	
	
	/**
	 * A new result starts EMPTY with an empty message and an update time of 0.
	 */
	public VerifierResult(){
		super();
		childs=new ArrayList();
		statusMessage="";
		status=EMPTY;
	}
	
	/**
	 * Constructs a new <code>VerifierResult</code> with a given status and source verifier.
	 * @param status the status of the result 
	 * @param source the verifier which executed the verification
	 */
	public VerifierResult(int status,Verifier source){
		this();
		setStatus(status);
		setSource(source);
		
	}
	
	/**
	 *  initializes this object with the configuration data stored in the given element.
	 * @param elem the element which stores the configuration data of this object.
	 */
	public void setConfiguration(Element elem){
		// setStatus stamps the current time, so the stored update time must be applied after it;
		// reversing the order would leave the load time instead of the saved one.
		setStatus(XMLUtil.getAttribute(elem,STATUS_ATT,EMPTY));
				
		// A missing message attribute leaves the message null rather than the empty string the
		// constructor sets, matching getConfiguration, which omits the attribute when the message
		// is null.
		setStatusMessage(XMLUtil.getAttribute(elem,MESSAGE_ATT,null));
		
		// A missing attribute gives 0, the same value a freshly constructed result has.
		setUpdateTime(XMLUtil.getAttribute(elem,UPDATE_TIME_ATT,(long)0));
		
		// retrieve childs
		Element resultsElem=XMLUtil.getFirstElementByTagName(elem,RESULTS_TAG);
		if(resultsElem==null) return;
		List list=XMLUtil.getChildsElementsByTagName(resultsElem,VERIFIER_RESULT_TAG);
		if(list==null) return;
		for(int i=0;i<list.size();i++){
			Element e=(Element)list.get(i);
			// The source verifier is not stored in XML, so loaded children have no source until
			// one is set.
			VerifierResult r=new VerifierResult();
			r.setConfiguration(e);
			// Children are appended to the existing list, so loading twice into the same object
			// duplicates them.
			addChild(r);
		}
	}
	
	/**
	 * returns an element which contains the XML representation of the configuration data in this object.
	 * @param doc the XML Document associated with this element
	 * @return an element which contains the XML representation of the configuration data in this object.
	 */
	public Element getConfiguration(Document doc){
		Element elem=doc.createElement(VERIFIER_RESULT_TAG);
		elem.setAttribute(STATUS_ATT,String.valueOf(status));
		if(statusMessage!=null){
			elem.setAttribute(MESSAGE_ATT,statusMessage);
		}
		elem.setAttribute(UPDATE_TIME_ATT,String.valueOf(updateTime));
		
		// add childs results
		if(childs==null||childs.isEmpty()){
			return elem;
		}
		
		Element resultsElem=doc.createElement(RESULTS_TAG);
		for(int i=0;i<childs.size();i++){
			VerifierResult r=(VerifierResult)childs.get(i);
			Element e=r.getConfiguration(doc);
			if(e!=null){
				resultsElem.appendChild(e);
			}
		}
		
		elem.appendChild(resultsElem);
		return elem;
	}
	
	/**
	 * @return true if result was not initialized.
	 */
	public boolean isEmpty(){
		if(status==EMPTY) return true;
		else return false;
	}
	
	/**
	 * @return the result code of this result
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * @return the verifier which created this result
	 */
	public Verifier getSource(){
		return source;
	}
	
	/**
	 * Sets the result status.
	 * @param stat the result status
	 */
	public void setStatus(int stat){
		status=stat;
		// Every status change refreshes the update time, even when the status is unchanged.
		// Changing only the message does not.
		setUpdateTime(System.currentTimeMillis());
	}
	
	/**
	 * Sets the result status and message.
	 * @param stat the result status
	 * @param message a message describing the status
	 */
	public void setStatus(int stat, String message){
		setStatus(stat);
		setStatusMessage(message);
	}
	
	/**
	 * Sets the result to be successful or failed.
	 * @param  isSuccess if true -> success code, else failure
	 */
	public void setSuccess(boolean isSuccess){
		setStatus(isSuccess?SUCCESS:FAILURE);
	}
	
	/**
	 * @return true if status == SUCCESS.
	 */
	public boolean isSuccess(){
		if(status==SUCCESS) return true;
		else return false;
	}
	/**
	 * @return true if status == FAILURE.
	 */
	public boolean isFailure(){
		if(status==FAILURE) return true;
		else return false;
	}
	/**
	 * @return true if status == NA.
	 */
	public boolean isNA(){
		if(status==NA) return true;
		else return false;
	}
	/**
	 * Set the status to be error.
	 *
	 */
	public void setError(){
		setStatus(ERROR);
	}
	
	/**
	 * @return true if status == ERROR.
	 */
	public boolean isError(){
		if(status==ERROR) return true;
		else return false;
	}
	
	/**
	 * Sets the verifier that performed the verification that created this result.
	 * @param object the verifier that performed the verification that created this result
	 */
	public void setSource(Verifier object){
		source=object;
	}
	
	
	/**
	 * Adds an VerifierResult as a child of this result.
	 * @param verifier the added result
	 */
	public void addChild(VerifierResult verifier){
		childs.add(verifier);
	}
	
	/**
	 * Add a collection of childs as childs of this result.
	 * @param col collection of VerifierResult elements
	 */
	public void addChilds(Collection col){
		childs.addAll(col);
	}
	
	/**
	 * 
	 * @return the number of childs of this result
	 */
	public int getChildsCount(){
		return childs.size();
	}
	
	/**
	 * Gets the child in the given index 
	 * @param index the index of the requested child
	 * @return the VerifierResult object in the given index
	 */
	public VerifierResult getChildAt(int index){
		return (VerifierResult)childs.get(index);
	}
	
	/**
	 * Returns the live list, so changes through it alter this result's children.
	 */
	public List getChildsList(){
		return childs;
	}
	
	/**
	 * @return A message which describes the status of this result
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Sets a message which describes the status of this result
	 * @param string a message which describes the status of this result
	 */
	public void setStatusMessage(String string) {
		statusMessage = string;
	}

	/**
	 * @return The last time this object was updated
	 */
	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * Sets the time stamp of the last time this object has been updated
	 * @param l new time stamp
	 */
	public void setUpdateTime(long l) {
		updateTime = l;
	}

	/**
	 * Gets the child result which is associated with the given verifier id.
	 * @param id the id of the verifier
	 * @param includeThis if true, the search includes this node
	 * @return the VerifierResult having the given id ,or null if the result is not exists
	 */
	public VerifierResult getChildById(String id,boolean includeThis) {
		// Search is depth-first and pre-order and returns the first match. Children are always
		// searched with includeThis true, so every result in the subtree needs a source.
		if(includeThis&&getSource().getId().equals(id)) return this;
		VerifierResult result=null;
		for(int i=0;i<getChildsCount();i++){
			result=getChildAt(i).getChildById(id,true);
			if(result!=null) break;
		}
		return result;
	}
	
	/**
	 * Creates a shallow clone of this object.
	 * <ul>
	 * <li> The clone shares the child list and the source with this object.
	 * </ul>
	 * 
	 * @return a clone of this object, or null if cloning failed.
	 */
	@Override
	public Object clone(){
		VerifierResult result=null;
		try{
			// Shallow copy: adding a child to the clone also adds it to this object, because both
			// share one list.
			result=(VerifierResult)super.clone();
		}
		catch(Exception e){
		}
		return result;

	}
	
	/**
	 * @return a <code>String</code> description of the VerifierResult.
	 */
	public String getResultDescription(){
		String resultStr=null;
		
		// EMPTY, NA and any unknown code all read as "NA".
		switch (status){
		case SUCCESS:
			resultStr="Succeeded";
			break;
		case FAILURE:
			resultStr="Failed";
			break;
		case ERROR:
			resultStr="Error";
			break;
		default:
			resultStr="NA";
		}
		return resultStr;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}


}
