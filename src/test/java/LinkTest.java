/*
 * Checks the host's Bluetooth handshake and the packet channel over Wire, a connection preloaded
 * with the peer's bytes that records what is written to it. host runs the handshake against such a
 * wire on the test thread. The packet test reads length-prefixed packets and acknowledges each one
 * until the input runs out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the Bluetooth link rests on: the host's handshake and the packets, over a connection the test feeds. */
public class LinkTest {

	static LawnDarts game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
	}

	/** A connection whose other end has already sent these bytes and records what it is sent. */
	static final class Wire implements StreamConnection {
		final InputStream in;
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();

		/**
		 * The blocks are joined into one stream, so the reader cannot see their boundaries; once
		 * it has read through, reads return -1.
		 */
		Wire(byte[]... blocks) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] b : blocks) {
				all.write(b, 0, b.length);
			}
			in = new ByteArrayInputStream(all.toByteArray());
		}

		public InputStream openInputStream() {
			return in;
		}

		public DataInputStream openDataInputStream() {
			return new DataInputStream(in);
		}

		public OutputStream openOutputStream() {
			return sent;
		}

		public DataOutputStream openDataOutputStream() {
			return new DataOutputStream(sent);
		}

		/**
		 * Closing does nothing, so the sent bytes stay readable after the code under test closes
		 * the connection.
		 */
		public void close() {
		}
	}

	/** Runs the host's side of the handshake against a peer that answers with these blocks. */
	static LoadingScreen host(Wire wire) throws Exception {
		LoadingScreen screen = new LoadingScreen(game.menuScreen);
		screen.server = new BluetoothServer();
		screen.server.connection = new PeerConnection(wire);
		screen.connect(Thread.currentThread());
		return screen;
	}

	@Test
	public void theHostsHandshakeAcceptsThePeerOfTheSameVersionOnly() throws Exception {
		Wire wire = new Wire(LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, LawnDarts.FORMAT_VERSION);
		LoadingScreen found = host(wire);
		assertEquals(found.STATE_FOUND, found.linkState);
		assertEquals("O'yinchi topildi!", found.labels[0]);
		assertNotNull(found.connection);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(LawnDarts.LTLT_MAGIC);
		expected.write(LawnDarts.LAWN_MAGIC);
		expected.write(LawnDarts.FORMAT_VERSION);
		// The host sends its two magic blocks and then its version, in that order.
		assertArrayEquals(expected.toByteArray(), wire.sent.toByteArray());

		// A peer that stops after "LAWN" is not accepted: searching resumes with "Topilmadi." and
		// no connection, and an empty wire ends the same way.
		LoadingScreen stranger = host(new Wire("LAWN".getBytes()));
		assertEquals(stranger.STATE_SEARCHING, stranger.linkState);
		assertEquals("Topilmadi.", stranger.labels[0]);
		assertNull(stranger.connection);
		assertEquals(stranger.STATE_SEARCHING, host(new Wire()).linkState);

		// Matching magic with other version bytes moves to STATE_EXIT, and the next tick shows the
		// version form.
		LoadingScreen older = host(new Wire(LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, new byte[] { 0, 9, 0, 0 }));
		assertEquals(older.STATE_EXIT, older.linkState);
		older.tick(0);
		Phone.waitFor(10000, () -> game.display.getCurrent() instanceof Form);
		assertTrue(((StringItem) ((Form) game.display.getCurrent()).get(0)).getText().indexOf("versiyasi") >= 0);
	}

	@Test
	public void packetsAreALengthByteAndTheirBytesOneAtATime() throws Exception {
		// Two packets: length 2 with bytes 7 and 9, then length 1 with byte 5, then the end of the
		// input.
		Wire wire = new Wire(new byte[] { 2, 7, 9, 1, 5 });
		PeerConnection connection = new PeerConnection(wire);
		PacketChannel channel = new PacketChannel(connection, 4);
		channel.beginPacket(3);
		channel.writer.writeByte(1);
		channel.writer.writeShort(2);
		channel.sendPacket();
		// A packet goes out as its length followed by its bytes: 3, the byte 1, and the short 2 as
		// 0, 2.
		assertArrayEquals(new byte[] { 3, 1, 0, 2 }, wire.sent.toByteArray());

		Phone.waitFor(2000, () -> channel.getPendingLength() == 2);
		assertEquals(7, channel.reader.readByte());
		assertEquals(9, channel.reader.readByte());
		channel.acknowledge();
		// After acknowledge, the next packet's length becomes pending.
		Phone.waitFor(2000, () -> channel.getPendingLength() == 1);
		assertEquals(5, channel.reader.readByte());
		assertFalse(channel.failed);
		channel.acknowledge();
		Phone.waitFor(2000, () -> channel.failed); // the peer has gone
		channel.shutdown();
		assertTrue(channel.finished);

		// A declared length of 9, with 4 given to the constructor, leaves the channel failed.
		PacketChannel small = new PacketChannel(new PeerConnection(new Wire(new byte[] { 9, 1, 2, 3, 4, 5, 6, 7, 8, 9 })), 4);
		Phone.waitFor(2000, () -> small.failed);
		small.shutdown();
	}
}
