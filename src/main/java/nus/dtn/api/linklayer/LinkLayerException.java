/*
 * Checked exception for every link layer failure, with an optional cause for wrapping a
 * lower-level error.
 */
package nus.dtn.api.linklayer;

/**
 * A failure of the link layer, such as a rejected configuration or a connection that cannot be
 * opened.
 */
public class LinkLayerException extends Exception {
    public LinkLayerException(String message) {
        super(message);
    }

    public LinkLayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
