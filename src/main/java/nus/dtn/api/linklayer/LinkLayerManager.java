/*
 * Keeps a link layer's shared state under one lock: registered descriptors, the neighbour list,
 * open connections with the object behind each, and listeners per connection and per upper layer
 * ID. The open and close listeners must be set before openConnection or closeConnection is used,
 * since both call them; openConnection is the one method that calls out without holding the lock.
 * Connections in both directions share one limit, and so do opens still in progress. Closing a
 * connection drops its message listeners, and releasing a descriptor drops its connection
 * listeners.
 */
package nus.dtn.api.linklayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nus.dtn.util.Descriptor;

/**
 * The bookkeeping a link layer shares with its threads: descriptors, neighbours, open connections
 * and listeners. It is locked on itself, and every list handed out is a copy, so callers may
 * loop over one while listeners come and go.
 */
public class LinkLayerManager {
    /**
     * Makes the connection object of a new outgoing connection.
     */
    public interface OnOpenListener {
        Object connectionOpenRequest(String neighbour)
            throws LinkLayerException;
    }

    /**
     * Closes the connection object of a connection the manager forgets.
     */
    public interface OnCloseListener {
        void connectionCloseRequest(String neighbour, boolean incoming, Object connectionObject)
            throws LinkLayerException;
    }

    /**
     * Limit on open connections in both directions together, with outgoing opens still in progress
     * counted too.
     */
    private final int maxConnections;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    /**
     * Keyed by upper layer ID; a Descriptor counts as registered only while it is the very object
     * stored here.
     */
    private final Map<String, Descriptor> descriptors = new HashMap<String, Descriptor>();
    /**
     * A list, so an address added twice is held twice, and removeNeighbour drops only one copy.
     */
    private final List<String> neighbours = new ArrayList<String>();
    /**
     * Outgoing connects that have started but are not yet recorded in connections; raised and
     * lowered only under the lock.
     */
    private int opening = 0;
    /**
     * Insertion ordered, so lookups and discard see connections in the order they were made; keys
     * compare by identity because LinkLayerConnection has no equals.
     */
    private final Map<LinkLayerConnection, Object> connections =
            new LinkedHashMap<LinkLayerConnection, Object>();
    private final Map<LinkLayerConnection, List<PacketListener>> messageListeners =
            new HashMap<LinkLayerConnection, List<PacketListener>>();
    /**
     * Keyed by upper layer ID rather than by Descriptor, so removeDescriptor and discard can drop
     * them by the ID alone.
     */
    private final Map<String, List<LinkLayerConnectionListener>> connectionListeners =
            new HashMap<String, List<LinkLayerConnectionListener>>();

