/*
 * Carries the result of one verifier execution to listeners, with the verifier as the event
 * source. The placeholder properties are not built here: they stay null until setEventProperties
 * is called. clone gives each copy its own Properties, so a listener can add placeholders without
 * touching another listener's copy. getPropertiesDir derives the sent-properties folder from the
 * verifier id.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.EventObject;
import java.util.Properties;

/**
 * Fired by a Verifier (the source) with the result of one execution. The event properties are the
 * placeholder values ([VERIFIER_ID], [VERIFIER_STATUS], ...) handed to the tasks the listeners run.
 */
public class VerifierEvent extends EventObject implements Cloneable
{
	private static final long serialVersionUID = -6233446911720434213L;

	protected VerifierResult verifierResult;
	/**
	 * Null until set; clone copies it only when it is present.
	 */
	protected Properties eventProperties;

	public VerifierEvent(Verifier verifier, VerifierResult result)
	{
		super(verifier);
		this.verifierResult = result;
	}

	public Verifier getVerifier()
	{
		return (Verifier)getSource();
	}

	public VerifierResult getVerifierResult()
	{
		return verifierResult;
	}

	public Properties getEventProperties()
	{
		return eventProperties;
	}

	public void setEventProperties(Properties eventProperties)
	{
		this.eventProperties = eventProperties;
	}

	/**
	 * The folder where the verifier saved the properties of the alerts it sent
	 * (VERIFIERS_TEMP_DIR/&lt;id&gt;/props, see Verifier.writeProperties); null without a verifier.
	 */
	public File getPropertiesDir()
	{
		Verifier ver = getVerifier();
		// Concatenating a null id would give a path ending in "null", so a missing verifier or id
		// returns null instead.
		if (ver == null || ver.getId() == null)
			return null;
		return new File(VerifierManager.VERIFIERS_TEMP_DIR + ver.getId(), VerifierManager.VERIFIER_SENT_PROPS_DIR);
	}

	/**
	 * A shallow copy with its own properties object
	 */
	public Object clone()
	{
		try
		{
			// Object.clone copies fields shallowly, so the source verifier and the VerifierResult
			// stay shared with the original.
			VerifierEvent evt = (VerifierEvent)super.clone();
			if (eventProperties != null)
				evt.eventProperties = (Properties)eventProperties.clone();
			return evt;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen here because the class implements Cloneable; if it did, callers would
			// get null.
			return null;
		}
	}
}
