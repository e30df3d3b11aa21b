import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;

/** Opens the client side of a connection to a phone that offers the game. */
public final class Connector {

	public PeerConnection connection;

	public final void connect(DiscoveredDevice device) throws IOException {
		// The connection asks for neither authentication nor encryption.
		String url = device.service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		// The full name is needed because this class is also called Connector.
		StreamConnection stream = (StreamConnection) javax.microedition.io.Connector.open(url);
		try {
			connection = new PeerConnection(stream);
		} catch (IOException e) {
			// The stream is closed here, since no PeerConnection exists to own it.
			stream.close();
			throw e;
		}
	}

	/** Forgets the connection, which now belongs to the caller. */
	public final void reset() {
		connection = null;
	}

	public final void cancel() {
		// Does nothing when no connection is held or reset() has handed it over.
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public final void release() {
		cancel();
	}
}
