/*
 * Stand-in for the SignatureUtil of the websina licence library. This stand-in accepts no
 * licence: every signature it is asked to verify is refused, whatever the text, signature or key.
 */
package com.websina.license;

import java.security.GeneralSecurityException;

public class SignatureUtil
{
	/**
	 * @return false, always: no licence is accepted
	 */
	public static boolean verify(String text, byte[] signature, byte[] publicKey) throws GeneralSecurityException
	{
		return false;
	}
}
