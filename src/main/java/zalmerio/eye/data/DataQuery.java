package zalmerio.eye.data;

import java.io.Serializable;

/**
 * <p>Data Query object</p>
 * contains all data request details
 * 
 *
 */
public class DataQuery implements Cloneable, Serializable {
	private static final long serialVersionUID = -6649484019431301023L;
	/**
	 * Operation states. setOperationStatus accepts any int, and each isX check matches only its
	 * own exact value.
	 */
	public static final  int NO_OPERATION = 0;
	public static final int STARTED_OPERATION = 1;
	public static final int FINISHED_OPERATION = 2;
	public static final int CANCELED_OPERATION = 3;
	
	
	/** query type */
	protected int type;
	/** query filter */
	protected RecordFilter filter;
	/** query source , source can be any type */
	protected Object source;
	/** if to add to the result the original data */
	protected boolean addOriginaldata = false;
	/** current operation status */
	protected int operationStatus = NO_OPERATION;
	
	/**
	 * constructor 
	 * @param type data query type
	 */
	public DataQuery(int type) {
		setType(type);
	}
	
	/**
	 * constructor 
	 * @param type data query type
	 * @param filter data query filter
	 * @param source data query source
	 */
	public DataQuery(int type , RecordFilter filter , Object source) {
		setType(type);
		setFilter(filter);
		setSource(source);
	}
	
	/**
	 * @param type data query type
	 */
	public void setType(int type){
		this.type = type;
	}
	
	/**
	 * @return data query type
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * @param filter data query filter
	 */
	public void setFilter(RecordFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * @return data query filter
	 */
	public RecordFilter getFilter() {
		return filter;
	}
	
	/**
	 * @return if the data query is using filter
	 */
	public boolean isUsingFilter(){
		if (filter != null)
			return true;
		return false;
	}
	
	/**
	 * @param source data query source
	 */
	public void setSource(Object source) {
		this.source = source;
	}
	
	/**
	 * @return data query source
	 */
	public Object getSource() {
		return source;
	}
	
	/**
	 * The copy is shallow, so it shares filter and source with the original. Only the operation
	 * status is reset, so the copy starts with no operation.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DataQuery result = (DataQuery)super.clone();		
		result.operationStatus = NO_OPERATION;
		return result;
	}
	
	/**
	 * @return the query param string 
	 */
	@Override
	public String toString(){
		// Produces comma-separated name=value pairs, e.g. "source=s1,type=2,filter=" when the
		// filter is null.
		StringBuffer buffer = new StringBuffer();
		appendParametersString(buffer);
		return buffer.toString();
	}
	
	/**
	 * appent to the passed <code> buffer</code> StringBuffer 
	 * a parameter for the the Query string
	 * @param buffer
	 */
	protected void appendParametersString(StringBuffer buffer){
		appendParameter(buffer, "source", getSource());
		appendParameter(buffer, "type", String.valueOf(getType()));
		appendParameter(buffer, "filter", getFilter());		
	}
	
	/**
	 * appent to the passed <code> buffer</code> StringBuffer 
	 * a parameter for the the Query string
	 * @param buffer
	 * @param obj the parameter to append
	 */
	protected void appendParameter(StringBuffer buffer, String paramName,Object obj){
		// A null parameter is written with an empty value, so the name still appears.
		appendParameter(buffer, paramName,obj==null?"":obj.toString()	);
	}
	
	/**
	 * appent to the passed <code> buffer</code> StringBuffer 
	 * a parameter for the the Query string
	 * @param buffer
	 * @param param the parameter to append
	 */
	protected void appendParameter(StringBuffer buffer,String paramName, String param){
		// A comma is added only before the second and later pairs. The buffer is never empty after
		// the first pair because the name is always written.
		if (buffer.length() > 0 ){
			buffer.append(",");
		}
		buffer.append(paramName).append("=").append(param);
	}

	/**
	 * @return if to add to the data result the original data
	 */
	public boolean isAddingOriginalDataToResult() {
		return addOriginaldata;
	}

	/**
	 * @param addOriginaldata whether to add to the data result the original data
	 */
	public void setAddOriginalDataToResult(boolean addOriginaldata) {
		this.addOriginaldata = addOriginaldata;
	}

	/**
	 * @return current operation status
	 */
	public int getOperationStatus() {
		return operationStatus;
	}

	/**
	 * @param operationStatus  the operation status to set
	 */
	public void setOperationStatus(int operationStatus) {
		this.operationStatus = operationStatus;
	}
	
	/**
	 * @return if the operation status is started
	 */
	public boolean isStarted(){
		if (operationStatus == STARTED_OPERATION )
			return true;
		return false;
	}

	
	/**
	 * @return if the operation status is finished
	 */
	public boolean isFinished(){
		if (operationStatus == FINISHED_OPERATION )
			return true;
		return false;
	}
	
	/**
	 * @return if the operation status is canceled
	 */
	public boolean isCanceled(){
		if (operationStatus == CANCELED_OPERATION )
			return true;
		return false;
	}
	
	/**
	 * @return if no operation is started
	 */
	public boolean isNoOperation(){
		if (operationStatus == NO_OPERATION )
			return true;
		return false;
	}

	/**
	 * reset the operation status to NO_OPERATION
	 */
	public void resetStatus() {
		operationStatus = NO_OPERATION;		
	}
}
