/*
 * genKey hashes the secret with getHash and keeps the first 16 of the 32 digest bytes as an AES
 * key, which cipher then uses to encrypt or decrypt in one call. The same secret always yields the
 * same key, so encrypted data can later be decrypted from the secret alone. Checked crypto
 * failures become IllegalStateException.
 */
package com.velledex.utilities.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes secrets and encrypts stored passwords with AES under a key derived from a secret.
 */
public class CryptoHelper
{
	/**
	 * @return the SHA-256 hash of the UTF-8 bytes of the given characters
	 */
	public static byte[] getHash(char[] secret)
	{
		try
		{
			// Encoding through a CharBuffer turns the char array into bytes without building a
			// String.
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
	 * Encrypts (encrypt true) or decrypts data with AES/ECB/PKCS5Padding.
	 */
	public static byte[] cipher(boolean encrypt, Key key, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
			// doFinal adds padding on encrypt and checks it on decrypt. A wrong key or corrupted
			// data usually fails that check and surfaces as IllegalStateException.
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
