package zalmerio.eye.jaas.base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Hashes strings with a MessageDigest chosen by algorithm name and returns the result as hex. With
 * no digest set, encode returns its input unchanged.
 */
public class PasswordEncoder extends Configurator
{
	
	public static final String PASSWORD_ENCODER_TAG = "PasswordEncoder";
	
	public static final String ALGORITHM_ATT = "algorithm";

	protected MessageDigest digest;
	
	
	public PasswordEncoder()
	{		
	}
	
	public PasswordEncoder(String alogorithm)
	{
		setAlogrithm(alogorithm);		
	}
	

	/**
	 * @see zalmerio.eye.util.Configurator#getTagName()
	 */
	public String getTagName()
	{
		return PASSWORD_ENCODER_TAG;
	}

	/**
	 * @see zalmerio.eye.util.Configurator#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing or empty algorithm attribute keeps the current digest.
		String alg = elem.getAttribute(ALGORITHM_ATT);
		if(alg != null && alg.length() > 0)
		{
			setAlogrithm(alg);
		}
	}

	/**
	 * @see zalmerio.eye.util.Configurator#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		if(digest != null)
			e.setAttribute(ALGORITHM_ATT, digest.getAlgorithm());
		return e;
	}
	
	public String getAlgorithm()
	{
		return digest == null ? null : digest.getAlgorithm();
	}
	
	/**
	 * Whether str has the form encode returns: the hex of one digest of the current algorithm.
	 */
	public boolean isEncoded(String str)
	{
		return digest != null && str.length() == digest.getDigestLength() * 2 && str.matches("[0-9a-fA-F]+");
	}
	
	public void setAlogrithm(String alogorithm)
	{
		try
		{
			// An unknown algorithm name is rejected with an exception, and the earlier digest, or
			// null, stays in place.
			digest = MessageDigest.getInstance(alogorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("Unknown digest algorithm: " + alogorithm, e);
		}
	}
	
	public synchronized String encode(String str)
	{
		if(digest != null)
		{
			// The single digest instance is reused on every call, one call at a time, so any
			// leftover input is cleared before hashing.
			digest.reset();
			digest.update(str.getBytes());
			byte[] bytes = digest.digest();			
			return ZalmerioUtil.bytesToHex(bytes);
		}
		return str;
	}
}
