/*
 * Stand-in for the ByteHex helper of the websina library: hex text to bytes and back.
 */
package com.websina.util;

public class ByteHex
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @param hex an even number of hex digits
	 * @return the bytes the digits stand for
	 */
	public static byte[] convert(String hex)
	{
		String s = hex.trim();
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits");
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++)
		{
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}

	/**
	 * @return the bytes as upper case hex digits
	 */
	public static String convert(byte[] bytes)
	{
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			result[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
			result[2 * i + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(result);
	}
}
