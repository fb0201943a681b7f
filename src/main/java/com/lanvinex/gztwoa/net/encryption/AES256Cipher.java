/*
 * Turns Base64 text into bytes, decrypts them with AES in CBC mode using a key built from a
 * string, and decodes the plaintext as UTF-8.
 */
package com.lanvinex.gztwoa.net.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

	/**
	 * Sixteen bytes, one AES block, which is the IV length CBC needs.
	 */
	private static final byte[] IV = new byte[16];

	/**
	 * Decrypts Base64 text with AES/CBC/PKCS5Padding, a zero IV and the key's UTF-8 bytes (32 bytes
	 * for AES-256, such as an MD5 hex string).
	 */
	public static String AES_Decode(String text, String key) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key's byte length picks the AES variant (16, 24 or 32 bytes); any other length makes
		// init throw InvalidKeyException.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV));
		// Base64.DEFAULT accepts line breaks in the text. A wrong key or damaged data usually
		// shows up as BadPaddingException from doFinal.
		return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
	}
}
