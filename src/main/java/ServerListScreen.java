/*
 * Lists servers found by a DeviceScanner and connects to the chosen one on a worker thread. On a
 * first open the scanner is null, so a waiting item is shown and loadStage advances: paint moves
 * it from 1 to 2, and the next tick creates the Connector and scanner, starts discovery and sets
 * it to 3. Selecting a device runs run(), which connects, performs a three-step 4-byte handshake
 * and records linkState. tick reads linkState under lock, passes a successful connection to
 * app.joinGame or requests the version screen, and then resets it. The lock object guards the menu
 * and the connection shared by UI callbacks and the worker.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ServerListScreen extends Menu
                                    implements Runnable, ConnectionListener {
    /**
     * Values for linkState.
     */
    public int stateNone = 0;
    public int stateFailed = 1;
    public int stateConnected = 2;

    public MenuScreen app = null;
    public DeviceScanner serverList = null;
    public DiscoveredDevice selectedServer = null;
    public Connector connector = null;
    public Object lock = new Object();

    public Thread worker = null;
    public PeerConnection connection = null;

    /**
     * 0 means idle, 1 the waiting item is built, 2 it has been painted, 3 the scanner has been
     * created.
     */
    public int loadStage = 0;

    /**
     * Set by cancelConnection when the link drops; run checks it after the handshake and discards
     * the connection.
     */
    public boolean cancelled = false;

    public int linkState = stateNone;

    public ServerListScreen(MenuScreen app) {
        super(app);
        buildMenu();
        this.app = app;
    }

    /**
     * onClosed runs first, so discovery stops and the connection is released before the connector
     * is released.
     */
    public final void dispose() {
        onClosed();
        if (serverList != null) {
            serverList = null;
        }
        if (connector != null) {
            connector.release();
            connector = null;
        }
    }

    private void buildMenu() {
        allocate(2);
        addItem("Serverlar qidiryapsizlar", false);
        addItem("Ortga", true);
        open(true);
    }

    public final void paint(Graphics g) {
        synchronized (lock) {
            super.paint(g);
        }
        if (loadStage == 1) {
            // the waiting screen has been painted, loading starts on the next tick
            loadStage = 2;
        }
    }

    public final void onKey(int key) {
        synchronized (lock) {
            super.onKey(key);
        }
    }

    public final void tick(int ms) {
        synchronized (lock) {
            super.tick(ms);
            if (loadStage == 2) {
                if (connector == null) {
                    connector = new Connector();
                }
                if (serverList == null) {
                    serverList = new DeviceScanner("63228B30ADAC11DBABBD0800200C9A66");
                    // start discovering devices
                    serverList.start(this);
                }
                // Replaces the single waiting item with the two-item menu.
                buildMenu();
                loadStage = 3;
            }
            // linkState is reset at the end of every tick, so each outcome is acted on only once.
            if (linkState == stateFailed) {
                // put app in version screen
                if (app.currentMenu != null) {
                    app.currentMenu.startClosing();
                }
                app.showVersionRequested = true;
            } else if (linkState == stateConnected) {
                if (connection != null) {
                    app.joinGame(connection);
                    // Nulled after the handoff so that later calls to releaseResources or run do
                    // not close the connection the game now uses.
                    connection = null;
                }
            }
            linkState = stateNone;
        }
    }

    public final void select(int id) {
        // The last item is the back entry; while there is no scanner, every selection is treated
        // as back.
        if (serverList == null || id == selectable.length - 1) {
            // back button, or no scanner yet
            listener.menuItemSelected(this, -1);
            return;
        }
        // Allows only one connection attempt at a time; run clears worker when it finishes.
        if (worker == null) {
            if (id < serverList.deviceCount()) {
                // The first item doubles as a status line showing progress.
                labels[0] = "Ulanmoqda";
                selectedServer = serverList.getDevice(id);
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    public final void onOpened() {
        if (serverList == null) {
            synchronized (lock) {
                allocate(1);
                addItem("Kutib turing...", false);
                open(true);
            }
            // The next paint moves this stage to 2, and the following tick creates the scanner.
            loadStage = 1;
        } else {
            buildMenu();
        }

        synchronized (lock) {
            // start discovering devices
            if (serverList != null) {
                try {
                    serverList.start(this);
                } catch (Exception ex) {
                    // show whatever is known if discovery could not start
                    showServerList();
                }
            }
        }
    }

    public final void onClosed() {
        if (worker != null) {
            // Nulling worker tells an active run() to close its connection and skip reporting a
            // result.
            worker = null;
        }
        buildMenu();
        // stop discovering devices
        synchronized (lock) {
            if (serverList != null) {
                try {
                    serverList.stop();
                } catch (Exception ex) {}
                serverList.clear();
            }
        }
        selectedServer = null;

        // release resources if needed
        releaseResources();
    }

    public final void showServerList() {
        // put names into a temporary array for readability
        // reserve index 0 for the status of discovery
        // reserve the last index for "back" button
        String[] names = new String[serverList.deviceCount() + 2];
        boolean[] selectable = new boolean[serverList.deviceCount() + 2];

        names[0] = (names.length == 2) ? "Topilmadi"
                                       : "O'yinchi topildi.";
        selectable[0] = false;

        for (int i = 0; i < serverList.deviceCount(); ++i) {
            names[i + 1] = serverList.getDevice(i).getDeviceName();
            if (names[i + 1] == null) names[i + 1] = "noma'lum";
            selectable[i + 1] = true;
        }
        names[names.length - 1] = "Ortga";
        selectable[names.length - 1] = true;

        synchronized (lock) {
            startReopening();

            // A nonzero scanner status only rewrites the status label and keeps the current items.
            if (serverList.status != 0) {
                labels[0] = "noma\'lum xatolik";
            } else {
                allocate(names.length);
                for (int i = 0; i < names.length; ++i) {
                    addItem(names[i], selectable[i]);
                }
                open(true);
            }
        }
    }

    /**
     * Returns 1 on success, -1 on a timeout or a wrong magic value, and -2 on a version mismatch.
     * Each of the three steps waits up to 500 polls of 10 ms (about 5 s) for data, reads 4 bytes,
     * compares them and echoes the same 4 bytes, so the peer always speaks first. Exceptions
     * propagate to run.
     */
    private static int performHandshake(PeerConnection connection) throws Exception {
        int i;
        byte[] buffer = new byte[4];

        for (i = 0;    i < 500
                    && connection.available() == 0; ++i) Thread.sleep(10);
        // i reaches 500 only if no data arrived during the whole wait.
        if (i == 500) {
            return -1;
        }
        connection.input.readFully(buffer, 0, 4);
        for (i = 0; i < 4; ++i) {
            if (buffer[i] != LawnDarts.LTLT_MAGIC[i]) {
                return -1;
            }
        }
        connection.output.write(LawnDarts.LTLT_MAGIC, 0, 4);
        connection.output.flush();
        for (i = 0;  i < 500
                    && connection.available() == 0; ++i) Thread.sleep(10);
        if (i == 500) {
            return -1;
        }
        connection.input.readFully(buffer, 0, 4);
        for (i = 0; i < 4; ++i) {
            if (buffer[i] != LawnDarts.LAWN_MAGIC[i]) {
                return -1;
            }
        }
        connection.output.write(LawnDarts.LAWN_MAGIC, 0, 4);
        connection.output.flush();
        for (i = 0;  i < 500
                    && connection.available() == 0; ++i) Thread.sleep(10);
        if (i == 500) {
            return -1;
        }
        connection.input.readFully(buffer, 0, 4);
        for (i = 0; i < 4; ++i) {
            // a mismatch here means the peer runs another version
            if (buffer[i] != LawnDarts.FORMAT_VERSION[i]) {
                // This separate code lets run set stateFailed, which sends the app to the version
                // screen.
                return -2;
            }
        }
        connection.output.write(LawnDarts.FORMAT_VERSION, 0, 4);
        connection.output.flush();

        return 1;
    }

    public final void run() {
        // Closes any connection left over from an earlier attempt before connecting again.
        synchronized (lock) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }

        try {
            // A failed connect is ignored here and shows up as connector.connection being null.
            connector.connect(selectedServer);
        } catch (IOException ex) {}

        synchronized (lock) {
            connection = connector.connection;
            // allow the object to be reused later
            connector.reset();
        }
        int result = 0;
        if (connection != null) {
            cancelled = false;
            // With the listener set, a link lost during the handshake calls onConnectionLost,
            // which sets cancelled.
            connection.listener = this;
            try {
                // An exception leaves result at 0, which the check below treats as a failure.
                result = performHandshake(connection);
            } catch (Exception ex) {}
            if (cancelled || result < 1) {
                connection.close();
                connection = null;
            } else {
                connection.listener = null;
            }
        }

        synchronized (lock) {
            // A null worker means onClosed ran during the attempt, so any connection is discarded.
            if (worker == null) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                return;
            }
            if (connection == null) {
                // Only a version mismatch changes linkState; other failures only update the status
                // label.
                if (result == -2) {
                    linkState = stateFailed;
                }
                labels[0] = "Xato";
            } else {
                linkState = stateConnected;
                labels[0] = "Ulanish bajarildi";
            }
            // Clearing worker lets the next selection start a new attempt.
            worker = null;
        }
        return;
    }

    private void releaseResources() {
        synchronized (lock) {
            if (connector != null) {
                // Stops any connect still in progress on the worker.
                connector.cancel();
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    private void cancelConnection() {
        // Set before taking the lock, so it is recorded even while another thread holds the lock.
        cancelled = true;

        synchronized (lock) {
            if (connector != null) {
                connector.cancel();
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (IOException ex) {}
            }
        }
    }

    public final void onConnectionLost(PeerConnection connection) {
        cancelConnection();
    }

}
