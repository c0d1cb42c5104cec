/*
 * Listens for UDP hello datagrams on the configured port and records their senders as neighbours.
 * A hello from a known address refreshes its lastHelloTime, which HelloPacketSendThread reads to
 * expire neighbours. An unknown address is added to the shared neighbour list and to the manager,
 * and every neighbour listener is told it is up. Hellos naming this device's own address are
 * skipped, so the device never lists itself. Errors handling one datagram are logged and skipped,
 * while interrupt-related exceptions end the thread.
 */
package nus.dtn.component.adhoc.tcp;

import android.util.Log;

import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.List;

import nus.dtn.api.linklayer.LinkLayerManager;
import nus.dtn.api.linklayer.NeighbourListener;
import nus.dtn.util.DtnMessage;

public class HelloPacketReceiveThread extends Thread {
    private LinkLayerManager manager;
    private int port;
    private List<NeighbourListener> neighbourListenerList;
    private List<Neighbour> neighbourList;

    public HelloPacketReceiveThread(LinkLayerManager manager, int port,
            List<NeighbourListener> neighbourListenerList,
            List<Neighbour> neighbourList)
        throws Exception {
        this.manager = manager;
        this.port = port;
        this.neighbourListenerList = neighbourListenerList;
        this.neighbourList = neighbourList;
    }

    @Override
    public void run() {
        DatagramChannel dc = null;
        try {
            dc = DatagramChannel.open();
            // Binds the same port number the send threads broadcast to, so each node's receiver
            // hears the other nodes' hellos.
            dc.socket().bind(new InetSocketAddress(port));
            while (true) {
                try {
                    DtnMessage packet = new DtnMessage();
                    packet.readFromChannel(dc, 1024);
                    packet.switchToHeader();
                    String packetType = packet.readString();
                    // Packets of any other type are read and ignored.
                    if (packetType.equals("Hello")) {
                        String source = packet.readString();
                        // The address is resolved again for each packet, so an address change is
                        // picked up.
                        if (source.equals(AdhocLinkLayerImpl.myAddress()
                                .getHostAddress())) {
                            continue;
                        }
                        // Holding the list lock across the check and the update stops the send
                        // thread from removing an entry in between.
                        synchronized (neighbourList) {
                            boolean isInList = false;
                            Iterator<Neighbour> iterator = neighbourList.iterator();
                            while (iterator.hasNext()) {
                                Neighbour neighbour = iterator.next();
                                if (source.equals(neighbour.address)) {
                                    isInList = true;
                                    neighbour.lastHelloTime = System
                                            .currentTimeMillis();
                                    break;
                                }
                            }
                            if (!isInList) {
                                neighbourList.add(new Neighbour(source));
                                manager.addNeighbour(source);
                                Log.e("Adhoc", "Neighbour UP: " + source);
                                // Both locks are taken in the order neighbourList then
                                // neighbourListenerList, which is the same order the send thread
                                // uses.
                                synchronized (neighbourListenerList) {
                                    for (NeighbourListener listener : neighbourListenerList) {
                                        listener.onNeighbourEvent(source, true);
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (ClosedByInterruptException e) {
                    throw e;
                } catch (Exception e) {
                    Log.e("AdhocLinkLayer", "Exception in HelloPacketReceiveThread, but not stopping the thread", e);
                }
            }
        } catch (Exception e) {
            Log.e("AdhocLinkLayer", "HelloPacketReceiveThread: Exception stopping thread", e);
        } finally {
            try {
                dc.close();
            } catch (Exception e1) {
                // do nothing
            }
            // Drops this thread's references to the manager and the shared lists once it has
            // ended.
            manager = null;
            neighbourListenerList = null;
            neighbourList = null;
        }
    }
}
