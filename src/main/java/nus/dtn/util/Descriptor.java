/*
 * Immutable upper layer ID token; the manager compares descriptors by identity, so a new one with
 * the same ID is a different registration.
 */
package nus.dtn.util;

/**
 * One upper layer's registration with the link layer.
 */
public class Descriptor {
    private final String upperLayerID;

    public Descriptor(String upperLayerID) {
        this.upperLayerID = upperLayerID;
    }

    public String getUpperLayerID() {
        return upperLayerID;
    }
}
