/*
 * Listens for one incoming Bluetooth serial-port connection on a background thread and reports the
 * outcome to a LoadingScreen. start spawns the thread; run makes the device discoverable, opens
 * the notifier once, blocks in acceptAndOpen, wraps the stream in a PeerConnection and ends by
 * calling callback.connect. closeConnection, detachConnection and close then release or hand over
 * what run left behind.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRegistrationException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {

	/**
	 * Read by run only after the accept returns, so setting it does not unblock a waiting accept;
	 * it only keeps an accepted stream from being wrapped.
	 */
	public boolean stopRequested;

	public String serviceName;

	public LoadingScreen callback;

	public PeerConnection connection;

	public Thread thread;

	public StreamConnectionNotifier notifier;

	public int errorCode = 0;

	public BluetoothServer() {
	}

	public final void close() {
		closeConnection();
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException ex) {
			}
			notifier = null;
		}
	}

	public final void start(String srv, LoadingScreen cb) {
		serviceName = srv;
		callback = cb;
		stopRequested = false;
		// While a thread is still recorded, start only updates the name and callback and spawns
		// nothing.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void requestStop() {
		stopRequested = true;
	}

	public final void run() {
		StreamConnection scon = null;
		try {
			// The notifier stays open across runs and is reused until close clears it.
			if (notifier == null) {
				LocalDevice.getLocalDevice().setDiscoverable(
						DiscoveryAgent.GIAC);
				notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"+serviceName);
			}
			scon = notifier.acceptAndOpen();
		} catch (BluetoothStateException e) {
			errorCode = 1;
			scon = null;
		} catch (ServiceRegistrationException e) {
			errorCode = 1;
			scon = null;
		} catch (IOException e) {
			errorCode = 1;
			scon = null;
		} catch (SecurityException e) {
			errorCode = 1;
			scon = null;
		}
		if (scon == null) {
			callback.showError();
		}
		if (!stopRequested && scon != null) {
			try {
				connection = new PeerConnection(scon);
			} catch (IOException ex) {
				callback.showError();
			}
		}
		// The raw stream is closed when it was not wrapped, either because a stop was requested or
		// because the wrapper failed.
		if (connection == null && scon != null) {
			try {
				scon.close();
			} catch (IOException ex) {
			}
		}
		// connect runs on this worker thread, and thread is cleared only after it returns.
		callback.connect(thread);
		thread = null;
	}

	public final void closeConnection() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (IOException e) {
			} finally {
				connection = null;
			}
		}
	}

	/**
	 * Drops the reference without closing it, so the caller takes ownership of the connection.
	 */
	public final void detachConnection() {
		connection = null;
	}
}
