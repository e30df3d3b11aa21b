/*
 * Wraps a stream connection in data streams whose reads report the end of the stream or a read
 * failure to the listener. The input is a wrapper around the raw stream, so a vanished peer is
 * noticed wherever the read happens; disconnect and close shut the streams and then the
 * connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.StreamConnection;

/** A stream connection to the other phone; tells its listener when a read fails. */
public final class PeerConnection {

	public StreamConnection stream;

	public DataInputStream input;

	public DataOutputStream output;

	public ConnectionListener listener;

	public PeerConnection(StreamConnection stream) throws IOException {
		this.stream = stream;
		output = stream.openDataOutputStream();
		final InputStream in;
		try {
			in = stream.openInputStream();
		} catch (IOException e) {
			// If the input cannot be opened, the output that is already open is closed before the
			// error goes up.
			output.close();
			throw e;
		}
		input = new DataInputStream(new InputStream() {

			public int read() throws IOException {
				try {
					int b = in.read();
					return b < 0 ? lost(b) : b;
				} catch (IOException e) {
					lost(0);
					throw e;
				}
			}

			public int read(byte[] b, int off, int len) throws IOException {
				try {
					int n = in.read(b, off, len);
					return n < 0 ? lost(n) : n;
				} catch (IOException e) {
					lost(0);
					throw e;
				}
			}

			public int available() throws IOException {
				return in.available();
			}

			public void close() throws IOException {
				in.close();
			}
		});
	}

	/**
	 * The listener is read once into a local, so it cannot change between the null check and the
	 * call.
	 */
	private int lost(int result) {
		ConnectionListener l = listener;
		if (l != null) {
			l.onConnectionLost(this);
		}
		return result;
	}

	public final int available() throws IOException {
		return input.available();
	}

	/** Closes the streams, which ends a read blocked in another thread. */
	public final void disconnect() throws IOException {
		try {
			input.close();
		} finally {
			output.close();
		}
	}

	public final void close() {
		try {
			disconnect();
		} catch (IOException e) {
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
