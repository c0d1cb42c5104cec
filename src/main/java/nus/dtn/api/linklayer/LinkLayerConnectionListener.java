/*
 * Callback through which a link layer hands an upper layer each connection accepted for it, along
 * with a list of neighbour addresses and the opening message.
 */
package nus.dtn.api.linklayer;

import java.util.List;

import nus.dtn.util.DtnMessage;

/**
 * Told of each incoming connection to its upper layer, with the message that opened it.
 */
public interface LinkLayerConnectionListener {
    void onConnectionEvent(LinkLayerConnection connection, List<String> neighbours,
            DtnMessage packet);
}