    public LinkLayerManager(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public synchronized void setOpenListener(OnOpenListener openListener) {
        this.openListener = openListener;
    }

    public synchronized void setCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Returns false when the upper layer ID already has a descriptor.
     */
    public synchronized boolean addDescriptor(String upperLayerID) {
        // A repeated ID keeps its first Descriptor, so holders of that object stay registered.
        if (descriptors.containsKey(upperLayerID)) {
            return false;
        }
        descriptors.put(upperLayerID, new Descriptor(upperLayerID));
        return true;
    }

    public synchronized Descriptor getDescriptor(String upperLayerID) {
        return descriptors.get(upperLayerID);
    }

    public synchronized void removeDescriptor(Descriptor descriptor) {
        // A stale Descriptor whose ID was released and then registered again cannot remove the
        // newer one. Open connections of that ID and their message listeners stay in place.
        if (isRegistered(descriptor)) {
            descriptors.remove(descriptor.getUpperLayerID());
            connectionListeners.remove(descriptor.getUpperLayerID());
        }
    }

    private boolean isRegistered(Descriptor descriptor) {
        // Compares by identity: after removeDescriptor and addDescriptor("a"), the old "a" object
        // fails here although its ID matches. A null descriptor is never registered.
        return descriptor != null && descriptors.get(descriptor.getUpperLayerID()) == descriptor;
    }

    public synchronized void addNeighbour(String neighbour) {
        neighbours.add(neighbour);
    }

    public synchronized void removeNeighbour(String neighbour) {
        neighbours.remove(neighbour);
    }

    public synchronized List<String> getNeighbourList() {
        return new ArrayList<String>(neighbours);
    }

    /**
     * The open listener connects outside the lock, so that a slow connect holds up no other
     * thread; the slot it is to fill is counted meanwhile, so the limit still holds.
     */
    public LinkLayerConnection openConnection(Descriptor descriptor, String neighbour)
        throws LinkLayerException {
        OnOpenListener listener;
        synchronized (this) {
            if (!isRegistered(descriptor)) {
                throw new LinkLayerException("Descriptor is not registered");
            }
            // Example with limit 2: one recorded connection plus one connect in progress gives 1 +
            // 1 = 2, so a third request is refused before any listener runs.
            if (connections.size() + opening >= maxConnections) {
                throw new LinkLayerException("Too many open connections");
            }
            // Released in the finally block below whether the connect succeeds or fails.
            opening++;
            // Read under the lock; the listener is then called through this local copy with the
            // lock released.
            listener = openListener;
        }
        try {
            // A LinkLayerException from the listener propagates: nothing is recorded, and the
            // finally block frees the reserved slot.
            Object connectionObject = listener.connectionOpenRequest(neighbour);
            LinkLayerConnection connection = new LinkLayerConnection(
                    descriptor.getUpperLayerID(), neighbour, false);
            synchronized (this) {
                connections.put(connection, connectionObject);
            }
            return connection;
        } finally {
            synchronized (this) {
                // On success the recorded connection now holds the slot, so the reservation is
                // dropped either way.
                opening--;
            }
        }
    }

    /**
     * Returns null when the upper layer ID has no descriptor or no more connections may open.
     */
    public synchronized LinkLayerConnection createIncomingConnection(String upperLayerID,
            String neighbour, Object connectionObject) {
        // Unlike openConnection, this checks the ID by key rather than a Descriptor, and returns
        // null instead of throwing.
        if (!descriptors.containsKey(upperLayerID) || connections.size() >= maxConnections) {
            return null;
        }
        LinkLayerConnection connection = new LinkLayerConnection(upperLayerID, neighbour, true);
        connections.put(connection, connectionObject);
        return connection;
    }

    public synchronized LinkLayerConnection getLinkLayerConnection(String upperLayerID,
            String neighbour, boolean incoming) {
        // Returns the first match in the order of creation, since the same ID, neighbour and
        // direction may be held more than once.
        for (LinkLayerConnection connection : connections.keySet()) {
            if (connection.upperLayerID.equals(upperLayerID)
                    && connection.neighbour.equals(neighbour)
                    && connection.incoming == incoming) {
                return connection;
            }
        }
        return null;
    }

    public synchronized Object getConnectionObject(LinkLayerConnection connection) {
        return connections.get(connection);
    }

    public synchronized String getUpperLayerID(LinkLayerConnection connection) {
        // A closed handle still carries its ID; this returns null for it, so callers can tell it
        // is gone.
        return connections.containsKey(connection) ? connection.upperLayerID : null;
    }

    public synchronized void closeConnection(LinkLayerConnection connection)
        throws LinkLayerException {
        if (!connections.containsKey(connection)) {
            throw new LinkLayerException("Connection does not exist");
        }
        // Removed before the close listener runs, so a listener that throws still leaves the
        // connection forgotten, which discard relies on. The listener runs with the lock held.
        Object connectionObject = connections.remove(connection);
        messageListeners.remove(connection);
        closeListener.connectionCloseRequest(connection.neighbour, connection.incoming,
                connectionObject);
    }

    /**
     * Closes every open connection, going on past any that fails to close, and forgets all.
     */
    public synchronized void discard() {
        // Loops over a copy because closeConnection removes each entry from connections as it
        // goes.
        for (LinkLayerConnection connection : new ArrayList<LinkLayerConnection>(
                connections.keySet())) {
            try {
                closeConnection(connection);
            } catch (LinkLayerException e) {
                // the connection is forgotten all the same
            }
        }
        // Neighbours and connection listeners are cleared, but the open and close listeners stay
        // set.
        descriptors.clear();
        neighbours.clear();
        connectionListeners.clear();
    }

    public synchronized void addMessageListener(LinkLayerConnection connection,
            PacketListener listener) {
        // Adds without checking that the connection is open, and a listener added twice is held
        // twice.
        messageListeners.computeIfAbsent(connection, c -> new ArrayList<PacketListener>())
                .add(listener);
    }

    public synchronized void removeMessageListener(LinkLayerConnection connection,
            PacketListener listener) {
        // An unknown connection gets a throwaway empty list, so removal is a no-op; otherwise only
        // the first equal listener is removed.
        messageListeners.getOrDefault(connection, new ArrayList<PacketListener>())
                .remove(listener);
    }

    public synchronized List<PacketListener> getMessageListenerList(
            LinkLayerConnection connection) {
        // Returns a copy, empty for an unknown connection, so the caller may loop over it while
        // listeners change.
        return new ArrayList<PacketListener>(messageListeners.getOrDefault(connection,
                new ArrayList<PacketListener>()));
    }

    public synchronized void addConnectionListener(Descriptor descriptor,
            LinkLayerConnectionListener listener) {
        // Stored under the descriptor's ID; the descriptor need not be registered.
        connectionListeners.computeIfAbsent(descriptor.getUpperLayerID(),
                id -> new ArrayList<LinkLayerConnectionListener>()).add(listener);
    }

    public synchronized void removeConnectionListener(Descriptor descriptor,
            LinkLayerConnectionListener listener) {
        connectionListeners.getOrDefault(descriptor.getUpperLayerID(),
                new ArrayList<LinkLayerConnectionListener>()).remove(listener);
    }

    public synchronized List<LinkLayerConnectionListener> getConnectionListenerList(
            String upperLayerID) {
        // A copy, empty for an ID with no listeners.
        return new ArrayList<LinkLayerConnectionListener>(connectionListeners.getOrDefault(
                upperLayerID, new ArrayList<LinkLayerConnectionListener>()));
    }
}
