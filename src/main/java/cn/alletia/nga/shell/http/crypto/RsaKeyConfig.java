/*
 * Holds an RSA public key and its version, parsed from a string of the form version|Base64 key,
 * and uses the key to encrypt bytes into Base64 text. The singleton is created on the first
 * getInstance call and parses whatever keyInfo holds at that moment. setKeyInfo therefore changes
 * the default only if it is called before then, and loadKey can replace the key later.
 */
package cn.alletia.nga.shell.http.crypto;

import android.text.TextUtils;

import cn.alletia.nga.shell.log.ShellLogger;

/**
 * RSA密钥及其相关配置的本地缓存
 * 
 */
public class RsaKeyConfig
{

	private static final String DEFAULT_KEY_INFO = "0|MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0Qa8oOn9Vc9phKwngIaY/E2pjKP5OcKr+2YgRxSTIuh/yVrLf+zeL7nXZT3kUpLZRKWuXWWaU2DcFEHWqkCaJzXGgrGIoaaDqES5NwLtLdo20jJKJxdpoezpFjSRB2AnSQwRZf3m0TlYc/rxhOy3JXsHXdI6ujdESl1Zjjncz/wIDAQAB";

	// 静态内部类持有单例，首次访问时创建
	private static class InstanceHolder
	{
		private static final RsaKeyConfig INSTANCE = new RsaKeyConfig();
	}

	public static RsaKeyConfig getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	// rsa
	public int keyVersion = -1;
	public byte[] publicKey;

	private boolean initialized = false;
	private static String keyInfo = DEFAULT_KEY_INFO;

	public static void setKeyInfo(String key)
	{
		keyInfo = key;
	}

	private RsaKeyConfig()
	{

		this.loadDefaultKey();
	}

	/**
	 * @return 是否加载成功
	 */
	public boolean loadKey(String rsaPublicKey)
	{
		return this.parseKeyInfo(rsaPublicKey);
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public int getKeyVersion()
	{
		return keyVersion;
	}

	public byte[] encrypt(byte[] source) throws Exception
	{
		return RsaCipher.encrypt(source, this.publicKey);
	}

	public String encryptToBase64(byte[] source) throws Exception
	{
		return Base64Util.encode(this.encrypt(source));
	}

	/**
	 * Encodes the string as UTF-8 before encryption; encrypt itself takes raw bytes.
	 */
	public String encryptString(String source) throws Exception
	{
		byte[] data = source.getBytes("utf-8");
		return Base64Util.encode(this.encrypt(data));
	}

	private void loadDefaultKey()
	{
		this.parseKeyInfo(keyInfo);
	}

	/**
	 * Splits on the literal bar character; for example, "3|<base64>" sets the version to 3 and the
	 * key to the decoded bytes. A non-numeric version, a missing second part or bad Base64 is
	 * logged and returns false. When the version parses but the key part fails, keyVersion is
	 * already updated while publicKey keeps its old value.
	 */
	private boolean parseKeyInfo(String keyInfo)
	{
		boolean ret = false;
		if (TextUtils.isEmpty(keyInfo))
		{
			return false;
		}
		try
		{
			String[] s = keyInfo.split("\\|");
			this.keyVersion = Integer.parseInt(s[0]);
			this.publicKey = Base64Util.decode(s[1]);
			ret = true;
		}
		catch (Exception e)
		{
			ShellLogger.error("解析公钥失败，keyInfo:" + keyInfo);
		}
		return ret;
	}

}
