package com.tormelia.module.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what is sent to the push server with the AES key that the server shares.
 */
public class SecurityClient
{
	private static final byte[] KEY = "tormeliaOmokPang".getBytes();

	/** AES of the UTF-8 text, as Base64. */
	public static String encrypt(String strPlain)
		throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.encodeToString(cipher.doFinal(strPlain.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
