package com.tormelia.module.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of all bytes given between beginMD5 and endMD5, as lower-case hex.
 */
public class MD5Client
{
	private MessageDigest mDigest;

	public void beginMD5()
	{
		try
		{
			mDigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void updateMD5(byte[] btData)
	{
		mDigest.update(btData);
	}

	public String endMD5()
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : mDigest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
