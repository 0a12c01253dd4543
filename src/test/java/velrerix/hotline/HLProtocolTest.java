package velrerix.hotline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import org.junit.Test;

/**
 * Encoding rules of HLProtocol packets that the server and client jobs rest on.
 */
public class HLProtocolTest {

	/**
	 * A reply written with cls=1 is read back as id 0x10000 with its error flag; null
	 * entries are left out; a field over 65535 bytes is capped so the fields after it
	 * still parse; typed fields come back as their classes with the same values.
	 */
	@Test(timeout = 5000)
	public void replyRoundTripWithTypedAndOversizedFields() throws Exception {
		HLProtocol hlp = new HLProtocol();
		Calendar date = Calendar.getInstance();
		date.set(Calendar.MILLISECOND, 0);
		HLProtocol.DataComponent[] comps = new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short) 101, new byte[70000]),
			null,
			hlp.new PathComponent((short) 202, "Stuff::Music:"),
			hlp.new ResumeTransferComponent(1234L, 0L),
			hlp.new DateComponent((short) 208, date),
			hlp.new UserListComponent((short) 3, (short) 128, (short) 2, null)
		};
		HLProtocol.Packet out = hlp.new Packet(0x10000, 42, comps);
		out.header.isError = 1;
		out.header.cls = 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.write(new DataOutputStream(bytes));

		HLProtocol.Packet in = hlp.new Packet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(0x10000, in.header.id);
		assertEquals(42, in.header.trans);
		assertEquals(1, in.header.isError);
		assertEquals(5, in.header.hc);
		assertEquals(65535, in.nextComponent().data.length);
		assertEquals(":Stuff:Music", ((HLProtocol.PathComponent) in.nextComponent()).path);
		HLProtocol.ResumeTransferComponent r = (HLProtocol.ResumeTransferComponent) in.nextComponent();
		assertEquals(new Long(1234), r.chunks.get("DATA"));
		assertEquals(new Long(0), r.chunks.get("MACR"));
		assertEquals(date.getTimeInMillis(), ((HLProtocol.DateComponent) in.nextComponent()).date.getTimeInMillis());
		HLProtocol.UserListComponent u = (HLProtocol.UserListComponent) in.nextComponent();
		assertEquals(3, u.sock);
		assertEquals(128, u.icon);
		assertEquals(2, u.clr);
		assertEquals("", u.nick);
		assertTrue(!in.hasMoreComponents());
	}
}
