/*
 * Contract a link layer offers upper layers: register with getDescriptor, open or accept
 * connections, send on them, and get messages back through listeners. A descriptor gates opening
 * connections and registering connection listeners. A LinkLayerConnection handle, from
 * openConnection or from a connection event, is what the send, listener and close calls take.
 */
package nus.dtn.api.linklayer;

import java.util.List;
import java.util.Map;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * What a link layer offers the upper layers of the middleware.
 */
public interface LinkLayerInterface {
    /**
     * In the manager each upper layer ID holds one descriptor at a time, and releasing it frees
     * the ID for a new one.
     */
    Descriptor getDescriptor(String upperLayerID)
        throws LinkLayerException;

    void releaseDescriptor(Descriptor descriptor)
        throws LinkLayerException;

    void addNeighbourListener(NeighbourListener neighbourListener)
        throws LinkLayerException;

    void removeNeighbourListener(NeighbourListener neighbourListener)
        throws LinkLayerException;

    List<String> getNeighbourList()
        throws LinkLayerException;

    String getMyAddress()
        throws LinkLayerException;

    String getBroadcastAddress()
        throws LinkLayerException;

    boolean areConnectionsReliable()
        throws LinkLayerException;

    LinkLayerConnection openConnection(Descriptor descriptor, String neighbour)
        throws LinkLayerException;

    void closeConnection(LinkLayerConnection connection)
        throws LinkLayerException;

    void sendMessage(LinkLayerConnection connection, DtnMessage message, String neighbour,
            Map<String, String> parameters)
        throws LinkLayerException;

    ReceivedMessage receiveMessage(LinkLayerConnection connection, int timeout)
        throws LinkLayerException;

    /**
     * Message listeners are kept per connection, and the manager drops them when that connection
     * closes.
     */
    void addMessageListener(LinkLayerConnection connection, PacketListener listener)
        throws LinkLayerException;

    void removeMessageListener(LinkLayerConnection connection, PacketListener listener)
        throws LinkLayerException;

    void addConnectionListener(Descriptor descriptor, LinkLayerConnectionListener listener)
        throws LinkLayerException;

    void removeConnectionListener(Descriptor descriptor, LinkLayerConnectionListener listener)
        throws LinkLayerException;
}
