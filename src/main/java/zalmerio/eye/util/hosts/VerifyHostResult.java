/*
 * Collects per-measurement verification outcomes for one host in insertion order. The host counts
 * as verified only when every collected element is verified. Elements are non-static inner
 * instances, so each one has to be created through an existing result, as in result.new
 * VerifyHostResultElement().
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of verifying a host: for each measurement type, whether it could be measured, and
 * why not.
 */
public class VerifyHostResult
{
	protected List elements = new ArrayList();

	public void addVerifyHostResultElement(VerifyHostResultElement element)
	{
		elements.add(element);
	}

	public VerifyHostResultElement[] getVerifyHostResultElements()
	{
		// Returns a new array on every call, so changing it does not alter the collected list.
		return (VerifyHostResultElement[]) elements.toArray(new VerifyHostResultElement[elements.size()]);
	}

	/**
	 * @return true when every measurement of the host was verified
	 */
	public boolean isVerified()
	{
		// With no elements the loop never runs, so an empty result reports the host as verified.
		for (int i = 0; i < elements.size(); i++)
		{
			if (!((VerifyHostResultElement) elements.get(i)).isVerified())
				return false;
		}
		return true;
	}

	/**
	 * The verification of one measurement type.
	 */
	public class VerifyHostResultElement
	{
		protected String measurementType;
		protected String displayName;
		/**
		 * Stays false until setVerified is called, so an element that was never set counts as a
		 * failure.
		 */
		protected boolean verified;
		protected String errorMessage;

		public String getMeasurementType()
		{
			return measurementType;
		}

		public void setMeasurementType(String measurementType)
		{
			this.measurementType = measurementType;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public void setDisplayName(String displayName)
		{
			this.displayName = displayName;
		}

		public boolean isVerified()
		{
			return verified;
		}

		public void setVerified(boolean verified)
		{
			this.verified = verified;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage)
		{
			this.errorMessage = errorMessage;
		}
	}
}
