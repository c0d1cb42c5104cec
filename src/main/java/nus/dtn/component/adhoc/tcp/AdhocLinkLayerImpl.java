/*
 * Implements a link layer over a local WiFi network, using UDP hello broadcasts to find neighbours
 * and TCP connections to carry DtnMessages. The constructor reads and checks the configuration,
 * creates a LinkLayerManager shared with three background threads, and starts them. One thread
 * broadcasts hellos and expires silent neighbours, one receives hellos and adds neighbours, and
 * one accepts incoming TCP connections. Outgoing connections are opened through the manager, which
 * calls back into AdhocOpenListener. Each live connection is a ConnectionReceiveThread that owns
 * its SocketChannel, and sending prefixes each message with the upper layer ID in a header so the
 * receiver can route it.
 */
package nus.dtn.component.adhoc.tcp;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerConnectionListener;
import nus.dtn.api.linklayer.LinkLayerException;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.api.linklayer.LinkLayerManager;
import nus.dtn.api.linklayer.NeighbourListener;
import nus.dtn.api.linklayer.PacketListener;
import nus.dtn.api.linklayer.ReceivedMessage;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.apache.http.conn.util.InetAddressUtils;

public class AdhocLinkLayerImpl implements LinkLayerInterface {
    /**
     * These defaults are overridden by setConfiguration; the two times are in milliseconds.
     */
    private int helloInterval = 5000;// every 5 seconds
    private int downTime = 15000;// neighbour going down after no hello for 15 seconds
    private int port = 10041;
    /**
     * Passed to the LinkLayerManager constructor as its connection limit.
     */
    private int maxConnections = 8;

    private LinkLayerManager manager;
    /**
     * These two lists are shared by reference with the hello threads, and every access to them in
     * these classes synchronizes on the list itself.
     */
    private List<NeighbourListener> neighbourListenerList;
    private List<Neighbour> neighbourList;
    private Thread helloPacketSendThread;
    private Thread helloPacketReceiveThread;
    private Thread connectionListenerThread;

    public AdhocLinkLayerImpl(ComponentConfiguration config)
        throws LinkLayerException {
        try {
            // Configuration must be applied first, because the manager and the threads copy
            // maxConnections, the intervals and the port when they are constructed.
            setConfiguration(config);
            manager = new LinkLayerManager(maxConnections);
            neighbourListenerList = new LinkedList<NeighbourListener>();
            neighbourList = new LinkedList<Neighbour>();
            manager.setOpenListener(new AdhocOpenListener());
            manager.setCloseListener(new AdhocCloseListener());
            // The threads get the same list objects, so neighbours added by the receive thread are
            // expired by the send thread, and listeners added later are seen by both.
            helloPacketSendThread = new HelloPacketSendThread(manager,
                    helloInterval, downTime, port, neighbourListenerList,
                    neighbourList);
            helloPacketReceiveThread = new HelloPacketReceiveThread(manager,
                    port, neighbourListenerList, neighbourList);
            connectionListenerThread = new ConnectionListenerThread(manager,
                    port);
            helloPacketSendThread.start();
            helloPacketReceiveThread.start();
            connectionListenerThread.start();
        } catch (Exception e) {
            throw new LinkLayerException(
                    "Unable to initialise adhoc link layer", e);
        }
    }

    private void setConfiguration(ComponentConfiguration config)
        throws LinkLayerException {
        // A null configuration keeps all defaults and skips the checks, which the defaults already
        // pass.
        if (config == null) {
            return;
        }
        // Writes the default configName back into the caller's configuration object, so the caller
        // sees it too.
        if (config.getStringValue("configName") == null) {
            config.addProperty("configName", "any");
        }
        // Each lookup uses the current field as its fallback, so a missing key keeps the default
        // above.
        helloInterval = config.getIntegerValue("helloInterval", helloInterval);
        downTime = config.getIntegerValue("downTime", downTime);
        port = config.getIntegerValue("port", port);
        maxConnections = config
                .getIntegerValue("maxConnections", maxConnections);
        // The smallest accepted hello interval is 10 ms, since only values below 10 are rejected.
        if (helloInterval < 10) {
            throw new LinkLayerException(
                    "Hello Interval incorrect, must be greater than 10 msec");
        }
        // downTime must be strictly greater than helloInterval. With the defaults, 15000 > 5000,
        // so a neighbour is dropped after about three missed hellos.
        if (downTime <= helloInterval) {
            throw new LinkLayerException(
                    "Down Time cannot be lesser than Hello Interval");
        }
        // The same port number serves both the UDP hello datagrams and the TCP connections.
        if ((port < 1024) || (port > 65535)) {
            throw new LinkLayerException(
                    "Port number out of valid range [1024, 65535]");
        }
        if (maxConnections < 1) {
            throw new LinkLayerException(
                    "Max connections cannot be less than 1");
        }
    }

