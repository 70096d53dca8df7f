/*
 * Singleton that creates AES-128 keys with random IVs and runs AES/CBC/PKCS5Padding encryption and
 * decryption. newKeySpec draws a fresh key from a KeyGenerator and 16 random IV bytes from the
 * shared SecureRandom. encrypt and decrypt both go through crypt, which returns null on any
 * failure instead of throwing, so callers must check for null.
 */
package cn.alletia.nga.shell.http.crypto;

import android.annotation.SuppressLint;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{

	public static class KeySpec
	{
		private byte[] key;
		private byte[] iv;

		private KeySpec(byte[] key, byte[] iv)
		{
			super();
			this.key = key;
			this.iv = iv;
		}

		public byte[] getKey()
		{
			return key;
		}

		public byte[] getIv()
		{
			return iv;
		}

		@Override
		public String toString()
		{
			return "{key:" + Arrays.toString(key) + ",iv:" + Arrays.toString(iv) + "}";
		}
	}

	/**
	 * crypt derives its required key length from this: 128 / 8 = 16 bytes.
	 */
	private static final int KEY_SIZE_BITS = 128;// 默认AES128, 256需要jre policy支持
	private static final int IV_SIZE = 16;

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final String ALGORITHM = "AES";
	/**
	 * Built eagerly when the class loads; a missing AES provider surfaces then as an
	 * IllegalStateException.
	 */
	private static AesCipher INSTANCE = new AesCipher();
	private KeyGenerator keyGenerator;
	private SecureRandom random;

	@SuppressLint("TrulyRandom")
	private AesCipher()
	{
		try
		{
			random = new SecureRandom();
			// generator
			keyGenerator = KeyGenerator.getInstance(ALGORITHM);
			keyGenerator.init(KEY_SIZE_BITS, random);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}

	}

	public static AesCipher getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Synchronized because every caller shares the KeyGenerator and SecureRandom.
	 */
	public synchronized KeySpec newKeySpec()
	{
		byte[] iv = new byte[IV_SIZE];// iv
		random.nextBytes(iv);
		byte[] key = keyGenerator.generateKey().getEncoded();
		return new KeySpec(key, iv);
	}

	public byte[] encrypt(byte[] data, byte[] key)
	{
		return encrypt(data, key, null);
	}

	public byte[] encrypt(byte[] data, byte[] key, byte[] iv)
	{
		return crypt(data, key, iv, Cipher.ENCRYPT_MODE);
	}

	public byte[] decrypt(byte[] data, byte[] key)
	{
		return decrypt(data, key, null);
	}

	public byte[] decrypt(byte[] data, byte[] key, byte[] iv)
	{
		return crypt(data, key, iv, Cipher.DECRYPT_MODE);
	}

	/**
	 * Returns null for an unknown mode or a key that is not exactly 16 bytes long. A null IV, or
	 * one of any length other than 16, falls back to the fixed IV below. Cipher errors such as bad
	 * padding are printed and also yield null.
	 */
	private byte[] crypt(byte[] data, byte[] key, byte[] iv, int mode)
	{
		if (mode != Cipher.DECRYPT_MODE && mode != Cipher.ENCRYPT_MODE)
			return null;
		if (key == null || key.length != KEY_SIZE_BITS / Byte.SIZE)
		{
			return null;
		}
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			if (iv != null && iv.length == IV_SIZE)
			{
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				cipher.init(mode, skeySpec, ivSpec);
			}
			else
			{
				// 未指定向量时使用全零向量，加密与解密一致
				cipher.init(mode, skeySpec, new IvParameterSpec(new byte[IV_SIZE]));
			}

			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
