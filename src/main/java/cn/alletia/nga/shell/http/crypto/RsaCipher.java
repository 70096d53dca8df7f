/*
 * Encrypts bytes in a single RSA operation with PKCS#1 v1.5 padding, using a public key given as
 * X.509 DER bytes. Because doFinal runs once, input must fit one block: for example, at most 245
 * bytes with a 2048-bit key.
 */
package cn.alletia.nga.shell.http.crypto;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher
{

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * 用X.509编码的公钥加密
	 */
	public static byte[] encrypt(byte[] data, byte[] publicKey) throws Exception
	{
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(keySpec));
		return cipher.doFinal(data);
	}
}