    /**
     * Called when an outgoing connection is needed: it connects a TCP channel to the neighbour on
     * the shared port and starts a ConnectionReceiveThread with incoming false. The returned
     * thread serves as the connection object, and sendMessage and AdhocCloseListener both cast
     * that object back to ConnectionReceiveThread.
     */
    private class AdhocOpenListener implements LinkLayerManager.OnOpenListener {
        public Object connectionOpenRequest(String neighbour)
            throws LinkLayerException {
            try {
                Log.i("AdhocLinkLayer", "Opening connection to " + neighbour);
                SocketChannel sc = SocketChannel.open();
                // The channel is in its default blocking mode, so connect waits until the TCP
                // handshake completes or fails.
                sc.connect(new InetSocketAddress(neighbour, port));
                Thread connectionReceiveThread = new ConnectionReceiveThread(manager, sc, neighbour, false);
                connectionReceiveThread.start();
                return connectionReceiveThread;
            } catch (Exception e) {
                throw new LinkLayerException("Unable to open connection", e);
            }
        }
    }

    /**
     * Ends a connection by interrupting its receive thread and also closing its channel here, so
     * the channel is closed even if the cast or interrupt throws.
     */
    private class AdhocCloseListener implements LinkLayerManager.OnCloseListener {
        public void connectionCloseRequest(String neighbour, boolean incoming,
                Object connectionObject) throws LinkLayerException {
            Log.i("AdhocLinkLayer", "Closing connection to " + neighbour);
            SocketChannel sc = null;
            try {
                ConnectionReceiveThread connectionReceiveThread = (ConnectionReceiveThread) connectionObject;
                sc = connectionReceiveThread.getSocketChannel();
                // Interrupting a thread blocked on an interruptible channel closes that channel
                // and makes the blocked read throw, which ends the thread's loop.
                connectionReceiveThread.interrupt();// the thread will close the channel
            } catch (Exception e) {
                throw new LinkLayerException("Unable to close connection", e);
            } finally {
                // Closing an already closed channel has no effect, and errors here are ignored so
                // they do not replace the exception above.
                try {
                    sc.close();
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Discards the manager first, then interrupts the three background threads. The finally block
     * of each thread closes its channel and drops its references.
     */
    public void stop() {
        manager.discard();
        helloPacketSendThread.interrupt();
        helloPacketReceiveThread.interrupt();
        connectionListenerThread.interrupt();
    }

    /**
     * A false result from addDescriptor is reported as a duplicate, so each upper layer ID holds
     * one descriptor at a time.
     */
    public Descriptor getDescriptor(String upperLayerID)
        throws LinkLayerException {
        if (manager.addDescriptor(upperLayerID)) {
            return manager.getDescriptor(upperLayerID);
        } else {
            throw new LinkLayerException("Upper layer ID already exists");
        }
    }

    public void releaseDescriptor(Descriptor descriptor)
        throws LinkLayerException {
        manager.removeDescriptor(descriptor);
    }

    public void addNeighbourListener(NeighbourListener neighbourListener)
        throws LinkLayerException {
        synchronized (neighbourListenerList) {
            neighbourListenerList.add(neighbourListener);
        }
    }

    public void removeNeighbourListener(NeighbourListener neighbourListener)
        throws LinkLayerException {
        synchronized (neighbourListenerList) {
            neighbourListenerList.remove(neighbourListener);
        }
    }

    /**
     * The manager's neighbour list is kept current by the hello threads through addNeighbour and
     * removeNeighbour.
     */
    public List<String> getNeighbourList()
        throws LinkLayerException {
        return manager.getNeighbourList();
    }

    /**
     * Resolves the address anew on each call, so it follows changes of the interface address.
     */
    public String getMyAddress()
        throws LinkLayerException {
        return myAddress().getHostAddress();
    }

    public String getBroadcastAddress()
        throws LinkLayerException {
        return null;
    }

    public static InetAddress myAddress()
        throws LinkLayerException {
        try {
            Enumeration<NetworkInterface> interfaceList = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaceList.hasMoreElements()) {
                NetworkInterface commInterface = interfaceList.nextElement();
                Enumeration<InetAddress> addressList = commInterface
                        .getInetAddresses();
                while (addressList.hasMoreElements()) {
                    InetAddress inetAddress = addressList.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The check is made on the text form, so IPv6 addresses are skipped.
                        if (InetAddressUtils.isIPv4Address(inetAddress
                                .getHostAddress())) {
                            Log.e("Adhoc",
                                    "MyAddress() IP: " + inetAddress.getHostAddress());
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new LinkLayerException("Unable to get mobile's IP address", e);
        }
        throw new LinkLayerException("No address found, is this mobile connected to WiFi?");
    }

    /**
     * Finds the InterfaceAddress entry equal to the given address on its interface and returns
     * that entry's broadcast address. The hello sender uses it as its datagram destination.
     */
    public static InetAddress broadcastAddress(InetAddress address)
        throws LinkLayerException {
        try {
            NetworkInterface commInterface = NetworkInterface
                    .getByInetAddress(address);
            List<InterfaceAddress> interfaceAddressList = commInterface
                    .getInterfaceAddresses();
            for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                if (interfaceAddress.getAddress().equals(address)) {
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast == null) {
                        // This exception is thrown inside the try and caught below, so the caller
                        // sees it as the cause of "Unable to get broadcast IP address".
                        throw new LinkLayerException(
                                "Perhaps this network does not support broadcast?");
                    } else {
                        return broadcast;
                    }
                }
            }
        } catch (Exception e) {
            throw new LinkLayerException(
                    "Unable to get broadcast IP address", e);
        }
        // Reached when no InterfaceAddress on that interface matches the given address exactly.
        throw new LinkLayerException("No broadcast address found, is this mobile connected to WiFi?");
    }

    public boolean areConnectionsReliable()
        throws LinkLayerException {
        return true;// TCP connections are reliable
    }

    public LinkLayerConnection openConnection(Descriptor descriptor,
            String neighbour)
        throws LinkLayerException {
        return manager.openConnection(descriptor, neighbour);
    }

    public void closeConnection(LinkLayerConnection connection)
        throws LinkLayerException {
        manager.closeConnection(connection);
    }

    /**
     * Gets the channel from the connection's ConnectionReceiveThread and writes the upper layer ID
     * into a header added to the message. It then sends the message and removes that header in a
     * finally block, even when the write fails.
     */
    public void sendMessage(LinkLayerConnection connection,
            DtnMessage message, String neighbour,
            Map<String, String> parameters) throws LinkLayerException {
        try {
            Object connectionObject = manager.getConnectionObject(connection);
            if (connectionObject == null) {
                throw new LinkLayerException("Connection does not exist");
            }
            ConnectionReceiveThread connectionReceiveThread = (ConnectionReceiveThread) connectionObject;
            SocketChannel sc = connectionReceiveThread.getSocketChannel();
            String upperLayerID = manager.getUpperLayerID(connection);
            if (upperLayerID == null) {
                throw new LinkLayerException("Connection does not exist");
            }
            // The receiving ConnectionReceiveThread reads this string with readString to find or
            // create the matching connection on its side.
            message.addHeader().writeString(upperLayerID);
            Log.i("AdhocLinkLayer", "Sending message to " + neighbour);
            try {
                message.writeToChannel(sc);
            } finally {
                message.removeHeader();
            }
        } catch (Exception e) {
            throw new LinkLayerException("Problem while sending message", e);
        }
    }

    /**
     * Messages arrive only through listeners registered with addMessageListener, which
     * ConnectionReceiveThread calls, so polling is unsupported.
     */
    public ReceivedMessage receiveMessage(LinkLayerConnection connection,
            int timeout)
        throws LinkLayerException {
        throw new UnsupportedOperationException(
                "Adhoc link layer does not implement this method");
    }

    public void addMessageListener(LinkLayerConnection connection,
            PacketListener listener)
        throws LinkLayerException {
        manager.addMessageListener(connection, listener);
    }

    public void removeMessageListener(LinkLayerConnection connection,
            PacketListener listener)
        throws LinkLayerException {
        manager.removeMessageListener(connection, listener);
    }

    public void addConnectionListener(Descriptor descriptor,
            LinkLayerConnectionListener listener)
        throws LinkLayerException {
        manager.addConnectionListener(descriptor, listener);
    }

    public void removeConnectionListener(Descriptor descriptor,
            LinkLayerConnectionListener listener)
        throws LinkLayerException {
        manager.removeConnectionListener(descriptor, listener);
    }
}
