/*
 * Callback for messages on one connection, with source and destination addresses and the
 * connection they came on.
 */
package nus.dtn.api.linklayer;

import nus.dtn.util.DtnMessage;

/**
 * Gets every message that arrives on a connection after its first.
 */
public interface PacketListener {
    void onMessageReceived(String source, String destination, DtnMessage packet,
            LinkLayerConnection connection);
}
