/*
 * Callback with a neighbour's address; up is true on arrival and false on loss.
 */
package nus.dtn.api.linklayer;

/**
 * Told when a neighbour comes up or goes down.
 */
public interface NeighbourListener {
    void onNeighbourEvent(String neighbour, boolean up);
}
