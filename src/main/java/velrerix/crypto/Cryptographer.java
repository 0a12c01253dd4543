package velrerix.crypto;

/**
 * Simple interface for password encryption.
 */

public interface Cryptographer
{
	/**
	 * Argument order is the text first, then the key.
	 */
	public String encrypt(String secret, String key);

	public String decrypt(String secret, String key);
}
