package zalmerio.logic.transaction.data;

import zalmerio.logic.status.Status;

/**
 * The Class TransactionStatus.
 */
public class TransactionStatus extends Status 
{

	/** The Constant serialVersionUID. */
	static final long serialVersionUID = -3312310833228286826L;

	/**
	 * Instantiates a new transaction status.
	 */
	public TransactionStatus()
	{
		super();
	}

	/**
	 * Instantiates a new transaction status.
	 * 
	 * @param status the status
	 */
	public TransactionStatus(int status) 
	{
		super(status);
	}

	/**
	 * Equals.
	 * 
	 * @param _status the _status
	 * 
	 * @return true, if successful
	 */
	public boolean equals(TransactionStatus _status) 
	{
		// This overloads rather than overrides Object.equals, so collections and equals(Object)
		// calls still use the inherited method. Only the status codes are compared.
		if (_status == null)
		{
			return false;
		}
		
		if (status == _status.getStatus())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
