/*
 * Every helloInterval milliseconds, broadcasts a hello datagram carrying this device's IPv4
 * address to the subnet broadcast address on the configured port. After each send it removes
 * neighbours whose last hello is at least downInterval old, reporting each one down to the
 * listeners and removing it from the shared list and the manager. If anything other than an
 * interrupt fails, such as the address lookup when no network is up, it logs the error, waits one
 * interval, disconnects and retries from the address lookup. Interrupts end the thread.
 */
package nus.dtn.component.adhoc.tcp;

import android.util.Log;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.List;

import nus.dtn.api.linklayer.LinkLayerManager;
import nus.dtn.api.linklayer.NeighbourListener;
import nus.dtn.util.DtnMessage;

public class HelloPacketSendThread extends Thread {
    private LinkLayerManager manager;
    private int helloInterval;
    private int downInterval;
    private int port;
    private List<NeighbourListener> listenerList;
    private List<Neighbour> neighbourList;
    private DtnMessage helloPacket;
    private InetAddress myAddress;

    public HelloPacketSendThread(LinkLayerManager manager, int helloInterval,
            int downInterval, int port,
            List<NeighbourListener> listenerList,
            List<Neighbour> neighbourList)
        throws Exception {
        this.manager = manager;
        this.helloInterval = helloInterval;
        this.downInterval = downInterval;
        this.port = port;
        this.listenerList = listenerList;
        this.neighbourList = neighbourList;
    }

    @Override
    public void run() {
        DatagramChannel dc = null;
        try {
            dc = DatagramChannel.open();
            // Broadcast must be enabled on the socket before it can send to a broadcast address.
            dc.socket().setBroadcast(true);
            while (true) {
                try {
                    myAddress = AdhocLinkLayerImpl.myAddress();
                    // Connecting fixes the destination so writeToChannel can send without an
                    // address, and the finally block disconnects so the next attempt can connect
                    // to a new broadcast address.
                    dc.connect(new InetSocketAddress(AdhocLinkLayerImpl
                            .broadcastAddress(myAddress), port));
                    while (true) {
                        // Read again for every hello, so the packet names the current address.
                        myAddress = AdhocLinkLayerImpl.myAddress();
                        helloPacket = new DtnMessage();
                        helloPacket
                                .addHeader()
                                .writeString("Hello")
                                .writeString(myAddress.getHostAddress());
                        helloPacket.writeToChannel(dc);
                        // Runs under the neighbour list lock, which the receive thread also holds
                        // while it refreshes lastHelloTime.
                        synchronized (neighbourList) {
                            long currentTime = System.currentTimeMillis();
                            Iterator<Neighbour> iterator = neighbourList.iterator();
                            while (iterator.hasNext()) {
                                Neighbour neighbour = iterator.next();
                                // Example: with downInterval 15000, a neighbour last heard at
                                // 100000 is kept at check time 114999 and removed at 115000 or
                                // later.
                                if ((currentTime - neighbour.lastHelloTime) >= downInterval) {
                                    synchronized (listenerList) {
                                        for (NeighbourListener listener : listenerList) {
                                            listener.onNeighbourEvent(
                                                    neighbour.address, false);
                                        }
                                    }
                                    // Removing through the iterator lets the list shrink during
                                    // the walk without a ConcurrentModificationException.
                                    iterator.remove();
                                    manager.removeNeighbour(neighbour.address);
                                    Log.e("Adhoc", "Neighbour DOWN: " + neighbour.address);
                                }
                            }
                        }
                        // An interrupt during this sleep throws InterruptedException, which is
                        // rethrown below and stops the thread.
                        sleep(helloInterval);
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (ClosedByInterruptException e) {
                    throw e;
                } catch (Exception e) {
                    Log.e("AdhocLinkLayer", "Exception in HelloPacketSendThread, but not stopping the thread: " + e);
                    // Waiting before the retry avoids a tight loop while no address is available,
                    // and an interrupt during this sleep also ends the thread.
                    sleep(helloInterval);
                } finally {
                    try {
                        dc.disconnect();
                    } catch (Exception e2) {
                        // do nothing
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AdhocLinkLayer", "HelloPacketSendThread: Exception stopping thread", e);
        } finally {
            try {
                dc.close();
            } catch (Exception e1) {
                // do nothing
            }
            manager = null;
            listenerList = null;
            neighbourList = null;
            helloPacket = null;
            myAddress = null;
        }
    }
}
