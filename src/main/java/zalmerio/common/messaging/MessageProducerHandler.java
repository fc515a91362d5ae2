/*
 * Client-side counterpart of a consumer: subclasses build the outgoing request and take the reply.
 * The reply's error text and cause can be copied in, so callers can test hasError or obtain an
 * Exception.
 */
package zalmerio.common.messaging;

public abstract class MessageProducerHandler {
	
	protected String error;
	protected Throwable cause;
	
	protected abstract ZalmeRioMessage getRequest();
	
	protected abstract void responseArrived(ZalmeRioMessage response);
	
	public ZalmeRioMessage getMessageRequest(){	
		return getRequest();
	}
	
	public void responseMessageArrived(ZalmeRioMessage response){	
		responseArrived(response);
	}	
	
	protected String checkError(ZalmeRioMessage response){
		String error = response.getError();
		if (error == null)
			return null;
		return error;
	}
	
	protected void updateError(ZalmeRioMessage response){
		this.error = response.getError();
		this.cause = response.getCause();
	}
	
	public String getError(){ return this.error; }
	
	public boolean hasError() { 
		if (this.error != null)
			return true;
		return false;
	}
	
	public Throwable getCause(){ return this.cause; }
	
	/**
	 * Returns null when no error is recorded, and attaches the cause only if there is one.
	 */
	public Exception createException(){
		if (hasError()){
			Throwable cause = getCause();
			if (cause != null)
				return new Exception(getError(), cause);
			return new Exception(getError());
		}
		return null;
	}

}
