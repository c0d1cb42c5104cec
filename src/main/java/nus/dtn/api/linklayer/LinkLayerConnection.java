/*
 * Names one connection by upper layer ID, neighbour and direction; with no equals of its own, each
 * object is a distinct key in the manager's maps.
 */
package nus.dtn.api.linklayer;

/**
 * The handle of one open connection of an upper layer with a neighbour, made by the manager.
 */
public class LinkLayerConnection {
    final String upperLayerID;
    final String neighbour;
    final boolean incoming;

    LinkLayerConnection(String upperLayerID, String neighbour, boolean incoming) {
        this.upperLayerID = upperLayerID;
        this.neighbour = neighbour;
        this.incoming = incoming;
    }
}
