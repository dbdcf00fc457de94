package com.velledex.utilities.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes secrets and encrypts stored passwords with AES under a key derived from a secret.
 */
public class CryptoHelper
{
	/** AES block size: the length of the IV before each ciphertext. */
	private static final int IV_LENGTH = 16;

	/**
	 * @return the SHA-256 hash of the UTF-8 bytes of the given characters
	 */
	public static byte[] getHash(char[] secret)
	{
		try
		{
			ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(bytes);
			return digest.digest();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a 128-bit AES key made from the hash of the secret
	 */
	public static Key genKey(char[] secret)
	{
		return new SecretKeySpec(Arrays.copyOf(getHash(secret), 16), "AES");
	}

	/**
	 * Encrypts (encrypt true) or decrypts data with AES/CBC/PKCS5Padding. Encryption takes a new
	 * random IV each time and puts it before the ciphertext; decryption reads it from there.
	 */
	public static byte[] cipher(boolean encrypt, Key key, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (encrypt)
			{
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] iv = cipher.getIV();
				byte[] sealed = cipher.doFinal(data);
				byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
				System.arraycopy(sealed, 0, result, iv.length, sealed.length);
				return result;
			}
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
