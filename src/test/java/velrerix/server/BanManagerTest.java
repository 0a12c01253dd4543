/*
 * Checks one ban pattern mixing a number, a wildcard and an inclusive range against matching and
 * non-matching addresses, removes it by index, then requires each malformed pattern to throw
 * IllegalArgumentException.
 */
package velrerix.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * L05: addresses matching a ban pattern (number, '*', range) are refused, others allowed; bad
 * patterns are refused.
 */
public class BanManagerTest {

	@Test
	public void refusesByPattern() throws Exception {
		BanManager bm = new BanManager();
		bm.addBannedHostAddress("127.*.0.190-200");
		// 5 fits the wildcard and 195 lies within 190-200.
		assertFalse(bm.isAllowedIPAddress("127.5.0.195"));
		// The range's upper bound, 200, is included.
		assertFalse(bm.isAllowedHost("127.0.0.200"));
		assertTrue(bm.isAllowedIPAddress("127.5.0.201"));
		assertTrue(bm.isAllowedIPAddress("128.5.0.195"));
		// Index 0 is the only pattern added.
		bm.removeBannedIPAddress(0);
		assertTrue(bm.isAllowedIPAddress("127.5.0.195"));
	}

	@Test
	public void refusesBadPatterns() {
		String[] bad = {"1.2.3", "1.2.3.4.", "1.2.3.256", "1.2.3.-49", "1.2.3.x", "1.2.3.50-"};
		BanManager bm = new BanManager();
		for (int i = 0; i < bad.length; i++) {
			try {
				bm.addBannedHostAddress(bad[i]);
				throw new AssertionError("accepted " + bad[i]);
			} catch (IllegalArgumentException e) {
			}
		}
		// No rejected pattern may have been stored.
		assertTrue(bm.isAllowedIPAddress("1.2.3.4"));
	}
}
