package velrerix.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Account passwords: the values crypt(3) gives (expected values computed with perl's crypt).
 */
public class UnixCryptTest {

	@Test
	public void cryptGivesCrypt3Value() {
		assertEquals("xyhDtSHM.OUXU", UnixCrypt.crypt("xy", "hotline"));
		// an empty password, as AccountsTable stores it
		assertEquals("aaQSqAReePlq6", UnixCrypt.crypt("aa", ""));
	}
}
