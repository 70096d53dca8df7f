/*
 * Checked exception for crypto failures, with an optional message.
 */
package cn.alletia.nga.shell.http.crypto;

public class CryptoException extends Exception
{

	private static final long serialVersionUID = 1L;

	public CryptoException()
	{
	}

	public CryptoException(String detailMessage)
	{
		super(detailMessage);
	}
}
