/*
 * Menu screen that hosts a two-player Bluetooth game. The server's worker thread calls connect,
 * which takes the accepted connection, runs a three-block handshake and records a linkState. The
 * next tick on the UI side acts on that state, either leaving, restarting the search or passing
 * the connection to the game, and then resets it to idle. lock guards the labels, the server and
 * the connection, since the two threads touch them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Menu implements ConnectionListener {

	public int STATE_IDLE = 0;

	public int STATE_EXIT = 1;

	public int STATE_SEARCHING = 2;

	public int STATE_FOUND = 3;

	public BluetoothServer server = null;

	public Object lock = new Object();

	public MenuScreen game = null;

	public Thread searchThread = null;

	public PeerConnection connection = null;

	public boolean cancelled = false;

	/**
	 * Written by the worker in finishConnect and consumed, then reset, by tick.
	 */
	public int linkState = STATE_IDLE;

	public LoadingScreen(MenuScreen m) {
		super(m);
		allocate(2);
		addItem("O'yinni tuzish", false);
		addItem("Ortga", true);
		open(true);
		game = m;
	}

	public final void release() {
		onClosed();
		synchronized (lock) {
			if (server != null) {
				server.close();
				server = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	public final void paint(Graphics g) {
		synchronized (lock) {
			super.paint(g);
			return;
		}
	}

	public final void onKey(int key) {
		synchronized (lock) {
			super.onKey(key);
			return;
		}
	}

	public final void tick(int delta) {
		synchronized (lock) {
			super.tick(delta);
			if (linkState == STATE_EXIT) {
				if (game.currentMenu != null) {
					game.currentMenu.startClosing();
				}
				// Reached when only the version block differed during the handshake.
				game.showVersionRequested = true;
			} else if (linkState == STATE_SEARCHING) {
				if (server != null) {
					server.closeConnection();
					server.start("63228B30ADAC11DBABBD0800200C9A66", this);
				}
			} else if (linkState == STATE_FOUND) {
				if (connection != null) {
					game.hostGame(connection);
					// Cleared so a later release does not close a connection the game now owns.
					connection = null;
				}
			}
			linkState = STATE_IDLE;
		}
	}

	public final void onOpened() {
		if (server == null) {
			server = new BluetoothServer();
		}
		synchronized (lock) {
			labels[0] = "O'yunchi qidirilmoqda";
			if (server != null) {
				server.start("63228B30ADAC11DBABBD0800200C9A66", this);
			}
		}
	}

	public final void onClosed() {
		if (server != null) {
			server.requestStop();
		}
		// With searchThread cleared, a finishConnect still in progress will not set linkState.
		if (searchThread != null) {
			searchThread = null;
		}
		closeConnections();
	}

	public final void connect(Thread t) {
		synchronized (lock) {
			labels[0] = "O'yinchiga ulanmoqda";
		}
		searchThread = t;
		finishConnect();
	}

	public final void showError() {
		synchronized (lock) {
			labels[0] = "Xato";
		}
	}

	// Exchanges three 4-byte blocks with the peer; returns 1 on success,
	// -1 on timeout or mismatch, -2 if only the last block differs.
	private static int performHandshake(PeerConnection conn) throws Exception {
		byte[] buf = new byte[4];
		int i = 0;
		conn.output.write(LawnDarts.LTLT_MAGIC, 0, 4);
		conn.output.flush();
		// Each wait polls up to 1000 times with 1 ms sleeps, so the peer gets about a second or
		// more per block.
		for (i = 0; i < 1000 && conn.available() == 0; i++) {
			Thread.sleep(1);
		}
		if (i == 1000) {
			return -1;
		}
		conn.input.readFully(buf, 0, 4);
		for (i = 0; i < 4; i++) {
			if (buf[i] != LawnDarts.LTLT_MAGIC[i]) {
				return -1;
			}
		}
		conn.output.write(LawnDarts.LAWN_MAGIC, 0, 4);
		conn.output.flush();
		for (i = 0; i < 1000 && conn.available() == 0; i++) {
			Thread.sleep(1);
		}
		if (i == 1000) {
			return -1;
		}
		conn.input.readFully(buf, 0, 4);
		for (i = 0; i < 4; i++) {
			if (buf[i] != LawnDarts.LAWN_MAGIC[i]) {
				return -1;
			}
		}
		conn.output.write(LawnDarts.FORMAT_VERSION, 0, 4);
		conn.output.flush();
		for (i = 0; i < 1000 && conn.available() == 0; i++) {
			Thread.sleep(1);
		}
		if (i == 1000) {
			return -1;
		}
		// A peer that matches both magic blocks but sends a different version block gets -2, which
		// tick turns into the exit path.
		conn.input.readFully(buf, 0, 4);
		for (i = 0; i < 4; i++) {
			if (buf[i] != LawnDarts.FORMAT_VERSION[i]) {
				return -2;
			}
		}
		return 1;
	}

	private void finishConnect() {
		synchronized (lock) {
			if (connection != null) {
				connection.close();
				connection = null;
			}
			// Ownership moves here: detachConnection clears the server's reference without closing
			// the connection.
			connection = server.connection;
			server.detachConnection();
		}
		int result;
		if (connection != null) {
			cancelled = false;
			// While the handshake runs, a lost connection calls abort, which sets cancelled and
			// disconnects so the blocked reads end.
			connection.listener = this;
			PeerConnection conn = connection;
			try {
				result =performHandshake(conn);
			} catch (Exception ex) {
				// Any I/O failure or interruption counts as 0, which leads back to searching
				// rather than exiting.
				result = 0;
			}
			if (!cancelled && result >= 1) {
				conn.listener = null;
			} else {
				conn.close();
				connection = null;
			}
		} else {
			result = 0;
		}
		synchronized (lock) {
			// A null searchThread means onClosed ran meanwhile, so no state is posted.
			if (searchThread != null) {
				if (connection == null) {
					if (result == -2) {
						linkState = STATE_EXIT;
					} else {
						linkState = STATE_SEARCHING;
					}
					labels[0] = "Topilmadi.";
				} else {
					linkState = STATE_FOUND;
					labels[0] = "O'yinchi topildi!";
				}
				searchThread = null;
			}
		}
	}

	private void closeConnections() {
		synchronized (lock) {
			if (server != null) {
				server.closeConnection();
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	private void abort() {
		// Set before taking the lock so finishConnect sees it even while lock is held elsewhere.
		cancelled = true;
		synchronized (lock) {
			if (server != null) {
				server.closeConnection();
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

	public final void onConnectionLost(PeerConnection conn) {
		abort();
	}

}
