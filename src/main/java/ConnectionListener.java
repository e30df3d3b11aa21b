/**
 * Objects capable of reacting to loss of connection should implement this
 * interface.
 */
public interface ConnectionListener {

    /**
     * Called when a connection is known to be lost.
     */
    public void onConnectionLost(PeerConnection connection);

}
