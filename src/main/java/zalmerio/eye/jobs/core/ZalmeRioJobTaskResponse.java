/*
 * Result of a job task: a result code, SUCCESS 1 or FAIL 2, and an optional message. toString
 * renders these as "resultType=..., message=...".
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobTaskResponse {

	public static final int SUCCESS = 1;
	public static final int FAIL = 2;

	
	/**
	 * -1 is the unset default left by the no-argument constructor, and getResultTypeString prints
	 * it as "-1".
	 */
	protected int resultType = -1;
	protected String message = null;
	
	public ZalmeRioJobTaskResponse() {
		
	}

	public ZalmeRioJobTaskResponse(int resultType) {
		super();
		this.resultType = resultType;
	}

	public ZalmeRioJobTaskResponse(int resultType, String message) {
		super();
		this.resultType = resultType;
		this.message = message;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getResultTypeString() {
		switch (resultType) {
			case SUCCESS:
				return "Success";
			case FAIL:
				return "Fail";
		}
		
		return String.valueOf(resultType);
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("resultType=");
		buffer.append(getResultTypeString());
		buffer.append(", message=");
		// A null message prints as empty, so a failure without a message gives "resultType=Fail,
		// message=".
		buffer.append(message == null ? "" : message);
		return buffer.toString();
	}
}
