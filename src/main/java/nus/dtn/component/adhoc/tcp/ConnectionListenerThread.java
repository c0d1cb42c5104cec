/*
 * Accepts incoming TCP connections on the configured port and starts one ConnectionReceiveThread
 * per socket. Each thread is marked incoming and keyed by the peer's IP address text. The loop
 * runs until accept throws, for example when an interrupt closes the server channel.
 */
package nus.dtn.component.adhoc.tcp;

import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import nus.dtn.api.linklayer.LinkLayerManager;

public class ConnectionListenerThread extends Thread {
    private LinkLayerManager manager;
    private int port;

    public ConnectionListenerThread(LinkLayerManager manager, int port)
        throws Exception {
        this.manager = manager;
        this.port = port;
    }

    @Override
    public void run() {
        ServerSocketChannel ssc = null;
        try {
            ssc = ServerSocketChannel.open();
            // Binds on all local addresses; if the port is already in use, bind throws and the
            // thread ends.
            ssc.socket().bind(new InetSocketAddress(port));
            while (true) {
                SocketChannel sc = ssc.accept();
                InetSocketAddress neighbourAddress = (InetSocketAddress) sc
                        .socket().getRemoteSocketAddress();
                // The neighbour name is the peer's IP text only, matching the source strings sent
                // in hello packets.
                String neighbour = neighbourAddress.getAddress()
                        .getHostAddress();
                Thread connectionReceiveThread = new ConnectionReceiveThread(
                        manager, sc, neighbour, true);
                connectionReceiveThread.start();
            }
        } catch (Exception e) {
            Log.e("AdhocLinkLayer", "ConnectionListenerThread: Exception stopping thread", e);
        } finally {
            try {
                ssc.close();
            } catch (Exception e) {
                // do nothing
            }
            manager = null;
        }
    }
}
