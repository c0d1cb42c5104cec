/*
 * Reads DtnMessages from one TCP channel until that fails, and routes each to the upper layer
 * named in its header. If no connection to this neighbour exists yet for that upper layer, it
 * creates an incoming connection and passes the message to that layer's connection listeners.
 * Later messages go to the connection's message listeners. The thread object also serves as the
 * manager's connection object, and senders get the channel from it through getSocketChannel.
 */
package nus.dtn.component.adhoc.tcp;

import android.util.Log;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerConnectionListener;
import nus.dtn.api.linklayer.LinkLayerManager;
import nus.dtn.api.linklayer.PacketListener;
import nus.dtn.util.DtnMessage;

public class ConnectionReceiveThread extends Thread {
    private LinkLayerManager manager;
    private SocketChannel sc;
    private String neighbour;
    /**
     * True for channels accepted by ConnectionListenerThread, false for those opened by
     * AdhocOpenListener; it is passed to getLinkLayerConnection for the lookup.
     */
    private boolean incoming;

    public ConnectionReceiveThread(LinkLayerManager manager, SocketChannel sc,
            String neighbour, boolean incoming)
        throws Exception {
        this.manager = manager;
        this.sc = sc;
        this.neighbour = neighbour;
        this.incoming = incoming;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Log.i("AdhocLinkLayer", "Listening for messages on connection to " + neighbour);
                DtnMessage packet = new DtnMessage();
                // Blocks on the channel; any exception, including one caused by an interrupt that
                // closes the channel, ends the loop.
                packet.readFromChannel(sc);
                Log.i("AdhocLinkLayer", "Received message on connection to " + neighbour);
                String myAddress = AdhocLinkLayerImpl.myAddress()
                        .getHostAddress();
                // Reads and strips the upper layer ID header written by
                // AdhocLinkLayerImpl.sendMessage, leaving the rest for the listeners.
                packet.switchToHeader();
                String upperLayerID = packet.readString();
                packet.removeHeader();
                LinkLayerConnection connection = manager
                        .getLinkLayerConnection(upperLayerID, neighbour,
                                incoming);
                if (connection == null) {
                    connection = manager.createIncomingConnection(
                            upperLayerID, neighbour, this);
                    // A null result drops this message, and the thread waits for the next one.
                    if (connection == null) {
                        continue;
                    }
                    List<LinkLayerConnectionListener> connectionListenerList = manager
                            .getConnectionListenerList(upperLayerID);
                    List<String> neighbours = new LinkedList<String>();
                    neighbours.add(neighbour);
                    // The first message of a new connection goes to the connection listeners, not
                    // to message listeners.
                    for (LinkLayerConnectionListener listener : connectionListenerList) {
                        listener.onConnectionEvent(connection, neighbours,
                                packet);
                    }
                } else {
                    List<PacketListener> messageListenerList = manager
                            .getMessageListenerList(connection);
                    for (PacketListener listener : messageListenerList) {
                        listener.onMessageReceived(neighbour, myAddress,
                                packet, connection);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AdhocLinkLayer", "ConnectionReceiveThread: Exception stopping thread", e);
        } finally {
            try {
                sc.close();
            } catch (Exception e) {
                // do nothing
            }
            // After the thread ends, getSocketChannel returns null because sc is cleared here.
            manager = null;
            sc = null;
            neighbour = null;
        }
    }

    public SocketChannel getSocketChannel() {
        return sc;
    }
}
