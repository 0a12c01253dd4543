package velrerix.hotline;

import java.io.IOException;

import velrerix.utils.ToArrayConverters;

/**
 * Test helper: has a connected client change its own nick and icon (request 304), as another
 * Hotline client would, so the tests can watch how the program shows that change.
 */
public class UserChange {

	public static void request(HLClient hlc, String nick, int icon) throws IOException {
		hlc.request(304, new HLProtocol.DataComponent[] { hlc.stringComponent(102, nick),
			hlc.hlp.new DataComponent((short)104, ToArrayConverters.shortToByteArray((short)icon)) });
	}
}
