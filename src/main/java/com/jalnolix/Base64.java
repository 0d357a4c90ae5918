package com.jalnolix;

public class Base64
{
	/**
	 * MIME Base64: lines of 76 characters broken by CR LF.
	 */
	public static String encode(byte[] data)
	{
		// The result carries no line break after its last line.
		return java.util.Base64.getMimeEncoder().encodeToString(data);
	}
}
