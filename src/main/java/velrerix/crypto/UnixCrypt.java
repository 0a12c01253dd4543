package velrerix.crypto;

/**
 * Traditional crypt(3) password hashing: a 2-character salt followed by 11 characters.
 */
public class UnixCrypt {

	/**
	 * Note the argument order: the salt first, then the password.
	 */
	public static String crypt(String salt, String original) {
		return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
	}
}
